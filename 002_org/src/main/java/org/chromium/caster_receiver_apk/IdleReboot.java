/*
 * Watches for user inactivity on the main thread and, after a long enough idle spell, shows a
 * countdown dialog and relaunches the app. keystroke() stamps the last input time, and start()
 * posts a check timeoutMSec plus one second ahead. While input is recent, the check reposts itself
 * for the remaining time; otherwise it opens the dialog. Cancelling the dialog stops the countdown
 * and restarts a full-length watch, while letting it run out schedules a relaunch through
 * AlarmManager and asks the activity to exit.
 */
package org.chromium.caster_receiver_apk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import com.android.live.R;

public class IdleReboot
{
    private static final String TAG = "IdleReboot";
    
    /**
     * Shared instance handed out by getInstance; the first caller's activity is the one kept, and
     * later activity arguments are ignored.
     */
    private static IdleReboot mIdleReboot = null;
    
    private Runnable mDaemonContent = new Runnable() {
        @Override
        public void run() {
            // Example with a 4-hour timeout: after a key pressed 3 hours into a watch, the check
            // fires at 4 h 1 s and sees 1 h 1 s of idle time, so it reposts for 3 h minus 1 s (3 h
            // with the margin) instead of showing the alert.
            long no_action_time = SystemClock.elapsedRealtime() - mKeyStamp;
            if (no_action_time < mTimeoutMSec) {
                start(mTimeoutMSec - no_action_time);
            }
            else {
                showAlert();
            }
        }
    };
    
    private Handler mMainThreadHandler = null;
    private TvMainActivity mTvMainActivity = null;
    private long mTimeoutMSec = 0;
    /**
     * Starts at 0, so before any keystroke the idle time counts from device boot, as
     * elapsedRealtime() does.
     */
    private long mKeyStamp = 0;

    public static IdleReboot getInstance(TvMainActivity activity) {
        if (mIdleReboot == null) {
            synchronized (IdleReboot.class) {
                if (mIdleReboot == null) {
                    mIdleReboot = new IdleReboot(activity);
                }
            }
        }
        return mIdleReboot;
    }

    public IdleReboot(TvMainActivity activity) {
        mTvMainActivity = activity;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }
    
    public void setTimeoutMSec(long timeout_msec) {
        mTimeoutMSec = timeout_msec;
    }
    public void start() {
        start(mTimeoutMSec);
    }
    public void stop() {
        mMainThreadHandler.removeCallbacks(mDaemonContent);
        Log.i(TAG, "Stop to daemon user action");
    }
    public void keystroke() {
        mKeyStamp = SystemClock.elapsedRealtime();
    }
    
    private void start(long timeout) {
        // must have an extra 1sec to avoid run a few msec early
        mMainThreadHandler.postDelayed(mDaemonContent, timeout + 1000);
        Log.i(TAG, "Start to daemon user action, timeout after " + timeout);
    }

    private Runnable mAlertRestartCountdownRunnable = null;
    private int mAlertCountdownSec = 0;
    private int mAlertStepSec = 0;
    private void showAlert() {
        DialogInterface.OnClickListener cancel_btn_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops the pending countdown step and restarts the watch for the full
                // timeout, whatever the last keystroke time.
                mMainThreadHandler.removeCallbacks(mAlertRestartCountdownRunnable);
                start(mTimeoutMSec);
                dialog.dismiss();
            }
        };
        final AlertDialog dialog = new AlertDialog.Builder(mTvMainActivity.getActualActivity()).
                setMessage("").
                setNegativeButton(R.string.IdleReboot_Cancel, cancel_btn_listener).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        Button cancel_btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel_btn.requestFocus();
        
        mAlertRestartCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace from 15 s with 5-s steps: 10, then 5 (the step drops to 1 s), then 4, 3,
                // 2, 1, 0, and at -1 the dialog closes and the restart runs, about 16 s after the
                // dialog opened.
                mAlertCountdownSec -= mAlertStepSec;
                if (mAlertCountdownSec < 0) {
                    dialog.dismiss();
                    restartSeldaNix();
                }
                else {
                    if (mAlertCountdownSec <= 5)
                        mAlertStepSec = 1;
                    dialog.setMessage(mTvMainActivity.getString(
                            R.string.IdleReboot_RestartMessage));
                    mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable,
                            mAlertStepSec * 1000);
                    Log.i(TAG, "SeldaNix will be restart after " +
                            mAlertCountdownSec + "s.");
                }
            }
        };
        mAlertCountdownSec = 15;
        mAlertStepSec = 5;
        dialog.setMessage(mTvMainActivity.getString(
                R.string.IdleReboot_RestartMessage));
        mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable,
                mAlertStepSec * 1000);
    }
    
    public void restartSeldaNix() {
        Context appctx = mTvMainActivity.getApplicationContext();
        Intent launcher_intent = appctx.getPackageManager()
                .getLaunchIntentForPackage(appctx.getPackageName());
        // The relaunch is the package's own launcher intent, fired by an RTC alarm 3 s from now;
        // the alarm is set before prepareToExit, so the relaunch is already pending when the
        // activity starts to exit.
        PendingIntent intent = PendingIntent.getActivity(appctx, 0, 
                launcher_intent, launcher_intent.getFlags());
        AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, intent);

        mTvMainActivity.prepareToExit();
    }

}
