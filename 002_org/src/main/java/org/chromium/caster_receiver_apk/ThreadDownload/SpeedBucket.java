/*
 * Provides a token bucket that every download thread shares, to cap download speed; the single
 * instance is created on the first static call. A background thread adds tokens every 500 ms, and
 * takeBucket waits for a token only while a limit is set, so unlimited downloads never block. The
 * count starts at 50, and the refill thread waits while it is at or above 50, so it stays parked
 * until a limited take frees room.
 */
package org.chromium.caster_receiver_apk.ThreadDownload;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpeedBucket {
    private static final String TAG = "SpeedBucket";
    private static SpeedBucket mInstance = null;

    private final int MAX_BUCKET_CNT = 50;

    final Lock mLocker = new ReentrantLock();

    final Condition mNotFull = mLocker.newCondition();

    final Condition mNotEmpty = mLocker.newCondition();

    /**
     * Starts full, so a newly limited download can read up to 50 chunks at once.
     */
    int mCurrentBucketsCount = MAX_BUCKET_CNT;

    /**
     * Stored in buckets per second. For example, 64 KB/s becomes 64 / 2 / 4 = 8, the refill thread
     * adds 8 / 2 = 4 every 500 ms, and 8 reads of up to 8 KB each allow at most 64 KB per second.
     */
    public int mSpeedLimit = -1;

    private SpeedBucket() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    int target_bucket_cnt = 5;
                    if (mSpeedLimit < 0) {
                        // max.
                        target_bucket_cnt = 5;
                    } else {
                        target_bucket_cnt = mSpeedLimit / 2;
                    }
                    putBucket(target_bucket_cnt);
                    SystemClock.sleep(500);
                }
            }
        }).start();
    }

    public static void takeBucket() {
        if (mInstance == null) {
            mInstance = new SpeedBucket();
        }

        if (mInstance.mSpeedLimit >= 0) {
            mInstance.takeBucketInternal();
        }
    }

    public static void setLimit(int limit_kb_s) {
        if (mInstance == null) {
            mInstance = new SpeedBucket();
        }

        if (limit_kb_s < 0) {
            // no limit.
            mInstance.mSpeedLimit = -1;
        } else {
            // The 16 KB/s floor gives 16 / 2 / 4 = 2, so the refill is 1 bucket per tick; below
            // 16, integer division could drop the refill to zero.
            if (limit_kb_s < 16) {
                // set min to 16k/s.
                limit_kb_s = 16;
            }
            mInstance.mSpeedLimit = limit_kb_s / 2 / 4;
        }
    }

    public static void setNoLimit() {
        setLimit(-1);
    }

    private void takeBucketInternal() {
        mLocker.lock();
        try {
            // An interrupt while waiting returns without taking a bucket, so that read goes ahead
            // unthrottled.
            while (mCurrentBucketsCount == 0) {
                try {
                    mNotEmpty.await();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "takeBucketInternal(): InterruptedException ERROR");
                    return;
                }
            }

            mCurrentBucketsCount--;

            if (mCurrentBucketsCount < MAX_BUCKET_CNT) {
                // Wakes the refill thread if it is parked because the bucket was full.
                mNotFull.signal();
            }
        } finally {
            mLocker.unlock();
        }
    }

    private void putBucket(int bukects_per_500ms) {
        int buckets_cnt_to_add = bukects_per_500ms;
        mLocker.lock();
        try {
            // The cap is checked before adding, so one refill can push the count past 50 by up to
            // one tick's worth.
            while (mCurrentBucketsCount >= MAX_BUCKET_CNT) {
                try {
                    mNotFull.await();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "putBucket(): InterruptedException ERROR");
                }
            }

            mCurrentBucketsCount += buckets_cnt_to_add;

            // signalAll rather than signal, because one refill can supply several waiting download
            // threads.
            mNotEmpty.signalAll();
        } finally {
            mLocker.unlock();
        }
    }
}
