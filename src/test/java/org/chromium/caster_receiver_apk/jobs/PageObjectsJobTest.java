package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.android.live.R;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's objects' jobs, each asked for as a page asks: through the engine's JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PageObjectsJobTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ServiceHost mHost;
	private TvAppHost mTv;

	@Before
	public void setUp() throws Exception {
		mHost = new ServiceHost(mApp);
		mTv = TvAppHost.launch(mHost, mApp, null);
	}

	private boolean awaitScript(String script) throws Exception {
		return mHost.runUntil(5000, () -> ContentViewCore.getScriptRecord().contains("tab_home: " + script));
	}

	@Test
	public void theBufferingCircleShowsAndItsHideGivesTheFocusBackToThePage() throws Exception {
		CircleAnimView circle = mTv.activity.quickGet(CircleAnimView.class);
		mTv.js("jSystemJsDelegate", "onStartBufferVideo");
		assertTrue(mHost.runUntil(2000, () -> circle.isVisible()));
		mTv.js("jSystemJsDelegate", "onHideRemoteVideo");
		assertTrue(mHost.runUntil(2000, () -> !circle.isVisible()));
		assertTrue(awaitScript("focusOnPageCastIframe()"));
	}

	@Test
	public void liveTvIsEnteredWithItsIframeFocusedAndLeftForThePageCastOne() throws Exception {
		SystemJsDelegate delegate = mTv.activity.quickGet(SystemJsDelegate.class);
		mTv.js("jSystemJsDelegate", "activateLivetvIframe");
		assertTrue(delegate.isLivetvActivate());
		assertTrue(awaitScript("enterLivetv()"));
		assertTrue(awaitScript("iframe_livetv_.focus()"));
		mTv.js("jSystemJsDelegate", "exitLivetvIframe");
		assertFalse(delegate.isLivetvActivate());
		assertTrue(awaitScript("iframe_livetv_.style.display='none';"));
		assertTrue(awaitScript("focusOnPageCastIframe()"));
		mTv.js("jSystemJsDelegate", "requestFocusOnMoretvIframe");
		assertTrue(awaitScript("iframe_moretv_.contentWindow.focus()"));
	}

	@Test
	public void theStatisticsOverlayShowsThePagesFrameRate() throws Exception {
		View statistics = mTv.activity.findViewById(R.id.statistics_layout_content).getRootView()
				.findViewById(R.id.FPS_value);
		mTv.js("jStatisticsLayoutView", "showStatics", "true");
		mTv.js("jStatisticsLayoutView", "updateStaticsFPS", "29.5");
		assertTrue(mHost.runUntil(3000, () -> "29.5".equals(((TextView) statistics).getText().toString())));
		assertTrue(statistics.isShown());
		mTv.js("jStatisticsLayoutView", "showStatics", "false");
		assertTrue(mHost.runUntil(2000, () -> !statistics.isShown()));
	}

	@Test
	public void thePagesFontConfigIsAnsweredAndTheDevtoolsDownloadReported() throws Exception {
		mTv.js("jBrowserExtension", "configCustomFonts", "[{\"name\":\"../f.ttf\"}]", "onFonts");
		assertTrue(awaitScript("onFonts(-2, 'invalid_arguments')"));
		// this build's start-up parameters turn no custom fonts on
		mTv.js("jBrowserExtension", "configCustomFonts",
				"[{\"name\":\"f.ttf\",\"url\":\"http://127.0.0.1:1/f.ttf\",\"family_names\":[\"F\"]}]", "onFonts");
		assertTrue(awaitScript("onFonts(-3, 'not_enabled')"));
		// the devtools host is out of reach here
		mTv.js("jBrowserExtension", "downloadDevtoolsResources");
		assertTrue(mHost.runUntil(10000, () -> "Failed to download devtools_resources_39_v2.pak"
				.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aManualUpdateCheckShowsItsProgressAndItsResult() throws Exception {
		mTv.js("jContentShellJBridge", "onHomepageReady");
		assertTrue(mHost.runUntil(5000, () -> mTv.activity.hasModule("UiHelper",
				org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv.class)));
		mTv.js("jAutoUpdateTv", "StartCheckUpdate", "true", "true");
		// the update hosts are out of reach here: the check fails, and says so
		String failed = mApp.getString(R.string.AutoUpdateTv_DownloadFailed);
		assertTrue(mHost.runUntil(20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.AutoUpdateTv_StartToCheckUpdate)));
		// its progress showed until then
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theIframesNewUrlIsCoveredUntilItsPageHasLoaded() throws Exception {
		View cover = mTv.activity.findViewById(R.id.url_change_cover);
		mTv.js("jContentShellJBridge", "onIframeUrlChanging");
		assertTrue(mHost.runUntil(2000, () -> cover.getVisibility() == View.VISIBLE));
		mTv.js("jSystemJsDelegate", "mainFrameDOMContentLoaded", "tab_home", "http://127.0.0.1/next.html");
		assertTrue(mHost.runUntil(2000, () -> cover.getVisibility() == View.GONE));
	}

	@Test
	public void thePageListsItsLocalPackages() throws Exception {
		JSONArray packages = new JSONArray((String) mTv.js("jLocalJsManager", "getList"));
		assertTrue(packages.toString(), packages.length() > 0);
		String name = packages.getJSONObject(0).getString("name");
		assertEquals(packages.getJSONObject(0).toString(), mTv.js("jLocalJsManager", "getItemJson", name));
	}
}
