/*
 * Shows a full-screen WebView over a host Activity's content, runs script in it and exposes Java
 * objects to it. Public methods may be called from any thread: each posts to the main looper,
 * where all WebView creation, loading and teardown happen. The first show creates the WebView with
 * a built-in bridge and any stored interfaces, and later shows only load the new URL. destroyView
 * detaches and releases the view, then runs an optional callback.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.CurrentAppVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewController {
	private static final String TAG="WebViewController";
	private Context mContext;
	/**
	 * Null unless constructed with is_activity true. In that case ctx must be an Activity or the
	 * cast throws ClassCastException, and without it show and destroy are refused.
	 */
	private Activity mActivity=null;
	private Handler mMainThreadHandler;
	private WebView mWebView=null;
	private String mWebViewUrl=null;
	private Runnable mDestroyedCallback=null;
	
	private List<InterfaceObject> mRegistedInterfaces = new ArrayList<InterfaceObject>();
	
	public WebViewController(Context ctx, boolean is_activity) {
		mMainThreadHandler=new Handler(Looper.getMainLooper());
		
		mContext=ctx;
		if(is_activity) {
			mActivity=(Activity)ctx;
		}
	}
	
	public void showView(String url) {
		if(mActivity==null) {
			Log.e(TAG, "endView(): not supported without activity");
			return;
		}
		
		Log.d(TAG, "showView(): url="+url);
		
		mWebViewUrl=url;
		
		// Removing before posting collapses repeated calls: two showView calls before the main
		// thread runs load only the latest URL.
		mMainThreadHandler.removeCallbacks(mShowViewFunc);
		mMainThreadHandler.post(mShowViewFunc);
	}
	
	public void destroyView(Runnable callback) {
		if(mActivity==null) {
			Log.e(TAG, "endView(): not supported without activity");
			return;
		}
		
		Log.d(TAG, "destroyView(): mUrl="+mWebViewUrl);
		
		// The callback is kept in a field, so a second destroyView before the first runs replaces
		// it and only the latest one fires.
		mDestroyedCallback=callback;
		
		mMainThreadHandler.removeCallbacks(mDesctroyViewFunc);
		mMainThreadHandler.post(mDesctroyViewFunc);
	}
	
	private Runnable mDesctroyViewFunc = new Runnable() {
		public void run() {
			destroyViewInternal();
			
			// The callback runs even if no WebView existed, and it is cleared so it fires only
			// once.
			if(mDestroyedCallback!=null) {
				mDestroyedCallback.run();
				mDestroyedCallback=null;
			}
		}
	};
	
	private Runnable mShowViewFunc = new Runnable() {
		public void run() {
			if(mWebView==null) {
				mWebView = new WebView(mActivity.getApplicationContext());
				
				mWebView.addJavascriptInterface(new SeldaNixTvJs(), "jSeldaNixTv");
				
				// Replays every interface registered so far, including ones added before any
				// WebView existed or before a destroy.
				for(int i=0;i<mRegistedInterfaces.size();i++) {
					InterfaceObject obj=mRegistedInterfaces.get(i);
					mWebView.addJavascriptInterface(obj.java_interface_obj_, obj.name_);
				}
				
		        mWebView.setWebViewClient(new WebViewClient() {
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                Log.i(TAG, "shouldOverrideUrlLoading(): url="+url);
		                // Returning false keeps every navigation inside this WebView instead of
		                // handing it to another app.
		                return false;
		            }
		        });
				
				mWebView.loadUrl(mWebViewUrl);
				// The view is attached only when it is created; later shows reuse the attached
				// view.
				showViewInternal();
			}
			else {
				mWebView.loadUrl(mWebViewUrl);
			}
		}
	};
	
	private void showViewInternal() {
		mActivity.getWindow().addContentView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}
	
	private void destroyViewInternal() {
		if(mWebView!=null) {
			// addContentView placed the WebView under android.R.id.content, so it is found and
			// removed there.
			ViewGroup root_view=(ViewGroup)mActivity.findViewById(android.R.id.content);
			
			for(int i=0;i<root_view.getChildCount();i++) {
				if(root_view.getChildAt(i)==mWebView) {
					root_view.removeViewAt(i);
					break;
				}
			}
			
			mWebView.clearHistory();
			// The page is blanked before the reference is dropped, and the next showView builds a
			// fresh WebView.
			mWebView.loadUrl("about:blank");
			mWebView.freeMemory();
			mWebView = null;			
		}
	}
	
	private class InterfaceObject {
		public Object java_interface_obj_;
		public String name_;
		
		public InterfaceObject(Object obj, String name) {
			java_interface_obj_ = obj;
			name_ = name;
		}
	}
	
	class SeldaNixTvJs {
		@JavascriptInterface
		public void closeView() {
			// JavaScript bridge calls arrive off the main thread. destroyView posts the teardown
			// back to the main looper.
			WebViewController.this.destroyView(null);
		}
		
		@JavascriptInterface
		public String deviceInfo() {
			JSONObject device_info=new JSONObject();
			// "{}" is returned if building the JSON fails.
			String device_info_str="{}";
			
			try {
				device_info.put("AppVerName", CurrentAppVersion.getRealVerName(mContext));
				device_info.put("SdkVerName", ServiceSdkGlobal.SERVICE_VERNAME);
				device_info.put("SdkVerCode", ServiceSdkGlobal.SERVICE_VERCODE);
			} catch (JSONException e) {
				return device_info_str;
			}
			
			device_info_str=device_info.toString();
			
			return device_info_str;
		}
		
		@JavascriptInterface
		public void log(String level, String message) {
			// Levels other than d, i, w and e are ignored.
			if(level.equals("d")) {
				Log.d(TAG, message);  
			}
			if(level.equals("i")) {
				Log.i(TAG, message);  
			}
			if(level.equals("w")) {
				Log.w(TAG, message);  
			}
			if(level.equals("e")) {
				Log.e(TAG, message);  
			}
		}
	}
	
	public void addJavascriptInterface(Object js_interface, String name) {
		mMainThreadHandler.post(new Runnable() {
			public void run() {
				InterfaceObject obj = new InterfaceObject(js_interface, name);
				// The interface is stored whether or not a view exists, so it is re-added every
				// time a new WebView is created.
				mRegistedInterfaces.add(obj);
				
				if(mWebView==null) {
					Log.e(TAG, "addJavascriptInterface(): WebView is not ready yet");
				}
				else {
					mWebView.addJavascriptInterface(js_interface, name);
				}
			}
		});
	}
	
	public void eval(String js_command_line) {
		mMainThreadHandler.post(new Runnable() {
			public void run() {
				if(mWebView==null) {
					Log.e(TAG, "eval(): WebView is not ready yet");
				}
				else {
					// The "javascript:" URL runs the script in the current page. With no view the
					// script is dropped and an error is logged.
					mWebView.loadUrl("javascript:"+js_command_line);
				}
			}
		});
	}
}
