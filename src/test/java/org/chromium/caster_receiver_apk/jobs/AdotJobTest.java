package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;

import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class AdotJobTest {
	@Test
	public void thePagesParseRequestIsAnsweredByTheAdotServiceIntoThePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		host.boot();
		TvAppHost tv = TvAppHost.launch(host, app, null);
		tv.js("jContentShellJBridge", "onHomepageReady");
		assertTrue(host.runUntil(5000, () -> tv.activity.hasModule("ThirdPartyHelper", AdotHelper.class)));
		// the app has been in the background once (the ADot player in front) and is back
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(tv.activity);
		system.callActivityOnResume(tv.activity);

		// a flv stream is not one the helper plays at once: its PARSE_VIDEO_REQ goes to the service
		String stream = "http://127.0.0.1:8080/v/clip.flv";
		tv.js("jAdotHelper", "playVideoByADotSdk", stream, "playParsed");
		assertTrue(host.runUntil(3000, () -> ContentViewCore.getScriptRecord().contains("tab_home: playParsed('true','"
				+ "{\"htmlUrl\":\"" + stream + "\",\"playUrl\":\"" + stream + "\"}')")));
		// a page the service can't parse
		tv.js("jAdotHelper", "playVideoByADotSdk", "http://127.0.0.1:8080/v/page.html", "playFailed");
		assertTrue(host.runUntil(3000, () -> ContentViewCore.getScriptRecord().contains("tab_home: playFailed('false','null')")));
		host.destroy();
	}
}
