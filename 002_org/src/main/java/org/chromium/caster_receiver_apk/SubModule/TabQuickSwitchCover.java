/*
 * Covers the tab area with a screenshot of the current page while a tab switch happens, then
 * removes it when a zoom animation ends. startCover runs its callback immediately when
 * TabSwitchingCover2 is already running; otherwise it takes an asynchronous screenshot, shows it,
 * locks the keyboard and starts a 1.0 to 1.1 zoom. The end of the animation unloads the image,
 * hides the cover and unlocks the keyboard. The first cover delays the callback by 200 ms and
 * animates for 1000 ms; later covers use 0 ms and 800 ms.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;

import com.android.live.R;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;

/*
* 直接用截图生成bitmap
*
* */
public class TabQuickSwitchCover {
    private static final String TAG = "TabQuickSwitchCover";
    private TvMainActivity mActivity;
    private FrameLayout mCoverView;
    private FrameLayout mPageCopy;
    private AnimationSet mScaleFadeAnimation;
    /**
     * Extra time for the first cover only: the first start waits 200 ms before the callback and
     * builds a 200 + 800 = 1000 ms animation; after that the field is 0, giving an immediate post
     * and 800 ms.
     */
    private int mFirstLoadExtendsTime = 200;//如果为非第一次加载页面，则覆盖完全消失时间减少200ms

    Handler  mMainThreadHandler = new Handler(Looper.getMainLooper());

    public TabQuickSwitchCover(TvMainActivity activity){
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover);
        mPageCopy = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover_page_copy);

        resetFadeAnimation();
    }

    /**
     * When TabSwitchingCover2 is running, the callback runs synchronously and no screenshot is
     * taken.
     */
    public void startCover(final Runnable cover_started_callback){
        final TabSwitchingCover2 tab_switching_cover = mActivity.quickGet(TabSwitchingCover2.class);

        if (tab_switching_cover.isRunning()) {
            cover_started_callback.run();
            return;
        }

        final BrowserExtension browser_extension = mActivity.quickGet(BrowserExtension.class);

        browser_extension.takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(Bitmap bitmap) {
                // A null screenshot shows no cover, but the callback still runs, delayed or posted
                // as below.
                if (null != bitmap) {
                    startWithBitmap(bitmap);
                }
                if (mFirstLoadExtendsTime > 0) {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cover_started_callback.run();
                            // The zeroing and rebuild affect later covers only; the cover already
                            // running keeps the 1000 ms animation object it started with.
                            mFirstLoadExtendsTime = 0;
                            resetFadeAnimation();
                        }
                    },mFirstLoadExtendsTime);
                }
                //已经加载完成为第二页以及以上的页面，不延迟200ms
                else {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cover_started_callback.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * The keyboard stays locked until the animation end calls closeCoverInternal.
     */
    private void startWithBitmap(Bitmap bitmap){
        // start cover animation
        if (null == bitmap) {
            Log.e(TAG, "startWithBitmap(): Parameter error, Bitmap is null");
        }else {
            resetCoverImage(bitmap);
            mCoverView.setVisibility(View.VISIBLE);
            restartLoadingAnimation();

            //启动覆盖层后，禁用keyboard command
            mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(true);
        }
    }

    private void resetCoverImage(Bitmap bitmap){
        ImageResourceManager manager = ImageResourceManager.getInstance();
        // The previous cover's image is released before the new one is attached to the same view.
        manager.unloadImage(mPageCopy);                                             //先卸载上次的封面图片
        manager.loadImageFromBitmap(mPageCopy, bitmap);
    }

    /**
     * Runs from the animation end listener; it releases the image, hides the cover and re-enables
     * keyboard commands.
     */
    private void  closeCoverInternal(){
        ImageResourceManager manager = ImageResourceManager.getInstance();
        manager.unloadImage(mPageCopy);
        mCoverView.setVisibility(View.GONE);

        //重新启用控制
        mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(false);
    }

    private void restartLoadingAnimation(){
        // Each start replays the current AnimationSet on the cover view.
        mCoverView.startAnimation(mScaleFadeAnimation);
    }

    private void resetFadeAnimation(){
        // Zooms from 1.0 to 1.1 about the view's center; because the end listener closes the
        // cover, the cover stays visible exactly as long as this duration.
        Animation scale_animate = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scale_animate.setDuration(mFirstLoadExtendsTime + 800);
        Log.i(TAG,"resetFadeAnimation(): animation duration="+(mFirstLoadExtendsTime+800));

        mScaleFadeAnimation = new AnimationSet(true);
        mScaleFadeAnimation.addAnimation(scale_animate);
        mScaleFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeCoverInternal();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
