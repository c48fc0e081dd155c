/*
 * Client-side proxy for a settings store served by the other end of a MessengerClient link. put
 * and remove send async commands with no reply. get makes a synchronous IPC call and reads "value"
 * from the result. Each request is a params Bundle addressed to the SettingsServerSite class id.
 * With no client attached, writes are dropped and get returns null, and incoming async messages
 * are ignored.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SettingsClientSite implements MessengerClient.AsyncIpcMessageReceiver {
	private static final String TAG="SettingsClientSite";
	private Context mContext;
	private MessengerClient mMessengerClient;
	
	public SettingsClientSite(Context ctx) {
		mContext=ctx;
	}
	
	@Override
	public void SetMessengerClient(MessengerClient messenger_client) {
		mMessengerClient = messenger_client;
	}
	
	/**
	 * Command ids carried in the "cmd" field of each request.
	 */
	private class SettingsServerSite
	{
		public static final int CMD_ID_PutSetting=1;
		public static final int CMD_ID_RemoveSetting=2;
		public static final int CMD_ID_GetSetting=3;
	}
	
	@Override
	public void OnAsyncIpcMessage(Bundle ipc_obj) {
	}
	
	public void putSetting(String name, String value) {
		Log.d(TAG, "putSetting(): name="+name+" value="+value);
		
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("value", value);
		// The command is built even when no client is set; it is simply not sent.
		Bundle command=buildIpcMessage(SettingsServerSite.CMD_ID_PutSetting, params);
		
		if(mMessengerClient!=null) {
			mMessengerClient.SendIpcMessage(0, command);
		}
	}
	
	public void removeSetting(String name) {
		Log.d(TAG, "removeSetting(): name="+name);
		
		Bundle params = new Bundle();
		params.putString("name", name);
		Bundle command=buildIpcMessage(SettingsServerSite.CMD_ID_RemoveSetting, params);

		if(mMessengerClient!=null) {
			mMessengerClient.SendIpcMessage(0, command);
		}
	}
	
	public String getSetting(String name) {
		String value=null;
		
		Log.d(TAG, "getSetting(): name="+name);
		
		Bundle params = new Bundle();
		params.putString("name", name);
		Bundle command=buildIpcMessage(SettingsServerSite.CMD_ID_GetSetting, params);
		
		if(mMessengerClient!=null) {
			// The synchronous call is used because a reply is needed. A null reply leaves value
			// null, the same result as having no client.
			Bundle result=mMessengerClient.SyncIpcMessage(command);
			
			if(result!=null) {
				value=result.getString("value");
			}
		}
		
		return value;
	}

	private Bundle buildIpcMessage(int cmd_id, Bundle params) {
		Bundle ipc_obj=MessengerClient.buildIpcBundle(ConstGlobal.CLASS_ID_SettingsServerSite, cmd_id, params);
		
		return ipc_obj;
	}
}
