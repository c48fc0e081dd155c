package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Installing a downloaded apk: silently through the package manager's shell command, or through
 * the system installer.
 */
public class PackageUtils {
	private static final String TAG = "PackageUtils";
	private static final int INSTALL_SUCCEEDED = 1;
	private static final int INSTALL_FAILED_INVALID_URI = -3;
	private static final int INSTALL_FAILED_OTHER = -1000000;

	/**
	 * The application label stored in the apk, or null when it cannot be read.
	 */
	public static String getAppNameFromApk(Context ctx, String apk_path) {
		if (apk_path == null)
			return null;
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk_path, 0);
		if (info == null || info.applicationInfo == null)
			return null;
		info.applicationInfo.sourceDir = apk_path;
		info.applicationInfo.publicSourceDir = apk_path;
		CharSequence label = pm.getApplicationLabel(info.applicationInfo);
		return label == null ? null : label.toString();
	}

	public static boolean isSystemApplication(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Installs (or replaces) the apk without asking. Returns INSTALL_SUCCEEDED (1) on success,
	 * another code otherwise.
	 */
	public static int installSilent(Context ctx, String apk_path) {
		if (apk_path == null || !new File(apk_path).isFile())
			return INSTALL_FAILED_INVALID_URI;
		String output = ShellUtils.execCommand("pm install -r '" + apk_path.replace("'", "'\\''") + "'");
		if (output != null && output.contains("Success"))
			return INSTALL_SUCCEEDED;
		Log.e(TAG, "installSilent(): failed, output=" + output);
		return INSTALL_FAILED_OTHER;
	}

	/**
	 * Opens the system installer for the apk; false when the file is missing or no installer
	 * could be started.
	 */
	public static boolean installNormal(Context ctx, String apk_path) {
		if (apk_path == null || !new File(apk_path).isFile())
			return false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apk_path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "installNormal(): cannot start the installer", e);
			return false;
		}
	}
}
