/*
 * Shows a loading cover with a background image, the awaited tab's display name and the current
 * network speed while a tab is being switched to. startCover reads the name and background URL
 * from the tab's JSON settings, then starts a screenshot (stored on the active shell's PageTab)
 * and a background image download in parallel. The downloaded image brings up the cover through
 * startWithBitmap, and the caller's callback is posted only after both requests finish. A token
 * counter discards image results that belong to an earlier or already closed cover. The cover
 * closes on BACK (cancel, at once), on onPageLoadDone from JavaScript, or 500 ms after
 * DOMContentLoaded unless froze was called; each close logs a user action with its duration and
 * result.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.base.NetSpeed;
import cn.seldanix.base.SmoothProgress;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.process_utils.WebImageCacheLoader;

import com.android.live.R;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cover of tab switching
 * Shows a background image with the tab's display name and the network speed
 * while a tab is being switched to, and closes once the tab's DOM content
 * has loaded or the page load is done.
 */
public class TabSwitchingCover2 {
    private static final String TAG = "TabSwitchingCover2";

    /**
     * Main-looper handler used for delayed closes, the net speed text, callbacks and
     * SmoothProgress steps.
     */
    Handler             mMainThreadHandler = new Handler(Looper.getMainLooper());
    private TvMainActivity      mActivity;

    private FrameLayout             mCoverView;
    private FrameLayout             mPageCopyView;
    private LinearLayout            mCoverViewOutter;
    private TextView                mCoverNewTabNameView;
    private TextView                mCoverPercentView;
    private NetSpeed                mNetSpeed;

    private SmoothProgress          mSmoothProgress;
    private PageTab                 mPageTabWaitFor;
    /**
     * Reset on every start and set by DOMContentLoaded; while false, the step callback slows the
     * bar once it reaches 30%.
     */
    private boolean                 mPageDOMContentLoaded = false;
    /**
     * Set by froze() from JavaScript and cleared in startWithBitmap; while set, DOMContentLoaded
     * does not close the cover and the bar speeds up faster.
     */
    private boolean                 mIsCoverFroze         = false;
    /**
     * Reset to true by every startCover; setNotCancelable turns off BACK handling for that run
     * only.
     */
    private boolean                 mIsCancelable         = true;

    private int                     mCurrentLoadProgress = 0;
    /**
     * Latest formatted speed, kept even while idle so a restarted animation can show it at once.
     */
    private String                  speedText  = "0K/s";
    private String                  mDisPlayName;

    /**
     * Incremented on every start and every close; each image load captures the value, and
     * onWebImageLoaded drops results whose captured value no longer matches.
     */
    private int                     mGetBackgroundUrlToken = 1;
    private Runnable                mCoverStartedCallback = null;
    /**
     * This flag and the next must both be true before the caller's callback is posted.
     */
    private boolean                 mIsBackgroundImageReady = false;
    private boolean                 mIsShellScreenShotReady = false;
    /**
     * elapsedRealtime at start, used for the duration in the user log.
     */
    private long                    mCoverStartTimeStamp    = -1;

    /**
     * Default background, replaced by setTabSwitchingImage and used as the fallback when a tab's
     * own background fails to load.
     */
    private String                  mSwitchingBackgroundUrl = "http://image.media-host.example/background/1.jpg";
    private String                  mBackgroundUrl;


    public TabSwitchingCover2(TvMainActivity activity) {
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_switching_cover);
        mPageCopyView = (FrameLayout) mActivity.findViewById(R.id.tab_switching_cover_page_copy);
        mCoverViewOutter = (LinearLayout) mActivity.findViewById(R.id.tab_switching_cover_outter);
        mCoverNewTabNameView = (TextView) mActivity.findViewById(R.id.tab_switching_cover_name);
        mCoverPercentView = (TextView) mActivity.findViewById(R.id.tab_switching_cover_percent);
        mNetSpeed = NetSpeed.getInstance();
        if (mNetSpeed != null) {
            mNetSpeed.setOnNetSpeedRefreshListener(mNetSpeedListener);
        }
        initViewMetric();
    }

    /**
     * A null URL is ignored; relative paths are resolved against the home page directory.
     */
    @JavascriptInterface
    public void setTabSwitchingImage(String image_url) {
        if (image_url != null) {
            mSwitchingBackgroundUrl = formatBackgroundUrl(image_url);
        }
    }

    /**
     * Start cover
     * @param page_tab_wait_for the page for we are waiting for loading finished
     * @param cover_started_callback the callback handler when both the screenshot and the background image are ready.
     */
    public void startCover(final PageTab page_tab_wait_for ,
                           final Runnable cover_started_callback) {
        mIsCancelable = true;
        mCoverStartTimeStamp = SystemClock.elapsedRealtime();
        String display_name = null;
        String background_url = mSwitchingBackgroundUrl;
        try {
            // A missing or unparsable settings string is caught below, leaving the default
            // background and a name taken from the start URL.
            JSONObject setting_obj = new JSONObject(page_tab_wait_for.getSettings());
            if (setting_obj.has("loading_display_name")) {
                display_name = setting_obj.getString("loading_display_name");
            }
            if (setting_obj.has("loading_background_url")) {
                background_url = formatBackgroundUrl(setting_obj.getString("loading_background_url"));
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "startWithBitmap(): JSON error",e);
        }
        if (display_name == null) {
            display_name = page_tab_wait_for.getStartUrl();
            // Start URLs on this host get three spaces as their name, so the name view shows
            // blank.
            if (display_name.indexOf("media-host.example") >= 0) {
                display_name = "   ";
            }
        }

        mDisPlayName = display_name;

        // Per-run state is reset before either request starts, so both callbacks see this run's
        // flags.
        mPageTabWaitFor = page_tab_wait_for;
        mPageDOMContentLoaded = false;
        mIsBackgroundImageReady = false;
        mIsShellScreenShotReady = false;

        // Kept in a field rather than only captured, so closing can drop it and
        // tryNotifyCoverStarted can run it at most once.
        mCoverStartedCallback = cover_started_callback;
        BrowserExtension browser_extension = mActivity.quickGet(BrowserExtension.class);
        ContentReadbackHandler.GetBitmapCallback cb = new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    ShellManager shell_manager = mActivity.quickGet(ShellManager.class);
                    // The screenshot is attached to the PageTab of whichever shell is active when
                    // the callback runs.
                    PageTab page_tab =(PageTab) shell_manager.getActiveShell().getExData();
                    page_tab.setScreenShot(bitmap);
                }
                // Marked ready even when no bitmap came, so a failed screenshot does not hold back
                // the caller's callback.
                mIsShellScreenShotReady = true;
                tryNotifyCoverStarted();
            }
        };
        browser_extension.takeScreenshot(cb);

        mGetBackgroundUrlToken++;
        // This run's token; any later start or close makes it stale.
        final int background_url_token = mGetBackgroundUrlToken;

        WebImageCacheLoader.getInstance(mActivity.getActualActivity()).
                 LoadImage(background_url, new WebImageCacheLoader.OnLoadCallback() {
             @Override
             public void onLoad(String image_url, Bitmap bitmap) {
                 onWebImageLoaded(image_url, bitmap, background_url_token);
             }
         });
    }

    /**
     * While the cover runs and is cancelable, BACK is consumed on both DOWN and UP; on UP it
     * navigates home and closes at once, logged as "cancel".
     */
    public boolean processBackKey(KeyEvent event) {
        boolean is_handled = false;
        if (mPageTabWaitFor != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mIsCancelable) {
                is_handled = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    BrowserNavigationDelegate browser_navigation_delegate =
                            mActivity.quickGet(BrowserNavigationDelegate.class);
                    browser_navigation_delegate.navBackToHomePage();
                    cancelCover();
                }
            }
        }
        return is_handled;
    }

    public boolean isRunning() {
       return mPageTabWaitFor != null;
    }

    /**
     * Keeps the cover up after DOMContentLoaded, until onPageLoadDone, BACK or the next start.
     */
    @JavascriptInterface
    public void froze() {
        mIsCoverFroze = true;
    }

    @JavascriptInterface
    public void onPageLoadDone() {
        // Closing is posted to the main thread as a success; it is a no-op when no cover is
        // running.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCoverInternal(false);
            }
        });
    }

    public void setNotCancelable() {
        mIsCancelable = false;
    }

    /**
     * Receives the background image, not the screenshot. On success it shows the cover, starts the
     * animation unless disabled, registers the DOM listener and locks input.
     */
    private void startWithBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG ,"startWithBitmap(): Parameter error, Bitmap or PageTab is null");
            // A cover that can't start is not left running, or it would take the next BACK.
            mPageTabWaitFor = null;
            return;
        }

        mIsCoverFroze         = false;

        mCoverNewTabNameView.setText(mDisPlayName);
        resetCoverImage(bitmap);

        mCoverView.setVisibility(View.VISIBLE);
        boolean close_default_loading_animation = false;
        try {
            JSONObject setting_obj = new JSONObject(mPageTabWaitFor.getSettings());
            // getBoolean throws when the key is missing, so without "no_default_anim" the default
            // animation stays on.
            close_default_loading_animation = setting_obj.getBoolean("no_default_anim");
        } catch (JSONException e) {

        }
        if (close_default_loading_animation == false) {
            restartLoadingAnimation();
        } else {
            // Only clears the text once; later speed refreshes still write into this view while
            // the cover runs.
            mCoverPercentView.setText("");
        }

        SystemJsDelegate system_js_delegate = mActivity.quickGet(SystemJsDelegate.class);
        system_js_delegate.addDOMContentLoadedListener(mDOMContentLoadedListener);

        KeyboardDispatcher keyboard_dispatcher = mActivity.quickGet(KeyboardDispatcher.class);
        keyboard_dispatcher.lockKeyboard(true);
    }

    private void resetCoverImage(Bitmap bitmap) {
        ImageResourceManager irm = ImageResourceManager.getInstance();
        // The view's previous image is released without recycling its bitmap before the new one is
        // loaded.
        irm.unloadImageWithoutRecycle(mPageCopyView);
        irm.loadImageFromBitmap(mPageCopyView, bitmap);
    }

    /**
     * Closes at once, logged as a cancel.
     */
    private void cancelCover() {
        closeCoverInternal(true);
    }

    private void closeCover() {
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCoverInternal(false);
            }
        }, 500);
    }

    /**
     * The froze flag is read when the delay ends, so froze() called within those 500 ms still
     * keeps the cover up.
     */
    private void closeCoverAuto() {
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsCoverFroze == false) {
                    closeCoverInternal(false);
                }
            }
        }, 500);
    }

    private void closeCoverInternal(boolean be_cancel) {
        if (mPageTabWaitFor == null) {
            return;
        }

        String display_name = mDisPlayName;
        // be_cancel only selects the result string written to the user log.
        String result = be_cancel ? "cancel" : "success";

        if (display_name == null) {
            display_name = "unknown";
        }

        // Duration is now minus the start stamp, e.g. started at 10000 ms and closed at 12500 ms
        // logs 2500.
        UserLog.packUserLogMessage(
                UserLog.USER_ACTION_START_NEW_TAB,
                SystemClock.elapsedRealtime() - mCoverStartTimeStamp,
                mPageTabWaitFor.getStartUrl(),
                display_name,
                result,
                true
        );

        /// Invalidate any pending background image load
        mGetBackgroundUrlToken++;
        // If the cover closes before both the screenshot and the image are ready, the caller's
        // callback never runs.
        mCoverStartedCallback = null;

        ImageResourceManager.getInstance().unloadImageWithoutRecycle(mPageCopyView);
        mCoverView.setVisibility(View.GONE);
        mActivity.quickGet(SystemJsDelegate.class).removeDOMCOntentLoadedListener(mDOMContentLoadedListener);
        mPageTabWaitFor = null;
        if (mSmoothProgress != null) {
            mSmoothProgress.stop();
            mSmoothProgress = null;
        }
        mActivity.quickGet(KeyboardDispatcher.class).lockKeyboard(false);
    }

    /**
     * Marks the page as loaded, lifts the bar's ceiling to full and asks it to close 500 ms later;
     * tabFilter matches only the awaited tab.
     */
    SystemJsDelegate.DOMContentLoadedListener mDOMContentLoadedListener = new SystemJsDelegate.DOMContentLoadedListener() {

        @Override
        public void onEventFired(String current_url) {
            mPageDOMContentLoaded = true;
            if (mSmoothProgress != null) {
                mSmoothProgress.setMaxProgress(1.0);
                if (mIsCoverFroze == false) {
                    // Speeds toward full at 0.6, or at 5.0 when the cover is frozen.
                    mSmoothProgress.speedUpToMax(0.6);
                } else {
                    mSmoothProgress.speedUpToMax(5.0);
                }
            }
            closeCoverAuto();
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
     * Stops any earlier animation so only one SmoothProgress posts steps, then starts a fresh one.
     */
    private void restartLoadingAnimation() {
        if (mSmoothProgress != null) {
            mSmoothProgress.stop();
            mSmoothProgress = null;
        }
        mSmoothProgress = new SmoothProgress();
        mSmoothProgress.start(mStepCallback , mMainThreadHandler , 0.3 , 3.0);
        // Shows the last known speed right away instead of waiting for the next refresh.
        mCoverPercentView.setText(speedText);
    }

    private SmoothProgress.StepCallback mStepCallback = new SmoothProgress.StepCallback() {

        @Override
        public void advance(double new_progress) {
            // Truncates to a whole percent, e.g. 0.305 gives 30 and 1.0 gives 100, then capped to
            // 99.
            int text_progress = (int)( new_progress * 100);
            if (text_progress == 100) {
                text_progress = 99;
            }

            // If the DOM has not loaded by 30%, the bar slows toward full; truncation means this
            // can run on more than one step while at 30.
            if (text_progress == 30 && mPageDOMContentLoaded == false) {
                mSmoothProgress.setMaxProgress(1.0);
                mSmoothProgress.slowDownToMax(15);
            }
        }
    };

    /**
     * Speeds below 1024 are shown as whole "Kb/s", larger ones divided by 1024 with one decimal as
     * "Mb/s": 512.7 gives "513Kb/s" and 2560 gives "2.5Mb/s". Formatting is posted to the main
     * thread.
     */
    public NetSpeed.OnNetSpeedRefreshListener mNetSpeedListener = new NetSpeed.OnNetSpeedRefreshListener() {
        @Override
        public void OnNetSpeedRefresh(final float speed) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DecimalFormat df_M = new DecimalFormat("###0.0");
                    DecimalFormat df_K = new DecimalFormat("###0");
                    if (speed < 1024) {
                        speedText = df_K.format(speed) + "Kb/s";
                    } else {
                        speedText = df_M.format(speed / 1024) + "Mb/s";
                    }
                    // speedText updates even while idle, but the view is written only while a
                    // cover runs.
                    if (mPageTabWaitFor != null) {
                        mCoverPercentView.setText(speedText);
                    }
                }
            });
        }
    };


    /**
     * Scales the bar and text sizes from a 1280-wide reference. A 1920-wide screen gives a bar
     * height of 240 px and a name size of 60 px; with SpScale 1.5, that becomes (int)(40 + 0.5) =
     * 40 sp.
     */
    private void initViewMetric() {
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        ViewGroup.LayoutParams outter_lp = mCoverViewOutter.getLayoutParams();
        outter_lp.height = screen_info.ScreenWidth * 160 / 1280;
        mCoverViewOutter.setLayoutParams(outter_lp);
        mCoverNewTabNameView.setTextSize((int)((screen_info.ScreenWidth * 40f / 1280f) / screen_info.SpScale + 0.5f));
        mCoverPercentView.setTextSize((int)((screen_info.ScreenWidth * 26f / 1280f) / screen_info.SpScale + 0.5f));
    }

    /**
     * The callback is cleared before posting, so it runs at most once per start.
     */
    private void tryNotifyCoverStarted() {
        if (mIsBackgroundImageReady && mIsShellScreenShotReady && mCoverStartedCallback != null) {
            final Runnable callback = mCoverStartedCallback;
            mCoverStartedCallback = null;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            });
        }
    }

    /**
     * Stale tokens are ignored. A failed custom image triggers one retry with the default URL
     * under the same token. If the default also fails, startWithBitmap gets null and the cover is
     * not shown, but the callback can still run.
     */
    private void onWebImageLoaded(String image_url, Bitmap bitmap, final int current_token) {
        if (current_token != mGetBackgroundUrlToken) {
            return;
        }
        // Fall back to the default background image when the requested one failed
        if (bitmap == null && image_url.equals(mSwitchingBackgroundUrl) == false) {
            WebImageCacheLoader.getInstance(mActivity.getActualActivity()).
                    LoadImage(mSwitchingBackgroundUrl, new WebImageCacheLoader.OnLoadCallback() {
                        @Override
                        public void onLoad(String image_url, Bitmap bitmap) {
                            onWebImageLoaded(image_url, bitmap, current_token);
                        }
                    });
        } else {
            startWithBitmap(bitmap);
            mIsBackgroundImageReady = true;
            tryNotifyCoverStarted();
        }
    }

    /**
     * A URL without "://" is prefixed with the home page's directory, e.g. "bg.jpg" with home
     * ".../app/index.html" gives ".../app/bg.jpg". A home URL without "/" or a null input leaves
     * the value unchanged.
     */
    private String formatBackgroundUrl(String origin_background_url) {
        String background_url = origin_background_url;
        if (background_url != null) {
            // Relative urls are resolved against the home page's directory
            if (background_url.indexOf("://") < 0) {
                BrowserNavigationDelegate browser_navigation_delegate =
                        mActivity.getModule("BrowserHelper", BrowserNavigationDelegate.class);
                String home_html_url = browser_navigation_delegate.getHomePageUrl();
                if (home_html_url.lastIndexOf("/") >= 0) {
                    background_url = home_html_url.substring(0, home_html_url.lastIndexOf("/") + 1) +
                            background_url;
                }
            }
        }
        return background_url;
    }
}
