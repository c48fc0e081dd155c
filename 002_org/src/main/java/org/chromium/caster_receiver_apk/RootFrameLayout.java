/*
 * Root view that offers every key, touch and generic motion event to the activity's mUserInput
 * first, and falls back to normal FrameLayout dispatch only when that returns false. Creating it
 * also sets up the shared IdleReboot watch, and each key event counts as user activity for that
 * watch.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ryg.dynamicload.DLBasePluginActivity;

public class RootFrameLayout extends FrameLayout {
    private static final String TAG = "RootFrameLayout";
    
    private TvMainActivity mTvMainActivity;
    
    public RootFrameLayout(Context context) {
        super(context);
        // The context must belong to a plugin activity that is a TvMainActivity, or this cast
        // fails.
        mTvMainActivity = (TvMainActivity)DLBasePluginActivity.getPluginActivityFromContext(context);
        
        IdleReboot idle_reboot = IdleReboot.getInstance(mTvMainActivity);
        // 1000 * 60 * 60 * 4 = 14,400,000 ms, which fits in an int before widening to long.
        idle_reboot.setTimeoutMSec(
                // idle reboot timeout: 4hours, this means: if no user action in 4hours, reboot
                1000 * 60 * 60 * 4);
        idle_reboot.start();
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    Log.i(TAG, "dispatchKeyEvent(): code=" + event.getKeyCode() + 
	            " action=" + event.getAction());
	    
	    // Only key events reset the idle watch; touch and generic motion events do not.
	    IdleReboot.getInstance(mTvMainActivity).keystroke();
	    
        boolean ret = mTvMainActivity.mUserInput.dispatchKeyEvent(event);
        if(ret)
        {
        	Log.i(TAG, "dispatchKeyEvent(): return true");
        	return true;
        }

		ret = super.dispatchKeyEvent(event);
		Log.i(TAG, "dispatchKeyEvent(): return dispatched ret="+ret);

		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    Log.i(TAG, "dispatchTouchEvent()");
	    boolean ret = mTvMainActivity.mUserInput.dispatchTouchEvent(event);
	    if(!ret) {
	        ret = super.dispatchTouchEvent(event);
	    }
	    return ret;
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
	    Log.i(TAG, "dispatchGenericMotionEvent()");
	    boolean ret = mTvMainActivity.mUserInput.dispatchGenericMotionEvent(event);
	    if(!ret) { 
	        ret = super.dispatchGenericMotionEvent(event);
	    }
	    return ret;
	}
}
