package cn.seldanix.base;

import android.net.TrafficStats;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the device's download speed once a second from its received-bytes counter, starting
 * with the first getInstance(), and reports it in KB/s to every registered listener on the timer
 * thread.
 */
public class NetSpeed {
    private static final String TAG = "NetSpeed";
    private static final long REFRESH_PERIOD_MS = 1000;

    public interface OnNetSpeedRefreshListener {
        void OnNetSpeedRefresh(float speed);
    }

    private static NetSpeed sInstance = null;

    private final List<OnNetSpeedRefreshListener> mListeners =
            new CopyOnWriteArrayList<OnNetSpeedRefreshListener>();
    private long mLastRxBytes;
    private long mLastTime;

    private NetSpeed() {
        mLastRxBytes = TrafficStats.getTotalRxBytes();
        mLastTime = System.nanoTime() / 1000000;
        new Timer("NetSpeed", true).schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, REFRESH_PERIOD_MS, REFRESH_PERIOD_MS);
    }

    public static synchronized NetSpeed getInstance() {
        if (sInstance == null) {
            sInstance = new NetSpeed();
        }
        return sInstance;
    }

    /** Adds a listener; each one registered is called. */
    public void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        mListeners.remove(listener);
    }

    private void refresh() {
        long rx_bytes = TrafficStats.getTotalRxBytes();
        long now = System.nanoTime() / 1000000;
        if (rx_bytes == TrafficStats.UNSUPPORTED || mLastRxBytes == TrafficStats.UNSUPPORTED
                || now <= mLastTime) {
            mLastRxBytes = rx_bytes;
            mLastTime = now;
            return;
        }

        // Bytes over milliseconds is KB/s when divided by 1.024: 2048 bytes in 1000 ms is 2 KB/s.
        float speed = Math.max(0, rx_bytes - mLastRxBytes) / 1.024f / (now - mLastTime);
        mLastRxBytes = rx_bytes;
        mLastTime = now;

        for (OnNetSpeedRefreshListener listener : mListeners) {
            try {
                listener.OnNetSpeedRefresh(speed);
            } catch (RuntimeException e) {
                Log.e(TAG, "refresh(): listener failed", e);
            }
        }
    }
}
