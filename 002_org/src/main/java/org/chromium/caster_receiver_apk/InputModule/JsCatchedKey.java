/*
 * Lets the active page's script claim chosen key codes. A claimed key is consumed here and offered
 * to the page, and the page decides whether to hand it back. Pages register codes on the active
 * tab through addJsCatchedKeyCode and clear them with clearAllJsCatchedKeyCode. onKeyEvent reads
 * that tab's list, and a handed-back key re-enters KeyboardDispatcher through
 * onJsPassthroughCatchedKeyCode.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.PageTab;
import org.chromium.caster_receiver_apk.SubModule.PageTabsManager;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;

public class JsCatchedKey implements KeyboardDispatcher.KeyProcessor {
    private static final String TAG = "JsCatchedKey";

    private TvMainActivity mActivity;
    private KeyboardDispatcher mKeyboardDispatcher;
    
    public JsCatchedKey(TvMainActivity activity, KeyboardDispatcher dispatcher){
        mActivity = activity;
        mKeyboardDispatcher = dispatcher;
    }
    @Override
    public boolean onKeyEvent(int key_code, int key_action, KeyEvent event) {
        // js catch key
        // if javascript has interest in this key code, notify it
        PageTabsManager page_tab_manager = mActivity.<PageTabsManager>quickGet(PageTabsManager.class);
        // Without a tab manager, or without a catch list for the active tab, nothing is claimed
        // and the key goes on to other processors.
        if (page_tab_manager == null) return false;
        List<Integer> javascript_catched_keys_list = page_tab_manager.getActiveTabCatchedKeyList();
        if (javascript_catched_keys_list == null) return false;
        for (int i = 0; i < javascript_catched_keys_list.size(); i ++){
            // If the web content view is missing or not focused, the loop stops and the key is not
            // claimed, so a page only catches keys while it has focus.
            if (mActivity.<ContentViewProxy>quickGet(ContentViewProxy.class) == null || mActivity.<ContentViewProxy>quickGet(ContentViewProxy.class).getContentView() == null || !mActivity.<ContentViewProxy>quickGet(ContentViewProxy.class).getContentView().isFocused()) 
                break;
            int catched_keycode = event.getKeyCode();
            // The code compared and sent is the event's own key code, not the key_code parameter.
            if (javascript_catched_keys_list.get(i) == catched_keycode){
                // inform javascript and wait callback
            	final StringBuilder cmd_sb = new StringBuilder();
            	// For key 4 released on the normal page, this builds try{if
            	// (iframe_page_cast_.contentWindow.oncatchedkeyevent(4,1))
            	// jContentShellJBridge.passthroughCatchedKeyCode(4,1);}catch(e){...}. A truthy
            	// return from the page, or any exception, hands the key back to native code
            	// through the jContentShellJBridge interface.
            	cmd_sb.append("try{if (");
            	if (!mActivity.<SystemJsDelegate>quickGet(SystemJsDelegate.class).isLivetvActivate())
            		cmd_sb.append("iframe_page_cast_.");
            	else
            		cmd_sb.append("iframe_livetv_.");
            	cmd_sb.append("contentWindow.oncatchedkeyevent("); cmd_sb.append(catched_keycode); cmd_sb.append(",");
            	cmd_sb.append(event.getAction()); cmd_sb.append("))");
            	cmd_sb.append(" jContentShellJBridge.passthroughCatchedKeyCode(");
            	cmd_sb.append(catched_keycode); cmd_sb.append(",");cmd_sb.append(event.getAction());cmd_sb.append(");");
            	cmd_sb.append("} catch(e) {");
            	cmd_sb.append("jContentShellJBridge.passthroughCatchedKeyCode("); cmd_sb.append(catched_keycode); cmd_sb.append(",");cmd_sb.append(event.getAction());cmd_sb.append(");");
            	cmd_sb.append("console.log(\"contentWindow.oncatchedkeyevent() error see the following stack\");");
            	cmd_sb.append("console.log(e);");
            	cmd_sb.append("}");
            	// The key is reported as consumed before the script answers; a hand-back arrives
            	// later as a separate call.
            	mActivity.<ContentViewProxy>quickGet(ContentViewProxy.class).evaluateJavaScript(cmd_sb.toString());
                // if it is interested in this keycode, consume the key
                return true;
            }
        }
        return false;
    }

    /**
     * disable default key event, restore it after receiving js release catched key message<br>
     * most of the time, pair with release
     */
    @JavascriptInterface
    public void addJsCatchedKeyCode(int key_code){
        // Codes are stored on the tab that is active at call time. With no tab manager or no
        // active tab, the request is silently dropped.
        PageTabsManager page_tab_manager = mActivity.<PageTabsManager>quickGet(PageTabsManager.class);
        if (page_tab_manager != null){
            PageTab active_page_tab = page_tab_manager.getActivePageTab();
            if (active_page_tab != null) 
                active_page_tab.addJsCatchedKeyCode(key_code);
        }
    }
    /**
     * dispatch a catched key code that javascript passed back
     */
    public void onJsPassthroughCatchedKeyCode(KeyEvent event){
        // Each handed-back event gets its own new InputProcessResult.
        mKeyboardDispatcher.dispatchKeyEventAfterJsCatched(event, new KeyboardDispatcher.InputProcessResult());
    }
    /**
     * clear all catched key codes of the active page
     */
    @JavascriptInterface
    public void clearAllJsCatchedKeyCode(){
        PageTabsManager page_tab_manager = mActivity.<PageTabsManager>quickGet(PageTabsManager.class);
        if (page_tab_manager != null){
            PageTab active_page_tab = page_tab_manager.getActivePageTab();
            if (active_page_tab != null)
                active_page_tab.clearAllJsCatchedKeyCode();
        }
    }
}
