package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PinRoutingTest {
	@Test
	public void phoneMessageReachesTheAppPinAndItsReplyThePhone() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", "TPin");
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));

		assertNotNull(phone.await("TPin:ReceiverPinIsOnline:", 8000));
		assertTrue(host.runUntil(5000, () -> app.pin.connected));
		phone.sendToPin("TPin", "hello");
		assertEquals("TPin:echo:hello", phone.await("TPin:echo:", 5000));
		assertEquals(Arrays.asList("hello"), app.pin.messages);
		host.destroy();
	}
}
