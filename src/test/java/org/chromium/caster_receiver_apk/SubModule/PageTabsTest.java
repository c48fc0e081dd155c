package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.chromium.caster_receiver_apk.TvAppHarness.key;
import static org.chromium.caster_receiver_apk.TvAppHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.live.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.chromium.caster_receiver_apk.TvAppHarness;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.ShellManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTabsTest {
    @Test
    public void aNewTabIsCoveredUntilItsPageLoadsAndBackSwitchesHomeBehindTheQuickCover() throws Exception {
        final TvMainActivity activity = TvAppHarness.start();
        final ShellManager shells = activity.getShellManager();
        // the cover's background, from a file so that nothing is fetched
        File background = new File(activity.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(background)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final View cover = activity.findViewById(R.id.tab_switching_cover);
        final View quick_cover = activity.findViewById(R.id.tab_quick_switch_cover);
        String url = "http://127.0.0.1/page.html";

        assertEquals("newTab", activity.quickGet(PageTabsManager.class).launchTab(url,
                "{\"tab_name\":\"tab_news\",\"loading_background_url\":\"file://" + background + "\"}"));
        waitUntil("the new tab in front", () -> shells.getShell("tab_news") == shells.getActiveShell());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(shells.getActiveShell().getUrl().endsWith("?tab_name=tab_news&target_url=" + url));
        // keys wait while the cover is up
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);

        // the tab root page reports its DOM loaded: the cover goes half a second later
        shells.getContentViewProxy().invokeJavascriptInterface("jSystemJsDelegate",
                "mainFrameDOMContentLoaded", "tab_news", url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, cover.getVisibility());

        // no page history in the tab: BACK takes the home tab back to the front
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, quick_cover.getVisibility());
        waitUntil("the home tab in front", () -> shells.getShell(ShellManager.TAB_HOME) == shells.getActiveShell());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, quick_cover.getVisibility());
        assertTrue(shells.isShellAlive("tab_news"));
    }
}
