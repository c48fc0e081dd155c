/*
 * Gathers static constants and helpers for the dynamic-loading launcher: preference keys and file
 * names, error-code bases, and utilities that read manifest meta-data and the versionName, keep
 * string properties in one private SharedPreferences file, start plugin activities, show an
 * exit-only fatal dialog and record startup timestamps. Every named get/set pair goes through
 * setDyLoadProp and getDyLoadProp, which share the single preferences instance cached by
 * getDyLoadInfoPrefs. The first Context passed there therefore decides the file used for the rest
 * of the process. Version helpers derive an integer from the last dot-separated part of the
 * versionName, and checkLauncherUpgraded and resetDyLoadInfo build on it. Timestamps build up in a
 * static JSON array that lasts as long as the process.
 */
package cn.seldanix.dyload_base.multiplets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.ryg.dynamicload.internal.DLPluginPackage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is reached through the class name and
 * never instantiated directly.
 */
public abstract class DyLoadConstantsDup {

	// 在使用BooterContext中的常量时，请直接使用本文件中的常量，而不要使用其关联的LauncherConstants中的常量

	private static final String TAG = "LauncherConstants";

	public static final String DyLoadBooterClassName = "cn.seldanix.dyload_booter.DyLoadBooter";
	public static final String DyLoadBooterContextName = "cn.seldanix.dyload_booter.DyLoadContext";
	public static final String DyLoadBooterMethodName = "bootSeldaNixCore";

	/**
	 * Name of the private preferences file opened by getDyLoadInfoPrefs; the version, path and
	 * startup-image keys below are stored in it.
	 */
	public static final String DYLOAD_INFO_PREFS_FILE = "dyload_info";

	// 存储应用版本信息的Key
	public static final String DYLOAD_INFO_QCASTCORE_VERSION = "qcastcore_version";
	public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE = "qcastcore_new_apk_vercode";
	public static final String DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION = "qcastcore_new_diff_version";
	public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME = "qcastcore_new_apk_prompt_time";
	public static final String DYLOAD_INFO_QCASTCORE_MARKETCODE = "qcastcore_marketcode";
	public static final String DYLOAD_INFO_QCASTCORE_PACKAGETYPE = "qcastcore_packagetype";
	public static final String DYLOAD_INFO_QCASTCORE_VERNAME = "qcastcore_vername";
	public static final String DYLOAD_INFO_QCASTCORE_FLASHINGFLAG = "qcastcore_flashing_flag";
	public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH = "external_qcastcore_apk_path"; // for
																										// debug
	public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH = "external_qcastcore_solib_path"; // for
																											// debug
	public static final String DYLOAD_INFO_APKUPDATE_DEBUG_TYPE_KEY = "apkupdate_debug_type";
	public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_TYPE_KEY = "diffupdate_debug_type";
	public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_URL_KEY = "diffupdate_debug_url";
	public static final String DYLOAD_INFO_AUTOUPDATE_DEBUG_TYPE_DEFVAL = "release";

	// 存储应用利用动态加载机制需要的资源控制信息的Key
	public static final String DYLOAD_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path"; // 导航页显示图片路径
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name"; // 导航页显示图片名称
	public static final String DYLOAD_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version"; // breakpad
																											// 用来保存当前的业务模块版本号,逻辑业务模块升级后,通过该版本号可以更新业务模块的符号文件
	public static final String DYLOAD_RES_DYLOAD_BOOTER_APK_KEY_PATH = "dyload_booter_apk_path"; // 路径加载配置

	/**
	 * File and directory names for the booter APK and the dyload tree with its optimized and
	 * shared-libraries subfolders; no method in this class builds paths from them.
	 */
	public static final String DyLoadBooterApkName = "dyload-booter.apk";

	public static final String DyLoadDirName = "dyload";
	public static final String DyLoadOptimizedDirName = "optimized";
	public static final String DyLoadSharedLibrariesDirName = "shared-libraries";

	/**
	 * Sentinel returned by getMarketCode when the entry is missing or the lookup fails; it differs
	 * from the test and debug codes 1 and 999 below.
	 */
	public static final int MarketCodeInvalidValue = -99999;

	/**
	 * Base error codes are small negatives that the get*Error helpers shift into each component's
	 * range; for example, DyLoadError_LoadBooter -21 becomes -1021 through getLauncherError.
	 */
	public static final int DyLoadError_Unknown = -1;
	public static final int DyLoadError_CreateDir = -2;
	public static final int DyLoadError_Chmod = -3;
	public static final int DyLoadError_RmDir = -4;
	public static final int DyLoadError_ChangeSplashScreenStatus = -29;
	public static final int DyLoadError_ClearSplashScreenFlag = -30;
	public static final int DyLoadError_OpenSplashScreen = -28;
	public static final int DyLoadError_StartSeldaNixCore = -27;
	public static final int DyLoadError_PrepareBaseInfo = -26;
	public static final int DyLoadError_FindPackagesExternal = -25; // 在专用目录搜索packages出错
	public static final int DyLoadError_FindPackagesInternal = -24; // 遍历包目录，查找Packages出错
	public static final int DyLoadError_InitBaseInfo = -23;
	public static final int DyLoadError_ParsePkgInfo = -22;
	public static final int DyLoadError_LoadBooter = -21;
	public static final int DyLoadError_ExtractBooter = -20;
	// Launcher ErrCode Value Range [-1000, -2000]
	public static final int DyLoadError_Launcher = -1000;
	// DyLoadBooter ErrCode Value Range [-2000, -3000]
	public static final int DyLoadError_Booter = -2000;
	// SeldaNixCore ErrCode Value Range [-3000, -4000]
	public static final int DyLoadError_SeldaNixCore = -3000;

	/**
	 * Warnings use -50 and -51, outside the -1 to -30 error bases, so a value alone tells a
	 * warning from an error.
	 */
	public static final int DyLoadWarning_ResetPackages = -51;
	public static final int DyLoadWarning_ExtractStartupImage = -50;

	public static final int MarketCodeForTest = 1;
	public static final int MarketCodeForDebug = 999;

	// Launcher控制QCastCore的自定义扩展点
	public static final String EXTRA_HOMEPAGE_URL = "extra.homepage.url";
	public static final String EXTRA_LOCALJS_CONFIG = "extra.localjs.config";
	public static final String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";
	public static final String EXTRA_SELDANIX_SDK_EXIT_IN_BG = "extra.seldanix.sdk.exit_in_background"; // App退至后台时，是否退出应用
	public static final String EXTRA_SELDANIX_RSDK_FLAG = "extra.seldanix.receiver_sdk.flag"; // T: Receiver
																							// SDK; F:
																							// Sender
																							// SDK.

	public static final String ExtensionSharedLibPath = "ext_shared_lib_path";
	public static final String ExtensionDexPath = "ext_dex_path";
	public static final String ExtensionImplClassName = "ext_impl_class_name";
	public static final String ExtensionContextClassName = "ext_ctx_class_name";

	// 获取全局唯一记录错误码的偏移（Launcher统一）
	public static int getLauncherError(int errno) {
		// errno + DyLoadError_Launcher
		// 最好不直接使用DyLoadError_Launcher，而使用本方法返回的结果
		return (errno - 1000);
	}

	/**
	 * Shifts by -2000 in the same way as getLauncherError: DyLoadError_Chmod -3 gives -2003,
	 * inside the booter range, and an errno of 0 returns exactly the base.
	 */
	public static int getBooterError(int errno) {
		// errno + DyLoadError_Booter
		// 最好不直接使用DyLoadError_Booter，而使用本方法返回的结果
		return (errno - 2000);
	}

	/**
	 * Shifts by -3000: DyLoadError_Unknown -1 gives -3001; bases from -1 to -30 all land inside
	 * the core's range.
	 */
	public static int getSeldaNixCoreError(int errno) {
		// errno + DyLoadError_SeldaNixCore
		// 最好不直接使用DyLoadError_SeldaNixCore，而使用本方法返回的结果
		return (errno - 3000);
	}

	/**
	 * Reads the integer meta-data entry "MarketCode" from this app's manifest and returns
	 * MarketCodeInvalidValue when the entry is absent or the package lookup fails.
	 */
	public static int getMarketCode(Context context) {
		int marketcode = MarketCodeInvalidValue;
		try {
			Context appctx = context.getApplicationContext();
			// GET_META_DATA is needed here, because without it ApplicationInfo.metaData is not
			// filled in.
			ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(),
					PackageManager.GET_META_DATA);
			marketcode = appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return marketcode;
	}

	/**
	 * Works like getMarketCode but reads the string entry "PackageType"; it returns null when the
	 * entry is absent or the lookup fails.
	 */
	public static String getPackageType(Context context) {
		String packagetype = null;
		try {
			Context appctx = context.getApplicationContext();
			ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(),
					PackageManager.GET_META_DATA);
			packagetype = appinfo.metaData.getString("PackageType");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packagetype;
	}

	/**
	 * Set once by getDyLoadInfoPrefs and reused for the life of the process.
	 */
	private static SharedPreferences mDyLoadInfoPrefs = null;

	public static SharedPreferences getDyLoadInfoPrefs(Context context) {
		if (mDyLoadInfoPrefs == null) {
			// Double-checked: the outer test skips the lock once the field is set, and the inner
			// test keeps two threads that both saw null from each opening the file; the lock
			// object is the SharedPreferences class.
			synchronized (SharedPreferences.class) {
				if (mDyLoadInfoPrefs == null) {
					mDyLoadInfoPrefs = context.getApplicationContext().getSharedPreferences(DYLOAD_INFO_PREFS_FILE,
							Context.MODE_PRIVATE);
				}
			}
		}
		return mDyLoadInfoPrefs;
	}

	// Breakpad 存储崩溃文件路径
	public static String getBreakpadCrashDumpsDir(Context context) {
		// Both Breakpad directories sit side by side under the app cache dir as
		// crash_dump_dir/generated and crash_dump_dir/backup; nothing here creates them.
		return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
	}

	public static String getBreakpadCrashBackupDir(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
	}

	/**
	 * Takes the part after the last dot of the versionName: "2.3.17" gives 17, and a name without
	 * a dot is parsed whole. An empty, null or non-numeric result is caught and yields 0.
	 */
	public static int getLauncherVersion(Context context) {
		int app_ver = 0;
		try {
			String app_vername = getSeldaNixLauncherVerName(context);
			String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
			app_ver = Integer.parseInt(app_version);
		} catch (Exception e) {
			Log.e(TAG, "Can't get Launcher version");
		}
		return app_ver;
	}

	/**
	 * True only when the launcher version is greater than both the stored core version and the
	 * stored new diff version, with missing keys counting as "0". For example, stored 15 and 16
	 * against launcher 17 gives true, while a stored diff of 17 against launcher 17 gives false.
	 */
	public static boolean checkLauncherUpgraded(Context context) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		String saved_version = prefs.getString(DyLoadConstantsDup.DYLOAD_INFO_QCASTCORE_VERSION, "0");
		String saved_newdiff_version = prefs.getString(DyLoadConstantsDup.DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, "0");
		int saved_ver = Integer.parseInt(saved_version);
		int saved_newdiff_ver = Integer.parseInt(saved_newdiff_version);
		int app_ver = getLauncherVersion(context);
		return ((saved_ver < app_ver) && (saved_newdiff_ver < app_ver));
	}

	public static void setSeldaNixCoreVersion(Context context, String version) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION, version);
	}

	public static String getSeldaNixCoreVersion(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION);
	}

	public static void setSeldaNixCoreNewApkVerCode(Context context, String vercode) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE, vercode);
	}

	public static String getSeldaNixCoreNewApkVerCode(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE);
	}

	public static void setSeldaNixCoreNewDiffVersion(Context context, String version) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, version);
	}

	public static String getSeldaNixCoreNewDiffVersion(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION);
	}

	public static void setSeldaNixCoreNewApkPromptTime(Context context, String vercode) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME, vercode);
	}

	public static String getSeldaNixCoreNewApkPromptTime(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME);
	}

	public static void setSeldaNixCoreVerName(Context context, String vername) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME, vername);
	}

	public static String getSeldaNixCoreVerName(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME);
	}

	/**
	 * Returns "" when the package lookup fails; versionName itself can be null when the manifest
	 * sets none.
	 */
	public static String getSeldaNixLauncherVerName(Context context) {
		Context appctx = context.getApplicationContext();
		String app_vername = "";
		try {
			app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Can't get Launcher versionName");
		}
		return app_vername;
	}

	public static void setExternalSeldaNixCoreApkPath(Context context, String external_apkpath) {
		setDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH, external_apkpath);
	}

	public static String getExternalSeldaNixCoreApkPath(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH);
	}

	public static void setExternalSeldaNixCoreSoLibPath(Context context, String external_solibpath) {
		setDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH, external_solibpath);
	}

	public static String getExternalSeldaNixCoreSoLibPath(Context context) {
		return getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH);
	}

	/**
	 * Empties two preference files and reseeds dyload_info with the running launcher's version and
	 * a versionName that carries the market code.
	 */
	public static void resetDyLoadInfo(Context context) {
		// Restore Version
		SharedPreferences dllib_prefs = context.getApplicationContext().getSharedPreferences("dynamic_load_configs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor dllib_editor = dllib_prefs.edit();
		// apply() writes asynchronously, and the "dynamic_load_configs" file gets nothing added
		// back.
		dllib_editor.clear().apply();

		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// An editor applies clear() before its own puts whatever the call order, so the two values
		// put below survive it.
		editor.clear();
		editor.putString(DyLoadConstantsDup.DYLOAD_INFO_QCASTCORE_VERSION, Integer.toString(getLauncherVersion(context)));

		// Restore VerName
		int marketcode = getMarketCode(context);
		String vername = getSeldaNixLauncherVerName(context);
		int idx = vername.lastIndexOf(".");
		vername = vername.substring(0, idx) + "." + marketcode + vername.substring(idx);
		editor.putString(DyLoadConstantsDup.DYLOAD_INFO_QCASTCORE_VERNAME, vername);
		editor.apply();
	}

	/**
	 * Prefers the stored startup image path, falls back to the default-path key, and returns an
	 * empty string when neither is set.
	 */
	public static String getStartupImagePath(Context context) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		String image_path = prefs.getString(DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, "");
		if (image_path.isEmpty()) {
			image_path = prefs.getString(DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
		}
		return image_path;
	}

	/**
	 * Loads the plugin APK on a new background thread, then posts the activity start to the main
	 * looper; the method returns before either step runs.
	 */
	public static void startDyloadActivity(final Context context, final DLIntent intent) {

		new Thread(new Runnable() {
			public void run() {

				final DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);

				String libpath = intent.getExtras().getString("extra.dex.path");

				DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);

				// A failed load is only logged, and the start below is posted either way.
				if (dlpkg == null) {
					Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);
				}

				// A Handler on the main looper moves the start onto the UI thread, since the
				// loading thread has no looper of its own.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						plugin_mgr.startPluginActivity(context, intent);
					}
				});
			}
		}).start();

	}

	/**
	 * The flag is added before the hand-off because the intent is read later on another thread;
	 * overridePendingTransition(0, 0) is called on the calling activity right after scheduling.
	 */
	public static void startDyloadActivityNoAnima(Activity activity, DLIntent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startDyloadActivity(activity, intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Builds a dialog that the back key and outside touches cannot dismiss and whose single button
	 * ends the process. Callers may use any thread, since creation and display are posted through
	 * runOnUiThread.
	 */
	public static void showFatalDialog(final Activity activity, String message, String btntext) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setCancelable(false).setPositiveButton(btntext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d(TAG, "fatalDialog PositiveButton onClick()");
				Log.d(TAG, "...... Exit App ......");
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog fatal_dialog = builder.create();
				fatal_dialog.show();
				// Gives the only button, the positive one, focus at once so key presses reach it
				// without touch.
				Button negative = fatal_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				negative.setFocusable(true);
				negative.requestFocus();
			}
		});
	}

	private static JSONArray mTimeStampArray = null;

	public static JSONArray getLaunchTimeStamp() {
		// With nothing recorded, a new empty array is returned and not stored; otherwise callers
		// get the live shared array, so their changes appear in later reads.
		return (mTimeStampArray == null ? new JSONArray() : mTimeStampArray);
	}

	public static void appendTimeStampToArray(String prompt, double estimated_time) {
		JSONObject keypoint = new JSONObject();
		if (mTimeStampArray == null) {
			mTimeStampArray = new JSONArray();
		}
		try {
			// The prompt is URL-encoded as UTF-8 and the timestamp is milliseconds since boot. For
			// example, ("load booter", 12.5) adds prompt "load+booter" and estimated_time 12.5. A
			// NaN or infinite estimated_time makes put throw, and the entry is then left out.
			keypoint.put("prompt", URLEncoder.encode(prompt, "UTF-8"));
			keypoint.put("timestamp", SystemClock.elapsedRealtime());
			keypoint.put("estimated_time", estimated_time);
			mTimeStampArray.put(keypoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * apply() updates memory at once and writes to disk later, so a following getDyLoadProp sees
	 * the value immediately.
	 */
	public static void setDyLoadProp(Context context, String prop, String value) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prop, value);
		editor.apply();
	}

	/**
	 * Returns null for a key never set, unlike checkLauncherUpgraded, which reads missing version
	 * keys as "0".
	 */
	public static String getDyLoadProp(Context context, String prop) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		String value = prefs.getString(prop, null);
		return value;
	}
}
