package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.Socket;

import org.chromium.service_server.ServiceHost;
import org.chromium.userlog.CommonFunc;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneScreenshotTest {
	@Test
	public void aScreenshotRequestGetsItsUrlOnTheTvsFileServer() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		assertNotNull(tv.await("SSPn", "ReceiverPinIsOnline:"));
		tv.send("SSPn", "startScreenshot");
		String reply = tv.await("SSPn", "{\"url\"");
		assertNotNull(reply);
		assertEquals("http://" + CommonFunc.getInstance().getLocalIpAddress() + ":9820/sdcard/screenshot.png",
				new JSONObject(reply).getString("url"));
		// the file server the URL names is up
		new Socket("127.0.0.1", 9820).close();
		tv.end();
	}
}
