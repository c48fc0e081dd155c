/*
 * Configures a PageUpdater for the "other_homepage" page from the launching Intent. An optional
 * JSON string in "extra.localjs.config" can set asset extraction, an alias and an update check
 * URL. The constructor parses it before calling extractFromAssetIfNeeded, so extraction sees the
 * parsed flag. The update URL is handed to the base class only when non-empty.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.seldanix.base.LocalJsManager;
import cn.seldanix.base.PageUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPageUpdater extends PageUpdater {

    private static final String TAG = "SdkPageUpdater";

    // options controlled by intent
    private boolean mInAsset;
    /**
     * Stays empty unless the config supplies it; an empty value makes onSoftwareUpdate do nothing.
     */
    private String mUpdateCheckUrl = "";

    public SdkPageUpdater(Context ctx, LocalJsManager js_manager,
                          Intent start_intent) {
        super(ctx, js_manager, "other_homepage");

        // Must run before extraction, because mInAsset and the alias come from the intent.
        parseIntent(start_intent);
        extractFromAssetIfNeeded();
    }

    @Override
    protected String buildHomepageUrl() {
        Log.e(TAG, "Shall not reach, homepage URL shall be replaced by BrowserNavigationDelegate.setHomepage()");
        return null;
    }

    @Override
    protected void onSoftwareUpdate() {
        if (!mUpdateCheckUrl.isEmpty())
            setSoftwareUpdateInfo(mUpdateCheckUrl);
    }

    private void parseIntent(Intent start_intent) {
        // With no extra, the defaults stand: no asset extraction, setAlias is never called, and
        // the update URL stays empty.
        String config_string = start_intent.getStringExtra("extra.localjs.config");

        if (config_string != null) {
            try {
                JSONObject config_json = new JSONObject(config_string);

                // Each key is optional. A JSON type error stops parsing at that key, keeping any
                // values already read; for example, a bad "Alias" after a valid "InAsset" keeps
                // mInAsset.
                if (config_json.has("InAsset"))
                    mInAsset = config_json.getBoolean("InAsset");
                if (config_json.has("Alias")) {
                    String alias = config_json.getString("Alias");
                    setAlias(alias);
                }
                if (config_json.has("UpdateCheckUrl"))
                    mUpdateCheckUrl = config_json.getString("UpdateCheckUrl");
            }
            catch (JSONException e) {
                Log.e(TAG, "parseIntent(): ERROR");
            }
        }
    }

    private void extractFromAssetIfNeeded() {
        if (mInAsset)
            extractFromAsset(false);
    }
}
