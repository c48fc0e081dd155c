/*
 * Stand-in for LogUtils of the ADot video SDK (com.galtator.android), an outside library that is
 * not in this tree: its debug log, written to the Android log.
 */
package com.galtator.android.utils;

import android.util.Log;

public class LogUtils {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
