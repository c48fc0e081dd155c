package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.chromium.content.browser.service_public.MessengerClient;
import org.chromium.content.browser.service_public.SettingsClientSite;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class SettingsTest {
	@Test
	public void settingsArePutAndGotAndTellARejectedPhoneTheGame() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp game = new BridgeApp(host, "SeldaNixHall", null);
		SettingsClientSite settings = MessengerClient.getMessengerClientHasSameContext(game.activity)
				.getActivitySettingClient();

		game.client.enableMultiPlayers("Tank War", "http://127.0.0.1:8080/tank", "{\"seats\":4}");
		host.run(200);
		assertEquals("http://127.0.0.1:8080/tank", settings.getSetting("multiPlayerServerUrl"));
		assertEquals("{\"seats\":4}", settings.getSetting("multiPlayerParams"));

		// a phone turned away learns which game it can join instead
		TestPhone phone_a = new TestPhone(host);
		assertTrue(phone_a.connectToTv("phone-a").startsWith("connect_accepted"));
		host.run(500);
		TestPhone phone_b = new TestPhone(host);
		phone_b.connectToTv(null);
		String reason = phone_b.await("QRcv_connect_rejected:", 5000);
		JSONObject reason_json = new JSONObject(reason.substring("QRcv_connect_rejected:".length()));
		assertEquals("http://127.0.0.1:8080/tank", reason_json.getString("multiPlayerServerUrl"));
		assertEquals("Tank+War", reason_json.getString("multiPlayerGameName"));

		game.client.disableMultiPlayers();
		host.run(200);
		assertNull(settings.getSetting("multiPlayerServerUrl"));
		host.destroy();
	}
}
