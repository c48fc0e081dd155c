/*
 * Bridges a receiver dispatcher in this process to its server-side peer over a MessengerClient.
 * Attaching a client does three things: it sets the process name from the client's pair id,
 * replays the registered pair ids (a clear, then one register per id), and re-syncs the connected
 * client id. Detaching clears the registrations and reports the last known client offline.
 * Incoming async messages update the tracked client id and feed the inherited dispatch methods.
 * SendMsg forwards outgoing text only while a client is attached.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class ReceiverDispatcherClientSite extends CastLinkerReceiverDispatcher implements MessengerClient.AsyncIpcMessageReceiver {
	private static final String TAG="ReceiverDispatcherClientSite";	
	private MessengerClient mMessengerClient;
	private Context mContext;
	/**
	 * -1 means no connected client. Positive values come from the "cid" field the peer sends.
	 */
	private int mConnectClientId = -1;
	
	public ReceiverDispatcherClientSite(Context ctx) {
		super(ctx);
		
		mContext = ctx;
	}
	
	@Override
	public void SetMessengerClient(MessengerClient messenger_client) {
		// Clearing must run before the field is overwritten, because clearAllListener sends
		// through mMessengerClient and would have nothing to send through once it is null.
		if(mMessengerClient!=null && messenger_client==null) {
			//clear registration
			clearAllListener();
		}

		mMessengerClient = messenger_client;
		
		if(mMessengerClient!=null) {
			super.setProcessName(mMessengerClient.getIpcPairId());
		}
		
		if(mMessengerClient!=null) {
			//register mPairIdList
			registerAllListener();
			//sync connect status
			redispachConnectStatus();
		}
		else {
			//notify offline
			if(mConnectClientId>0) {
				dispatchOfflineEvent(mConnectClientId);
			}
			mConnectClientId=-1;
		}
	}
	
	private void registerAllListener() {
		List<String> pair_id_list=super.getPairIdList();
		
		// The clear goes out first so the peer drops ids from any earlier attach and ends up
		// holding exactly the current list.
		Bundle ipc_obj=buildIpcMessage(ReceiverDispatcherCommon.CMD_ID_ClearPairList, null);
		
		mMessengerClient.SendIpcMessage(0, ipc_obj);
		
		for(int i=0;i<pair_id_list.size();i++) 
		{
			// one bundle per pair id: in one process the queued messages share their bundles
			ipc_obj=buildIpcMessage(ReceiverDispatcherCommon.CMD_ID_RegisterPairId, null);
			ipc_obj.putString("pid", pair_id_list.get(i));
			mMessengerClient.SendIpcMessage(0, ipc_obj);
		}
	}

	private void clearAllListener() {
		Log.i(TAG, "clearAllListener(): in");
		super.getPairIdList();
		Bundle ipc_obj=buildIpcMessage(ReceiverDispatcherCommon.CMD_ID_ClearPairList, null);
		mMessengerClient.SendIpcMessage(0, ipc_obj);
	}
	
	private void redispachConnectStatus() {
		Bundle client_ids=mMessengerClient.GetSocketConnectClientId();
		
		if(client_ids!=null) {
			int connect_client_id=client_ids.getInt("cid");
			client_ids.getInt("prevcid");
			
			// Only a positive cid counts as connected. A null bundle or a cid of 0 dispatches
			// nothing and leaves mConnectClientId as it was.
			if(connect_client_id>0) {
				mConnectClientId=connect_client_id;
				dispatchOnlineEvent(mConnectClientId);
			}
		}
	}
	
	/**
	 * Command ids arriving from the peer in the "cmd" field. The ids sent the other way are in
	 * ReceiverDispatcherCommon.
	 */
	public static final int CMD_ID_OnAcceptMessage =21;
	public static final int CMD_ID_OnClientOnline =22;
	public static final int CMD_ID_OnClientOffline =23;
	
	@Override
	public void OnAsyncIpcMessage(Bundle ipc_obj) {
		int cmd_id=ipc_obj.getInt("cmd");
		
		switch(cmd_id) 
		{
		case CMD_ID_OnAcceptMessage: {
			dispatchAcceptedMessage(ipc_obj.getInt("cid"), ipc_obj.getString("msg"));
		}
		break;
		case CMD_ID_OnClientOnline: {
			mConnectClientId = ipc_obj.getInt("cid");
			
			dispatchOnlineEvent(mConnectClientId);
		}
		break;
		case CMD_ID_OnClientOffline: {
			// The stored id is reset before dispatch. The offline event carries the cid from the
			// message, not the stored value.
			mConnectClientId = -1;
			
			dispatchOfflineEvent(ipc_obj.getInt("cid"));
		}
		break;
		default:
		break;
		}
	}
	
	@Override
	public String getSenderRevision() {
		// Returns "0" while no messenger client is attached.
		return mMessengerClient!=null?mMessengerClient.getSenderRevision():"0";
	}

	@Override
	public void SendMsg(String pair_id, String msg_to_client) {
		// Without a messenger, or with the -1 sentinel, the message is dropped with no error or
		// queueing.
		if(mConnectClientId>=0 && mMessengerClient!=null) {
			Bundle ipc_obj=buildIpcMessage(ReceiverDispatcherCommon.CMD_ID_SendMsg, null);
			ipc_obj.putString("pid", pair_id);
			ipc_obj.putString("msg", msg_to_client);

			mMessengerClient.SendIpcMessage(0, ipc_obj);
		}
	}
	
	private Bundle buildIpcMessage(int cmd_id, Bundle params) {
		// Every command is addressed to the ReceiverDispatcherServerSite class id, and the "cmd"
		// value picks the handler within it.
		Bundle ipc_obj=MessengerClient.buildIpcBundle(ConstGlobal.CLASS_ID_ReceiverDispatcherServerSite, cmd_id, params);
		
		return ipc_obj;
	}
}
