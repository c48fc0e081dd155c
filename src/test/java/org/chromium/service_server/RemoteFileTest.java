package org.chromium.service_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileTest {
	@Test
	public void fileReadInPartsAcrossTheBinderFillsOneBuffer() throws Exception {
		byte[] content = "0123456789abcdefghij".getBytes("UTF-8");
		File file = new File("/data/data/com.android.live/remote_file_test.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);

		final IBinder service = new ICastLinkerServiceProxyImpl(RuntimeEnvironment.getApplication());
		// a binder without the local interface, so calls are marshalled as between processes
		IBinder other_process = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		ICastLinkerServiceProxy proxy = ICastLinkerServiceProxy.Stub.asInterface(other_process);

		String token = proxy.openRemoteFile("remote_file_test.bin");
		byte[] buffer = new byte[content.length];
		assertEquals(8, proxy.readFileData(token, buffer, 0, 8));
		assertEquals(content.length - 8, proxy.readFileData(token, buffer, 8, content.length - 8));
		// the end of the file leaves the buffer as it was
		assertEquals(-1, proxy.readFileData(token, buffer, 0, content.length));
		proxy.closeRemoteFile(token);
		assertArrayEquals(content, buffer);
		file.delete();
	}
}
