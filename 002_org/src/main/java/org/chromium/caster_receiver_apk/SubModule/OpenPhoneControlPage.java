/*
 * Keeps the phone-side control page in step with whichever browser tab is active. On each tab
 * switch it reads the tab's settings JSON and either replays that tab's saved control-page setting
 * or resets to a blank page. JavaScript calls SetControlPage, which posts to the main looper,
 * stores the setting on the active tab's PageTab, then parses out the url and hands it to the
 * bridge client. ResetControlPage takes that same path with a fixed about:blank setting.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPhoneControlPage {
    private static final String TAG = "OpenPhoneControlPage";
    private Context mContext;
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;
    private ShellManager mShellManager;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Setting used for resets; it parses to the url about:blank.
     */
    private static final String NO_CONTROL_SETTING = "{\"url\":\"about:blank\"}";

    public OpenPhoneControlPage(TvMainActivity main_activity, SeldaNixTvBridgeClient tv_bridge_client) {
        mContext = main_activity.getActualActivity();
        mSeldaNixTvBridgeClient = tv_bridge_client;
        mShellManager = main_activity.quickGet(ShellManager.class);
        // Field initializers run before the constructor body, so mTabSwitchListener is already
        // built when it is registered here.
        mShellManager.addTabSwitchListener(mTabSwitchListener);
    }

    ShellManager.TabSwitchListener mTabSwitchListener = new ShellManager.TabSwitchListener() {
        @Override
        public void onTabSwitch(final String to_tab) {
            // With no active shell the switch is ignored; otherwise the shell's ex data is assumed
            // to be a PageTab.
            if (mShellManager.getActiveShell() != null) {
                final PageTab page_tab_info =
                        (PageTab) mShellManager.getActiveShell().getExData();
                // Stays false when the key is missing or the settings JSON fails to parse, and
                // both cases lead to a reset.
                boolean has_phone_control_page = false;
                try {
                    JSONObject setting_obj = new JSONObject(page_tab_info.getSettings());
                    if (setting_obj.has("has_phone_control_page")) {
                        has_phone_control_page = setting_obj.getBoolean("has_phone_control_page");
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "onTabSetting(): JSON error has_phone_control_page");
                }
                // Restore the tab's saved control page, or reset to blank
                if (has_phone_control_page) {
                    // A flagged tab with no saved setting yet leaves the current control page
                    // unchanged.
                    if (page_tab_info.getPhonePageSetting() != null) {
                        setControlPageInternal(page_tab_info.getPhonePageSetting());
                    } else {
                        Log.i(TAG, "onTabSwitch(): " +
                                "No set page URL yet for tab name=" + page_tab_info.getTabName());
                    }
                } else {
                    ResetControlPage();
                }
            }
        }
    };

    @JavascriptInterface
    public void SetControlPage(String setting_json) {
        Log.i(TAG, "SetControlPage, json=" + setting_json);
        // The active shell is looked up when the runnable runs on the main looper, not when the
        // call arrives.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PageTab page_tab_info =
                        (PageTab) mShellManager.getActiveShell().getExData();
                // The setting is stored before it is parsed, so even one without a url is replayed
                // on the next switch back to this tab.
                page_tab_info.setPhonePageSetting(setting_json);
                setControlPageInternal(setting_json);
            }
        });
    }

    private void setControlPageInternal(String setting_json) {
        String control_url = "";
        try {
            JSONObject setting_obj = new JSONObject(setting_json);
            // A missing url key throws here, and the method returns without contacting the bridge.
            control_url = setting_obj.getString("url");
        } catch (JSONException e) {
            Log.e(TAG, "SetControlPage(): JSON error");
            return;
        }
        SeldaNixTvBridgeClient.ControlPageSetting page_setting =
                new SeldaNixTvBridgeClient.ControlPageSetting(control_url, "0.0.0");
        mSeldaNixTvBridgeClient.changeControlPage(page_setting);
    }

    @JavascriptInterface
    public void ResetControlPage() {
        // Because this goes through SetControlPage, the blank setting also overwrites the active
        // tab's saved setting.
        SetControlPage(NO_CONTROL_SETTING);
    }

    @JavascriptInterface
    public void ResetSavedControlPage() {
        // Only logs; no state changes.
        Log.e(TAG, "ResetSavedControlPage(): this is deprecated API");
    }

}
