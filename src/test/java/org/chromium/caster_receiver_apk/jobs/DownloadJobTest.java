package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.chromium.caster_receiver_apk.SubModule.PageTabsManager;
import org.chromium.caster_receiver_apk.ThreadDownload.DataBaseOperation;
import org.chromium.caster_receiver_apk.ThreadDownload.DownloadInfo;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class DownloadJobTest {
	private static final String PAGE = "tab_dl: iframe_page_cast_.contentWindow.downloadManager_.";

	@Test
	public void aPageDownloadEndsInItsFileWithItsStateOnThePageBesideTheRestoredList() throws Exception {
		byte[] content = new byte[60000];
		new Random(3).nextBytes(content);
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/files/game.zip", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - start);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content, start, content.length - start);
			}
		});
		origin.start();
		Application app = RuntimeEnvironment.getApplication();
		File target = new File("/data/data/" + app.getPackageName() + "/game/SeldaNix_Download/game.zip");
		target.delete();
		try {
			// the last run left a finished download of an hour ago and one of three days ago
			File old_file = new File(app.getFilesDir(), "old.zip");
			Files.write(old_file.toPath(), new byte[100]);
			long now = System.currentTimeMillis();
			DataBaseOperation db = DataBaseOperation.getInstance(app);
			db.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 100, "http://127.0.0.1:1/new.zip",
					"http://127.0.0.1:1/new.zip", app.getFilesDir() + "/new.zip", now - 3600000)));
			db.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 100, "http://127.0.0.1:1/old.zip",
					"http://127.0.0.1:1/old.zip", old_file.getPath(), now - 3 * 86400000L)));

			ServiceHost host = new ServiceHost(app);
			TvAppHost tv = TvAppHost.launch(host, app, null);
			tv.js("jContentShellJBridge", "onHomepageReady");
			ShellManager shells = tv.activity.getShellManager();
			File background = new File(app.getFilesDir(), "cover.png");
			try (FileOutputStream out = new FileOutputStream(background)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			tv.activity.quickGet(PageTabsManager.class).launchTab("http://127.0.0.1/downloads.html",
					"{\"tab_name\":\"tab_dl\",\"loading_background_url\":\"file://" + background + "\"}");
			assertTrue(host.runUntil(5000, () -> shells.getShell("tab_dl") == shells.getActiveShell()));

			// the download page shows the list and takes its updates
			tv.js("jDownloadManager", "setDownloadNotify", "true");
			tv.js("jDownloadManager", "requestBuildDownloadListView");
			assertTrue(host.runUntil(3000, () -> recorded(PAGE + "endSetDownloadItem();")));
			assertTrue(recorded(PAGE + "startSetDownloadItem(2);"));
			String restored = find(PAGE + "setDownloadItem(");
			assertTrue(restored, restored.contains("\"stat\":\"done\"") && restored.contains("\"progress\":100"));
			// ten seconds on, the record of three days ago is gone, with its file
			host.skip(10000);
			assertTrue(host.runUntil(3000, () -> find(PAGE + "deleteDownloadItem(") != null));
			assertFalse(old_file.exists());
			assertFalse(db.isHasInfors("http://127.0.0.1:1/old.zip"));
			assertTrue(db.isHasInfors("http://127.0.0.1:1/new.zip"));

			// a navigation in the page turns into a download
			String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/files/game.zip";
			shells.startDownload(url, url, "game.zip", "application/zip", content.length);
			assertTrue(host.runUntil(10000, () -> recorded(PAGE + "updateDownloadItem('T3', 'done', 100, 0);")));
			String added = find(PAGE + "addDownloadItem(");
			assertTrue(added, added.contains("\"token\":\"T3\"") && added.contains("/game.zip\""));
			assertArrayEquals(content, Files.readAllBytes(target.toPath()));
			// its toasts' text is centred
			TextView toast_text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
			assertEquals(Gravity.CENTER_HORIZONTAL, toast_text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		} finally {
			target.delete();
			origin.stop(0);
		}
	}

	private static boolean recorded(String script) {
		return ContentViewCore.getScriptRecord().contains(script);
	}

	private static String find(String prefix) {
		for (String script : ContentViewCore.getScriptRecord()) {
			if (script.startsWith(prefix)) {
				return script;
			}
		}
		return null;
	}
}
