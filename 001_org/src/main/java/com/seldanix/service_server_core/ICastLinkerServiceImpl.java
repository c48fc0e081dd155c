/*
 * Hosts the binder entry point of the cast linker service and wires its parts together. The
 * constructor asks SeldaNixPackageInfo which package should host the service. If another package
 * wins, it stops the life keeper, then after five seconds stops the Service and exits, leaving
 * most fields null. Otherwise it starts the keeper, builds a MessengerServer and the socket
 * receiver and pins, registers package and connectivity receivers, and schedules a scan of
 * installed packages for contents. Binder calls and the Messenger handler then delegate to
 * MessengerServer, to the socket receiver or to per-pair MessengerServerPort objects.
 */
package com.seldanix.service_server_core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.service_client.ContentsReigister;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.content.browser.service_public.ICastLinkerService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder-side implementation of the cast linker service, created with the hosting Service as
 * context. Only the instance in the package chosen by SeldaNixPackageInfo.getValidSeldaNixHall keeps
 * running; any other instance shuts itself down.
 */
public class ICastLinkerServiceImpl extends ICastLinkerService.Stub {
	private static final String TAG = "ICastLinkerServiceImpl";
	
	private static final int DATA_BLOCK = 1024;
	
	private Context mContext;
	private Handler mMainThreadHandler;
	private String mDeviceName;	// current device name
	private NetworkChangeReceiver mNetworkChangeReceiver = null;
	private ApkChangeReceiver mApkChangeReceiver = null;	
	private ContentsRegistryMapReceiverPin mContentsRegistryMapReceiverPin;				// pin to dispatch content register map
	private ActivityLifeStatusReceiverPin mActivityLifeStatusReceiverPin;   // pin to dispatch activity life status
	private WatchDogReceiver mWatchDogReceiver;
	private CastLinkerSocketReceiver mCastLinkerSocketReceiver;
	private RemoteGuestureServicePin mRemoteGuestureServicePin;	// pin to run server side remote guesture service 
	/**
	 * Set by LoadDeviceId, either restored from DeviceId.json or generated from the clock.
	 */
	private String mDeviceId;
	
	private MessengerServer mMessengerServer;  // message server for sub-service
	/**
	 * Synchronized because EnableServer runs on binder threads; holds one MessengerServerPort per
	 * ipc pair id.
	 */
	private Map<String, MessengerServerPort> mMessengerServerPortMap = 
			Collections.synchronizedMap(new HashMap<String, MessengerServerPort>()); // server ports keyed by ipc pair id
	
	public ICastLinkerServiceImpl(Context ctx) {
		Log.i(TAG, "new ICastLinkerServiceImpl creating");
		Log.i(TAG, "Service sdk version=248");
		mContext = ctx;
		
		// Check this entity is not latest instance, do not keep yourself as service container
		ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
		// Example: if getValidSeldaNixHall names package pkg.a while this code runs in pkg.b, this
		// instance stands down; a null result keeps this instance as the container.
		if( best_service_container != null && 
			!mContext.getPackageName().equals(best_service_container.packageName) ) {
			ServiceLifeKeeper.stopKeeper(ctx);
			mMainThreadHandler = new Handler(Looper.getMainLooper());
			// Stopping and exiting happen after 5000 ms on the main looper, not inside the
			// constructor.
			mMainThreadHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					((Service)mContext).stopSelf();
					System.exit(0);
				}
			}, 5000);
		}
		else {
			mMainThreadHandler = new Handler(Looper.getMainLooper());
			ServiceLifeKeeper.runKeeper(ctx);
			
			// Must exist before internalInitial, which takes the background download manager from
			// it.
			mMessengerServer = new MessengerServer(ctx);
			
			internalInitial();
	
			// Set after internalInitial because that is where mActivityLifeStatusReceiverPin is
			// created; any earlier and it would still be null.
			mMessengerServer.SetClientCrashedListener(mActivityLifeStatusReceiverPin);
			
			// The first package scan runs 1500 ms later on the main looper; RegisterClient runs
			// the same scan again for each client.
			mMainThreadHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					triggerContentsRegister();
				}
				
			}, 1500);
			
			MessengerServerBase.reportAllNoEndedLog(ctx);
		}
	}

	@Override
	public void RegisterClient(String client, IBinder message_binder) throws RemoteException {
		Log.i(TAG, "RegisterClient(): client=" + client);
		mMessengerServer.RegisterClient(client, new Messenger(message_binder));
		triggerContentsRegister();
	}
	
	@Override
	public IBinder GetMessenger() {
        return mMessenger.getBinder();
	}

	@Override
	public Bundle SetMessage(String msg_pair_id, Bundle big_content) {
		return mMessengerServer.OnSyncIpcMessage(msg_pair_id, big_content);
	}	
	
	@Override
	public String GetDeviceName() {
		return mDeviceName;
	}	

	@Override
	public Bundle GetSocketConnectClientId() {
		return mCastLinkerSocketReceiver.GetConnectClientId();
	}

	@Override
	public void NotifyClientOnline(String client_pair_id) {
		mCastLinkerSocketReceiver.NotifyClientOnline(client_pair_id);
	}
	
	@Override
	public int GetIndex(String ipair_id_key_for_resurect) throws RemoteException {
		return mMessengerServer.GetRegisterListenerIndex(ipair_id_key_for_resurect);
	}	
	
	@Override
	public String GetSenderRevision() throws RemoteException {
		String revision;
		
		// Falls back to revision "0" when the socket receiver was never created.
		if (mCastLinkerSocketReceiver != null) {
			revision = mCastLinkerSocketReceiver.getSenderRevision();
		}
		else {
			revision = "0";
			Log.e(TAG, "GetSenderRevision(): CastLinkerSocketReceiver is null");
		}
		
		return revision;
	}
	
	/**
	 * The receivers are unregistered only when the socket receiver exists, which holds only after
	 * internalInitial ran.
	 */
	public void OnTearDown() {
		if (mCastLinkerSocketReceiver != null) {
			mCastLinkerSocketReceiver.StopDeviceDetecting();
			
			stopApkInstallListener();
			stopNetworkChangeListener();
		}
	}
	
	@Override
	public String getPhoneDevName() {
		// Returns "UNKNOWN" when the socket receiver was never created.
		return (mCastLinkerSocketReceiver != null) ? mCastLinkerSocketReceiver.GetSenderDevName() : "UNKNOWN";
	}
	
	@Override
	public void RestartMultiCast() throws RemoteException {
		if (mCastLinkerSocketReceiver != null) {
			mCastLinkerSocketReceiver.restartMultiCast();
		}
	}
	
	@Override
	public void EnableServer(String content_id, String main_content_id, String apk_vername, String ipc_pair_id) throws RemoteException {
		if( !mMessengerServerPortMap.containsKey(ipc_pair_id) ) {
			MessengerServerPort server_port = new MessengerServerPort(mContext,
																	  content_id, 
																	  main_content_id,
																	  ipc_pair_id,
																	  mMessengerServer);
			mMessengerServerPortMap.put(ipc_pair_id, server_port);			
		}

		mMessengerServerPortMap.get(ipc_pair_id).setApkVersionName(apk_vername);
		
	}
	
	public void StopServiceKeeper() {
		ServiceLifeKeeper.stopKeeper(mContext);
	}
	
	public void RegisterContents(Intent received_intent_obj_from_uri_js_launch) {
		mContentsRegistryMapReceiverPin.addContents(received_intent_obj_from_uri_js_launch);
		Log.i(TAG, "RegisterContents(): current contents=" + mContentsRegistryMapReceiverPin.getMapJson());
	}
	
	/**
	 * Scans every installed package. Only those whose manifest meta-data has both SeldaNixContentId
	 * and DisplayNameInPhone are published as basic contents. It is called repeatedly, so
	 * putBasicContent must tolerate the same package being put again.
	 */
	private void triggerContentsRegister() {
		// GET_META_DATA is needed for metaData to be filled; without it every package would be
		// skipped at the null check.
		List<ApplicationInfo> ai_list = mContext.getPackageManager().
				  				getInstalledApplications(PackageManager.GET_META_DATA);

		for( int i=0; i<ai_list.size(); i++ ) {
			Bundle ai_bundle = ai_list.get(i).metaData;
			if( ai_bundle == null ) continue;
			// Both keys must be present as strings; a package with only one of them is not
			// published.
			if( ai_bundle.getString("SeldaNixContentId") != null && ai_bundle.getString("DisplayNameInPhone") != null ) {
				Log.i(TAG, "triggerContentsRegister(): found SeldaNix inside in pacakge=" + ai_list.get(i).packageName);
				// Configure the description
				String package_name = ai_list.get(i).packageName;
				String content_display_name = ai_bundle.getString("DisplayNameInPhone");
				String content_id = ai_bundle.getString("SeldaNixContentId");
				ContentsReigister.ContentDescription desc = new ContentsReigister.ContentDescription(package_name,
																 content_display_name,
																 content_id);
				String origin_ver_name;
				try {
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(package_name, 0);
					origin_ver_name = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "triggerContentsRegister(): NameNotFoundException package_name=" + package_name );
					// A package that vanished between the listing and this lookup is published
					// with version name 0.0.0.
					origin_ver_name = "0.0.0";
				}
				// MarketCode defaults to -1, so a missing key or a negative code leaves TvRevision
				// as the plain version name; a code of 0 or more goes through
				// addMarketCodeToVerName.
				int market_code = ai_bundle.getInt("MarketCode", -1);
				if( market_code >= 0 ) {
					try {
						desc.putDescription("TvRevision",
								            CurrentAppVersion.addMarketCodeToVerName(ai_bundle.getInt("MarketCode"),
								            		                                 origin_ver_name));
						Log.i(TAG, "triggerContentsRegister(): put market code");
					} catch( NumberFormatException ex ) {
						Log.e(TAG, "triggerContentsRegister(): NumberFormatException");
						// If addMarketCodeToVerName throws NumberFormatException, the plain
						// version name is used instead.
						desc.putDescription("TvRevision", origin_ver_name);
					}
				}
				else {
					desc.putDescription("TvRevision", origin_ver_name);
				}
				// Assemble the contents registry card
				ContentsReigister.contentPackage cotent_package = new ContentsReigister.contentPackage(mContext.getPackageManager().getLaunchIntentForPackage(package_name),
						                                           content_display_name,
						                                           content_id,
						                                           desc.getString());
				mContentsRegistryMapReceiverPin.putBasicContent(cotent_package);
			}
		}		
	}
	
   /**
    * Created during field initialization, before the constructor body runs, so it exists on both
    * constructor branches; the handler uses the looper of the constructing thread.
    */
   final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Unpacks client messages: msg.arg1 carries the tracking id, and the data Bundle holds the ipc
	 * pair id under "id" and the payload under "cargo". Other what values are ignored.
	 */
	class IncomingHandler extends Handler {
	
    	@Override
        public void handleMessage(Message msg) {
    		
    		if( msg.what == ConstGlobal.MESSENGER_ID_REQUEST ) {
    			Bundle data_obj = msg.peekData();
    			// Asynchronous request; when arg1 is 0 or more, a non-null result goes back to the
    			// client as a MESSENGER_ID_REPLY with the same arg1.
    			mMessengerServer.OnAsyncIpcMessage(data_obj.getString("id"), msg.arg1, data_obj.getBundle("cargo"));
    		}
    		else if( msg.what == ConstGlobal.MESSENGER_ID_REPLY ) {
    			Bundle data_obj = msg.peekData();
    			// Reply to an earlier SendIpcMessage, routed with its tracking id to the listener
    			// of the pair id.
    			mMessengerServer.OnIpcMessageReply(data_obj.getString("id"), msg.arg1, data_obj.getBundle("cargo"));
    		}    		
    		
    	}

	}	
	
	/**
	 * Order matters: the socket receiver must exist before the watchdog and gesture pin that take
	 * it, and the activity life pin before the contents registry pin. The broadcast receivers are
	 * registered last because their callbacks use these fields.
	 */
	private void internalInitial() {
		UserLogProxy.init( mContext );
		mDeviceName = SystemInfo.getSystemDeviceName();
		mCastLinkerSocketReceiver = new CastLinkerSocketReceiver(mContext, mDeviceName);
		mWatchDogReceiver = new WatchDogReceiver(mContext, mCastLinkerSocketReceiver);
		mRemoteGuestureServicePin = new RemoteGuestureServicePin(mContext, mCastLinkerSocketReceiver);
		mActivityLifeStatusReceiverPin = new ActivityLifeStatusReceiverPin(mContext);
		// Just pass the reference of download manager here
		mActivityLifeStatusReceiverPin.setDownloadManager(mMessengerServer.GetBackgroundDownloadManager());
		mContentsRegistryMapReceiverPin = new ContentsRegistryMapReceiverPin(mContext, mActivityLifeStatusReceiverPin);
		startApkInstallListener();
		startNetworkChangeListener();
	}
	
	/**
	 * Restores the device id from the private file DeviceId.json when that file holds saved_done
	 * true; otherwise generates one from the current time and writes it back on a background
	 * thread.
	 */
	private void LoadDeviceId() {
		byte[] byte_buffer = new byte[DATA_BLOCK];
	
        StringBuilder str_b = new StringBuilder();
        String device_id_json_str = null;
        boolean restore_from_file = false;

        try {
            FileInputStream fis = mContext.openFileInput("DeviceId.json");
            int ready_bytes = 0;
            while ((ready_bytes = fis.read(byte_buffer, 0, DATA_BLOCK)) > 0) {
                String tmp_str = new String(byte_buffer, 0, ready_bytes);
                str_b.append(tmp_str);
            }
            fis.close();
            device_id_json_str = str_b.toString();
        }
        catch (IOException e) {
            Log.e(TAG, "LoadDeviceId(): IO error");
        }
        
        // parse JSON string
        if( device_id_json_str != null ) {
        	try {
        		JSONObject json_obj = new JSONObject(device_id_json_str);
        		// A missing saved_done or device_id key throws JSONException, which is handled
        		// like a missing file and leads to a new id.
        		if( json_obj.getBoolean("saved_done") ) {
        			mDeviceId = json_obj.getString("device_id");
        			restore_from_file = true;
        		}
        	}
        	catch( JSONException ex ) {
        		Log.e(TAG, "LoadDeviceId(): JSON error");
        	}
        }
        
        // Generate device id from the system time if restore is failed
        if( !restore_from_file ) {
    		SimpleDateFormat sdf = new SimpleDateFormat( "HHmm" );
    		// The id is the hour and minute of the clock, so 14:05 gives "1405" and only 1440
    		// values are possible.
    		mDeviceId = sdf.format( new Date() );
            Thread ref_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder data_to_file = new StringBuilder();
                    // For the example above this writes {"device_id":"1405","saved_done":true},
                    // the shape the parser above reads back.
                    data_to_file.append("{\"device_id\":\"");
                    data_to_file.append(mDeviceId);
                    data_to_file.append("\",\"saved_done\":true}");
                    try {
                        String ws = data_to_file.toString();   
                        FileOutputStream fos = mContext.openFileOutput("DeviceId.json", Context.MODE_PRIVATE);
                        fos.write(ws.getBytes(), 0, ws.length());
                        fos.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IO error on Save()");
                    }
                }
            });
            ref_thread.start();        	
        }
	}
	
	/**
	 * Reacts to CONNECTIVITY_ACTION; multicast is restarted only when the active network is
	 * connected, so disconnect broadcasts do nothing.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetInfo != null  && activeNetInfo.isConnected()){  
				if(mCastLinkerSocketReceiver != null){
					mCastLinkerSocketReceiver.restartMultiCast();
				}
			} 

		}
		
	}	
	
	/**
	 * Re-runs the container choice on each package added, removed or replaced broadcast.
	 */
	private class ApkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "ApkChangeReceiver(): detect apk changed action="+intent.getAction());
			
			ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
			if( best_service_container != null && 
				!mContext.getPackageName().equals(best_service_container.packageName) ) {
				// Starts the service in the winning package by action and explicit package, then
				// on the main looper stops the keeper, unregisters receivers and exits this
				// process.
				Intent new_service_intent = new Intent("seldanix.service.Link_service");
				new_service_intent.setPackage(best_service_container.packageName);
				context.startService(new_service_intent);
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						StopServiceKeeper();
						OnTearDown();
						System.exit(0);
					}
				});
			}
			else {
				// Removals and replacements clear the whole contents map and rescan; additions
				// leave the map as it is.
				if( !intent.getAction().equals("android.intent.action.PACKAGE_ADDED") ) {
					mContentsRegistryMapReceiverPin.clearWholeMap();
					triggerContentsRegister();
				}

			}
			
			
		}

	}	
	
	private void startApkInstallListener() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		intentFilter.addDataScheme("package");
		mApkChangeReceiver = new ApkChangeReceiver();
		mContext.registerReceiver(mApkChangeReceiver, intentFilter);
	}

	private void stopApkInstallListener() {
		if (mApkChangeReceiver != null) {
			mContext.unregisterReceiver(mApkChangeReceiver);
		}
	}	
	
	private void startNetworkChangeListener() {
		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkChangeReceiver = new NetworkChangeReceiver();
		mContext.registerReceiver(mNetworkChangeReceiver, intent_filter);
	}

	private void stopNetworkChangeListener() {
		if (mNetworkChangeReceiver != null) {
			mContext.unregisterReceiver(mNetworkChangeReceiver);
		}
	}

	/**
	 * Invokes the given method reflectively on its owner with one fixed String argument;
	 * reflection failures are printed and not rethrown.
	 */
	public void RegisterTestInterface(Method test_interface,Object method_own_object){
		try {
			test_interface.invoke(method_own_object,"+++++++++++Message test time 222++++++++++++++");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
