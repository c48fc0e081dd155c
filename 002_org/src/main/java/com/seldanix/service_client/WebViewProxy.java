/*
 * Wraps a web view controller object of a class the caller supplies, reaching its showView,
 * destroyView, addJavascriptInterface and eval methods by reflection. Each Method is looked up on
 * first use and cached. Any lookup or invocation failure is logged and swallowed, so each call
 * returns normally whether or not it succeeded.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class WebViewProxy 
{
	private static final String TAG = "WebViewProxy";
	
	private Context mContext = null;
	
	private Class<?> mWebViewControllerClazz = null;
	private Object mWebViewController = null;
	
	private Method func_showView_ = null;
	private Method func_destroyView_ = null;
	private Method func_addJavascriptInterface_ = null;
	private Method func_eval_ = null;
	
	public WebViewProxy(Context context, 
			Class<?> webViewControllerClazz, Object webViewController)
	{
		mContext = context;
		mWebViewControllerClazz = webViewControllerClazz;
		mWebViewController = webViewController;
	}
	
	/**
	 * A null url is replaced with about:blank before forwarding.
	 */
	public void showView(String url)
	{
		if ( null == url )
		{
			url = "about:blank";
		}
		
		Log.i(TAG, "showView url=" + url);
		
		try 
		{
			if ( null == func_showView_ )
			{
				func_showView_ = mWebViewControllerClazz.getDeclaredMethod(
						"showView", String.class);
				func_showView_.setAccessible(true);
				
				Log.i(TAG, "showView(): function init success");
			}
			
			func_showView_.invoke(mWebViewController, url);
		}
		catch(Exception e)
		{
			Log.e(TAG, "showView(): invoke function error");
		}
	}
	
	/**
	 * The callback goes through unchanged; whether and when it runs is left to the loaded
	 * controller.
	 */
	public void destroyView(Runnable callback)
	{
		try
		{
			if ( null == func_destroyView_ )
			{
				func_destroyView_ = mWebViewControllerClazz.getDeclaredMethod(
						"destroyView", Runnable.class);
				func_destroyView_.setAccessible(true);
				
				Log.i(TAG, "destroyView(): function init success");
			}
			
			func_destroyView_.invoke(mWebViewController, callback);
		}
		catch(Exception e)
		{
			Log.e(TAG, "destroyView(): invoke function error");
		}
	}
	
	/**
	 * Forwards the object and name unchanged to the controller's method of the same name.
	 */
	public void addJavascriptInterface(Object jsInterface, String name)
	{
		try
		{
			if ( null == func_addJavascriptInterface_ )
			{
				func_addJavascriptInterface_ = mWebViewControllerClazz.getDeclaredMethod(
						"addJavascriptInterface", 
						Object.class, String.class);
				func_addJavascriptInterface_.setAccessible(true);
				
				Log.i(TAG, "addJavascriptInterface(): function init success");
			}
			
			func_addJavascriptInterface_.invoke(
					mWebViewController, jsInterface, name);
		}
		catch(Exception e)
		{
			Log.e(TAG, "addJavascriptInterface(): invoke function error");
		}
	}
	
	/**
	 * The script text is passed unchanged, and no result comes back to the caller.
	 */
	public void eval(String js)
	{
		try
		{
			if ( null == func_eval_ )
			{
				func_eval_ = mWebViewControllerClazz.getDeclaredMethod(
						"eval", String.class);
				func_eval_.setAccessible(true);
				
				Log.i(TAG, "eval(): function init success");
			}
			
			func_eval_.invoke(mWebViewController, js);
		}
		catch(Exception e)
		{
			Log.e(TAG, "eval(): invoke function error");
		}
	}
}
