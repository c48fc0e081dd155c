package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Routes socket messages, keyed by the 4-character pair id at their start, to extend dispatchers
 * or listeners, and moves the work from the IPC thread onto the main thread.
 */
public class CastLinkerReceiverDispatcher {
	private final static String TAG = "CastLinkerReceiverDispatcher";
	/**
	 * Fallback for getInstance; only the instance created most recently is kept.
	 */
	static CastLinkerReceiverDispatcher mLatestCreatedInstance= null;
	// dispatcher is used to dispatch message to many senders.

	public interface MessageListener {
		void handlerHotMsg(String hotMsg);
		void handlerClientOnline(int client_id);
		void handlerClientOffline(int client_id);
	}

	public interface ExtendDispatcher{
		boolean containsPairId(String pair_id);
		void handlerRawMsg(String message);
		void handlerClientOnline(int client_id);
		void handlerClientOffline(int client_id);
	}
	
	
	private Handler mMainThreadHandler= null;
	private HashMap<String, MessageListener> mListeners= null;
	private List<String> mPairIdList= new ArrayList<String>();
	private List<ExtendDispatcher> mExtendDispatchers= new ArrayList<ExtendDispatcher>();

	private String mProcessName= "ServiceMain";	//Because its hard to index it's own process name. So this value is set by outer.
	
	public CastLinkerReceiverDispatcher(final Context ctx){
		mListeners= new HashMap<String, MessageListener>();
		// Created without a Looper argument, so the constructor must run on a thread that has one;
		// that thread becomes the dispatch thread.
		mMainThreadHandler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HandleMainThreadMessage(msg);
			}
		};
		Log.i(TAG, "CastLinkerReceiverDispatcher created");
		mLatestCreatedInstance= this;
	}

	/**
	 * Prefers the instance held by MessengerClient; may still return null if none was ever
	 * created.
	 */
	public static CastLinkerReceiverDispatcher getInstance(Context ctx){
		CastLinkerReceiverDispatcher ret= MessengerClient.getCastLinkerReceiverDispatcher(ctx);
		if(ret== null){
			Log.i(TAG, "getInstance(): Use lastest created CastLinkerReceiverDispatcher");
			ret= mLatestCreatedInstance;
		}
		return ret;
	}

	public String getSenderRevision(){	// ugly
		return CastLinkerReceiverPinDelegate.INVALID_SENDER_REVISION;
	}

	/**
	 * Only 4-character ids are accepted. A repeated id replaces the listener but is not added to
	 * mPairIdList again, so broadcast events reach each id once.
	 */
	public void AddListener(String pair_id, MessageListener listener){
		Log.i(TAG, "AddListener(): pair_id=" + pair_id);
		// at now only support 1 listen of 1 pair_id
		if(pair_id.length() != 4){
			Log.e(TAG, "listener ID should has make of 4 charactor.");
		}else{
			// Make sure the listener Id is unique.
			if(mListeners.containsKey(pair_id)){
				Log.e(TAG, "AddListener(): detected same id, will replace the old one");
				mListeners.put(pair_id, listener);
			}else{
				mPairIdList.add(pair_id);
				mListeners.put(pair_id, listener);
			}
		}
	}
	
	public void AddExtendDispatcher(ExtendDispatcher sub_dispatcher){
		mExtendDispatchers.add(sub_dispatcher);
	}

	public void SendMsg(String pair_id, String msg_to_client){
	}

	/**
	 * Extend dispatchers are called here on the IPC thread, before any posting; only unclaimed
	 * messages go to the main thread. A message shorter than 4 characters throws.
	 */
	public void AcceptMsg(int client_id, String hotmsg){
		//here is at ipc-recv internal thread. NOT IN MAIN THREAD.
		//But we have to do operation in main thread, So first 'Post' to it.
		// Check if has sub dispather (ExtenedDispather) which contains corresponding pair_id, to hand.
		String pair_id= hotmsg.substring(0, 4);		// according to protocol, the first 4 charactor is pair_id.
		// The first extend dispatcher claiming the pair id wins; later ones are not asked.
		for(int i=0; i < mExtendDispatchers.size(); i++){
			if(mExtendDispatchers.get(i).containsPairId(pair_id)){
				// HANLDED by the sub Dispatcher.
				mExtendDispatchers.get(i).handlerRawMsg(hotmsg);
				return;
			}
		}
		// not handle yet, first by our self by MSG_ID_AcceptMsg
		OnAcceptMessage_toMain(client_id, hotmsg);
	}

	public void OnClientOnline(int client_id, String ip_addr){
		//here is at ipc-recv internal thread. NOT IN MAIN THREAD.
		//But we have to do operation in main thread, So first 'Post' to it.
		OnClientOnline_toMain(client_id, ip_addr);
	}
	public void OnClientOffline(int client_id){
		//here is at ipc-recv internal thread. NOT IN MAIN THREAD.
		//But we have to do operation in main thread, So first 'Post' to it.
		OnClientOffline_toMain(client_id);
	}

	public void PostTaskToMain(Message msg){
		mMainThreadHandler.sendMessage(msg);
	}

	public List<String> getPairIdList(){
		return mPairIdList;
	}

	public String getProcessName(){
		return mProcessName;
	}
	public void setProcessName(String name){
		mProcessName= name;
	}


	static final int MSG_ID_AcceptMsg= 2;// CMD who, IS-RECV
	private void OnAcceptMessage_toMain(int client_id, String hotMsg){
		// when recv a message, ipc thread will call this.
		//put the heavy/delay task  to main-thread, for not blocking.
		Message msg= new Message();
		Bundle new_msg_obj= new Bundle();
		msg.what= MSG_ID_AcceptMsg;
		msg.arg1= client_id;	// when has connected
		new_msg_obj.putString("HOTMSG", hotMsg);
		msg.setData(new_msg_obj);
		mMainThreadHandler.sendMessage(msg);
	}

	static final int MSG_ID_ClientOnline= 3;// CMD who, IS-RECV
	private void OnClientOnline_toMain(int client_id, String ip_addr){
		//post the task to deal the heavy/delay operation.
		Message msg= new Message();
		Bundle new_msg_obj= new Bundle();
		msg.what= MSG_ID_ClientOnline;
		msg.arg1= client_id;	// when has connected
		new_msg_obj.putString("ip", ip_addr);
		msg.setData(new_msg_obj);
		mMainThreadHandler.sendMessage(msg);
	}

	static final int MSG_ID_ClientOffline= 4;// CMD who, IS-RECV
	private void OnClientOffline_toMain(int client_id){
		//post the task to deal the heavy/delay operation.
		Message msg= new Message();
		msg.what= MSG_ID_ClientOffline;
		msg.arg1= client_id;	// when has connected
		mMainThreadHandler.sendMessage(msg);
	}

	
	static public final int MSG_ID_other= 0x0F;
	/**
	 * Ids not handled here go to HandleMoreMessage so subclasses can extend the switch.
	 */
	private void HandleMainThreadMessage(Message msg){
		// here is at Main-Thread.
		boolean handled= true;
		switch(msg.what){
		case MSG_ID_AcceptMsg:
			Msg_OnAcceptMessage(msg);
			break;
		case MSG_ID_ClientOnline:
			Msg_OnClientOnline(msg);
			break;
		case MSG_ID_ClientOffline:
			Msg_OnClientOffline(msg);
			break;
		default:
			handled= false;
			break;
		}
		if(!handled){
			// unreconized cmd..
			// Let the down-level continue process..
			HandleMoreMessage(msg);
		}
	}
	
	protected void HandleMoreMessage(Message msg){
		//at ultimate child, drop the message.
	}

	protected void Msg_OnAcceptMessage(Message msg){
		dispatchAcceptedMessage(msg);
	}
	protected void Msg_OnClientOnline(Message msg){
		dispatchOnlineEvent(msg);
	}
	protected void Msg_OnClientOffline(Message msg){
		dispatchOfflineEvent(msg);
	}

	protected boolean dispatchAcceptedMessage(Message msg){
		//Here must run in Main thread.
		Bundle data_obj = msg.peekData();
		return dispatchAcceptedMessage(msg.arg1, data_obj.getString("HOTMSG"));
	}
	protected boolean dispatchAcceptedMessage(int client_id, String raw_socket_msg){
		//Here must run in Main thread.
		boolean handled= false;
		// The expected format is "PPPP-body", e.g. "Ab01-hello" gives pair id "Ab01" and body
		// "hello"; character 4 is skipped as the separator.
		String pair_id= raw_socket_msg.substring(0, 4);		// according to protocol, the first 4 charactor is pair_id.
		String socket_msg= raw_socket_msg.substring(Math.min(5, raw_socket_msg.length()));		// according to protocol, the  charactor after '-' is user_msg.
		MessageListener listener= mListeners.get(pair_id);
		//fix broken "R_G_"
		if(listener== null)
			if(pair_id.equals("R_G_")){
				pair_id= "Rgsp";
				listener= mListeners.get(pair_id);
			}
		if(listener!= null){
			listener.handlerHotMsg(socket_msg);
			handled= true;
		}
		return handled;
	}
	
	protected void dispatchOnlineEvent(Message msg){
		int client_id= msg.arg1;
		dispatchOnlineEvent(client_id);
	}
	/**
	 * Listeners are told in registration order, then every extend dispatcher; each id in
	 * mPairIdList has a map entry because both are added together.
	 */
	protected void dispatchOnlineEvent(int client_id){
		//Here must run in Main thread.
		for(int i=0; i< mPairIdList.size(); i++){
			MessageListener listener= mListeners.get(mPairIdList.get(i));
			listener.handlerClientOnline(client_id);
		}

		for(int i= 0; i< mExtendDispatchers.size(); i++){
			mExtendDispatchers.get(i).handlerClientOnline(client_id);
		}
	}

	protected void dispatchOfflineEvent(Message msg){
		int client_id= msg.arg1;
		dispatchOfflineEvent(client_id);
	}
	protected void dispatchOfflineEvent(int client_id){
		//Here must run in Main thread.
		for(int i=0; i< mPairIdList.size(); i++){
			MessageListener listener= mListeners.get(mPairIdList.get(i));
			listener.handlerClientOffline(client_id);
		}
		for(int i= 0; i< mExtendDispatchers.size(); i++){
			mExtendDispatchers.get(i).handlerClientOffline(client_id);
		}
	}
}
