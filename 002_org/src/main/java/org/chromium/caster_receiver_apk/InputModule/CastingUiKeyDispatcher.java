/*
 * Consumes the Back key while a phone is casting a video or image to the screen, and asks the
 * page's script to hide what is shown. The four casting methods set or clear the flags that decide
 * this, so they must be called as casting starts and stops.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

public class CastingUiKeyDispatcher implements KeyboardDispatcher.KeyProcessor {
	private static final String TAG = "CastingUiKeyDispatcher";
	private boolean mCastingImage = false;
	private boolean mCastingVideo = false;
	private TvMainActivity mTvMainActivity;
	public CastingUiKeyDispatcher(TvMainActivity activity) {
		mTvMainActivity = activity;
	}
	@Override
	public boolean onKeyEvent(int key_code, int key_action, KeyEvent event) {
		// Only the release of Back is handled; presses and every other key fall through as
		// unconsumed. Video is checked first, so with both flags set only hideRemoteVideo() runs.
		if (key_action == KeyEvent.ACTION_UP) {
			if (key_code == KeyEvent.KEYCODE_BACK) {
				if (mCastingVideo) {
					mTvMainActivity.<ContentViewProxy>quickGet(ContentViewProxy.class).evaluateJavaScript("hideRemoteVideo()");
					return true;
				} else if (mCastingImage) {
					mTvMainActivity.<ContentViewProxy>quickGet(ContentViewProxy.class).evaluateJavaScript("hideRemoteImage()");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 表明手机正在发送图片
	 */
	public void onRemoteImageCasting(){
		mCastingImage = true;
	}
	
	/**
	 * 表明手机正在发送视频
	 */
	public void onRemoteVideoCasting(){
		mCastingVideo = true;
	}

	/**
	 * 表明手机停止发送图片
	 */
	public void onRemoteImageHidden(){
		mCastingImage = false;
	}
	
	/**
	 * 表明手机停止发送视频
	 */
	public void onRemoteVideoHidden(){
		mCastingVideo = false;
	}
}
