package com.seldanix.moretvadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoretvVideoParserTest {
	private static final byte[] SEGMENT = {0x47, 0x40, 0x11, 0x10, 0x00, 0x42};

	private com.sun.net.httpserver.HttpServer mOrigin;
	private volatile String mSegmentToken;

	@Before
	public void startOrigin() throws IOException {
		mOrigin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mOrigin.createContext("/live/", exchange -> {
			byte[] body;
			if (exchange.getRequestURI().getPath().equals("/live/index.m3u8")) {
				body = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
			} else {
				mSegmentToken = exchange.getRequestHeaders().getFirst("X-Token");
				body = SEGMENT;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mOrigin.start();
	}

	@After
	public void stopOrigin() {
		mOrigin.stop(0);
	}

	@Test
	public void parsedStreamPlaysThroughTheLocalPlaylistProxy() throws Exception {
		// The tildes put a '+' into the base64 that the proxy URLs carry.
		String stream = "http://127.0.0.1:" + mOrigin.getAddress().getPort() + "/live/index.m3u8?k=~~~";
		final String[] result = new String[1];
		MoretvVideoParser parser = new MoretvVideoParser(RuntimeEnvironment.getApplication(),
				new MoretvVideoParser.ParseResultCallback() {
					@Override
					public void notifyParseResult(boolean isSuccess, String htmlUrl, String parseResult) {
						result[0] = isSuccess + " " + parseResult;
					}
				});
		parser.parseVideo(stream, false);
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(result[0]);
		String preferred = new JSONObject(result[0].substring("true ".length())).getString("preferredUrl");
		assertEquals(stream, preferred);

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-Token", "t1");
		String playlist = new String(fetch(parser.getHttpAgentUrlWithHeader(preferred, header)),
				StandardCharsets.UTF_8);
		String segment = null;
		for (String line : playlist.split("\r\n")) {
			if (line.startsWith("/ts?")) {
				segment = line;
			}
		}
		assertNotNull(playlist, segment);
		assertArrayEquals(SEGMENT, fetch("http://127.0.0.1:39825" + segment));
		assertEquals("t1", mSegmentToken);
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(5000);
		assertEquals(url, 200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
