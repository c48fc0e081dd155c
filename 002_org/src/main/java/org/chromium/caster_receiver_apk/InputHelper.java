/*
 * Builds the activity's input modules once the browser is ready: a keyboard dispatcher, a
 * JsCatchedKey wrapper around it that page scripts reach as jJsCatchedKey, a casting-UI key
 * dispatcher and a touch dispatcher; nothing happens at browser start.
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.InputModule.CastingUiKeyDispatcher;
import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.content.browser.ContentViewProxy;

public class InputHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "InputHelper";

    public InputHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {

    }

    @Override
    public void onBrowserReady() {
        KeyboardDispatcher keyboard_dispatcher = new KeyboardDispatcher(tv_main_activity_);
        putModule(keyboard_dispatcher);

        // Needs the keyboard dispatcher created just above, so the two steps keep this order.
        JsCatchedKey js_catched_key = new JsCatchedKey(tv_main_activity_, keyboard_dispatcher);
        putModule(js_catched_key);
        tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterface(js_catched_key, "jJsCatchedKey");

        putModule(new CastingUiKeyDispatcher(tv_main_activity_));

        TouchDispatcher touch_dispatcher = new TouchDispatcher(tv_main_activity_);
        putModule(touch_dispatcher);
    }

}
