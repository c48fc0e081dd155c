package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The disk helpers of cn.seldanix.dyload_common.base_utils.DiskIOUtils under the process_utils
 * name (static members are found through the subclass), plus reading an asset as text.
 */
public class DiskIOUtils extends cn.seldanix.dyload_common.base_utils.DiskIOUtils {
	public final static String TAG = "DiskIOUtils";

	/**
	 * Returns the asset's text (UTF-8), or null when the asset is missing or cannot be read.
	 */
	public static String getFromAssets(Context ctx, String asset_path) {
		InputStream is = null;
		try {
			is = ctx.getAssets().open(asset_path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.i(TAG, "getFromAssets(): no asset " + asset_path);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "getFromAssets(): close failed");
				}
			}
		}
	}
}
