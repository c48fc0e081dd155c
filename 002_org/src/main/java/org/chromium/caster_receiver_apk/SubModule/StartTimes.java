package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class StartTimes
{
    private static final String TAG = "StartTimes";
    private long mPrevAppStartTime = 0;
    private long mCurrentAppStartTime;
    private static final String CFG_LATEST_START_TIME = "LatestStartTime";

    private static StartTimes sStartTimes = null;
    private final static Object sLock = new Object();

    private StartTimes(Context ctx)
    {
        updateTimes(ctx);
    }

    public static StartTimes instance(Context ctx)
    {
        synchronized (sLock)
        {
            if (sStartTimes == null)
            {
                sStartTimes = new StartTimes(ctx);
            }

            return sStartTimes;
        }
    }

    public long getPrevAppStartTime()
    {
        return mPrevAppStartTime;
    }

    public long getCurrentAppStartTime()
    {
        return mCurrentAppStartTime;
    }

    public long getLatestStartTimeGap()
    {
        return mCurrentAppStartTime - mPrevAppStartTime;
    }

    // operation time
    public long getLifeTime()
    {
        return SystemClock.elapsedRealtime() - mCurrentAppStartTime;
    }

    // private functions
    private void updateTimes(Context ctx)
    {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("seldanix_start_time", Context.MODE_PRIVATE);
        // update latest start time
        if (sp != null)
        {
            mPrevAppStartTime = sp.getLong(CFG_LATEST_START_TIME, 0);
        }

        mCurrentAppStartTime = SystemClock.elapsedRealtime();
        if (sp != null)
        {
            sp.edit().putLong(CFG_LATEST_START_TIME, mCurrentAppStartTime).apply();
        }

        Log.i(TAG, "updateTimes(): prev=" + mPrevAppStartTime + " current=" + mCurrentAppStartTime);
    }
}
