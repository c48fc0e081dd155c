/*
 * Debug logging helpers: time gaps between calls, the current stack trace, and memory information
 * fetched from SystemInfo for the held activity.
 */
package cn.seldanix.base;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugHelper {
    private static String TAG = "DebugHelper";

    private long mLastDebugTimeStamp = 0;
    private Activity mActivity;

    public DebugHelper(Activity main_activity) {
        mActivity = main_activity;
    }

    /**
     * The first call logs a gap of 0; after that the gap is measured from the previous call. For
     * example, calls at 1000 and 1350 ms log a gap of 350.
     */
    public void printDebugTimeStamp(String message) {
        long time_stamp_gap = 0;
        long now = SystemClock.elapsedRealtime();
        if (mLastDebugTimeStamp != 0) {
            time_stamp_gap = now - mLastDebugTimeStamp;
        }
        mLastDebugTimeStamp = now;
        Log.d(TAG, "DEBUG_TIME_STAMP gap=" + time_stamp_gap + " now=" + now + " [" + message + "]");
    }

    public static void printStackTrace() {
        try {
            // Throwing and catching captures the current call stack, which is printed to stderr
            // and also logged as one string.
            throw new Exception();
        }
        catch(Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            String str = sw.toString();
            Log.e(TAG,"===============");
            Log.e(TAG,str);
            Log.e(TAG,"---------------");
        }
    }

    public void printMemoryInfo(String message) {
        Log.d(TAG, "DEBUG_MEM_INFO [" + message + "]-------------------");
        Log.d(TAG, SystemInfo.getMemoryInfo(mActivity));
    }

    public void printMemoryUsage(String message) {
        Log.d(TAG, "DEBUG_MEM_USAGE [" + message + "]-------------------");
        Log.d(TAG, SystemInfo.getMemoryUsage(mActivity));
    }
}
