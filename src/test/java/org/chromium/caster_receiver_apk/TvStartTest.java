package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import cn.seldanix.base.PageUpdater;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.android.live.R;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.chromium.service_server.TestPhone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class TvStartTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void theStartReachesTheHomeTabOnTheHomepageBehindTheEnterCover() throws Exception {
		ServiceHost host = new ServiceHost(mApp);
		TvAppHost tv = TvAppHost.launch(host, mApp, null);
		Shell home = tv.activity.getActiveShell();
		assertEquals(ShellManager.TAB_HOME, home.getTabName());
		String homepage = tv.activity.getModule("BrowserHelper", PageUpdater.class).getUrl();
		assertTrue(homepage, homepage.endsWith("/LocalPage/homepage/1/offline_html/index.html"));
		assertTrue(home.getUrl(), home.getUrl().endsWith("/asset_res/my_app.html?tab_name=tab_home&target_url=" + homepage));
		assertEquals(View.VISIBLE, tv.activity.findViewById(R.id.startup_screen).getVisibility());
		assertFalse(tv.activity.isActivityReadyToUse());
		// the bridge waits for the homepage before it binds the service
		host.run(1500);
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void theHomepageReadyCallClosesTheCoverAndConnectsTheBridgeToTheService() throws Exception {
		ServiceHost host = new ServiceHost(mApp);
		host.boot();
		TvAppHost tv = TvAppHost.launch(host, mApp, null);
		tv.js("jContentShellJBridge", "onHomepageReady");
		assertTrue(host.runUntil(1000, () -> tv.activity.isActivityReadyToUse()));
		assertEquals(View.GONE, tv.activity.findViewById(R.id.startup_screen).getVisibility());
		assertTrue(tv.activity.hasModule("ThirdPartyHelper", AdotHelper.class));

		SeldaNixTvBridgeClient bridge = tv.activity.quickGet(SeldaNixTvBridgeClient.class);
		assertTrue(host.runUntil(10000, () -> bridge.getLoadedBridgeProxy() != null));
		// a phone finds the app's pins up: the socket receiver asks it to connect to its own port
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await("CLSD:connect", 8000));
		host.destroy();
	}

	@Test
	public void theCoverStaysItsShowingTimeThoughTheHomepageIsReadySooner() throws Exception {
		SharedPreferences prefs = DyLoadConstantsDup.getDyLoadInfoPrefs(mApp);
		prefs.edit().putInt("startup_image_showing_time", 3000).commit();
		try {
			ServiceHost host = new ServiceHost(mApp);
			TvAppHost tv = TvAppHost.launch(host, mApp, null);
			long shown = System.currentTimeMillis();
			View cover = tv.activity.findViewById(R.id.startup_screen);
			tv.js("jContentShellJBridge", "onHomepageReady");
			assertEquals(View.VISIBLE, cover.getVisibility());
			assertTrue(host.runUntil(5000, () -> cover.getVisibility() == View.GONE));
			assertTrue(System.currentTimeMillis() - shown >= 2500);
		} finally {
			prefs.edit().remove("startup_image_showing_time").commit();
		}
	}

	@Test
	public void aHomepageUrlFromTheLauncherOpensInTheHomeTab() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("extra.homepage.url", "http://127.0.0.1:8080/home.html");
		TvAppHost tv = TvAppHost.launch(new ServiceHost(mApp), mApp, extras);
		assertEquals(ShellManager.TAB_HOME, tv.activity.getActiveShell().getTabName());
		assertTrue(tv.activity.getActiveShell().getUrl().endsWith("&target_url=http://127.0.0.1:8080/home.html"));
	}
}
