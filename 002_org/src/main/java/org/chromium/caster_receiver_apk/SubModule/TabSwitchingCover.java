/*
 * Covers the screen with a screenshot of the current page and a clip-drawable progress bar while
 * another tab loads. startCover asks for a screenshot. Its callback shows the cover when a bitmap
 * arrives, then posts the caller's callback to the main thread whether or not a bitmap came. While
 * the cover runs (mPageTabWaitFor non-null), it listens for DOM-content-loaded and loading
 * progress, filtered to the awaited tab's name, locks the keyboard and consumes BACK. Closing
 * happens 500 ms after DOMContentLoaded or a BACK release; it unregisters both listeners, unloads
 * the image, stops the animation and unlocks the keyboard.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.base.SmoothProgress;
import cn.seldanix.process_utils.ImageResourceManager;

import com.android.live.R;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;

/**
 * The cover of tab switching
 *
 * Shows a screenshot with a loading progress while a tab is being switched to,
 * and closes itself once the DOM content of the awaited tab has loaded.
 */
public class TabSwitchingCover {
    private static final String TAG = "TabSwitchingCover";

    /**
     * Bound to the main looper; the screenshot callback, the delayed close and the SmoothProgress
     * steps all post through it.
     */
    Handler             mMainThreadHandler = new Handler(Looper.getMainLooper());
    private TvMainActivity    mActivity;

    private FrameLayout mCoverView;
    private FrameLayout mCoverViewImage;

    private SmoothProgress mSmoothProgress;
    /**
     * A ClipDrawable level runs from 0 (nothing shown) to 10000 (fully shown), so the step
     * callback scales its fraction by 10000.
     */
    private ClipDrawable    mLoadProgressAnim;

    /**
     * Non-null exactly while the cover runs: set in startWithBitmap and cleared in
     * closeCoverInternal. isRunning, processBackKey and both tabFilter methods key off it.
     */
    private PageTab mPageTabWaitFor;

    public TabSwitchingCover(TvMainActivity activity) {
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_switching_cover);
        mCoverViewImage = (FrameLayout) mActivity.findViewById(R.id.tab_switching_cover_page_copy);
        // The progress view's background must be a ClipDrawable, or this cast throws
        // ClassCastException at construction.
        mLoadProgressAnim = (ClipDrawable) mActivity.findViewById(R.id.tab_switching_cover_progress).getBackground();
    }

    /**
     * Start cover
     * @param page_tab_wait_for the page for we are waiting for loading finished
     * @param cover_started_callback the callback handler when cover's screenshot has got.
     */
    public void startCover(final PageTab page_tab_wait_for ,
                           final Runnable cover_started_callback) {
        BrowserExtension browser_extension = mActivity.quickGet(BrowserExtension.class);
        ContentReadbackHandler.GetBitmapCallback cb = new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(Bitmap bitmap) {
                // With a null bitmap the cover never appears and no listeners are registered, but
                // the caller's callback below still runs.
                if (bitmap != null) {
                    startWithBitmap(bitmap ,page_tab_wait_for);
                }
                // Posted so the caller's callback runs on the main thread, whichever thread
                // delivered the screenshot.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cover_started_callback.run();
                    }
                });
            }
        };
        browser_extension.takeScreenshot(cb);
    }

    /**
     * Only while the cover runs, BACK is consumed on both DOWN and UP so nothing else reacts to
     * it; other keys and the idle state return false. The action happens on UP.
     */
    public boolean processBackKey(KeyEvent event) {
        boolean is_handled = false;
        if (mPageTabWaitFor != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                is_handled = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    BrowserNavigationDelegate browser_navigation_delegate =
                            mActivity.quickGet(BrowserNavigationDelegate.class);
                    browser_navigation_delegate.navBackToHomePage();
                    // The close is delayed 500 ms, so isRunning stays true meanwhile and further
                    // BACK presses are still consumed; extra closes they post return early in
                    // closeCoverInternal.
                    closeCover();
                }
            }
        }
        return is_handled;
    }

    public boolean isRunning() {
       return mPageTabWaitFor != null;
    }

    private void startWithBitmap(Bitmap bitmap, PageTab page_tab_wait_for) {
        if (page_tab_wait_for == null || bitmap == null) {
            Log.e(TAG ,"startWithBitmap(): Parameter error, Bitmap or PageTab is null");
            return;
        }

        // Set before the listeners are registered so their tabFilter already matches the awaited
        // tab when the first events arrive.
        mPageTabWaitFor = page_tab_wait_for;

        resetCoverImage(bitmap);

        // Empties the bar before the cover becomes visible, so the previous run's level does not
        // flash.
        mLoadProgressAnim.setLevel(0);
        mCoverView.setVisibility(View.VISIBLE);
        restartLoadingAnimation();

        SystemJsDelegate system_js_delegate = mActivity.quickGet(SystemJsDelegate.class);
        system_js_delegate.addDOMContentLoadedListener(mDOMContentLoadedListener);

        ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
        shell_manager.addLoadingProgressListener(mLoadingProgressListener);

        KeyboardDispatcher keyboard_dispatcher = mActivity.quickGet(KeyboardDispatcher.class);
        // Input stays locked until closeCoverInternal unlocks it.
        keyboard_dispatcher.lockKeyboard(true);
    }

    private void resetCoverImage(Bitmap bitmap) {
        ImageResourceManager irm = ImageResourceManager.getInstance();
        // The view's previous image is released before the new screenshot is loaded into it.
        irm.unloadImage(mCoverViewImage);
        irm.loadImageFromBitmap(mCoverViewImage, bitmap);
    }

    private void closeCover() {
        // Defers the real close by 500 ms on the main thread.
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCoverInternal();
            }
        }, 500);
    }

    private void closeCoverInternal() {
        // Makes repeated closes no-ops, for example when BACK and DOMContentLoaded both schedule
        // one.
        if (mPageTabWaitFor == null) {
            return;
        }

        ImageResourceManager.getInstance().unloadImage(mCoverViewImage);
        mCoverView.setVisibility(View.GONE);
        mActivity.quickGet(SystemJsDelegate.class).removeDOMCOntentLoadedListener(mDOMContentLoadedListener);
        ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
        shell_manager.removeLoadingProgressListener(mLoadingProgressListener);
        mPageTabWaitFor = null;
        mSmoothProgress.stop();
        mSmoothProgress = null;
        mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(false);
    }

    /**
     * Closes the cover once DOMContentLoaded fires for the awaited tab; tabFilter rejects every
     * tab while no cover runs.
     */
    SystemJsDelegate.DOMContentLoadedListener mDOMContentLoadedListener = new SystemJsDelegate.DOMContentLoadedListener() {

        @Override
        public void onEventFired(String current_url) {
            closeCover();
        }

        @Override
        public boolean tabFilter(String tab_name) {
            if (mPageTabWaitFor == null) {
                return false;
            }
            return mPageTabWaitFor.getTabName().equals(tab_name);
        }

    };

    /**
     * Shell loading progress sets the ceiling the SmoothProgress animates toward, so the bar moves
     * smoothly instead of jumping to each reported value.
     */
    ShellManager.LoadingProgressListener mLoadingProgressListener = new ShellManager.LoadingProgressListener() {
        @Override
        public void onUpdateProgress(double new_progress) {
            if (mSmoothProgress != null) {
                mSmoothProgress.setMaxProgress(new_progress);
            }
        }

        @Override
        public boolean tabFilter(String tab_name) {
            if (mPageTabWaitFor == null) {
                return false;
            }
            return mPageTabWaitFor.getTabName().equals(tab_name);
        }
    };

    /**
     * Stops any earlier animation first so only one SmoothProgress posts steps to the drawable.
     */
    private void restartLoadingAnimation() {
        if (mSmoothProgress != null) {
            mSmoothProgress.stop();
            mSmoothProgress = null;
        }
        mSmoothProgress = new SmoothProgress();
        mSmoothProgress.start(mStepCallback , mMainThreadHandler , 0.4 , 1.5);
    }

    private SmoothProgress.StepCallback mStepCallback = new SmoothProgress.StepCallback() {

        @Override
        public void advance(double new_progress) {
            // The fraction maps to a clip level, e.g. 0.37 becomes 3700 and reveals 37% of the
            // bar.
            mLoadProgressAnim.setLevel((int)( new_progress * 10000));
        }
    };
}
