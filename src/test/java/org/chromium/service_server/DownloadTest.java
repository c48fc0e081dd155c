package org.chromium.service_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.service_public.DownloaderClientSite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class DownloadTest {
	static class Status implements SeldaNixTvBridgeClient.DownloadStatusListener {
		final List<Double> progress = new ArrayList<Double>();
		boolean finished = false;
		int failed = 0;

		@Override
		public void onFailed(int error_code) {
			failed = error_code;
		}

		@Override
		public void onProgressUpdate(double value) {
			progress.add(value);
		}

		@Override
		public void onFinished() {
			finished = true;
		}
	}

	@Test
	public void fileComesThroughTheServiceIntoTheAppsFolder() throws Exception {
		byte[] body = new byte[200 * 1024];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/file.bin", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base_url = "http://127.0.0.1:" + server.getAddress().getPort();
		File service_copy = new File("/data/data/com.android.live/download/SeldaNixHall/file.bin");
		service_copy.delete();
		new File(service_copy.getParent(), "ab").delete();
		new File(service_copy.getParent(), "cd").delete();

		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", null);
		File folder = app.activity.getFilesDir();

		Status status = new Status();
		app.client.downloadFile(base_url + "/file.bin", "file.bin", folder.getPath(), status, -1, 1, false);
		assertTrue(host.runUntil(15000, () -> status.finished || status.failed != 0));
		assertTrue(status.finished);
		assertEquals(1.0, status.progress.get(status.progress.size() - 1), 0.0);
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "file.bin").toPath()));
		// the client has its copy, so the service drops its own
		assertTrue(host.runUntil(5000, () -> !service_copy.exists()));

		// a file name shorter than a temp file's prefix
		Status short_name = new Status();
		app.client.downloadFile(base_url + "/file.bin?ab", "ab", folder.getPath(), short_name, -1, 1, false);
		assertTrue(host.runUntil(15000, () -> short_name.finished || short_name.failed != 0));
		assertTrue(short_name.finished);
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "ab").toPath()));

		// a finished download is not sent again when the activity comes back to the front
		int requested = requests.get();
		app.controller.pause().stop();
		host.run(300);
		app.controller.start().resume();
		host.run(3000);
		assertEquals(requested, requests.get());
		// a download after the activity came back still reaches the app's folder
		Status after_restart = new Status();
		app.client.downloadFile(base_url + "/file.bin?cd", "cd", folder.getPath(), after_restart, -1, 1, false);
		assertTrue(host.runUntil(15000, () -> after_restart.finished || after_restart.failed != 0));
		assertTrue(after_restart.finished);

		Status missing = new Status();
		app.client.downloadFile(base_url + "/missing.bin", "missing.bin", folder.getPath(), missing, -1, 1, false);
		assertTrue(host.runUntil(15000, () -> missing.finished || missing.failed != 0));
		assertEquals(DownloaderClientSite.REASON_net_issue, missing.failed);
		assertFalse(new File(folder, "missing.bin").exists());
		server.stop(0);
		host.destroy();
	}
}
