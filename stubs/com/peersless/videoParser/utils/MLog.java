/*
 * Stand-in for MLog of the peersless video parser SDK (com.peersless.videoParser), an outside
 * library that is not in this tree: its log, written to the Android log.
 */
package com.peersless.videoParser.utils;

import android.util.Log;

public class MLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
