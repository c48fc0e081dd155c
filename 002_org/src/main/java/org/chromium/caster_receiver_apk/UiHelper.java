/*
 * Creates and registers the screen-side UI modules of the TV activity in stages, one batch per
 * lifecycle hook. It also wires some of them to the page as JavaScript interfaces or to modules
 * held by other helpers. The startup-screen control is built statically by loadEarly and only
 * registered by the constructor, so loadEarly has to run first. Later hooks look modules up with
 * getModule, which relies on an earlier step having put them.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.IframeUrlChangeCover;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.SubModule.NativeAppWebLoader;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.SubModule.StatisticsLayoutView;
import org.chromium.caster_receiver_apk.SubModule.TabQuickSwitchCover2;
import org.chromium.caster_receiver_apk.SubModule.TabSwitchingCover2;
import org.chromium.content.browser.ContentViewProxy;

public class UiHelper extends TvMainActivity.ModulesHelper {
	private static final String TAG = "UiHelper";
	/**
	 * Static so that loadEarly can create it before any UiHelper exists; the constructor registers
	 * whatever it holds at that moment.
	 */
	private static StartupScreenControl mStartupScreenControl = null;
	public UiHelper(TvMainActivity main_activity) {
		super(main_activity);
    	putModule(mStartupScreenControl);
    	putModule(new NetworkStatusUi(tv_main_activity_));
	}
	public static void loadEarly(TvMainActivity main_activity){
		mStartupScreenControl = new StartupScreenControl(main_activity);
		// no enter cover when launched by the rec SDK
		if (!main_activity.launchByRecSDK()){
			mStartupScreenControl.showEnterCover();
		}
	}
	@Override
	public void onBrowserStarting() {
		// Measures the screen using the video layer frame; setupMenuLayout later reads
		// SystemInfo.getScreenInfo().
		SystemInfo.measureScreen(tv_main_activity_.getActualActivity(), (FrameLayout)tv_main_activity_.findViewById(R.id.contentview_video_layer));
        putModule(new CircleAnimView(tv_main_activity_));
	}
	@Override
	public void onBrowserReady() {
		// init tab switching cover
		putModule(new TabSwitchingCover2(tv_main_activity_));
		// The cover must be put before this line, since getModule fetches the same instance to
		// expose to the page as jTabSwitchingCover2.
		tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterface(getModule(TabSwitchingCover2.class), "jTabSwitchingCover2");
		putModule(new TabQuickSwitchCover2(tv_main_activity_));

		putModule(new IframeUrlChangeCover(tv_main_activity_));
			
		// init menu layout
		setupMenuLayout();
	    
		// init statistics layout
		setupStatisticsLayout();
	    
	    putModule(new NativeAppWebLoader(tv_main_activity_));
	    putModule(new ImeView(tv_main_activity_, (FrameLayout)tv_main_activity_.findViewById(R.id.over_layer)));
	    
	    MousePointerView mouse_pointer_view = new MousePointerView(tv_main_activity_);
	    putModule(mouse_pointer_view);
	    // The pointer view is handed to the gesture receiver owned by the CastLinkerHelper helper,
	    // so that helper must already hold a RemoteGuestureReceiver.
	    tv_main_activity_.<RemoteGuestureReceiver>getModule("CastLinkerHelper", RemoteGuestureReceiver.class)
	    					.SetMousePointer(mouse_pointer_view);
	    // Looks up the control registered in the constructor; this works only if loadEarly created
	    // it.
	    getModule(StartupScreenControl.class).checkStartupImageWithServer();
	}
	@Override
	public void onHomepageReady() {
		// auto update
		AutoUpdateTv auto_updater = new AutoUpdateTv(tv_main_activity_, tv_main_activity_.<SeldaNixTvBridgeClient>getModule("CastLinkerHelper",SeldaNixTvBridgeClient.class));
        // The updater gets the bridge client held by CastLinkerHelper, is exposed to the page as
        // jAutoUpdateTv, and starts its check once the home page is ready.
        putModule(auto_updater);
        tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterface(auto_updater, "jAutoUpdateTv");
        auto_updater.StartCheckUpdate(false, false);
	}
	public void onSeldaNixClientBridgeInited() {
	}
	private void setupMenuLayout(){
	    FrameLayout menu_layout_container = (FrameLayout)tv_main_activity_.findViewById(R.id.menu_layout_container);
	    LayoutInflater inflater = (LayoutInflater) tv_main_activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    SystemInfo.ScreenInfo sinfo = SystemInfo.getScreenInfo();
	    // Without screen info the menu is neither inflated nor registered, so no MenuLayoutView
	    // module exists afterwards.
	    if (sinfo == null) {
	        Log.e("UiHelper" ,"setupMenuLayout(): screen_info is null");
	        return;
	    }	    
	    
	    int screen_width = sinfo.ScreenWidth;
	    int screen_height = sinfo.ScreenHeight;
	    float dpi_scale = sinfo.DpiScale;
	    Log.d("UiHelper" ,"setupMenuLayout(): screenwidth="+screen_width+ ", dpi=" + dpi_scale);
	    MenuLayoutView menu_view;
	    	    
	    // The layout choice uses width divided by the DPI scale. 3840 px at scale 2.0 gives 1920,
	    // and 1920 px at 1.0 also gives 1920; both are above 1900 and get the hdpi menu. 1280 px
	    // at 1.0 gives 1280 and gets the normal menu.
	    boolean is_hdpi_screen =  screen_width / dpi_scale > 1900;
	    
	    if (is_hdpi_screen)
	        menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
	    else
	        menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);

	    // The view is attached full-size to its container and registered before initial() is
	    // called with the activity.
	    menu_layout_container.addView(menu_view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    putModule(menu_view);
	    menu_view.initial(tv_main_activity_);
	}
	private void setupStatisticsLayout(){
		LayoutInflater inflater = (LayoutInflater) tv_main_activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    FrameLayout statistics_layout_container = (FrameLayout)tv_main_activity_.findViewById(R.id.statistics_layout_container);
	    tv_main_activity_.getApplicationContext();
	    StatisticsLayoutView statistics_view = (StatisticsLayoutView) inflater.inflate(R.layout.statistics_layout, null);
	    statistics_layout_container.addView(statistics_view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    putModule(statistics_view);
	    // Besides being a module, the statistics view is exposed to the page as
	    // jStatisticsLayoutView before it is initialised.
	    tv_main_activity_.quickGet(ContentViewProxy.class).addJavascriptInterface(statistics_view, "jStatisticsLayoutView");
	    statistics_view.initial(tv_main_activity_);
	}
}
