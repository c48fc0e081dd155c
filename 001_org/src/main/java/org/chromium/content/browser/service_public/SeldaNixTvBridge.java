/*
 * Connects an app on the TV side to a phone controller over message pins and turns what the phone
 * sends into local input and callbacks. Construction derives the pin and service ids from the
 * content pair id and builds the messenger client. It then creates four receiver pins, for
 * strings, keys, touches and sensor data, plus a game bridge pin that carries control page and
 * pause or resume notices. Incoming key and touch messages are replayed into the stored activity.
 * String, sensor, phone connect and force close events go to callbacks that apps register as
 * reflective Method and owner pairs. Public methods forward ready, switching, download, settings
 * and multi-player requests to helper clients from the messenger client, and an SDK update check
 * is posted to the main thread two seconds after construction.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV-side Java bridge -- SDK
 *
**/
@SuppressWarnings("unused")
public class SeldaNixTvBridge {
	/**
	 * Sentinel URL held by a ControlPageSetting built with the no-argument constructor, meaning no
	 * control page has been chosen.
	 */
	public final static String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";
	
	private static final String TAG = "SeldaNixTvBridge";
	/**
	 * Key every id below is derived from; IdsGenerator turns it into the service pair id and the
	 * pin ids.
	 */
	private String mContentPairId;
	private String mServicePairId;
	/**
	 * Holds one pin id per receiver pin, read under the keys ID0 to ID3 by the string, keyboard,
	 * touch and sensor pins in their constructors, so it must be filled before initial() runs.
	 */
	private Bundle mPinPairIds;
	/**
	 * Set only by the activity constructors; stays null for the Context constructor, which
	 * disables key and touch replay, the phone introduction and the force-close finish.
	 */
	private Activity mActivity = null;
	private Context mContext;
	private ControlPageSetting mControlPageSetting = null;
	private MessengerClientImpl mMessengerClientImpl;
	private GameBridgeReceiverPin mGameBridgeReceiverPin;
	private StringReceiverPin mStringReceiverPin;
	private KeyboardReceiverPin mKeyboardReceiverPin;
	private TouchReceiverPin mTouchReceiverPin;
	private SensorReceiverPin mSensorReceiverPin;
	/**
	 * One listener per name: registering the same name again replaces the earlier callback.
	 */
	private Map<String, StringListener> mStringListeners = new HashMap<String, StringListener>();
	private SensorListener mSensorListener = null;
	private ForceCloseActivityEventListener mForceCloseActivityEventListener = null;
	/**
	 * Entries are only appended, so the same owner can be added twice and every entry gets both
	 * callbacks.
	 */
	private List<PhoneConnectListener> mPhoneConnectListener = new ArrayList<PhoneConnectListener>();
	private PhoneIntroduce mPhoneIntroduce = null;
	/**
	 * Main-looper handler shared by the delayed SDK update check and the key auto-repeat timer.
	 */
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Tracks the stored activity's pause state so each pause or resume is reported to the game
	 * bridge pin only once per transition.
	 */
	private boolean mActivityIsPaused = false;
	private boolean mEnableKeyboardEvent = true;
	private boolean mEnableTouchEvent = true;
	
	/**
	 * Returned as Object so callers treat it as an opaque token; the constructors and
	 * changeControlPage cast it back, and any other type fails there with ClassCastException. If
	 * setting_in_json does not parse, the URL is still set and the settings stay empty.
	 */
	public static Object createControlPageSetting(String control_page_url, String setting_in_json) {
		ControlPageSetting page_setting = new ControlPageSetting();
		page_setting.overrideSetting(control_page_url, setting_in_json);
		return page_setting;
	}

	/**
	 * control_page_setting is an object made by createControlPageSetting
	 */
    public SeldaNixTvBridge(Application application, Activity activity, String content_pair_id, Object control_page_setting) {
		initialForActivity(application, activity, content_pair_id, control_page_setting, null);
    }

	/**
	 * control_page_setting is an object made by createControlPageSetting;
	 * override_package_info, if not null, replaces the app's own package info
	 */
	public SeldaNixTvBridge(Application application, Activity activity, String content_pair_id, Object control_page_setting, PackageInfo override_package_info) {
		initialForActivity(application, activity, content_pair_id, control_page_setting, override_package_info);
	}

	/**
	 * Context-only variant: no lifecycle callbacks are registered and mActivity stays null, so ids
	 * and the messenger client are set up here before initial() builds the pins that read them.
	 */
	public SeldaNixTvBridge(Context ctx, String content_pair_id, Object control_page_setting) {
		mContentPairId = content_pair_id;
		mPinPairIds = IdsGenerator.getPinPairIds(mContentPairId);
		mServicePairId = IdsGenerator.getServicePairId(mContentPairId);
		mContext = ctx;
		mControlPageSetting = (ControlPageSetting)control_page_setting;
		mMessengerClientImpl = new MessengerClientImpl(ctx, mContentPairId, mServicePairId);
		initial();
	}

	/**
	 * Passes the bound service to the messenger client; endBridge asks it to unregister.
	 */
	public void startBridge(IBinder service) {
		mMessengerClientImpl.RegisterService(service);
	}

	public void endBridge() {
		mMessengerClientImpl.UnregisterService();
	}

	/**
	 * setMainServiceBridge
	 */
	public void setMainServiceBridge(Object bridge) {
		mMessengerClientImpl.setMainServiceBridge(bridge);
	}
	
    /**
     * Treats the messenger client's placeholder name UNKNOWN as no phone; any other name counts as
     * connected.
     */
    public boolean isPhoneConnected() {
        String phone_dev_name = mMessengerClientImpl.getPhoneDevName();
		Log.i(TAG, "isPhoneConnected(): phone name=" + phone_dev_name);
		if (phone_dev_name.equals("UNKNOWN"))
			return false;
		return true;
    }
    
    /**
     * A null owner removes the listener for listen_string instead of adding one. The callback is
     * later invoked on the owner with the name and the received value, so it must accept two
     * String arguments.
     */
    public void addStringListener(String listen_string, Method call_back, Object owner_object) {
    	if (owner_object != null) {
    		StringListener listener = new StringListener(call_back, owner_object);
        	mStringListeners.put(listen_string, listener);
    	} else {
    		mStringListeners.remove(listen_string);
    	}
    }
    
    /**
     * Only one sensor listener is kept; its method is invoked with the sensor type as int, the
     * rebased event time as long and the values as float[].
     */
    public void setSensorListener(Method call_back, Object owner_object) {
    	if (owner_object != null) {
    		mSensorListener = new SensorListener(call_back, owner_object);
    	} else {
    		mSensorListener = null;
    	}
    }
    
    /**
     *  owner_object != null   callback is called when the activity is forced to close;
     *                         Boolean callback() returning false keeps the activity open
     *  owner_object == null   reset
     */
    public void setForceCloseActivityEventListener(Method call_back, Object owner_object) {
    	// Replaces any earlier listener, since only one is kept.
    	if (owner_object != null) {
    		mForceCloseActivityEventListener = new ForceCloseActivityEventListener(call_back, owner_object);
    	} else {
    		mForceCloseActivityEventListener = null;
    	}
    }

	/**
	 *  owner_object != null   connect() disconnect() will be called
	 *  owner_object == null   nothing is added
	 */
    public void addPhoneConnectListener(Method connect_callback, Method disconnect_callback, Object owner_object) {
    	// There is no removal method, so registered listeners stay for the bridge's life.
    	if (owner_object != null) {
    		PhoneConnectListener listener = new PhoneConnectListener(connect_callback, disconnect_callback, owner_object);
    		mPhoneConnectListener.add(listener);
    	}
    }
    
	/**
	 * Sends the same name and value JSON shape that StringReceiverPin.onMessage parses from the
	 * phone, so both directions use one format. A JSON failure is only logged and nothing is sent.
	 */
	public void sendStringToPhone(String target_name, String message) {
        try {
        	JSONObject message_json = new JSONObject();
        	message_json.put("name", target_name);
        	message_json.put("value", message);
            
        	mStringReceiverPin.sendMessageToSender(message_json.toString());
        } catch (JSONException e) {
        	Log.e(TAG, "sendStringToPhone(): JSON error");
        }
	}
	
	/**
	 * default setting: enable keyboard event simulation
	 */
	public void setKeyboardEventFlag(boolean enable) {
		// Checked on every incoming key message and on each auto-repeat tick, so turning it off
		// also halts a repeat in progress.
		mEnableKeyboardEvent = enable;
	}
	
	/**
	 * default setting: enable touch event simulation
	 */
	public void setTouchEventFlag(boolean enable) {
		// Checked per touch message, so the change applies from the next message on.
		mEnableTouchEvent = enable;
	}

	/**
	 *  @brief notify activity state change to MessengerClient
	 *  @param new_state
	 */
	public void notifyActivityStateChange(int new_state) {
		mMessengerClientImpl.manualNotifyActivityStateChange(new_state);
	}
	
    public String getPhoneDevName() {
        return mMessengerClientImpl.getPhoneDevName();
    }

	/**
	 * Tell SeldaNixControl that play is ready, delayed
	 */
	public void setActivityReadyStatusDelayed() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.DelayReadyStatus();
	}

	/**
	 * Tell SeldaNixControl that play is ready, no delay
	 */
	public void notifyActivityReady() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.ActivityReady();
	}

	/**
	 * Tell SeldaNixControl that a sub activity being started
	 */
	public void indicateActivitySwitching() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.IndicateActivitySwitching();
	}

	/**
	 * @brief Tell SeldaNixControl that this activity got a normal shutdown
	 */
	public void indicateActivityShutDownWithoutCrash() {
		// Sets the same quick shutdown flag that the force-close path sets before finishing the
		// activity.
		mMessengerClientImpl.SetQuickShutDownFlag();
	}

	/**
	 * Replace the control page shown on the phone
	 */
	public void changeControlPage(Object control_page_setting) {
		// The new setting replaces the stored one, so later enableMultiPlayers calls edit this
		// object rather than the one given at construction.
		mControlPageSetting = (ControlPageSetting)control_page_setting;
		mGameBridgeReceiverPin.changeControlPage(mControlPageSetting);
	}

	/**
	 * Creat WebView
	 * For Activity, this function can work without param
	 * For Service, must give it the Activity to show webview
	 */
	public Object createWebView(Activity host_activity) {
		WebViewController controller = null;
		// An explicit host_activity wins over the stored one; when both are null no controller is
		// made and null is returned.
		if((mActivity==null)&&(host_activity==null)){
			Log.e(TAG,"showWebView can not create webview without activity");
			return controller;
		}else{
			Activity activity = (host_activity==null)?mActivity:host_activity;
			controller = new WebViewController(activity,true);
			return controller;
		}
	}

	/**
	 * Sends a switch event over the game bridge pin carrying the delay in milliseconds under
	 * DelayMs; a JSON failure is logged and nothing is sent.
	 */
	public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
		JSONObject cmd_json = new JSONObject();
		try {
			cmd_json.put("event", "switch_from_launcher_to_maingame");
			cmd_json.put("DelayMs", time_ms_to_keep_launcher_control_url);
			mGameBridgeReceiverPin.sendMessageToSender(cmd_json.toString());
		} catch (JSONException e) {
			Log.e(TAG, "indicateSwitchingToMainGame(): JSON error");
		}
	}
	
	public void showPhoneIntroduce() {
		if (mActivity == null) {
			Log.e(TAG, "showPhoneIntroduce(): only support activity");
			return;
		}
		// Closing an existing introduction first keeps at most one on screen.
		if (mPhoneIntroduce != null) {
			hidePhoneIntroduce();
		}
		mPhoneIntroduce = new PhoneIntroduce(mActivity);
		mPhoneIntroduce.showIntroduce();
	}
	
	public void hidePhoneIntroduce() {
		if (mActivity == null) {
			Log.e(TAG, "hidePhoneIntroduce(): only support activity");
			return;
		}
		if (mPhoneIntroduce != null) {
			mPhoneIntroduce.closeIntroduce();
			// Clearing the reference makes a later hide call do nothing.
			mPhoneIntroduce = null;
		}
	}
	
	/*
	 * @brief downloadFile
	 * @param settings_str  download settings in json
	 * @param renew         passed on to the downloader client
	 * @param listener_obj  owner of the listener methods, null for no listener
	 */
	public void downloadFile(String settings_str, boolean renew, Object listener_obj,
							 Method listener_on_finished, Method listener_on_progress_update, Method listener_on_failed) {
		// With no owner object the three methods are ignored and the download runs without status
		// callbacks.
		DownloaderClientSite.TaskStatusListener listener = null;
		if (listener_obj != null) {
			listener = new DownloaderClientSite.TaskStatusListener(listener_on_finished,
																   listener_on_progress_update,
				                                                   listener_on_failed, listener_obj);
		}
		DownloaderClientSite downloader_client = mMessengerClientImpl.getDownloaderClient();
		downloader_client.downloadFile(settings_str, listener, renew);
	}
	
	/**
	 * Implemented by callers of the convenience downloadFile; its methods are found by reflection
	 * and called through the task status listener.
	 */
	public interface DownloadStatusListener {
		void onFinished();
		void onProgressUpdate(double progress);
		void onFailed(int error_code);
	}
	
	/**
	 * Convenience form that builds the JSON settings and adapts a DownloadStatusListener to the
	 * reflective overload.
	 */
	public void downloadFile(String download_url, String suggest_file_name, String move_to_folder,
							 DownloadStatusListener listener, int speed_limit_kbs, int thread_max, boolean renew) {
		String setting_str = null;
		try {
			JSONObject setting_json = new JSONObject();
			setting_json.put("download_url", download_url);
			setting_json.put("suggest_file_name", suggest_file_name);
			setting_json.put("speed_limit_kbs", speed_limit_kbs);
			setting_json.put("thread_max", thread_max);
			// A null folder is sent as the NO_MOVE marker rather than left out of the settings.
			if (move_to_folder != null) {
				setting_json.put("move_to_folder", move_to_folder);
			} else {
				setting_json.put("move_to_folder", "NO_MOVE");
			}
			setting_str = setting_json.toString();
			
		} catch (JSONException e) {
			Log.e(TAG, "downloadFile(): JSON error");
            return;
		}
		
		Method on_finished_func = null;
		Method on_progress_update_func = null;
		Method on_failed_func = null;
		try {
			// Looks the methods up on the interface; invoking them on the listener object
			// dispatches to its implementation, with onProgressUpdate taking a double and onFailed
			// an int.
			on_finished_func = DownloadStatusListener.class.getDeclaredMethod("onFinished");
			on_progress_update_func = DownloadStatusListener.class.getDeclaredMethod("onProgressUpdate", double.class);
			on_failed_func = DownloadStatusListener.class.getDeclaredMethod("onFailed", int.class);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "downloadFile(): NoSuchMethodException");
			return;
		}
		on_finished_func.setAccessible(true);
		on_progress_update_func.setAccessible(true);
		on_failed_func.setAccessible(true);
		
		// When listener is null the reflective overload drops these methods, so passing null gives
		// a download with no status reports.
		downloadFile(setting_str, renew, listener, on_finished_func, on_progress_update_func, on_failed_func);
	}
	
	public void installWebFile(String settings_str, boolean renew) {
		DownloaderClientSite downloader_client = mMessengerClientImpl.getDownloaderClient();
		downloader_client.installWebFile(settings_str, renew);
	}

	/**
	 * @brief enable multiPlayers
	 *   stores the multi-player settings and switches the control page to client_url
	 */
	public void enableMultiPlayers(String game_name, String client_url, String json_params) {
		SettingsClientSite setting_client = mMessengerClientImpl.getActivitySettingClient();

		try {
			// The game name is URL-encoded before storage; if the encoder rejects UTF-8 the
			// placeholder NONAME is stored instead.
			setting_client.putSetting("multiPlayerGameName", URLEncoder.encode(game_name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			setting_client.putSetting("multiPlayerGameName", "NONAME");
			Log.e(TAG, "enableMultiPlayers(): URLEncoder error");
		}
		setting_client.putSetting("multiPlayerServerUrl", client_url);
		setting_client.putSetting("multiPlayerParams", json_params);
		
		// Edits the shared control page setting in place: the URL becomes client_url with version
		// 0.0.0 and the params are added, then the game bridge pin is given the changed setting.
		mControlPageSetting.setUrl(client_url, "0.0.0");
		mControlPageSetting.addSettingValue("multi_player_params", json_params);
		mGameBridgeReceiverPin.changeControlPage(mControlPageSetting);
	}

	public void disableMultiPlayers() {
		SettingsClientSite setting_client = mMessengerClientImpl.getActivitySettingClient();

		// Only the three stored settings are removed; the control page set by enableMultiPlayers
		// stays as it is.
		setting_client.removeSetting("multiPlayerGameName");
		setting_client.removeSetting("multiPlayerServerUrl");
		setting_client.removeSetting("multiPlayerParams");
	}
	
	/*
	 * 取消尚未执行的SDK自动升级检查
	 */
	public void disableSdkAutoUpdate() {
		// Only has an effect before the 2000 ms delay posted in initial() elapses; once the check
		// has run, there is nothing left to remove.
		mMainThreadHandler.removeCallbacks(mSdkAutoUpdateFunc);
	}
	
	private void initialForActivity(Application application, Activity activity, String content_pair_id,
									Object control_page_setting, PackageInfo overrided_package_info) {
		Log.i(TAG, "Service sdk version=248");
		Log.i(TAG, "content_pair_id=" + content_pair_id);

		// Installs a process-wide provider so SeldaNixPackageInfo reports override_package_info
		// instead of the app's real package info.
		if (overrided_package_info != null) {
			// Copied into a final local so the anonymous provider below can capture it.
			final PackageInfo replaced_package_info = overrided_package_info;
			SeldaNixPackageInfo.SelfPackageInfo self_info = new SeldaNixPackageInfo.SelfPackageInfo() {
				@Override
				public PackageInfo getPackageInfo(Context context) {
					Log.i(TAG, "initialForActivity(): get replaced_package_info..., vername=" + replaced_package_info.versionName);
					return replaced_package_info;
				}
			};
			SeldaNixPackageInfo.setSelfPackageInfo(self_info);
		}

		// Ids are derived before the messenger client and pins are built, because both read them.
		mContentPairId = content_pair_id;
		mPinPairIds = IdsGenerator.getPinPairIds(mContentPairId);
		mServicePairId = IdsGenerator.getServicePairId(mContentPairId);

		// Registered before mActivity is set; callbacks that arrive later compare against it.
		registerActivityLifecycleListener(application);

		mActivity = activity;
		// The activity doubles as the context handed to the pins and the update check.
		mContext = activity;
		mControlPageSetting = (ControlPageSetting)control_page_setting;
		mMessengerClientImpl = new MessengerClientImpl(application, activity, mContentPairId, mServicePairId);
		// Only the activity path records a client activity; the Context constructor never does.
		mMessengerClientImpl.recordClientActivity(activity);
		initial();
		
	}
	
	private void initial() {
		// Pins read mContext and mPinPairIds in their constructors, so the callers must set both
		// first. Only the game bridge pin is added to the messenger client's grouped pins here.
		mStringReceiverPin = new StringReceiverPin();
		mKeyboardReceiverPin = new KeyboardReceiverPin();
		mTouchReceiverPin = new TouchReceiverPin();
		mSensorReceiverPin = new SensorReceiverPin();
		mGameBridgeReceiverPin = new GameBridgeReceiverPin(mContext, mContentPairId, mControlPageSetting);
		mMessengerClientImpl.addGroupedPinInstance(mGameBridgeReceiverPin);
		
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
    	// mControlledObject is a field initializer, which Java runs before any constructor body,
    	// so it is already set when handed over here.
    	activity_life_status.setControlledObject(mControlledObject);
    	
    	// Schedules the update check two seconds out on the main looper; disableSdkAutoUpdate can
    	// cancel it before then.
    	mMainThreadHandler.postDelayed(mSdkAutoUpdateFunc, 2000);
	}

	/**
	 * Holds the control page URL and a JSON object of extra settings, both passed to
	 * GameBridgeReceiverPin.
	 */
	public static class ControlPageSetting {
		String control_page_url_;
		JSONObject setting_storage_ = new JSONObject();

		public ControlPageSetting() {
			control_page_url_ = NO_CONTROL_PAGE;
		}
		public ControlPageSetting(String control_page_url, String version_name) {
			setUrl(control_page_url, version_name);
		}

		/**
		 * Besides the URL, stores version_name under VersionName in the settings, overwriting any
		 * earlier value.
		 */
		public void setUrl(String control_page_url, String version_name) {
			control_page_url_ = control_page_url;
			addSettingValue("VersionName", version_name);
		}

		public String getUrl() {
			return control_page_url_;
		}

		public void addSettingValue(String key_name, String value) {
			try {
				setting_storage_.put(key_name, value);
			} catch (JSONException e) {
				Log.e(TAG, "SetValue(): JSON error, key_name=" + key_name + " value=" + value);
			}
		}

		/**
		 * Returns the stored object itself, so changes made through it show up in this setting.
		 */
		public JSONObject getConfig() {
			return setting_storage_;
		}

		/**
		 * Replaces the whole settings object, dropping VersionName and other earlier keys; on a
		 * parse failure the URL is still changed but the old settings remain.
		 */
		public void overrideSetting(String control_page_url, String setting_in_json) {
			control_page_url_ = control_page_url;
			try {
				setting_storage_ = new JSONObject(setting_in_json);
			} catch (JSONException e) {
				Log.e(TAG, "overrideSetting(): JSON error setting json=" + setting_in_json);
			}
		}
	}

	private void registerActivityLifecycleListener(final Application application) {
		Log.d(TAG, "initialize");
		// Watches every activity in the application but acts only on the stored one.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Unregisters itself once the stored activity is destroyed, so no further pause or
				// resume is tracked.
				if (mActivity == activity) {
					application.unregisterActivityLifecycleCallbacks(this);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Log.d(TAG, "onActivityResumed activity="+activity);
				if (mActivity != activity) {
					Log.i(TAG, "onActivityResumed(): other activity");
				} else {
					// Only a resume that follows a recorded pause notifies the game bridge; the
					// first resume after creation starts with the flag false and sends nothing.
					if (mActivityIsPaused) {
						mGameBridgeReceiverPin.notifyContentResume();
					}
					mActivityIsPaused = false;
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (mActivity != activity) {
					Log.i(TAG, "onActivityPaused(): other activity");
				} else {
					Log.d(TAG, "onActivityPaused activity="+activity);
					// Repeated pause callbacks without a resume between them notify only once.
					if (!mActivityIsPaused) {
						mGameBridgeReceiverPin.notifyContentPaused();
					}
					mActivityIsPaused = true;
				}
			}
		});
	}

	/**
	 * Passes itself to the async receiver through setMessengerClientImpl so received messages
	 * reach this client.
	 */
	private class MessengerClientImpl extends MessengerClient {

		public MessengerClientImpl(Application application, Context ctx, String content_id, String pair_id) {
			super(application, ctx, content_id, pair_id);
		}
		public MessengerClientImpl(Context ctx, String content_id, String pair_id) {
			super(ctx, content_id, pair_id);
		}

		@Override
		protected void setMessengerClientImpl(AsyncIpcMessageReceiver message_reciever) {
			message_reciever.SetMessengerClient(this);
		}
	}
	
	private class KeyboardReceiverPin extends CastLinkerReceiverPinDelegate {
		/**
		 * -1 means no key is repeating; any other value is the key code mKeyAutoRepeat sends.
		 */
		private int mRepeatKeyCode = -1;
		private Handler mKeyEventThreadHandler = null;
		private Instrumentation mInstrumentation = new Instrumentation();
		
		/**
		 * Each tick sends a key down for the repeating key and re-posts itself 100 ms later; the
		 * chain ends when the code is -1, keyboard events are disabled or there is no activity.
		 */
		private Runnable mKeyAutoRepeat = new Runnable() {
			@Override
			public void run() {
				if (mEnableKeyboardEvent && (mActivity != null)) {
					if (mRepeatKeyCode != -1) {
						 Log.i(TAG, "KeyboardReceiverPin:AutoRepeat(): key code=" + mRepeatKeyCode);
						 KeyEvent key_event = new KeyEvent(KeyEvent.ACTION_DOWN, mRepeatKeyCode);
						 simulateKeyEvent(key_event);
						 mMainThreadHandler.postDelayed(mKeyAutoRepeat, 100);
					}
				}
			}
		};
		
		/**
		 * sendKeySync waits for the event to be handled, so key injection runs on this dedicated
		 * thread rather than on the main thread.
		 */
		private HandlerThread mKeyEventThread = new HandlerThread("simulate_key_event");
		
		public KeyboardReceiverPin() {
			super(mContext, mPinPairIds.getString("ID1"));
			// Started in the constructor so its looper exists for the handler on the next line.
			mKeyEventThread.start();
			mKeyEventThreadHandler = new Handler(mKeyEventThread.getLooper());
		}

		@Override
		protected void onConnected() {
		}

		@Override
		protected void onDisconnect() {
			// A lost phone connection stops any repeat without sending a key up.
			stopKeyRepeat(false);
		}

		@Override
		protected void onMessage(String hot_msg) {
			Log.i(TAG, "KeyboardReceiverPin:onMessage msg=" + hot_msg);
			if (mEnableKeyboardEvent && (mActivity != null)) {
				/*
	             {"code":int,
	              "action":int,
	              "DwTm":long,
	              "EvTm":long
	              "autoRepeat":boolean}
	             */
					try {
						JSONObject key_event_json = new JSONObject(hot_msg);
						int key_code = key_event_json.getInt("code");
						int key_action = key_event_json.getInt("action");
						long down_time = key_event_json.getLong("DwTm");
						long event_time = key_event_json.getLong("EvTm");
						
						// Uses the phone's down and event times as given, with a repeat count of
						// 0.
						KeyEvent key_event = new KeyEvent(down_time, event_time, key_action, key_code, 0);
						simulateKeyEvent(key_event);
						Log.i(TAG, "KeyboardReceiverPin:onMessage(): key code=" + key_code + " action=" + key_action);

						// check if need to do autoRepeat
						stopKeyRepeat(false);
						// Every message first cancels the previous repeat, so a key up or a
						// different key ends it; a key down with autoRepeat true then starts a new
						// one. A message lacking autoRepeat still dispatches its key, but
						// getBoolean throws and handling ends in the catch.
						if (key_event_json.getBoolean("autoRepeat") == true) {
							if (key_action == KeyEvent.ACTION_DOWN) {
								Log.d(TAG, "KeyboardReceiverPin:onMessage(): start auto-repeat");
								startKeyRepeat(key_code);
							}
						}

					} catch (JSONException e) {
						Log.e(TAG, "KeyboardReceiverPin:onMessage(): JSON error");
					}
			}
		}
		
		private void stopKeyRepeat(boolean auto_keyup) {            
			// Removing the pending tick and resetting the code to -1 below together end the repeat
			// chain.
			mMainThreadHandler.removeCallbacks(mKeyAutoRepeat);
			if (auto_keyup) {
				if ((mRepeatKeyCode != -1) && mEnableKeyboardEvent && (mActivity != null)) {
					KeyEvent key_event = new KeyEvent(mRepeatKeyCode, KeyEvent.ACTION_UP);
	                simulateKeyEvent(key_event);
				}
			}
			mRepeatKeyCode = -1;
		}
		
		/**
		 * The first repeat waits 500 ms, then mKeyAutoRepeat runs every 100 ms: a down at time 0
		 * is resent near 500, 600 and 700 ms until another message arrives.
		 */
		private void startKeyRepeat(int key_code) {
            mRepeatKeyCode = key_code;
            mMainThreadHandler.postDelayed(mKeyAutoRepeat, 500);
		}
		
		private void simulateKeyEvent(final KeyEvent event) {
			// Posts to the key thread so the caller does not block while the event is processed;
			// posts to that single thread run in order.
			mKeyEventThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mInstrumentation.sendKeySync(event);
			}
		});
		}
	}
	
	/**
	 * Replays phone touches as MotionEvents into the stored activity.
	 */
	private class TouchReceiverPin extends CastLinkerReceiverPinDelegate {
		/**
		 * Local time paired with the first remote down time; 0 means no base is set yet, and
		 * onConnected resets it.
		 */
		private long mBaseTimeStamp = 0;
		private long mBaseRemoteTimeStamp = 0;
		
		public TouchReceiverPin() {
			super(mContext, mPinPairIds.getString("ID2"));
		}

		@Override
		protected void onConnected() {
			Log.i(TAG, "TouchReceiverPin onConnected");
			mBaseTimeStamp = 0;
			mBaseRemoteTimeStamp = 0;
		}

		@Override
		protected void onDisconnect() {
			Log.i(TAG, "TouchReceiverPin onDisconnect");
		}

		@Override
		protected void onMessage(String hot_msg) {
			Log.i(TAG, "TouchReceiverPin onMessage msg=" + hot_msg);
			if (mEnableTouchEvent && (mActivity != null)) {
				/*
	             {"DwTm":long,
	              "EvTm":long, 
	              "act":int, 
	              "x":double, 
	              "y":double}
	             */
					try {
						JSONObject touch_event_json = new JSONObject(hot_msg);
						// The first touch after a connect pairs the phone's down time with the
						// local clock; later times keep their offset from that pair. Example: base
						// remote 10000 and local 500000 map a later EvTm of 10250 to 500250.
						if (mBaseTimeStamp == 0) {
						    mBaseRemoteTimeStamp = touch_event_json.getLong("DwTm");
							mBaseTimeStamp = System.currentTimeMillis();
						}
						long local_down_time = touch_event_json.getLong("DwTm") - mBaseRemoteTimeStamp + mBaseTimeStamp;
						long local_event_time = touch_event_json.getLong("EvTm") - mBaseRemoteTimeStamp + mBaseTimeStamp;
						MotionEvent motion_event = MotionEvent.obtain(local_down_time, local_event_time, touch_event_json.getInt("act"),
								(float)touch_event_json.getDouble("x"), (float)touch_event_json.getDouble("y"), 0);
						// Dispatched straight into the activity on the calling thread, not through
						// the key thread the keyboard pin uses.
						mActivity.dispatchTouchEvent(motion_event);
					} catch (JSONException e) {
						Log.e(TAG, "KeyboardReceiverPin:onMessage(): JSON error");
					}
			}
		}
	}
	
	private class SensorReceiverPin extends CastLinkerReceiverPinDelegate {
		private long mBaseTimeStamp = 0;
		private long mBaseRemoteTimeStamp = 0;
		
		public SensorReceiverPin() {
			super(mContext, mPinPairIds.getString("ID3"));
		}

		@Override
		protected void onConnected() {
			Log.i(TAG, "SensorReceiverPin onConnected");
		}

		@Override
		protected void onDisconnect() {
			Log.i(TAG, "SensorReceiverPin onDisconnect");
		}

		@Override
		protected void onMessage(String hot_msg) {
			Log.i(TAG, "SensorReceiverPin onMessage msg=" + hot_msg);
			// Sensor messages are parsed only while a sensor listener is set; with none they are
			// ignored.
			if (mSensorListener != null) {
				/*
	             {"type":int,
	              "tm":long,
	              "val":[double, ...]}
	             */
					try {
						JSONObject sensor_event_json = new JSONObject(hot_msg);
						// Rebases phone timestamps as the touch pin does, pairing the first tm
						// with the local clock; unlike the touch pin, onConnected leaves the pair
						// unchanged.
						if (mBaseTimeStamp == 0) {
							mBaseRemoteTimeStamp = sensor_event_json.getLong("tm");
						    mBaseTimeStamp = System.currentTimeMillis();
						}
						long local_event_time = sensor_event_json.getLong("tm") - mBaseRemoteTimeStamp + mBaseTimeStamp;
						JSONArray values_array = sensor_event_json.getJSONArray("val");
						// Converts each double to float; for val [0.5, 9.8] the callback gets a
						// float array of length 2.
						float values[] = new float[values_array.length()];
						for (int i = 0; i < values_array.length(); ++i) {
							values[i] = (float)values_array.getDouble(i);
						}
						if (mSensorListener.mCallBack != null) {
							try {
								// The owner receives type, rebased time and the values; any
								// exception from the call is logged and dropped.
								mSensorListener.mCallBack.invoke(mSensorListener.mCallBackOwnerObject, 
									sensor_event_json.getInt("type"), local_event_time, values);
							} catch (Exception e) {
	        					Log.e(TAG, "SensorReceiverPin:onMessage(): invoke error");
	        				}
	    				} else {
	    					Log.w(TAG, "SensorReceiverPin:onMessage(): No listener");
	    				}
					} catch (JSONException e) {
						Log.e(TAG, "SensorReceiverPin:onMessage(): JSON error");
					}
			}
		}
	}
	
	/**
	 * Pairs a reflective Method with the object it is invoked on; the sensor and force-close
	 * holders below follow the same pattern.
	 */
	public class StringListener {
    	public Method mCallBack;
    	public Object mCallBackOwnerObject;
    	public StringListener(Method callback, Object owner) {
    		mCallBack = callback;
    		mCallBackOwnerObject = owner;
    	}
    }
    
    public class SensorListener {
    	public Method mCallBack;
    	public Object mCallBackOwnerObject;
    	public SensorListener(Method callback, Object owner) {
    		mCallBack = callback;
    		mCallBackOwnerObject = owner;
    	}
    }

	public class ForceCloseActivityEventListener {
		public Method mCallBack;
		public Object mCallBackOwnerObject;
		public ForceCloseActivityEventListener(Method callback, Object owner) {
			mCallBack = callback;
			mCallBackOwnerObject = owner;
		}
	}
	
	/**
	 * Holds separate no-argument methods for connect and disconnect on one owner.
	 */
	public class PhoneConnectListener {
    	public Method mConnectCallback;
		public Method mDisconnectCallback;
    	public Object mCallBackOwnerObject;
    	public PhoneConnectListener(Method connect_callback, Method disconnect_callback, Object owner) {
    		mConnectCallback = connect_callback;
			mDisconnectCallback = disconnect_callback;
    		mCallBackOwnerObject = owner;
    	}
    }
    
    /**
     * Carries named string messages both ways and reports phone connect and disconnect to every
     * registered PhoneConnectListener.
     */
    private class StringReceiverPin extends CastLinkerReceiverPinDelegate {    	
    	public StringReceiverPin() {
			super(mContext, mPinPairIds.getString("ID0"));
		}

		@Override
		protected void onConnected() {
			Log.i(TAG, "onConnected");
			for (int i = 0; i < mPhoneConnectListener.size(); ++i) {
				PhoneConnectListener listener = mPhoneConnectListener.get(i);
				// Each listener is invoked in its own try, so one failing callback does not stop
				// the rest.
				try {
        			listener.mConnectCallback.invoke(listener.mCallBackOwnerObject);
        		} catch (Exception e) {
        			Log.e(TAG, "StringReceiverPin:onConnected invoke error");
        		}
			}
		}

		@Override
		protected void onDisconnect() {
			Log.i(TAG, "onDisconnect");
			for (int i = 0; i < mPhoneConnectListener.size(); ++i) {
				PhoneConnectListener listener = mPhoneConnectListener.get(i);
				try {
        			listener.mDisconnectCallback.invoke(listener.mCallBackOwnerObject);
        		} catch (Exception e) {
        			Log.e(TAG, "StringReceiverPin:onDisconnect invoke error");
        		}
			}
		}

		@Override
		protected void onMessage(String hot_msg) {
			Log.i(TAG, "StringReceiverPin.onMessage msg=" + hot_msg);
			/*
			{"name":String, "value":String}
			 */
			try {
				JSONObject string_event_json = new JSONObject(hot_msg);
				String listen_string = string_event_json.getString("name");
				String string_value = string_event_json.getString("value");
				// Names without a registered listener are ignored without a log.
				if (mStringListeners.containsKey(listen_string)) {
					StringListener listener = mStringListeners.get(listen_string);
    				if (listener != null && listener.mCallBack != null) {
        				try {
        					listener.mCallBack.invoke(listener.mCallBackOwnerObject, listen_string, string_value);
        				} catch (Exception e) {
        					Log.e(TAG, "StringReceiverPin.onMessage(): invoke function error");
        				}
    				} else {
    					Log.w(TAG, "StringReceiverPin:onMessage(): No listener");
    				}
				}
			} catch (JSONException e) {
				Log.e(TAG, "StringReceiverPin.onMessage(): JSON error");
			}
		}
    }
    
	/**
	 * A field initializer, so it exists before initial() posts it; it runs on the main looper.
	 */
	private Runnable mSdkAutoUpdateFunc = new Runnable() {
		@Override
		public void run() {
			SdkAutoUpdate.startChecking(mContext);
		}
	};

	/**
	 * Handed to the activity life status client in initial(); onForceFinishActivtiy is called
	 * through it when the activity is to be closed.
	 */
	ActivityLifeStatusClientSite.ControlledObject mControlledObject = new ActivityLifeStatusClientSite.ControlledObject()    {
		@Override
		public void onForceFinishActivtiy() {
			Log.i(TAG, "ControlledObject() force to close activity");

			// Default is to finish; only an explicit false from the listener keeps the activity
			// open. If the call throws or returns null, the unboxing NullPointerException is
			// caught too, so the activity is still finished.
			boolean continue_finish_activity = true;

			if (mForceCloseActivityEventListener != null) {
				try {
					continue_finish_activity = (Boolean) mForceCloseActivityEventListener.mCallBack.invoke(mForceCloseActivityEventListener.mCallBackOwnerObject);
				} catch (Exception e) {
					Log.e(TAG, "ControlledObject() invoke error");
				}
			}

			if (continue_finish_activity == false) {
				return;
			}

			{
				// With no activity, as after the Context constructor, nothing is closed.
				if (mActivity != null) {
					Log.i(TAG, "ControlledObject() auto do the close");

					// Sets the quick shutdown flag, as indicateActivityShutDownWithoutCrash does,
					// before finishing the activity and exiting the process.
					mMessengerClientImpl.SetQuickShutDownFlag();
					mActivity.finish();

					System.exit(0);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	};
}
