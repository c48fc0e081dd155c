/*
 * Keeps a local MessageListener and the client's Messenger for each ipc pair id, and moves Bundles
 * between them. Incoming requests go to the listener. Synchronous requests return its Bundle, and
 * asynchronous ones send it back as a MESSENGER_ID_REPLY that carries the same tracking id.
 * SendIpcMessage sends the other way, and OnIpcMessageReply routes the client's answer to the
 * listener. Map lookups happen under the lock, while listener callbacks and Messenger.send run
 * after the lock is released.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.content.browser.service_public.ConstGlobal;

/**
 * Routes IPC between this service and client processes keyed by ipc pair id. Shared state is guarded by this object's lock:
 * callers arrive on binder threads (RegisterClient, SetMessage) and on the main-thread handler.
 */
public class MessengerServer {
	private static final String TAG = "MessagerServer";
	
	/**
	 * Implemented on the service side for one pair id: onIpcMessage answers requests,
	 * onIpcMessageReply receives answers to SendIpcMessage, and onClientConnected fires when the
	 * client registers.
	 */
	public interface MessageListener {
		public abstract Bundle onIpcMessage(Bundle cargo);
		public abstract void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj);
		public abstract void onClientConnected();
	}
	
	public interface ClientsCrashListener {
		public abstract void OnServiceClientCrashed(String crashed_client_ipc_pair_id);
	}
	
    private HashMap<String, MessageListener> mListeners = new HashMap<String, MessageListener>();
    /**
     * Appended on every RegisterListener, duplicates included, so the index is that of the first
     * registration: registering a, b, a gives [a, b, a] and index 0 for a.
     */
    private List<String> mListenersPairIdList = new ArrayList<String>();  // Ordered listeners pair id list
    private HashMap<String, Messenger> mClientMessengers = new HashMap<String, Messenger>();
    /**
     * Holds each pair id once, added by either RegisterClient or RegisterListener.
     */
    private List<String> mPairIdList = new ArrayList<String>(); 
    private Context mContext;
    private ClientsCrashListener mClientsCrashListener = null;
    
    private BackgroundDownloadManager mBackgroundDownloadManager;
    
    public MessengerServer(Context ctx) {
    	mContext = ctx;
    	mBackgroundDownloadManager = new BackgroundDownloadManager(ctx);
    }    
    
	/**
	 * A second registration for the same id replaces the stored Messenger. The listener, if one is
	 * already registered, is told after the lock is released, so other threads are not blocked
	 * while it runs.
	 */
	public void RegisterClient(String msg_pair_id, Messenger ipc_messenger) {
		Log.i(TAG, "RegisterClient(): pair_id=" + msg_pair_id);
		MessageListener msg_lstnr;
		synchronized (this) {
		if( !mPairIdList.contains(msg_pair_id) ) {
			mPairIdList.add(msg_pair_id);
		}
		Messenger msgr = mClientMessengers.remove(msg_pair_id);
		if( msgr != null ) {
			Log.i(TAG, "RegisterClient(): replace an old client");
		}
		mClientMessengers.put(msg_pair_id, ipc_messenger);
		msg_lstnr = mListeners.get(msg_pair_id);
		}
		
		if( msg_lstnr != null ) {
			msg_lstnr.onClientConnected();
		} else {
			Log.e(TAG, "RegisterClient(): no listener to the client");
		}
	}
	
	/**
	 * Replaces any listener for the id and records the id in registration order.
	 */
	public synchronized void RegisterListener(String msg_pair_id, MessageListener msg_lstnr) {
		if( !mPairIdList.contains(msg_pair_id) ) {
			mPairIdList.add(msg_pair_id);
		}
		MessageListener lstnr = mListeners.remove(msg_pair_id);
		if( lstnr != null ) {
			Log.i(TAG, "RegisterListener(): replace an old listener");
		}
		mListeners.put(msg_pair_id, msg_lstnr);
		mListenersPairIdList.add(msg_pair_id);
	}
	
	public synchronized int GetRegisterListenerIndex(String ipc_pair_id) {
		Log.i(TAG, "GetRegisterListenerIndex(): ipc_pair_id=" + ipc_pair_id + 
			       " idx=" + mListenersPairIdList.indexOf(ipc_pair_id) );
		if( ipc_pair_id == null ) {
			Log.e(TAG, "GetRegisterListenerIndex(): ipc_pair_id is null");
			return -1;
		}
		return mListenersPairIdList.indexOf(ipc_pair_id);
	}
	
	public void SetClientCrashedListener(ClientsCrashListener lstnr) {
		mClientsCrashListener = lstnr;
	}
	
	/**
	 * Forwards to the crash listener if one was set; with none set, the report is dropped.
	 */
	public void OnClientCrashed(String crashed_client_ipc_pair_id) {
		if( mClientsCrashListener != null ) {
			mClientsCrashListener.OnServiceClientCrashed(crashed_client_ipc_pair_id);
		}
	}
	
	/**
	 * Returns true only when a Messenger is stored for the id and send succeeds; an unknown id, or
	 * a RemoteException from a dead client, gives false.
	 */
	public boolean SendIpcMessage(String msg_pair_id, int async_msg_track_id, Bundle big_content) {
		boolean ret_val = false;
		Log.i(TAG, "SendIpcMessage():");
		
		Messenger msgr;
		synchronized (this) { msgr = mClientMessengers.get(msg_pair_id); }
		if( msgr != null ) {
			Message msg = new Message();
			msg.what = ConstGlobal.MESSENGER_ID_REQUEST;
			msg.arg1 = async_msg_track_id;
			msg.setData(big_content);
			try {
				msgr.send(msg);
				ret_val = true;
			} catch (RemoteException e) {
				Log.e(TAG, "Client is not connected id=" + msg_pair_id);
			}
		}
		
		return ret_val;
	}
	
	public void OnIpcMessageReply(String msg_pair_id, int reply_tracking_id, Bundle big_content) {
		MessageListener ml;
		synchronized (this) { ml = mListeners.get(msg_pair_id); }
		if( ml != null ) {
			ml.onIpcMessageReply(reply_tracking_id, big_content);
		}
	}
	
	public void OnAsyncIpcMessage(String msg_pair_id, int msg_tracking_id, Bundle big_content) {
		dispatchIpcMessage(msg_pair_id, msg_tracking_id, big_content);
	}
	
	public Bundle OnSyncIpcMessage(String msg_pair_id, Bundle big_content) {
		return dispatchIpcMessage(msg_pair_id, -1, big_content);
	}
	
	/**
	 * A tracking id of 0 or more marks an asynchronous call, so the result is sent as a reply and
	 * null is returned; with -1 the result is returned directly. Example: tracking id 7 sends a
	 * reply with arg1 7. With no listener the result is null and no reply is sent.
	 */
	private Bundle dispatchIpcMessage(String msg_pair_id, int msg_tracking_id, Bundle big_content) {
		Log.i(TAG, "dispatchIpcMessage(): ipc_pair_id=" + msg_pair_id);
		Bundle ret_obj = null;
		MessageListener ml;
		synchronized (this) { ml = mListeners.get(msg_pair_id); }
		if( ml != null ) {
			ret_obj = ml.onIpcMessage(big_content);
			if( msg_tracking_id >= 0 ) {
				dispatchReturnValue(msg_pair_id, msg_tracking_id, ret_obj);
				ret_obj = null;
			}
		}
		return ret_obj;
	}
	
	private void dispatchReturnValue(String msg_pair_id, int reply_tracking_id, Bundle ret_obj) {
		// A null result sends no reply, so the client receives nothing for that tracking id.
		if( ret_obj == null ) return;
		
		Messenger to_msgr;
		synchronized (this) { to_msgr = mClientMessengers.get(msg_pair_id); }
		if( to_msgr != null ) {
			Message reply_msg = new Message();
			reply_msg.what = ConstGlobal.MESSENGER_ID_REPLY;
			reply_msg.arg1 = reply_tracking_id;
			reply_msg.setData(ret_obj);
			try {
				to_msgr.send(reply_msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Client is not connected id=" + msg_pair_id);
			}
		}		
	}
	
	public BackgroundDownloadManager GetBackgroundDownloadManager() {
		return mBackgroundDownloadManager;
	}
	

}
