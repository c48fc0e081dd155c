package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.service_public.IdsGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, TvAppHost.InjectedInput.class})
public class PhoneInputTest {
	@Test
	public void phoneKeysTouchesAndSensorsReachTheAppUntilItTurnsKeysAndTouchesOff() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", null);
		Bundle pins = IdsGenerator.getPinPairIds("SeldaNixHall");
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await(pins.getString("ID3") + ":ReceiverPinIsOnline:", 8000));

		app.client.setSensorListener(app.listener);
		phone.sendToPin(pins.getString("ID1"), "{\"code\":21,\"action\":0,\"DwTm\":1,\"EvTm\":1,\"autoRepeat\":false}");
		phone.sendToPin(pins.getString("ID2"), "{\"DwTm\":5000,\"EvTm\":5000,\"act\":0,\"x\":10,\"y\":20}");
		phone.sendToPin(pins.getString("ID3"), "{\"type\":1,\"tm\":1000,\"val\":[0.5,-9.8]}");
		assertTrue(host.runUntil(5000, () -> app.events.size() == 3));
		assertEquals(new HashSet<String>(Arrays.asList("key 21 down", "touch ACTION_DOWN 10.0,20.0",
				"onSensorEvent 1 [0.5, -9.8]")), new HashSet<String>(app.events));

		// turned off, the phone's keys and touches no longer reach the activity; sensors still come
		app.client.setKeyboardEventFlag(false);
		app.client.setTouchEventFlag(false);
		app.events.clear();
		phone.sendToPin(pins.getString("ID1"), "{\"code\":22,\"action\":0,\"DwTm\":2,\"EvTm\":2,\"autoRepeat\":false}");
		phone.sendToPin(pins.getString("ID2"), "{\"DwTm\":5100,\"EvTm\":5100,\"act\":0,\"x\":30,\"y\":40}");
		phone.sendToPin(pins.getString("ID3"), "{\"type\":1,\"tm\":2000,\"val\":[1.5]}");
		assertTrue(host.runUntil(5000, () -> !app.events.isEmpty()));
		host.run(500);
		assertEquals(Arrays.asList("onSensorEvent 1 [1.5]"), app.events);
		host.destroy();
	}
}
