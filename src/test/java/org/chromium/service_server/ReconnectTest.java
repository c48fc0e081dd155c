package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldanix.service_server_core.CastLinkerSocketReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ReconnectTest {
	@Test
	public void phoneBackInTimeKeepsItsPlaceAndGetsWhatItMissed() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await("PSta:ReceiverPinIsOnline:ServiceMain", 5000));
		phone.close();
		host.run(300);

		// the same phone back within the offline delay: no new online event, but a resend on request
		TestPhone again = new TestPhone(host);
		assertTrue(again.connectToTv(null).startsWith("connect_accepted"));
		assertEquals("dropped_online_event", again.await("dropped_online_event", 5000));
		again.send("recvIdx1");
		assertNotNull(again.await("PSta:ReceiverPinIsOnline:ServiceMain", 5000));
		host.run(4000);
		assertEquals("phone-a", CastLinkerSocketReceiver.getInstance().GetSenderDevName());
		host.destroy();
	}
}
