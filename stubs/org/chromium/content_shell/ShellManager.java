/*
 * Stand-in for the browser engine's ShellManager (org.chromium.content_shell, customised Chromium
 * content shell): the named tabs (shells), which of them is in front, and the listeners told of
 * tab switches, loading progress, full-screen video, downloads and lost shells. Only the front
 * shell's view is attached. Events come on the main looper. Besides the members the app calls,
 * launchFirstShell is for ContentShellActivity, and enterFullscreenVideo, startDownload and
 * crashShell stand for a page video going full screen, a navigation turning into a download and
 * a renderer dying.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentVideoView;
import org.chromium.content.browser.ContentVideoViewClient;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.ContentViewRenderView;
import org.json.JSONArray;

public class ShellManager extends FrameLayout {
    private static final String TAG = "ShellManager";

    /** Tab name of a launch that names none. */
    public static final String TAB_DEFAULT = "tab_default";
    /** Tab name of the home page. */
    public static final String TAB_HOME = "tab_home";
    /** Name of the first shell, made by the engine before the app names any tab. */
    public static final String TAB_UNSPECIFIED = "tab_unspecified";

    public interface AccidentListener {
        void onNoActiveShell();
    }

    public interface FullScreenVideoViewListener {
        void onEnterFullscreen();

        void onExitFullscreen();
    }

    public interface LoadingProgressListener {
        void onUpdateProgress(double newProgress);

        boolean tabFilter(String tabName);
    }

    public interface TabSwitchListener {
        void onTabSwitch(String toTab);
    }

    public interface ShellDownloader {
        void downloadFile(String downloadUrl, String originDownloadUrl, String suggestedFileName,
                String mimeType, long totalSizeBytes);
    }

    private final Map<String, Shell> mShells = new LinkedHashMap<String, Shell>();
    private volatile Shell mActiveShell;
    private Shell mFirstShell;
    private String mStartupUrl;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private ContentViewProxy mContentViewProxy;
    private ContentViewRenderView mContentViewRenderView;
    private final CopyOnWriteArrayList<AccidentListener> mAccidentListeners = new CopyOnWriteArrayList<AccidentListener>();
    private final CopyOnWriteArrayList<LoadingProgressListener> mLoadingProgressListeners =
            new CopyOnWriteArrayList<LoadingProgressListener>();
    private final CopyOnWriteArrayList<TabSwitchListener> mTabSwitchListeners = new CopyOnWriteArrayList<TabSwitchListener>();
    private volatile ShellDownloader mShellDownloader;
    private volatile FullScreenVideoViewListener mFullScreenVideoViewListener;

    private final ContentVideoViewClient mVideoClient = new ContentVideoViewClient() {
        @Override
        public void onShowCustomView(View view) {
            ViewGroup layer = mContentViewProxy.getVideoLayoutLayer();
            (layer != null ? layer : ShellManager.this).addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            FullScreenVideoViewListener listener = mFullScreenVideoViewListener;
            if (listener != null) listener.onEnterFullscreen();
        }

        @Override
        public void onDestroyContentVideoView() {
            FullScreenVideoViewListener listener = mFullScreenVideoViewListener;
            if (listener != null) listener.onExitFullscreen();
        }
    };

    public ShellManager(Context context) {
        super(context);
        init(context);
    }

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContentViewRenderView = new ContentViewRenderView(context);
        addView(mContentViewRenderView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mContentViewProxy = new ContentViewProxy(this);
    }

    /** Makes the first shell, TAB_UNSPECIFIED, in front; it loads the startup URL once set. */
    public void launchFirstShell() {
        Shell shell;
        synchronized (this) {
            shell = new Shell(getContext(), this, TAB_UNSPECIFIED);
            mShells.put(TAB_UNSPECIFIED, shell);
            mFirstShell = shell;
        }
        showShell(shell, false);
        if (mStartupUrl != null) {
            shell.loadUrl(mStartupUrl);
        }
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    public synchronized Shell getShell(String tabName) {
        return mShells.get(tabName);
    }

    public synchronized Shell getShell(ContentViewCore contentViewCore) {
        for (Shell shell : mShells.values()) {
            if (shell.getContentViewCore() == contentViewCore) return shell;
        }
        return null;
    }

    /** Makes a shell (replacing one of that name), attaches exData, loads url, brings it to front. */
    public void launchShell(String tabName, Shell.ShellExData exData, String url) {
        Shell shell = newShell(tabName, exData);
        showShell(shell, true);
        shell.loadUrl(url);
    }

    /** As launchShell, but the shell in front stays in front. */
    public void launchBackgroundShell(String tabName, Shell.ShellExData exData, String url) {
        Shell replaced = getShell(tabName);
        Shell shell = newShell(tabName, exData);
        if (replaced != null && replaced == mActiveShell) {
            showShell(shell, true);
        }
        shell.loadUrl(url);
    }

    public void switchToShell(String tabName) {
        Shell shell = getShell(tabName);
        if (shell == null) {
            Log.w(TAG, "switchToShell(): no shell named " + tabName);
            return;
        }
        showShell(shell, true);
    }

    /** Closes the named shell; an unknown name does nothing. */
    public void closeShell(String tabName) {
        if (removeShell(tabName) == null) return;
        Log.i(TAG, "closeShell(): " + tabName);
        if (mActiveShell == null) {
            notifyActiveShellGone();
        }
    }

    public synchronized boolean isShellAlive(String tabName) {
        return mShells.containsKey(tabName);
    }

    /** The tab names, as a JSON array. */
    public synchronized String listShells() {
        return new JSONArray(mShells.keySet()).toString();
    }

    public synchronized void renameFirstShell(String newName) {
        if (mFirstShell == null || mShells.get(mFirstShell.getTabName()) != mFirstShell) {
            Log.w(TAG, "renameFirstShell(): the first shell is gone");
            return;
        }
        mShells.remove(mFirstShell.getTabName());
        mFirstShell.setTabName(newName);
        mShells.put(newName, mFirstShell);
    }

    /** The URL the first shell loads: at once when it exists and has loaded nothing yet. */
    public void setStartupUrl(String url) {
        Shell first;
        synchronized (this) {
            mStartupUrl = url;
            first = mFirstShell;
        }
        if (first != null && first.getUrl() == null) {
            first.loadUrl(url);
        }
    }

    public ContentViewProxy getContentViewProxy() {
        return mContentViewProxy;
    }

    public ContentViewRenderView getContentViewRenderView() {
        return mContentViewRenderView;
    }

    /**
     * Reads the front shell back: calls back once on the main thread with a blank bitmap of its
     * size, or null when there is no front shell or it holds no extra data.
     */
    public void takeScreenshot(final ContentReadbackHandler.GetBitmapCallback callback) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Shell shell = mActiveShell;
                Bitmap bitmap = null;
                if (shell != null && shell.getExData() != null) {
                    bitmap = Bitmap.createBitmap(Math.max(shell.getWidth(), 1), Math.max(shell.getHeight(), 1),
                            Bitmap.Config.ARGB_8888);
                }
                callback.onFinishGetBitmap(bitmap);
            }
        });
    }

    public void setShellDownloader(ShellDownloader downloader) {
        mShellDownloader = downloader;
    }

    public void addAccidentListener(AccidentListener listener) {
        mAccidentListeners.addIfAbsent(listener);
    }

    public void addLoadingProgressListener(LoadingProgressListener listener) {
        mLoadingProgressListeners.addIfAbsent(listener);
    }

    public void removeLoadingProgressListener(LoadingProgressListener listener) {
        mLoadingProgressListeners.remove(listener);
    }

    public void addTabSwitchListener(TabSwitchListener listener) {
        mTabSwitchListeners.addIfAbsent(listener);
    }

    public void removeTabSwitchListener(TabSwitchListener listener) {
        mTabSwitchListeners.remove(listener);
    }

    public void setFullScreenVideoViewListener(FullScreenVideoViewListener listener) {
        mFullScreenVideoViewListener = listener;
    }

    /** A page video of this size and length (ms) enters full screen; null if no creator is set. */
    public ContentVideoView enterFullscreenVideo(int width, int height, int durationMs) {
        return ContentVideoView.showFullscreen(getContext(), mVideoClient, width, height, durationMs);
    }

    /** A navigation turned into a download: hands it to the downloader (posted). */
    public void startDownload(final String url, final String originUrl, final String suggestedFileName,
            final String mimeType, final long totalSizeBytes) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ShellDownloader downloader = mShellDownloader;
                if (downloader == null) {
                    Log.w(TAG, "startDownload(): no downloader for " + url);
                    return;
                }
                downloader.downloadFile(url, originUrl, suggestedFileName, mimeType, totalSizeBytes);
            }
        });
    }

    /** The named shell's renderer died: the shell is gone, and if it was in front, so is that. */
    public void crashShell(String tabName) {
        if (removeShell(tabName) == null) return;
        Log.w(TAG, "crashShell(): " + tabName);
        if (mActiveShell == null) {
            notifyActiveShellGone();
            for (AccidentListener listener : mAccidentListeners) {
                listener.onNoActiveShell();
            }
        }
    }

    /** Loading progress (0 to 1, 1 = done) of the named shell, for the listeners that want that tab. */
    public void notifyLoadingProgress(String tabName, double progress) {
        for (LoadingProgressListener listener : mLoadingProgressListeners) {
            if (listener.tabFilter(tabName)) {
                listener.onUpdateProgress(progress);
            }
        }
    }

    private Shell newShell(String tabName, Shell.ShellExData exData) {
        Shell replaced;
        Shell shell = new Shell(getContext(), this, tabName);
        shell.setExData(exData);
        synchronized (this) {
            replaced = mShells.put(tabName, shell);
            if (replaced == mFirstShell) mFirstShell = null;
        }
        if (replaced != null) {
            Log.i(TAG, "newShell(): replaces the shell named " + tabName);
            replaced.destroy();
            if (replaced == mActiveShell) removeView(replaced);
        }
        return shell;
    }

    /** Takes the named shell out; returns it, or null if there is none. */
    private Shell removeShell(String tabName) {
        Shell shell;
        synchronized (this) {
            shell = mShells.remove(tabName);
            if (shell == null) return null;
            if (shell == mFirstShell) mFirstShell = null;
        }
        shell.destroy();
        if (shell == mActiveShell) {
            removeView(shell);
            mActiveShell = null;
        }
        return shell;
    }

    /** Puts the shell in front; with notify, the switch is told to the listeners. */
    private void showShell(Shell shell, boolean notify) {
        Shell previous = mActiveShell;
        if (previous != null && previous != shell) {
            removeView(previous);
        }
        if (shell.getParent() == null) {
            addView(shell, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mActiveShell = shell;
        shell.getContentView().requestFocus();
        mContentViewRenderView.setCurrentContentViewCore(shell.getContentViewCore());
        mContentViewProxy.onActiveCoreChanged(shell.getContentViewCore());
        if (notify) {
            for (TabSwitchListener listener : mTabSwitchListeners) {
                listener.onTabSwitch(shell.getTabName());
            }
        }
    }

    private void notifyActiveShellGone() {
        mContentViewRenderView.setCurrentContentViewCore(null);
        mContentViewProxy.onActiveCoreChanged(null);
        for (TabSwitchListener listener : mTabSwitchListeners) {
            listener.onTabSwitch(null);
        }
    }
}
