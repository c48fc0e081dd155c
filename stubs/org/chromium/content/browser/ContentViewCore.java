/*
 * Stand-in for the browser engine's ContentViewCore (org.chromium.content.browser, customised
 * Chromium content shell): the page of one Shell. No page runs here: the JavaScript given to it is
 * recorded in order (per core, and in one record of all shells; the last 1000 each) and written to
 * the log, and the phone's gestures are recorded. focusEditable and blurEditable stand for the
 * page focusing and leaving an editable field.
 */
package org.chromium.content.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.Shell;

public class ContentViewCore {
    private static final String TAG = "ContentViewCore";

    /** How many entries each record keeps; older ones are dropped. */
    private static final int RECORD_LIMIT = 1000;

    /** Every script evaluated in any shell, as "tab name: script", in order. */
    private static final List<String> sScriptRecord = Collections.synchronizedList(new ArrayList<String>());

    private final Shell mShell;
    private final View mContainerView;
    private final WebContents mWebContents;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final List<String> mScripts = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mGestures = Collections.synchronizedList(new ArrayList<String>());
    private volatile PhoneImeClient mPhoneImeClient;

    public interface JavaScriptCallback {
        void handleJavaScriptResult(String jsonResult);
    }

    /** Told when an iframe of a page navigated; notifyText names the iframe. */
    public interface BrowserStateListener {
        void OnIframeUrlChange(ContentViewCore from, String notifyText, String targetUrl);
    }

    /** The app's side of the phone keyboard, asked when an editable field gains or loses focus. */
    public interface PhoneImeClient {
        boolean isRemoteImeWorking();

        void stopRemoteIme();

        boolean isPhoneConnected();

        void startRemoteIme(String originText);
    }

    /** Input the phone remote injects into the page. */
    public interface CustomGuestureReceiver {
        void setPhoneImeClient(PhoneImeClient client);

        void sendRemoteImeText(String text, int startIndex, int toDeleteCount);

        void sendRemoteImeEditorAction(int actionCode);

        void beginScroll();

        void scrollBy(long timeMs, float x, float y, float dx, float dy);

        void endScroll(long timeMs);

        void flingBy(long timeMs, int x, int y, int vx, int vy);

        void cancelFling(long timeMs);

        void beginScale();

        void scaleBy(long timeMs, int focusX, int focusY, float scaleFactor);

        void endScale(long timeMs);

        void moveMouse(long timeMs, int x, int y, int dx, int dy);
    }

    private final CustomGuestureReceiver mGuestureReceiver = new CustomGuestureReceiver() {
        @Override
        public void setPhoneImeClient(PhoneImeClient client) {
            mPhoneImeClient = client;
        }

        @Override
        public void sendRemoteImeText(String text, int startIndex, int toDeleteCount) {
            recordGesture("sendRemoteImeText(" + text + "," + startIndex + "," + toDeleteCount + ")");
        }

        @Override
        public void sendRemoteImeEditorAction(int actionCode) {
            recordGesture("sendRemoteImeEditorAction(" + actionCode + ")");
        }

        @Override
        public void beginScroll() {
            recordGesture("beginScroll()");
        }

        @Override
        public void scrollBy(long timeMs, float x, float y, float dx, float dy) {
            recordGesture("scrollBy(" + x + "," + y + "," + dx + "," + dy + ")");
        }

        @Override
        public void endScroll(long timeMs) {
            recordGesture("endScroll()");
        }

        @Override
        public void flingBy(long timeMs, int x, int y, int vx, int vy) {
            recordGesture("flingBy(" + x + "," + y + "," + vx + "," + vy + ")");
        }

        @Override
        public void cancelFling(long timeMs) {
            recordGesture("cancelFling()");
        }

        @Override
        public void beginScale() {
            recordGesture("beginScale()");
        }

        @Override
        public void scaleBy(long timeMs, int focusX, int focusY, float scaleFactor) {
            recordGesture("scaleBy(" + focusX + "," + focusY + "," + scaleFactor + ")");
        }

        @Override
        public void endScale(long timeMs) {
            recordGesture("endScale()");
        }

        @Override
        public void moveMouse(long timeMs, int x, int y, int dx, int dy) {
            recordGesture("moveMouse(" + x + "," + y + "," + dx + "," + dy + ")");
        }
    };

    public ContentViewCore(Shell shell, View containerView) {
        mShell = shell;
        mContainerView = containerView;
        mWebContents = new WebContents(new NavigationController(shell));
    }

    /** Runs a script in this page: here it is recorded and logged. */
    public void evaluateJavaScript(String script, final JavaScriptCallback callback) {
        String tab_name = mShell.getTabName();
        addToRecord(mScripts, script);
        addToRecord(sScriptRecord, tab_name + ": " + script);
        Log.i(TAG, "evaluateJavaScript(): tab=" + tab_name + " script=" + script);
        if (callback != null) {
            // No script engine runs, so every script yields JSON null.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.handleJavaScriptResult("null");
                }
            });
        }
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public CustomGuestureReceiver getCustomGuestureReceiver() {
        return mGuestureReceiver;
    }

    /** The focusable view that stands for the page. */
    public View getContainerView() {
        return mContainerView;
    }

    /** The scripts evaluated in this page so far, in order. */
    public List<String> getEvaluatedScripts() {
        synchronized (mScripts) {
            return new ArrayList<String>(mScripts);
        }
    }

    /** Every script evaluated in any shell so far, as "tab name: script", in order. */
    public static List<String> getScriptRecord() {
        synchronized (sScriptRecord) {
            return new ArrayList<String>(sScriptRecord);
        }
    }

    /** The phone's gestures this page received so far, in order. */
    public List<String> getGestureRecord() {
        synchronized (mGestures) {
            return new ArrayList<String>(mGestures);
        }
    }

    /** The page focused an editable field holding text: the phone keyboard is offered. */
    public void focusEditable(String text) {
        PhoneImeClient client = mPhoneImeClient;
        if (client != null && client.isPhoneConnected()) {
            client.startRemoteIme(text);
        }
    }

    /** The page's editable field lost focus. */
    public void blurEditable() {
        PhoneImeClient client = mPhoneImeClient;
        if (client != null && client.isRemoteImeWorking()) {
            client.stopRemoteIme();
        }
    }

    private void recordGesture(String gesture) {
        addToRecord(mGestures, gesture);
        Log.d(TAG, "gesture: tab=" + mShell.getTabName() + " " + gesture);
    }

    private static void addToRecord(List<String> record, String entry) {
        synchronized (record) {
            if (record.size() >= RECORD_LIMIT) record.remove(0);
            record.add(entry);
        }
    }
}
