package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Service end of one client's settings (class 92). While the client's activity is active its
 * settings sit on top of the socket receiver's setting stack, so a rejected phone learns the
 * settings of the activity in front.
 */
public class SettingsServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
	private static final String TAG = "SettingsServerSite";

	private static final int CMD_ID_PutSetting = 1;
	private static final int CMD_ID_RemoveSetting = 2;
	private static final int CMD_ID_GetSetting = 3;

	private Context mContext;
	private MessengerServerBase mMessengerServer = null;
	// Get arrives synchronously on binder threads, put and remove on the main thread.
	private Map<String, String> mSettings = Collections.synchronizedMap(new HashMap<String, String>());

	public SettingsServerSite(Context ctx) {
		mContext = ctx;
	}

	@Override
	public void SetMessengerServer(MessengerServerBase msg_server) {
		mMessengerServer = msg_server;
	}

	@Override
	public Bundle OnControlMessage(Bundle ipc_obj) {
		Bundle params = ipc_obj.getBundle("params");
		if (params == null) {
			Log.e(TAG, "OnControlMessage(): no params");
			return null;
		}
		String name = params.getString("name");
		switch (ipc_obj.getInt("cmd")) {
		case CMD_ID_PutSetting:
			mSettings.put(name, params.getString("value"));
			break;
		case CMD_ID_RemoveSetting:
			mSettings.remove(name);
			break;
		case CMD_ID_GetSetting:
			Bundle result = new Bundle();
			result.putString("value", mSettings.get(name));
			return result;
		default:
			Log.e(TAG, "OnControlMessage(): unknown cmd=" + ipc_obj.getInt("cmd"));
			break;
		}
		return null;
	}

	@Override
	public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
		CastLinkerSocketReceiver socket_receiver = CastLinkerSocketReceiver.getInstance();
		if (socket_receiver == null) {
			return;
		}
		if (new_rough_status == MessengerServerBase.ACTIVITY_active) {
			socket_receiver.AddActivitySetting(this);
		} else if (new_rough_status == MessengerServerBase.ACTIVITY_destroyed) {
			socket_receiver.RemoveActivitySetting(this);
		}
	}

	public String getSetting(String name) {
		return mSettings.get(name);
	}
}
