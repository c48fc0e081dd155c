package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldanix.service_client.WebViewProxy;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class WebViewTest {
	@Test
	public void webViewsOverTheAppAnswerTheirPages() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", null);
		ViewGroup content = app.activity.findViewById(android.R.id.content);

		// the SDK's web view: its page learns the device from jSeldaNixTv
		app.client.showWebView("http://127.0.0.1/news.html");
		assertTrue(host.runUntil(5000, () -> content.getChildCount() == 1));
		assertEquals("http://127.0.0.1/news.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
		JSONObject device = new JSONObject((String) app.page("jSeldaNixTv", "deviceInfo"));
		assertEquals("2.9.888.3975", device.getString("SdkVerName"));
		app.client.destroyWebView(app.listener);
		assertTrue(host.runUntil(5000, () -> content.getChildCount() == 0));
		assertEquals(Arrays.asList("callback"), app.events);

		// one the app makes itself, with an object of its own; the page closes it
		WebViewProxy menu = app.client.createWebView(app.activity);
		menu.addJavascriptInterface(app.page_object, "jGame");
		menu.showView("http://127.0.0.1/menu.html");
		assertTrue(host.runUntil(5000, () -> content.getChildCount() == 1));
		assertEquals("echo:hi", app.page("jGame", "echo", "hi"));
		app.page("jSeldaNixTv", "closeView");
		assertTrue(host.runUntil(5000, () -> content.getChildCount() == 0));
		host.destroy();
	}
}
