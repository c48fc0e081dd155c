/*
 * Hosts a full-screen Chromium content shell as a TV receiver and groups its features into named
 * helpers, each holding modules keyed by class name. The startup hooks build it in stages:
 * loadEarly sets up the root layout and BaseHelper, onLibraryLoaded adds the content view and the
 * remaining helpers, finishInitialization navigates home and arms a reload watchdog, and
 * onHomepageReady cancels that watchdog and closes the splash screen. Helpers receive their
 * lifecycle callbacks in registration order. Exit either finishes at once and ends the process 1.5
 * s later, or schedules a 3 s background shutdown that a later onResume cancels through a shared
 * token.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.base.PageUpdater;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.android.live.R;
import com.seldanix.service_client.ReadXmlSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.chromium.base.CommandLine;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.ChildProcessConnectionImpl;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell_apk.ContentShellActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvMainActivity extends ContentShellActivity {

    private static final String TAG = "TvMainActivity";

    /**
     * Read from SystemClock.elapsedRealtime; used both for the execute-time log and for the
     * session length sent with the exit log.
     */
    private long mActivityStartTime; // ms

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter for background shutdowns; onResume and each prepareToExit(false)
     * increment it, and a pending shutdown runs only if the value it captured still matches.
     * Example: the exit path sets it to 5 and captures 5, then onResume within 3 s makes it 6, so
     * the runnable sees 5 != 6 and does nothing.
     */
    int mTimeoutShutDownToken = 0;
    /**
     * Set by keepAliveWhenPaused; while true, onStop and onSaveInstanceState skip scheduling the
     * background exit.
     */
    boolean mNeedKeepAlive = false;
    /**
     * Read by finishAll to decide whether to finish the activity and notify the launcher control
     * manager; a manual exit forces it true.
     */
    boolean mRemoveFromActivityStackWhenClose = false;

    FrameLayout mRootLayout = null;

    private boolean mIsActivityReadyToUse = false;
    /**
     * Starts true so isActivityPaused reports paused until the first onResume.
     */
    private boolean mActivityIsPaused = true;

    private KeyboardDispatcher mKeyboardDispatcher;
    private TouchDispatcher mTouchDispatcher;

    /**
     * Pending homepage-reload watchdog; non-null only while it is scheduled, and onHomepageReady
     * removes and clears it.
     */
    private Runnable mReloadRunnable = null;

    /**
     * Name-based lookup of helpers; the list below holds the same helpers in registration order,
     * which drives both callback order and the quickGet search order.
     */
    public HashMap<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
    public ArrayList<ModulesHelper> mMoudleHelperListInOrder = new ArrayList<ModulesHelper>();
    public UserInput mUserInput = new UserInput();

    /**
     * Cache for quickGet keyed by class name; only successful lookups are stored, so a missing
     * module is searched for again on every call.
     */
    private HashMap<String, Object> mModuleQuickGetMap = new HashMap<String, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivityStartTime = SystemClock.elapsedRealtime();
        Log.i("StartUpTimeStamp", "TvMainActivity::onCreate() refactored timestamp(msec) "+mActivityStartTime);
        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onCreate()", 0.0);

        // If a launcher control manager is registered, posts command 4004 with the splash prompts
        // from resources, an estimated_time of 10.0 and a spare_msec_range of 5000 to 10000; a
        // JSON failure only skips the post.
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr
                .getProcessor();
        if (ctrlmgr_processor != null) {
            JSONObject splashscreen_status = new JSONObject();
            String[] stringArray = that.getResources().getStringArray(R.array.splashscreen_status_launching_logicmodule);
            try {
                splashscreen_status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(stringArray));
                splashscreen_status.put("estimated_time", 10.0);
                splashscreen_status.put("spare_msec_range", ControlManagerProcessor.convArrayToJSONArray(new Integer[] {5000, 10000}));
                ctrlmgr_processor.postCommand(4004, splashscreen_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Lets SeldaNixPackageInfo resolve this app's package info through the activity's own
        // getPackageInfo.
        SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
            @Override
            public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
                return TvMainActivity.this.getPackageInfo(context);
            }
        });
        // Reset before super.onCreate; onResume, onPause and onStop branch on this flag to decide
        // whether browser modules exist to register or stop.
        mSkipLaunchBrowser = false;
        // Fullscreen is requested before super.onCreate so the window already has the flag when
        // the base activity builds its content.
        that.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Gives every helper registered so far its onBrowserStarting callback, in list order.
        for(int i=0;i<mMoudleHelperListInOrder.size();i++) {
            Log.i(TAG, "onCreate(): onBrowserStarting class=" + mMoudleHelperListInOrder.get(i));
            mMoudleHelperListInOrder.get(i).onBrowserStarting();
        }

        SeldaNixCoreCtrlMgr.setProcessor(new SeldaNixCoreCtrlMgrProcessor());

        Log.e(TAG,"onCreate(): diff-update token ================================================== 20150916");
    }

    @Override
    public void onResume() {
        Log.i("TvMainActivity", "onResume");
        super.onResume();
        MobclickAgent.onResume(that);
        mActivityIsPaused = false;
        // Invalidates any background shutdown scheduled by onStop or onSaveInstanceState, so
        // returning within 3 s keeps the app running.
        mTimeoutShutDownToken++;

        if (!mSkipLaunchBrowser) {
            // The AdotHelper module may be absent, so it is checked in ThirdPartyHelper before
            // quickGet; onPause unregisters under the same conditions, keeping register and
            // unregister paired.
            if (hasModule("ThirdPartyHelper", AdotHelper.class)) {
                quickGet(AdotHelper.class).registerStatusReceiver();
            }

            NetworkStatusUi newwork_status_ui = getModule("UiHelper", NetworkStatusUi.class);
            if (newwork_status_ui != null) {
                newwork_status_ui.registerStatusReceiver();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i("TvMainActivity", "onPause");
        mActivityIsPaused = true;
        if (mSkipLaunchBrowser) {
            super.onPause();
            MobclickAgent.onPause(that);
        } else {
            // Receivers are unregistered before super.onPause, mirroring their registration after
            // super.onResume.
            if (hasModule("ThirdPartyHelper", AdotHelper.class)) {
                quickGet(AdotHelper.class).unregisterStatusReceiver();
            }

            NetworkStatusUi newwork_status_ui = getModule("UiHelper", NetworkStatusUi.class);
            if (newwork_status_ui != null) {
                newwork_status_ui.unregisterStatusReceiver();
            }
            super.onPause();
            MobclickAgent.onPause(that);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("TvMainActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Unless keepAliveWhenPaused was called, a save of state while exitInBackground holds
        // (default true) schedules the 3 s background exit.
        if (!mNeedKeepAlive) {
            mNeedKeepAlive = false;
            if (exitInBackground()) {
                prepareToExit(false);
            }
        }
    }

    @Override
    public void onStop() {
        Log.i("TvMainActivity", "onStop");
        if (mSkipLaunchBrowser) {
            super.onStop();
        } else {
            // The embedded HTTP server is stopped on every stop when the browser was launched;
            // onStop and onSaveInstanceState may both call prepareToExit(false), but each call
            // bumps the token, so only the last scheduled runnable matches and sends the exit log.
            HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
            if (http_server != null) {
                http_server.stopHttpServer();
            }
            super.onStop();

            closeSplashScreen();

            if (!mNeedKeepAlive && exitInBackground()) {
                prepareToExit(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TvMainActivity", "onDestroy()");
        super.onDestroy();

        // The process is killed right after the base teardown, so no static state survives into
        // the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void loadEarly() {
        // When mFrom is non-zero, the dex path and content library path come from the launching
        // intent and are handed to the child-process and library loaders; a missing dex path is
        // only logged and passed on as null.
        if (mFrom != 0) {
            Intent intent = that.getIntent();
            String apkpath = intent.getStringExtra("extra.dex.path");
            if (apkpath == null) {
                Log.e("TvMainActivity", "get extra data [extra.dex.path] from Intent failed.");
            }
            String content_lib_path = null;
            try {
                content_lib_path = intent.getStringExtra("extra.content.solib.path");
            } catch (Error err) {
                Log.e("TvMainActivity", "get extra data [extra.content.solib.path] from Intent failed.");
            }
            ChildProcessConnectionImpl.usePluginProxyService(apkpath, content_lib_path);
            LibraryLoader.setContentShellLibraryPath(content_lib_path);
        }

        // The inflated main_activity layout fills a RootFrameLayout that becomes the content view;
        // onLibraryLoaded later looks up content_view_container inside it.
        mRootLayout = new RootFrameLayout(that);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final FrameLayout main_activity_layout = (FrameLayout) inflater.inflate(R.layout.main_activity, null);
        mRootLayout.addView(main_activity_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRootLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        // BaseHelper is registered first so it sits at index 0 and receives every callback before
        // the helpers added in initialHelpers.
        mModulesHelperMap.put("BaseHelper", new BaseHelper(this));
        mMoudleHelperListInOrder.add(getHelper("BaseHelper"));

        BrowserHelper.loadEarly(that);
        UiHelper.loadEarly(this);
        ThirdPartyHelper.loadEarly(this);

    }

    @Override
    protected void onLibraryLoaded() {

        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onLibraryLoaded()", 0.0);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Relies on loadEarly having set the main_activity layout, since content_view_container is
        // part of it; the content view is attached before the remaining helpers are created.
        final FrameLayout content_view_container = (FrameLayout) findViewById(R.id.content_view_container);
        final FrameLayout content_whole_layout = (FrameLayout) inflater.inflate(R.layout.content_view, null);
        content_view_container.addView(content_whole_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        initialHelpers();
    }

    @Override
    protected void finishInitialization(Bundle savedInstanceState) {
        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::finishInitialization()", 0.0);
        Log.i("StartUpTimeStamp", "TvMainActivity::finishInitialization() timestamp(msec) "+SystemClock.elapsedRealtime());
            // Blocks the calling thread once for 500 ms if the bootup homepage update is
            // unfinished, and does not check again afterwards.
            if (!getModule("BrowserHelper", PageUpdater.class).isBootupUpdatingDone()) {
                Log.i(TAG, "finishInitialization(): wait for homepage updating for 500ms");
                SystemClock.sleep(500);
            }

            Log.i(TAG, "finishInitialization(): command line=" + CommandLine.getInstance().getNativeCommandLineString());
        // Every registered helper, BaseHelper first, gets onBrowserReady before navigation starts.
        for(int i=0;i<mMoudleHelperListInOrder.size();i++) {
            Log.i(TAG, "finishInitialization(): onBrowserReady class=" + mMoudleHelperListInOrder.get(i));
            mMoudleHelperListInOrder.get(i).onBrowserReady();
        }

            // Navigation waits until the system JS has been extracted.
            SystemJsDelegate.waitSystemJsExtracted();

            try {
                // An extra.homepage.url in the intent overrides the home page; an Error from the
                // intent read is caught and only logged.
                String homepage = that.getIntent().getStringExtra("extra.homepage.url");
                if (homepage != null) {
                    getModule("BrowserHelper", BrowserNavigationDelegate.class).setHomePageUrl(homepage);
                }
            } catch (Error err){
                Log.e(TAG, "Your launcher is too old");
            }

            getModule("BrowserHelper", BrowserNavigationDelegate.class).navBackToHomePage();

            // The watchdog is armed only once, and not when launched by the receiver SDK or when
            // the release config uses a local homepage; if onHomepageReady has not cancelled it
            // within 10000 ms, the active page is reloaded with reload(true).
            if (mReloadRunnable == null
                    && !launchByRecSDK()
                    && !ReleaseTvConfig.getConfig(getActualActivity()).mUseLocalHomePage) {
                mReloadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ContentViewCore contentview_core = getActiveContentViewCore();
                        if (contentview_core != null) {
                            Log.w(TAG, "Load homepage timeout, try to reload.");
                            contentview_core.getWebContents().getNavigationController().reload(true);
                        }
                    }
                };
                mMainThreadHandler.postDelayed(mReloadRunnable, 10000);
            }

            // After 5000 ms the start user log is sent with the content id and launcher version,
            // plus a second SDK start log carrying the package name when launched by the receiver
            // SDK.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String content_id = ReadXmlSettings.getContentId(getActualActivity());
                    Log.i(TAG, "finishInitialization(): send start log contentId=" + content_id);
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, (float)(0.0), "", content_id, CurrentAppVersion.getLauncherVerName(getActualActivity()), true);

                    if (launchByRecSDK()) {
                        String pkgname = that.getApplicationContext().getPackageName();
                        Log.i(TAG, "SDK UserLog.packUserLogMessage(): pkgname:" + pkgname);
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SDK, (float) (0.0), pkgname, content_id, "", true);
                    }

                }
            }, 5000);

        Log.i(TAG, "finishInitialization(): done");
        // Elapsed time since onCreate in seconds, for example 2350 ms logs 2.35.
        Log.i(TAG,"********************** TvMainActivity execute time(sec): " + ((float) SystemClock.elapsedRealtime() - mActivityStartTime)/1000.0f);
    }


    /**
     * Sends the merged startup timestamps, cancels the reload watchdog, marks the activity ready
     * and closes the splash screen, then notifies helpers in order.
     */
    public void onHomepageReady() {
        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onHomepageReady()", 0.0);

        sendStartupTimeStampInfo();

        Log.i(TAG, "zyl: onHomepageReady");
        if (mReloadRunnable != null) {
            mMainThreadHandler.removeCallbacks(mReloadRunnable);
            mReloadRunnable = null;
        }
        setActiviyIsReadyToUse();

        for(int i=0;i<mMoudleHelperListInOrder.size();i++) {
            mMoudleHelperListInOrder.get(i).onHomepageReady();
        }

    }

    public void keepAliveWhenPaused() {
        mNeedKeepAlive = true;
    }

    public void removeFromActivityStackWhenClose() {
        mRemoveFromActivityStackWhenClose = true;
    }

    public ModulesHelper getHelper(String helper_name) {
        return mModulesHelperMap.get(helper_name);
    }

    /**
     * helper_name must name a registered helper, since getHelper's result is used directly; a
     * missing module is logged with a stack trace and null is returned.
     */
    public <T> T getModule(String helper_name, Class<T> module_clazz) {
        T obj = getHelper(helper_name).getModule(module_clazz);
        if (obj == null) {
            Throwable err = new Throwable();
            Log.e(TAG, "getModule(): no contains helper=" + helper_name + " module name=" + module_clazz.getName(), err);
        }
        return obj;
    }

    /**
     * Searches helpers in registration order and caches the first match, so a class registered in
     * two helpers resolves to the earlier one. Example: AdotHelper found in ThirdPartyHelper is
     * cached and later calls skip the search; the cache is never cleared.
     */
    public <T> T quickGet(Class<T> clazz) {
        Object module;
        if (!mModuleQuickGetMap.containsKey(clazz.getName())) {
            for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
                module = mMoudleHelperListInOrder.get(i).getModule(clazz);
                if (module == null) {
                    continue;
                }
                mModuleQuickGetMap.put(clazz.getName(), module);
                return (T) module;
            }
            Throwable err = new Throwable();
            Log.e(TAG, "quickGet(): no contains module name=" + clazz.getName(), err);
            return null;
        } else {
            module = mModuleQuickGetMap.get(clazz.getName());
            return (T) module;
        }
    }

    /**
     * Unlike getModule, returns false instead of dereferencing when the helper is not registered.
     */
    public boolean hasModule(String helper_name, Class<?> module_clazz) {
        ModulesHelper helper = getHelper(helper_name);
        return helper != null && helper.getModule(module_clazz) != null;
    }

    public void setActiviyIsReadyToUse() {
        mIsActivityReadyToUse = true;
        closeSplashScreen();
    }

    public boolean isActivityReadyToUse() {
        return mIsActivityReadyToUse;
    }

    public boolean isActivityPaused() {
        return mActivityIsPaused;
    }


    public void prepareToExit() {
        prepareToExit(true);
    }

    /**
     * Manual exit sends the exit log with the session length in minutes (for example 90000 ms
     * gives 1.5), forces removal from the stack, finishes, and ends the process after 1500 ms.
     * Background exit waits 3000 ms and runs only if no onResume or later call changed the token.
     * Both paths close the splash screen and print a stack trace that records the caller.
     */
    public void prepareToExit(boolean manual_exit) {
        Log.i("TvMainActivity", "prepareToExit manual_exit = " + manual_exit);
        if (manual_exit) {
            // finishAll() without delay
            long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
            String content_id = ReadXmlSettings.getContentId(getActualActivity());
            Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
            UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX, duration/1000.0f/60.0f, "", content_id, "", true);

            mRemoveFromActivityStackWhenClose = true;
            finishAll();

            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitSeldaNix();
                }
            }, 1500);
        } else {
            mTimeoutShutDownToken++;
            final int timeout_token = mTimeoutShutDownToken;
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeout_token == mTimeoutShutDownToken) {
                        long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
                        String content_id = ReadXmlSettings.getContentId(getActualActivity());
                        Log.i(TAG, "prepareToExit(): send end log contentId=" + content_id);
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX, duration/1000.0f/60.0f, "", content_id, "", true);

                        exitSeldaNix();
                    }
                }
            }, 3000);
        }
        closeSplashScreen();

        Exception err = new Exception("TvMainActivity::prepareToExit(" + manual_exit + ")");
        err.printStackTrace();
    }

    private void finishAll() {
        Log.i(TAG, "finishAll() mRemoveFromActivityStackWhenClose = " + mRemoveFromActivityStackWhenClose);
        // With mFrom == 0 the activity is finished only when removal was requested; otherwise it
        // is always finished, and a removal request also posts command 4001 to the launcher
        // control manager when one exists.
        if (mFrom == 0) {
            if (mRemoveFromActivityStackWhenClose) {
                finish();
            }
        } else {
            finish();

            if (mRemoveFromActivityStackWhenClose) {
                ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
                if (ctrlmgr_processor != null) {
                    ctrlmgr_processor.postCommand(4001, null);
                }
            }
        }
    }

    private void exitSeldaNix() {
        Log.i(TAG, "exitSeldaNix");

        // The HTTP server is stopped and the activity finished before System.exit, so the embedded
        // server does not outlive the process exit.
        HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
        if (http_server != null) {
            http_server.stopHttpServer();
        }

        finishAll();
        System.exit(0);

        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Registration order here sets callback order and quickGet priority: BrowserHelper,
     * InputHelper, UtilsHelper, CastLinkerHelper, UiHelper, ThirdPartyHelper.
     */
    private void initialHelpers() {
        mModulesHelperMap.put("BrowserHelper", new BrowserHelper(this));
        mMoudleHelperListInOrder.add(getHelper("BrowserHelper"));


        mModulesHelperMap.put("InputHelper", new InputHelper(this));
        mMoudleHelperListInOrder.add(getHelper("InputHelper"));

        mModulesHelperMap.put("UtilsHelper", new UtilsHelper(this));
        mMoudleHelperListInOrder.add(getHelper("UtilsHelper"));

        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelper(this));
        mMoudleHelperListInOrder.add(getHelper("CastLinkerHelper"));

        mModulesHelperMap.put("UiHelper", new UiHelper(this));
        mMoudleHelperListInOrder.add(getHelper("UiHelper"));

        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelper(this));
        mMoudleHelperListInOrder.add(getHelper("ThirdPartyHelper"));
    }

    /**
     * Looked up lazily and cached once found; until InputHelper exists and holds the dispatcher,
     * each call returns null and retries on the next event.
     */
    private KeyboardDispatcher getKeyboardDispatcher() {
        if (mKeyboardDispatcher == null && hasModule("InputHelper", KeyboardDispatcher.class)) {
            mKeyboardDispatcher = getModule("InputHelper", KeyboardDispatcher.class);
        }
        return mKeyboardDispatcher;
    }

    private TouchDispatcher getTouchDispatcher() {
        if (mTouchDispatcher == null && hasModule("InputHelper", TouchDispatcher.class)) {
            mTouchDispatcher = getModule("InputHelper", TouchDispatcher.class);
        }
        return mTouchDispatcher;
    }


    private static String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }


    /**
     * Routes input to the InputHelper dispatchers; whatever they do not handle is left to the
     * browser.
     */
    public class UserInput {
        /**
         * When the keyboard dispatcher reports the key as processed, its consumed flag is returned
         * as is; otherwise false lets the event reach the browser.
         */
        public boolean dispatchKeyEvent(KeyEvent event) {
            KeyboardDispatcher.InputProcessResult process_result = new KeyboardDispatcher.InputProcessResult();
            if (getKeyboardDispatcher() != null) {
                boolean key_processed = getKeyboardDispatcher().dispatchKeyEvent(event, process_result);
                Log.i(TAG,"dispatchKeyEvent() key_processed = " + key_processed + " cosumed=" + process_result.input_cosumed_);
                if (key_processed) {
                    return process_result.input_cosumed_;
                }
            }
            // real input event go to browser
            Log.i(TAG,"dispatchKeyEvent(): to browser keycode=" + event.getKeyCode() + " keyaction="+event.getAction());
            return false;
        }

        /**
         * Returns false when no touch dispatcher is available, so the event is not marked as
         * handled here.
         */
        public boolean dispatchTouchEvent(MotionEvent event) {
            return getTouchDispatcher() != null && getTouchDispatcher().dispatchTouchEvent(event);
        }

        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return getTouchDispatcher() != null && getTouchDispatcher().dispatchGenericMotionEvent(event);
        }
    }

    /**
     * Holds modules keyed by class name for one named helper; subclasses override the empty
     * lifecycle hooks they need.
     */
    public static class ModulesHelper {
        private HashMap<String, Object> modules_list_ = new HashMap<String, Object>();
        protected TvMainActivity tv_main_activity_ = null;

        public ModulesHelper(TvMainActivity main_activity) {
            tv_main_activity_ = main_activity;
        }

        /**
         * Returns null for a class that was never registered; the stored object is cast unchecked
         * to the requested type.
         */
        public <T> T getModule(Class<T> module_clazz) {
            if (!modules_list_.containsKey(module_clazz.getName())) {
                return null;
            }
            return (T) modules_list_.get(module_clazz.getName());
        }

        public void onBrowserStarting() {

        }

        public void onBrowserReady() {

        }

        public void onHomepageReady() {
        }

        /**
         * Keys by the object's runtime class, so it is found only by that exact class and not by a
         * superclass or interface; the two-argument overload registers under a chosen class
         * instead.
         */
        protected void putModule(Object module) {
            String module_name = module.getClass().getName();
            Log.i(TAG, "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }

        protected <T> void putModule(Class<T> module_name_clazz, Object module) {
            String module_name = module_name_clazz.getName();
            Log.i(TAG, "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }

    }

    /**
     * Defaults to false when the extra is absent; an Error from the intent read is caught and
     * leaves the default.
     */
    public boolean launchByRecSDK() {
        Intent intent = that.getIntent();
        boolean recsdk_flag = false;
        try {
            recsdk_flag = intent.getBooleanExtra("extra.seldanix.receiver_sdk.flag", false);
        } catch (Error err) {
            Log.e(TAG, "Your launcher is too old");
        }

        return recsdk_flag;
    }

    /**
     * Defaults to true, so the background exit is scheduled unless the launching intent sets the
     * extra to false.
     */
    public boolean exitInBackground() {
        Intent intent = that.getIntent();
        boolean exit_inbg_flag = true;
        try {
            exit_inbg_flag = intent.getBooleanExtra("extra.seldanix.sdk.exit_in_background", true);
        } catch (Error err) {
            Log.e(TAG, "Your launcher is too old");
        }

        return exit_inbg_flag;
    }

    /**
     * Posts command 4003 when a launcher control manager is registered and does nothing otherwise;
     * it is called from several paths, so the command may be posted more than once.
     */
    public void closeSplashScreen() {
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr
                .getProcessor();
        if (ctrlmgr_processor != null) {
            ctrlmgr_processor.postCommand(4003, null);
        }
    }

    /**
     * Concatenates timestamps from the launcher (query 1001), the booter (query 1501) and this
     * process, in that order; a non-zero query result or a JSON error skips only that source. The
     * merged array is sent as one string in the startup-timestamp user log.
     */
    private void sendStartupTimeStampInfo() {
        JSONArray all_timestamp_info = new JSONArray();

        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                int ret = ctrlmgr_processor.postQuery(1001, result);
                if (ret == 0) {
                    JSONArray launcher_timestamp_info = result.getJSONArray("retval");
                    for (int i = 0; i < launcher_timestamp_info.length(); i++) {
                        all_timestamp_info.put(launcher_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException err) {
        }

        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                int ret = ctrlmgr_processor.postQuery(1501, result);
                if (ret == 0) {
                    JSONArray booter_timestamp_info = result.getJSONArray("retval");
                    for (int i = 0; i < booter_timestamp_info.length(); i++) {
                        all_timestamp_info.put(booter_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException err) {
        }

        try {
            JSONArray qcastcore_timestamp_info = DyLoadConstantsDup.getLaunchTimeStamp();
            for (int i = 0; i < qcastcore_timestamp_info.length(); i++) {
                all_timestamp_info.put(qcastcore_timestamp_info.get(i));
            }
        } catch (JSONException err) {
        }

        String all_timestamp = all_timestamp_info.toString();
        Log.i(TAG, "sendStartupTimeStampInfo: " + all_timestamp);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_STARTUP_TIMESTAMP, (float)(0.0), "", "", all_timestamp, true);
    }

}
