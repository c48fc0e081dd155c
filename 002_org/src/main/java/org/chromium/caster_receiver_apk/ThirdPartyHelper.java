/*
 * Registers third-party integration modules over three lifecycle stages. The extensions module is
 * created and started when the browser starts and registers its JavaScript when the browser is
 * ready. At that stage the WuKong module made earlier by loadEarly is also added. Once the
 * homepage is ready, the Adot and MoreTv modules are added and exposed to page scripts as
 * jAdotHelper and jMoreTvHelper, and the parser module is registered.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.ExtensionsHelper;
import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.SubModule.WuKongHelper;
import org.chromium.content.browser.ContentViewProxy;

public class ThirdPartyHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "ThirdPartyHelper";
    
    /**
     * Static, so loadEarly can fill it without a helper instance; onBrowserReady registers
     * whatever it holds, which is null if loadEarly never ran.
     */
    private static WuKongHelper mWuKongHelper = null;

    public ThirdPartyHelper(TvMainActivity main_activity) {
        super(main_activity);
    }
    
    public static void loadEarly(TvMainActivity main_activity) {
        mWuKongHelper = new WuKongHelper(main_activity);
    }

    @Override
    public void onBrowserStarting() {
        putModule(new ExtensionsHelper(tv_main_activity_));
        getModule(ExtensionsHelper.class).startExtension();
    }

    @Override
    public void onBrowserReady() {
        getModule(ExtensionsHelper.class).registerJavascript();
        
        putModule(WuKongHelper.class, mWuKongHelper);
    }

    @Override
    public void onHomepageReady() {
        Log.i(TAG, "zyl: onHomepageReady");
        // 3rd party modules
        putModule(new AdotHelper(tv_main_activity_));
        putModule(new MoreTvHelper(tv_main_activity_));
        ContentViewProxy content_view_proxy = tv_main_activity_.quickGet(ContentViewProxy.class);
        content_view_proxy.addJavascriptInterface(getModule(AdotHelper.class), "jAdotHelper");
        content_view_proxy.addJavascriptInterface(getModule(MoreTvHelper.class), "jMoreTvHelper");
        
        putModule(new SeldanixParserHelper(tv_main_activity_));
    }

}
