/*
 * Tracks the life status of every registered content activity and reports it as JSON to the
 * connected sender. createReceiver gives each content id its own ActivityStatusListener. The
 * listener turns IPC activity changes and ready reports into created, ready or closed states. It
 * then calls updateActivityStatus, which keeps a "switching" flag with a 5 second main-thread
 * timeout and ends in reportAllActivityStatus sending "reportAll:<json>". A "query" message from
 * the sender, a new connection (after 1 s) and the timeout expiry also trigger a full report.
 * forceCloseAllActivity lets ContentsRegistryMapReceiverPin close the other live activities before
 * it starts a content.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.content.browser.service_public.ActivityLifeStatusClientSite;
import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;
import org.chromium.content.browser.service_public.ConstGlobal;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifeStatusReceiverPin extends
		CastLinkerReceiverPinDelegate implements MessengerServer.ClientsCrashListener,
		ContentsRegistryMapReceiverPin.ActivityController {
	private static final String TAG = "ActivityLifeStatusReceiverPin";
	private Context mContext;
	
	/**
	 * Last constructed instance, set in the constructor, so getInstance returns null until one has
	 * been built.
	 */
	private static ActivityLifeStatusReceiverPin mInstance = null;
	
	/**
	 * Bound to the main looper, so the connect report and the switching timeout always run on the
	 * main thread.
	 */
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private BackgroundDownloadManager mBackgroundDownloadManager = null;
	/**
	 * Keyed by content id; the list below keeps registration order, which fixes the order of
	 * report entries and of force-close requests. Both are filled together only in createReceiver.
	 */
	private HashMap<String, ActivityStatusListener> mActivityStatusListenerList = new HashMap<>();
	private List<String> mActivityContentIdList = new ArrayList<>();

	public final String mSeldaNixHallContentId;
	/**
	 * These two values go into the first element of every report; "none" means no activity is
	 * being left.
	 */
	private boolean mInActivitySwitching = false;
	private String mClosingActivityContentId = "none";
	private static final String mSocketPairId = "PSta"; // Pin-Status
	/**
	 * Ends a switching window after its timeout and reports, so the sender sees switching go back
	 * to false.
	 */
	private Runnable mDisableSwitchingStatus = new Runnable() {
		@Override
		public void run() {
			mInActivitySwitching = false;
			mClosingActivityContentId = "none";
			reportAllActivityStatus();
		}
	};
	private Runnable mReportOnPhoneConnectedTask = new Runnable() {
		@Override
		public void run() {
			reportAllActivityStatus();
		}
	};
	
	public ActivityLifeStatusReceiverPin(Context ctx) {
		super(ctx, mSocketPairId);
		mContext = ctx;
		mInstance = this;
		// Closing this content never opens a switching window (see updateActivityStatus).
		mSeldaNixHallContentId = "SeldaNixHall";
	}

	@Override
	protected void onConnected() {
		Log.i(TAG, "onConnected");
		// Removing first means several connects within one second collapse into a single report,
		// sent one second after the last connect.
		mMainThreadHandler.removeCallbacks(mReportOnPhoneConnectedTask);
		mMainThreadHandler.postDelayed(mReportOnPhoneConnectedTask, 1000);
	}

	@Override
	protected void onDisconnect() {
		Log.i(TAG, "onDisconnect");
	}

	@Override
	protected void onMessage(String hot_msg) {
		Log.i(TAG, "onMessage msg=" + hot_msg);
		parseControlMessage(hot_msg);
	}

	@Override
	public void OnServiceClientCrashed(String crashed_client_ipc_pair_id) {
		// TODO bring SeldaNix back to HOME page
		Log.i(TAG, "OnServiceClientCrashed(): bring SeldaNix home back");
	}
	
	@Override
	public void forceCloseAllActivity(String content_id) {
		// Skips the content being started and any activity already closed or still unknown, then
		// sends force-close to the rest. Example: list [A,B,C] with B being started, A ready and C
		// closed means only A gets a force-close request.
		for (int i = 0; i < mActivityContentIdList.size(); i++) {
			if (!mActivityContentIdList.get(i).equals(content_id)) {
				ActivityStatusListener status_listener = mActivityStatusListenerList
						.get(mActivityContentIdList.get(i));
				int activity_status = status_listener
						.getActivityLifeStatus();
				if (activity_status == ActivityLifeStatusSenderPin.STATUS_activity_closed
						|| activity_status == ActivityLifeStatusSenderPin.STATUS_activity_unknown) {
					continue;
				}
				status_listener.forceCloseActivity();
			}
		}
	}
	
	public static ActivityLifeStatusReceiverPin getInstance() {
		if (mInstance == null) {
			Log.e(TAG, "getInstance(): mInstance is still NULL");
		}
		return mInstance;
	}
	
	/**
	 * Registers a per-content listener under content_id and returns it as the IPC receiver for
	 * that content.
	 */
	public MessengerServerBase.AsyncIpcMessageReceiver createReceiver(String content_id,
			MessengerServerBase msg_server) {
		ActivityStatusListener listener = new ActivityStatusListener(content_id, msg_server);
		mActivityStatusListenerList.put(content_id, listener);
		mActivityContentIdList.add(content_id);
		return listener;
	}
	
	public void setDownloadManager(BackgroundDownloadManager bck_download_manager) {
		mBackgroundDownloadManager = bck_download_manager;
	}
	
	/***************************** Communicate with EX-App-Linked sender ****************************/
	public static final String CMD_query_seldanix_status = "query";
	
	/**
	 * Numeric states sent in reports; a listener starts at unknown (14) and is left out of reports
	 * until its first status change.
	 */
	private static class ActivityLifeStatusSenderPin {
		// Common-Status
		public static final int STATUS_activity_created = 11;
		public static final int STATUS_activity_ready = 12;
		public static final int STATUS_activity_closed = 13;
		public static final int STATUS_activity_unknown = 14;  // not in above status
		
		// Control-Messages
		public static final String CMD_report_all_status = "reportAll";
		public static final String CMD_report_status = "report"; // Carry-Param 'int activity_status'
	}
	
	private class ActivityStatusListener implements MessengerServerBase.AsyncIpcMessageReceiver {
		String mContentId = null;
		MessengerServerBase mMessengerServer = null;
		private int mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_unknown;
		private boolean mActivityIsReady = false;
				
		public ActivityStatusListener(String content_id, MessengerServerBase msg_server) {
			mContentId = content_id;
			mMessengerServer = msg_server;
		}
		
		@Override
		public void SetMessengerServer(MessengerServerBase msg_server) {
			// Do nothing
		}

		@Override
		public Bundle OnControlMessage(Bundle control) {
			Log.d(TAG, "OnControlMessage() cmd="+control.getInt("cmd"));
			if (control.getInt("cmd") == ActivityLifeStatusClientSite.CMD_ID_report_ready_status) {
				boolean ready_status = control.getBoolean("status", false);
				if (mActivityStatus == ActivityLifeStatusSenderPin.STATUS_activity_created) {
					updateReadyStatus(ready_status);
				} else if (ready_status == mActivityIsReady) {
					Log.i(TAG, "OnControlMessage(): ready to cast status unchanged.");
				} else {
					Log.e(TAG, "OnControlMessage(): process not active when got ready status="+ready_status);
				}
			} else if (control.getInt("cmd") == ActivityLifeStatusClientSite.CMD_ID_indicate_switching) {
				indicateActivitySwitching(mContentId);
			}
			return null;
		}

		@Override
		public void OnLinkedActivityStatusChange(int old_status, int new_status) {
			Log.i(TAG, "ActivityStatusListener OnLinkedActivityStatusChange(): pair_id=" + mContentId
					+ " old=" + old_status + " new=" + new_status);
			// Leaving the active state drops the ready flag, so the next activation starts again
			// as "created" until a new ready report arrives.
			if (old_status == MessengerServerBase.ACTIVITY_active) {
				mActivityIsReady = false;
			} else if (new_status == MessengerServerBase.ACTIVITY_active){
				// Do query activity-ready status
				Bundle ipc_obj = buildIpcMessage(ActivityLifeStatusClientSite.CMD_ID_getReadyStatus, null);
				mMessengerServer.SendIpcMessage(ipc_obj);
			}
	    	updateStatus(new_status);
		}
		
		public int getActivityLifeStatus() {
			return mActivityStatus;
		}
		
		public void forceCloseActivity() {
			// Send force-close request
			Bundle ipc_obj = buildIpcMessage(ActivityLifeStatusClientSite.CMD_ID_forceCloseActivity, null);
			mMessengerServer.SendIpcMessage(ipc_obj);
		}
		
		private void updateReadyStatus(boolean is_ready) {
			mActivityIsReady = is_ready;
			// Only the created-to-ready step is reported; a false ready value only clears the
			// flag.
			if (mActivityStatus == ActivityLifeStatusSenderPin.STATUS_activity_created && mActivityIsReady) {
				mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_ready;
				updateActivityStatus(mContentId, mActivityStatus);
			}
		}
		
		/**
		 * Maps the linked state to report codes: active and not ready gives created (11), active
		 * and ready gives ready (12), any other state gives closed (13). It always ends with a
		 * report.
		 */
		private void updateStatus(int new_status) {
			if (new_status == MessengerServerBase.ACTIVITY_active) {
				if (!mActivityIsReady) {
					mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_created;
				} else {
					mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_ready;	
				}
			} else {
				mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_closed;
			}
			
			updateActivityStatus(mContentId, mActivityStatus);
		}
	}
	
	private void parseControlMessage(String control_msg) {
		if (control_msg.equals(CMD_query_seldanix_status)) {
			reportAllActivityStatus();
		} else {
			Log.e(TAG, "parseControlMessage(): unknow command="+control_msg);
		}
	}
	
	/**
	 * Opens a switching window for the given content, restarts the 5 s timeout and reports at
	 * once.
	 */
	private void indicateActivitySwitching(String closing_acitvity_content_id) {
		Log.d(TAG, "indicateActivitySwitching()");
		mInActivitySwitching = true;
		mClosingActivityContentId = closing_acitvity_content_id;
		mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
		mMainThreadHandler.postDelayed(mDisableSwitchingStatus, 5000);
		
		reportAllActivityStatus();
	}
	
	/**
	 * A created activity ends the switching window at once. A closed one, unless it is the hall,
	 * opens a 5 s window naming it. Example: "X" closes, so reports show switching true with
	 * switching_from "X" until 5 s pass or another activity reports created.
	 */
	private void updateActivityStatus(String content_id, int activity_status) {
		if (activity_status == ActivityLifeStatusSenderPin.STATUS_activity_created) {
			mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
			mInActivitySwitching = false;
			mClosingActivityContentId = "none";
		} else if (activity_status == ActivityLifeStatusSenderPin.STATUS_activity_closed) {
			// Force some timeout
			if (!content_id.equals(mSeldaNixHallContentId)) {
				mInActivitySwitching = true;
				mClosingActivityContentId = content_id;
				mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
				mMainThreadHandler.postDelayed(mDisableSwitchingStatus, 5000);
			}
		}
		
		// Download speed is lowered only when no content has ever been registered and a manager
		// has been set.
		if (mActivityContentIdList.size() <= 0) {
			if (mBackgroundDownloadManager != null) {
				mBackgroundDownloadManager.setLowSpeed();
			}
		}
		reportAllActivityStatus();
	}
	
	private void reportAllActivityStatus() {
		// The first array element always holds the common switching state; then comes one object
		// per live activity. Example:
		// reportAll:[{"switching":false,"switching_from":"none"},{"content_id":"A","status":12}].
		JSONArray activity_array_json = new JSONArray();
		String activity_status_string = null;
		try {
			JSONObject common_status_json = new JSONObject();
			common_status_json.put("switching", mInActivitySwitching);
			common_status_json.put("switching_from", mClosingActivityContentId);
			activity_array_json.put(common_status_json);
			for (int i = 0; i < mActivityContentIdList.size(); i++) {
				int activity_status = mActivityStatusListenerList.get(mActivityContentIdList.get(i)).getActivityLifeStatus();
				if (activity_status == ActivityLifeStatusSenderPin.STATUS_activity_closed
						|| activity_status == ActivityLifeStatusSenderPin.STATUS_activity_unknown) {
					continue;
				}
				JSONObject activity_status_json = new JSONObject();
				activity_status_json.put("content_id", mActivityContentIdList.get(i));
				activity_status_json.put("status", activity_status);
				activity_array_json.put(activity_status_json);
			}
			activity_status_string = activity_array_json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "reportAllActivityStatus JSON error");
		}
		
		// If building the JSON failed, nothing is sent.
		if (activity_status_string != null) {
			Log.d(TAG, "reportAllActivityStatus(): activity status list="+activity_status_string);
			sendMessageToSender(ActivityLifeStatusSenderPin.CMD_report_all_status+":"+activity_status_string);
		}
	}
	
	private void reportActivityStatus(int activity_status) {
		sendMessageToSender(ActivityLifeStatusSenderPin.CMD_report_status+":"+activity_status);
	}
	
	/**
	 * Tags the command with the client-site class id so the message reaches
	 * ActivityLifeStatusClientSite on the other side.
	 */
	private Bundle buildIpcMessage(int cmd, Bundle params) {
		Bundle ipc_obj = MessengerServerBase.buildIpcBundle(ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite,
				cmd, params);
		return ipc_obj;
	}
}
