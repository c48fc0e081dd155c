/*
 * Runs the receiver end of a phone-to-device link. It announces itself by multicast, answers
 * sender multicasts over a short-lived client socket, and keeps one main socket server on which a
 * single sender client id is tracked as connected. Socket callbacks feed framed messages into
 * OnAcceptMessageProxy, which strips a hex length and index header, then either consumes internal
 * control messages or hands the rest to the dispatcher. Outgoing messages share one wrapping index
 * counter and a bounded resend queue changed under mMessageQueueLocker, so a reconnecting sender
 * can ask for what it missed. Disconnects go through a delayed offline step, so the same sender
 * can return within the grace period without a new online event.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.process_utils.wifi_hotpot.Global;
import cn.seldanix.process_utils.wifi_hotpot.MultiCastClientSite;
import cn.seldanix.process_utils.wifi_hotpot.MultiCastServerSite;
import cn.seldanix.process_utils.wifi_hotpot.NsdSystemService;
import cn.seldanix.process_utils.wifi_hotpot.SocketClient;
import cn.seldanix.process_utils.wifi_hotpot.SocketServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.chromium.content.browser.service_public.CastLinkerReceiverDispatcher;
import org.chromium.content.browser.service_public.ServiceCommonFunc;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as multicast listener, through onMultiCastMessage, and as multicast delegate, supplying the
 * cast payload through getCastingMessage.
 */
public class CastLinkerSocketReceiver extends CastLinkerReceiverDispatcher implements MultiCastClientSite.MultiCastClientListener,
        MultiCastServerSite.MultiCastServerDelegate {
    private static final String TAG = "CastLinkerSocketReceiver";
    public static final String INTERNAL_MSG_SERVICE_FORCE_DISCONN = "for_disconnect";
    public static final String INTERNAL_MSG_CONN_REJECTED = "connect_rejected";
    public static final String INTERNAL_MSG_CONN_REJECTED_2 = "QRcv_" + INTERNAL_MSG_CONN_REJECTED;
    public static final String INTERNAL_MSG_REPORT_DEVINFO = "QRcv_reportDeviceInfo";
    public static final String INTERNAL_MSG_CONN_ACCEPTED = "connect_accepted";
    public static final String INTERNAL_MSG_SERVICE_CLIENT_ONLINE = "service_client_online";
    public static final String INTERNAL_MSG_ON_TV_DROPPED_ONLINE_EVENT = "dropped_online_event";
    public static final String CONNECT_TEST_MSG_REPORT_RECEIVER_INFO = "QRcv_ReportInfo";
    public static final String MULTI_CAST_KEYWORD = "ReceiverSite";
    protected static final String PORT = "SocketPort";
    private static final String DEVICE_NAME_WHEN_NO_CONN = "UNKNOWN";
    /**
     * Set at the end of the constructor. A second construction while it is non-null logs and
     * returns without initializing anything, so getInstance keeps returning the first object.
     */
    private static CastLinkerSocketReceiver mSingleInstance = null;
    private Context mContext;
    private String mDeviceName;
    private MultiCastServerSite mMultiCastServerSite;
    private MultiCastClientSite mMultiCastClientSite;
    /**
     * Set to the main server's port by its success callback and to -1 by its error callback.
     */
    private int mServerPort = -1;
    /**
     * Id of the client treated as connected, or -1 when none. SendMsg, NotifyClientOnline and
     * restartMultiCast test it with >= 0.
     */
    private int mConnectClientId = -1;
    private String mConnectClientIp = "0.0.0.0";
    /**
     * True from the moment the connected client's socket drops until it reconnects, is forced
     * offline, or mClientOfflineProcess runs.
     */
    private boolean mClientOfflining = false;
    private int mPreviousConnectClientId = -1;
    private SocketServer mSocketServer;
    private SocketServer mReceiverInfoReporterSocketServer = null;
    private NsdSystemService mNsdSystemService;
    private String mSenderSiteDeviceName = DEVICE_NAME_WHEN_NO_CONN;
    private SocketClient mSocketClientToSender;
    private boolean mMultiCastReceiverEnabled = false;
    /**
     * Time of the last dispatched message that does not start with "WDog". saveClientIdIfNecessary
     * compares it against 300000 ms.
     */
    private long mLastMessageTimeStamp = 0;
    /**
     * Starts at construction time so the watchdog's 15000 ms check does not trip before any own
     * multicast has been heard.
     */
    private long mLastSelfMultiCastTimeStamp = System.currentTimeMillis();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the constructing
     * thread. The offline grace, sender-client teardown, watchdog and delayed resume all run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Framed outgoing messages, newest last, at most 200 entries. It is changed together with
     * mMessageIndex and mReceiverMessageIndex under mMessageQueueLocker.
     */
    private LinkedList<String> mMessageQueue = new LinkedList<String>();
    /**
     * Index stamped on the last outgoing message, kept in 0..2047 by the modulo 0x800, and reset
     * to 0 when a client goes offline.
     */
    private int mMessageIndex = 0;
    /**
     * Index field of the last framed message received. It is sent back in connect_accepted so the
     * sender knows where this side stopped.
     */
    private int mReceiverMessageIndex = 0;
    private ReentrantLock mMessageQueueLocker = new ReentrantLock();
    /**
     * Cache for getCastingMessage; once built, the same string is returned on every call.
     */
    private String mMultiCastMessage = null;
    private String mSenderRevisionNumber = "0";
    /**
     * Registered settings sites, most recently added last; getRejectConnectionReason reads only
     * the last one.
     */
    private LinkedList<SettingsServerSite> mActivitySettingStack = new LinkedList<SettingsServerSite>();
    public static final String NSD_NAME_END_CODE = "[END]";
    /**
     * Port chosen for the main server by the constructor's probe, or 0 if the probe loop ran off
     * the end of the list.
     */
    private int mPort = 0;
    // time a phone that left has to come back before it is taken offline
    private static final long CLIENT_OFFLINE_DELAY_MS = 3000;


    /**
     * Builds both multicast sites and starts the listening side at once. Casting itself only
     * begins in ResumeDeviceDetecting, which is posted 1500 ms after the servers are set up on a
     * worker thread.
     */
    public CastLinkerSocketReceiver(Context ctx, String device_name) {
        super(ctx);
        if (mSingleInstance != null) {
            Log.e(TAG, "Duplicate instance");
            return;
        }
        mContext = ctx;
        mDeviceName = device_name;
        mMultiCastServerSite = new MultiCastServerSite(ctx, this);
        mMultiCastClientSite = new MultiCastClientSite(ctx);
        mMultiCastClientSite.setListener(this);
        mMultiCastClientSite.start();
        // Port probing and server start run on a new thread, so the constructor returns before
        // mSocketServer exists. getCastingMessage returns null until then.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String json_str = "[{\"port\":10820},{\"port\":10903},{\"port\":10920},{\"port\":10712},{\"port\":10411},{\"port\":10218},{\"port\":11012},{\"port\":10504}]";
                    Log.i(TAG, "devA: port map:" + json_str);
                    JSONArray jArr = new JSONArray(json_str);
                    int i = 0;
                    // The first free port goes to the info reporter; the loop stops at the next free one,
                    // which is then used by the main socket server.
                    for (i = 0; i < jArr.length(); i++) {
                        JSONObject jo = jArr.getJSONObject(i);
                        if (jo != null) {
                            mPort = jo.getInt("port");
                            if (isPortAvailable(mPort)) {
                                if (mReceiverInfoReporterSocketServer != null) {
                                    break;
                                }
                                StartReceiverInfoReportSocketServer(mPort);
                            }
                        }
                    }
                    // Without a break, mPort is reset to 0. If only 10820 is free, the reporter
                    // takes it, the loop ends, and the main server gets 0. If 10820 and 10903 are
                    // free, the reporter gets 10820, the loop breaks at 10903, and the main server
                    // gets 10903.
                    if (i == jArr.length()) mPort = 0;
                } catch (Exception e) {
                    Log.e(TAG, "devA: CastLinkerSocketReceiver json error");
                }
                Log.i(TAG, "devA: receiver socket port is:" + mPort);
                InitSocketServer(mPort);
                // This delayed run lands on mHandler's looper, not on this worker thread.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ResumeDeviceDetecting();
                    }
                }, 1500);
            }
        }).start();
        mSingleInstance = this;
    }

    /**
     * Probes by binding a ServerSocket and closing it at once; any IOException, such as the port
     * being in use, counts as unavailable. The port can still be taken between this check and the
     * real bind.
     */
    private boolean isPortAvailable(int port) {
        boolean flag = false;
        try {
            ServerSocket srv = new ServerSocket(port);
            srv.close();
            flag = true;
        } catch (IOException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Builds "ReceiverSite" followed by JSON holding the name, main server port, service version
     * and device uuid. The result is cached and reused. It returns null while the main server is
     * not created or on a JSON failure; the cache then stays empty, so a later call retries.
     */
    @Override
    public String getCastingMessage() {
        if (mMultiCastMessage != null) {
            return mMultiCastMessage;
        }
        else if (mSocketServer != null) {
            String cast_message;

            try {
                JSONObject cast_message_json = new JSONObject();
                cast_message_json.put("name", mDeviceName);
                cast_message_json.put("port", mSocketServer.getPort());
                cast_message_json.put("TvRev",
                        ServiceCommonFunc.getServiceVerName(mContext));
                cast_message_json.put("uuid", new DeviceUuidFactory(mContext)
                        .getDeviceUuid());
                cast_message = cast_message_json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getCastingMessage(): JSON error");
                return null;
            }
            mMultiCastMessage = MULTI_CAST_KEYWORD + cast_message;
            return mMultiCastMessage;
        }

        return null;
    }

    /**
     * Handles every multicast heard. Own "ReceiverSite" casts from the local IP only refresh
     * mLastSelfMultiCastTimeStamp for the watchdog. While detecting is enabled, a "SenderSite"
     * cast carries the sender's port after the keyword, and a new client socket connects there,
     * replacing any earlier one.
     */
    @Override
    public void onMultiCastMessage(String from_ip, String hot_msg) {
        if (from_ip.equals(mMultiCastServerSite.getLocalIpAddr())
                && hot_msg.indexOf(MULTI_CAST_KEYWORD) == 0) {
            mLastSelfMultiCastTimeStamp = System.currentTimeMillis();
        }
        if (mMultiCastReceiverEnabled
                && hot_msg.indexOf(CastLinkerSocketSender.MULTI_CAST_KEYWORD) == 0) {
            // The old client is torn down 1000 ms later on mHandler. The field is cleared now so
            // the new client can take its place.
            if (mSocketClientToSender != null) {
                final SocketClient socket_client = mSocketClientToSender;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        socket_client.stopAcceptMessage();
                        socket_client.clearClient();
                    }
                }, 1000);
                mSocketClientToSender = null;
            }
            SocketClient.ClientMsgListener socket_listener = new SocketClient.ClientMsgListener() {
                @Override
                public void handlerHotMsg(String hotMsg, SocketClient client_self) {
                    if (hotMsg == Global.INT_CLIENT_SUCCESS) {
                        Log.i(TAG, "SocketClientToSender connect success");
                    } else if (hotMsg.indexOf("IPAddress:") == 0) {
                        Log.i(TAG, "SocketClientToSender: Send 'SeldaNix receiver IP'");
                        if (mSocketServer != null) {
                            try {
                                JSONObject ip_info = new JSONObject(hotMsg.substring(10));
                                JSONObject ip_port_json_obj = new JSONObject();
                                ip_port_json_obj.put("name", mDeviceName);
                                ip_port_json_obj.put("ip", ip_info.getString("local"));
                                ip_port_json_obj.put("port", mSocketServer.getPort());
                                ip_port_json_obj.put("TvRev", ServiceCommonFunc.getServiceVerName(mContext));
                                ip_port_json_obj.put("uuid", new DeviceUuidFactory(mContext).getDeviceUuid());
                                client_self.sendMsg(ip_port_json_obj.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "SocketClientToSender:IPAddress: JSON error");
                            }
                        }
                    } else if (hotMsg == Global.CLIENT_CONN_STOP) {
                        Log.i(TAG, "SocketClientToSender stopped");
                    }
                }

                @Override
                public void handlerErorMsg(String errorMsg) {
                    Log.e(TAG, "SocketClientToSender: failed errMsg=" + errorMsg);
                }
            };
            try {
                // Example: "SenderSite12345" gives port 12345. A non-numeric tail throws
                // NumberFormatException, which is logged, and no client is created.
                int receiver_ip_getter_port = Integer.parseInt(hot_msg.substring(CastLinkerSocketSender.MULTI_CAST_KEYWORD.length()));
                mSocketClientToSender = SocketClient.newInstance(from_ip, receiver_ip_getter_port, socket_listener);
                mSocketClientToSender.connectServer();
            } catch (NumberFormatException e) {
                Log.e(TAG, "onMultiCastMessage(): not valied broadcast message msg=" + hot_msg);
            }
        }
    }

    /**
     * Returns the first constructed receiver, or null before any construction.
     */
    public static CastLinkerSocketReceiver getInstance() {
        return mSingleInstance;
    }


    @Override
    public String getSenderRevision() {
        return mSenderRevisionNumber;
    }

    /**
     * Starts own casting and enables reaction to sender multicasts. It also cancels any pending
     * watchdog run without posting a new one.
     */
    public void ResumeDeviceDetecting() {
        Log.i(TAG, "ResumeDeviceDetecting(): all multicast turn to working");
        mMultiCastServerSite.start();
        mMultiCastReceiverEnabled = true;
        mHandler.removeCallbacks(mMultiCastWatchDog);
    }

    /**
     * Stops own casting and makes sender casts ignored, while the multicast client site keeps
     * listening for the self-echo check.
     */
    public void StopDeviceDetecting() {
        Log.i(TAG, "StopDeviceDetecting(): all multicast turn to stopped");
        mMultiCastServerSite.stop();
        mMultiCastReceiverEnabled = false;
        mHandler.removeCallbacks(mMultiCastWatchDog);
    }

    /**
     * Name taken from the sender's "sender_devname" message, or "UNKNOWN" when no sender is
     * connected.
     */
    public String GetSenderDevName() {
        return mSenderSiteDeviceName;
    }

    /**
     * "cid" is the current client id; "prevcid" is the id recorded when mClientOfflineProcess last
     * ran. Either is -1 when absent.
     */
    public Bundle GetConnectClientId() {
        Bundle client_ids = new Bundle();
        client_ids.putInt("cid", mConnectClientId);
        client_ids.putInt("prevcid", mPreviousConnectClientId);

        return client_ids;
    }

    /**
     * Sends "service_client_online:" plus the pair id as an internal message. It does nothing when
     * no client is connected.
     */
    public void NotifyClientOnline(String client_pair_id) {
        if (mConnectClientId >= 0) {
            sendInternalMessage(mConnectClientId, INTERNAL_MSG_SERVICE_CLIENT_ONLINE + ":" + client_pair_id);
        }
    }

    /**
     * After the restart, the connected-state interval of 25 is restored when a client is
     * connected, matching saveClientIdIfNecessary.
     */
    public void restartMultiCast() {
        mMultiCastClientSite.restart();
        mMultiCastServerSite.restart();
        if (mConnectClientId >= 0) {
            mMultiCastServerSite.setCastingInterval(25);
        }
    }

    /**
     * Frames the text as a 4-hex-digit length, a 3-hex-digit index, the pair id, ':' and the text;
     * the length counts everything after itself. Example: index 5, pair "p1", text "hi" gives
     * "005p1:hi", 8 characters, sent as "0008005p1:hi". Nothing happens when no client is
     * connected.
     */
    @Override
    public void SendMsg(String pair_id, String msg_to_client) {
        if (mConnectClientId >= 0) {
            mMessageQueueLocker.lock();
            mMessageIndex = (mMessageIndex + 1) % 0x800;
            StringBuilder msg_data = new StringBuilder();
            msg_data.append(String.format("%03X", mMessageIndex));
            msg_data.append(pair_id);
            msg_data.append(":");
            msg_data.append(msg_to_client);
            int msg_len = msg_data.length();
            msg_data.insert(0, String.format("%04X", msg_len));
            String send_message = msg_data.toString();
            mMessageQueue.add(send_message);
            // Beyond 200 entries the oldest is dropped, so a resend can reach back at most 200
            // messages.
            if (mMessageQueue.size() > 200) {
                mMessageQueue.removeFirst();
            }
            mMessageQueueLocker.unlock();
            Log.i(TAG, "SendMsg pair_id=" + pair_id + " client_id=" + mConnectClientId
                    + " msg=" + send_message);

            // Sent after the lock is released; the queue already holds the frame if this send is
            // lost.
            mSocketServer.sendMsgToClient(mConnectClientId, send_message);
        }
    }

    /**
     * Posts MSG_ID_ForceOfflineClient through PostTaskToMain instead of acting directly.
     * HandleMoreMessage maps that id to Msg_ForceOfflineClient.
     */
    public void ForceOfflineClient() {
        Message msg = Message.obtain(null, MSG_ID_ForceOfflineClient);
        PostTaskToMain(msg);
    }

    /**
     * Removing first means a site added twice moves to the end rather than appearing twice.
     */
    public void AddActivitySetting(SettingsServerSite activity_setting) {
        mActivitySettingStack.remove(activity_setting);
        mActivitySettingStack.add(activity_setting);
    }

    public void RemoveActivitySetting(SettingsServerSite activity_setting) {
        mActivitySettingStack.remove(activity_setting);
    }

    //====================================================================
    // Inner Handler Functions . Running in Main thread. Manage Services
    //====================================================================
    static final int MSG_ID_ForceOfflineClient = 16;
    public static final int CMD_ID_GetSenderSiteDevName = 1;
    public static final int CMD_ID_SetMulticastReceiver = 2;
    public static final int CMD_ID_StartReceiverMutiCast = 3;
    public static final int CMD_ID_StopReceiverMutiCast = 4;

    // ========Overrides from CastLinkerReceiverDispatcher

    @Override
    protected void HandleMoreMessage(Message msg) {
        // Only the force-offline id is handled here; other ids fall through without effect.
        switch (msg.what) {
            case MSG_ID_ForceOfflineClient:
                Msg_ForceOfflineClient(msg);
                break;
        }
    }

    /**
     * Only messages the dispatcher accepts refresh mLastMessageTimeStamp, and those starting
     * "WDog" never do. So keep-alives alone do not keep a connection counted as active when a
     * newcomer is weighed for rejection.
     */
    @Override
    protected void Msg_OnAcceptMessage(Message msg) {
        Bundle data_obj = msg.peekData();
        String hot_msg = data_obj.getString("HOTMSG");
        if (!dispatchAcceptedMessage(msg)) {
            Log.e(TAG, "Msg_OnAcceptMessage(): found unhandled message="
                    + hot_msg);
        } else if (!hot_msg.substring(0, 4).equals("WDog")) {
            mLastMessageTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * A false connect_changed means either the newcomer was rejected or a dropped client came back
     * within its grace period. In both cases no online event is dispatched and that client is sent
     * "dropped_online_event".
     */
    @Override
    protected void Msg_OnClientOnline(Message msg) {
        int client_id = msg.arg1;
        Bundle data_obj = msg.peekData();
        String ip_addr = data_obj.getString("ip");
        boolean connect_changed = saveClientIdIfNecessary(client_id, ip_addr);

        if (connect_changed) {
            dispatchOnlineEvent(msg);
        } else {
            sendInternalMessage(client_id, INTERNAL_MSG_ON_TV_DROPPED_ONLINE_EVENT);
        }
    }

    /**
     * Offline reports for other clients are ignored. For the current client, the offline is
     * deferred by CLIENT_OFFLINE_DELAY_MS through mClientOfflineProcess, replacing any pending
     * run, so saveClientIdIfNecessary can cancel it on reconnect. The casting interval drops back
     * to 15.
     */
    @Override
    protected void Msg_OnClientOffline(Message msg) {
        int client_id = msg.arg1;
        if (client_id == mConnectClientId) {
            mClientOfflining = true;
            mHandler.removeCallbacks(mClientOfflineProcess);
            mHandler.postDelayed(mClientOfflineProcess, CLIENT_OFFLINE_DELAY_MS);
            mSocketServer.closeClientConnection(mConnectClientId);
            mMultiCastServerSite.setCastingInterval(15);
        }
    }

    /**
     * Starts a second server whose only job is to push "QRcv_ReportInfo:" plus receiver details to
     * each client as it connects. Messages received on it are only logged. The details include
     * mSocketServer's port, read at report time.
     */
    private void StartReceiverInfoReportSocketServer(int port) {
        Log.i(TAG, "StartReceiverInfoReportSocketServer(): devA port is:" + port);
        mReceiverInfoReporterSocketServer = SocketServer.newInstance(
                port,
                new SocketServer.ServerMsgListener() {
                    @Override
                    public void handlerHotMsg(int client_id, String hotMsg) {
                        Log.i(TAG, "StartReceiverInfoReportSocketServer:handlerHotMsg msg="
                                + hotMsg);
                        if (hotMsg.equals(Global.INT_SERVER_SUCCESS)) {
                            Log.i(TAG, "socket server init success");
                        }
                    }

                    @Override
                    public void handlerErorMsg(String errorMsg) {
                        Log.e(TAG,
                                "StartReceiverInfoReportSocketServer:handlerErorMsg(): init failed errMsg="
                                        + errorMsg);
                    }


                    @Override
                    public void handlerClientOnline(int client_id, String ip_addr) {
                        reportReceiverInfoToSender(client_id);
                    }

                    @Override
                    public void handlerClientOffline(int client_id) {
                    }

                    private void reportReceiverInfoToSender(int client_id) {
                        String receiver_info = null;
                        try {
                            JSONObject receiver_info_json = new JSONObject();
                            receiver_info_json.put("name", mDeviceName);
                            receiver_info_json.put("port",
                                    mSocketServer.getPort());
                            receiver_info_json.put("TvRev",
                                    ServiceCommonFunc.getServiceVerName(mContext));
                            receiver_info_json.put("uuid",
                                    new DeviceUuidFactory(mContext)
                                            .getDeviceUuid());
                            receiver_info = receiver_info_json.toString();
                        } catch (JSONException e) {
                            Log.e(TAG,
                                    "reportReceiverInfoToSender(): JSON error");
                        }
                        mReceiverInfoReporterSocketServer
                                .sendMsgToClient(
                                        client_id,
                                        CONNECT_TEST_MSG_REPORT_RECEIVER_INFO
                                                + ":" + receiver_info);
                    }
                });

        mReceiverInfoReporterSocketServer.beginListen();
    }

    /**
     * Holds the sender-side keywords this receiver matches: the multicast prefix and the internal
     * message prefixes parsed in handleInternalMessage.
     */
    private static class CastLinkerSocketSender {
        public static final String INTERNAL_MSG_SENDER_DEVNAME = "sender_devname";
        public static final String INTERNAL_MSG_SENDER_FIRE_ONLINE_EVENT = "r_online_event";
        public static final String MULTI_CAST_KEYWORD = "SenderSite";
        public static final String INTERNAL_MSG_SENDER_RECEIVED_MSG_INDEX = "recvIdx";
        public static final String INTERNAL_MSG_SENDER_DEVINFO = "sender_devinfo";
        public static final String INTERNAL_MSG_SENDER_MANUAL_DISCONNECT = "sender_m_discon";
        public static final String INTERNAL_MSG_GET_DEVICE_INFO = "QSnd_get_device_info";
    }

    private void InitSocketServer(int port) {
        startSocketServer(port);
    }

    /**
     * Checks the 4-hex length header against the remaining length and drops frames that mismatch
     * or do not parse. Example: "0008005p1:hi" gives 8 + 4 = 12, equal to its length, so it is
     * accepted. The next 3 hex digits become mReceiverMessageIndex. The payload goes to
     * handleInternalMessage first, and only unclaimed payloads reach AcceptMsg.
     */
    private void OnAcceptMessageProxy(int client_id, String socket_msg) {
        try {
            int message_len = Integer.valueOf(socket_msg.substring(0, 4), 16);
            if (message_len + 4 != socket_msg.length()) {
                Log.e(TAG, "OnAcceptMessageProxy(): message length error");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "OnAcceptMessageProxy(): message length checking got exception");
            return;
        }
        mMessageQueueLocker.lock();
        mReceiverMessageIndex = Integer.valueOf(socket_msg.substring(4, 7), 16);
        mMessageQueueLocker.unlock();
        socket_msg = socket_msg.substring(7);
        if (!handleInternalMessage(client_id, socket_msg)) {
            Log.i(TAG, "OnAcceptMessageProxy socket_msg=" + socket_msg);
            AcceptMsg(client_id, socket_msg);
        }
    }

    /**
     * If both multicast sites run but no own cast has echoed back for over 15000 ms, both are
     * restarted. Once running, it reposts itself every 10000 ms until ResumeDeviceDetecting or
     * StopDeviceDetecting removes it.
     */
    private Runnable mMultiCastWatchDog = new Runnable() {
        public void run() {
            if (mMultiCastServerSite.isRunning() && mMultiCastClientSite.isRunning()) {
                if ((System.currentTimeMillis() - mLastSelfMultiCastTimeStamp) > 15000) {
                    Log.w(TAG, "mMultiCastWatchDog: restart multi caster");
                    mMultiCastServerSite.restart();
                    mMultiCastClientSite.restart();
                }
            }
            mHandler.postDelayed(mMultiCastWatchDog, 10000);
        }
    };

    private void OnClientOnlineProxy(int client_id, String ip_addr) {
        Log.i(TAG, "devB_recon OnClientOnlineProxy client_id=" + client_id);
        OnClientOnline(client_id, ip_addr);
    }

    private void OnClientOfflineProxy(int client_id) {
        Log.i(TAG, "devB_recon OnClientOfflineProxy client_id=" + client_id);
        OnClientOffline(client_id);
    }

    /**
     * Runs after the grace delay. It records the id in mPreviousConnectClientId, clears the
     * connection state, resend queue and both indexes, then dispatches offline with the old id.
     * Because the indexes are reset, the next sender starts numbering from scratch.
     */
    private Runnable mClientOfflineProcess = new Runnable() {
        public void run() {
            Log.i(TAG, "mClientOfflineProcess process offline");
            int connect_client_id = mConnectClientId;
            mSenderSiteDeviceName = DEVICE_NAME_WHEN_NO_CONN;
            mPreviousConnectClientId = mConnectClientId;
            mConnectClientId = -1;
            mConnectClientIp = "0.0.0.0";
            mMessageQueueLocker.lock();
            mReceiverMessageIndex = 0;
            mMessageQueue.clear();
            mMessageIndex = 0;
            mMessageQueueLocker.unlock();
            mClientOfflining = false;
            dispatchOfflineEvent(connect_client_id);
        }
    };

    /**
     * Closes the current client's connection when run. saveClientIdIfNecessary removes any pending
     * run on every accepted connect.
     */
    private Runnable mdisconnectPreventLongConnection = new Runnable() {
        public void run() {
            mSocketServer.closeClientConnection(mConnectClientId);
        }
    };

    /**
     * Creates the main server. The success notice records the bound port; every other hot message
     * is treated as a framed client message. Online and offline callbacks pass through the proxies
     * to the dispatcher.
     */
    private void startSocketServer(int port) {
        mSocketServer = SocketServer.newInstance(port, new SocketServer.ServerMsgListener() {
            @Override
            public void handlerHotMsg(int client_id, String hotMsg) {
                if (hotMsg.equals(Global.INT_SERVER_SUCCESS)) {
                    Log.i(TAG, "socket server init success");
                    mServerPort = mSocketServer.getPort();
                } else {
                    OnAcceptMessageProxy(client_id, hotMsg);
                }
            }

            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG, "socket server init failed errMsg=" + errorMsg);
                mServerPort = -1;
            }

            @Override
            public void handlerClientOnline(int client_id, String ip_addr) {
                OnClientOnlineProxy(client_id, ip_addr);
            }

            @Override
            public void handlerClientOffline(int client_id) {
                OnClientOfflineProxy(client_id);
            }
        });
        mSocketServer.beginListen();
    }

    // Return value: true->Connection changed
    private boolean saveClientIdIfNecessary(int client_id, String ip_addr) {
        // A different client is rejected only while a current one (id > 0) has sent real traffic
        // within 300000 ms and is not in its grace period. Rejection sends the reason JSON and, in
        // the older format, the sender name. Otherwise the old client is either treated as
        // reconnecting (offlining with the same IP) or forced offline.
        long now_time = System.currentTimeMillis();
        boolean connect_changed = true;
        if (mConnectClientId > 0 && client_id != mConnectClientId) {
            if ((now_time - mLastMessageTimeStamp) < 300000 && !mClientOfflining) {
                String reason = getRejectConnectionReason();
                sendInternalMessage(client_id, INTERNAL_MSG_CONN_REJECTED_2 + ":" + reason);
                sendInternalMessage(client_id, INTERNAL_MSG_CONN_REJECTED + ":" + mSenderSiteDeviceName);
                return false;
            } else {
                if (mClientOfflining && ip_addr.equals(mConnectClientIp)) {
                    Log.i(TAG, "devB_recon saveClientIdIfNecessary(): same sender site reconnected");
                } else {
                    Log.i(TAG, "devB_recon saveClientIdIfNecessary(): different sender site connect ip=" + ip_addr
                            + " last_ip=" + mConnectClientIp + " mClientOfflining=" + mClientOfflining);
                    internalForceOfflineClient();
                }
            }
        }
        // Cancelling the pending offline turns this into a reconnection: state and resend queue
        // are kept, and the false return suppresses a new online event.
        if (mClientOfflining) {
            mHandler.removeCallbacks(mClientOfflineProcess);
            mClientOfflining = false;
            connect_changed = false;
        }
        // The index is appended in decimal right after the keyword, e.g. "connect_accepted42", and
        // is sent before the client id is stored.
        sendInternalMessage(client_id, INTERNAL_MSG_CONN_ACCEPTED +
                mReceiverMessageIndex);
        mConnectClientId = client_id;
        mConnectClientIp = ip_addr;
        //---set multicast longer
        mMultiCastServerSite.setCastingInterval(25);

        mHandler.removeCallbacks(mdisconnectPreventLongConnection);
        return connect_changed;
    }

    /**
     * Claims sender control messages by prefix or exact match and returns true for them. Anything
     * else returns false and goes to normal dispatch.
     */
    private boolean handleInternalMessage(final int client_id, String hotmsg) {
        boolean msg_hadled = true;
        if (hotmsg.indexOf(CastLinkerSocketSender.INTERNAL_MSG_SENDER_DEVNAME) == 0) {
            // A new device name resets the revision to "0" until a later devinfo message sets it.
            mSenderSiteDeviceName = hotmsg
                    .substring(CastLinkerSocketSender.INTERNAL_MSG_SENDER_DEVNAME
                            .length());
            mSenderRevisionNumber = "0";
            return true;
        }
        if (hotmsg.indexOf(CastLinkerSocketSender.INTERNAL_MSG_SENDER_RECEIVED_MSG_INDEX) == 0) {
            mMessageQueueLocker.lock();
            // The sender's acknowledged index is parsed as decimal, and the missing count allows
            // for wrap. With index 3 and received 2046, 3 + 2048 - 2046 = 5; with index 10 and
            // received 7, the count is 3. The last that many queued frames are resent.
            int received_index = Integer.parseInt(hotmsg.substring(CastLinkerSocketSender.INTERNAL_MSG_SENDER_RECEIVED_MSG_INDEX.length()));
            int re_send_cnt = 0;
            if (mMessageIndex < received_index) {
                re_send_cnt = mMessageIndex + 0x800 - received_index;
            } else {
                re_send_cnt = (mMessageIndex - received_index);
            }
            // The queue keeps at most 200 messages; resend whatever is still there
            for (int i = Math.max(0, mMessageQueue.size() - re_send_cnt);
                 i < mMessageQueue.size();
                 i++) {
                mSocketServer.sendMsgToClient(client_id, mMessageQueue.get(i));
            }
            Log.i(TAG, "devB_recon handleInternalMessage(): re_send_cnt=" + re_send_cnt + " mMessageIndex=" + mMessageIndex + " received_index=" + received_index);
            mMessageQueueLocker.unlock();
            return true;
        }
        if (hotmsg.equals(CastLinkerSocketSender.INTERNAL_MSG_SENDER_MANUAL_DISCONNECT)) {
            ForceOfflineClient();
            return true;
        }
        if (hotmsg.equals(CastLinkerSocketSender.INTERNAL_MSG_SENDER_FIRE_ONLINE_EVENT)) {
            final int current_client_id = client_id;
            mHandler.post(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    Bundle data_obj = new Bundle();
                    msg.arg1 = current_client_id;
                    data_obj.putString("ip", "0.0.0.0");
                    msg.setData(data_obj);
                    dispatchOnlineEvent(msg);
                }
            });
            return true;
        }
        if (hotmsg.indexOf(CastLinkerSocketSender.INTERNAL_MSG_SENDER_DEVINFO) == 0) {
            try {
                // The +1 skips one separator character after the prefix. The rest must be JSON
                // with "phoneRevision"; otherwise the revision stays as it was.
                String dev_info_string = hotmsg.substring(
                        CastLinkerSocketSender.INTERNAL_MSG_SENDER_DEVINFO.length() + 1);
                Log.d(TAG,
                        "INTERNAL_MSG_SENDER_DEVINFO: device info string="
                                + dev_info_string);
                JSONObject dev_info_json = new JSONObject(dev_info_string);
                mSenderRevisionNumber = dev_info_json.getString("phoneRevision");
            } catch (JSONException e) {
                Log.e(TAG, "INTERNAL_MSG_SENDER_DEVINFO: JSON error");
            }
            return true;
        }
        if (hotmsg.indexOf(CastLinkerSocketSender.INTERNAL_MSG_GET_DEVICE_INFO) == 0) {
            // Replies "QRcv_reportDeviceInfo:" plus name, the address from
            // SystemInfo.getIPAddress(true), main port, service version and uuid.
            try {
                JSONObject device_info = new JSONObject();
                device_info.put("name", mDeviceName);
                device_info.put("ip", SystemInfo.getIPAddress(true));
                device_info.put("port", mSocketServer.getPort());
                device_info.put("TvRev", ServiceCommonFunc.getServiceVerName(mContext));
                device_info.put("uuid", new DeviceUuidFactory(mContext).getDeviceUuid());
                sendInternalMessage(client_id,
                        INTERNAL_MSG_REPORT_DEVINFO + ":" + device_info.toString());
            } catch (JSONException e) {
                Log.e(TAG, "SocketClientToSender:IPAddress: JSON error");
            }
            return true;
        }

        msg_hadled = false;
        return msg_hadled;
    }

    /**
     * Immediate counterpart of mClientOfflineProcess. It tells the client, waits, closes the
     * connection, clears state and the queue, cancels a pending grace offline, then dispatches
     * offline. Unlike the delayed path, it leaves mPreviousConnectClientId unchanged. It does
     * nothing without a connection.
     */
    private void internalForceOfflineClient() {
        Log.w(TAG, "Force offline happend.");
        Log.i(TAG, "devB_recon Force offline happend.");
        if (mConnectClientId != -1) {
            int connect_client_id = mConnectClientId;
            mMultiCastServerSite.setCastingInterval(15);
            sendInternalMessage(mConnectClientId, INTERNAL_MSG_SERVICE_FORCE_DISCONN);
            SystemClock.sleep(300);  // Wait sender-site to safe quit
            mSocketServer.closeClientConnection(mConnectClientId);
            mConnectClientId = -1;
            mConnectClientIp = "0.0.0.0";
            mSenderSiteDeviceName = DEVICE_NAME_WHEN_NO_CONN;
            mMessageQueueLocker.lock();
            mReceiverMessageIndex = 0;
            mMessageQueue.clear();
            mMessageIndex = 0;
            mMessageQueueLocker.unlock();
            if (mClientOfflining) {
                mHandler.removeCallbacks(mClientOfflineProcess);
                mClientOfflining = false;
            }
            dispatchOfflineEvent(connect_client_id);
        }
    }

    private void Msg_ForceOfflineClient(Message msg) {
        internalForceOfflineClient();
    }

    /**
     * Builds JSON with the connected sender's name. If the newest settings site has
     * "multiPlayerServerUrl", it also adds the game name, URL and params. On a JSON failure it
     * returns a fixed NONAME object.
     */
    private String getRejectConnectionReason() {
        JSONObject reject_reason_json = new JSONObject();
        try {
            reject_reason_json.put("PhoneConnected", mSenderSiteDeviceName);
            SettingsServerSite setting_server = mActivitySettingStack.peekLast();
            if (setting_server != null) {
                String multi_player_server_url = setting_server.getSetting("multiPlayerServerUrl");
                if (multi_player_server_url != null) {
                    reject_reason_json.put("multiPlayerGameName", setting_server.getSetting("multiPlayerGameName"));
                    reject_reason_json.put("multiPlayerServerUrl", multi_player_server_url);
                    reject_reason_json.put("multiPlayerParams", setting_server.getSetting("multiPlayerParams"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getRejectConnectionReason(): JSON error");
            return "{\"PhoneConnected\":\"NONAME\"}";
        }
        return reject_reason_json.toString();
    }

    /**
     * Same framing as SendMsg, minus the pair id and ':'. Example: index 1 with
     * "connect_accepted0" gives "001connect_accepted0", 20 characters, sent as
     * "0014001connect_accepted0". It may target any client id, including rejected ones, yet still
     * advances the shared counter and queue.
     */
    private void sendInternalMessage(final int client_id, final String message_to_client) {
        mMessageQueueLocker.lock();
        mMessageIndex = (mMessageIndex + 1) % 0x800;
        StringBuilder msg_data = new StringBuilder();
        msg_data.append(String.format("%03X", mMessageIndex));
        msg_data.append(message_to_client);
        int msg_len = msg_data.length();
        msg_data.insert(0, String.format("%04X", msg_len));
        String send_message = msg_data.toString();
        mMessageQueue.add(send_message);
        if (mMessageQueue.size() > 200) {
            mMessageQueue.removeFirst();
        }
        mMessageQueueLocker.unlock();
        mSocketServer.sendMsgToClient(client_id, msg_data.toString());
    }
}
