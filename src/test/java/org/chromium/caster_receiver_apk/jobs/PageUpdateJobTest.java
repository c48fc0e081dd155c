package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import cn.seldanix.base.LocalJsManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A launch by the receiver SDK names its page package and where to check for updates; with the
 * release configuration's use_local_home_page, the app checks 15 s after the browser is ready
 * and installs the newer package from there (a server on 127.0.0.1) for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PageUpdateJobTest {
	@Test
	public void theSdksPagePackageIsUpdatedFromItsUpdateUrl() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Files.write(new File(app.getFilesDir(), "release_tv_config_web.json").toPath(),
				"{\"use_local_home_page\":true}".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("offline_html/"));
			zip.putNextEntry(new ZipEntry("offline_html/index.html"));
			zip.write("<html>sdk v2</html>".getBytes(StandardCharsets.UTF_8));
		}
		byte[] package_zip = bytes.toByteArray();
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(package_zip)));
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/pkg/sdk_home.cfg", new JSONObject().put("ver", 2).put("pagePath", "index.html").put("md5", md5)
				.toString().getBytes(StandardCharsets.UTF_8));
		files.put("/pkg/sdk_home_2.zip", package_zip);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Bundle extras = new Bundle();
			extras.putBoolean("extra.seldanix.receiver_sdk.flag", true);
			extras.putString("extra.homepage.url", base + "/home.html");
			extras.putString("extra.localjs.config", new JSONObject().put("Alias", "sdk_home")
					.put("UpdateCheckUrl", base + "/pkg").toString());
			ServiceHost host = new ServiceHost(app);
			TvAppHost tv = TvAppHost.launch(host, app, extras);
			host.skip(15000);
			LocalJsManager manager = tv.activity.getModule("BrowserHelper", LocalJsManager.class);
			assertTrue(host.runUntil(10000, () -> manager.getItemJson("sdk_home").contains("\"ver2\":2")));
			// the package's record is saved on the manager's thread after that
			assertTrue(host.runUntil(10000, () -> manager.getPerf().getString("sdk_home", "").contains("\"ver2\":2")));
			// the running app keeps its current page; the next start opens the new one
			String url = new LocalJsManager(app).getHtmlPath("sdk_home");
			assertTrue(url, url.endsWith("/LocalPage/sdk_home/2/offline_html/index.html"));
			assertEquals("<html>sdk v2</html>", new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}
}
