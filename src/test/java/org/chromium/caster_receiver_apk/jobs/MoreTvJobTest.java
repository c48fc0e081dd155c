package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class MoreTvJobTest {
	private static final String CALL = "tab_home: playParsed(";

	@Test
	public void thePagesParseRequestIsAnsweredWithAStreamItPlaysThroughTheLocalProxy() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/live/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u8")
					? "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n" : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		origin.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ServiceHost host = new ServiceHost(app);
			TvAppHost tv = TvAppHost.launch(host, app, null);
			tv.js("jContentShellJBridge", "onHomepageReady");
			assertTrue(host.runUntil(5000, () -> tv.activity.hasModule("ThirdPartyHelper", MoreTvHelper.class)));
			MoreTvHelper more = tv.activity.quickGet(MoreTvHelper.class);

			String stream = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/index.m3u8";
			tv.js("jMoreTvHelper", "parseVideo", stream, "false", "playParsed");
			assertTrue(host.runUntil(5000, () -> call() != null));
			String preferred = new JSONArray("[" + call().substring(CALL.length(), call().length() - 1) + "]").getString(0);
			assertEquals(stream, preferred);
			// the page plays it through the parser's local playlist proxy, which serves its segments
			String playlist = fetch(more.getHttpAgentUrlWithHeader(preferred, new HashMap<String, String>()));
			assertTrue(playlist, playlist.contains("\n/ts?"));
		} finally {
			origin.stop(0);
		}
	}

	private static String call() {
		for (String script : ContentViewCore.getScriptRecord()) {
			if (script.startsWith(CALL)) {
				return script;
			}
		}
		return null;
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
