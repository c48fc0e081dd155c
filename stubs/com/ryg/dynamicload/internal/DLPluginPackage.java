/*
 * Stand-in for DLPluginPackage of the DynamicLoadApk plugin framework (com.ryg.dynamicload), an
 * outside library that is not in this tree: what DLPluginManager loaded from one plugin archive.
 */
package com.ryg.dynamicload.internal;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

public class DLPluginPackage {
	public ClassLoader classLoader;
	public AssetManager assetManager;
	public Resources resources;
	public PackageInfo packageInfo;

	public DLPluginPackage(ClassLoader classLoader, Resources resources, PackageInfo packageInfo) {
		this.classLoader = classLoader;
		this.assetManager = resources.getAssets();
		this.resources = resources;
		this.packageInfo = packageInfo;
	}
}
