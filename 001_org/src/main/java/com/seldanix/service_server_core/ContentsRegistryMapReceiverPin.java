/*
 * Keeps a map from content id to contentPackage, built from registration intents and basic
 * contents, and serves it as a JSON array to the connected sender. Any change to the map is
 * debounced: one send happens 1.5 s after the last change. Sender messages are JSON commands.
 * "requestCurrent" resends the map. "startContent" asks the ActivityController to force-close the
 * other activities and then launches the content's start intent. getContentInfo reads the map
 * through the static instance.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.service_client.ContentsReigister;
import com.seldanix.service_client.ContentsReigister.contentPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsRegistryMapReceiverPin extends
		CastLinkerReceiverPinDelegate {
	public static final String TAG = "ContentsRegistryMapReceiverPin";
	/**
	 * Set in the constructor; the static getContentInfo reads the map through it.
	 */
	private static ContentsRegistryMapReceiverPin mInstance = null;
	private Context mContext;
	/**
	 * A later registration with the same content id replaces the earlier package.
	 */
	private Map<String, ContentsReigister.contentPackage> mContentsMap = new HashMap<>();
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private static final String mSocketPairId = "CRmp"; // Contents-Registry-map-Pin
	private ActivityController mActivityController = null;

	/**
	 * Called with the id of the content about to be started, so every other activity can be closed
	 * first.
	 */
	public interface ActivityController {
		void forceCloseAllActivity(String force_close_if_CRmp);
	}

	private Runnable mDelayedSendUpdatedMap = new Runnable() {
		@Override
		public void run() {
			sendUpdatedMap();
		}
	};

	public ContentsRegistryMapReceiverPin(Context ctx,
			ActivityController activity_controller) {
		super(ctx, mSocketPairId);
		mContext = ctx;
		mActivityController = activity_controller;
		mInstance = this;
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
		Log.i(TAG, "onMessage msg=" + hot_msg);
		parseRequest(hot_msg);
	}

	/** Add map-contents from contents-register. */
	public void addContents(Intent intent_from_register) {
		// Intents whose MessageType extra is missing or different are ignored.
		Bundle intent_extra = intent_from_register.getExtras();
		if (intent_extra.getString("MessageType") == null
				|| !intent_extra.getString("MessageType").equals(
						"ContentsReigster")) {
			Log.i(TAG, "addContents(): no contents register");
			return;
		}

		ArrayList<String> desc_list = intent_from_register
				.getStringArrayListExtra("Description");
		ArrayList<Intent> start_intent_list = intent_from_register
				.getParcelableArrayListExtra("StartIntent");
		if (desc_list == null) {
			Log.e(TAG, "addContents(): desc_list is null");
			return;
		}

		if (start_intent_list == null) {
			Log.e(TAG, "addContents(): start_intent_list is null");
			return;
		}

		// The two lists are parallel: element i of each describes the same content.
		if (desc_list.size() != start_intent_list.size()) {
			Log.e(TAG, "addContents(): list size not match");
			return;
		}

		for (int i = 0; i < desc_list.size(); i++) {
			String desc_json_str = desc_list.get(i);
			String content_display_name;
			String content_id;
			String tv_revision = null;
			JSONObject desc_json;
			try {
				desc_json = new JSONObject(desc_json_str);
				content_display_name = desc_json.getString("display_name");
				// display_name and content_id are required; a description without them is skipped
				// and the loop moves on.
				content_id = desc_json.getString("content_id");
				if (desc_json.has("TvRevision")) {
					tv_revision = desc_json.getString("TvRevision");
				}
			} catch (JSONException e) {
				Log.e(TAG, "addContent: JSON error json_str=" + desc_json_str);
				continue;
			}

			// TvRevision comes from the new description, else from the package already stored
			// under this id, else "0.0.0". Example: re-registering "A" without TvRevision keeps
			// the "1.2.0" it had before.
			contentPackage old_content_package = mContentsMap.get(content_id);
			if (old_content_package != null && tv_revision == null) {
				tv_revision = old_content_package
						.getStringValue("TvRevision");
				Log.i(TAG,
						"addContents(): update TvRevision to " + tv_revision);
			}
			if (tv_revision == null) {
				tv_revision = "0.0.0";
			}
			// If the put fails, the unmodified description string is stored.
			try {
				desc_json.put("TvRevision", tv_revision);
				desc_json_str = desc_json.toString();
			} catch (JSONException e) {
				Log.e(TAG, "addContents(): JSON error when pack new setting");
			}

			ContentsReigister.contentPackage cotent_package = new ContentsReigister.contentPackage(
					start_intent_list.get(i), content_display_name, content_id,
					desc_json_str);
			mContentsMap.put(content_id, cotent_package);
			Log.d(TAG, "addContents(): new added content id=" + content_id);
		}
		// Removing before posting restarts the 1.5 s delay, so a burst of registrations produces
		// one map send.
		mMainThreadHandler.removeCallbacks(mDelayedSendUpdatedMap);
		mMainThreadHandler.postDelayed(mDelayedSendUpdatedMap, 1500); // Send
																		// after
																		// 1.5
																		// seconds
	}

	public void putBasicContent(contentPackage cotent_package) {
		// Never replaces an existing entry, so registered content wins over basic content; a send
		// is scheduled only when something was added.
		if (!mContentsMap.containsKey(cotent_package.mContentId)) {
			mContentsMap.put(cotent_package.mContentId, cotent_package);
			mMainThreadHandler.removeCallbacks(mDelayedSendUpdatedMap);
			mMainThreadHandler.postDelayed(mDelayedSendUpdatedMap, 1500); // Send
																			// after
																			// 1.5
																			// seconds
		}
	}

	/**
	 * Produces [{"count":n}, {ContentId, ContentDisplayName, DescriptionJsonString}...]. Entry
	 * order follows HashMap iteration, not registration order. Returns null if any put throws.
	 */
	public String getMapJson() {
		String map_json_str = null;
		try {
			JSONArray map_array_json = new JSONArray();
			Object contents_list[] = mContentsMap.values().toArray();
			JSONObject meta_json = new JSONObject();
			meta_json.put("count", contents_list.length);
			map_array_json.put(meta_json);
			Log.i(TAG,
					"getMapJson(): meta object added success content-list count="
							+ contents_list.length);
			for (int i = 0; i < contents_list.length; i++) {
				contentPackage content_package = (contentPackage) contents_list[i];
				JSONObject content_json = new JSONObject();
				content_json.put("ContentId", content_package.mContentId);
				content_json.put("ContentDisplayName",
						content_package.mContentDisplayName);
				content_json.put("DescriptionJsonString",
						content_package.mDescriptionJsonString);
				map_array_json.put(content_json);
			}
			Log.i(TAG, "getMapJson(): contents object added success");
			map_json_str = map_array_json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "getMapJson: json error");
		}

		return map_json_str;
	}

	/**
	 * Returns null when no instance exists or the id is unknown.
	 */
	public static contentPackage getContentInfo(String content_id) {
		if (mInstance != null) {
			return mInstance.mContentsMap.get(content_id);
		}
		return null;
	}

	/**
	 * Does not schedule a send; the sender sees the cleared map only after the next change or
	 * request.
	 */
	public void clearWholeMap() {
		mContentsMap.clear();
	}

	/*************************** Communicate with Connected-senders *************************/
	public static final String CMD_REQUEST_CURRENT_MAP = "requestCurrent";
	public static final String CMD_START_CONTENT = "startContent";

	/**
	 * Unknown commands are ignored silently; a missing "command" or "content_id" field, or bad
	 * JSON, is logged and dropped.
	 */
	private void parseRequest(String request_json_str) {
		try {
			JSONObject request_json = new JSONObject(request_json_str);
			if (request_json.getString("command").equals(
					CMD_REQUEST_CURRENT_MAP)) {
				Log.i(TAG, "parseRequest(): do CMD_REQUEST_CURRENT_MAP");
				sendUpdatedMap();
			} else if (request_json.getString("command").equals(
					CMD_START_CONTENT)) {
				startContentWithId(request_json.getString("content_id"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseRequest(): JSON error");
			return;
		}
	}

	private void sendUpdatedMap() {
		sendMessageToSender(getMapJson());
	}

	/**
	 * Other activities are force-closed before startActivity; nothing happens for an id with no
	 * start intent.
	 */
	private void startContentWithId(String content_id) {
		contentPackage content_package = mContentsMap.get(content_id);
		if (content_package != null) {
			Intent intent = content_package.mStartIntent;
			if (intent != null) {
				Log.i(TAG, "startContentWithId(): do start activity content_id="
						+ content_id);
				mActivityController.forceCloseAllActivity(content_id);
				mContext.startActivity(intent);
			}
		} else {
			Log.e(TAG, "startContentWithId(): no found content with id="
					+ content_id);
		}
	}
}
