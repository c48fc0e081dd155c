/*
 * Routes requests to open, switch, close and script browser tabs onto the ShellManager, where each
 * tab is a Shell whose extra data is a PageTab holding its URL and JSON settings. launchTab
 * compares the requested tab name and URL with any existing shell and picks one of four paths:
 * switch to it, push a new URL into the default tab, adopt the first unnamed shell, or start a new
 * shell. Visible launches and switches run behind a cover, and shells are touched only in the
 * cover's ready callback. mUnderLaunchingTab blocks overlapping transitions until that callback,
 * and closing the active tab meanwhile is deferred through mCloseActiveTabAfterLauchingCoverReady.
 * Before a shell starts, the tab's settings can rewrite the native command line and set the
 * keyboard mouse mode.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.util.HashMap;
import java.util.List;

import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

public class PageTabsManager {
    private static String TAG = "PageTabsManager";
    private TvMainActivity mTvMain;
    private ShellManager mShellManager;
    /**
     * Posts work to the main looper; EnsureChangingUrlTask re-posts itself here and
     * prepareDefaultTab removes mDefaultTabDelayedTask from it.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    HashMap<String, PageTab > mPageTabList = new HashMap<String, PageTab>();
    /**
     * Captured once on first use, so every tab's edits start from the unmodified command line
     * rather than from a previous tab's edits.
     */
    private String mNativeOriginCommandLine;
    /**
     * True from the moment a cover is started until its ready callback runs; launchNewTab,
     * launchToDefaultTab and switchToTab return early while it is set.
     */
    private boolean mUnderLaunchingTab = false;
    /**
     * Set by closeTab when the active tab is closed during a launch; the cover callback then
     * closes whichever shell is active at that point.
     */
    private boolean mCloseActiveTabAfterLauchingCoverReady = false;

    public PageTabsManager(TvMainActivity tv_main, ShellManager shell_manager) {
        mTvMain = tv_main;
        mShellManager = shell_manager;
    }

    //launch shell
    public String launchTab(String url, String settings) {
        System.gc();

        // Comes from the "tab_name" key of the settings JSON, or TAB_DEFAULT when settings are
        // null, malformed or lack the key.
        String tab_name = getTabName(settings);
        PageTab origin_page_tab = null;
        if (mShellManager.getShell(tab_name) != null) {
            origin_page_tab = (PageTab)mShellManager.getShell(tab_name).getExData();
        }
        // A launch flag with no active shell is treated as a stale launch and cleared, so that
        // later launches are not blocked for good.
        if (mShellManager.getActiveShell() == null && mUnderLaunchingTab) {
            Log.w(TAG, "launchTab(): shell under launching may be crashed");
            mUnderLaunchingTab = false;
        }
        if (origin_page_tab != null && isSameWebSite(origin_page_tab.getUrl(), url)){
            switchToTab(tab_name);
            return "existedTab";
        } else if (origin_page_tab != null && SystemJsDelegate.isTabRoot(origin_page_tab.getUrl()) && tab_name.equals(ShellManager.TAB_DEFAULT)) {
            //如果为默认系统页面，替换，而不是再启动一个新的Tab
            PageTab page_tab = new PageTab(mTvMain, url, tab_name, settings);
            // The default tab is showing its root page, so its existing shell is reused and the
            // new URL is pushed into it through the system JS.
            launchToDefaultTab(page_tab);
            return "newTab";

        } else if (tab_name.equals(ShellManager.TAB_HOME) && mShellManager.getShell(ShellManager.TAB_UNSPECIFIED) != null) {
            // A home-tab request adopts and renames the unnamed first shell instead of creating
            // another one, which is why "existedTab" is returned.
            PageTab page_tab = new PageTab(mTvMain, url, tab_name, settings);
            launchFirstTab(page_tab);
            return "existedTab";
        } else {
            PageTab page_tab = new PageTab(mTvMain, url, tab_name, settings);
            launchNewTab(page_tab);
            return "newTab";
        }
    }

    /**
     * Runs without a cover or the mUnderLaunchingTab guard and leaves mouse mode alone; the shell
     * loads the system JS page with tab_name and target_url appended as given.
     */
    public void launchBackgroundNewTab(String url, String settings) {
        String tab_name = getTabName(settings);
        String system_js_location = mTvMain.quickGet(SystemJsDelegate.class).getSystemJsLocation();
        alterRenderProcessCommandLine(settings);
        PageTab page_tab = new PageTab(mTvMain, url, tab_name, settings);
        mShellManager.launchBackgroundShell(tab_name, page_tab, system_js_location + "?tab_name="+ tab_name + "&target_url=" + url);
    }

    public void switchToTab(String name) {
        Log.d(TAG, "switchToTab(): name=" + name);
        final Shell shell = mShellManager.getShell(name);

        if (shell == null) {
            Log.e(TAG, "switchToTab(): shell not found, name=" + name);
            return;
        }

        // Read before the guard so that its screenshot can be handed to the quick-switch cover.
        final PageTab page_tab = (PageTab)shell.getExData();

        if (mUnderLaunchingTab) {
            return;
        }

        mUnderLaunchingTab = true;
        mCloseActiveTabAfterLauchingCoverReady = false;
        // Shows the tab's saved screenshot; the callback performs the real switch once the cover
        // is ready.
        mTvMain.quickGet(TabQuickSwitchCover2.class).startCover(page_tab.getScreenShot(), new Runnable() {
            @Override
            public void run() {
                mUnderLaunchingTab = false;
                if (mCloseActiveTabAfterLauchingCoverReady) {
                    String tab_name = mShellManager.getActiveShell().getTabName();
                    mShellManager.closeShell(tab_name);
                }
                // Read again at callback time because the shell's PageTab may have been replaced
                // while the cover was preparing.
                PageTab page_tab = (PageTab) shell.getExData();
                switchToTabInternal(page_tab);
            }
        });
        page_tab.setScreenShot(null);
    }

    //close shell
    public void closeTab(String name) {
        final Shell active_shell = mShellManager.getActiveShell();

        // Only the active tab, and only during a launch, is deferred; any other name is closed at
        // once.
        if (active_shell != null && active_shell.getTabName().equals(name) && mUnderLaunchingTab) {
            mCloseActiveTabAfterLauchingCoverReady = true;
        } else{
            mShellManager.closeShell(name);
        }
    }

    //close the default system tab and prepare it again
    public void resetDefaultTab() {
        closeTab(ShellManager.TAB_DEFAULT);
        prepareDefaultTab();
    }

    private boolean mFirstResetDefaultTab = true;
    /**
     * Launches the default tab in the background on the blank root URL, and only when no shell
     * with that name exists, so repeated runs do not create duplicates.
     */
    Runnable mDefaultTabDelayedTask = new Runnable() {
        @Override
        public void run() {
            if (mShellManager.getShell(ShellManager.TAB_DEFAULT) == null) {
                launchBackgroundNewTab(SystemJsDelegate.getTabBlankRootUrl(), "{\"tab_name\":\"" + ShellManager.TAB_DEFAULT + "\"}");
            }
        }};
    public void prepareDefaultTab() {
        // Drops any pending run of the default-tab task before anything else.
        mMainThreadHandler.removeCallbacks(mDefaultTabDelayedTask);

        if (mTvMain.launchByRecSDK()) {
            return;
        }

        if (mFirstResetDefaultTab) {
            mFirstResetDefaultTab = false;
        }
    }

    //check shell exist
    public void isTabAlive(String name) {
        mShellManager.isShellAlive(name);
    }

    //list shell
    public String listTabsName() {
        return mShellManager.listShells();
    }

    /**
     * Does nothing when no shell is active.
     */
    public void updateActiveCurrentUrl(String current_url) {

        Shell active_shell = mShellManager.getActiveShell();

        if (active_shell != null) {
            PageTab page_tab = (PageTab) active_shell.getExData();
            page_tab.setCurrentUrl(current_url);
        }
    }

    /**
     * Returns null both when no shell is active and when its extra data is not a PageTab, so
     * callers must check.
     */
    public PageTab getActivePageTab() {

        PageTab page_tab = null;
        if (mShellManager.getActiveShell() == null) {
            Log.i(TAG, "getActivePageTab(): not active shell");
            return null;
        }
        Shell.ShellExData shell_ex_data =  mShellManager.getActiveShell().getExData();
        if (shell_ex_data instanceof PageTab) {
            page_tab = (PageTab)shell_ex_data;
        } else {
            Log.i(TAG, "getActivePageTab(): shell ex data is NOT PageTab, that is " + shell_ex_data);
            return null;
        }
        return  page_tab;
    }

    public String getActiveTabName() {
        // Returns an empty string rather than null when no shell is active.
        return mShellManager.getActiveShell() == null ? "" : mShellManager.getActiveShell().getTabName();
    }

    public List<Integer> getActiveTabCatchedKeyList() {
        PageTab page_tab = getActivePageTab();
        return page_tab != null ? page_tab.getCatchedKeyList() : null;
    }

    /**
     * The result of the script is discarded (null callback); a missing shell or ContentViewCore is
     * only logged.
     */
    public void evalJavascriptOfTab(String tab_name, String js_cmd) {
        Shell named_shell = mShellManager.getShell(tab_name);
        if (named_shell == null) {
            Log.w(TAG, "evalJavascriptOfTab(): not found named shell, name = " + tab_name + " cmd=" + js_cmd);
            return;
        }
        ContentViewCore content_view_core = named_shell.getContentViewCore();
        if (content_view_core == null) {
            Log.e(TAG, "evalJavascriptOfTab(): Shell not contains ContentViewCore, name = " + tab_name + " cmd=" + js_cmd);
            return;
        }
        content_view_core.evaluateJavaScript(js_cmd, null);
    }

    /**
     * One-shot: run after the next launchNewTabInternal and then cleared.
     */
    private Runnable mNewTabLanchedCallback = null;
    public void setTabLaunchedCallback(Runnable callback) {
        mNewTabLanchedCallback = callback;
    }

    public void setNotCancelable() {
        mTvMain.quickGet(TabSwitchingCover2.class).setNotCancelable();
    }

    //apply the tab's settings (mouse mode).
    private void onTabSwitchingSetting(String settings) {
        // Mouse mode is on unless "disable_mouse_mode" is true; e.g. {"disable_mouse_mode":true}
        // gives setMouseMode(false), while malformed JSON leaves the mode unchanged.
        if (settings == null) {
            mTvMain.quickGet(KeyboardDispatcher.class).setMouseMode(true);
            return ;
        }

        JSONObject jobj = null;

        try {
            jobj = new JSONObject(settings);
        } catch (JSONException e) {
            Log.e(TAG, "onTabSetting(): JSON error");
            return;
        }

        try {
            if (jobj.has("disable_mouse_mode")) {
                boolean disable_mouse_mode = jobj.getBoolean("disable_mouse_mode");
                mTvMain.quickGet(KeyboardDispatcher.class).setMouseMode(disable_mouse_mode? false: true);
            } else {
                mTvMain.quickGet(KeyboardDispatcher.class).setMouseMode(true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onTabSetting(): JSON error disable_mouse_mode");
        }
    }

    /**
     * Null settings, malformed JSON or an unavailable command line leave the native command line
     * untouched.
     */
    private void alterRenderProcessCommandLine(String settings) {
        if (settings == null) return;

        if (mNativeOriginCommandLine == null) {
            mNativeOriginCommandLine = CommandLine.getInstance().getNativeCommandLineString();
        }

        if (mNativeOriginCommandLine == null) return;

        // work on a copy so the original command line stays untouched
        String native_command_line = mNativeOriginCommandLine;
        String jsonStr = settings;
        JSONObject jobj = null;

        try {
            jobj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, "alterRenderProcessCommandLine JSON error");
            return ;
        }

        try {
            // When true, "--enable-threaded-compositing" is replaced by a space and
            // "--disable-impl-side-painting" appended; e.g. "x --enable-threaded-compositing y"
            // becomes "x   y --disable-impl-side-painting".
            if (jobj.has("force_single_thread_compositing")) {
                boolean single_thread_compositing = jobj.getBoolean("force_single_thread_compositing");
                if (single_thread_compositing) {
                    native_command_line = native_command_line.replaceAll("--enable-threaded-compositing", " ");
                    native_command_line = native_command_line + " --disable-impl-side-painting";
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "alterRenderProcessCommandLine(): JSON error single thread");
        }

        String[] advance_command_lines = native_command_line.split(" ");
        // Always rebuilt from the cached original, so a tab without the flag undoes an earlier
        // tab's edit.
        CommandLine.getInstance().resetNativeCommandLineFromJavaArray(advance_command_lines);
        Log.d(TAG, "launchNewTab new command lines=" + CommandLine.getInstance().getNativeCommandLineString());
    }

    private String getTabName(String settings) {
        String tab_name = ShellManager.TAB_DEFAULT;
        if (settings != null) {
            try {
                JSONObject jobj = new JSONObject(settings);
                if (jobj.has("tab_name")) {
                    tab_name = jobj.getString("tab_name");
                }
            } catch (JSONException e) {
                Log.w(TAG, "launchNewTab(): JSON error");
            }
        }
        return tab_name;
    }

    /**
     * Reuses the existing default shell; once the cover is ready it switches to that shell and
     * then pushes the new URL.
     */
    private void launchToDefaultTab(final PageTab page_tab) {
        Log.d(TAG, "launchToDefaultTab(): name=" + page_tab.getTabName());

        if (mUnderLaunchingTab) {
            return;
        }

        mUnderLaunchingTab = true;
        mTvMain.quickGet(TabSwitchingCover2.class).startCover(page_tab, new Runnable() {
            @Override
            public void run() {
                mUnderLaunchingTab = false;
                switchToTabInternal(page_tab);

                Shell tab_shell = mShellManager.getShell(page_tab.getTabName());
                if (tab_shell != null) {
                    // The task is given the shell's own PageTab, not the new one, because its
                    // identity check compares against the shell's extra data.
                    EnsureChangingUrlTask changing_url_task = new EnsureChangingUrlTask((PageTab)tab_shell.getExData(), page_tab.getUrl());
                    changing_url_task.run();
                }
            }
        });

    }

    /**
     * Pushes a URL into an already running tab once its system JS has loaded, polling every 100
     * ms; it gives up if the shell is gone or now holds a different PageTab.
     */
    class EnsureChangingUrlTask implements Runnable {
        PageTab shell_page_tab_;
        String target_url_;
        EnsureChangingUrlTask(PageTab shell_page_tab, String target_url) {
            shell_page_tab_ = shell_page_tab;
            target_url_ = target_url;
        }

        public void run() {
            Shell tab_shell = mShellManager.getShell(shell_page_tab_.getTabName());
            if (tab_shell == null) {
                Log.d(TAG, "EnsureChangingUrlTask(): exit try, for tab is gone");
                return ;
            }

            PageTab shell_page_tab = (PageTab)tab_shell.getExData();
            if (shell_page_tab != shell_page_tab_) {
                Log.d(TAG, "EnsureChangingUrlTask(): exit try, for tab has been renew");
                return;
            }

            if (shell_page_tab_.isSystemJsLoaded()) {
                SystemJsDelegate system_js = mTvMain.quickGet(SystemJsDelegate.class);
                system_js.setPageCastUrl(target_url_);
            } else {
                Log.d(TAG, "EnsureChangingUrlTask(): do change url later, tab_name=" + shell_page_tab_.getTabName() + " url=" + target_url_);
                // Retries later on the main thread while the system JS is not yet loaded.
                mMainThreadHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Expects the TAB_UNSPECIFIED shell to exist, as launchTab checks; there is no cover, and the
     * URL is set as the startup URL instead of being loaded.
     */
    private void launchFirstTab(PageTab page_tab) {
        Shell tab_shell = mShellManager.getShell(ShellManager.TAB_UNSPECIFIED);
        tab_shell.setExData(page_tab);
        onTabSwitchingSetting(page_tab.getSettings());
        mShellManager.renameFirstShell(page_tab.getTabName());
        String system_js_location = mTvMain.quickGet(SystemJsDelegate.class).getSystemJsLocation();
        mShellManager.setStartupUrl(system_js_location + "?tab_name="+ page_tab.getTabName() + "&target_url=" + page_tab.getStartUrl());
    }

    private void launchNewTab(final PageTab page_tab) {
        Log.d(TAG, "launchNewTab(): name=" + page_tab.getTabName());
        if (mUnderLaunchingTab) {
            //another tab is still launching, ignore this request
            return;
        }
        mUnderLaunchingTab = true;
        mCloseActiveTabAfterLauchingCoverReady = false;
        mTvMain.quickGet(TabSwitchingCover2.class).startCover(page_tab, new Runnable() {
            @Override
            public void run() {
                mUnderLaunchingTab = false;
                if (mCloseActiveTabAfterLauchingCoverReady) {
                    //close the active shell whose closing was delayed till the launching cover is ready
                    String tab_name = mShellManager.getActiveShell().getTabName();
                    mShellManager.closeShell(tab_name);
                }

                launchNewTabInternal(page_tab);
            }
        });
    }

    /**
     * Clears other modules' state, then applies the command line and mouse mode before
     * launchShell, so the new shell is started under the altered command line.
     */
    private void launchNewTabInternal(PageTab page_tab) {
        String target_url = page_tab.getStartUrl();
        String tab_name = page_tab.getTabName();
        String settings = page_tab.getSettings();

        //重置QCast背景特效
        mTvMain.getModule("UtilsHelper", ScrollEffect.class).handleGradientBlueEffect(0);

        if (mTvMain.hasModule("CastLinkerHelper", SeldaNixTvBridgeClient.class)) {
            mTvMain.quickGet(SeldaNixTvBridgeClient.class).disableMultiPlayers();
        }

        if (mTvMain.hasModule("UtilsHelper", SocketIoServerProxy.class)) {
            mTvMain.quickGet(SocketIoServerProxy.class).stopServer();
        }

        alterRenderProcessCommandLine(settings);
        onTabSwitchingSetting(settings);

        String system_js_location = mTvMain.quickGet(SystemJsDelegate.class).getSystemJsLocation();
        mShellManager.launchShell(tab_name, page_tab, system_js_location + "?tab_name="+ tab_name + "&target_url=" + target_url);

        if (mNewTabLanchedCallback != null) {
            mNewTabLanchedCallback.run();
            mNewTabLanchedCallback = null;
        }
    }

    /**
     * Keeps the shell's own PageTab but copies in the settings of the passed one; for switchToTab
     * both are the same object.
     */
    private void switchToTabInternal(PageTab page_tab) {
        Shell tab_shell = mShellManager.getShell(page_tab.getTabName());
        if (tab_shell == null) {
            Log.e(TAG, "switchToTabInternal(): tab is not existed any more, name=" + page_tab.getTabName());
            return;
        }

        PageTab shell_page_tab = (PageTab)tab_shell.getExData();
        shell_page_tab.resetSettings(page_tab.getSettings());
        onTabSwitchingSetting(shell_page_tab.getSettings());
        mShellManager.switchToShell(shell_page_tab.getTabName());
    }

    /**
     * Compares only the part before the first '?'; scheme, host case and fragments are not
     * normalised, so "a#x" and "a" differ.
     */
    private boolean isSameWebSite(String url0, String url1) {
        int url_params_index = url0.indexOf("?");
        String url_compact_0 = url0;
        if (url_params_index >=0 ) {
            url_compact_0 = url0.substring(0, url_params_index);
        }

        url_params_index = url1.indexOf("?");
        String url_compact_1 = url1;
        if (url_params_index >=0 ) {
            url_compact_1 = url1.substring(0, url_params_index);
        }
        return url_compact_0.equals(url_compact_1);
    }
}
