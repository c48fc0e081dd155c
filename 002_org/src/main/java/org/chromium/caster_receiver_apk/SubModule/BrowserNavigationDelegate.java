/*
 * Tracks back, forward and home navigation across the browser's page tabs. It works through
 * PageTabsManager and the active tab's ContentViewProxy, both fetched from TvMainActivity on every
 * call. Going home saves the current tab's URL and settings, so a later forward press from the
 * home tab can reopen them in a new tab. The constructor subscribes to ShellManager so that losing
 * every active shell sends the user home. setCurrentUrl also forces home when a tab-root URL loads
 * with history available, and title updates are pushed into the page's history list.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.base.PageUpdater;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.android.live.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

/**
 * 管理Browser的导航历史记录，支持Browser的页面加载与后退、前进、返回首页等操作。
 */
public class BrowserNavigationDelegate {
    private static final String TAG = "BrowserNavigationDelegate";
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private Context mContext;

    /**
     * Null until navBackToHomePage leaves a non-blank page; while it is null, forward from the
     * home tab is disabled.
     */
    private String mUrlBeforeBackHome;  //暂时变量,用于记录"点击返回首页"之前的url
    /**
     * When null, getHomePageUrl falls back to the PageUpdater module's URL, and navCanGoBack
     * judges by tab name instead of content history.
     */
    private String mHomePageUrl;
    /**
     * Settings JSON of the tab left by going home, reused with mUrlBeforeBackHome when navigating
     * forward from home.
     */
    private String mTabSettingBeforeBackHome;
    private final TvMainActivity mTvMainActivity;

    public BrowserNavigationDelegate(TvMainActivity main_activity, ShellManager shell_manager) {
        this.mTvMainActivity = main_activity;
        mContext = main_activity.getActualActivity();
        shell_manager.addAccidentListener(new ShellManager.AccidentListener() {
            @Override
            public void onNoActiveShell() {
                Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, will auto back to home page");
                // Memory release only happens on devices whose reported name contains a particular
                // substring, matched case-insensitively; the return home happens on every device.
                if (ReleaseTvConfig.getRealDeviceName(mContext).toLowerCase().indexOf("xiaomi") >= 0) {
                    Log.i(TAG, "BrowserNavigationDelegate: try release memory for homepage be forced closed");
                    mTvMainActivity.quickGet(SystemHelper.class).clearMemory();
                }

                // The toast and the tab launch are posted to the main looper because this
                // callback's thread is not guaranteed to be the UI thread.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String forcehome_tip = mContext.getResources().getString(R.string.BackToHomepageForCrash);
                        Toast.makeText(mContext, forcehome_tip, Toast.LENGTH_LONG).show();
                        navBackToHomeMainPage();
                    }
                });
            }

        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 是否还能后退
     */
    public boolean navCanGoBack() {
        boolean result = false;
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoBack(): active PageTab is null");
            return result;            
        }

        // With an explicit home URL the answer is the content view's history. Otherwise any
        // non-home tab can go back, because navGoBack falls back to going home when there is no
        // history.
        if(mHomePageUrl != null) {
            result = contentViewProxy().canGoBack();
        } else { 
            result = true;
            if(page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 是否还能前进
     */
    public boolean navCanGoForward() {
        boolean result = false;
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoForward(): active PageTab is null");
            return result;
        }

        // On the home tab, forward is possible only after going home from a saved non-blank page.
        if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
            //仅在有过返回首页尝试才可以继续点前进
            if (mUrlBeforeBackHome != null) {
                result = true;
            }

        } else {
            result = contentViewProxy().canGoForward();
        }

        return result;
    }

    /**
     * 返回上一页面
     */
    public void navGoBack() {
        if (!navCanGoBack()) {
            return;
        }

        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navGoBack(): active PageTab is null");
            return;
        }

        Log.i(TAG, "navGoBack(): mCurrentUrl=" + page_tab.getUrl());
        // History comes first; a tab opened with no back history returns home instead.
        if (contentViewProxy().canGoBack()) {
            contentViewProxy().goBack();
        } else {
            navBackToHomePage();
        }
    }

    /**
     * 前进到下一页面
     */
    public void navGoForward() {
        if (!navCanGoForward()) {
            return;
        }

        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navGoForward(): active PageTab is null");
            return;
        }

        Log.i(TAG, "navGoForward(): mCurrentUrl=" + page_tab.getUrl() + " mUrlBeforeBackHome=" + mUrlBeforeBackHome);
        // From home, the saved page is reopened with its saved settings in a new tab.
        // navToUrlInNewTab does nothing if that URL is already current.
        if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
            navToUrlInNewTab(mUrlBeforeBackHome, mTabSettingBeforeBackHome);

        } else {
            contentViewProxy().goForward();
        }
    }

    /**
     * 返回到首页(需要额外提供页面导航和焦点切换处理)
     */
    public void navBackToHomeMainPage() {
        navBackToHomePage();
        mTvMainActivity.quickGet(SystemJsDelegate.class).backToHomeNavConfig();
    }

    /**
     * 返回到Home页面.
     */
    public void navBackToHomePage() {
        PageTabsManager tabs_manager = mTvMainActivity.quickGet(PageTabsManager.class);

        // Returning early keeps the saved pre-home URL from being overwritten by the home page
        // itself.
        if (tabs_manager.getActiveTabName().equals(ShellManager.TAB_HOME)) {
            Log.i(TAG, "navBackToHomeShell(): already at home shell");
            return;
        }

        Log.i(TAG, "navBackToHomeShell(): ENTER");
        PageTab page_tab = tabs_manager.getActivePageTab();
        // Blank pages are not saved, so the previously saved URL survives a trip home from
        // about:blank.
        if ((page_tab != null) && (page_tab.getUrl().indexOf("about:blank") < 0)) {
            mTabSettingBeforeBackHome = page_tab.getSettings();
            mUrlBeforeBackHome = page_tab.getUrl();
        }

        PageTabsManager page_tab_manager = mTvMainActivity.quickGet(PageTabsManager.class);

        final String back_to_homepage = mContext.getResources().getString(R.string.BackToHomepage);
        final String new_tab_setting = "{"
                + "\"tab_name\":\"" + ShellManager.TAB_HOME + "\","
                + "\"disable_mouse_mode\":true,"
                + "\"has_phone_control_page\":true,"
                + "\"loading_display_name\":\""+back_to_homepage+"\""
                + "}";

        // When launchTab reports "existedTab", the default tab is reset at once. Any other result
        // marks the launch not cancelable and defers the reset to the tab-launched callback.
        String launch_ret = page_tab_manager.launchTab(getHomePageUrl(), new_tab_setting);
        if (launch_ret.equals("existedTab")) {
            page_tab_manager.resetDefaultTab();

        } else {
            page_tab_manager.setNotCancelable();
            page_tab_manager.setTabLaunchedCallback(new Runnable() {
                @Override
                public void run() {
                    mTvMainActivity.quickGet(PageTabsManager.class).resetDefaultTab();
                }
            });
        }
    }

    /**
     * 在新tab中加载新的URL地址
     */
    public void navToNewUrl(String url) {
        navToUrlInNewTab(url, null);
    }

    /**
     * 创建新tab，并在新tab中加载url.
     */
    public void navToUrlInNewTab(String target_url, String setting_json) {
        // No-op when the target equals the current URL, which is "about:blank" when no tab is
        // active.
        if (!target_url.equals(getCurrentUrl())) {
            Log.i(TAG, "navToUrlInNewTab(): target_url=" + target_url + " mCurrentUrl=" + getCurrentUrl());
            PageTabsManager pagetab_manager = mTvMainActivity.quickGet(PageTabsManager.class);
            pagetab_manager.launchTab(target_url, setting_json);
        }
    }

    /**
     * 页面Loading结束时，记录当前URL地址.
     */
    public void setCurrentUrl(String url) {
        PageTab page_tab = getActivePageTab();
        Log.i(TAG, "setCurrentUrl(): tab_name=" + (page_tab != null ? page_tab.getTabName() : null) + " url=" + url);
        // A tab-root URL that loads while history exists sends the user home. page_tab was fetched
        // first, so the URL is still recorded on the tab that loaded it.
        if (SystemJsDelegate.isTabRoot(url)
                && (contentViewProxy().canGoForward() || contentViewProxy().canGoBack())) {
            navBackToHomePage();
        }

        if (page_tab != null) {
            page_tab.setCurrentUrl(url);
        } else {
            Log.e(TAG, "setCurrentUrl(): active PageTab is null");
        }
    }

    /** Return current focused PageTab's url */
    public String getCurrentUrl() {
        PageTab page_tab = getActivePageTab();
        // "about:blank" stands in when no tab is active, which also makes navToUrlInNewTab skip
        // blank targets in that state.
        return (page_tab != null) ? page_tab.getUrl() : "about:blank";
    }

    /** 是否当前在home页面 */
    public boolean isCurrentHomePage() {
        PageTab page_tab = getActivePageTab();
        return (page_tab != null) ? page_tab.getTabName().equals(ShellManager.TAB_HOME) : false;
    }

    // --- --- --- Getter and Setter --- --- ---

    /** 设置browser打开时的首页URL */
    public void setHomePageUrl(String url) {
        mHomePageUrl = url;
    }

    /**
     * 获取Home Page Url
     */
    public String getHomePageUrl() {
        if(mHomePageUrl != null ) {
          return mHomePageUrl;
        }

        // Used only when no explicit home URL has been set.
        return mTvMainActivity.getModule("BrowserHelper", PageUpdater.class).getUrl();
    }

    /** Update current focused PageTab's web title. */
    public void setWebTitle(String title) {
        PageTab page_tab = getActivePageTab();
        if (page_tab != null) {
            page_tab.setWebTitle(title);
            // Both arguments are escaped for single-quoted literals. The literal adds a trailing
            // space to the title and a leading space to the URL: title Foo and url u give
            // window.insertIntoWebHistory('Foo ',' u').
            contentViewProxy().evaluateJavaScript("window.insertIntoWebHistory('" + escapeForJsString(title)
                    + " ',' " + escapeForJsString(getCurrentUrl()) + "')");

        } else {
            Log.e(TAG, "setWebTitle(): active PageTab is null");
        }
    }

    /** Return current focused PageTab's web title. */
    public String getWebTitle() {
        PageTab page_tab = getActivePageTab();
        if (page_tab != null) {
            return page_tab.getWebTitle();
        } else {
            Log.e(TAG, "getWebTitle(): active PageTab is null");
            // "NONE" is returned in place of a title when there is no active tab.
            return "NONE";
        }
    }

    // inner helper routines ///////////////////////////////////////////////////////////////////////

    /** Escape a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeForJsString(String value) {
        // Null is passed through, so concatenation above renders it as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added next are not doubled again: a'b
        // becomes a\'b, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Fetched on every call, so it always refers to the view of whichever tab is active now.
     */
    private ContentViewProxy contentViewProxy() {
        return mTvMainActivity.quickGet(ContentViewProxy.class);
    }

    private PageTab getActivePageTab() {
        return mTvMainActivity.quickGet(PageTabsManager.class).getActivePageTab();
    }
}
