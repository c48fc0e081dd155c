package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.DiscoveryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The release settings of this build, read from asset release_tv_config.json. A copy fetched by
 * updateFromWeb is kept in the app's files and read over the asset from then on. A missing key
 * keeps the default below.
 */
public class ReleaseTvConfig {
	private static final String TAG = "ReleaseTvConfig";
	public static final String CONFIG_FILE = "release_tv_config.json";
	public static final String WEB_CONFIG_FILE = "release_tv_config_web.json";
	private static final String DISCOVERY_CATEGORY = "tv-config";
	private static final String DISCOVERY_SUBTYPE = "release";

	/**
	 * Created once per process by getConfig; later contexts are ignored.
	 */
	private static ReleaseTvConfig mCurrentConfig = null;

	/** Configured device name; "unknown" means none (SystemHelper then uses brand and model). */
	public String mDeviceName = "unknown";
	public boolean mDisableDiffUpgrade = false;
	/** Where the system page is served from; empty means the files extracted from the assets. */
	public String mSystemJsLocation = "";
	public boolean mDownloadEnable = true;
	public boolean mIsSeed = false;
	public boolean mShowMenuBtn = true;
	public boolean mUseLocalHomePage = false;
	/** Browser disk cache limit put on the command line; 0 leaves the engine's default. */
	public int mMaxDiskCacheSize = 0;

	private ReleaseTvConfig(Context ctx) {
		apply(DiskIOUtils.getFromAssets(ctx, CONFIG_FILE));
		File web_config = new File(ctx.getFilesDir(), WEB_CONFIG_FILE);
		if (web_config.exists()) {
			try {
				apply(new String(Files.readAllBytes(web_config.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				Log.e(TAG, "Read web configure failed.");
			}
		}
	}

	static synchronized public ReleaseTvConfig getConfig(Context ctx) {
		if (mCurrentConfig == null) {
			mCurrentConfig = new ReleaseTvConfig(ctx);
		}
		return mCurrentConfig;
	}

	/**
	 * The device's own name (manufacturer, model, brand, product and device), whatever is
	 * configured.
	 */
	public static String getRealDeviceName(Context ctx) {
		return SystemInfo.getSystemDeviceName();
	}

	/**
	 * Asks the discovery server, with the time stamp and its token, where the release
	 * configuration is, and refreshes from there on a thread of its own. Offline this changes
	 * nothing.
	 */
	public static void updateFromWeb(final Context ctx, final String time_stamp, final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String config_url = DiscoveryUtils.getUrlFromDiscovery(time_stamp, token,
						DISCOVERY_CATEGORY, DISCOVERY_SUBTYPE);
				if (config_url != null)
					refreshFromUrl(ctx, config_url);
			}
		}).start();
	}

	/**
	 * Fetches the configuration at config_url, keeps it for the next runs and applies it now.
	 * Returns false, changing nothing, when it cannot be fetched or is no JSON object.
	 */
	static boolean refreshFromUrl(Context ctx, String config_url) {
		try {
			String config = HttpCommunication.getFileStringFromServerNoCache(config_url);
			new JSONObject(config);
			FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), WEB_CONFIG_FILE));
			try {
				out.write(config.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			getConfig(ctx).apply(config);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "refreshFromUrl(): failed, url=" + config_url);
			return false;
		}
	}

	private synchronized void apply(String config) {
		if (config == null)
			return;
		try {
			JSONObject json = new JSONObject(config);
			mDeviceName = json.optString("device_name", mDeviceName);
			mDisableDiffUpgrade = json.optBoolean("disable_diff_upgrade", mDisableDiffUpgrade);
			mSystemJsLocation = json.optString("system_js_location", mSystemJsLocation);
			mDownloadEnable = json.optBoolean("download_enable", mDownloadEnable);
			mIsSeed = json.optBoolean("is_seed", mIsSeed);
			mShowMenuBtn = json.optBoolean("show_menu_btn", mShowMenuBtn);
			mUseLocalHomePage = json.optBoolean("use_local_home_page", mUseLocalHomePage);
			mMaxDiskCacheSize = json.optInt("max_disk_cache_size", mMaxDiskCacheSize);
		} catch (JSONException e) {
			Log.e(TAG, "Read configure failed.");
		}
	}
}
