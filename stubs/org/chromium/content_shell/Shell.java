/*
 * Stand-in for the browser engine's Shell (org.chromium.content_shell, customised Chromium
 * content shell): one named tab, holding its page (a ContentViewCore), the app's extra data, the
 * URL and the back/forward history. Nothing is fetched or rendered: a load only moves the history
 * and reports loading progress. navigateIframe stands for an iframe of the page navigating.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewCore;

public class Shell extends LinearLayout {
    private static final String TAG = "Shell";

    /** notifyText of the page's main iframe, the one that history follows. */
    public static final String MAIN_IFRAME = "ifr_page_cast";
    private static final int PROGRESS_STEPS = 10;

    /** Data the app attaches to a shell. */
    public static class ShellExData {
        public ShellExData() {
        }
    }

    /** One history entry: the page URL and the URL its main iframe showed (null: not yet). */
    private static class Entry {
        final String url;
        String iframeUrl;

        Entry(String url, String iframeUrl) {
            this.url = url;
            this.iframeUrl = iframeUrl;
        }
    }

    private final ShellManager mShellManager;
    private final ContentViewCore mContentViewCore;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final List<Entry> mHistory = new ArrayList<Entry>();
    private int mHistoryIndex = -1;
    private volatile String mTabName;
    private volatile ShellExData mExData;
    private int mProgressStep = PROGRESS_STEPS;
    private volatile boolean mDestroyed;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mDestroyed) return;
            mProgressStep++;
            mShellManager.notifyLoadingProgress(mTabName, (double) mProgressStep / PROGRESS_STEPS);
            if (mProgressStep < PROGRESS_STEPS) {
                mMainThreadHandler.post(this);
            }
        }
    };

    Shell(Context context, ShellManager shellManager, String tabName) {
        super(context);
        mShellManager = shellManager;
        mTabName = tabName;
        FrameLayout content_view = new FrameLayout(context);
        content_view.setFocusable(true);
        content_view.setFocusableInTouchMode(true);
        addView(content_view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mContentViewCore = new ContentViewCore(this, content_view);
    }

    public ShellExData getExData() {
        return mExData;
    }

    public void setExData(ShellExData exData) {
        mExData = exData;
    }

    public String getTabName() {
        return mTabName;
    }

    void setTabName(String tabName) {
        mTabName = tabName;
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    /** The URL of the page shown, or null before any load. */
    public synchronized String getUrl() {
        return mHistoryIndex >= 0 ? mHistory.get(mHistoryIndex).url : null;
    }

    /** Loads a page: a new history entry (dropping the forward ones), then loading progress. */
    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl(): tab=" + mTabName + " url=" + url);
        synchronized (this) {
            pushEntry(new Entry(url, null));
        }
        startProgress();
    }

    /**
     * An iframe of the page navigated. The main iframe's first load belongs to the page's entry;
     * its later loads are new history entries. The browser state listener is told (posted).
     */
    public void navigateIframe(String notifyText, String url) {
        Log.i(TAG, "navigateIframe(): tab=" + mTabName + " iframe=" + notifyText + " url=" + url);
        if (MAIN_IFRAME.equals(notifyText)) {
            synchronized (this) {
                Entry current = mHistoryIndex >= 0 ? mHistory.get(mHistoryIndex) : null;
                if (current != null && current.iframeUrl == null) {
                    current.iframeUrl = url;
                } else {
                    pushEntry(new Entry(current != null ? current.url : null, url));
                }
            }
        }
        startProgress();
        postIframeUrlChange(notifyText, url);
    }

    public synchronized boolean canGoBack() {
        return mHistoryIndex > 0;
    }

    public synchronized boolean canGoForward() {
        return mHistoryIndex < mHistory.size() - 1;
    }

    public void goBack() {
        goToOffset(-1);
    }

    public void goForward() {
        goToOffset(1);
    }

    /** Drops every history entry but the current one. */
    public synchronized void clearHistory() {
        if (mHistoryIndex < 0) return;
        Entry current = mHistory.get(mHistoryIndex);
        mHistory.clear();
        mHistory.add(current);
        mHistoryIndex = 0;
    }

    public void stopLoading() {
        mMainThreadHandler.removeCallbacks(mProgressTask);
        mProgressStep = PROGRESS_STEPS;
    }

    /** Loads the current entry again. */
    public void reload() {
        Log.i(TAG, "reload(): tab=" + mTabName + " url=" + getUrl());
        startProgress();
    }

    /** The focusable view that stands for the page. */
    View getContentView() {
        return mContentViewCore.getContainerView();
    }

    void destroy() {
        mDestroyed = true;
        stopLoading();
    }

    private void goToOffset(int offset) {
        Entry entry;
        synchronized (this) {
            int index = mHistoryIndex + offset;
            if (index < 0 || index >= mHistory.size()) return;
            mHistoryIndex = index;
            entry = mHistory.get(index);
        }
        startProgress();
        if (entry.iframeUrl != null) {
            postIframeUrlChange(MAIN_IFRAME, entry.iframeUrl);
        }
    }

    private void pushEntry(Entry entry) {
        while (mHistory.size() > mHistoryIndex + 1) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(entry);
        mHistoryIndex = mHistory.size() - 1;
    }

    private void startProgress() {
        mMainThreadHandler.removeCallbacks(mProgressTask);
        mProgressStep = 0;
        mMainThreadHandler.post(mProgressTask);
    }

    private void postIframeUrlChange(final String notifyText, final String url) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) return;
                mShellManager.getContentViewProxy().notifyIframeUrlChange(mContentViewCore, notifyText, url);
            }
        });
    }
}
