package com.seldanix.service_server_core;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service-side gesture pin on pair id "Rgsp". The dispatcher hands it the phone's "R_G_" gestures
 * when no TV app pin claims them: key events are injected system-wide, and HOME_PAGE brings the
 * TV browser to the front. Other gestures need the browser and are dropped.
 */
public class RemoteGuestureServicePin extends CastLinkerReceiverPinDelegate {
	private static final String TAG = "RemoteGuestureServicePin";
	private static final String mSocketPairId = "Rgsp";
	// the phone's "OK" key, as mapped by the TV browser's own gesture receiver
	private static final int KEYCODE_PHONE_OK = 999;

	private Context mContext;
	private CastLinkerSocketReceiver mSocketReceiver;
	private Instrumentation mInstrumentation = new Instrumentation();
	private Handler mKeyEventThreadHandler;

	public RemoteGuestureServicePin(Context ctx, CastLinkerSocketReceiver socket_receiver) {
		super(ctx, mSocketPairId);
		mContext = ctx;
		mSocketReceiver = socket_receiver;
		// sendKeySync must not run on the main thread
		HandlerThread key_event_thread = new HandlerThread("service_simulate_key_event");
		key_event_thread.start();
		mKeyEventThreadHandler = new Handler(key_event_thread.getLooper());
	}

	@Override
	protected void onConnected() {
		Log.i(TAG, "onConnected");
	}

	@Override
	protected void onDisconnect() {
		Log.i(TAG, "onDisconnect");
	}

	@Override
	protected void onMessage(String hot_msg) {
		try {
			JSONObject guesture_json = new JSONObject(hot_msg);
			String type_str = guesture_json.getString("type");
			if (type_str.equals("SIMULATE_KEY_EVENT")) {
				int key_code = guesture_json.getInt("keyCode");
				if (key_code == KEYCODE_PHONE_OK) {
					key_code = KeyEvent.KEYCODE_DPAD_CENTER;
				}
				int action = guesture_json.getString("Action").equals("down") ? KeyEvent.ACTION_DOWN
						: KeyEvent.ACTION_UP;
				simulateKeyEvent(new KeyEvent(action, key_code));
			} else if (type_str.equals("HOME_PAGE")) {
				startTvBrowser();
			} else {
				Log.i(TAG, "onMessage(): no TV browser for type=" + type_str);
			}
		} catch (JSONException e) {
			Log.e(TAG, "onMessage(): JSON error");
		}
	}

	private void startTvBrowser() {
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (intent == null) {
			Log.e(TAG, "startTvBrowser(): no launch intent");
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private void simulateKeyEvent(final KeyEvent event) {
		mKeyEventThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mInstrumentation.sendKeySync(event);
				} catch (SecurityException e) {
					Log.e(TAG, "simulateKeyEvent(): no permission to inject keys");
				}
			}
		});
	}
}
