package org.chromium.caster_receiver_apk.InputModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.chromium.caster_receiver_apk.TvAppHarness.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.TvAppHarness;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.service_server.ServiceHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class KeyChainTest {
    private TvAppHost mTv;
    private TvMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mTv = TvAppHost.launch(new ServiceHost(app), app, null);
        mActivity = mTv.activity;
    }

    @Test
    public void backOnTheHomeTabAsksToExit() {
        assertFalse(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog exit_dialog = ShadowDialog.getLatestDialog();
        assertNotNull(exit_dialog);
        assertTrue(exit_dialog.isShowing());
    }

    @Test
    public void menuKeyOpensAndClosesTheMenuAndBackClosesIt() {
        MenuLayoutView menu = mActivity.getModule("UiHelper", MenuLayoutView.class);
        assertFalse(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isMenuVisible());
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(menu.isMenuVisible());

        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isMenuVisible());
        // the BACK that closed the menu asks nothing more
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void enterRepeatedBeforeItsReleaseIsSwallowed() {
        assertFalse(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // an up whose down went elsewhere is not the chain's
        assertFalse(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    private List<String> pageScripts() {
        return mActivity.getActiveShell().getContentViewCore().getEvaluatedScripts();
    }

    @Test
    public void aKeyThePageCatchesGoesToThePageWhichMayPassItBack() throws Exception {
        final MenuLayoutView menu = mActivity.getModule("UiHelper", MenuLayoutView.class);
        mTv.js("jJsCatchedKey", "addJsCatchedKeyCode", "82");
        mTv.key(KeyEvent.KEYCODE_MENU);
        assertTrue(pageScripts().toString(), pageScripts().get(pageScripts().size() - 1)
                .contains("contentWindow.oncatchedkeyevent(82,1)"));
        assertFalse(menu.isMenuVisible());

        // the page declines the key: it goes on through the chain and opens the menu
        mTv.js("jContentShellJBridge", "passthroughCatchedKeyCode", "82", "1");
        TvAppHarness.waitUntil("the menu open", () -> menu.isMenuVisible());
        // the page catches nothing more: MENU closes the menu
        mTv.js("jJsCatchedKey", "clearAllJsCatchedKeyCode");
        mTv.key(KeyEvent.KEYCODE_MENU);
        assertFalse(menu.isMenuVisible());
    }

    @Test
    public void backHidesWhatThePhoneCastsBeforeAnythingElse() {
        // the page tells the bridge (on the engine's thread, which posts to the main thread)
        ContentViewProxy page = mActivity.getShellManager().getContentViewProxy();
        page.invokeJavascriptInterface("jContentShellJBridge", "onRemoteVideoCasting");
        shadowOf(Looper.getMainLooper()).idle();
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(pageScripts().contains("hideRemoteVideo()"));
        assertNull(ShadowDialog.getLatestDialog());

        page.invokeJavascriptInterface("jContentShellJBridge", "onRemoteVideoHidden");
        shadowOf(Looper.getMainLooper()).idle();
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void inMouseModeTheDpadMovesThePointer() throws Exception {
        MousePointerView pointer = mActivity.getModule("UiHelper", MousePointerView.class);
        int y = pointer.getPointerY();
        // the home tab turns mouse mode off: the D-pad goes to the page
        assertFalse(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(y, pointer.getPointerY());

        mActivity.getModule("InputHelper", KeyboardDispatcher.class).setMouseMode(true);
        assertTrue(mActivity.mUserInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue("pointer y " + y + " -> " + pointer.getPointerY(), pointer.getPointerY() > y);
        // The pointer's 5 s hide watch loops on the real clock with SystemClock.sleep, which moves
        // Robolectric's clock at each turn: let it end before anything runs the main looper again.
        Thread.sleep(5500);
    }
}
