/*
 * Stand-in for MobclickAgent of the Umeng analytics SDK (com.umeng.analytics), an outside
 * analytics service that is not in this tree. It sends nothing; it logs the page sessions.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getName());
	}
}
