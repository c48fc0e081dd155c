package org.chromium.content.browser.service_public;

import android.os.Bundle;

/**
 * Ids shared by both IPC ends; the two sides must use the same values.
 */
public class ConstGlobal {
	// The two IDs are to define the Msg type.
	public static final int MESSENGER_ID_REQUEST= 0;	// for receiving a request. who should OnsyncMsgRecved
	public static final int MESSENGER_ID_REPLY= 1;	// for receiving a reply.

	public static final int CLASS_ID_AppStoreMessengerDispatcher= 10;// a class who must be instancelize and use addObserver()
	public static final int CLASS_ID_AppStoreBridgeReceiver= 11;

	public static final int CLASS_ID_GameMessengerDispatcher= 12;// a class who must be instancelize and use addObserver()
	public static final int CLASS_ID_GameBridgeReceiver= 13;

	public static final int CLASS_ID_Ci123MessengerDispatcher = 14;// a class who must be instancelize and use addObserver()
	public static final int CLASS_ID_Ci123BridgeReceiver= 15;

	public static final int CLASS_ID_PaymentMessengerDispatcher= 16;// a class who must be instancelize and use addObserver()
	public static final int CLASS_ID_PaymentBridgeReceiver= 17;



	/**
	 * Client and receiver sites use 61 and 63, while 62 belongs to LinkerControlServerSite.
	 */
	public static final int CLASS_ID_ActivityLifeStatusClientSite= 61;// RenderProcess should instance this. But newtrual name.
	public static final int CLASS_ID_ActivityLifeStatusReceiver= 63;// a class who must be instancelize and use addObserver()
	public static final int CLASS_ID_LinkerControlServerSite= 62;



	public static final int CLASS_ID_ReceiverDispatcherClientSite= 71;					// where need CMD to send messages.
	public static final int CLASS_ID_ReceiverDispatcherServerSite= 72;// a class who must be instancelize and use addObserver()


	public static final int CLASS_ID_DownloaderClientSite= 81;
	public static final int CLASS_ID_DownloaderServerSite= 82;// a class who must be instancelize and use addObserver()



	public static final int CLASS_ID_SettingsClientSite= 91;									// ui client site
	public static final int CLASS_ID_SettingsServerSite= 92;// a class who must be instancelize and use addObserver()

	
	public interface ActivityState{
		int CREATED= 1;
		int STARTED= 2;
		int RESUMED= 3;
		int PAUSED= 4;
		int STOPPED= 5;
		int DESTROYED= 6;
	}

	/**
	 * Wraps a string under the key "msg_str"; SimpleUnpackString reads the same key back.
	 */
	static public Bundle SimplePackString(String str_msg){
		// 'Bundle' is not very suitable for passing string. we should extend a class named 'BundleString'
		Bundle new_string_obj= new Bundle();
		new_string_obj.putString("msg_str", str_msg);
		return new_string_obj;
	}

	static public String SimpleUnpackString(Bundle msg_obj){
		// 'Bundle' is not very suitable for passing string. we should extend a class named 'BundleString'
		String msg_string= msg_obj.getString("msg_str");
		return msg_string;
	}
}
