/*
 * Exposes the connected phone's device name to page JavaScript through two getters that return the
 * same cached value. The cache starts as "UNKNOWN" and is refreshed from the bridge client on each
 * connect or disconnect event. The listener is registered only after the client reports that it
 * has initialized.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.content.browser.JavascriptInterface;

public class LinkerControl {

    private static final String TAG = "LinkerControl";
    
    SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;
    
    private String mPhoneDevName = "UNKNOWN";
    
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()); 
    
    public LinkerControl(Context ctx, SeldaNixTvBridgeClient client) {
        mSeldaNixTvBridgeClient = client;
        // Connection events that occur before the client finishes initializing leave the name at
        // its current value.
        mSeldaNixTvBridgeClient.addOnInitedCallback(new Runnable() {

            @Override
            public void run() {
                mSeldaNixTvBridgeClient.addPhoneConnectListener(mPhoneConnectListener);
            }
        });
    }
    
    @JavascriptInterface
    public String GetPhoneDevName() {
        return mPhoneDevName;
    }
    
    @JavascriptInterface
    public String GetSenderSiteDevName() {
        // Alias that returns the same value as GetPhoneDevName.
        return GetPhoneDevName();
    }
    
    private SeldaNixTvBridgeClient.PhoneConnectListener mPhoneConnectListener = new SeldaNixTvBridgeClient.PhoneConnectListener() {
        @Override
        public void onConnected() {
            mPhoneDevName = mSeldaNixTvBridgeClient.getPhoneDevName();
            Log.i(TAG, "phone onConnected mPhoneDevName="+mPhoneDevName);
        }
        @Override
        public void onDisconnect() {
            // On disconnect the name is read again from the client rather than reset, so it holds
            // whatever the client reports at that moment.
            mPhoneDevName = mSeldaNixTvBridgeClient.getPhoneDevName();
            Log.i(TAG, "phone onDisconnect mPhoneDevName="+mPhoneDevName);
        }
    };
}
