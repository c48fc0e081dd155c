package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.android.live.R;

import java.time.Duration;
import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The TV remote's keys, sent to the window in front as the TV does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class TvRemoteTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ServiceHost mHost = new ServiceHost(mApp);
	private TvAppHost mTv;

	@Test
	public void backOnTheHomePageAsksToExitAndItsPositiveButtonExits() throws Exception {
		mTv = TvAppHost.launch(mHost, mApp, null);
		mTv.key(KeyEvent.KEYCODE_BACK);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// the remote's OK lands on the positive button, which has the focus
		mTv.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(prompt.isShowing());
		assertTrue(mTv.activity.isFinishing());
		// taken down, the activity ends its process (System.exit follows 1.5 s later, not run here)
		assertTrue(mTv.takeDownIfFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backGoesBackInTheHomePageHistoryBeforeItAsksToExit() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("extra.homepage.url", "http://127.0.0.1:8080/home.html");
		mTv = TvAppHost.launch(mHost, mApp, extras);
		Shell home = mTv.activity.getActiveShell();
		home.navigateIframe("ifr_page_cast", "http://127.0.0.1:8080/home.html");
		home.navigateIframe("ifr_page_cast", "http://127.0.0.1:8080/news.html");
		shadowOf(Looper.getMainLooper()).idle();
		mTv.key(KeyEvent.KEYCODE_BACK);
		assertTrue(home.canGoForward());
		assertNull(ShadowDialog.getLatestDialog());
		mTv.key(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void menuButtonsActOnTheBrowser() throws Exception {
		mTv = TvAppHost.launch(mHost, mApp, null);
		ShellManager shells = mTv.activity.getShellManager();
		String site = "http://127.0.0.1:8080/a.html";

		menu(R.id.btn_icon_address, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(mTv.activity.getModule("UiHelper", MenuLayoutView.class).isAddressBarVisible());
		((EditText) mTv.activity.findViewById(R.id.address_input)).setText("127.0.0.1:8080/a.html");
		mTv.activity.findViewById(R.id.input_ok).performClick();
		inFront(site);

		// the new tab has no history: back is the home tab, and forward the site again
		menu(R.id.btn_icon_back, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(ShellManager.TAB_HOME, shells.getActiveShell().getTabName());
		menu(R.id.btn_icon_forward, KeyEvent.KEYCODE_DPAD_RIGHT);
		inFront(site);
		menu(R.id.btn_icon_home);
		assertTrue(mHost.runUntil(3000, () -> shells.getActiveShell().getTabName().equals(ShellManager.TAB_HOME)));

		menu(R.id.btn_icon_refresh, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(lastScripts().contains("iframe_page_cast_.contentWindow.location.reload()"));
		menu(R.id.btn_icon_collect, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(lastScripts().toString().contains("window.insertIntoWebCollection("));
		assertEquals(mTv.activity.getString(R.string.WebsiteCollect), ShadowToast.getTextOfLatestToast());
		menu(R.id.btn_icon_exit, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(mTv.activity.isFinishing());
	}

	/**
	 * MENU, once a tab switch's quick-switch cover has let the keys go (2 s at most), opens the menu
	 * on its Home button; the D-pad moves to the button and OK presses it.
	 */
	private void menu(int button, int... moves) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mTv.key(KeyEvent.KEYCODE_MENU);
		assertTrue(mTv.activity.getModule("UiHelper", MenuLayoutView.class).isMenuVisible());
		View window = mTv.activity.getWindow().getDecorView();
		assertEquals(R.id.btn_icon_home, window.findFocus().getId());
		for (int move : moves) {
			mTv.key(move);
		}
		assertEquals(mTv.activity.getResources().getResourceEntryName(button),
				mTv.activity.getResources().getResourceEntryName(window.findFocus().getId()));
		mTv.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** A tab with the site comes to the front; its page reports its content loaded, and its cover goes. */
	private void inFront(String site) throws Exception {
		assertTrue(mHost.runUntil(3000, () -> mTv.activity.getActiveShell().getUrl().endsWith("&target_url=" + site)));
		mTv.js("jSystemJsDelegate", "mainFrameDOMContentLoaded", mTv.activity.getActiveShell().getTabName(), site);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private List<String> lastScripts() {
		List<String> scripts = mTv.activity.getActiveShell().getContentViewCore().getEvaluatedScripts();
		return scripts.subList(Math.max(0, scripts.size() - 3), scripts.size());
	}
}
