/*
 * Server side of the download IPC for one content id. OnControlMessage decodes command bundles
 * from the client and passes them to BackgroundDownloadManager. One DownloaderListener per
 * download URL relays finish, progress and failure back as IPC messages. A newer request for the
 * same URL deactivates the older listener so its callbacks are dropped. Destroying the linked
 * activity deactivates all listeners. SetMessengerServer must have been called before any listener
 * fires, since replies go through it.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
	private static final String TAG = "DownloaderServerSite";
	private Context mContext;
	private String mContentId;
	private MessengerServerBase mMessengerServerBase;
	private BackgroundDownloadManager mBackgroundDownloadManager;
	
	/**
	 * Holds at most one active listener per download URL.
	 */
	private Map<String, DownloaderListener> mDownloaderListeners = new HashMap<>();
	
	/**
	 * Incoming command ids. Replies reuse this numbering: finished is 1, progress is 2
	 * (DownloadFile+1), failed is 3 (DownloadFile+2).
	 */
	public final int CMD_ID_DownloadFile = 1;
	public final int CMD_ID_InstallWebApk = 2;
	public final int CMD_ID_RemoveDownloader = 3;
	public final int CMD_ID_RemoveDownloaderLocalFile = 4;
	
	public DownloaderServerSite(Context ctx, String content_id, 
			BackgroundDownloadManager bck_download_manager) {
		mContext = ctx;
		mContentId = content_id;
		mBackgroundDownloadManager = bck_download_manager;
	}

	@Override
	public void SetMessengerServer(MessengerServerBase msg_server) {
		mMessengerServerBase = msg_server;
	}

	@Override
	public Bundle OnControlMessage(Bundle ipc_obj) {
		int cmd_id = ipc_obj.getInt("cmd");
		// All commands read their arguments from the nested "params" bundle.
		Bundle params = ipc_obj.getBundle("params");
		switch (cmd_id) {
		case CMD_ID_DownloadFile:
			downloadFile(params.getString("settings"), params.getBoolean("renew"));
			break;
		case CMD_ID_InstallWebApk:
			installWebFile(params.getString("settings"), params.getBoolean("renew"));
			break;
		case CMD_ID_RemoveDownloader:
			mBackgroundDownloadManager.removeDownloader(params.getString("url"));
			break;
		case CMD_ID_RemoveDownloaderLocalFile:
			mBackgroundDownloadManager.removeDownloaderLocalFile(params.getString("url"));
			break;
		default:
			break;
		}
		return null;
	}

	@Override
	public void OnLinkedActivityStatusChange(int old_status, int new_status) {
		Log.i(TAG, "OnLinkedActivityStatusChange(): this="+this+" old="+old_status+" new="+new_status);
		// Only destruction clears the listeners; other state changes are just logged.
		if (new_status == MessengerServerBase.ACTIVITY_destroyed) {
			clearListeners();
		}
	}
	
	private void downloadFile(String settings_str, boolean renew) {
		Log.d(TAG, "downloadFile(): ENTER");
		String download_url = null;
		/**
		 * Do cancel similar case
		 * */
		try {
			// The settings JSON must carry download_url, which keys the listener; without it no
			// download is started.
			JSONObject settings = new JSONObject(settings_str);
			download_url = settings.getString("download_url");
		} catch (JSONException e) {
			Log.e(TAG, "downloadFile(): JSON error");
			return;
		}
		Log.d(TAG, "downloadFile(): url="+download_url);
		DownloaderListener listener = new DownloaderListener(download_url);
		// put returns the listener this request replaces; deactivating it stops stale callbacks
		// from reaching the client.
		DownloaderListener previous_listener = mDownloaderListeners.put(download_url, listener);
		if (previous_listener != null) {
			previous_listener.setInactive();
		}
		mBackgroundDownloadManager.downloadFile(settings_str, listener, renew, mContentId);
	}
	
	private void installWebFile(String settings_str, boolean renew) {
		mBackgroundDownloadManager.installWebFile(settings_str, renew, mContentId);
	}
	
	private class DownloaderListener implements BackgroundDownloadManager.TaskStatusListener {
		private boolean is_active_ = true;
		private String download_url_;
		public DownloaderListener(String download_url) {
			download_url_ = download_url;
		}
		
		public void setInactive() {
			is_active_ = false;
		}
		
		@Override
		public void onFinished(String downloaded_to_path, String md5_in_server) {
			Log.d(TAG, "onFinished(): when is_active_="+is_active_+" ENTER downloaded_to_path="+downloaded_to_path);
			if (is_active_) {
				// "NO_MD5" stands in when the server gave no checksum, so the bundle always
				// carries a string.
				String md5_to_send = md5_in_server == null? "NO_MD5" : md5_in_server;
				Bundle params = new Bundle();
				params.putString("copy_from_path", downloaded_to_path);
				params.putString("download_url", download_url_);
				params.putString("md5_in_server", md5_to_send);
				Bundle ipc_obj = buildIpcBundle(CMD_ID_DownloadFile, params);
				mMessengerServerBase.SendIpcMessage(ipc_obj);
				// Finishing ends this listener, so any later callback for it is ignored.
				removeItself();
			}
		}
		
		@Override
		public void onProgressUpdate(double percent) {
			if (is_active_) {
				Bundle params = new Bundle();
				params.putDouble("percent", percent);
				params.putString("download_url", download_url_);
				// Progress reply id is 2; the listener stays registered.
				Bundle ipc_obj = buildIpcBundle(CMD_ID_DownloadFile+1, params);
				mMessengerServerBase.SendIpcMessage(ipc_obj);
			}
		}

		@Override
		public void onFailed(int failed_reason) {
			if (is_active_) {
				Bundle params = new Bundle();
				params.putInt("failed_reason", failed_reason);
				params.putString("download_url", download_url_);
				Bundle ipc_obj = buildIpcBundle(CMD_ID_DownloadFile+2, params);
				mMessengerServerBase.SendIpcMessage(ipc_obj);
				removeItself();
			}
		}
		
		/**
		 * Only runs while active. A listener replaced for the same URL is already inactive, so it
		 * can never remove its successor's map entry.
		 */
		private void removeItself() {
			is_active_ = false;
			mDownloaderListeners.remove(download_url_);
		}
	}
	
	private void clearListeners() {
		// The keys are copied to an array first so every listener is deactivated before the map is
		// cleared.
		Object[] url_list = mDownloaderListeners.keySet().toArray();
		for (int i=url_list.length-1;i>=0;i--) {
			DownloaderListener listener = mDownloaderListeners
					.get(url_list[i]);
			listener.setInactive();
		}
		mDownloaderListeners.clear();
	}
	
	private Bundle buildIpcBundle(int cmd_id, Bundle params) {
		Bundle ipc_obj = MessengerServerBase.buildIpcBundle(
				81, cmd_id, params);
		return ipc_obj;
	}
}
