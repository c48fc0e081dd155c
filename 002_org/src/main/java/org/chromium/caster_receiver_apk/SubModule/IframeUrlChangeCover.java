/*
 * Shows a full-screen cover holding a screenshot of the current page, with an animated progress
 * bar, while one iframe tab loads a new URL. startCover grabs the screenshot; if one arrives,
 * startWithBitmap records the awaited tab and registers three listeners, and each of them ignores
 * events from any other tab. Browser loading progress raises the ceiling of a SmoothProgress
 * animation that moves the bar. DOMContentLoaded on that tab, or a switch to a different tab,
 * schedules closeCoverInternal, which hides the cover, unregisters the listeners and unlocks the
 * keyboard. A non-null mPageTabWaitFor is the flag that the cover is up.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.base.SmoothProgress;
import cn.seldanix.process_utils.ImageResourceManager;

import com.android.live.R;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;

public class IframeUrlChangeCover{
    private static final String TAG = "IframeUrlChangeCover";

    private TvMainActivity mActivity;

    private FrameLayout mCoverView;
    private FrameLayout mPageCopyView;
    private ClipDrawable mProgressDrawable;
    private SmoothProgress mSmoothProgress;

    /**
     * Set only in startWithBitmap and cleared in closeCoverInternal, so it serves both as the
     * running flag and as the tab every listener's tabFilter matches against.
     */
    private PageTab mPageTabWaitFor;
    
    /**
     * Delayed closes, the started callback and the progress animation all run through this
     * main-thread handler, so view changes happen on the UI thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    
    SystemJsDelegate.DOMContentLoadedListener mDOMContentLoadedListener =
        new SystemJsDelegate.DOMContentLoadedListener() {

            @Override
            public void onEventFired(String current_url) {
                // Reached only after tabFilter accepts the tab, so only the awaited tab's
                // DOMContentLoaded ends the cover, and then only after closeCover's delay.
                closeCover();
            }

            @Override
            public boolean tabFilter(String tab_name) {
                // Returns false while no tab is awaited, so events that arrive after the cover
                // closed are dropped.
                return mPageTabWaitFor == null ? false :
                    mPageTabWaitFor.getTabName().equals(tab_name);
            }
        };

    ShellManager.LoadingProgressListener mLoadingProgressListener =
        new ShellManager.LoadingProgressListener() {

            @Override
            public void onUpdateProgress(double new_progress) {
                if (mSmoothProgress != null) {
                    // Browser progress only raises the target the animation may approach; the bar
                    // itself is moved through mStepCallback.
                    mSmoothProgress.setMaxProgress(new_progress);
                }
            }

            @Override
            public boolean tabFilter(String tab_name) {
                return mPageTabWaitFor == null ? false :
                    mPageTabWaitFor.getTabName().equals(tab_name);
            }  
        };

    ShellManager.TabSwitchListener mTabSwitchListener =
        new ShellManager.TabSwitchListener() {

            @Override
            public void onTabSwitch(String to_tab) {
                // Compares the active shell's attached data by identity with the awaited PageTab.
                // Switching to any other tab closes the cover, while a null active shell leaves it
                // up.
                ShellManager manager = mActivity.quickGet(ShellManager.class);
                // close URL Change Cover when switch to other iframe
                if (manager.getActiveShell() != null
                        && manager.getActiveShell().getExData() != mPageTabWaitFor) {
                    closeCover();
                }
                // when switch back to the iframe that is waiting to
                // close URL Change Cover, do nothing
            }
        };

    private SmoothProgress.StepCallback mStepCallback = new SmoothProgress.StepCallback() {

        @Override
        public void advance(double new_progress) {
            // ClipDrawable levels run from 0 to 10000, so a progress of 0.4 sets level 4000 and
            // shows 40% of the bar.
            mProgressDrawable.setLevel((int) (new_progress * 10000));
        }
    };

    public IframeUrlChangeCover(TvMainActivity activity) {
        mActivity = activity;

        mCoverView = (FrameLayout) mActivity.findViewById(R.id.url_change_cover);
        mPageCopyView = (FrameLayout) mActivity.findViewById(
                R.id.url_change_cover_page_copy);
        // The progress view's background must be a ClipDrawable, or this cast fails during
        // construction.
        mProgressDrawable = (ClipDrawable) mActivity.findViewById(
                R.id.url_change_cover_progress).getBackground();
    }

    public void startCover(final PageTab page_tab_wait_for, final Runnable cover_started_callback) {
        ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
        shell_manager.getActiveShell();

        BrowserExtension ex_api = mActivity.quickGet(BrowserExtension.class);
        // The screenshot arrives asynchronously. Once it does, cover_started_callback is posted to
        // the main thread whether or not a bitmap came, so callers hear back even when no cover is
        // shown.
        ex_api.takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    startWithBitmap(bitmap, page_tab_wait_for);
                }
                // try to use bitmap to start, either fail or succeed, run this
                // callback
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
                        shell_manager.getActiveShell();
                        if (cover_started_callback != null) {
                            cover_started_callback.run();
                        }
                    }
                });
            }
        });
    }

    public boolean isRunning() {
        // True from a successful startWithBitmap until closeCoverInternal runs; a null screenshot
        // leaves it false.
        return mPageTabWaitFor != null;
    }
    
    private void startWithBitmap(Bitmap bitmap, PageTab page_tab_wait_for) {
        if (page_tab_wait_for == null || bitmap == null) {
            Log.e(TAG, "startWithBitmap(): Parameter error, " +
                    "Bitmap or PageTab is null");
            return;
        }
        mPageTabWaitFor = page_tab_wait_for;

        resetCoverImage(bitmap);
        mCoverView.setVisibility(View.VISIBLE);
        restartLoadingAnimation();

        // Listeners are registered only after the cover is visible and the animation reset, and
        // closeCoverInternal removes these same instances.
        mActivity.quickGet(SystemJsDelegate.class).addDOMContentLoadedListener(
                mDOMContentLoadedListener);
        ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
        shell_manager.addLoadingProgressListener(mLoadingProgressListener);
        shell_manager.addTabSwitchListener(mTabSwitchListener);
    }

    private void resetCoverImage(Bitmap bitmap) {
        // Releases whatever image the page-copy frame held before loading the new screenshot into
        // it.
        ImageResourceManager.getInstance().unloadImage(mPageCopyView);

        ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopyView, bitmap);
    }

    private void closeCover() {
        // Closing waits 500 ms. Several triggers may queue several closes, but only the first does
        // any work, because closeCoverInternal checks mPageTabWaitFor.
        mMainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                closeCoverInternal();
            }
        }, 500L);
    }

    private void closeCoverInternal() {
        if (mPageTabWaitFor != null) {
            ImageResourceManager.getInstance().unloadImage(mPageCopyView);
            mCoverView.setVisibility(View.GONE);
    
            mActivity.quickGet(SystemJsDelegate.class).removeDOMCOntentLoadedListener(
                    mDOMContentLoadedListener);

            ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
            shell_manager.removeLoadingProgressListener(mLoadingProgressListener);
            shell_manager.removeTabSwitchListener(mTabSwitchListener);

            mPageTabWaitFor = null;

            // mSmoothProgress is set whenever mPageTabWaitFor is, since startWithBitmap calls
            // restartLoadingAnimation right after storing the tab.
            mSmoothProgress.stop();
            mSmoothProgress = null;
            
            KeyboardDispatcher keyboard_dispatcher = mActivity.quickGet(KeyboardDispatcher.class);
            // The keyboard is unlocked on every close, although this class never locks it itself.
            keyboard_dispatcher.lockKeyboard(false);
        }
    }

    /**
     * Empties the bar and drops any running animation before starting a new one, so each cover
     * begins from zero progress.
     */
    private void restartLoadingAnimation() {
        // first stop old SmoothProgress animation
        mProgressDrawable.setLevel(0);
        if (mSmoothProgress != null) {
            mSmoothProgress.stop();
            mSmoothProgress = null;
        }

        // start a new SmoothProgress animation
        mSmoothProgress = new SmoothProgress();
        // Each step reaches the bar through mStepCallback, run on the main-thread handler.
        mSmoothProgress.start(mStepCallback, mMainThreadHandler, 0.4, 1.5);
    }
}
