package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;

/**
 * Link watchdog on pair id "WDog". Each heartbeat from the phone is echoed back so the phone knows
 * the link is alive. Once a phone has sent a heartbeat, a silence longer than BEAT_TIMEOUT_MS takes
 * it offline, so a dead phone does not hold the one-phone slot. Heartbeats do not count as
 * activity for the one-phone rule.
 */
public class WatchDogReceiver extends CastLinkerReceiverPinDelegate {
	private static final String TAG = "WatchDogReceiver";
	private static final String mSocketPairId = "WDog";
	public static final long BEAT_TIMEOUT_MS = 20000;

	private Context mContext;
	private CastLinkerSocketReceiver mSocketReceiver;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	private Runnable mBeatTimeout = new Runnable() {
		@Override
		public void run() {
			if (isConnected()) {
				Log.w(TAG, "mBeatTimeout: no heartbeat, take the phone offline");
				mSocketReceiver.ForceOfflineClient();
			}
		}
	};

	public WatchDogReceiver(Context ctx, CastLinkerSocketReceiver socket_receiver) {
		super(ctx, mSocketPairId);
		mContext = ctx;
		mSocketReceiver = socket_receiver;
	}

	@Override
	protected void onConnected() {
		Log.i(TAG, "onConnected");
	}

	@Override
	protected void onDisconnect() {
		Log.i(TAG, "onDisconnect");
		mMainThreadHandler.removeCallbacks(mBeatTimeout);
	}

	@Override
	protected void onMessage(String hot_msg) {
		sendMessageToSender(hot_msg);
		mMainThreadHandler.removeCallbacks(mBeatTimeout);
		mMainThreadHandler.postDelayed(mBeatTimeout, BEAT_TIMEOUT_MS);
	}
}
