/*
 * Forwards a receiver pin's connect, disconnect and message events to methods on an arbitrary
 * owner object through reflection. createReceiverPin builds the pin and then stores the owner and
 * the three Method handles. sendMessageToSender and getSenderRevision are made public here.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class CastLinkerReceiverPinProxy extends CastLinkerReceiverPinDelegate {
	private final static String TAG = "CastLinkerReceiverPinProxy";
	private Object mReflectionCallbackOwner= null;
	private Method mConnectEventCallback= null;
	private Method mDisconnectEventCallback= null;
	private Method mMessageCallback= null;
	
	public CastLinkerReceiverPinProxy(Context ctx, String pair_id) {
		super(ctx, pair_id);
	}

	@Override
	protected void onConnected() {
		Log.i(TAG, "onConnected");
		try {
			// If the callback is still null or the call fails, the resulting exception is caught
			// and only logged, so the pin's connection state still changes.
			mConnectEventCallback.invoke(mReflectionCallbackOwner);
		} catch (Exception e) {
			Log.e(TAG, "onConnected reflection call failed");
		}
		
	}

	@Override
	protected void onDisconnect() {
		Log.i(TAG, "onDisconnect");
		try {
			mDisconnectEventCallback.invoke(mReflectionCallbackOwner);
		} catch (Exception e) {
			Log.e(TAG, "onDisconnect reflection call failed");
		}
	}

	@Override
	protected void onMessage(String hot_msg) {
		Log.i(TAG, "onMessage msg=" +  hot_msg);
		try {
			// The message callback is invoked with the owner and one String, so its method must
			// accept a single String. The connect and disconnect methods take no arguments.
			mMessageCallback.invoke(mReflectionCallbackOwner, hot_msg);
		} catch (Exception e) {
			Log.e(TAG, "onMessage reflection call failed");
		}
	}

	@Override
	public void sendMessageToSender(String message) {
		super.sendMessageToSender(message);
	}

	@Override
	public boolean isConnected() {
		return super.isConnected();
	}

	@Override
	public String getSenderRevision() {
		return super.getSenderRevision();
	}

	/**
	 * Creates a receiver pin whose events are forwarded to the given methods by reflection.
	 */
	public static CastLinkerReceiverPinProxy createReceiverPin(Context ctx,
			String pair_id, Object method_owner, Method connect_callback,
			Method disconnect_callbcak, Method message_callback) {
		// The base constructor already registers the pin with the dispatcher, before the callbacks
		// are set on the next line.
		CastLinkerReceiverPinProxy receiver_pin= new CastLinkerReceiverPinProxy(ctx, pair_id);
		receiver_pin.setProxyCallback(method_owner, connect_callback, 
				disconnect_callbcak, message_callback);
		return receiver_pin;
	}
	
	private void setProxyCallback(Object method_owner, Method connect_callback,
			Method disconnect_callback, Method message_callback){
		mReflectionCallbackOwner= method_owner;
		mConnectEventCallback= connect_callback;
		mDisconnectEventCallback= disconnect_callback;
		mMessageCallback = message_callback;
	}
}
