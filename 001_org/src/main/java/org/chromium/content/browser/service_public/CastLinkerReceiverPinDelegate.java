package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

/**
 * Tracks one sender client per pair id and runs the online/ack handshake before reporting a
 * connection to subclasses.
 */
public abstract class CastLinkerReceiverPinDelegate implements CastLinkerReceiverDispatcher.MessageListener {
	private final static String TAG = "CastLinkerReceiverPinDelegate";
	// This class is like a 'delagate' inside. Do encapsulation+anti-amass logic for real process.
	// all caller should notify this caller, in the same context.
	// The real receiver shouldn't use this class, but the extend class (child).
	
	// This class need CastLinkerReceiverDispatcher, if you don't have a instance of dispatcher,
	// you can call the method 'CastLinkerReceiverDispatcher.getInstance' to get it.
	
	public static final  String RECEIVER_PIN_IS_ONLINE= "ReceiverPinIsOnline";
	public static final  String RECEIVER_PIN_IS_OFFLINE= "ReceiverPinIsOffline";
	public static final  String PING_TO_CHECK_IF_CONNECT_IS_OK= "PingToCheckIfConnectIsOK";
	public static final  String RECEIVER_PIN_IS_ONLINE_ACK= "ReceiverPinIsOnlineAck";

	static public final int UNKNOW_SENDER_REVISION_NUMBER = -100;
	static public final String INVALID_SENDER_REVISION = "0";

	static public final int MATCHED_SENDER_REVISION = 0;
	static public final int MISMATCH_SENDER_REVISION_NEW = 1;
	static public final int MISMATCH_SENDER_REVISION_OLD = 2;


	private boolean mIsConnected;
	private int mSocketClientId= -1;
	private String mSocketPairId= "XXXX";
	private Context mContext;
	private CastLinkerReceiverDispatcher mCastLinkerReceiverDispatcher;

	

	/**
	 * Registers with the dispatcher only when the id is 4 characters and a dispatcher exists;
	 * otherwise no events ever arrive.
	 */
	public CastLinkerReceiverPinDelegate(Context ctx, String pair_id){
		mContext= ctx;
		if(pair_id.length() != 4){
			Log.e(TAG, "listener ID should has make of 4 charactor.");
		}else{
			
			mSocketPairId= pair_id;
			mCastLinkerReceiverDispatcher= CastLinkerReceiverDispatcher.getInstance(ctx);
			if(mCastLinkerReceiverDispatcher== null){
				Log.e(TAG, "CastLinkerReceiverDispatcher is not ready yet, or Context is not equals the one in MessengerClient Context="+ ctx);
			}else{
				Log.i(TAG, "CastLinkerReceiverPinDelegate created pair_id=" + pair_id);
				mSocketPairId= pair_id;
				mCastLinkerReceiverDispatcher.AddListener(mSocketPairId, this);
			}
		}
	}


	// this is callback from 'MessageListener'.
	@Override
	public void handlerHotMsg(String hotMsg) {
		Log.i(TAG, "handlerHotMsg(): SocketPairId="+ mSocketPairId + " hotMsg=" + hotMsg);
		// internal process
		if(handleInternalMessage(hotMsg)== false){
			// not internal message. pass to upper level..
			onMessage(hotMsg);
		}
	}	
	@Override
	public void handlerClientOnline(int client_id) {
		// A different client coming online replaces ours, so the old connection is reported closed
		// first.
		if(mIsConnected && mSocketClientId!= client_id){
			// our's client is offline.
			notifyDiconnectIfNeccessary();
		}
		mSocketClientId= client_id;		// our's client is online.
		// Announces this pin; the connection counts only after the sender replies with
		// RECEIVER_PIN_IS_ONLINE_ACK.
		sendInternalMessageToSender(RECEIVER_PIN_IS_ONLINE + ":" + mCastLinkerReceiverDispatcher.getProcessName());
	}
	@Override
	public void handlerClientOffline(int client_id) {
		// Offline notices for other clients are ignored.
		if(mSocketClientId!= client_id){
			// not Useful notification
			Log.i(TAG, "handlerClientOffline(): Expired offline notification");
		}else{
			notifyDiconnectIfNeccessary();
			mSocketClientId= -1;
		}
	}

	
	//public access method
	public boolean isConnected(){
		return mIsConnected;
	}

	protected  void sendMessageToSender(String message){
		Log.i(TAG, "sendMessageToSender(): mSocketPairId="+ mSocketPairId + " message=" + message);
		mCastLinkerReceiverDispatcher.SendMsg(mSocketPairId, message);
	}

	protected  String getSenderRevision(){
		return mCastLinkerReceiverDispatcher.getSenderRevision();
	}


	/**
	 * Guards so onConnected fires once per connection.
	 */
	private void notifyConnectIfNeccessary(){
		// avoid redundent connect notify.
		if(mIsConnected){
			Log.w(TAG, "notifyConnectIfNeccessary(): already connected");
		}else{
			mIsConnected= true;
			onConnected();
		}
	}
	
	/**
	 * Guards so onDisconnect fires once per connection.
	 */
	private void notifyDiconnectIfNeccessary(){
		// avoid redundent disconnect notify.
		if(mIsConnected == false){
			Log.w(TAG, "notifyDiconnectIfNeccessary(): already disconnect");
		}else{
			mIsConnected= false;
			onDisconnect();
		}
	}

	private void sendInternalMessageToSender(String message){
		Log.i(TAG, "sendInternalMessageToSender(): mSocketPairId="+ mSocketPairId + " message=" + message);
		sendMessageToSender(message);
	}
	
	/**
	 * The ping is answered like an online event; the ack completes the handshake. Neither reaches
	 * onMessage.
	 */
	private boolean handleInternalMessage(String message){
		boolean handled= false;
		if(message.equals(PING_TO_CHECK_IF_CONNECT_IS_OK)){
			sendInternalMessageToSender(RECEIVER_PIN_IS_ONLINE + ":" + mCastLinkerReceiverDispatcher.getProcessName());
			handled= true;
		}else if(message.equals(RECEIVER_PIN_IS_ONLINE_ACK)){
			notifyConnectIfNeccessary();
			handled= true;
		}
		return handled;
	}


	
	// Callbacks implemented by subclasses.
	protected abstract void onMessage(String hot_msg);	
	protected abstract void onConnected();
	protected abstract void onDisconnect();

}
