/*
 * Links the browser's content view to a remote phone input method. The content view asks it
 * whether a phone is connected and whether remote input is running, and starts or stops that input
 * through the ImeReceiverPin singleton. Text and editor actions coming back from the phone pass
 * through mWebCoreImeActionReceiver to the content view that is current at that moment. When the
 * content view changes, any running remote input is stopped before this object registers itself on
 * the new view.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;

public class BrowserPhoneIme implements ContentViewCore.PhoneImeClient, ContentViewProxy.ContentChangeListener {
	private static final String TAG = "BrowserPhoneIme";

	/**
	 * The activity is both the context for ImeReceiverPin.getInstance and the module registry that
	 * hasModule and quickGet read.
	 */
	public BrowserPhoneIme(TvMainActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean isRemoteImeWorking() {
		ImeReceiverPin ime_client = ImeReceiverPin.getInstance(mActivity);
		// Reports false when no ImeReceiverPin instance can be obtained.
		return ime_client != null ? ime_client.isRemoteImeWorking() : false;
	}

	@Override
	public void stopRemoteIme() {
		ImeReceiverPin ime_client = ImeReceiverPin.getInstance(mActivity);
		if (ime_client != null)
			ime_client.stopRemoteIme();
	}

	@Override
	public boolean isPhoneConnected() {
		// Checking registration first means an absent bridge module yields false instead of a
		// quickGet on a module that is not there.
		if (!mActivity.hasModule("CastLinkerHelper", SeldaNixTvBridgeClient.class)) {
			return false;
		}
		boolean is_connected = mActivity.quickGet(SeldaNixTvBridgeClient.class).isPhoneConnected();
		return is_connected;
	}

	@Override
	public void startRemoteIme(String origin_text) {
		android.util.Log.i(TAG, "startRemoteIme(): origin_text=" + origin_text);
		ImeReceiverPin ime_client = ImeReceiverPin.getInstance(mActivity);
		if (ime_client != null) {
			ime_client.startRemoteIme(origin_text, mWebCoreImeActionReceiver);
		}
	}

    public void onContentViewChange(ContentViewCore new_content_view_core) {
    	// Ends any session bound to the previous view before rebinding.
    	stopRemoteIme();
        if (new_content_view_core != null) {
        	contentViewController().setPhoneImeClient( this );
        }
    }

	/**
	 * Returns null when the proxy holds no ContentViewCore, so every caller checks for null first.
	 */
	private ContentViewCore.CustomGuestureReceiver contentViewController() {
		ContentViewProxy content_view_proxy = mActivity.quickGet(ContentViewProxy.class);
		return (content_view_proxy.getContentViewCore() != null) ? (content_view_proxy.getContentViewCore().getCustomGuestureReceiver()) : null;
	}

	//--------------Private Data--------------------
	private TvMainActivity mActivity;
	/**
	 * Each callback looks up the controller again on every event, so input reaches the view
	 * current at that moment rather than one captured when this object was built.
	 */
	private ImeReceiverPin.ImeActionReceiver mWebCoreImeActionReceiver = new ImeReceiverPin.ImeActionReceiver() {
		public void sendImeTextEvent(String ime_text, int start_index, int to_del_cnt) {
			 if (contentViewController() != null) {
				contentViewController().sendRemoteImeText(ime_text, start_index, to_del_cnt);
			 }
		}

		public void sendImePerformAction(int action_code) {
			if (contentViewController() != null) {
				contentViewController().sendRemoteImeEditorAction(action_code);
			}
		}
	};
}
