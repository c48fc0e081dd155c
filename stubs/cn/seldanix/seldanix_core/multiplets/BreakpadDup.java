/*
 * Stand-in for BreakpadDup, the native (Breakpad) crash reporter of seldanix_core, an outside
 * native library that is not in this tree. No reporter is enabled.
 */
package cn.seldanix.seldanix_core.multiplets;

import android.content.Context;
import android.util.Log;

public class BreakpadDup {
	private static final String TAG = "BreakpadDup";

	/** Returns false: there is no native crash reporter to enable. */
	public static boolean enableCrashReporter(Context context) {
		Log.w(TAG, "enableCrashReporter(): no native crash reporter");
		return false;
	}
}
