/*
 * Creates and registers the utility modules of the TV activity across its lifecycle hooks, and
 * exposes most of them to page script under fixed names such as jContentShellJBridge. Modules
 * built in onBrowserStarting are looked up again in onBrowserReady and onHomepageReady, so those
 * hooks depend on the earlier ones having run.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.base.JsDialog;

import java.io.IOException;

import org.chromium.caster_receiver_apk.SubModule.BaiduLocJSCallback;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.ScrollEffect;
import org.chromium.caster_receiver_apk.SubModule.StartTimes;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class UtilsHelper extends TvMainActivity.ModulesHelper{
	private static final String TAG = "UtilsHelper";
	public UtilsHelper(TvMainActivity main_activity) {
		super(main_activity);

        putModule(new SystemHelper(main_activity));
        putModule(new ScrollEffect(main_activity));
        
        // Loads an asset file through a static call before any SystemJsDelegate instance exists;
        // the instance is created only in onBrowserReady.
        SystemJsDelegate.loadFileFromAsset(main_activity.getActualActivity(), null);
        StartTimes.instance(main_activity.getActualActivity());
	}
	@Override
	public void onBrowserStarting() {
		putModule(new ContentShellJavascriptBridge(tv_main_activity_));
		
		putModule(new HttpServerHelper());
		
		// init download manager
		DownloadManager download_manager = new DownloadManager(tv_main_activity_, tv_main_activity_.quickGet(ContentViewProxy.class));
		// Downloads started by the shell are routed to this DownloadManager through the
		// ShellManager held by BrowserHelper.
		tv_main_activity_.<ShellManager>getModule("BrowserHelper", ShellManager.class).setShellDownloader(download_manager);
		putModule(download_manager);
		
		// init js dialog
		JsDialog js_dialog_builder = JsDialog.creatSystemDialog(tv_main_activity_.getActualActivity());
		js_dialog_builder.setContentViewProxy(tv_main_activity_.quickGet(ContentViewProxy.class));
		putModule(js_dialog_builder);
		
		putModule(new PaymentHelper(tv_main_activity_));
	}
	@Override
	public void onBrowserReady() {
		ContentViewProxy content_view_proxy = tv_main_activity_.<ContentViewProxy>getModule("BrowserHelper", ContentViewProxy.class);
		putModule(new SystemJsDelegate(tv_main_activity_, content_view_proxy));
		putModule(new SeldanixPackageManager(tv_main_activity_.getActualActivity()));
		// http proxy
		putModule(new HttpProxy());
		// A failure to start the proxy is only logged; the HttpProxy module stays registered and
		// is still exposed as jHttpProxy.
		try {getModule(HttpProxy.class).startProxy();} 
		catch (IOException e) {Log.e(TAG, "start http proxy fail due to " + e.getMessage());e.printStackTrace();}
		
		// add javascript interface
		content_view_proxy.addJavascriptInterface(getModule(ContentShellJavascriptBridge.class), "jContentShellJBridge");
		content_view_proxy.addJavascriptInterface(getModule(DownloadManager.class), "jDownloadManager");
		content_view_proxy.addJavascriptInterface(getModule(SystemJsDelegate.class), "jSystemJsDelegate");
		content_view_proxy.addJavascriptInterface(getModule(SeldanixPackageManager.class), "jPackageManager");
		content_view_proxy.addJavascriptInterface(getModule(HttpProxy.class), "jHttpProxy");
		content_view_proxy.addJavascriptInterface(getModule(JsDialog.class), "jJsDialog");
		content_view_proxy.addJavascriptInterface(getModule(PaymentHelper.class), "jPaymentHelper");
		
		// Catching Error rather than Exception lets setup carry on when the location module cannot
		// be created; in that case it is simply not registered.
		try{
			putModule(BaiduLoc.getInstance(tv_main_activity_.getActualActivity()));
		}catch(Error e){
			Log.e(TAG, "baidu location init fail");
		}
		try{
			putModule(new BaiduLocJSCallback(tv_main_activity_.getActualActivity(), content_view_proxy));
		}catch(Error e){
			Log.e(TAG, "BaiduLocJSCallback init fail");
		}
		// Volume control is registered and exposed as jVolumeController after the location
		// modules, so it is set up even if they fail.
		putModule(new VolumeControl(tv_main_activity_));
		content_view_proxy.addJavascriptInterface(getModule(VolumeControl.class), "jVolumeController");
	}
	@Override
	public void onHomepageReady() {
    	// Relies on the DownloadManager registered in onBrowserStarting.
    	getModule(DownloadManager.class).restoreDownloadList();
	}
	public void onSeldaNixClientBridgeInited() {
	}
}
