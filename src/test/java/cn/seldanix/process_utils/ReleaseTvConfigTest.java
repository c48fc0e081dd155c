package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTvConfigTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private HttpServer mServer;
	private String mBase;

	@Before
	public void startServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/release.json", exchange -> {
			byte[] body = "{\"show_menu_btn\":false,\"max_disk_cache_size\":64}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void restoreConfig() {
		// The config is one per process: put the asset's values back for the tests that follow.
		mServer.createContext("/asset.json", exchange -> {
			byte[] body = DiskIOUtils.getFromAssets(mContext, ReleaseTvConfig.CONFIG_FILE)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		ReleaseTvConfig.refreshFromUrl(mContext, mBase + "/asset.json");
		mServer.stop(0);
	}

	@Test
	public void theReleaseAssetKeepsDownloadsMenuAndBundledPagesOn() {
		ReleaseTvConfig config = ReleaseTvConfig.getConfig(mContext);
		assertTrue(config.mDownloadEnable);
		assertTrue(config.mShowMenuBtn);
		assertEquals("", config.mSystemJsLocation);
		assertFalse(config.mUseLocalHomePage);
	}

	@Test
	public void aRefreshFromTheServerOverridesOnlyTheKeysItNames() {
		assertFalse(ReleaseTvConfig.refreshFromUrl(mContext, mBase + "/missing.json"));
		assertTrue(ReleaseTvConfig.getConfig(mContext).mShowMenuBtn);

		assertTrue(ReleaseTvConfig.refreshFromUrl(mContext, mBase + "/release.json"));
		ReleaseTvConfig config = ReleaseTvConfig.getConfig(mContext);
		assertFalse(config.mShowMenuBtn);
		assertEquals(64, config.mMaxDiskCacheSize);
		assertTrue(config.mDownloadEnable);
	}
}
