package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.LocalJsManager;
import cn.seldanix.base.PageUpdater;

/**
 * The homepage package updater of a launch not made by the receiver SDK: the package "homepage",
 * installed from the assets (homepage.cfg, homepage_<version>.zip) and opened from its local path.
 */
public class QHomePageUpdater extends PageUpdater {

    private static final String TAG = "QHomePageUpdater";

    public QHomePageUpdater(Context ctx, LocalJsManager js_manager) {
        super(ctx, js_manager, "homepage");

        extractFromAsset(false);
    }

    @Override
    protected String buildHomepageUrl() {
        Log.e(TAG, "buildHomepageUrl(): no homepage package installed, a blank page instead");
        return "about:blank";
    }

    /**
     * The homepage is up: the package update check runs now, in place of the one BrowserHelper
     * would run 15 s after start.
     */
    public void onHomepageReady() {
        softwareUpdate(null, null);
    }
}
