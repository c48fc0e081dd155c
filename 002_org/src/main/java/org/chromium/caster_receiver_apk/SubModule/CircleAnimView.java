/*
 * Shows and hides a loading spinner taken from the activity's layout, with a label that shows
 * network speed while video is buffering. mIsCircleAnimationVisible stops the animation from being
 * reloaded while it is already shown. mIsVideoBuffering blocks hiding and gates the speed text.
 * Speed updates from NetSpeed are posted to the main looper before the label is touched. Centering
 * needs the view's laid-out size, so when the height is still 0 the spinner stays invisible and
 * centering is retried every 100 ms through mFixCircleCenterPostion.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.base.NetSpeed;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class CircleAnimView {
	private static final String TAG = "CircleAnimView";

	public CircleAnimView(TvMainActivity activity) {
		mTvMainActivity = activity;
		mCirleAnimView = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle);
		mCirleAnimViewpv = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle_anim_view);
		mTvspeed = (TextView) mTvMainActivity.findViewById(R.id.loading_circle_percent);
		// The spinner starts hidden, and the speed listener is registered for the lifetime of the
		// object.
		hideCircleAnimView();
		NetSpeed net_speed = NetSpeed.getInstance();
		net_speed.setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);
	}

	public void showCircleAnimView() {
		Log.i(TAG, "zyl: showCircleAnimView");
		showCircleAnimView(0, 0, false, 1);
	}

	public void showCenterCircleAnimaView() {
		SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
		if (screen_info == null) {
			Log.w(TAG, "showCenterCircleAnimaView(): screen info NOT ready");
		} else {
			// With a 1920×1080 screen and a 150×150 view: top = 540 − 75 = 465 and left = 960 − 75
			// = 885.
			int top = screen_info.ScreenHeight / 2 - mCirleAnimView.getHeight()
					/ 2;

			int left = screen_info.ScreenWidth / 2 - mCirleAnimView.getWidth()
					/ 2;
			Log.d(TAG, "wmr:set postion:x= " + left + " y= " + top
					+ "getHeight()/2= " + mCirleAnimView.getHeight()
					+ " getWidth() / 2=" + mCirleAnimView.getWidth() / 2);

			showCircleAnimView(left, top, true, 1);
			// A height of 0 means the view is not laid out yet, so it is kept invisible to avoid
			// showing it off-centre.
			if (mCirleAnimView.getHeight() == 0) {
				mCirleAnimViewpv.setVisibility(View.INVISIBLE);
				// view has no size yet, center it again a bit later
				mMainThreadHandler.postDelayed(mFixCircleCenterPostion, 100);
			}
		}
	}

	public void showCircleAnimView(int x, int y, boolean change_position,
			int type) {
		// Cancels a pending recenter so it cannot override an explicit position.
		mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);
		Log.i(TAG, "zyl: showCircleAnimView x=" + x + " y=" + y);
		if (change_position) {
			setViewPosition(mCirleAnimViewpv, x, y);
		}

		// When the spinner is already visible, only the position changes and the animation is not
		// reloaded.
		if (!mIsCircleAnimationVisible) {
			SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();

			if (screen_info.isReady == false) {
				android.util.Log.w(TAG,
						"showCircleAnimView(): screen info NOT ready");
			} else {
				float short_side_pix = screen_info.ScreenWidth
						/ screen_info.DpiScale;
				int circle_px = 150;
				if (short_side_pix < 1280.0f) {
				}
				ViewGroup.LayoutParams outter_lp = mCirleAnimViewpv.getLayoutParams();
				// Size scales with screen width against a 1280 baseline: 150 px at 1280 wide and
				// 1920·150/1280 = 225 px at 1920 wide, using integer division.
				outter_lp.width = screen_info.ScreenWidth * circle_px / 1280;
				outter_lp.height = outter_lp.width;
				mCirleAnimViewpv.setLayoutParams(outter_lp);
				// Targets 24 at 1280 wide. At 1920 wide with SpScale 1.5 this gives 36/1.5 = 24,
				// and the +0.5 rounds before the int cast.
				mTvspeed.setTextSize((int) (((screen_info.ScreenWidth * 24.0f / 1280.0f)
						/ screen_info.SpScale + 0.5f)));
				ImageResourceManager.getInstance().loadAnimationImage(
						mCirleAnimView, R.drawable.new_tab_loading_anim, true);

				// Assumes loadAnimationImage leaves an ImageView holding an AnimationDrawable as
				// the first child.
				ImageView anim_view = (ImageView) mCirleAnimView.getChildAt(0);
				AnimationDrawable loading_anim_drawable = (AnimationDrawable) anim_view
						.getDrawable();
				loading_anim_drawable.start();
				mCirleAnimViewpv.setVisibility(View.VISIBLE);
				mIsCircleAnimationVisible = true;
			}
		}
	}

	public void hideCircleAnimView() {
		Log.i(TAG, "zyl:hideCircleAnimView");
		// While buffering, hide requests are ignored entirely, so
		// setVideoBufferingCircleStatus(false) must come before hiding.
		if (!mIsVideoBuffering) {
			mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);
			mIsCircleAnimationVisible = false;
			ImageResourceManager.getInstance().unloadAnimationImage(
					mCirleAnimView);
			setTextForCircleAnim("");
			// When the current URL contains this marker, focus is handed back to an iframe through
			// SystemJsDelegate.
			if (mTvMainActivity.quickGet(BrowserNavigationDelegate.class).getCurrentUrl()
					.contains("moretv")) {
				mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
			}
		}
	}

	public void setVideoBufferingCircleStatus(boolean keep_show_for_video_buffering) {
		// true keeps the spinner shown against hide calls and lets speed text through.
		mIsVideoBuffering = keep_show_for_video_buffering;
	}

	public boolean isVisible() {
		return mIsCircleAnimationVisible;
	}
	
private FrameLayout mCirleAnimViewpv;
    
	//-----------private function-----------
	private void setTextForCircleAnim(String text) {
		Log.d(TAG, "wmr:kb/m/s=" + text);
		mTvspeed.setText(text);
	}

	private void setViewPosition(ViewGroup view, int x, int y) {
		ViewGroup.MarginLayoutParams viewlp = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		viewlp.setMargins(x, y, 0, 0);
		view.setLayoutParams(viewlp);
	}

	//-------private data----------------------
	private boolean mIsCircleAnimationVisible = false;
	private boolean mIsVideoBuffering = false;
	private FrameLayout mCirleAnimView;
	private TvMainActivity mTvMainActivity;
	private TextView mTvspeed;
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Makes the outer view visible again and re-runs centering, which posts itself again while the
	 * height is still 0.
	 */
	private Runnable mFixCircleCenterPostion = new Runnable() {
		public void run() {
			mCirleAnimViewpv.setVisibility(View.VISIBLE);
			showCenterCircleAnimaView();
		}
	};
	
	private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {
		
		// Below 1024 the speed is shown whole in K/s, e.g. 512.7 gives "513K/s". Otherwise it is
		// divided by 1024 with one decimal, e.g. 1536 gives "1.5M/s".
		public void OnNetSpeedRefresh(float speed) {
			DecimalFormat df_M = new DecimalFormat("###0.0");
			DecimalFormat df_K = new DecimalFormat("###0");
			String net_speed_string = "";
			if (speed < 1024) {
				net_speed_string = df_K.format(speed) + "K/s";
			} else {
				net_speed_string = df_M.format(speed / 1024f) + "M/s";
			}
			if (mIsVideoBuffering) {
				final String s = net_speed_string;
				mMainThreadHandler.post(new Runnable() {
					public void run() {
						// Checked again on the main thread because buffering may have ended
						// between the post and the run.
						if (mIsVideoBuffering) {
							setTextForCircleAnim(s);
						}
					}
				});
			}
		}
	};
}
