package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.chromium.content.browser.service_public.IdsGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class StringExchangeTest {
	@Test
	public void phoneAndAppSendEachOtherStrings() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", null);
		String string_pin = IdsGenerator.getPinPairIds("SeldaNixHall").getString("ID0");
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await(string_pin + ":ReceiverPinIsOnline:", 8000));

		// the listener gets the strings sent to its name, in order; others are dropped
		app.client.addStringListener(app.listener);
		phone.sendToPin(string_pin, "{\"name\":\"score\",\"value\":\"7\"}");
		phone.sendToPin(string_pin, "{\"name\":\"phoneBroadcast\",\"value\":\"hi\"}");
		assertTrue(host.runUntil(5000, () -> !app.events.isEmpty()));
		assertEquals(Arrays.asList("onStringEvent phoneBroadcast hi"), app.events);

		app.client.sendStringToPhone("hello");
		assertEquals(string_pin + ":{\"name\":\"tvBroadcast\",\"value\":\"hello\"}", phone.await(string_pin + ":{", 5000));
		host.destroy();
	}
}
