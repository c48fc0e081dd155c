package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The phone's page commands (R_G_) act on the browser: addresses, history, page actions, keys, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, TvAppHost.InjectedInput.class})
public class PhoneNavigationTest {
	private PhoneTv mTv;

	private void command(String json) {
		mTv.send("R_G_", json);
	}

	private boolean awaitFront(String tab_name, String url_end) throws Exception {
		return mTv.host.runUntil(5000, () -> {
			Shell shell = mTv.tv.activity.getActiveShell();
			return shell.getTabName().equals(tab_name) && (url_end == null || shell.getUrl().endsWith(url_end));
		});
	}

	@Test
	public void thePhonesPageCommandsActOnTheBrowser() throws Exception {
		mTv = new PhoneTv("phone-a");
		command("{\"type\":\"LOAD_URL\",\"url\":\"127.0.0.1:8080/a.html\"}");
		assertTrue(awaitFront(ShellManager.TAB_DEFAULT, "target_url=127.0.0.1:8080/a.html"));
		Shell tab = mTv.tv.activity.getActiveShell();
		// the page follows a link
		tab.navigateIframe("ifr_page_cast", "http://127.0.0.1:8080/a.html");
		tab.navigateIframe("ifr_page_cast", "http://127.0.0.1:8080/b.html");
		assertTrue(mTv.host.runUntil(5000, () -> tab.canGoBack()));
		command("{\"type\":\"PAGE_HISTORY_OP\",\"operation\":\"back\"}");
		assertTrue(mTv.host.runUntil(5000, () -> tab.canGoForward() && !tab.canGoBack()));
		command("{\"type\":\"PAGE_HISTORY_OP\",\"operation\":\"forward\"}");
		assertTrue(mTv.host.runUntil(5000, () -> tab.canGoBack() && !tab.canGoForward()));
		command("{\"type\":\"PAGE_HISTORY_OP\",\"operation\":\"clear\"}");
		assertTrue(mTv.host.runUntil(5000, () -> !tab.canGoBack()));

		command("{\"type\":\"REFRESH_PAGE\"}");
		assertTrue(mTv.awaitScript("AppContextReciever.getWebPageCast().refreshPage_java();"));
		command("{\"type\":\"COLLECT\"}");
		assertTrue(mTv.awaitScript("AppContextReciever.getWebPageCast().collectCurrentWebSite_java();"));
		command("{\"type\":\"SHOW_MENU\"}");
		assertTrue(mTv.awaitScript("AppContextReciever.getWebPageCast().showMenu_java();"));
		command("{\"type\":\"STOP_LOADING\"}");
		assertTrue(mTv.host.runUntil(5000, () -> ShadowLog.getLogsForTag("ContentViewProxy").stream()
				.anyMatch(log -> log.msg.equals("stopLoading(): tab=" + ShellManager.TAB_DEFAULT))));

		command("{\"type\":\"HOME_PAGE\"}");
		assertTrue(awaitFront(ShellManager.TAB_HOME, null));
		// the tab's cover could not start (its image's host is out of reach): once the home tab's
		// quick-switch cover has gone (2 s at most), BACK asks to exit at once
		mTv.host.skip(2000);
		mTv.tv.key(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		mTv.tv.key(KeyEvent.KEYCODE_BACK);
		// a word is searched for
		command("{\"type\":\"LOAD_URL\",\"url\":\"tv\"}");
		assertTrue(awaitFront(ShellManager.TAB_DEFAULT, "target_url=www.baidu.com/s?wd=tv"));

		// the phone's keys reach the TV's key chain: MENU opens the menu
		MenuLayoutView menu = mTv.tv.activity.getModule("UiHelper", MenuLayoutView.class);
		command("{\"type\":\"SIMULATE_KEY_EVENT\",\"keyCode\":" + KeyEvent.KEYCODE_MENU + ",\"Action\":\"down\"}");
		command("{\"type\":\"SIMULATE_KEY_EVENT\",\"keyCode\":" + KeyEvent.KEYCODE_MENU + ",\"Action\":\"up\"}");
		assertTrue(mTv.host.runUntil(5000, () -> menu.isMenuVisible()));

		// the browser closes; the process would end 1.5 s later, so the test stops here
		command("{\"type\":\"EXIT_BROWSER\"}");
		assertTrue(mTv.host.runUntil(1000, () -> mTv.tv.activity.isFinishing()));
		mTv.phone.close();
	}
}
