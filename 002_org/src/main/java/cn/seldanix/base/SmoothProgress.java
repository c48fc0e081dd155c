package cn.seldanix.base;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Moves a progress value (0..1) steadily toward a ceiling, posting each step to the given Handler.
 * The ceiling only rises; the speed is set by how long the value should take to reach it.
 */
public class SmoothProgress {
    public interface StepCallback {
        void advance(double progress);
    }

    private static final long STEP_INTERVAL_MS = 30;

    private StepCallback mCallback;
    private Handler mHandler;
    private double mProgress = 0;
    private double mMaxProgress = 0;
    /** Progress per millisecond. */
    private double mSpeed = 0;
    private long mLastStepTime;
    private boolean mRunning = false;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            double next = Math.min(mMaxProgress, mProgress + mSpeed * (now - mLastStepTime));
            mLastStepTime = now;
            if (next > mProgress) {
                mProgress = next;
                mCallback.advance(mProgress);
            }
            if (mRunning) {
                mHandler.removeCallbacks(mStep);
                mHandler.postDelayed(mStep, STEP_INTERVAL_MS);
            }
        }
    };

    /** Starts from 0 and reaches max_progress after seconds. */
    public void start(StepCallback callback, Handler handler, double max_progress, double seconds) {
        mCallback = callback;
        mHandler = handler;
        mProgress = 0;
        mMaxProgress = Math.min(1.0, max_progress);
        mRunning = true;
        mLastStepTime = SystemClock.uptimeMillis();
        mSpeed = speedToMax(seconds);
        mHandler.postDelayed(mStep, STEP_INTERVAL_MS);
    }

    public void stop() {
        mRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mStep);
        }
    }

    /** Raises the ceiling; a lower value is ignored. The speed stays as it was. */
    public void setMaxProgress(double max_progress) {
        if (max_progress > mMaxProgress) {
            mMaxProgress = Math.min(1.0, max_progress);
        }
    }

    /** Reaches the ceiling within seconds from now, unless already going faster. */
    public void speedUpToMax(double seconds) {
        mSpeed = Math.max(mSpeed, speedToMax(seconds));
    }

    /** Takes seconds from now to reach the ceiling, unless already going slower. */
    public void slowDownToMax(double seconds) {
        mSpeed = Math.min(mSpeed, speedToMax(seconds));
    }

    private double speedToMax(double seconds) {
        double remaining = mMaxProgress - mProgress;
        return seconds > 0 ? remaining / (seconds * 1000) : remaining;
    }
}
