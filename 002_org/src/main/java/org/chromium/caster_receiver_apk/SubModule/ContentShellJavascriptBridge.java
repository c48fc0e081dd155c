package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.InputModule.CastingUiKeyDispatcher;
import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.Shell;

/**
 * The page's bridge to the native side, exposed as "jContentShellJBridge" by UtilsHelper, and the
 * memory figures StatisticsLayoutView shows. Page calls come on the engine's bridge thread; their
 * work is posted to the main thread.
 */
public class ContentShellJavascriptBridge {
    private static final String TAG = "ContentShellJavascriptBridge";

    private TvMainActivity mTvMainActivity;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mHomepageReadyDone = false;

    public ContentShellJavascriptBridge(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /**
     * The page declined (or failed on) a key it had caught: the key goes on to the normal handling
     * after the JS-caught step, on the main thread.
     */
    @JavascriptInterface
    public void passthroughCatchedKeyCode(int keycode, int action) {
        Log.i(TAG, "passthroughCatchedKeyCode(): keycode=" + keycode + " action=" + action);
        final KeyEvent event = new KeyEvent(action, keycode);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                JsCatchedKey js_catched_key = mTvMainActivity.getModule("InputHelper", JsCatchedKey.class);
                if (js_catched_key != null) {
                    js_catched_key.onJsPassthroughCatchedKeyCode(event);
                }
            }
        });
    }

    /**
     * The homepage is up: closes the enter cover and, the first time only, runs the activity's
     * homepage-ready work.
     */
    @JavascriptInterface
    public void onHomepageReady() {
        Log.i(TAG, "onHomepageReady()");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                StartupScreenControl startup_screen = mTvMainActivity.getModule("UiHelper", StartupScreenControl.class);
                if (startup_screen != null) {
                    startup_screen.startupMainpageLoadDone();
                }
                if (!mHomepageReadyDone) {
                    mHomepageReadyDone = true;
                    mTvMainActivity.onHomepageReady();
                }
            }
        });
    }

    /** The page shows a photo the phone cast, which BACK closes. */
    @JavascriptInterface
    public void onRemoteImageCasting() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getCastingUiKeyDispatcher().onRemoteImageCasting();
            }
        });
    }

    @JavascriptInterface
    public void onRemoteImageHidden() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getCastingUiKeyDispatcher().onRemoteImageHidden();
            }
        });
    }

    /** The page shows a video the phone cast, which BACK closes. */
    @JavascriptInterface
    public void onRemoteVideoCasting() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getCastingUiKeyDispatcher().onRemoteVideoCasting();
            }
        });
    }

    @JavascriptInterface
    public void onRemoteVideoHidden() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getCastingUiKeyDispatcher().onRemoteVideoHidden();
            }
        });
    }

    /** The page asks for the location: the next fix goes to its listener, a JS function name. */
    @JavascriptInterface
    public void startLocating(String listener) {
        BaiduLocJSCallback js_callback = mTvMainActivity.getModule("UtilsHelper", BaiduLocJSCallback.class);
        BaiduLoc baidu_loc = mTvMainActivity.getModule("UtilsHelper", BaiduLoc.class);
        if (js_callback != null && baidu_loc != null) {
            js_callback.addJSListener(listener);
            baidu_loc.startLocating_Java(js_callback);
        }
    }

    /** The page's iframe starts loading a new URL: the active tab is covered until it has loaded. */
    @JavascriptInterface
    public void onIframeUrlChanging() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Shell shell = mTvMainActivity.getShellManager().getActiveShell();
                IframeUrlChangeCover cover = mTvMainActivity.getModule("UiHelper", IframeUrlChangeCover.class);
                if (shell != null && cover != null) {
                    cover.startCover((PageTab) shell.getExData(), null);
                }
            }
        });
    }

    /** Total memory in MB. */
    public float getMemoryTotal() {
        return SystemInfo.getTotalMemory(mTvMainActivity.getActualActivity()) / (1024.0f * 1024.0f);
    }

    /** Available memory in MB. */
    public long getAvailMemory() {
        return SystemInfo.getAvailMemory(mTvMainActivity.getActualActivity());
    }

    private CastingUiKeyDispatcher getCastingUiKeyDispatcher() {
        return mTvMainActivity.getModule("InputHelper", CastingUiKeyDispatcher.class);
    }
}
