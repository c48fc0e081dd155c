package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;

/**
 * Relays an activity's ready state to the service side over IPC and finishes the activity when the
 * service asks it to switch.
 */
public class ActivityLifeStatusClientSite implements MessengerClient.AsyncIpcMessageReceiver {
	private static final String TAG = "ActivityLifeStatusClientSite";
	public static final int CMD_ID_report_ready_status = 21;		//to call up-level
	/**
	 * Shares value 21 with CMD_ID_report_ready_status; direction alone tells a query from a
	 * report, so both must stay equal.
	 */
	public static final int CMD_ID_getReadyStatus = 21;			// local function. down level call //to query current state
	public static final int CMD_ID_indicate_switching = 22;		//down level call
	/**
	 * Shares value 22 with CMD_ID_indicate_switching; the same id is sent up as a switch notice
	 * and received as a finish order.
	 */
	public static final int CMD_ID_forceCloseActivity = 22;		//local function. up-level call
	
	MessengerClient mMessengerClient;
	private Context mContext;
	
	
	public interface ControlledObject{
		public void onForceFinishActivtiy();		
	}
	ControlledObject mControlledObject= null;	//storage ControlledObject.
	
	
	/**
	 * Starts true so that a query arriving before DelayReadyStatus reports ready.
	 */
	private boolean mIsReady= true;			// knowing the ready status. at the begin it always is true, because is just start.
	
	public ActivityLifeStatusClientSite(Context ctx) {
		mContext= ctx;
	}
	
	/**
	 * Runs on the main thread; a switching command is dropped when no ControlledObject is set.
	 */
	public void OnAsyncIpcMessage(Bundle ipc_obj){
		// Here main thread
		if(ipc_obj.getInt("cmd")== CMD_ID_getReadyStatus){
			reportReadyStatus();
		}else if(ipc_obj.getInt("cmd") == CMD_ID_indicate_switching && mControlledObject != null){
			// synchronous function call. 
			mControlledObject.onForceFinishActivtiy();		//send 'Activity finish' to 'Activity'
		}
	}
	
	public void SetMessengerClient(MessengerClient messenger_client){
		// this should be called before super::onCreate(savedInstanceState).
		// So in this period of time, you should call 'DelayReadyStatus' to make sure 
		// the down-layer will not get into wrong state.
		mMessengerClient= messenger_client;
	}
	
	/**
	 * Sets ready and reports it at once, so a query that came in while delayed is answered again.
	 */
	public void ActivityReady(){	// should be called in > super::onCreate time
		mIsReady= true;
		//notify up-level, immediately.
		reportReadyStatus();
	}
	
	/**
	 * Only clears the flag; nothing is sent until a query arrives or ActivityReady is called.
	 */
	public void DelayReadyStatus(){// should be called in ~onCreate time,  especailly for real Activity.
		mIsReady= false;
	}
	
	/**
	 * Without a messenger client the notice is silently dropped.
	 */
	public void IndicateActivitySwitching(){
		Bundle new_ipc_obj= buildIpcMessage(CMD_ID_indicate_switching);
		// send to sevice site.
		if(mMessengerClient!= null){
			mMessengerClient.SendIpcMessage(-1, new_ipc_obj);
		}
	}
	
	public void setControlledObject(ControlledObject controlled_object){
		mControlledObject= controlled_object;
	}
	
	/**
	 * Sends nothing when the messenger client is not set yet.
	 */
	private void reportReadyStatus(){
		Bundle new_ipc_obj= buildIpcMessage(CMD_ID_report_ready_status);
		new_ipc_obj.putBoolean("status", mIsReady);
		// send to sevice site.
		if(mMessengerClient!= null){
			mMessengerClient.SendIpcMessage(-1, new_ipc_obj);
		}
	}
	
	private Bundle buildIpcMessage(int cmd_id){
		Bundle ipc_obj= MessengerClient.buildIpcBundle(ConstGlobal.CLASS_ID_ActivityLifeStatusReceiver,
				cmd_id, null);
		
		return ipc_obj;
	}
}
