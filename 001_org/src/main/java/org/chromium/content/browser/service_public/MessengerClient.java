/*
 * Client end of a binder link to a remote service. Synchronous calls go through an AIDL-style
 * interface, and asynchronous ones go through a pair of Messengers. Incoming async bundles go
 * either to built-in internal handlers or to receivers registered per class id. Each instance
 * carries an IPC pair id, which is stamped on every outgoing message and keys a process-wide
 * registry that static lookups scan by Context. The connection follows the recorded client
 * activity: the last binder given to RegisterService is remembered, the link is dropped when that
 * activity stops and rebuilt when it starts, and each state change is reported to the server as an
 * internal message. Until RegisterServiceInternal completes, IsConnected is false and remote
 * helpers return fallback values.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerClient {
    private static final String TAG = "MessengerClient";

    /**
     * Implemented by each per-class async handler; RegisterMessageReceiver calls
     * SetMessengerClient(null) on a receiver when it is replaced or removed.
     */
    public interface AsyncIpcMessageReceiver {
        public void OnAsyncIpcMessage(Bundle ipc_obj);
        public void SetMessengerClient(MessengerClient messenger_client);
    }

    protected Context mContext;
    protected String mContentId;
    protected String mIpcPairId;
    /**
     * Non-null only after RegisterServiceInternal finished every setup call, and cleared by
     * UnregisterServiceInternal; IsConnected reports exactly this.
     */
    ICastLinkerService mService;
    /**
     * While null, SendIpcMessage and sendReturnValue send nothing.
     */
    protected Messenger mServerMessenger = null;
    /**
     * Handed to the server in RegisterServiceInternal so it can post to this client; the handler
     * binds to the looper of the thread that constructs the client, so incoming messages are
     * handled on that thread.
     */
    final Messenger mSelfMessenger = new Messenger(new IncomingHandler());
    MainServiceBridgeProxy mMainServiceBridgeProxy = null;
    /**
     * Process-wide registry keyed by IPC pair id and filled by both constructors; a second client
     * with the same pair id replaces the first entry.
     */
    static HashMap<String, MessengerClient> mMessengerClientListInProcess =
        new HashMap<String, MessengerClient>();
    private ReceiverDispatcherClientSite mReceiverDispatcherClientSite;
    private ActivityLifeStatusClientSite mActivityLifeStatusClientSite;
    private DownloaderClientSite mDownloaderClientSite;
    private SettingsClientSite mSettingsClientSite;
    private ImeReceiverPinDelegate mImeReceiverPin;

    private Activity mClientActivity;
    /**
     * Kept across activity stop and start so the connection can be rebuilt; only UnregisterService
     * clears it.
     */
    IBinder mLastRegisterServiceBinder = null;
    /**
     * Receivers keyed by class id, matched against the "class" entry of each incoming bundle.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers =
            new SparseArray<AsyncIpcMessageReceiver>();

    /**
     * Command names with C_ are sent by this client, and those with S_ arrive from the server;
     * client-sent names may have JSON text appended directly after them.
     */
    public final static String INTERNAL_MSG_C_reportActivityState = "reportActState";
    public final static String INTERNAL_MSG_C_getActivityStateResult = "getActStateResult";
    public final static String INTERNAL_MSG_S_getActivityState = "getActState";
    public final static String INTERNAL_MSG_C_setQuickShutdownFlag = "setQuickShutdown";

    public final static String INTERNAL_MSG_C_reportStartTimeLogStatus = "reportStartTimeLogStatus";
    public final static String INTERNAL_MSG_S_getStartTimeLogStatus = "getStartTimeLogStatus";
    public final static String INTERNAL_MSG_S_notifyStartTimeBeLogged = "notifyStartTimeBeLogged";

    public final static String INTERNAL_MSG_S_ping = "ping";

    /**
     * Used as the track id for fire-and-forget messages, as a cmd id that buildIpcBundle leaves
     * out, and as the failed value of a channel index lookup.
     */
    public final static int CMD_ID_invalid = -1;
    public final static int TRACK_ID_no_check = -1;

    /**
     * Set from the elapsed-realtime clock (milliseconds since boot) by the full constructor; stays
     * -1 for clients built with the short constructor.
     */
    private long mContentStartTimeStamp = -1;
    /**
     * Set only by the server's notifyStartTimeBeLogged command, and reported back with the
     * timestamp on request.
     */
    private boolean mIsContentStartTimeLogged = false;
    /**
     * Pins that receive the IPC channel index on each registration; the full constructor adds the
     * IME pin here.
     */
    private List<CastLinkerReceiverGroupedPinDelegate> mGroupedPinsList =
            new ArrayList<CastLinkerReceiverGroupedPinDelegate>();

    /**
     * Uses 1 created, 2 started, 3 resumed, 4 paused, 5 stopped and 6 destroyed, as passed by the
     * lifecycle callbacks; starts as created.
     */
    private int mClientActivityState = 1;

    /**
     * Only the message data is unwrapped, and arg1 carries the track id; messages with any other
     * what code are dropped.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ConstGlobal.MESSENGER_ID_REQUEST) { // asynchronous messages
                Bundle data_obj = msg.peekData();
                OnAsyncIpcMessage(msg.arg1, data_obj);
            } else if (msg.what == ConstGlobal.MESSENGER_ID_REPLY) { // asynchronous reply
                Bundle data_obj = msg.peekData();
                OnIpcMessageReply(msg.arg1, data_obj);
            }
        }
    }

    /**
     * The binder is remembered first, so when the client activity is currently stopped the
     * connection is made later by onActivityStarted instead of now.
     */
    public void RegisterService(IBinder service) {
        mLastRegisterServiceBinder = service;
        if (mClientActivityState == 5) // state STOPPED
            return;
        RegisterServiceInternal(mLastRegisterServiceBinder);
    }

    /**
     * Clears the remembered binder and the main service bridge, so a later onActivityStarted no
     * longer re-registers.
     */
    public void UnregisterService() {
        // Runs the same teardown as an activity stop before forgetting the binder and bridge.
        UnregisterServiceInternal();
        mLastRegisterServiceBinder = null;
        mMainServiceBridgeProxy = null;
    }

    /**
     * Each call replaces the wrapper; UnregisterService drops it.
     */
    public void setMainServiceBridge(Object main_service_bridge) {
        mMainServiceBridgeProxy = new MainServiceBridgeProxy(main_service_bridge);
    }

    public MainServiceBridgeProxy getMainServiceBridge() {
        return mMainServiceBridgeProxy;
    }

    /**
     * Passing null just removes the current receiver for class_id. A different old receiver is
     * detached before the new one is wired in via setMessengerClientImpl and stored; registering
     * the same instance again only logs.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if (old_one != null && old_one == message_receiver) {
            Log.i(TAG, "RegisterMessageReceiver(): already registered");
        } else {
            if (old_one != null) {
                old_one.SetMessengerClient(null);
                mMessageReceivers.remove(class_id);
            }
            if (message_receiver != null) {
                setMessengerClientImpl(message_receiver);
                mMessageReceivers.put(class_id, message_receiver);
            }
        }
    }

    public boolean IsConnected() {
        if (mService == null)
            return false;
        return true;
    }

    public ActivityLifeStatusClientSite getActivityLifeStatusClientSite() {
       return mActivityLifeStatusClientSite;
   }

    /**
     * Dropped without error when no server messenger is set, since the result of SendIpcMessage is
     * ignored.
     */
    public void SetQuickShutDownFlag() {
        Bundle ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_setQuickShutdownFlag);
        SendIpcMessage(CMD_ID_invalid, ipc_obj);
    }

    public DownloaderClientSite getDownloaderClient() {
        return mDownloaderClientSite;
    }

    public SettingsClientSite getActivitySettingClient() {
        return mSettingsClientSite;
    }

    /**
     * The internalMsg flag makes OnAsyncIpcMessage handle the bundle before any class routing.
     */
    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);
        return ipc_obj;
    }

    /**
     * class selects the receiver on the other end; cmd is left out when it equals CMD_ID_invalid,
     * and params is left out when null.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putInt("class", target_class_id);
        if (cmd_id != CMD_ID_invalid) {
            ipc_obj.putInt("cmd", cmd_id);
        }
        if (params != null) {
            ipc_obj.putBundle("params", params);
        }
        return ipc_obj;
    }

    public String getIpcPairId() {
        String ipc_pair_id = mIpcPairId;
        return ipc_pair_id;
    }

    /**
     * Returns "0" both when not connected and when the remote call fails.
     */
    public String getSenderRevision() {
        String revision = null;
        if (mService == null) {
            revision = "0";
        } else {
            try {
                revision = mService.GetSenderRevision();
            } catch (RemoteException e) {
                Log.e(TAG, "getSenderRevision(): Server is not connected");
                revision = "0";
            }
        }
        return revision;
    }

    /**
     * A pin added after registration gets a channel index only at the next
     * registerInternalMessageReceiver.
     */
    public void addGroupedPinInstance(CastLinkerReceiverGroupedPinDelegate grouped_pin) {
        mGroupedPinsList.add(grouped_pin);
    }

    /**
     * Null when no client in this process was created with this exact ctx.
     */
    public static CastLinkerReceiverDispatcher getCastLinkerReceiverDispatcher(Context ctx) {
        CastLinkerReceiverDispatcher instance = null;
        MessengerClient messenger_client = MessengerClient.getMessengerClientHasSameContext(ctx);
        if (messenger_client != null) {
            instance = messenger_client.mReceiverDispatcherClientSite;
        }
        return instance;
    }

    public static ImeReceiverPinDelegate getImeReceiverPin(Context ctx) {
        ImeReceiverPinDelegate instance = null;
        MessengerClient messenger_client = MessengerClient.getMessengerClientHasSameContext(ctx);
        if (messenger_client != null) {
            instance = messenger_client.mImeReceiverPin;
        } else {
            Log.e(TAG, "getImeReceiverPin(): no valid ImeReceiverPin");
        }
        return instance;
    }

    /**
     * Compares by reference, so a different Context wrapping the same base does not match. If
     * several clients share ctx, the one the HashMap iterates to first is returned.
     */
    public static MessengerClient getMessengerClientHasSameContext(Context ctx) {
        Object[] keys_list = mMessengerClientListInProcess.keySet().toArray();
        Log.i(TAG, "getMessengerClientHasSameContext(): check context=" + ctx + " keys_list.length=" + keys_list.length);
        for (int i = 0; i < keys_list.length; i++) {
            MessengerClient client = mMessengerClientListInProcess.get(keys_list[i]);
            if (client != null) {
                if (client.mContext == ctx) {
                    return client;
                }
            }
        }
        return null;
    }

    /**
     * Wraps ipc_obj in an envelope {"id": pair id, "cargo": ipc_obj} on a REQUEST message whose
     * arg1 is the track id. Returns false when there is no server messenger or the send throws.
     */
    public boolean SendIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        boolean sent = false;
        if (mServerMessenger != null) {
            Message send_msg = new Message();
            send_msg.what = ConstGlobal.MESSENGER_ID_REQUEST; // async request
            send_msg.arg1 = async_msg_track_id;
            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ipc_obj);
            send_msg.setData(data_obj);
            try {
                mServerMessenger.send(send_msg);
                sent = true;
            } catch (RemoteException e) {
                Log.e(TAG, "SendIpcMessage(): Server is not connected");
            }
        }
        return sent;
    }

    /**
     * Blocking binder call; returns null when not connected or on RemoteException, so callers must
     * handle null.
     */
    public Bundle SyncIpcMessage(Bundle ipc_obj) {
        Bundle bundle = null;
        if (mService != null) {
            try {
                bundle = mService.SetMessage(mIpcPairId, ipc_obj);
            } catch (RemoteException e) {
                Log.e(TAG, "SyncIpcMessage(): Server is not connected");
            }
        }
        return bundle;
    }

    /**
     * Receives REPLY messages from the handler; this base implementation ignores them.
     */
    public void OnIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
    }

    /**
     * Falls back to "TV-UNKNOWN" when not connected or when the call fails.
     */
    public String GetDeviceName() {
        String device_name = null;
        if (mService == null) {
            device_name = "TV-UNKNOWN";
        } else {
            try {
                device_name = mService.GetDeviceName();
            } catch (RemoteException e) {
                Log.e(TAG, "GetDeviceName(): Server is not connected");
                device_name = "TV-UNKNOWN";
            }
        }
        return device_name;
    }

    /**
     * Null when not connected or when the call fails.
     */
    public Bundle GetSocketConnectClientId() {
        Bundle client_id = null;
        if (mService != null) {
            try {
                client_id = mService.GetSocketConnectClientId();
            } catch (RemoteException e) {
                Log.e(TAG, "GetSocketConnectClientId(): Server is not connected");
            }
        }
        return client_id;
    }

    /**
     * Forwards the given pair id, which need not be this client's own; does nothing when not
     * connected.
     */
    public void NotifyClientOnline(String ipc_pair_id) {
        if (mService != null) {
            try {
                mService.NotifyClientOnline(ipc_pair_id);
            } catch (RemoteException e) {
                Log.e(TAG, "GetSocketConnectClientId(): Server is not connected");
            }
        }
    }

    /**
     * Internal messages never reach class receivers. Otherwise the "class" int picks the receiver,
     * and getInt gives 0 when the key is absent. A class with no receiver drops the message, and
     * the track id is unused on this path.
     */
    public void OnAsyncIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        int class_name = ipc_obj.getInt("class");

        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        if (is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        } else if (mMessageReceivers.get(class_name) != null) {
            mMessageReceivers.get(class_name).OnAsyncIpcMessage(ipc_obj);
        }
    }

    /**
     * RegisterMessageReceiver calls this before storing a non-null receiver; the base version only
     * logs an error.
     */
    protected void setMessengerClientImpl(AsyncIpcMessageReceiver message_reciever) {
        Log.e(TAG, "SetMessengerClientImpl(): need to override");
    }

    /**
     * Uses the same envelope as SendIpcMessage, but with what set to REPLY. A null ret_obj or
     * missing server messenger sends nothing, and send failures are only logged.
     */
    protected void sendReturnValue(int async_msg_track_id, Bundle ret_obj) {
        if (ret_obj != null && mServerMessenger != null) {
            Message reply_msg = new Message();
            reply_msg.what = ConstGlobal.MESSENGER_ID_REPLY; // async reply
            reply_msg.arg1 = async_msg_track_id;
            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ret_obj);
            reply_msg.setData(data_obj);
            try {
                mServerMessenger.send(reply_msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Server is not connected");
            }
        }
    }

    /**
     * Server commands are matched exactly, with no JSON suffix. The two queries are answered with
     * new internal messages rather than replies, and notifyStartTimeBeLogged only sets a flag.
     */
    private void handleInternalMessage(String internal_msg) {
        if (internal_msg.equals(INTERNAL_MSG_S_ping)) {
            Log.i(TAG, "handleInternalMessage got ping message");
        } else if (internal_msg.equals(INTERNAL_MSG_S_getActivityState)) {
            reportActivityStateToServer();
        } else if (internal_msg.equals(INTERNAL_MSG_S_getStartTimeLogStatus)) {
            reportStartTimeLogStateToServer();
        } else if (internal_msg.equals(INTERNAL_MSG_S_notifyStartTimeBeLogged)) {
            // the server reports that the content start time has been logged
            mIsContentStartTimeLogged = true;
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message="+internal_msg);
        }
    }

    /**
     * Also hooks lifecycle callbacks, stamps the start time, and creates the settings site and IME
     * pin. The IME pin joins the grouped pins so it gets a channel index on registration, and the
     * map entry is added last.
     */
    protected MessengerClient(Application application, Context ctx, String content_id,
            String pair_id) {
        mContext = ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;

        registerActivityLifecycleListener(application);

        mContentStartTimeStamp = SystemClock.elapsedRealtime();

        mReceiverDispatcherClientSite = new ReceiverDispatcherClientSite(ctx);
        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);

        mDownloaderClientSite = new DownloaderClientSite(ctx);

        mSettingsClientSite = new SettingsClientSite(ctx);

        mImeReceiverPin = new ImeReceiverPinDelegate(ctx);
        addGroupedPinInstance(mImeReceiverPin);

        mMessengerClientListInProcess.put(pair_id, this);
    }

    /**
     * Registers no lifecycle callbacks and creates no settings site or IME pin, so
     * getActivitySettingClient and getImeReceiverPin give null for such a client.
     */
    protected MessengerClient(Context ctx, String content_id,
            String pair_id) {
        mContext = ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;

        mReceiverDispatcherClientSite = new ReceiverDispatcherClientSite(ctx);
        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);

        mDownloaderClientSite = new DownloaderClientSite(ctx);

        mMessengerClientListInProcess.put(pair_id, this);
    }

    /**
     * Callbacks fire for every activity of the application; onActivityStateChange filters them to
     * the recorded client activity, and only that activity's start and stop reconnect and
     * disconnect.
     */
    private void registerActivityLifecycleListener(final Application application) {
        Log.d(TAG, "initialize");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated activity=" + activity);
                onActivityStateChange(activity, 1);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed activity=" + activity);
                // The callback object is removed once the client activity is destroyed, so later
                // activities produce no reports.
                onActivityStateChange(activity, 6);
                if (mClientActivity == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused activity=" + activity);
                onActivityStateChange(activity, 4);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed activity=" + activity);
                onActivityStateChange(activity, 3);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted activity=" + activity);
                // The state report is tried before re-registering, so after a stop it finds no
                // server messenger and is not sent.
                onActivityStateChange(activity, 2);
                if (mClientActivity == activity && mLastRegisterServiceBinder != null) {
                    Log.i(TAG, "onActivityStateChange: RegisterServiceInternal");
                    RegisterServiceInternal(mLastRegisterServiceBinder);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped activity=" + activity);
                // The stopped state is sent while still connected, and only then is the link torn
                // down.
                onActivityStateChange(activity, 5);
                if (mClientActivity == activity) {
                    Log.i(TAG, "onActivityStateChange: UnregisterServiceInternal");
                    UnregisterServiceInternal();
                }
            }
        });
    }

    /**
     * Until this is set, lifecycle callbacks report nothing and states can only be pushed with
     * manualNotifyActivityStateChange.
     */
    public void recordClientActivity(Activity activity) {
        mClientActivity = activity;
    }

    // reports state changes manually when no client activity is recorded
    public void manualNotifyActivityStateChange(int new_state) {
        // Example: new_state 3 after state 2 gives cmd_str reportActState followed by JSON with
        // newState 3 and oldState 2; the message is sent even when the state is unchanged.
        if (mClientActivity != null) {
            Log.e(TAG, "manualNotifyStateChange(): client activity is set, and activity state is already ready automatic");
            return;
        }

        Bundle ipc_obj;
        int old_state = mClientActivityState;
        mClientActivityState = new_state;
        if (old_state != mClientActivityState) {
            Log.e(TAG, "onActivityStateChange(): state changed old=" + old_state + " new=" + new_state);
        }

        try {
            JSONObject activity_state_json = new JSONObject();
            activity_state_json.put("newState", new_state);
            activity_state_json.put("oldState", old_state);
            ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState + activity_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "onActivityStateChange(): JSON error");
            return;
        }
        SendIpcMessage(CMD_ID_invalid, ipc_obj);
    }

    /**
     * "UNKNOWN" when not connected or when the call fails.
     */
    public String getPhoneDevName() {
        String phone_dev_name;
        if (mService == null) {
            phone_dev_name = "UNKNOWN";
        } else {
            try {
                phone_dev_name = mService.getPhoneDevName();
            } catch (RemoteException e) {
                Log.e(TAG, "getPhoneDevName(): Server is not connected");
                phone_dev_name = "UNKNOWN";
            }
        }
        return phone_dev_name;
    }

    /**
     * For the client activity, the state is updated and old and new states are reported, even when
     * they are equal.
     */
    private void onActivityStateChange(Activity activity, int new_state) {
        Bundle ipc_obj;
        Log.i(TAG, "mClientActivity = " + mClientActivity + " activity = " + activity);
        if (mClientActivity != null && mClientActivity == activity) {
            int old_state = mClientActivityState;
            mClientActivityState = new_state;
            if (old_state != mClientActivityState) {
                Log.e(TAG, "onActivityStateChange(): state changed old=" + old_state + " new=" + new_state);
            }
            try {
                JSONObject activity_state_json = new JSONObject();
                activity_state_json.put("newState", new_state);
                activity_state_json.put("oldState", old_state);
                ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState + activity_state_json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "onActivityStateChange(): JSON error");
                return;
            }
        } else {
            Log.i(TAG, "onActivityStateChange: direct return, don't change state");
            return;
        }

        SendIpcMessage(CMD_ID_invalid, ipc_obj);
    }

    /**
     * Answers getActState, e.g. cmd_str getActStateResult followed by JSON with curState 3.
     */
    private void reportActivityStateToServer() {
        Bundle ipc_obj;
        try {
            JSONObject activity_state_json = new JSONObject();
            activity_state_json.put("curState", mClientActivityState);
            ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_getActivityStateResult + activity_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportActivityStateToServer(): JSON error");
            return;
        }

        SendIpcMessage(CMD_ID_invalid, ipc_obj);
    }

    /**
     * Answers getStartTimeLogStatus with the constructor timestamp and whether the server has
     * confirmed logging it.
     */
    private void reportStartTimeLogStateToServer() {
        Bundle ipc_obj;
        try {
            JSONObject start_time_state_json = new JSONObject();
            start_time_state_json.put("startTime", mContentStartTimeStamp);
            start_time_state_json.put("isLogged", mIsContentStartTimeLogged);
            ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_reportStartTimeLogStatus + start_time_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportStartTimeLogStateToServer(): JSON error");
            return;
        }

        SendIpcMessage(CMD_ID_invalid, ipc_obj);
    }

    /**
     * The channel index is fetched for this pair id, and a failed call or negative result falls
     * back to 1000. The index reaches the pins only when connected, but the four sites are
     * registered either way.
     */
    private void registerInternalMessageReceiver() {
        Log.i(TAG, "registerInternalMessageReceiver(): in");

        // set ipc channel index to all pin instances
        if (mService != null) {
            int channel_idx = CMD_ID_invalid;
            try {
                channel_idx = mService.GetIndex(mIpcPairId);
            } catch (RemoteException e) {
                Log.e(TAG, "registerInternalMessageReceiver(): RemoteException");
                channel_idx = CMD_ID_invalid;
            }
            if (channel_idx < 0) {
                channel_idx = 1000;
                Log.e(TAG, "registerInternalMessageReceiver(): getting channel index failed");
            }

            for (int i = 0; i < mGroupedPinsList.size(); i++) {
                mGroupedPinsList.get(i).setIpcChannelIndex(channel_idx);
            }
        }

        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite, mReceiverDispatcherClientSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite, mActivityLifeStatusClientSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_DownloaderClientSite, mDownloaderClientSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_SettingsClientSite, mSettingsClientSite);
    }

    /**
     * Routing null through RegisterMessageReceiver detaches each site with
     * SetMessengerClient(null).
     */
    private void unregisterInternalMessageReceiver() {
        Log.i(TAG, "unregisterInternalMessageReceiver(): in");
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite, null);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite, null);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_DownloaderClientSite, null);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_SettingsClientSite, null);
    }

    /**
     * Setup calls run in order: fetch the server messenger, enable the server with both content
     * ids, version name and pair id, register this client's messenger, then RestartMultiCast.
     * mServerMessenger and mService are assigned only after all succeed, so a RemoteException
     * leaves both as they were.
     */
    public void RegisterServiceInternal(IBinder service) {
        ICastLinkerService castlinker_service = ICastLinkerService.Stub.asInterface(service);
        IBinder messenger_binder;
        String main_content_id = mContentId;
        String logic_apk_vername;

        try {
            // The manifest meta-data SeldaNixContentId overrides mContentId as the main content id;
            // if lookup fails, mContentId is used.
            main_content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(mContext, "SeldaNixContentId", mContentId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "RegisterServiceInternal(): get main content id failed");
        }

        try {
            messenger_binder = castlinker_service.GetMessenger();
            logic_apk_vername = CurrentAppVersion.getVerName(mContext);
            castlinker_service.EnableServer(mContentId, main_content_id, logic_apk_vername, mIpcPairId);
            castlinker_service.RegisterClient(mIpcPairId, mSelfMessenger.getBinder());
            castlinker_service.RestartMultiCast();
        } catch (RemoteException e) {
            Log.i(TAG, "RegisterService(): lost connect");
            return;
        }

        mServerMessenger = new Messenger(messenger_binder);
        mService = castlinker_service;

        registerInternalMessageReceiver();
    }

    /**
     * Does not touch mLastRegisterServiceBinder or the main service bridge, so a later activity
     * start can reconnect with both.
     */
    public void UnregisterServiceInternal() {
        // The receivers are told while the server can still be reached, so the dispatcher's
        // clear-pair-list goes out.
        unregisterInternalMessageReceiver();

        // Clearing these makes IsConnected false and makes every remote helper return its fallback
        // value.
        mServerMessenger = null;
        mService = null;
    }
}
