/*
 * Loads one integer threshold, browser_cleanup_maxver, from the JSON asset private_config.json
 * into a lazily created per-process singleton. It then compares the app's current version number
 * against that threshold to decide whether browser data needs cleanup.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PrivateConfig {
	private static final String TAG = "PrivateConfig";
	public static final String CONFIG_FILE= "private_config.json";
	private static PrivateConfig mCurrentConfig = null;
	private Context mContext;
	/**
	 * Stays 0 when the asset is missing, unreadable, not valid JSON or lacks the key.
	 */
	int mBrowserCleanupMaxver = 0;
	private PrivateConfig(Context ctx) {
		mContext = ctx;
		try {
			String pricfg = loadStringFromAsset(ctx);
			mBrowserCleanupMaxver = 
				new JSONObject(pricfg).getInt("browser_cleanup_maxver");
		}catch(Exception ex1) {
			Log.e(TAG,"Read configure failed.");
			ex1.printStackTrace();
		}
	}
	
	/**
	 * The first Context passed creates the instance; later calls ignore their ctx and return the
	 * same object.
	 */
	static public PrivateConfig getConfig(Context ctx) {
		if ( mCurrentConfig == null ) {
			mCurrentConfig = new PrivateConfig(ctx);
		}
		return mCurrentConfig;
	}
	
	public boolean needCleanupBrowserData() {
		int currver = CurrentAppVersion.getNumberFromVerName(mContext);
		// For example, with a threshold of 120, version 120 returns true and 121 returns false.
		if ( currver <= mBrowserCleanupMaxver )
			return true;
		
		return false;
	}
	
	private String loadStringFromAsset(Context ctx) throws IOException 
	{
		InputStream is = ctx.getAssets().open(CONFIG_FILE);
		// The whole asset is read with one read call into a buffer sized by available().
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		String result = new String(buffer, "UTF-8");
		return result ;
	}

}
