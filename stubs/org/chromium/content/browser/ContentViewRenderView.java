/*
 * Stand-in for the browser engine's ContentViewRenderView (org.chromium.content.browser,
 * customised Chromium content shell), the surface the active page is composited into. Nothing is
 * drawn here: when a shell is set to the window it says so and then reports three frame swaps,
 * each posted to the main looper.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContentViewRenderView extends FrameLayout {
    private static final int FRAMES_PER_SHELL_SWITCH = 3;

    private final CopyOnWriteArrayList<SwapListener> mSwapListeners = new CopyOnWriteArrayList<SwapListener>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public interface SwapListener {
        void onSwapBuffersCompleted();

        void onSetWindowToNewShell();
    }

    private final Runnable mSwapBuffers = new Runnable() {
        @Override
        public void run() {
            for (SwapListener listener : mSwapListeners) {
                listener.onSwapBuffersCompleted();
            }
        }
    };

    public ContentViewRenderView(Context context) {
        super(context);
    }

    public void registerSwapListener(SwapListener listener) {
        mSwapListeners.addIfAbsent(listener);
    }

    public void unregisterSwapListener(SwapListener listener) {
        mSwapListeners.remove(listener);
    }

    /** The window now shows this page (null: none); the next frames are drawn from it. */
    public void setCurrentContentViewCore(ContentViewCore contentViewCore) {
        if (contentViewCore == null) return;
        for (SwapListener listener : mSwapListeners) {
            listener.onSetWindowToNewShell();
        }
        for (int i = 0; i < FRAMES_PER_SHELL_SWITCH; i++) {
            mMainThreadHandler.post(mSwapBuffers);
        }
    }
}
