/*
 * Drives an input-method receiver that lives in a class supplied by the loaded bridge proxy,
 * reaching it only through reflection. getInstance keeps one wrapper per loaded
 * SeldaNixTvBridgeProxy, and each wrapper asks the loaded class for its own instance through a
 * static getInstance(Context). Callers hand over plain callback objects, and each one is passed on
 * with the Method objects of its interface, so the loaded side gets the receiver as an Object plus
 * the methods to call on it. Every public call first runs ensurePinObject, which retries creation
 * while the object is missing, and failures are logged and become false or a no-op.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ImeReceiverPin 
{
	private static final String TAG = "ImeReceiverPin";

	/**
	 * Holds one wrapper per bridge proxy, keyed by the proxy object itself, so a repeated call
	 * with the same proxy reuses its wrapper while a different proxy gets a new one.
	 */
	private static Map<SeldaNixTvBridgeProxy, ImeReceiverPin> mImeReceiverPinMap = new HashMap<SeldaNixTvBridgeProxy, ImeReceiverPin>();
	
	/**
	 * Callbacks the loaded receiver uses to show, hide and query the input view; they are passed
	 * across as the object plus its three Method objects.
	 */
	public interface ImeViewControl
	{
		void showView();
		void hideView();
		boolean isShowing();
	}
	
	public interface JavaImeCallback
	{
		void onAction(int action_code);
	}
	
	/**
	 * Receives text edits and editor actions from the session started by startRemoteIme; both
	 * methods are handed over as Method objects rather than through the interface type.
	 */
	public interface ImeActionReceiver
	{
		void sendImeTextEvent(String text, int text_start_pos, int text_end_pos);
		void sendImePerformAction(int action_code);
	}
	
	private Class<?> mImeReceiverPinClass = null;
	/**
	 * Instance returned by the loaded class's static getInstance(Context); it stays null until
	 * ensurePinObject succeeds, and every reflective call targets it.
	 */
	private Object mImeReceiverPinObject = null;
	private ImeViewControl mImeViewControl = null;
	
	private Context mContext = null;
	
	/**
	 * Each Method below is looked up by name and signature on first use and then reused; a failed
	 * lookup leaves it null, so the next call tries again.
	 */
	private Method func_startRemoteJavaIme_ = null;
	private Method func_startRemoteIme_ = null;
	private Method func_stopRemoteIme_ = null;
	private Method func_isRemoteImeWorking_ = null;
	private Method func_setImeControlViewInternal_ = null;
	
	/**
	 * Returns null, after logging, when the bridge client or its loaded proxy is missing, so
	 * callers must check the result.
	 */
	public static ImeReceiverPin getInstance(Context context)
	{
		ImeReceiverPin ime_receiver_pin = null;
		
		SeldaNixTvBridgeClient bridge_client = SeldaNixTvBridgeClient.getInstance(context);
		
		if ( null != bridge_client && null != bridge_client.getLoadedBridgeProxy() )
		{
			SeldaNixTvBridgeProxy bridge_proxy = bridge_client.getLoadedBridgeProxy();
			
			if ( null != mImeReceiverPinMap.get(bridge_proxy) )
			{
				ime_receiver_pin = mImeReceiverPinMap.get(bridge_proxy);
			}
			else
			{
				ime_receiver_pin = new ImeReceiverPin(bridge_proxy);
				mImeReceiverPinMap.put(bridge_proxy, ime_receiver_pin);
			}			
		}
		else
		{
			Log.e(TAG, "getInstance(): Loaded SeldaNixTvBridgeProxy is null");
		}		
		
		return ime_receiver_pin;
	}
	
	/**
	 * Takes the context from the proxy, not from the caller of getInstance; if the pin object
	 * cannot be created here, each later public call retries.
	 */
	private ImeReceiverPin(SeldaNixTvBridgeProxy bridge_proxy)
	{
		mImeReceiverPinClass = bridge_proxy.getImeReceiverPinClass();
		
		mContext = bridge_proxy.mContext;
		
		ensurePinObject();
	}
	
	/**
	 * The view control is stored at once, even before the pin object exists, and it is re-sent
	 * whenever a later ensurePinObject creates the object.
	 */
	public void setImeControlView(ImeViewControl ime_view_control)
	{
		mImeViewControl = ime_view_control;
		
		if ( !ensurePinObject() )	
		{
			Log.e(TAG, "startRemoteJavaIme(): not pin object");
		}
		else
		{
			mImeViewControl = ime_view_control;
			setImeControlViewInternal();
		}
	}
	
	public boolean startRemoteJavaIme(Editable text_edit,
										JavaImeCallback ime_action_callback_receiver)
	{
		boolean ret = false;
		
		if ( !ensurePinObject() )
		{
			Log.e(TAG, "startRemoteJavaIme(): not pin object");
		}
		else
		{
			try
			{
				if ( null == func_startRemoteJavaIme_ )
				{
					func_startRemoteJavaIme_ = mImeReceiverPinClass.getDeclaredMethod(
							"startRemoteJavaIme",
							Editable.class,
							Object.class,
							Method.class);
					
					func_startRemoteJavaIme_.setAccessible(true);
					
					Log.i(TAG, "startRemoteJavaIme(): init function success");
				}
				
				// onAction is resolved on every call and handed over with the callback object, so
				// the loaded method receives both the receiver and the method to invoke on it.
				Method on_action_callback = JavaImeCallback.class.getDeclaredMethod(
						"onAction",
						int.class);
				
				// The cast result is unboxed into ret; a null return would throw, be caught below
				// and leave ret false.
				Boolean ret_val = (Boolean) (func_startRemoteJavaIme_.invoke(
						mImeReceiverPinObject, 
						text_edit, 
						ime_action_callback_receiver, 
						on_action_callback));
				
				ret = ret_val;
			}
			catch(Exception e)
			{
				Log.e(TAG, "startRemoteJavaIme(): invoke function error");
			}
		}
		
		return ret;
	}
	
	public void startRemoteIme(String origin_string,
							ImeActionReceiver ime_action_callback_receiver)
	{
		if ( !ensurePinObject() )	
		{
			Log.e(TAG, "startRemoteIme(): not pin object");
		}
		else
		{
			try 
			{
				if ( null == func_startRemoteIme_ )
				{
					func_startRemoteIme_ = mImeReceiverPinClass.getDeclaredMethod(
							"startRemoteIme",
							String.class, 
							Object.class, 
							Method.class, 
							Method.class);
					
					func_startRemoteIme_.setAccessible(true);
					
					Log.i(TAG, "startRemoteIme(): init function success");
				}
					
				Method send_ime_text_callback = ImeActionReceiver.class.getDeclaredMethod(
						"sendImeTextEvent", 
						String.class,
						int.class, 
						int.class);
				
				Method send_ime_action_callback = ImeActionReceiver.class.getDeclaredMethod(
						"sendImePerformAction",
						int.class);
					
				// The receiver and both callback Methods go through unchanged; any value the
				// loaded method returns is ignored.
				func_startRemoteIme_.invoke(mImeReceiverPinObject,
											origin_string,
											ime_action_callback_receiver,
											send_ime_text_callback,
											send_ime_action_callback);
			} 
			catch(Exception e)
			{
				Log.e(TAG, "startRemoteIme(): invoke function error");
			}
		}
	}
	
	public void stopRemoteIme()
	{
		// Closes with close_from_phone set to false.
		stopRemoteIme(false);
	}
	
	public void stopRemoteIme(boolean close_from_phone)
	{
		if ( !ensurePinObject() )	
		{
			Log.e(TAG, "stopRemoteIme(): not pin object");
		}
		else
		{
			try 
			{
				if ( null == func_stopRemoteIme_ )
				{
					func_stopRemoteIme_ = mImeReceiverPinClass.getDeclaredMethod(
							"stopRemoteIme",
							boolean.class);
					func_stopRemoteIme_.setAccessible(true);
					
					Log.i(TAG, "stopRemoteIme(): init function success");
				}
				
				func_stopRemoteIme_.invoke(mImeReceiverPinObject,
											close_from_phone);
			}
			catch(Exception e)
			{
				Log.e(TAG, "stopRemoteIme(): invoke function error");
			}
		}
	}
	
	public boolean isRemoteImeWorking()
	{
		boolean ret = false;
		
		if ( !ensurePinObject() )
		{
			Log.e(TAG, "isRemoteImeWorking(): not pin object");
		}
		else
		{
			try
			{
				if ( null == func_isRemoteImeWorking_ )
				{
					// Binds to the loaded method named isRemoteImeWorking2, which takes no
					// arguments.
					func_isRemoteImeWorking_ = mImeReceiverPinClass.getDeclaredMethod("isRemoteImeWorking2");
					func_isRemoteImeWorking_.setAccessible(true);
					
					Log.i(TAG, "isRemoteImeWorking(): init function success");
				}
				
				Boolean ret_val = (Boolean) (func_isRemoteImeWorking_.invoke(mImeReceiverPinObject));
				
				ret = ret_val;
			}
			catch(Exception e)
			{
				Log.e(TAG, "isRemoteImeWorking(): invoke function error");
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true at once when the pin object already exists. Otherwise it calls the loaded
	 * class's static getInstance(Context) with a null receiver, sends any stored view control on
	 * success, and returns false when the class is null, the call throws or it returns null.
	 */
	private boolean ensurePinObject()
	{
		boolean ret = true;
		
		if ( null == mImeReceiverPinObject )
		{
			if ( null != mImeReceiverPinClass )
			{
				try 
				{
					Method func_getInstance = mImeReceiverPinClass.getDeclaredMethod(
							"getInstance", 
							Context.class);
					
					mImeReceiverPinObject = func_getInstance.invoke(
							null,
							mContext);				
					
					Log.i(TAG, "ImeReceiverPin Init success mImeReceiverPinObject=" + mImeReceiverPinObject);
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "ImeReceiverPin(): invoke 'getInstance' function error");
				}
			}
			
			if ( null != mImeReceiverPinObject )
			{
				setImeControlViewInternal();
			}
			else
			{
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Does nothing until a view control has been stored. It resolves the three ImeViewControl
	 * methods on each call and passes them, with the control object, to the loaded
	 * setImeControlView.
	 */
	private void setImeControlViewInternal()
	{
		if ( null != mImeViewControl )
		{
			try
			{
				if ( null == func_setImeControlViewInternal_ )
				{
					func_setImeControlViewInternal_ = mImeReceiverPinClass.getDeclaredMethod(
							"setImeControlView", 
							Object.class, 
							Method.class, 
							Method.class, 
							Method.class);
					
					func_setImeControlViewInternal_.setAccessible(true);
					
					Log.i(TAG, "setImeControlViewInternal(): init function success");
				}
				
				Method show_view_callback = ImeViewControl.class.getDeclaredMethod(
						"showView");
				
				Method hide_view_callback = ImeViewControl.class.getDeclaredMethod(
						"hideView");

				Method is_showing_callback = ImeViewControl.class.getDeclaredMethod(
						"isShowing");
				
				func_setImeControlViewInternal_.invoke(mImeReceiverPinObject, 
						mImeViewControl, show_view_callback, hide_view_callback, is_showing_callback);
			}
			catch(Exception e)
			{
				Log.e(TAG, "setImeControlViewInternal(): invoke function error");
			}
		}
	}

}
