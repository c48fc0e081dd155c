/*
 * Bridges one IPC pair of a MessengerServer to a table of per-class receivers, and tracks the
 * lifecycle of the linked client activity. Incoming bundles flagged internalMsg carry command
 * strings for state reports, quick shutdown and start-time logging. All other bundles go to the
 * receiver registered under their "class" int. Once the client connects, a background thread pings
 * it every second. A reported state or a failed ping leads to checkActivityStatusChange, which
 * runs on the main thread, updates the rough status, notifies every receiver and may report a
 * crash. Content start, living time and end are kept in shared preferences, so reportAllNoEndedLog
 * can later report sessions that never logged an end.
 */
package com.seldanix.service_server_core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.Map;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the MessengerServer as the listener for one IPC pair id, so that pair's connect,
 * message and reply events arrive here.
 */
public class MessengerServerBase implements MessengerServer.MessageListener {
    private static final String TAG = "MessengerServerBase";
    /**
     * Passing this as cmd to buildIpcBundle leaves the "cmd" key out of the bundle.
     */
    public static final int CMD_ID_invalid = -1;

    /**
     * OnControlMessage returns the reply bundle sent back to the client, or null for none.
     * SetMessengerServer is given a server on registration and null on replacement.
     * OnLinkedActivityStatusChange receives rough ACTIVITY_ values.
     */
    public static interface AsyncIpcMessageReceiver {
        Bundle OnControlMessage(Bundle ipc_obj);

        void SetMessengerServer(MessengerServerBase msg_server);

        void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status);
    }

    // Content Settings
    private Context mContext;

    private MessengerServer mMessengerServer;
    /**
     * Key under which this object is registered with mMessengerServer and passed on every send; it
     * also identifies the pair in crash notices.
     */
    private String mIpcPairId;

    // tv version from client
    private String mApkVersionName = "0.0.0.0";

    // Message Dispatch System
    private int mTrackId = 0;
    /**
     * Keyed by the "class" int of incoming bundles; RegisterMessageReceiver keeps at most one
     * receiver per id.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers = new SparseArray<AsyncIpcMessageReceiver>();

    // Append internal message handling capabilities
    private ReceiverDispatcherServerSite mReceiverDispatcherServerSite = null;
    private DownloaderServerSite mDownloaderServerSite = null;
    private SettingsServerSite mSettingsServerSite = null;

    // Handler for main thread
    private Handler mMainThreadhandler = new Handler(Looper.getMainLooper());

    /**
     * Rough states that checkActivityStatusChange derives from the client's raw state and passes
     * to receivers.
     */
    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;

    /**
     * Generation counter for the ping thread: every start or stop increments it, and a thread or
     * delayed check holding an older value stops acting.
     */
    private int mActivityMonitorToken = 0;

    /**
     * Set when the client goes to destroyed while the stored raw state is below 4; cleared by any
     * non-destroyed report.
     */
    public boolean mIsClientActivityCrashed = false;
    /**
     * Set by the setQuickShutdown command so that a crash is not reported; cleared when a raw
     * state below 4 is recorded or when a crash report is suppressed.
     */
    public boolean mUnderQuickShutdown = false;
    /**
     * Last raw client state; it starts at 6, which the mapping in checkActivityStatusChange treats
     * as destroyed, matching the initial rough state.
     */
    public int mClientActiviyState = 6;
    public int mClientActivityRoughState = ACTIVITY_destroyed;

    private String mContentId;
    private String mMainContentId;
    // keep start time tick for logging content alive duration
    private long mContentStartTimeStamp = -1;
    // start time reported by the client, stored by the delayed start log
    private long mActivityStartTime = 0;

    /**
     * Shared by every instance and by reportAllNoEndedLog; keys are a tag plus the version name,
     * holding start times and last living durations.
     */
    private static String PREFS_FILE = "seldanix_service_sdk_start_log";
    private SharedPreferences mSaveLogPerfs;
    /**
     * Prefixes "Start||main||content||" and "LastAlived||main||content||"; the version name is
     * appended at each use, so reportAllNoEndedLog can split a key back into four parts.
     */
    private String mLogStartTag;
    private String mLogLastPausedtTag;
    // log start; if the activity is terminated unexpectedly, the end is reported later by reportAllNoEndedLog()
    private Runnable mLogContentStartInternal = new Runnable() {
        // Fires 7000 ms after logContentStart unless logContentEnd or a newer start removes it
        // first; it writes the start key last, and isStartTimeLogExisted then sees that key.
        @Override
        public void run() {
            Log.i(TAG, "logContentStartInternal(): start-time=" + mActivityStartTime);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0 /* value */, mApkVersionName /* scope */,
                    mContentId /* context */, mMainContentId /* details */, true /* bForce */);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0 /* value */, "EMPTY" /* scope */,
                    "EMPTY" /* context */, packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START), true /* bForce */);

            // create file if it is first time
            mSaveLogPerfs.edit().putLong(mLogStartTag + mApkVersionName, mActivityStartTime).commit();
        }
    };

    /**
     * The receivers are registered through RegisterMessageReceiver, which calls
     * setMessengerServerImpl, so a subclass override runs here before the subclass constructor
     * body.
     */
    public MessengerServerBase(Context context, MessengerServer msg_server, String content_id, String main_content_id,
            String ipc_pair_id) {
        Log.i(TAG, "MessengerServerBase(): content_id=" + content_id + " ipc_pair_id=" + ipc_pair_id);
        mContext = context;

        mMessengerServer = msg_server;
        mIpcPairId = ipc_pair_id;

        // update content ids
        mContentId = content_id;
        mMainContentId = main_content_id;

        mMessengerServer.RegisterListener(mIpcPairId, this);

        mSaveLogPerfs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (mSaveLogPerfs == null) {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0 /* value */, "EMPTY" /* scope */, "EMPTY" /* context */,
                    "{\"ERROR\":\"SaveLogPerfs is null\"}", true /* bForce */);
            Log.e(TAG, "MessengerServerBase(): load prefs file failed");
        }
        // With main "m", content "c" and version "1.0", the keys become "Start||m||c||1.0" and
        // "LastAlived||m||c||1.0".
        mLogStartTag = "Start||" + mMainContentId + "||" + mContentId + "||";
        mLogLastPausedtTag = "LastAlived||" + mMainContentId + "||" + mContentId + "||";

        // append internal message handling
        if (CastLinkerSocketReceiver.getInstance() != null) {
            mReceiverDispatcherServerSite = new ReceiverDispatcherServerSite(context,
                    CastLinkerSocketReceiver.getInstance());
        } else {
            Log.e(TAG, "MessengerServerBase(): initial ReceiverDispatcherServerSite failed");
        }

        // create downloader server site
        mDownloaderServerSite = new DownloaderServerSite(context, content_id, msg_server.GetBackgroundDownloadManager());

        // create setting server site
        mSettingsServerSite = new SettingsServerSite(context);

        // When no CastLinkerSocketReceiver instance exists this registers null, which just leaves
        // the id without a receiver.
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherServerSite, mReceiverDispatcherServerSite);
        RegisterMessageReceiver(
                ConstGlobal.CLASS_ID_ActivityLifeStatusReceiver,
                ActivityLifeStatusReceiverPin.getInstance().createReceiver(mContentId, this));
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_DownloaderServerSite, mDownloaderServerSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_SettingsServerSite, mSettingsServerSite);
    }

    public void setApkVersionName(String apk_ver_name) {
        mApkVersionName = apk_ver_name;
    }

    // activity pin server event listener
    @Override
    public void onClientConnected() {
        // do not care about return result, if activity is die immediately, there will be no problem
        // when activity is connected, start monitor mechanism
        Bundle query_msg = BuildIpcInternalBundle("getActState");
        // The client answers with a getActStateResult command, which handleInternalMessage turns
        // into a status check; the ping thread starts whether or not this send succeeds.
        SendIpcMessage(query_msg);
        startActivityMonitor();
    }

    // handle control message from client
    @Override
    public Bundle onIpcMessage(final Bundle ipc_obj) {
        // Internal messages always get a null reply; other bundles are routed by their int "class"
        // key, and a missing key reads as 0.
        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        Bundle reply_obj = null;
        if (is_internal) {
            String cmd_str = ipc_obj.getString("cmd_str");
            handleInternalMessage(cmd_str);
        } else {
            int service_id = ipc_obj.getInt("class");
            // A class with no registered receiver gets a null reply.
            if (mMessageReceivers.get(service_id) != null) {
                reply_obj = mMessageReceivers.get(service_id).OnControlMessage(ipc_obj);
            }
        }

        return reply_obj;
    }

    /**
     * Replies are only logged, together with the track id that SendIpcMessage assigned.
     */
    @Override
    public void onIpcMessageReply(final int track_id, final Bundle ipc_reply_obj) {
        Log.i(TAG, " Get track_id=" + track_id + " msg=" + ConstGlobal.SimpleUnpackString(ipc_reply_obj));
    }

    /**
     * Detaches any receiver already under service_id by giving it a null server, then attaches the
     * new one through setMessengerServerImpl; passing null only removes the old receiver.
     */
    public void RegisterMessageReceiver(int service_id, AsyncIpcMessageReceiver msg_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(service_id);
        if (old_one != null) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(service_id);
        }

        if (msg_receiver != null) {
            setMessengerServerImpl(msg_receiver);
            mMessageReceivers.put(service_id, msg_receiver);
        }
    }

    /**
     * Each send takes the next track id, starting at 1; the ping thread treats a false result as
     * the client being gone.
     */
    public boolean SendIpcMessage(Bundle reply_obj) {
        mTrackId++;
        return mMessengerServer.SendIpcMessage(mIpcPairId, mTrackId, reply_obj);
    }

    /**
     * Returns ACTIVITY_active, ACTIVITY_paused or ACTIVITY_destroyed, with destroyed before the
     * first report.
     */
    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    /**
     * Handlers match an internal command by prefix and parse the rest as JSON, for example
     * "reportActState{\"newState\":4}".
     */
    public static Bundle BuildIpcInternalBundle(final String cmd_str) {
        Bundle reply_obj = new Bundle();
        reply_obj.putBoolean("internalMsg", true);
        reply_obj.putString("cmd_str", cmd_str);
        return reply_obj;
    }

    // build cross process bundle object
    public static Bundle buildIpcBundle(final int class_id, int cmd, Bundle params) {
        // Builds the "class", optional "cmd" and optional "params" keys; onIpcMessage routes on
        // the "class" key.
        Bundle result = new Bundle();

        result.putInt("class", class_id);
        if (cmd != CMD_ID_invalid) {
            result.putInt("cmd", cmd);
        }

        if (params != null) {
            result.putBundle("params", params);
        }

        return result;
    }

    public String getIpcPairId() {
        return mIpcPairId;
    }

    /**
     * Called for every non-null receiver being registered, including from the base constructor;
     * this version only logs, so receivers learn the server only through an override.
     */
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver msg_receiver) {
        // dummy
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }

    /**
     * The thread pings once a second until its captured token changes. On every 20th pass it posts
     * a main-thread write of the living time, but only when a start stamp is known. When a ping
     * fails, the thread stops itself and, 500 ms later, reports status 6 unless the token changed
     * in between.
     */
    private void startActivityMonitor() {
        // increase the token
        mActivityMonitorToken++;
        final int current_token = mActivityMonitorToken;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int send_delay = 0;
                ActivityManager manager = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);

                // run until the token is changed by stopActivityMonitor() or a restart
                while (current_token == mActivityMonitorToken) {
                    // do not care about return result, if activity is die immediately, there will be no problem
                    Bundle ping_msg = BuildIpcInternalBundle("ping");
                    // send_delay cycles 1, 2, …, 19, 0, so the living-time write happens on passes
                    // 20, 40 and so on, about every 20 seconds.
                    send_delay = (send_delay + 1) % 20;
                    if (send_delay == 0) {
                        mMainThreadhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stamp of -1, meaning none yet or already ended, skips the
                                // write.
                                if (mContentStartTimeStamp > 0) {
                                    long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                                    updateContentLivingTime(time_elapsed);
                                }
                            }
                        });
                    }

                    if (!SendIpcMessage(ping_msg)) {
                        stopActivityMonitor();
                        // stopActivityMonitor has just incremented the token; capturing the new
                        // value lets the delayed check run only if nothing restarted or stopped
                        // the monitor within the 500 ms.
                        final int current_token1 = mActivityMonitorToken;

                        // report destroyed after a short debounce
                        mMainThreadhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (current_token1 == mActivityMonitorToken) {
                                    // Status 6 falls to the default branch of the mapping and
                                    // counts as destroyed.
                                    checkActivityStatusChange(6);
                                }
                            }
                        }, 500);
                    }

                    SystemClock.sleep(1000);
                }
            }
        }).start();
    }

    /**
     * Only increments the token; the running thread notices at its next loop check, after its
     * current sleep.
     */
    private void stopActivityMonitor() {
        // increase the token to kill signal
        mActivityMonitorToken++;
    }

    /**
     * Posting to the main thread keeps the state fields and receiver callbacks on one thread. Raw
     * states 1 to 3 map to active, 4 maps to paused, and every other value maps to destroyed.
     */
    private void checkActivityStatusChange(final int current_status) {
        mMainThreadhandler.post(new Runnable() {
            @Override
            public void run() {
                // map the client activity state to a rough state
                int new_rough_status = ACTIVITY_destroyed;
                switch (current_status) {
                    case 1:
                    case 2:
                    case 3:
                        new_rough_status = ACTIVITY_active;
                        break;

                    case 4:
                        new_rough_status = ACTIVITY_paused;
                        break;

                    default:
                        new_rough_status = ACTIVITY_destroyed;
                        break;
                }

                // A crash means destroyed while the stored raw state is below 4. Stored 3 followed
                // by a failed ping (6) sets the flag; stored 4 followed by 6 leaves it unchanged.
                if (new_rough_status != ACTIVITY_destroyed) {
                    mIsClientActivityCrashed = false;
                } else if (mClientActiviyState < 4) {
                    // destroyed straight from a running state
                    mIsClientActivityCrashed = true;
                }

                // Stored before the comparison below, so the next call judges crashes against this
                // value.
                mClientActiviyState = current_status;

                // Receivers and logging see only changes of rough state, not repeated reports of
                // the same one.
                if (mClientActivityRoughState != new_rough_status) {
                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_status;

                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId + " change to " + new_rough_status);
                    for (int i = 0; i < mMessageReceivers.size(); ++i) {
                        mMessageReceivers.valueAt(i).OnLinkedActivityStatusChange(old_rough_status, new_rough_status);
                    }

                    logActivityStatus(old_rough_status, new_rough_status);
                }

                // if transcation is left, after the rough-status is stable, clear the quick shutdown
                if (mClientActiviyState < 4) {
                    // Recording a raw state below 4 ends any pending quick shutdown.
                    mUnderQuickShutdown = false;
                }

                // stop monitor thread since client has been crashed / closed
                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    // Also increments the token on later destroyed reports, which cancels a
                    // delayed check still waiting after a failed ping.
                    stopActivityMonitor();
                }

                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    if (mIsClientActivityCrashed) {
                        // A crash reaches the user log and mMessengerServer only when no quick
                        // shutdown was requested; a suppressed crash consumes the quick-shutdown
                        // flag instead.
                        if (!mUnderQuickShutdown) {
                            Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId + " Found crash");
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH, 0 /* value */, mApkVersionName /* scope */,
                                    mContentId /* context */, mMainContentId /* details */, true /* bForce */);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0 /* value */, "EMPTY" /* scope */,
                                    "EMPTY" /* context */, packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH), true /* bForce */);
                            mMessengerServer.OnClientCrashed(mIpcPairId);
                        } else {
                            mUnderQuickShutdown = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Commands are matched at index 0 and the rest of the string is parsed as JSON; malformed JSON
     * is logged and the message is dropped.
     */
    private void handleInternalMessage(final String cmd_str) {
        // For example, "getActStateResult{\"curState\":4}" yields status 4, which maps to paused.
        if (cmd_str.indexOf("getActStateResult") == 0) {
            // report activity state to process
            String params_str = cmd_str.substring("getActStateResult".length());
            int current_activity_state;

            try {
                JSONObject params_obj = new JSONObject(params_str);
                current_activity_state = params_obj.getInt("curState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }

            checkActivityStatusChange(current_activity_state);
        } else if (cmd_str.indexOf("reportActState") == 0) {
            // report activity state to process
            String params_str = cmd_str.substring("reportActState".length());
            int current_activity_state;

            try {
                JSONObject params_obj = new JSONObject(params_str);
                current_activity_state = params_obj.getInt("newState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }

            checkActivityStatusChange(current_activity_state);
        } else if (cmd_str.indexOf("setQuickShutdown") == 0) {
            // set quick shutdown, to suppress the crash report
            mUnderQuickShutdown = true;
        } else if (cmd_str.indexOf("reportStartTimeLogStatus") == 0) {
            // The client's reply to the getStartTimeLogStatus query that logActivityStatus sends
            // on a destroyed-to-active change. The start is logged at most once per start key, but
            // the living stamp is taken from startTime every time.
            String params_str = cmd_str.substring("reportStartTimeLogStatus".length());
            try {
                JSONObject params_obj = new JSONObject(params_str);
                long start_time = params_obj.getLong("startTime");
                boolean is_logged = params_obj.getBoolean("isLogged");

                // log start time only once
                if (!isStartTimeLogExisted()) {
                    Log.i(TAG, "handleInternalMessage(): log START tv_version=" + mApkVersionName + " main_content_id=" + mMainContentId + " content_id=" + mContentId);
                    if (is_logged) {
                        Log.w(TAG, "WARNING: relog the start time");
                    }

                    // Only schedules the start log; the key that blocks a second start log is
                    // written when the runnable fires 7 s later.
                    logContentStart(start_time);

                    // Acknowledges the start to the client even though the actual log is still
                    // pending.
                    Bundle report_start_time_logged = BuildIpcInternalBundle("notifyStartTimeBeLogged");
                    SendIpcMessage(report_start_time_logged);
                }

                // End and living-time durations are measured from this stamp against
                // elapsedRealtime.
                mContentStartTimeStamp = start_time;
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportStartTimeLogStatus JSON error");
                return;
            }
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + cmd_str);
        }
    }

    /**
     * Destroyed to active asks the client for its start-time status. Any change to destroyed with
     * a known stamp logs the end and resets the stamp to -1. A change to paused saves the living
     * time so far. Active reached from paused does nothing here.
     */
    private void logActivityStatus(int old_rough_state, int new_rough_state) {
        if (new_rough_state == ACTIVITY_active && old_rough_state == ACTIVITY_destroyed) {
            // check start time is logged or not
            Bundle get_start_time = BuildIpcInternalBundle(
                    "getStartTimeLogStatus");
            SendIpcMessage(get_start_time);
        } else if (new_rough_state == ACTIVITY_destroyed && mContentStartTimeStamp > 0) {
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
            Log.i(TAG, "logActivityStatus(): log END tv_version=" + mApkVersionName + " main_content_id=" + mMainContentId + " content_id=" + mContentId + " duration=" + time_elapsed);
            logContentEnd(time_elapsed);
            mContentStartTimeStamp = -1;
        } else if (new_rough_state == ACTIVITY_paused && mContentStartTimeStamp > 0) {
            // update content livingTick
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
            updateContentLivingTime(time_elapsed);
        }
    }

    /**
     * Returns a JSON object with the action id, content ids, version and process id, or the fixed
     * error object if building it throws.
     */
    private String packDebugInfo(final int log_id) {
        String result = "{\"ERROR\":true}";

        JSONObject obj = new JSONObject();
        try {
            // standard fields
            obj.put("Action", log_id);

            obj.put("MainContent", mMainContentId);
            obj.put("Content", mContentId);
            obj.put("Ver", mApkVersionName);
            obj.put("PID", android.os.Process.myPid());

            result = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "packDebugInfo(): JSON error");
        }

        return result;
    }

    /**
     * True once the delayed start log has written its key for the current version, until
     * logContentEnd or reportAllNoEndedLog removes it.
     */
    private boolean isStartTimeLogExisted() {
        return mSaveLogPerfs.contains(mLogStartTag + mApkVersionName);
    }

    /**
     * Restarting the 7000 ms timer means repeated calls within that window produce a single start
     * log, and that log carries the latest start time.
     */
    private void logContentStart(final long start_time) {
        mMainThreadhandler.removeCallbacks(mLogContentStartInternal);
        mMainThreadhandler.postDelayed(mLogContentStartInternal, 7000);

        mActivityStartTime = start_time;
    }

    // update content livingTick
    private void updateContentLivingTime(final long time_elapsed) {
        // Overwrites one value per content and version; reportAllNoEndedLog reads it as the
        // duration of a session that never ended.
        mSaveLogPerfs.edit().putLong(mLogLastPausedtTag + mApkVersionName, time_elapsed).commit();
    }

    /**
     * Cancels a start log still waiting out its 7 s. When the start key was never written, no end
     * is logged, and any living-time entry stays until reportAllNoEndedLog clears the file.
     */
    private void logContentEnd(final long time_elapsed) {
        mMainThreadhandler.removeCallbacks(mLogContentStartInternal);

        if (!isStartTimeLogExisted()) {
            Log.i(TAG, "logContentEnd(): start-log has not logged");
        } else {
            // The duration is sent in whole seconds: 65432 ms gives 65. Removing both keys
            // afterwards marks the session closed.
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, time_elapsed / 1000, mApkVersionName /* scope */,
                    mContentId /* context */, mMainContentId /* details */, true /* bForce */);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0 /* value */, "EMPTY" /* scope */,
                    "EMPTY" /* context */, packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END), true /* bForce */);

            SharedPreferences.Editor perfs_editor = mSaveLogPerfs.edit();
            perfs_editor.remove(mLogStartTag + mApkVersionName);
            perfs_editor.remove(mLogLastPausedtTag + mApkVersionName);
            perfs_editor.commit();
        }
    }

    /**
     * Needs no instance. For each start key that has a matching living-time key, it sends an end
     * log using the stored duration. It then clears every entry in the file, whether reported or
     * not.
     */
    public static void reportAllNoEndedLog(Context context) {
        SharedPreferences save_log_perfs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (save_log_perfs != null) {
            final Map<String, ?> records = save_log_perfs.getAll();
            for (final String records_name : records.keySet()) {
                if (records_name.indexOf("Start||") == 0) {
                    // Swapping the prefix gives the matching key, e.g. "Start||m||c||1.0" becomes
                    // "LastAlived||m||c||1.0".
                    String content_last_alive_token = "LastAlived||" + records_name.substring("Start||".length());
                    if (records.containsKey(content_last_alive_token)) {
                        // report this
                        String[] log_name_parts = content_last_alive_token.split("\\|\\|");
                        if (log_name_parts.length == 4) {
                            String debug_info_string;
                            try {
                                JSONObject obj = new JSONObject();

                                obj.put("Action", UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
                                obj.put("unexpectedEnd", true);

                                obj.put("MainContent", log_name_parts[1]);
                                obj.put("Content", log_name_parts[2]);
                                obj.put("Ver", log_name_parts[3]);
                                obj.put("PID", android.os.Process.myPid());

                                debug_info_string = obj.toString();
                            } catch (JSONException e) {
                                Log.e(TAG, "packDebugInfo(): JSON error");
                                debug_info_string = "{}";
                            }

                            Log.i(TAG, "reportAllNoEndedLog(): report mainContent=" + log_name_parts[1] + " time_elapsed(ms)=" + save_log_perfs.getLong(content_last_alive_token, 0));
                            // The stored duration is in milliseconds and is sent divided by 1000;
                            // a missing value reads as 0.
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                                    save_log_perfs.getLong(content_last_alive_token, 0) / 1000 /* time elapsed */,
                                    log_name_parts[3] /* apkVersion tag */, log_name_parts[2] /* content tag */,
                                    log_name_parts[1] /* main content tag */, true /* forceToServer */);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                                    0 /* value */,
                                    "EMPTY" /* scope */,
                                    "EMPTY" /* context */,
                                    debug_info_string,
                                    true /* forceToServer */);
                        } else {
                            Log.e(TAG, "reportAllNoEndedLog(): parts mismatch");
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0 /* value */, "EMPTY" /* scope */,
                                    "EMPTY" /* context */, "{\"ERROR\":\"reportAllNoEndedLog(): parts mismatch\"}", true /* bForce */);
                        }
                    }
                }
            }

            // clear all data we reported
            save_log_perfs.edit().clear().commit();
        } else {
            Log.e(TAG, "reportAllNoEndedLog(): perfs is null, and failed to created");
        }
    }
}
