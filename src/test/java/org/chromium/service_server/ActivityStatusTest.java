package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ActivityStatusTest {
	@Test
	public void phoneSeesTheReadyAppAndItsStartIsLogged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		host.boot();
		TestPhone.awaitTvBeacon(host);
		new BridgeApp(host, "SeldaNixHall", null);
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		host.run(1500);

		phone.sendToPin("PSta", "query");
		String report = phone.await("PSta:reportAll:", 5000);
		JSONArray status = new JSONArray(report.substring("PSta:reportAll:".length()));
		assertEquals(false, status.getJSONObject(0).getBoolean("switching"));
		assertEquals("SeldaNixHall", status.getJSONObject(1).getString("content_id"));
		assertEquals(12, status.getJSONObject(1).getInt("status"));

		// the content's start goes to the usage log once it has lasted a while
		host.skip(7000);
		File log_file = new File(app.getFilesDir(), "user_log.txt");
		boolean start_logged = false;
		for (String line : Files.readAllLines(log_file.toPath(), StandardCharsets.UTF_8)) {
			JSONObject record = new JSONObject(line);
			start_logged |= record.getInt("Action") == 16 && "SeldaNixHall".equals(record.getString("Context"));
		}
		assertTrue(start_logged);
		host.destroy();
	}
}
