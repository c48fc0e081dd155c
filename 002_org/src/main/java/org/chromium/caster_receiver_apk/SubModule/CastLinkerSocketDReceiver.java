/*
 * Runs a local socket server and relays traffic between a single connected client and listeners
 * keyed by five-character pair ids that start with 'D'. Each incoming message is first offered to
 * its listener's handlerHotMsgThread on the server callback path. If that returns false, the
 * message is posted to mMainThreadHandler, which calls handlerHotMsg. Client online and offline
 * events are always posted the same way. Only one client id is kept in mConnectClientId. When the
 * parent connection comes up, the server port is sent to the sender as "connect" plus the port,
 * with retries. On disconnect the server is cleared and restarted.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.seldanix.process_utils.wifi_hotpot.Global;
import cn.seldanix.process_utils.wifi_hotpot.SocketServer;

import com.seldanix.service_client.CastLinkerReceiverPin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CastLinkerSocketDReceiver extends CastLinkerReceiverPin {
	/**
	 * The port is appended directly, so port 5000 gives "connect5000".
	 */
	public static final String CMD_ID_notifySenderToConnect = "connect"; 
    static final int MSG_ID_AcceptMsg = 2;
    static final int MSG_ID_ClientOffline = 4;
    static final int MSG_ID_ClientOnline = 3;
    
	private static final String TAG = "CastLinkerSocketDReceiver";
    private static final String mSocketPairId = "CLSD";

    //----------Private Data-----------------
    private SocketServer mSocketServer;
    /**
     * Set from the server once it reports success; -1 after an init error.
     */
    private int mServerPort = -1;
    /**
     * -1 means no client is connected, which makes SendMsg a no-op.
     */
    private int mConnectClientId = -1;
    private HashMap<String, MessageListener> mListeners = new HashMap<String, MessageListener>();
    /**
     * Keeps registration order, so online and offline events reach listeners in the order their
     * ids were first added.
     */
    private List<String> mPairIdList  = new ArrayList<String>();
    private Context mContext;
    private Handler mMainThreadHandler;
    /**
     * Retry counter for mNotifySenderToConnect, reset in onConnected.
     */
    private int mTryTimes = 0;

    // tells the sender the server port; retries while the server is not listening yet
    private Runnable mNotifySenderToConnect = new Runnable() {
        @Override
        public void run() {
            boolean notified = false;
            // A port of 0 is taken to mean the server is not listening yet, so nothing is sent.
            if (mSocketServer != null && mSocketServer.getPort() != 0) {
                Log.d(TAG, "mNotifySenderToConnect: CMD ID notifySenderToConnect");
                sendMessageToSender(CMD_ID_notifySenderToConnect + mSocketServer.getPort());
                notified = true;
            }
            // Up to 10 retries 300 ms apart, about 3 seconds in all, before it gives up silently.
            if (!notified && mTryTimes < 10) {
                mTryTimes++;
                mMainThreadHandler.postDelayed(mNotifySenderToConnect, 300);
            }
        }
    };

    //--------interface for message process--------------    
    public interface MessageListener {
        /**
         * 在socket线程中调用，返回true表示消息已处理，返回false则消息会转到主线程由 handlerHotMsg 处理
         */
        public boolean handlerHotMsgThread(String msg);

        public void handlerHotMsg(String msg); // 此方法在主线程中调用

        public void handlerClientOnline(int client_id);

        public void handlerClientOffline(int client_id);
    }

    //---------Constructor and Other init method-----------------
    public CastLinkerSocketDReceiver(Context ctx) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        // The no-argument Handler binds to the Looper of the constructing thread, so the object
        // must be built on the main thread for handlerHotMsg to run there.
        InitSocketServer(0);
        mMainThreadHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		HandleMainThreadMessage(msg);
        	}
        };
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
        // Removing pending callbacks before posting keeps a single retry chain running, each with
        // a fresh count.
        mTryTimes = 0;
        mMainThreadHandler.removeCallbacks(mNotifySenderToConnect);
        mMainThreadHandler.post(mNotifySenderToConnect);
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        // A fresh server is started with port 0; mServerPort is updated only when the new server
        // reports success.
        mSocketServer.clearServer();
        InitSocketServer(0);
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
    }

    public void AddListener(String pair_id, MessageListener listener) {
        // An id such as "D0001" is accepted; any other length or first character is only logged
        // and not registered.
        if (pair_id.length() == 5 && pair_id.charAt(0) == 'D') {
            if (mListeners.containsKey(pair_id)) {
                Log.e(TAG, "AddListener(): detected same id, will replace the old one");
                // Replacing a listener leaves the id's existing place in mPairIdList, so no
                // duplicate entry is added.
                mListeners.put(pair_id, listener);
            } else {
                mPairIdList.add(pair_id);
                mListeners.put(pair_id, listener);
            }
        } else {
            Log.e(TAG, "AddListener(): listener ID should has make of 5 charactors, and start with 'D'.");
        }
    }

    public void SendMsg(String pair_id, String msg_to_client) {
        if (mConnectClientId >= 0) {
            // Frames as "<pair id>:<message>", e.g. pair "D0001" with "hi" becomes "D0001:hi".
            StringBuilder msg_data = new StringBuilder();
            msg_data.append(pair_id);
            msg_data.append(":");
            msg_data.append(msg_to_client);
            Log.i(TAG, "SendMsg pair_id=" + pair_id + " client_id=" + mConnectClientId + " msg=" + msg_data);
            mSocketServer.sendMsgToClient(mConnectClientId, msg_data.toString());
        }
    }

    private void InitSocketServer(int port) {
        startSocketServer(port);
    }

    // message format: "<5-char pair id>:<payload>"
    private boolean OnAcceptMessage_thread(int client_id, String hotMsg) {
        // Characters 0–4 are the pair id and character 5 is skipped without checking that it is
        // ':'. For example, "D0001:play" gives pair "D0001" and payload "play". A message of
        // exactly 6 characters yields an empty payload. Shorter messages return false and are
        // posted to the main thread, where dispatchAcceptedMessage rejects them too.
        if (hotMsg == null || hotMsg.length() < 6) {
            return false;
        }
        String pair_id = hotMsg.substring(0, 5);
        String socket_msg = hotMsg.substring(6);
        MessageListener listener = mListeners.get(pair_id);
        boolean handled = false;
        if (listener != null) {
            handled = listener.handlerHotMsgThread(socket_msg);
        }
        return handled;
    }

    private void OnAcceptMessage_toMain(int client_id, String hotMsg) {
        // Carries the raw message; the main thread parses the pair id again.
        Message msg = new Message();
        Bundle data_obj = new Bundle();
        msg.what = MSG_ID_AcceptMsg;
        msg.arg1 = client_id;
        data_obj.putString("HOTMSG", hotMsg);
        msg.setData(data_obj);
        mMainThreadHandler.sendMessage(msg);
    }

    private void OnClientOnline_toMain(int client_id) {
        Message msg = new Message();
        msg.what = MSG_ID_ClientOnline;
        msg.arg1 = client_id;
        mMainThreadHandler.sendMessage(msg);
    }

    private void OnClientOffline_toMain(int client_id) {
        Message msg = new Message();
        msg.what = MSG_ID_ClientOffline;
        msg.arg1 = client_id;
        mMainThreadHandler.sendMessage(msg);
    }

    private void HandleMainThreadMessage(Message msg) {
        switch (msg.what) {
            case MSG_ID_AcceptMsg:
                Msg_OnAcceptMessage(msg);
                break;
            case MSG_ID_ClientOnline:
                Msg_OnClientOnline(msg);
                break;
            case MSG_ID_ClientOffline:
                Msg_OnClientOffline(msg);
                break;
            default:
                break;
        }
    }

    private void Msg_OnAcceptMessage(Message msg) {
        String hot_msg = msg.peekData().getString("HOTMSG");
        Log.i(TAG, " get hotmsg=" + hot_msg);
        if (!dispatchAcceptedMessage(msg.arg1, hot_msg)) {
            Log.e(TAG, "Msg_OnAcceptMessage(): found unhandled message");
        }
    }

    private void Msg_OnClientOnline(Message msg) {
        int client_id = msg.arg1;
        // A repeated online event for the client already stored causes no dispatch.
        boolean connect_changed = saveClientIdIfNecessary(client_id);
        if (connect_changed) {
            dispatchOnlineEvent(client_id);
        }
    }

    private void Msg_OnClientOffline(Message msg) {
        int client_id = msg.arg1;
        // Offline events for a client other than the current one are ignored.
        if (client_id == mConnectClientId) {
            dispatchOfflineEvent(client_id);
            mConnectClientId = -1;
        }
    }

    private void startSocketServer(int port) {
        mSocketServer = SocketServer.newInstance(port, new SocketServer.ServerMsgListener() {
            @Override
            public void handlerHotMsg(int client_id, String hotMsg) {
                // The success marker arrives through the same callback as client data, so it is
                // tested first and never reaches listeners.
                if (hotMsg.equals(Global.INT_SERVER_SUCCESS)) {
                    Log.i(TAG, "socket server init success");
                    mServerPort = mSocketServer.getPort();
                } else if (!OnAcceptMessage_thread(client_id, hotMsg)) {
                    OnAcceptMessage_toMain(client_id, hotMsg);
                }
            }

            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG, "socket server init failed errMsg=" + errorMsg);
                mServerPort = -1;
            }

            @Override
            public void handlerClientOnline(int client_id, String ip_addr) {
                OnClientOnline_toMain(client_id);
            }

            @Override
            public void handlerClientOffline(int client_id) {
                OnClientOffline_toMain(client_id);
            }
        });
        // Listening starts only after the listener is installed, so no early event is missed by
        // it.
        mSocketServer.beginListen();
    }

    // only one client is kept; a new one forces the previous one offline
    private boolean saveClientIdIfNecessary(int client_id) {
        if (mConnectClientId > 0) {
            if (client_id == mConnectClientId) {
                return false;
            }
            // A new client forces the stored one offline first, so listeners see the offline event
            // before the online one.
            internalForceOfflineClient();
        }
        mConnectClientId = client_id;
        return true;
    }

    /**
     * Returns true whenever a listener exists for the id. A logged "unhandled message" therefore
     * means the message was malformed or its pair id unknown.
     */
    private boolean dispatchAcceptedMessage(int client_id, String raw_socket_msg) {
        boolean handled = false;
        if (raw_socket_msg == null || raw_socket_msg.length() < 6) {
            return handled;
        }
        String pair_id = raw_socket_msg.substring(0, 5);
        String socket_msg = raw_socket_msg.substring(6);
        MessageListener listener = mListeners.get(pair_id);
        if (listener != null) {
            listener.handlerHotMsg(socket_msg);
            handled = true;
        }
        return handled;
    }

    private void dispatchOnlineEvent(int client_id) {
        // Relies on every id in mPairIdList having an entry in mListeners, which AddListener keeps
        // by writing to both.
        for (int i = 0; i < mPairIdList.size(); i++) {
            MessageListener listener = mListeners.get(mPairIdList.get(i));
            listener.handlerClientOnline(client_id);
        }
    }

    private void dispatchOfflineEvent(int client_id) {
        for (int i = 0; i < mPairIdList.size(); i++) {
            MessageListener listener = mListeners.get(mPairIdList.get(i));
            listener.handlerClientOffline(client_id);
        }
    }

    private void internalForceOfflineClient() {
        // The guard makes repeated calls no-ops once the id is -1.
        if (mConnectClientId != -1) {
            dispatchOfflineEvent(mConnectClientId);
            mConnectClientId = -1;
        }
    }

}
