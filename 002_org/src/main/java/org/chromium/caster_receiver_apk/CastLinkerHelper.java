/*
 * Wires the casting and remote-control side of the TV activity into its module registry at three
 * lifecycle stages. When the browser starts it builds and registers the bridge client, with
 * auto-connect off, and the socket receiver. When the browser is ready it builds the gesture,
 * video, JavaScript, JSON, linker, phone-page, local-resource, video-cast and screenshot modules
 * and exposes most of them to page scripts under fixed names. When the homepage is ready it
 * schedules the single manual connect. The stages must run in that order, since onBrowserReady
 * reads modules that onBrowserStarting put, and the bridge client's init callback links it to the
 * IME view, the force-close listener and the Utils and Ui helpers.
 */
package org.chromium.caster_receiver_apk;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.CastLinkerSocketDReceiver;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.LinkerControl;
import org.chromium.caster_receiver_apk.SubModule.OpenPhoneControlPage;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureDReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteJavascriptReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteJsonReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteLocalResourceReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteVideoCastReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteVideoControlReceiver;
import org.chromium.caster_receiver_apk.SubModule.ScreenshotReceiverPin;
import org.chromium.content.browser.ContentViewProxy;

public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "CastLinkerHelper";

    /**
     * Given to the bridge client once it has finished initialising; on a force-close event it asks
     * the activity to take itself off the activity stack when it closes, and returns false.
     */
    private SeldaNixTvBridgeClient.ForceCloseActivityEventListener mForceCloseActivityEventListener = new SeldaNixTvBridgeClient.ForceCloseActivityEventListener() {

        @Override
        public boolean onForceCloseActivity() {
            Log.i(TAG, "onForceCloseActivity(): enter");
            tv_main_activity_.removeFromActivityStackWhenClose();
            return false;
        }
    };

    public CastLinkerHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {
        // Must run before any module asks for SeldaNixTvBridgeClient; onBrowserReady fetches it for
        // LinkerControl and OpenPhoneControlPage.
        initSeldaNixTvBridgeClient();
        putModule(new CastLinkerSocketDReceiver(tv_main_activity_.getActualActivity()));
    }

    @Override
    public void onBrowserReady() {
        // Fetched once and used for every JavaScript interface and core-change listener
        // registration below.
        ContentViewProxy content_view_proxy = tv_main_activity_.quickGet(ContentViewProxy.class);

        // The navigation delegate comes from the module set of the helper named BrowserHelper, so
        // that helper has to have registered it before this runs.
        RemoteGuestureReceiver remote_guesture_receiver = new RemoteGuestureReceiver(
                tv_main_activity_, content_view_proxy, tv_main_activity_.getModule(
                        "BrowserHelper", BrowserNavigationDelegate.class));
        putModule(remote_guesture_receiver);
        content_view_proxy.addJavascriptInterface(remote_guesture_receiver,
                "jRemoteGuestureReceiver");
        // Besides being callable from page scripts as jRemoteGuestureReceiver, the receiver also
        // listens for core changes of the content view.
        content_view_proxy.addCoreChangedListener(remote_guesture_receiver);

        // Needs the socket receiver put in onBrowserStarting and the direct-control client of the
        // gesture receiver registered just above, so these two registrations must stay ahead of
        // it.
        putModule(new RemoteGuestureDReceiver(tv_main_activity_.getActualActivity(),
                getModule(CastLinkerSocketDReceiver.class),
                getModule(RemoteGuestureReceiver.class).getDirectControlClient()));
        putModule(new RemoteVideoControlReceiver(tv_main_activity_.getActualActivity()));
        content_view_proxy.addJavascriptInterface(
                getModule(RemoteVideoControlReceiver.class),
                "jRemoteVideoControlReceiver");

        putModule(new RemoteJavascriptReceiver(
                tv_main_activity_.getActualActivity(),
                content_view_proxy));
        content_view_proxy.addJavascriptInterface(
                getModule(RemoteJavascriptReceiver.class),
                "jRemoteJavascriptReceiver");

        putModule(new RemoteJsonReceiver(
        		tv_main_activity_.getActualActivity(),
        		content_view_proxy));
        // Page scripts reach the JSON receiver as jTVMessageSender, a name that differs from the
        // class name.
        content_view_proxy.addJavascriptInterface(
                getModule(RemoteJsonReceiver.class),
                "jTVMessageSender");
        
        // LinkerControl and OpenPhoneControlPage both take the bridge client registered by
        // initSeldaNixTvBridgeClient; if that method returned early on a missing package name, no
        // client was put for them to receive.
        putModule(new LinkerControl(tv_main_activity_.getActualActivity(),
                getModule(SeldaNixTvBridgeClient.class)));
        content_view_proxy.addJavascriptInterface(
                getModule(LinkerControl.class),
                "jLinkerControl");

        putModule(new OpenPhoneControlPage(tv_main_activity_,
                getModule(SeldaNixTvBridgeClient.class)));
        content_view_proxy.addJavascriptInterface(
                getModule(OpenPhoneControlPage.class),
                "jOpenPhoneControl");

        // The last three modules are only registered; none of them is exposed to page scripts
        // here.
        putModule(new RemoteLocalResourceReceiver(tv_main_activity_.getActualActivity(),
                content_view_proxy));

        putModule(new RemoteVideoCastReceiver(tv_main_activity_.getActualActivity(),
                content_view_proxy));
        putModule(new ScreenshotReceiverPin(tv_main_activity_.getActualActivity()));
    }

    @Override
    public void onHomepageReady() {
        Log.i(TAG, "zyl: onHomepageReady");
        // The connection is deferred by 1000 ms after the homepage is ready, because auto-connect
        // was turned off in initSeldaNixTvBridgeClient and this is the only place here that connects.
        Handler main_thread_handler = new Handler(Looper.getMainLooper());
        main_thread_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The client is looked up when the delayed task runs, not when it is posted.
                SeldaNixTvBridgeClient bridge_client = tv_main_activity_.quickGet(SeldaNixTvBridgeClient.class);
                bridge_client.manualConnectToService();
            }
        }, 1000);   // 1 second

    } 

    /**
     * Records game_start = 1 in the private startup_image preferences and then tells the bridge
     * client an activity switch is coming; commit() writes synchronously, so the flag is stored
     * before the notification is sent.
     */
    public void indicateSwitchToGameActivity() {
        Log.i(TAG, "indicateSwitchToGameActivity");
        SharedPreferences mPrefs =  tv_main_activity_.getSharedPreferences("startup_image", 0);
        SharedPreferences.Editor mEditor = mPrefs.edit();  
        mEditor.putInt("game_start", 1);
        mEditor.commit();
        getModule(SeldaNixTvBridgeClient.class).indicateActivitySwitching();
    }

    /**
     * Reads the content id, the phone control-page URL and its version name from this app's
     * manifest meta-data, builds the bridge client from them, registers it as a module and then
     * turns off its automatic service connection.
     */
    private void initSeldaNixTvBridgeClient() {
        Runnable inited_callback = new Runnable() {
            @Override
            public void run() {
                    Log.i(TAG, "initSeldaNixTvBridgeClient(): inited done");
                    SeldaNixTvBridgeClient bridge_client = getModule(SeldaNixTvBridgeClient.class);
                    // If the activity is not yet ready to use when init finishes, the bridge
                    // client is told to set its ready status later instead.
                    if (!tv_main_activity_.isActivityReadyToUse()) {
                        bridge_client.setActivityReadyStatusDelayed();
                    }
                 
                    // The IME view comes from the helper named UiHelper and is handed to the
                    // ImeReceiverPin instance for this activity.
                    ImeView ime_view = tv_main_activity_
                            .getModule("UiHelper", ImeView.class);
                    ImeReceiverPin.getInstance(tv_main_activity_.getActualActivity())
                            .setImeControlView(ime_view);
                    // After the listener is set, the Utils and Ui helpers are notified that the
                    // bridge client is initialised, in that order.
                    bridge_client.setForceCloseActivityEventListener(mForceCloseActivityEventListener);
                    ((UtilsHelper)tv_main_activity_.getHelper("UtilsHelper")).onSeldaNixClientBridgeInited();
                    ((UiHelper)tv_main_activity_.getHelper("UiHelper")).onSeldaNixClientBridgeInited();
            }
        };

        String seldanix_tv_content_id, control_page_url, control_page_vername;
        try {
            seldanix_tv_content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(
                    tv_main_activity_.getActualActivity(),
                    "SeldaNixContentId", "");
            control_page_url = SeldaNixPackageInfo.getSelfApplicationMetaData(
                    tv_main_activity_.getActualActivity(),
                    "ControlPageUrlInPhone", "");
            control_page_vername = SeldaNixPackageInfo.getSelfApplicationMetaData(
                    tv_main_activity_.getActualActivity(),
                    "ControlPageVerName", "");
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name ends the setup here: the error is logged, no bridge client is
            // created or registered, and auto-connect is never touched.
            Log.e(TAG, "onCreate(): NameNotFoundException");
            e.printStackTrace();
            return;
        }
        SeldaNixTvBridgeClient.ControlPageSetting control_page_setting = new
                SeldaNixTvBridgeClient.ControlPageSetting(control_page_url, 
                                                       control_page_vername);
        SeldaNixTvBridgeClient seldanix_tv_bridge_client = 
                SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(
                tv_main_activity_.getActualActivity(),
                seldanix_tv_content_id,
                control_page_setting,
                inited_callback);
        putModule(seldanix_tv_bridge_client);

        seldanix_tv_bridge_client.disableAutoConnectToService();
    }
}
