package cn.seldanix.process_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurableResourceUpdateTest {
	private final byte[] mPoster = "poster image bytes".getBytes(StandardCharsets.UTF_8);
	private final List<String> mCacheControl = new CopyOnWriteArrayList<String>();
	private HttpServer mServer;
	private String mBase;
	private String mPosterMd5;

	@Before
	public void startServer() throws Exception {
		mPosterMd5 = md5(mPoster);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/poster.json", exchange -> {
			mCacheControl.add(exchange.getRequestHeaders().getFirst("Cache-Control"));
			send(exchange, ("{\"url\":\"" + mBase + "/res/poster.png\",\"md5\":\"" + mPosterMd5 + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		});
		mServer.createContext("/res/poster.png", exchange -> send(exchange, mPoster));
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void downloadsTheResourceAndKeepsItsNameOnceTheMd5Matches() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("poster", Context.MODE_PRIVATE);
		String dir = context.getFilesDir() + "/poster/";

		new ConfigurableResourceUpdate().updateResourceFromCloud(mBase + "/poster.json", dir, prefs);
		long deadline = System.currentTimeMillis() + 20000;
		while (prefs.getString("md5", null) == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertEquals(mPosterMd5, prefs.getString("md5", null));
		assertEquals(dir + "poster.png", prefs.getString("filename", null));
		assertArrayEquals(mPoster, Files.readAllBytes(new File(dir, "poster.png").toPath()));
		assertEquals(List.of("no-cache"), mCacheControl);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
