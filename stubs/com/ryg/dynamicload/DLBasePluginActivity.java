/*
 * Stand-in for DLBasePluginActivity of the DynamicLoadApk plugin framework (com.ryg.dynamicload),
 * an outside library that is not in this tree. It hosts no proxy activity: the plugin activity is
 * an ordinary Activity, so "that" is the activity itself.
 */
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class DLBasePluginActivity extends Activity {
	/** Intent extra saying how the activity was started: FROM_INTERNAL or FROM_EXTERNAL. */
	public static final String EXTRA_FROM = "extra.from";
	/** Intent extra naming the plugin archive. */
	public static final String EXTRA_DEX_PATH = "extra.dex.path";
	/** Started directly, as an app of its own. */
	public static final int FROM_INTERNAL = 0;
	/** Started by DLPluginManager from a loaded plugin archive. */
	public static final int FROM_EXTERNAL = 1;

	/** The activity that owns the window; set at construction, before any onCreate runs. */
	protected Activity that = this;
	protected int mFrom = FROM_INTERNAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null) {
			mFrom = intent.getIntExtra(EXTRA_FROM, FROM_INTERNAL);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns the plugin activity behind a context: the context itself when it is one, else the
	 * first one found by unwrapping it, else null.
	 */
	public static Activity getPluginActivityFromContext(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof DLBasePluginActivity) {
				return ((DLBasePluginActivity) context).that;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
