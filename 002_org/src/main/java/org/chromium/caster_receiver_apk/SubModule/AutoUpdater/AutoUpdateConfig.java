/*
 * Holds a single process-wide configuration that resolves and caches the URLs for APK version info
 * and for diff-update info. initial must be called before any getter, because the debug settings
 * are read through mContext and discovery needs mContentViewProxy. Each debug setter saves its
 * value through AutoUpdateBaseInfo and clears the matching cached URL, so the next getter resolves
 * it again.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.os.SystemClock;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;

import org.chromium.content.browser.ContentViewProxy;

/**
 * 静态可更新配置
 */
public class AutoUpdateConfig {

    private static AutoUpdateConfig mConfig = null;

    private Context mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    private String mApkUpdatePackageInfoUrl = null;
    private String mDiffUpdateRelatedInfoUrl = null;

    public static AutoUpdateConfig getInstance() {
        // The instance is created lazily the first time it is used, with a second null check made
        // under a lock on AutoUpdateBaseInfo.class.
        if (mConfig == null) {
            synchronized (AutoUpdateBaseInfo.class) {
                if (mConfig == null) {
                    mConfig = new AutoUpdateConfig();
                }
            }
        }
        return mConfig;
    }

    private AutoUpdateConfig() { }

    public void initial(Context context, ContentViewProxy content_view_proxy) {
        mContext = context;
        mContentViewProxy = content_view_proxy;
    }

    // 返回主apk是否更新的通知信息url地址
    public String getApkUpdateVersionInfoUrl() {
        // 已缓存的源地址
        if (mApkUpdatePackageInfoUrl != null)
            return mApkUpdatePackageInfoUrl;
        // Discovery组件支持的源地址
        String subtype = getApkUpdateDebugType();
        // With no stored debug type, the "release" subtype is used.
        if (subtype == null)
            subtype = "release";
        // If discovery returns null, nothing is cached, so the next call tries discovery again.
        mApkUpdatePackageInfoUrl = getUrlFromDiscovery("apk-upgrade", subtype);
        return mApkUpdatePackageInfoUrl;
    }

    // 返回差分更新相关信息的url地址
    public String getDiffUpdateRelatedInfoUrl() {
        // 已缓存的源地址
        if (mDiffUpdateRelatedInfoUrl != null) {
            return mDiffUpdateRelatedInfoUrl;
        }
        String debug_url = getDiffUpdateDebugUrl();
        // A stored debug URL replaces discovery completely and is cached like a discovered URL.
        if (debug_url != null) {
            mDiffUpdateRelatedInfoUrl = debug_url;
            return mDiffUpdateRelatedInfoUrl;
        }
        // Discovery组件支持的源地址
        String subtype = getDiffUpdateDebugType();
        if (subtype == null)
            subtype = "release";
        mDiffUpdateRelatedInfoUrl = getUrlFromDiscovery("diff-upgrade", subtype);
        return mDiffUpdateRelatedInfoUrl;
    }

    public String getApkUpdateDebugType() {
        return AutoUpdateBaseInfo.getApkUpdateDebugType(mContext);
    }

    public void setApkUpdateDebugType(String debug_type) {
        AutoUpdateBaseInfo.setApkUpdateDebugType(mContext, debug_type);
        // Clearing the cache makes the next getApkUpdateVersionInfoUrl call use the new type.
        mApkUpdatePackageInfoUrl = null;
    }

    public String getDiffUpdateDebugUrl() {
        return AutoUpdateBaseInfo.getDiffUpdateDebugUrl(mContext);
    }

    public void setDiffUpdateDebugUrl(String debug_url) {
        AutoUpdateBaseInfo.setDiffUpdateDebugUrl(mContext, debug_url);
        mDiffUpdateRelatedInfoUrl = null;
    }

    public String getDiffUpdateDebugType() {
        return AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
    }

    public void setDiffUpdateDebugType(String debug_type) {
        AutoUpdateBaseInfo.setDiffUpdateDebugType(mContext, debug_type);
        mDiffUpdateRelatedInfoUrl = null;
    }

    private String getUrlFromDiscovery(String category, String subtype) {
        // The key is the milliseconds since boot, as a string. The token is derived from that key
        // by ContentViewProxy, and both are passed to the discovery lookup.
        String key = String.valueOf(SystemClock.elapsedRealtime());
        String token = mContentViewProxy.getParserToken(key);
        return AutoUpdateDiscoveryUtils.getUrlFromDiscovery(key, token, category, subtype);
    }
}
