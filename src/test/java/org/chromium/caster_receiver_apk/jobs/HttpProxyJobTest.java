package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class HttpProxyJobTest {
	@Test
	public void aProxiedUrlGivesTheOriginsContentThoughThePageAsksForAnotherMeanwhile() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			byte[] body = ("segment " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.createContext("/chunked/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("segment sent in chunks".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		origin.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ServiceHost host = new ServiceHost(app);
			TvAppHost tv = TvAppHost.launch(host, app, null);
			String origin_url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/1.ts?ch=5";
			// the proxy takes 39820, or the next free port when that is taken
			assertTrue(host.runUntil(5000, () -> portInUse(tv)));
			String local = (String) tv.js("jHttpProxy", "getLocalURL", origin_url);
			int port = new URL(local).getPort();
			assertEquals("http://127.0.0.1:" + port + "/live/1.ts?ch=5", local);
			assertTrue(local, port >= 39820);
			try (InputStream in = new URL(local).openStream()) {
				assertEquals("segment /live/1.ts", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals("/live/1.ts?ch=5", asked.get(0));

			// a player's request is taken in; before it is read the page asks for a portless URL
			tv.js("jHttpProxy", "getLocalURL", origin_url.replace("1.ts", "2.ts"));
			try (Socket player = new Socket("127.0.0.1", port)) {
				player.setSoTimeout(8000);
				Thread.sleep(300);
				tv.js("jHttpProxy", "getLocalURL", "http://127.0.0.1/other.m3u8");
				OutputStream out = player.getOutputStream();
				out.write("GET /live/2.ts HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				String reply = new String(player.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("segment /live/2.ts"));
			}

			// an origin that sends its body in chunks
			try (InputStream in = new URL((String) tv.js("jHttpProxy", "getLocalURL",
					origin_url.replace("live/1.ts", "chunked/3.ts"))).openStream()) {
				assertEquals("segment sent in chunks", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}

			// an origin that can't be reached: the player's connection is closed, not left waiting
			tv.js("jHttpProxy", "getLocalURL", "http://127.0.0.1:1/live/4.ts");
			try (Socket player = new Socket("127.0.0.1", port)) {
				player.setSoTimeout(8000);
				player.getOutputStream().write("GET /live/4.ts HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				assertEquals(-1, player.getInputStream().read());
			}
		} finally {
			origin.stop(0);
		}
	}

	private static boolean portInUse(TvAppHost tv) {
		try {
			return (Boolean) tv.js("jHttpProxy", "isLocalPortInUse");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
