package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class InstallTest {
	@Test
	public void downloadedApkGoesToTheInstaller() throws Exception {
		byte[] apk = "PK not really an apk".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();

		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp store = new BridgeApp(host, "SeldaNixHall", null);
		store.client.installWebFile("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk",
				"game.apk", -1, 1, true);

		Intent install = null;
		for (int i = 0; i < 100 && install == null; i++) {
			host.run(100);
			install = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File downloaded = new File(install.getData().getPath());
		assertEquals("/data/data/com.android.live/download/SeldaNixHall/game.apk", downloaded.getPath());
		assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
		server.stop(0);
		host.destroy();
	}
}
