/*
 * Holds names of script functions waiting for a location result. On each message it posts to the
 * main thread, calls every registered function with the message as its argument, and then empties
 * the list, so each registration fires only once.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.seldanix.baidulocation.BaiduLoc;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

public class BaiduLocJSCallback implements BaiduLoc.BaiduLocCallBack{
	
	List<String> mBaiduLocListener = new ArrayList<String>();
	/**
	 * Bound to the main looper so evaluateJavaScript and the list access run on the main thread.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private ContentViewProxy mContentViewProxy;
	
	public BaiduLocJSCallback(Context ctx, ContentViewProxy content_view_proxy)
	{
		mContentViewProxy = content_view_proxy;
	}
	
	public void addJSListener(String listner)
	{
		mBaiduLocListener.add(listner);
	}
	
	public void BaiduLocMessage(String baiduLocMessage)
	{
		final String auxBaiduLocMessage = baiduLocMessage;
		mMainThreadHandler.post(new Runnable()
		{
		@Override
		public void run() 
		{
			// the message is passed as an escaped JS string literal
			for(int i=0;i<mBaiduLocListener.size();i++)
			{
				mContentViewProxy.evaluateJavaScript(mBaiduLocListener.get(i)+"("+JSONObject.quote(auxBaiduLocMessage)+")");
			}
	        // Clearing after dispatch means callers must register again to receive the next
	        // message.
	        mBaiduLocListener.clear();
		}
		});
	}

}
