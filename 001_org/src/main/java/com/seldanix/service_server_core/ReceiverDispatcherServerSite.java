package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.chromium.content.browser.service_public.CastLinkerReceiverDispatcher;
import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.content.browser.service_public.ReceiverDispatcherClientSite;
import org.chromium.content.browser.service_public.ReceiverDispatcherCommon;

/**
 * Service end of one client's pin dispatcher (class 72). It claims the pair ids the client's pins
 * registered, hands the phone's messages for them and the phone's online/offline events to the
 * client (class 71), and sends the client's messages to the phone.
 */
public class ReceiverDispatcherServerSite implements MessengerServerBase.AsyncIpcMessageReceiver,
		CastLinkerReceiverDispatcher.ExtendDispatcher {
	private static final String TAG = "ReceiverDispatcherServerSite";

	private Context mContext;
	private CastLinkerSocketReceiver mSocketReceiver;
	private MessengerServerBase mMessengerServer = null;
	// Read on the socket thread, written on the main thread.
	private Set<String> mPairIds = Collections.synchronizedSet(new HashSet<String>());

	public ReceiverDispatcherServerSite(Context ctx, CastLinkerSocketReceiver socket_receiver) {
		mContext = ctx;
		mSocketReceiver = socket_receiver;
		mSocketReceiver.AddExtendDispatcher(this);
	}

	@Override
	public void SetMessengerServer(MessengerServerBase msg_server) {
		mMessengerServer = msg_server;
		if (msg_server == null) {
			mPairIds.clear();
		}
	}

	@Override
	public Bundle OnControlMessage(Bundle ipc_obj) {
		switch (ipc_obj.getInt("cmd")) {
		case ReceiverDispatcherCommon.CMD_ID_SendMsg:
			mSocketReceiver.SendMsg(ipc_obj.getString("pid"), ipc_obj.getString("msg"));
			break;
		case ReceiverDispatcherCommon.CMD_ID_ClearPairList:
			mPairIds.clear();
			break;
		case ReceiverDispatcherCommon.CMD_ID_RegisterPairId:
			Log.i(TAG, "OnControlMessage(): register pair_id=" + ipc_obj.getString("pid"));
			mPairIds.add(ipc_obj.getString("pid"));
			break;
		default:
			Log.e(TAG, "OnControlMessage(): unknown cmd=" + ipc_obj.getInt("cmd"));
			break;
		}
		return null;
	}

	/**
	 * A destroyed client no longer claims its pair ids, so its messages fall back to the
	 * service's own pins.
	 */
	@Override
	public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
		if (new_rough_status == MessengerServerBase.ACTIVITY_destroyed) {
			mPairIds.clear();
		}
	}

	@Override
	public boolean containsPairId(String pair_id) {
		return mPairIds.contains(pair_id);
	}

	@Override
	public void handlerRawMsg(String message) {
		Bundle ipc_obj = MessengerServerBase.buildIpcBundle(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite,
				ReceiverDispatcherClientSite.CMD_ID_OnAcceptMessage, null);
		ipc_obj.putInt("cid", mSocketReceiver.GetConnectClientId().getInt("cid"));
		ipc_obj.putString("msg", message);
		sendToClient(ipc_obj);
	}

	@Override
	public void handlerClientOnline(int client_id) {
		sendToClient(buildClientEvent(ReceiverDispatcherClientSite.CMD_ID_OnClientOnline, client_id));
	}

	@Override
	public void handlerClientOffline(int client_id) {
		sendToClient(buildClientEvent(ReceiverDispatcherClientSite.CMD_ID_OnClientOffline, client_id));
	}

	private Bundle buildClientEvent(int cmd_id, int client_id) {
		Bundle ipc_obj = MessengerServerBase.buildIpcBundle(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite,
				cmd_id, null);
		ipc_obj.putInt("cid", client_id);
		return ipc_obj;
	}

	private void sendToClient(Bundle ipc_obj) {
		MessengerServerBase msg_server = mMessengerServer;
		if (msg_server == null || !msg_server.SendIpcMessage(ipc_obj)) {
			Log.e(TAG, "sendToClient(): client not reachable, cmd=" + ipc_obj.getInt("cmd"));
		}
	}
}
