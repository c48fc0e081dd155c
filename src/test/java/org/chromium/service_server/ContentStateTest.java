package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ContentStateTest {
	private static final String REPORT = "PSta:reportAll:[{\"switching\":";

	@Test
	public void aContentReportsItsStatesAndTheServiceTellsThePhone() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(context);
		host.boot();
		TestPhone.awaitTvBeacon(host);
		// a game whose bridge is made without an activity reports its states itself
		BridgeApp game = new BridgeApp(host, "TankWar", null, false, false);
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await("PSta:ReceiverPinIsOnline:", 8000));

		// back in front while still loading, it is created; once it says it is ready, it is ready
		game.client.setActivityReadyStatusDelayed();
		game.client.notifyActivityStateChange(4);
		game.client.notifyActivityStateChange(3);
		assertNotNull(phone.await(REPORT + "false,\"switching_from\":\"none\"},{\"content_id\":\"TankWar\",\"status\":11}]", 5000));
		game.client.notifyActivityReady();
		assertNotNull(phone.await(REPORT + "false,\"switching_from\":\"none\"},{\"content_id\":\"TankWar\",\"status\":12}]", 5000));

		// switching to another activity of its own, and from its launcher to the main game
		game.client.indicateActivitySwitching();
		assertNotNull(phone.await(REPORT + "true,\"switching_from\":\"TankWar\"},{\"content_id\":\"TankWar\",\"status\":12}]", 5000));
		game.client.indicateSwitchingToMainGame(3000);
		assertNotNull(phone.await("GB 0:{\"event\":\"switch_from_launcher_to_maingame\",\"DelayMs\":3000}", 5000));

		// an end it announced is no crash; an end from the front without one is
		game.client.indicateActivityShutDownWithoutCrash();
		game.client.notifyActivityStateChange(6);
		assertNotNull(phone.await(REPORT + "true,\"switching_from\":\"TankWar\"}]", 5000));
		host.run(500);
		assertEquals(0, crashes(context));
		game.client.notifyActivityStateChange(3);
		game.client.notifyActivityStateChange(6);
		for (int i = 0; i < 50 && crashes(context) == 0; i++) {
			host.run(100);
		}
		assertEquals(1, crashes(context));
		host.destroy();
	}

	/** The content crashes in the usage log. */
	private static int crashes(Application context) throws Exception {
		File log_file = new File(context.getFilesDir(), "user_log.txt");
		int crashes = 0;
		for (String line : log_file.exists() ? Files.readAllLines(log_file.toPath(), StandardCharsets.UTF_8)
				: Collections.<String>emptyList()) {
			JSONObject record = new JSONObject(line);
			crashes += record.getInt("Action") == 18 && "TankWar".equals(record.getString("Context")) ? 1 : 0;
		}
		return crashes;
	}
}
