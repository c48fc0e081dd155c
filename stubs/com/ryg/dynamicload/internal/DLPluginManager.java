/*
 * Stand-in for DLPluginManager of the DynamicLoadApk plugin framework (com.ryg.dynamicload), an
 * outside library that is not in this tree. It loads a plugin archive (APK) into a class loader
 * whose parent is the app's own loader, reads its package info and resources, and starts a plugin
 * activity as an ordinary activity: there is no proxy activity, so the activity started must be
 * one this app declares.
 */
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.ryg.dynamicload.DLBasePluginActivity;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.Map;

public class DLPluginManager {
	private static final String TAG = "DLPluginManager";
	private static DLPluginManager sInstance;

	private final Context mContext;
	private final Map<String, DLPluginPackage> mPackages = new HashMap<String, DLPluginPackage>();

	private DLPluginManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DLPluginManager(context);
		}
		return sInstance;
	}

	/** Loads the archive with the app's private dex folder and no native library folder. */
	public DLPluginPackage loadApk(String dexPath) {
		String optimized_dir = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		return loadApkUseSystemLoader(dexPath, null, optimized_dir);
	}

	/**
	 * Returns the loaded package, or null when the file is not a readable APK. An archive is
	 * loaded once; later calls return the same package.
	 */
	public synchronized DLPluginPackage loadApkUseSystemLoader(String dexPath, String soDir,
			String optimizedDir) {
		if (dexPath == null) {
			Log.e(TAG, "loadApk(): no dex path");
			return null;
		}
		DLPluginPackage plugin_pkg = mPackages.get(dexPath);
		if (plugin_pkg != null) {
			return plugin_pkg;
		}
		PackageManager pm = mContext.getPackageManager();
		PackageInfo package_info = pm.getPackageArchiveInfo(dexPath, PackageManager.GET_ACTIVITIES);
		if (package_info == null) {
			Log.e(TAG, "loadApk(): not an APK: " + dexPath);
			return null;
		}
		package_info.applicationInfo.sourceDir = dexPath;
		package_info.applicationInfo.publicSourceDir = dexPath;
		Resources resources;
		try {
			resources = pm.getResourcesForApplication(package_info.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "loadApk(): no resources in " + dexPath);
			return null;
		}
		ClassLoader loader = new DexClassLoader(dexPath, optimizedDir, soDir, mContext.getClassLoader());
		plugin_pkg = new DLPluginPackage(loader, resources, package_info);
		mPackages.put(dexPath, plugin_pkg);
		return plugin_pkg;
	}

	/**
	 * Starts the intent's activity, or the first activity of the archive named by its
	 * "extra.dex.path" extra, with the intent's extras and flags, marked as started from a plugin.
	 */
	public void startPluginActivity(Context context, DLIntent intent) {
		if (intent.getComponent() == null) {
			DLPluginPackage plugin_pkg;
			synchronized (this) {
				plugin_pkg = mPackages.get(intent.getStringExtra(DLBasePluginActivity.EXTRA_DEX_PATH));
			}
			if (plugin_pkg == null || plugin_pkg.packageInfo.activities == null
					|| plugin_pkg.packageInfo.activities.length == 0) {
				Log.e(TAG, "startPluginActivity(): no plugin activity to start");
				return;
			}
			intent.setClassName(context, plugin_pkg.packageInfo.activities[0].name);
		}
		intent.putExtra(DLBasePluginActivity.EXTRA_FROM, DLBasePluginActivity.FROM_EXTERNAL);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
