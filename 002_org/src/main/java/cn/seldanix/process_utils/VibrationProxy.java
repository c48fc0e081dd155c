package cn.seldanix.process_utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Simple wrapper around the system vibrator service.
 */
public class VibrationProxy {

    private Vibrator mVibrator;

    public VibrationProxy(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long milliseconds) {
        // Each call starts one pulse of the given length; cancelVibration stops it early.
        mVibrator.vibrate(milliseconds); // vibrate only once
    }

    public void cancelVibration() {
        mVibrator.cancel();
    }
}
