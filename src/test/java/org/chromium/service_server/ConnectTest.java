package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldanix.service_server_core.CastLinkerSocketReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ConnectTest {
	@Test
	public void onePhoneAtATimeAndTheNextOneAfterTheFirstLeaves() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone phone_a = new TestPhone(host);
		assertTrue(phone_a.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone_a.await("PSta:ReceiverPinIsOnline:ServiceMain", 5000));
		assertTrue(host.runUntil(5000, () -> "phone-a".equals(CastLinkerSocketReceiver.getInstance().GetSenderDevName())));
		// the first phone is in use once the TV has handled a message of its
		phone_a.send("QSnd_get_device_info");
		assertNotNull(phone_a.await("QRcv_reportDeviceInfo:", 5000));

		// a second phone is turned away while the first is in use, and told who holds the TV
		TestPhone phone_b = new TestPhone(host);
		assertEquals("connect_rejected:phone-a", phone_b.connectToTv(null));
		String reason = phone_b.await("QRcv_connect_rejected:", 5000);
		assertEquals("phone-a", new JSONObject(reason.substring("QRcv_connect_rejected:".length()))
				.getString("PhoneConnected"));
		// it may still ask about the TV, and the answer comes to it
		phone_b.send("QSnd_get_device_info");
		assertNotNull(phone_b.await("QRcv_reportDeviceInfo:", 5000));

		// once the first phone has left, the TV takes it offline and the next one gets in
		phone_a.close();
		assertTrue(host.runUntil(8000, () -> "UNKNOWN".equals(CastLinkerSocketReceiver.getInstance().GetSenderDevName())));
		TestPhone phone_c = new TestPhone(host);
		assertTrue(phone_c.connectToTv("phone-c").startsWith("connect_accepted"));
		assertNotNull(phone_c.await("PSta:ReceiverPinIsOnline:ServiceMain", 5000));
		host.destroy();
	}
}
