/*
 * Holds per-tab state attached to a Shell as its ex data: name, start, current and previous URL,
 * settings JSON, saved phone control-page setting, title, screenshot, key codes caught by
 * JavaScript, and a system-JS flag. setWebTitle compares the site part of the current and previous
 * URLs to decide whether to log a browse action through UserLog. Only the system-JS flag is
 * guarded by a lock; the other fields are read and written without synchronization.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.util.Log;

import cn.seldanix.base.PageUpdater;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;
import org.chromium.userlog.UserLog;

public class PageTab extends Shell.ShellExData {
    private static String TAG = "PageTab";
    private String mTabName;
    private String mStartUrl;
    private String mCurrentUrl = "about:blank";
    /**
     * The constructor overwrites this default, possibly with null, which getSettings turns back
     * into "{}".
     */
    private String mTabSettings = "{}";
    private String mWebsiteTitle = "NONE";
    private String mPhonePageSetting = null;
    private Bitmap mScreenShot = null;
    private final Object mIsSystemJsLoadedLock = new Object();
    private boolean mIsSystemJsLoaded = false;
    private TvMainActivity mTvMainActivity;
    private String mPreviousUrl = "about:blank"; // 记录网页切换的前一个网页地址用于网页地址过滤

    /**
     * getCatchedKeyList returns this list itself, so callers share and can modify it.
     */
    private List<Integer> mJavascriptCatchedKey = new ArrayList<Integer>();

    public PageTab(TvMainActivity main_activity, String url, String tab_name, String tab_setting) {
        mTvMainActivity = main_activity; // 主Activity 的强引用
        mTabName = tab_name;
        mStartUrl = url;
        mTabName = tab_name;
        mTabSettings = tab_setting;
        // The start URL becomes current and about:blank moves into the previous URL, unless url is
        // the very same String instance.
        setCurrentUrl(url);
    }
    public String getTabName() {
        return mTabName;
    }
    public String getStartUrl() {
        return mStartUrl;
    }
    public String getUrl() {
        return mCurrentUrl;
    }
    public String getPhonePageSetting() {
        return mPhonePageSetting;
    }
    public String getSettings() {
        return mTabSettings == null ? "{}" : mTabSettings;
    }
    public void resetSettings(String tab_setting) { mTabSettings = tab_setting; }
    public void setCurrentUrl(String url) {
        // Equal text in a different String object still counts as a change, so current moves into
        // previous and the next setWebTitle compares a site with itself.
        if (mCurrentUrl != url) { // TODO 用内部引用判断是否同一个网页（待优化）
            Log.i(TAG, "setCurrentUrl(): tab_name=" + mTabName + " cur_url=" + url);
            // mPreviousUrl starts as "about:blank", so it is never null when
            // setWebTitle reads it.
            mPreviousUrl = mCurrentUrl;
            mCurrentUrl = url;
        }
    }

    public void setWebTitle(String title) {
        // The title is stored before any of the early returns.
        mWebsiteTitle = title;
        if(mCurrentUrl.startsWith("file://")) // 文件方式打开的网页不报备
            return;
        // A null updater URL skips logging, as does a current URL that contains it.
        String pageUrl = mTvMainActivity.getModule("BrowserHelper", PageUpdater.class).getUrl();
        if (pageUrl == null || mCurrentUrl.contains(pageUrl)) // 页面更新器的地址不报备
            return;
        int pos1 = mCurrentUrl.indexOf('/', 8); // 跳过协议头后查找第一个 '/'，截取站点部分
        int pos2 = mPreviousUrl.indexOf('/', 8);
        String url1 = "";
        String url2 = "";
        if (pos1 > 0 && pos1 < mCurrentUrl.length())
            url1 = mCurrentUrl.substring(0, pos1);
        if (pos2 > 0 && pos2 < mPreviousUrl.length())
            url2 = mPreviousUrl.substring(0, pos2);
        // Logs when the site changed or the current site matches the listed host. Two URLs with no
        // path slash both give empty sites, count as equal, and are not logged.
        if (!url1.equals(url2) // 粗略比较相邻两个网页是否同一个网站
                || url1.contains("www.castvendor.example")
        )
            UserLog.packUserLogMessage(UserLog.USER_ACTION_BROWSE_WEB, 0.0F, mCurrentUrl, title, "", true);
    }
    public String getWebTitle() {
        return mWebsiteTitle;
    }

    public List<Integer> getCatchedKeyList() {
        return mJavascriptCatchedKey;
    }
    public void addJsCatchedKeyCode(int key_code) {
        mJavascriptCatchedKey.add(key_code);
    }
    public void clearAllJsCatchedKeyCode() {
        mJavascriptCatchedKey.clear();
    }

    public void setPhonePageSetting(String setting_string) {
        mPhonePageSetting = setting_string;
    }

    public void setScreenShot(Bitmap screen_shot) {
        mScreenShot = screen_shot;
    }

    public Bitmap getScreenShot() {
        return mScreenShot;
    }

    /**
     * The lock lets this flag be set and read from different threads.
     */
    public void setSystemJsLoaded() {
        synchronized (mIsSystemJsLoadedLock) {
            mIsSystemJsLoaded = true;
        }
    }
    public boolean isSystemJsLoaded() {
        synchronized (mIsSystemJsLoadedLock) {
            return mIsSystemJsLoaded;
        }
    }

}
