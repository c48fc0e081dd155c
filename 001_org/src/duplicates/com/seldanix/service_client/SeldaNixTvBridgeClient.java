/*
 * Connects an app to a background service found by an intent action and prepares a bridge object
 * that the app's calls are forwarded to. The constructor registers the client in a per-process
 * map. A worker thread then loads local library info and schedules a bind on the main-thread
 * handler. When the service connects, a worker thread compares the local and remote dex versions
 * and copies the dex file one way or the other, restarting the service if needed. It then creates
 * the bridge proxy; a main-thread callback initialises the proxy once, starts it with the service
 * binder and runs the queued init callbacks. Most public methods just forward to the proxy and log
 * or return a default until it exists.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per content pair id; it owns the service connection, the rebind schedule and the
 * bridge proxy for its context.
 */
public class SeldaNixTvBridgeClient {
    public static final String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";

    private static final String TAG = "SeldaNixTvBridgeClient";

    /**
     * Transfer chunk size of 16384 bytes, used for both the upload and download loops.
     */
    static final int DATA_BLOCK = 1024 * 16;

    /**
     * Keyed by content_pair_id, so a second client built with the same id replaces the earlier
     * entry; getInstance searches this map by context rather than by key.
     */
    private static Map<String, SeldaNixTvBridgeClient> mSeldaNixTvBridgeClientInProcess = new HashMap<String, SeldaNixTvBridgeClient>();

    private LocalDexLibInfo mLocalDexLibInfo;

    private Activity    mActivity = null;
    private Application mApplication = null;

    private boolean     mIsActivty = false;
    /**
     * Becomes true only on the main thread after the proxy's SeldaNixTvBridge setup has run; it
     * guards endBridge, getLoadedBridgeProxy and the one-time setup in mStartBridgeCallback.
     */
    private boolean     mIsBridgeLoaded = false;
    /**
     * Serialises the worker thread that syncs the dex and starts the bridge with
     * disconnectFromService and endBridge, so the service cannot be unbound in the middle of a
     * sync.
     */
    private final Object mBridgeLocker = new Object();
    private SeldaNixTvBridgeProxy  mSeldaNixTvBridgeProxy = null;
    private WebViewProxy        mWebViewProxy = null;

    /**
     * Binder wrapper for the connected service; null means not connected. Reconnect logic and the
     * sync thread both test it before acting.
     */
    private ICastLinkerServiceProxy     mService = null;

    /**
     * Run once, in order, on the first bridge load and then cleared; the shown code never runs a
     * callback added after that point.
     */
    private List<Runnable> mClientOnInitedCallbacks = new ArrayList<Runnable>();
    /**
     * Gates every automatic rebind: the retry runnable, the disconnect handler and
     * killAndReconnectService all check it first.
     */
    private boolean mDoReconnectService = true;
    private boolean mDisableSdkAutoUpdate = false;
    private ControlPageSetting mControlPageSetting = null;

    private Intent mCastLinkerServiceIntent = null;
    private ServiceConnectionImpl mServiceConnectionImpl = new ServiceConnectionImpl();

    private class ServiceConnectionImpl implements ServiceConnection {
        /**
         * Runs on the main thread; the dex sync involves binder calls and file I/O, so it is
         * handed to a worker thread.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()'ed to " + name);
            mService = ICastLinkerServiceProxy.Stub.asInterface(service);
            syncDexFileAndStartBridge();
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()'ed to " + name);
            // mService is already null if this client dropped the connection itself
            // (disconnectFromService or killAndReconnectService), so those paths skip the teardown
            // and the rebind here.
            if (mService != null) {
                endBridge();
                mService = null;
                if (mDoReconnectService == true) {
                    // After an unexpected drop, a rebind is tried after 500 ms, as long as
                    // auto-reconnect is still enabled.
                    mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
                }
            }
        }
    };

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Rebind loop. It first removes any queued copy of itself, so only one attempt is ever
     * pending. Each run starts and binds the service, then reposts itself every 1000 ms until
     * mService becomes non-null or auto-reconnect is turned off.
     */
    private Runnable mBindToCastLinkerServer = new Runnable() {
        public void run() {
            mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
            if (mDoReconnectService == true && mService == null) {
                Log.d(TAG, "bindToCastLinkerServer()");
                mContext.startService(mCastLinkerServiceIntent);
                if(!mContext.bindService(mCastLinkerServiceIntent, mServiceConnectionImpl, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "Failed to bind to service");
                }
                // The first bind uses the action-only intent built in the constructor; from the
                // next retry on, the intent is pinned to the package returned by
                // getValidSeldaNixHall, if one is found.
                initServiceIntent(true);
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 1000);
            }

        }
    };

    private SeldaNixTvBridgeClient(
            Context ctx,
            boolean is_activty,
            String content_pair_id,
            ControlPageSetting control_page_setting,
            Runnable oninited_callback
    ) {
        // is_activty decides whether ctx is cast to Activity; the two factory methods below are
        // the only callers and pass the matching flag.
        Log.i(TAG, "content_pair_id=" + content_pair_id);
        mContentPairId = content_pair_id;
        mSeldaNixTvBridgeClientInProcess.put(content_pair_id, this);
        mIsActivty = is_activty;

        if (is_activty == true) {
            mActivity = (Activity) ctx;
            mApplication = mActivity.getApplication();
            // Only in activity mode: the lifecycle hook disconnects from the service when this
            // activity is destroyed.
            registerActivityLifecycleListener(mApplication);
        }

        mContext = ctx;
        mControlPageSetting = control_page_setting;
        mClientOnInitedCallbacks.add(oninited_callback);

        //文件MD5值的计算可能会阻塞主线程，在这里先计算一下
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The local info is cached before the first bind is posted, because syncDexFile
                // reads the mLocalDexLibInfo field directly and not through the lazy getter.
                getLocalDexLibInfo();
                initServiceIntent(false);
                // The first bind is delayed by 500 ms and sent through the main-thread handler,
                // like every later retry.
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
            }
        }).start();
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInActivity(
            Activity activity,
            String content_pair_id,
            ControlPageSetting control_page_setting,
            Runnable oninited_callback
    ) {
        return new SeldaNixTvBridgeClient(activity, true, content_pair_id, control_page_setting, oninited_callback);
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInService(
            Context ctx,
            String content_pair_id,
            ControlPageSetting control_page_setting,
            Runnable oninited_callback
    ) {
        return new SeldaNixTvBridgeClient(ctx, false, content_pair_id, control_page_setting, oninited_callback);
    }

    //绑定到一个service；默认为自动绑定模式，如果需要在指定的时机绑定，先调用本方法；
    //然后，在指定的时候调用manualConnectToService()进行绑定；
    public void disableAutoConnectToService() {
        // Only cancels a pending bind; an existing connection is kept until disconnectFromService
        // is called.
        mDoReconnectService = false;
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
    }

    //手动绑定到service，与disableAutoConnectToService()配合使用
    public void manualConnectToService() {
        // Runs the bind attempt at once on the calling thread; if mService is already set, the
        // runnable does nothing.
        mDoReconnectService = true;
        mBindToCastLinkerServer.run();
    }

    //与service解绑；在Activity中创建时，该Activity销毁时会自动解绑
    public void disconnectFromService() {
        mDoReconnectService = false;
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
        // Teardown happens under the bridge lock, so it waits for any running dex sync to finish.
        // It unbinds only when a connection exists, which makes repeated calls harmless.
        synchronized (mBridgeLocker) {
            if (mService != null) {
                endBridge();
                mService = null;
                mContext.unbindService(mServiceConnectionImpl);
            }
        }
    }

    /**
     * Before the proxy exists, the query methods return fixed defaults: false here, null from
     * createWebView and "UNKNOWN" from getPhoneDevName.
     */
    public boolean isPhoneConnected() {
        return mSeldaNixTvBridgeProxy == null ? false : mSeldaNixTvBridgeProxy.isPhoneConnected();
    }

    public WebViewProxy createWebView(Activity host_activity) {
        return mSeldaNixTvBridgeProxy == null ?
                null : mSeldaNixTvBridgeProxy.createWebView(host_activity);
    }

    /**
     * Only one web view is kept: the previous one is destroyed, with no callback, before a new one
     * is created on mActivity. In service mode mActivity is null, so creation is left to the proxy
     * with a null host.
     */
    public void showWebView(String url) {
        if (mSeldaNixTvBridgeProxy == null) {
            return;
        }
        if (mWebViewProxy != null) {
            Log.i(TAG, "WebView switched");
            mWebViewProxy.destroyView(null);
        }
        mWebViewProxy = createWebView(mActivity);
        if (mWebViewProxy != null) {
            mWebViewProxy.showView(url);
        }
        else {
            Log.e(TAG, "showWebView(): failed, maybe not available host activity");
        }
        return;
    }

    /**
     * The callback is passed to destroyView only when a view exists. If the proxy is not ready,
     * the method returns without touching mWebViewProxy.
     */
    public void destroyWebView(Runnable callback) {
        if (mSeldaNixTvBridgeProxy == null) {
            return;
        }
        if (mWebViewProxy != null) {
            mWebViewProxy.destroyView(callback);
        }
        mWebViewProxy = null;
        return;
    }

    public void addOnInitedCallback(Runnable callback) {
        mClientOnInitedCallbacks.add(callback);
    }

    public void addStringListener(StringListener listener) {
        // The single-argument form listens on the key "phoneBroadcast".
        addStringListener("phoneBroadcast", listener);
    }

    public void addStringListener(String listen_string, StringListener listener) {
        // A null key is rejected with the same "not ready" log as a missing proxy.
        if (mSeldaNixTvBridgeProxy == null || listen_string == null) {
            Log.e(TAG, "addStringListener(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.addStringListener(listen_string, listener);
        }
    }

    public void setSensorListener(SensorListener listener) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setSensorListener(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.setSensorListener(listener);
        }
    }

    public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.setForceCloseActivityEventListener(listener);
        }
    }

    public void addPhoneConnectListener(PhoneConnectListener listener) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "addPhoneConnectListener(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.addPhoneConnectListener(listener);
        }
    }

    public void sendStringToPhone(String message) {
        // The single-argument form sends to the target "tvBroadcast".
        sendStringToPhone("tvBroadcast", message);
    }

    public void sendStringToPhone(String target_name, String message) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "sendStringToPhone(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.sendStringToPhone(target_name, message);
        }
    }

    public void setKeyboardEventFlag(boolean enable) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setKeyboardEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.setKeyboardEventFlag(enable);
        }
    }

    public void setTouchEventFlag(boolean enable) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "setTouchEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        }
        else {
            mSeldaNixTvBridgeProxy.setTouchEventFlag(enable);
        }
    }

    public void notifyActivityStateChange(int new_state) {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
        }
    }

    public String getPhoneDevName() {
        return mSeldaNixTvBridgeProxy == null ? "UNKNOWN" : mSeldaNixTvBridgeProxy.getPhoneDevName();
    }

    public void setActivityReadyStatusDelayed() {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.setActivityReadyStatusDelayed();
        }
    }

    public void notifyActivityReady() {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.notifyActivityReady();
        }
    }

    public void indicateActivitySwitching() {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateActivitySwitching();
        }
    }

    public void indicateActivityShutDownWithoutCrash() {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateActivityShutDownWithoutCrash();
        }
    }

    /**
     * The new setting is kept only if the proxy exists. Otherwise the constructor's setting stays
     * in place and is what the first bridge load uses.
     */
    public void changeControlPage(ControlPageSetting page_setting) {
        if (mSeldaNixTvBridgeProxy != null) {
            mControlPageSetting = page_setting;
            mSeldaNixTvBridgeProxy.changeControlPage(page_setting);
        }
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
        }
    }

    //显示手机端控制器介绍
    public void showPhoneIntroduce() {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "showPhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.showPhoneIntroduce();
    }

    //隐藏手机端控制器介绍
    public void hidePhoneIntroduce() {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "hidePhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.hidePhoneIntroduce();
    }

    public static interface DownloadStatusListener {
        public void onProgressUpdate(double percent);
        public void onFailed(int error_code);
        public void onFinished();
    }

    /**
     * Packs the options into one JSON string for the proxy. For example, a null move_to_folder
     * with speed 200 and 3 threads gives keys download_url, suggest_file_name,
     * speed_limit_kbs=200, thread_max=3 and move_to_folder="NO_MOVE". renew is passed separately.
     */
    public void downloadFile(String download_url,
                             String suggest_file_name,
                             String move_to_folder,
                             DownloadStatusListener listener,
                             int speed_limit_kbs,
                             int thread_max,
                             boolean renew) {

        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "downloadFile(): SeldaNixTvBridgeProxy is not ready yet");
            return;
        }

        String setting_str;
        try {
            JSONObject setting_json = new JSONObject();
            setting_json.put("download_url", download_url);
            setting_json.put("suggest_file_name", suggest_file_name);
            setting_json.put("speed_limit_kbs", speed_limit_kbs);
            setting_json.put("thread_max", thread_max);
            if (move_to_folder != null) {
                setting_json.put("move_to_folder", move_to_folder);
            }
            else {
                setting_json.put("move_to_folder", "NO_MOVE");
            }
            setting_str = setting_json.toString();
        }
        catch (JSONException e) {
            Log.e(TAG, "downloadFile(): JSON error");
            return;
        }

        mSeldaNixTvBridgeProxy.downloadFile(setting_str, listener, renew);
    }

    //下载apk文件并安装的辅助函数；
    //也可以直接调用downloadFile，再在DownloadStatusListener的onFinished函数中自行安装；
    public void installWebFile(String download_url,
                               String apk_file_name,
                               int speed_limit_kbs,
                               int thread_max,
                               boolean renew) {

        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "installWebFile(): SeldaNixTvBridgeProxy is not ready yet");
            return;
        }

        // Same JSON as downloadFile but without move_to_folder; apk_file_name goes under the
        // suggest_file_name key.
        String settings_str;
        try {
            JSONObject setting_json = new JSONObject();
            setting_json.put("download_url", download_url);
            setting_json.put("suggest_file_name", apk_file_name);
            setting_json.put("speed_limit_kbs", speed_limit_kbs);
            setting_json.put("thread_max", thread_max);
            settings_str = setting_json.toString();
        }
        catch (JSONException e) {
            Log.e(TAG, "installWebFile(): JSON error");
            return;
        }

        mSeldaNixTvBridgeProxy.installWebFile(settings_str, renew);
    }

    //获得本地dex库信息(JSON)
    public String getLibInfo() {
        return getLocalDexLibInfo().getLibInfoJson();
    }

    /**
     * Synchronized lazy creation, because the constructor's worker thread and public callers such
     * as getLibInfo may both reach it first.
     */
    private synchronized LocalDexLibInfo getLocalDexLibInfo() {
        if (mLocalDexLibInfo == null) {
            mLocalDexLibInfo = new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_CLIENT);
        }
        return mLocalDexLibInfo;
    }

    //获得当前dex库的版本名称
    public String getServiceVerName() {
        String lib_info_string = getLocalDexLibInfo().getLibInfoJson();
        String ver_name = "0.0.0.0";
        try {
            JSONObject lib_info_json = new JSONObject(lib_info_string);
            ver_name = lib_info_json.getString("VersionName");
        } catch (JSONException e) {
            Log.e(TAG, "getServiceVerName(): JSON error");
        }

        return ver_name;
    }

    //启用多屏
    public void enableMultiPlayers(final String game_name,
            final String client_url,
            String json_params) {
        if (mSeldaNixTvBridgeProxy == null) {
            Log.e(TAG, "enableMultiPlayers(): SeldaNixTvBridgeProxy is not ready yet");
            return;
        }

        if (client_url == null || game_name == null) {
            Log.e(TAG, "enableMultiPlayers(): client_url is NULL, game_name is NULL");
            return;
        }

        // A null parameter string becomes an empty JSON object, so the proxy always receives valid
        // JSON.
        if (json_params == null) {
            json_params = "{}";
        }

        mSeldaNixTvBridgeProxy.enableMultiPlayers(game_name, client_url, json_params);
    }

    //关闭多屏
    public void disableMultiPlayers() {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.disableMultiPlayers();
        }
        else {
            Log.w(TAG, "disableMultiPlayers(): mSeldaNixTvBridgeProxy is not ready");
        }
    }

    //获取与ctx对应的已创建实例
    public static SeldaNixTvBridgeClient getInstance(Context ctx) {
        // A linear scan that compares contexts by identity; it returns null if no client was
        // created with this exact context object.
        return getSeldaNixTvBridgeClientHasSameContext(ctx);
    }

    //获取已完成加载的QCastTvBridgeProxy实例，示例没有加载，返回null
    public SeldaNixTvBridgeProxy getLoadedBridgeProxy() {
        // Returns non-null only after the one-time setup in mStartBridgeCallback has finished, not
        // merely once the proxy object exists.
        return mSeldaNixTvBridgeProxy == null || mIsBridgeLoaded == false ? null : mSeldaNixTvBridgeProxy;
    }

    public void disableSdkAutoUpdate() {
        // Read only during the first bridge load, so calling this after the bridge has loaded has
        // no effect through this class.
        mDisableSdkAutoUpdate = true;
    }

    private void initServiceIntent(boolean use_best_service) {
        // Rebuilt on every call, so a bind with use_best_service false carries only the action and
        // no package.
        mCastLinkerServiceIntent = new Intent("seldanix.service.Link_service");
        if (use_best_service == true) {
            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
            if (best_service_container != null) {
                Log.d(TAG, "initServiceIntent(): change intent to" +
                        best_service_container.packageName);
                mCastLinkerServiceIntent.setPackage(best_service_container.packageName);
            }
        }
    }

    /**
     * Runs on a worker thread under the bridge lock. mService is checked again there, because a
     * disconnect may have cleared it between the connect callback and this thread getting the
     * lock.
     */
    private void syncDexFileAndStartBridge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mBridgeLocker) {
                    if ((mService != null) && syncDexFile() == true) {
                        startBridge();
                    }
                }
            }
        }).start();
    }

    //同步dex文件并返回是否可以使用
    private boolean syncDexFile() {
        String package_name = null;
        try {
            String client_json_str = mLocalDexLibInfo.getLibInfoJson();
            String service_json_str = mService.getDynamicLibraryFileInfo();
            boolean need_kill_service = false;

            Log.i(TAG, "syncDexFile(): local lib dex info=" + client_json_str);
            Log.i(TAG, "syncDexFile(): remote lib dex info=" + service_json_str);

            // If either JSON fails to parse, the version codes stay 0 and the MD5s stay "0". Equal
            // defaults then take the matching-version branch.
            int client_vercode = 0, service_vercode = 0;
            String client_md5 = "0", service_md5 = "0";
            try {
                JSONObject client_info_json = new JSONObject(client_json_str);
                JSONObject service_info_json = new JSONObject(service_json_str);

                client_vercode = Integer.parseInt(client_info_json.getString("VersionCode"));
                service_vercode = Integer.parseInt(service_info_json.getString("VersionCode"));
                client_md5 = client_info_json.getString("LibFileMD5");
                service_md5 = service_info_json.getString("LibFileMD5");
                if (service_info_json.has("PacakgeName")) {
                    package_name = service_info_json.getString("PacakgeName");
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "syncDexFile(): JSON error");
            }

            // When the versions match, or the market code is 999, nothing is copied. Only the
            // package check runs, and an MD5 mismatch is logged but not acted on.
            if (client_vercode == service_vercode || CurrentAppVersion.getMarketCode(mContext) == 999) {
                ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
                if (best_service_container != null &&
                        (package_name == null ||
                                !package_name.equals(best_service_container.packageName))) {
                    Log.i(TAG, "syncDexFile(): Not the best service when vercode match");
                    need_kill_service = true;
                }
                else if (client_md5.equals(service_md5) != true) {
                    Log.e(TAG, "syncDexFile(): version code is same but MD5 is different, may connect with debug service");
                }
            } else {
                boolean copyClientToService = false;
                // The direction depends on whether each side is a debug build (code 5000 or more).
                // Client 4200 vs service 4100: both release, so the client copy is pushed. Client
                // 5001 vs service 4100: only the client is debug, so the service copy is pulled.
                // Client 4100 vs service 5001: only the service is debug, so the client copy is
                // pushed.
                if (!isNotDebugVersion(client_vercode) && !isNotDebugVersion(service_vercode)) {
                    copyClientToService = (client_vercode > service_vercode);
                } else if (!isNotDebugVersion(client_vercode)) {
                    copyClientToService = false;
                } else if (!isNotDebugVersion(service_vercode)) {
                    copyClientToService = true;
                } else {
                    copyClientToService = (client_vercode > service_vercode);
                }
                if (copyClientToService == true) {
                    Log.i(TAG, "syncDexFile(): copyDexFileToService");
                    copyDexFileToService(client_md5);
                    // If the service has already loaded its old library, pushing a new file is not
                    // enough, so the service is killed and rebound.
                    if (mService.isDynamicLibraryLoaded() == true) {
                        need_kill_service = true;
                    }
                }
                else {
                    Log.i(TAG, "syncDexFile(): copyDexFileFromService");
                    copyDexFileFromService(service_md5);
                    // The cached info is replaced with the service's JSON only if the pulled
                    // file's MD5 matches; otherwise the old info and file are kept.
                    if (MathProxy.getFileMd5(mLocalDexLibInfo.getLibPath()).equals(service_md5)) {
                        mLocalDexLibInfo.overrideLibInfo(service_json_str);
                    }
                    if (mSeldaNixTvBridgeProxy != null) {
                        Log.e(TAG, "syncDexFile(): Oh my god, loaded dex is changed, need to restart activity, but how?...");
                    }
                }
            }

            if (need_kill_service == true) {

                killAndReconnectService();
                return false;
            }
            // Reached only when no kill is needed, so the service loads the library that is now
            // agreed on.
            mService.loadLibrary();
        }
        catch (RemoteException e) {
            Log.e(TAG, "syncDexFile(): RemoteException");
        }

        // This package check also runs after a RemoteException. A service JSON without the package
        // key leaves package_name null, and that alone forces a kill whenever a preferred
        // container exists.
        boolean ret = true;
        ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
        if (best_service_container != null &&
                (package_name == null ||
                        !package_name.equals(best_service_container.packageName))) {
            killAndReconnectService();
            ret = false;
        }
        return ret;
    }

    /**
     * Called with the bridge lock held. The proxy is created once and receives
     * mStartBridgeCallback. On a later reconnect, with the bridge already loaded, the callback is
     * posted here to hand the new binder to the existing proxy.
     */
    private void startBridge() {
        try {
            mService.loadLibrary();
        }
        catch (RemoteException e) {
            Log.e(TAG, "startBridge(): loadLibrary failed", e);
        }
        if (mSeldaNixTvBridgeProxy == null) {
            mSeldaNixTvBridgeProxy = new SeldaNixTvBridgeProxy(mContext, mLocalDexLibInfo, mContentPairId,
                    mStartBridgeCallback);
        }
        if (mIsBridgeLoaded == true) {
            mMainThreadHandler.post(mStartBridgeCallback);
        }
    }

    /**
     * Runs on the main thread. The first run performs the one-time setup and the init callbacks;
     * every run restarts the proxy with the current service binder.
     */
    private Runnable mStartBridgeCallback = new Runnable() {
        @Override
        public void run() {
            boolean is_first_loaded = false;
            // The empty lock section waits until any worker thread holding mBridgeLocker, such as
            // the one that posted this callback, has left it.
            synchronized (mBridgeLocker) {
                Log.i(TAG, "mSeldaNixTvBridgeProxy ready...");
            }
            if (mIsBridgeLoaded == false) {
                // Activity mode passes the application and the activity; service mode passes only
                // the context. Both pass the current control page setting.
                if (mIsActivty == true) {
                    // Activity
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mApplication, mActivity,
                            mContentPairId,
                            mControlPageSetting);
                }
                else {
                    // Service
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mContext,
                            mContentPairId,
                            mControlPageSetting);
                }

                if (mDisableSdkAutoUpdate == true) {
                    mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
                }

                mIsBridgeLoaded = true;
                CastLinkerReceiverPin.registerAllReceiverPins(SeldaNixTvBridgeClient.this);
                ImeReceiverPin.getInstance(mContext);
                is_first_loaded = true;
            }
            // The service may have dropped before this callback ran, in which case only the setup
            // above takes place.
            if (mService != null) {
                try {
                    mSeldaNixTvBridgeProxy.startBridge(mService.getICastLinkerService());
                    mSeldaNixTvBridgeProxy.setMainServiceBridge(new MainServiceBridge(mService));
                }
                catch (RemoteException e) {
                    Log.e(TAG, "StartBridgeCallback(): RemoteException");
                }
            }
            if (is_first_loaded) {
                // The callbacks run after startBridge, so they see a started bridge, and the list
                // is cleared so they never run twice.
                for (int i = 0; i < mClientOnInitedCallbacks.size(); i++) {
                    mClientOnInitedCallbacks.get(i).run();
                }
                mClientOnInitedCallbacks.clear();
            }
        }
    };

    /**
     * Takes the bridge lock so teardown does not overlap a sync. If the bridge was never loaded,
     * there is nothing to end.
     */
    private void endBridge() {
        synchronized (mBridgeLocker) {
            if (mIsBridgeLoaded == true) {
                mSeldaNixTvBridgeProxy.endBridge();
            }
        }
    }

    private static SeldaNixTvBridgeClient getSeldaNixTvBridgeClientHasSameContext(Context ctx) {
        SeldaNixTvBridgeClient client;
        // Iterates over a copy of the keys and looks each one up again, skipping entries that have
        // become null.
        Object[] keys_list = mSeldaNixTvBridgeClientInProcess.keySet().toArray();

        for (int i = 0; i < keys_list.length; i++) {
            client = mSeldaNixTvBridgeClientInProcess.get(keys_list[i]);
            if (client != null && client.mContext == ctx) {
                return client;
            }
        }
        return null;
    }

    /**
     * Uploads the local dex to the service's "_new" path in 16 KiB chunks, then asks the service
     * to swap it in using the local MD5.
     */
    private void copyDexFileToService(String local_dex_md5) {
        String remote_file_token = null;
        File file = new File(mLocalDexLibInfo.getLibPath());
        FileInputStream input_stream = null;

        try {
            remote_file_token = mService.openRemoteFile("/dex/seldanix_sdk_core_server.dex_new");
            input_stream = new FileInputStream(file);
            int len;
            boolean end = false;
            byte[] b = new byte[DATA_BLOCK];
            int readbytes;
            while (end == false) {
                // Each chunk is filled completely unless the stream ends first. A 40000-byte file
                // is sent as 16384, 16384 and 7232 bytes; a file of exactly 32768 bytes ends with
                // a zero-length chunk.
                for (readbytes = 0; readbytes < DATA_BLOCK; ) {
                    len = input_stream.read(b, readbytes, DATA_BLOCK - readbytes);
                    if (len == -1) {
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                mService.transFileData(remote_file_token, b, 0, readbytes);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "copyDexFileToService: IO error ");
        }
        catch (Exception e) {
            Log.e(TAG, "copyDexFileToService: lang error ");
        }
        finally {
            // The remote token and the local stream are closed separately, so a failure closing
            // one does not stop the other.
            if (remote_file_token != null) {
                try {
                    mService.closeRemoteFile(remote_file_token);
                }
                catch (RemoteException e) {
                    Log.e(TAG, "copyDexFileToService: closeRemoteFile RemoteException");
                }
            }
            if (input_stream != null) {
                try {
                    input_stream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "copyDexFileToService: IO error when close input stream");
                }
            }
        }

        try {
            mService.swapDexFile(local_dex_md5);
        }
        catch (RemoteException e) {
            Log.e(TAG, "copyDexFileToService: swapDexFile RemoteException");
        }
    }

    /**
     * Downloads the service's dex into a sibling "_new" file in 16 KiB chunks, stopping when
     * readFileData returns -1.
     */
    private void copyDexFileFromService(String remote_dex_md5) {
        String remote_file_token = null;
        boolean end = false;
        File file = new File(mLocalDexLibInfo.getLibPath() + "_new");
        FileOutputStream output_stream = null;

        try {
            remote_file_token = mService.openRemoteFile("/dex/seldanix_sdk_core_server.dex");
            output_stream = new FileOutputStream(file);

            int len = 0;
            byte[] b = new byte[DATA_BLOCK];
            int readbytes;

            while (end == false) {
                for (readbytes = 0; readbytes < DATA_BLOCK; ) {
                    // Each buffer is filled from offset readbytes, so a short read is completed by
                    // later reads before the chunk is written.
                    len = mService.readFileData(remote_file_token, b, readbytes, DATA_BLOCK - readbytes);
                    if (len == -1) {
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                output_stream.write(b, 0, readbytes);
            }
            output_stream.flush();
        }
        catch (IOException e) {
            Log.e(TAG, "copyDexFileFromService: IO error ");
        }
        catch (Exception e) {
            Log.e(TAG, "copyDexFileFromService: lang error ");
        }
        finally {
            if (remote_file_token != null) {
                try {
                    mService.closeRemoteFile(remote_file_token);
                }
                catch (RemoteException e) {
                    Log.e(TAG, "copyDexFileFromService: RemoteException");
                }
            }
            if (output_stream != null) {
                try {
                    output_stream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "copyDexFileFromService: IO error when close output stream");
                }
            }
        }

        String new_dex_md5 = MathProxy.getFileMd5(mLocalDexLibInfo.getLibPath() + "_new");
        // The old file is replaced only when the downloaded copy's MD5 matches the value the
        // service reported; otherwise the old dex stays in use and the "_new" file is left on
        // disk.
        if (new_dex_md5.equals(remote_dex_md5)) {
            File old_dex_file = new File(mLocalDexLibInfo.getLibPath());
            old_dex_file.delete();
            file.renameTo(old_dex_file);
        }
        else {
            Log.e(TAG, "copyDexFileFromService(): not swapped");
        }
    }

    /**
     * Only destruction matters here. Other callbacks are empty and other activities are ignored,
     * so the client disconnects exactly when its own activity goes away.
     */
    private void registerActivityLifecycleListener(Application application) {
        Log.d(TAG, "initialize");
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (mActivity != activity) {
                            Log.i(TAG, "onActivityDestroyed(): other activity");
                            return;
                        }
                        Log.d(TAG, "onActivityDestroyed activity=" + activity
                                + " do disconnect from service");
                        // The callback unregisters itself before disconnecting, so it cannot run
                        // again for this client.
                        mApplication.unregisterActivityLifecycleCallbacks(this);
                        disconnectFromService();
                    }

                }
        );
    }

    /**
     * Called from the sync worker while it holds the lock. Clearing mService here means the later
     * onServiceDisconnected takes no action, and the rebind is scheduled after 500 ms instead.
     */
    private void killAndReconnectService() {
        try {
            mService.killService();
        }
        catch (RemoteException e) {
            Log.e(TAG, "syncDexFile(): killService RemoteException");
        }
        mContext.unbindService(mServiceConnectionImpl);
        mService = null;
        if (mDoReconnectService == true) {
            mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
        }
    }

    private Context mContext;

    /**
     * Codes below 5000 count as release builds and codes of 5000 or more as debug builds. For
     * example, 4999 is release and 5000 is debug.
     */
    private boolean isNotDebugVersion(int ver_code) {
        return ver_code < 5000;
    }

    private String mContentPairId;

    /**
     * A control page URL plus a JSON map of string settings. The no-argument form uses
     * NO_CONTROL_PAGE, and setUrl also records version_name under "VersionName".
     */
    public static class ControlPageSetting {

        String control_page_url_;
        JSONObject setting_storage_ = new JSONObject();

        public ControlPageSetting() {
            control_page_url_ = NO_CONTROL_PAGE;
        }

        public ControlPageSetting(String control_page_url, String version_name) {
            setUrl(control_page_url, version_name);
        }

        public void setUrl(String control_page_url, String version_name) {
            control_page_url_ = control_page_url;
            addSettingValue("VersionName", version_name);
        }

        public String getUrl() {
            return control_page_url_;
        }

        public void addSettingValue(String key_name, String value) {
            // A null key or value is ignored, so a null version_name passed to setUrl leaves any
            // earlier VersionName in place.
            if (key_name == null || value == null) {
                return;
            }
            try {
                setting_storage_.put(key_name, value);
            }
            catch (JSONException e) {
                Log.e(TAG, "SetValue(): JSON error, key_name=" + key_name + " value=" + value);
            }
        }

        public JSONObject getConfig() {
            // Returns the live JSON object itself, so changes made by the caller show up in this
            // setting.
            return setting_storage_;
        }
    }

    /**
     * Called with a key and its string value for keys registered through addStringListener.
     */
    public static interface StringListener {
        public void onStringEvent(String key, String value);
    }

    public static interface SensorListener {
        public void onSensorEvent(int sensorType, long timestamp, float[] values);
    }

    /**
     * Connection events for the phone side, registered through addPhoneConnectListener.
     */
    public static interface PhoneConnectListener {
        public void onConnected();
        public void onDisconnect();
    }

    /**
     * Set through setForceCloseActivityEventListener; the boolean result is returned to the proxy
     * that invokes it.
     */
    public static interface ForceCloseActivityEventListener {
        public boolean onForceCloseActivity();
    }
}
