/*
 * Shows and hides an on-screen hint that input should be typed on the phone, acting as
 * ImeReceiverPin's view control. The constructor inflates the hint layout over the whole parent
 * and leaves it invisible. showView and hideView slide the hint up into place or down out of view
 * over 250 ms. The hint image is loaded when the show animation starts and unloaded when the hide
 * animation ends, so it is held only while the hint can be seen. mIsShowing tracks the requested
 * state, and a repeated show or hide call does nothing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.process_utils.ImageResourceManager;

import com.android.live.R;
import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ImeView implements ImeReceiverPin.ImeViewControl {

    private static final String TAG = "ImeHintView";

    private TvMainActivity mActivity;
    private TranslateAnimation mShowAnimation;
    private TranslateAnimation mHideAnimation;
    private LinearLayout mImeHintView;

    /**
     * Flipped as soon as an animation starts, not when it ends, so it reflects the last request
     * rather than what is on screen.
     */
    private boolean mIsShowing = false;

    public ImeView(TvMainActivity activity, FrameLayout parent_view) {
        mActivity = activity;
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout bg_view = (FrameLayout) FrameLayout.inflate(
                activity, R.layout.ime_input_hint, null);
        parent_view.addView(bg_view, params);

        mImeHintView = (LinearLayout) bg_view.findViewById(
                R.id.ime_input_hint);
        // INVISIBLE keeps the hint laid out at full size, which the self-relative slide animations
        // measure against.
        mImeHintView.setVisibility(View.INVISIBLE);

        initShowHideAnimation();
    }

    @Override
    public void showView() {
        if (mIsShowing) {
            Log.i(TAG, "showView(): already show");
            return;
        }

        Log.i(TAG, "showView()");
        mIsShowing = true;
        // The hint is made visible in this animation's onAnimationStart, not here.
        mImeHintView.startAnimation(mShowAnimation);
    }

    @Override
    public void hideView() {
        if (!mIsShowing) {
            Log.i(TAG, "hideView(): already hide");
            return;
        }

        Log.i(TAG, "hideView()");
        mIsShowing = false;
        // Visibility drops to INVISIBLE only in onAnimationEnd, so the hint stays drawn while it
        // slides out.
        mImeHintView.startAnimation(mHideAnimation);
    }

    @Override
    public boolean isShowing() {
        return mIsShowing;
    }

    private void initShowHideAnimation() {
        // Y goes from one full hint height below its place (1) to its place (0), a slide up from
        // the bottom; X stays fixed.
        mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        mShowAnimation.setDuration(250);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                FrameLayout hint_image_frame = (FrameLayout) mImeHintView.findViewById(
                        R.id.ime_input_hint_image);
                // The image is loaded anew on each show and paired with the unload at the end of
                // the hide animation.
                ImageResourceManager.getInstance().loadImage(hint_image_frame,
                        R.drawable.ime_input_on_phone);
                mImeHintView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                // will not be run
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // do nothing here
            }
        });

        // Reverse of the show animation: Y goes from 0 to one own height below, sliding the hint
        // down out of place.
        mHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        mHideAnimation.setDuration(250);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing here
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                // will not be run
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // The hint is hidden and its image released only after the slide-out completes.
                mImeHintView.setVisibility(View.INVISIBLE);
                FrameLayout hint_image_frame = (FrameLayout) mImeHintView.findViewById(
                        R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().unloadImage(hint_image_frame);
            }
        });
    }
}
