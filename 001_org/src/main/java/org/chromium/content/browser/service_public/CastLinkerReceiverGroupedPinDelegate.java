/*
 * Routes one sender channel to a subclass by building a four-character pair id from a
 * two-character group id plus a channel index. setIpcChannelIndex must run first; it creates an
 * inner CastLinkerReceiverPinDelegate registered under that id. Until then, isConnected returns
 * false and sendMessageToSender only logs an error. The inner delegate passes its connect,
 * disconnect and message events on to this class's abstract methods.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

public abstract class CastLinkerReceiverGroupedPinDelegate {
	private final static String TAG = "CastLinkerReceiverGroupedPinDelegate";

	private Context mContext;
	private String mGroupPairId= "XX";
	private String mSocketPairId= "XXXX";
	private int mIpcChannelIndex= -1;
	private CastLinkerReceiverPinDelegateImpl mCastLinkerReceiverPinDelegateImpl= null;
	
	public CastLinkerReceiverGroupedPinDelegate(Context ctx, String pair_group_id){
		mContext= ctx;
		// A group id of any other length is rejected and "XX" is kept, so the pair id still gets
		// built from "XX".
		if(pair_group_id.length() != 2){
			Log.e(TAG, "listener ID should has make of 2 charactor.");
		}else{
			mGroupPairId= pair_group_id;
		}
	}
	
	public boolean isConnected(){
		return (mCastLinkerReceiverPinDelegateImpl== null)? false: mCastLinkerReceiverPinDelegateImpl.isConnected();
	}
	
	public void setIpcChannelIndex(int ipc_channel_index){
		// The inner delegate is created at most once; a later call only logs a warning. A negative
		// index is ignored without any log.
		if(mCastLinkerReceiverPinDelegateImpl!= null){
			Log.w(TAG, "setIpcChannelIndex(): mCastLinkerReceiverPinDelegateImpl is inited");
		}else{
			if(ipc_channel_index>= 0){
				// "%2d" pads with a space, so group "Ab" with index 3 gives "Ab 3" and index 12
				// gives "Ab12". An index of 100 or more gives five characters, which the base
				// constructor rejects with an error log and no registration.
				mSocketPairId= mGroupPairId+ String.format("%2d", ipc_channel_index);
				mCastLinkerReceiverPinDelegateImpl= new CastLinkerReceiverPinDelegateImpl(mContext, mSocketPairId);
				Log.i(TAG, "setIpcChannelIndex(): mSocketPairId=" + mSocketPairId);
			}
		}
	}

	public void sendMessageToSender(String message){
		if(mCastLinkerReceiverPinDelegateImpl== null){
			Log.e(TAG, "sendMessageToSender(): mCastLinkerReceiverPinDelegateImpl is not ready");
		}else{
			Log.i(TAG, "sendMessageToSender(): mSocketPairId=" + mSocketPairId + " message=" + message);
			mCastLinkerReceiverPinDelegateImpl.sendMessageToSender(message);
		}
	}

	
	protected abstract void onConnected();
	protected abstract void onDisconnect();
	protected abstract void onMessage(String hot_msg);

	
	/**
	 * An inner class, so the base class's callbacks can reach this outer object through
	 * CastLinkerReceiverGroupedPinDelegate.this.
	 */
	private class CastLinkerReceiverPinDelegateImpl extends CastLinkerReceiverPinDelegate{
		private Context mContext;
		
		public CastLinkerReceiverPinDelegateImpl(Context ctx, String pair_id){
			super(ctx, pair_id);
			mContext= ctx;
			Log.i(TAG, "CastLinkerReceiverPinDelegateImpl(): pair_id=" + pair_id);
		}
		
		@Override
		protected void onConnected() {
			Log.i(TAG, "CastLinkerReceiverPinDelegateImpl(): onConnected");
			CastLinkerReceiverGroupedPinDelegate.this.onConnected();
		}

		@Override
		protected void onDisconnect() {
			Log.i(TAG, "CastLinkerReceiverPinDelegateImpl(): onDisconnect");
			CastLinkerReceiverGroupedPinDelegate.this.onDisconnect();
			
		}

		@Override
		protected void onMessage(String hot_msg) {
			Log.i(TAG, "CastLinkerReceiverPinDelegateImpl(): handlerHotMsg=" + hot_msg);
			CastLinkerReceiverGroupedPinDelegate.this.onMessage(hot_msg);				
		}
	}
}
