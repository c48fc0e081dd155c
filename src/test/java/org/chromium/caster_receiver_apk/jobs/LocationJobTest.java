package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class LocationJobTest {
	private static final String LISTENER = "onTvLocation";
	private static final String CALL = "tab_home: " + LISTENER + "(";

	@Test
	public void theLocationReachesThePagesCallbackOnce() throws Exception {
		System.setProperty("location.latitude", "31.2304");
		System.setProperty("location.longitude", "121.4737");
		System.setProperty("location.city", "Shanghai");
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		TvAppHost tv = TvAppHost.launch(host, app, null);
		tv.js("jContentShellJBridge", "startLocating", LISTENER);
		assertTrue(host.runUntil(5000, () -> calls().length() > 0));
		String script = calls();
		String message = new JSONObject("{\"m\":" + script.substring(CALL.length(), script.length() - 1) + "}").getString("m");
		JSONObject location = new JSONObject(message);
		assertEquals("Shanghai", location.getString("city"));
		assertEquals(31.2304, location.getDouble("latitude"), 1e-9);
		assertEquals(121.4737, location.getDouble("Longitude"), 1e-9);
		// each listener hears one fix only
		tv.js("jContentShellJBridge", "startLocating", "onOtherLocation");
		assertTrue(host.runUntil(5000, () -> ContentViewCore.getScriptRecord().stream()
				.anyMatch(other -> other.startsWith("tab_home: onOtherLocation("))));
		assertEquals(script, calls());
	}

	/** The scripts that called the page's listener, joined. */
	private static String calls() {
		StringBuilder calls = new StringBuilder();
		for (String script : ContentViewCore.getScriptRecord()) {
			if (script.startsWith(CALL)) {
				calls.append(script);
			}
		}
		return calls.toString();
	}
}
