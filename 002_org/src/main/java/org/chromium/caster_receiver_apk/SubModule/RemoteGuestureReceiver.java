/*
 * Receives remote-control messages from a connected phone as JSON strings. Each one becomes a
 * scroll, fling, scale, mouse-pointer, key, navigation or page-script action on the TV browser's
 * current content view. Messages arrive through onMessage, which drops them while remote input is
 * locked, or through deliverRemoteControlInfo; ParseAndSendGuesture then dispatches each by its
 * "type" field. A separate direct-control client moves the pointer at once and posts the matching
 * page-side move to the main thread. Flags record which gestures are open, so that a disconnect, a
 * content-view change or a reset closes each one.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.ui.gfx.DeviceDisplayInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the phone over the socket pin named by mSocketPairId. It also listens for content-view
 * changes, so that open gestures are closed before work moves to a new view.
 */
public class RemoteGuestureReceiver extends CastLinkerReceiverPin
                                 implements ContentViewProxy.ContentChangeListener {
    private static final String TAG = "RemoteGuestureReceiver";
    private TvMainActivity mTvMain;
    private Handler mMainThreadHandler;
    private ContentViewProxy mContentViewProxy;
    /**
     * Cached gesture receiver of the current content view core. It stays null until
     * contentViewController() finds a core, and every content-view change resets it to null.
     */
    private ContentViewCore.CustomGuestureReceiver mContentViewController = null;
    private BrowserNavigationDelegate mBrowserNavigationDelegate = null;
    /**
     * Display size in pixels. It bounds pointer positions, gives the screen-centre scroll anchor
     * and scales the fractional positions in MOVE_TO_POS.
     */
    private int mScreenWidth, mScreenHeight;
    /**
     * The square root is computed once because fling velocities are scaled by it, while scroll
     * deltas use the plain DIP scale.
     */
    private double mDpiScale, mDpiScaleSqrt;
    /**
     * Anchor point passed with every scrollBy and flingBy call. A scroll start or a mouse-driven
     * scroll sets it.
     */
    private float mScrollX, mScrollY;
    private boolean mLastClickFromPhone = false;
    private boolean mIsScrolling = false;
    private boolean mIsFlying = false;
    /**
     * Set when the mouse is switched on. The direct-control client reports it through
     * IsMouseTimeRefreshed and clears it through NotifyMouseTimeRefreshed.
     */
    private boolean mMouseSyncTimeNeedsFresh = false;
    private boolean mIsMouseOn = false;
    /**
     * Bumped at every mouse-on and mouse-off. A timeout thread keeps its own copy and returns as
     * soon as the two differ, so an older thread cannot hide a pointer that a newer session owns.
     */
    private int  mMouseCheckingThreadToken = 0;
    private boolean mIsDragStart = false;
    private boolean mIsScale = false;
    /**
     * The last simulated key code and action. On disconnect they are used to send a matching
     * key-up if the last action was not an up.
     */
    private int mLastKeycode = 0;
    private int mLastKeyAction = KeyEvent.ACTION_UP;
    /**
     * Time of the last mouse activity. Mouse moves write it and the background timeout thread
     * reads it.
     */
    private long mMouseActiveTime;
    private Pointer mMousePointer;
    private Context mContext;
    private OnRemoteGestureListener mListener;
    /**
     * The page sets and clears this through LockRemoteInput and UnlockRemoteInput. Only onMessage
     * checks it; deliverRemoteControlInfo does not.
     */
    private boolean mRemoteInputLocked = false;
    /**
     * True only while a content view exists. It gates evaluateJavaScript and endScaleIfNeccessary.
     */
    private boolean mShellReadyToWork = false;
    private KeyboardDeleate mKeyboardDeleate;

    private static final String mSocketPairId = "R_G_";

    /**
     * Direct-control path: it updates the pointer on the calling thread, then hands the page-side
     * move to the main thread with pointer_move_processed set to true.
     */
    private RemoteGuestureDReceiver.DirectControlClient mDirectControlClient =
            new RemoteGuestureDReceiver.DirectControlClient() {
        @Override
        public void OnMouseMove(int dx, int dy, long time_ms) {
            // Captured before moveTo, so the posted page move starts from the old position.
            final int OriginX = mMousePointer.getPointerX();
            final int OriginY = mMousePointer.getPointerY();
            int target_x = OriginX + dx;
            int target_y = OriginY + dy;
            // Clamps the target to 0..width and 0..height. For example, pointer x 1900 with dx 50
            // on a 1920-wide screen gives target x 1920.
            if (target_x < 0) {
                target_x = 0;
            }
            if (target_x > mScreenWidth) {
                target_x = mScreenWidth;
            }
            if (target_y <= 0) {
                target_y = 0;
            }
            if (target_y >= mScreenHeight) {
                target_y = mScreenHeight;
            }
            Log.d(TAG, "OnMouseMove(): target_x=" + target_x + " target_y=" + target_y +
                       " dx=" + dx + " dy=" + dy);
            mMousePointer.moveTo(target_x, target_y);
            final long final_time_ms = time_ms;
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    // The pointer has moved already: the page's move starts where the pointer was.
                    MouseMouseUiThread(OriginX, OriginY, dx, dy, final_time_ms, true);
                }
            });
        }

        @Override
        public boolean IsMouseOn() {
            return mIsMouseOn;
        }

        @Override
        public boolean IsMouseTimeRefreshed() {
            return mMouseSyncTimeNeedsFresh;
        }

        @Override
        public void NotifyMouseTimeRefreshed() {
            mMouseSyncTimeNeedsFresh = false;
        }

        // Reports the base class connection state to the direct-control side.
        public boolean isPhoneConnected() {
            return isConnected();
        }
    };

    public RemoteGuestureReceiver(TvMainActivity tv_main, ContentViewProxy content_view_proxy,
                                  BrowserNavigationDelegate browser_navigation) {
        // Registers with the socket layer under the fixed pair id, using the real activity as the
        // context.
        super(tv_main.getActualActivity(), mSocketPairId);
        mTvMain = tv_main;
        mContext = tv_main.getActualActivity();
        mContentViewProxy = content_view_proxy;
        mBrowserNavigationDelegate = browser_navigation;
        // If a content view already exists at construction, work can start at once; otherwise
        // onContentViewChange enables it later.
        if (mContentViewProxy.getContentView() !=  null) {
            mShellReadyToWork = true;
        }
        DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create(mContext);
        mScreenWidth = device_display_info.getDisplayWidth();
        mScreenHeight = device_display_info.getDisplayHeight();
        mDpiScale = device_display_info.getDIPScale();
        // For example, a DIP scale of 4.0 gives 2.0 here.
        mDpiScaleSqrt = Math.sqrt(mDpiScale);
        mMainThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                }
            }
        };

        if (mContentViewProxy == null) {
            Log.e(TAG, "RemoteGuestureReceiver(): mContentViewProxy is null");
        }
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    /**
     * Closes every open gesture. This keeps the page from being left mid-scroll, with a pointer
     * shown, a fling running, a scale open, a key held down or a drag active.
     */
    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        endScrollIfNecessary();
        offMouseIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        upKeyPressIfNeccessary();
        endDragIfNecessary();
    }

    @Override
    protected void onMessage(String host_msg) {
        // Messages are dropped, not queued, while locked.
        if (mRemoteInputLocked) {
            Log.i(TAG, "onMessage(): remote input locked");
        } else {
            ParseAndSendGuesture(host_msg);
            Log.i(TAG,"get socket message="+host_msg);
        }
    }

    public RemoteGuestureDReceiver.DirectControlClient getDirectControlClient() {
        return mDirectControlClient;
    }

    /**
     * Posted by the mouse timeout thread so that offTheMouse runs on the main thread. SendMouseOn
     * removes any pending copy so that an old hide does not end a new session.
     */
    private Runnable mOffTheMouseTask = new Runnable() {
        @Override
        public void run() {
            offTheMouse();
        }
    };

    /**
     * After startRemoteIme, ImeReceiverPin sends IME text and editor actions here, and they are
     * forwarded to the gesture receiver. They are dropped when no receiver exists.
     */
    private ImeReceiverPin.ImeActionReceiver mWebCoreImeActionReceiver =
            new ImeReceiverPin.ImeActionReceiver() {

        public void sendImeTextEvent(String ime_text, int start_index, int to_del_cnt) {
            if (contentViewController() != null) {
                contentViewController().sendRemoteImeText(ime_text, start_index, to_del_cnt);
            }
        }

        public void sendImePerformAction(int action_code) {
            if (contentViewController() != null) {
                contentViewController().sendRemoteImeEditorAction(action_code);
            }
        }
    };


    @Override
    public void onContentViewChange(ContentViewCore new_content_view_core) {
        mContentViewController = null;
        mShellReadyToWork = false;

        endScrollIfNecessary();
        offMouseIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        upKeyPressIfNeccessary();
        stopRemoteIme();
        endDragIfNecessary();
        // Work resumes only if a new core was supplied; a null core leaves scripts disabled.
        if (new_content_view_core != null) {
            mShellReadyToWork = true;
        }
    }

    @JavascriptInterface
    public void reportUrlChange(String notify_text, String target_url) {
    }

    /**
     * Reports the page scroll position to the phone. For example, x 0 and y 480 send
     * SCROLL_EVENT:{"x":0,"y":480}.
     */
    @JavascriptInterface
    public void reportScrollEvent(int x,  int y) {
        SendMsg("SCROLL_EVENT:{" + "\"x\":" + x + ",\"y\":" + y + "}");
    }

    /**
     * Receives the horizontal part of a pointer move that ran past a screen edge.
     */
    public interface OnRemoteGestureListener {
        public void OnFlipPage(int x,  int y);
    }

    public void setOnRemoteGestureListener(OnRemoteGestureListener listener) {
        mListener = listener;
    }

    public void SetMousePointer(Pointer mouse_pointer) {
        mMousePointer = mouse_pointer;
    }

    /**
     * Sends the text to the connected phone through the base class.
     */
    public void SendMsg(String hotmsg) {
        sendMessageToSender(hotmsg);
    }

    /**
     * Starts the remote IME with the current text and routes its output to
     * mWebCoreImeActionReceiver. It does nothing when ImeReceiverPin gives no instance.
     */
    @JavascriptInterface
    public void startRemoteIme(String origin_string) {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
        if (ime_receiver_pin != null) {
            ime_receiver_pin.startRemoteIme(origin_string, mWebCoreImeActionReceiver);
        }
    }

    public void stopRemoteIme() {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
        if (ime_receiver_pin != null) {
            ime_receiver_pin.stopRemoteIme();
        }
    }

    @JavascriptInterface
    public boolean IsRemoteImeWorking() {
        ImeReceiverPin pin = ImeReceiverPin.getInstance(mContext);
        if (pin != null) {
            return pin.isRemoteImeWorking();
        } else {
            return false;
        }
    }

    /**
     * Uses the same dispatch as onMessage but skips the remote-input lock.
     */
    public void deliverRemoteControlInfo(String controlInfo) {
        ParseAndSendGuesture(controlInfo);
    }

    /**
     * Closes only an open scroll; flings, scales and the mouse are left as they are.
     */
    public void deliverRemoteControllBreak() {
        endScrollIfNecessary();
    }

    @JavascriptInterface
    public void setLastClickFromFromKeyboard() {
        mLastClickFromPhone = false;
    }

    public void setLastClickFromFromPhone() {
        mLastClickFromPhone = true;
    }

    @JavascriptInterface
    public boolean isLastClickFromPhone() {
        return mLastClickFromPhone;
    }

    @JavascriptInterface
    public void LockRemoteInput() {
        mRemoteInputLocked = true;
    }

    @JavascriptInterface
    public void UnlockRemoteInput() {
        mRemoteInputLocked = false;
    }

    /**
     * On-screen pointer. moveTo and getPointerX/getPointerY use screen pixels, which include the
     * top bar. clickOnPosition receives the message's vp and hp values unchanged.
     */
    public interface Pointer {
        public void onClick();
        public void onDragStart();
        public void onDragEnd();
        public void onDrag();
        public void moveTo(int x, int y);
        public void showing();
        public void hiding();
        public int getPointerX();
        public int getPointerY();
        public void clickOnPosition(double vp, double hp);
    }

    /**
     * Dispatches on the "type" field. Invalid JSON or a missing type is logged and the message
     * dropped. IME types are logged and ignored, and an unknown type is only logged.
     */
    private void ParseAndSendGuesture(String msg) {
        try {
            JSONObject guesture_json_obj = new JSONObject(msg);
            String type_str = guesture_json_obj.getString("type");
            if (type_str.equals("SCROLL_START")) {
                SendScrollStart(guesture_json_obj);
            } else if (type_str.equals("SCROLL_BY")) {
                SendScrollBy(guesture_json_obj);
            } else if (type_str.equals("SCROLL_END")) {
                SendScrollEnd(guesture_json_obj);
            } else if (type_str.equals("MOUSE_ON")) {
                SendMouseOn(guesture_json_obj);
            } else if (type_str.equals("MOUSE_OFF")) {
                SendMouseOff(guesture_json_obj);
            } else if (type_str.equals("MOUSE_MOVE")) {
                SendMouseMove(guesture_json_obj);
            } else if (type_str.equals("MOUSE_CLICK")) {
                SendMouseClick(guesture_json_obj);
            } else if (type_str.equals("FLING_START")) {
                SendFlingStart(guesture_json_obj);
            } else if (type_str.equals("TOUCH_DOWN")) {
                OnTouchDown(guesture_json_obj);
            } else if (type_str.equals("SCALE_START")) {
                OnScaleStart(guesture_json_obj);
            } else if (type_str.equals("SCALE_BY")) {
                OnScaleBy(guesture_json_obj);
            } else if (type_str.equals("SCALE_END")) {
                OnScaleEnd(guesture_json_obj);
            } else if (type_str.equals("REVERT_ALL_SCALE")) {
                OnRevertAllScale();
            } else if (type_str.equals("STOP_LOADING")) {
                OnPageStopLoading();
            } else if (type_str.equals("PAGE_HISTORY_OP")) {
                OnPageHistoryOperation(guesture_json_obj);
            } else if (type_str.equals("REFRESH_PAGE")) {
                OnPageRefresh();
            } else if (type_str.equals("HOME_PAGE")) {
                onHomePage();
            } else if (type_str.equals("EXIT_BROWSER")) {
                exitBrowser();
            } else if (type_str.equals("LOAD_URL")) {
                loadUrl(guesture_json_obj);
            } else if (type_str.equals("COLLECT")) {
                onCollectWebSite();
            } else if (type_str.equals("SHOW_MENU")) {
                onShowMenu();
            }else if (type_str.equals("RESET_TO_PAGE_CONTROL")) {
                resetToNormalPageControl();
            } else if (type_str.equals("CLICK_ON_POSITION")) {
                SendClickOnPosition(guesture_json_obj);
            } else if (type_str.equals("SIMULATE_KEY_EVENT")) {
                SendSimulateKeyEvent(guesture_json_obj);
            } else if (type_str.equals("IME_TEXT_EVENT") || type_str.equals("IME_ACTION") ||
                       type_str.equals("IME_CLOSE")) {
                Log.i(TAG, "ParseAndSendGuesture got expired command str=" + type_str);
            } else if (type_str.equals("DRAG_START")) {
                SendDragStart();
            } else if (type_str.equals("DRAG_END")) {
                SendDragEnd();
            } else if  (type_str.equals("MOVE_TO_POS")) {
                SendMoveToPosition(guesture_json_obj);
            } else {
                Log.e(TAG, "ParseAndSendGuesture Unknow type=" + type_str);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error ParseAndSendGuesture");
        }
    }

    /**
     * A new touch stops any running fling.
     */
    private void OnTouchDown(JSONObject guesture_json_obj) {
        endFlingIfNecessary();
    }

    /**
     * Acts only on the first MOUSE_ON; repeats while the mouse is on do nothing. It shows the
     * pointer, tells the page script, stamps the activity time and starts a new timeout thread.
     */
    private void SendMouseOn(JSONObject guesture_json_obj) {
        if (!mIsMouseOn) {
            mIsMouseOn = true;
            mMouseSyncTimeNeedsFresh = true;
            evaluateJavaScript("AppContextReciever.onMouseStatusChange(\"on\");");
            mMousePointer.showing();
            mMainThreadHandler.removeCallbacks(mOffTheMouseTask);
            mMouseActiveTime = System.currentTimeMillis();
            // Bumping the token makes any earlier timeout thread exit at its next check.
            mMouseCheckingThreadToken++;
            final int  check_thread_token = mMouseCheckingThreadToken;
            // Hide the pointer after 5 seconds without mouse activity, unless a newer
            // checking thread has taken over.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once a second. With no further activity, the hide is posted between 5
                    // and about 6 seconds after the last mouse activity.
                    while (System.currentTimeMillis() - mMouseActiveTime < 5 * 1000) {
                        if (check_thread_token != mMouseCheckingThreadToken) return;
                        SystemClock.sleep(1 * 1000);
                    }
                    mMainThreadHandler.post(mOffTheMouseTask);
                }
            }).start();
        }
    }

    /**
     * Ignored when the mouse is already off.
     */
    private void SendMouseOff(JSONObject guesture_json_obj) {
        if (mIsMouseOn) {
            offTheMouse();
        }
    }

    /**
     * Network path: it starts from the current pointer position and passes pointer_move_processed
     * as false, so MouseMoveTo also moves the pointer. A missing dx, dy or timeMs is logged and
     * the move dropped.
     */
    private void SendMouseMove(JSONObject guesture_json_obj) {
        if (mIsMouseOn) {
            try {
                MouseMouseUiThread(mMousePointer.getPointerX(), mMousePointer.getPointerY(),
                               guesture_json_obj.getInt("dx"), guesture_json_obj.getInt("dy"),
                               guesture_json_obj.getLong("timeMs"), false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error SendMouseMove");
            }
        }
    }

    /**
     * Marks the click as coming from the phone before clicking, so the page can read it through
     * isLastClickFromPhone.
     */
    private void SendMouseClick(JSONObject guesture_json_obj) {
        if (mIsMouseOn) {
            setLastClickFromFromPhone();
            mMousePointer.onClick();
        }
    }

    /**
     * Cancels a running fling first, tells the page script to scroll its active frame in direction
     * 1, and anchors the scroll at the screen centre.
     */
    private void SendScrollStart(JSONObject guesture_json_obj) {
        mIsScrolling = true;
        endFlingIfNecessary();
        evaluateJavaScript("AppContextReciever.scrollActiveFrame(1);");
        mScrollX = mScreenWidth / 2;
        mScrollY = mScreenHeight / 2;
        if (contentViewController() != null) {
            contentViewController().beginScroll();
        }
    }

    private void SendScrollBy(JSONObject guesture_json_obj) {
        try {
            Log.i(TAG, "scale factor=" + mContentViewProxy.getScale());
            // Scales deltas by the DIP scale and the page scale, divided by 100. For example, dx
            // 50 with DIP scale 2 and page scale 1.5 gives 1.5 pixels.
            float dx = (float)(mDpiScale * guesture_json_obj.getDouble("dx") *
                                          mContentViewProxy.getScale() / 100);
            float dy = (float)(mDpiScale * guesture_json_obj.getDouble("dy") *
                                          mContentViewProxy.getScale() / 100);
            if (contentViewController() != null) {
                contentViewController().scrollBy(System.currentTimeMillis(), mScrollX, mScrollY,
                                                                        dx, dy);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollBy");
        }
    }

    /**
     * The flag is cleared in every case, but endScroll is not sent while a fling is marked active.
     */
    private void SendScrollEnd(JSONObject guesture_json_obj) {
        mIsScrolling = false;
        try {
            if (!mIsFlying && contentViewController() != null) {
                contentViewController().endScroll(guesture_json_obj.getLong("timeMs"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollEnd");
        }
    }

    private void SendFlingStart(JSONObject guesture_json_obj) {
        try {
            // Scales velocity by the square root of the DIP scale and of the page scale, then
            // truncates to int. For example, vx 1000 with DIP scale 4 and page scale 1 gives 2000.
            int vx = (int)(guesture_json_obj.getDouble("vx") * mDpiScaleSqrt *
                               Math.sqrt(mContentViewProxy.getScale()));
            int vy = (int)(guesture_json_obj.getDouble("vy") * mDpiScaleSqrt *
                               Math.sqrt(mContentViewProxy.getScale()));
            if (contentViewController() != null) {
                contentViewController().flingBy(guesture_json_obj.getLong("timeMs"),
                                        (int)mScrollX, (int)mScrollY, vx, vy);
            }
            // Set even when no receiver exists. It stays true until SendFlingCancel clears it.
            mIsFlying = true;
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendFlingStart");
        }
    }

    private void SendFlingCancel() {
        if (contentViewController() != null) {
            contentViewController().cancelFling(
                System.currentTimeMillis());
        }
        mIsFlying = false;
    }

    /**
     * mIsScale lets a disconnect or reset close the scale through endScaleIfNeccessary.
     */
    private void OnScaleStart(JSONObject guesture_json_obj) {
        mIsScale = true;
        if (contentViewController() != null) {
            contentViewController().beginScale();
        }
    }

    private void OnScaleEnd(JSONObject guesture_json_obj) {
        mIsScale = false;
        try {
            if (contentViewController() != null) {
                contentViewController().endScale(
                    guesture_json_obj.getLong("timeMs"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    /**
     * The focus is in the phone's given coordinates and the factor is passed unchanged.
     */
    private void OnScaleBy(JSONObject guesture_json_obj) {
        try {
            if (contentViewController() != null) {
                contentViewController().scaleBy(guesture_json_obj.getLong("timeMs"),
                                        guesture_json_obj.getInt("focusX"),
                                        guesture_json_obj.getInt("focusY"),
                                        (float)guesture_json_obj.getDouble("scaleFactor"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    /**
     * Runs a complete scale gesture in one call: it requests a factor of 0.01 around point (0,0)
     * between beginScale and endScale.
     */
    private void OnRevertAllScale() {
        ContentViewCore.CustomGuestureReceiver controller = contentViewController();
        if (controller != null) {
            controller.beginScale();
            controller.scaleBy(System.currentTimeMillis(), 0, 0, 0.01f);
            controller.endScale(System.currentTimeMillis());
        }
    }

    private void OnPageStopLoading() {
        mContentViewProxy.stopLoading();
    }

    /**
     * A missing operation becomes " ", which matches no branch, so nothing happens. Back and
     * forward run only when the delegate says they are possible.
     */
    private void OnPageHistoryOperation(JSONObject guesture_json_obj) {
        String op;
        try {
            op = guesture_json_obj.getString("operation");
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error OnPageHistoryOperation");
            op = " ";
        }
        if (op.equals("back")) {
            if (mBrowserNavigationDelegate.navCanGoBack()) {
                mBrowserNavigationDelegate.navGoBack();
            }
        }
        else if(op.equals("forward")) {
            if (mBrowserNavigationDelegate.navCanGoForward()) {
                mBrowserNavigationDelegate.navGoForward();
            }
        }
        else if (op.equals("clear")){
            mContentViewProxy.clearHistory();
        }
    }

    private void OnPageRefresh() {
        evaluateJavaScript("AppContextReciever.getWebPageCast().refreshPage_java();");
    }

    private void onHomePage() {
        mBrowserNavigationDelegate.navBackToHomeMainPage();
    }

    private void exitBrowser() {
        mTvMain.prepareToExit();
    }

    /**
     * A URL ending in ".apk" goes to the page script as a JSON-quoted string. Any other text
     * containing a dot is opened as an address. Text without a dot is appended to a fixed search
     * URL, so "news" becomes a search. A missing url becomes " ", which also becomes a search.
     */
    private void loadUrl(JSONObject guesture_json_obj) {
        String url;
        try {
            url = guesture_json_obj.getString("url");
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error loadUrl");
            url = " ";
        }
        if(url.matches(".+\\.apk$")){
            evaluateJavaScript("AppContextReciever.getWebPageCast().loadUrl_java(" + JSONObject.quote(url) + ");");
        } else {
            if (url.contains(".")) {
                mBrowserNavigationDelegate.navToNewUrl(url);
            } else {
                url = "www.baidu.com/s?wd=" + url;
                mBrowserNavigationDelegate.navToNewUrl(url);
            }
        }
    }

    private void onCollectWebSite() {
        evaluateJavaScript("AppContextReciever.getWebPageCast().collectCurrentWebSite_java();");
    }

    private void onShowMenu() {
        Log.d(TAG, "dbg: show menu on TV triggered by phone");
        evaluateJavaScript("AppContextReciever.getWebPageCast().showMenu_java();");
    }

    /**
     * Converts the pointer into page coordinates by subtracting the top bar height, then clamps
     * the target to the screen. Any overflow scrolls the page. For example, with top 60, height
     * 1080, pointer y 1070 and dy 30: OriginY is 1010, target 1040 is clamped to 1020, and
     * scroll_dy is 20.
     */
    private void MouseMouseUiThread(int pointer_x, int pointer_y, int dx, int dy, long tims_ms,
                                    boolean pointer_move_processed) {
        final int top_bar_height_px = mContentViewProxy.coreGetWebPageBounds().top;;
        // Each move pushes back the mouse timeout.
        mMouseActiveTime = System.currentTimeMillis();
        final int OriginX = pointer_x;
        final int OriginY = pointer_y - top_bar_height_px;

        int target_x = OriginX + dx;
        int target_y = OriginY + dy;
        final int org_target_x = target_x;
        final int org_target_y = target_y;
        if (target_x < 0) {
            target_x = 0;
        }
        if (target_x > mScreenWidth) {
            target_x = mScreenWidth;
        }
        // The page-coordinate range -top..height-top is the whole screen, 0..height, in screen
        // coordinates.
        if (target_y < -top_bar_height_px) {
            target_y = -top_bar_height_px;
        }
        if (target_y > mScreenHeight - top_bar_height_px) {
            target_y = mScreenHeight - top_bar_height_px;
        }

        // Whatever part of the move was cut off at a screen edge scrolls the page instead.
        int scroll_dx = org_target_x - target_x;
        int scroll_dy = org_target_y - target_y;
        // When a move fits on screen, any scroll that an earlier overflow started is ended.
        if (scroll_dx == 0 && scroll_dy == 0 ) {
            endScrollIfNecessary();
        } else {
            if (scroll_dx != 0 && mListener != null) {
                mListener.OnFlipPage(scroll_dx, 0);
            }
            // The first overflow starts a scroll anchored at the pointer x and mid-screen height.
            // The script direction is 1 for a downward overflow and -1 otherwise, including a
            // purely horizontal one.
            if (!mIsScrolling) {
                mIsScrolling = true;
                mScrollX = OriginX ;
                mScrollY = mScreenHeight / 2;
                if (scroll_dy > 0) {
                    evaluateJavaScript("AppContextReciever.scrollActiveFrame(1);");
                } else {
                    evaluateJavaScript("AppContextReciever.scrollActiveFrame(-1);");
                }
                if (contentViewController() != null) {
                    contentViewController().beginScroll();
                }
            }
            if (contentViewController() != null) {
                contentViewController().scrollBy(System.currentTimeMillis(), mScrollX, mScrollY,
                                                 scroll_dx, scroll_dy);
            }
        }

        // Send the move in two steps, the last one being a single pixel.
        if (dx != 0) {
            // The two steps add up to the full move. For example, dx 10 and dy 3 send (9,3) then
            // (1,0). When dx is 0, dy is split instead, so a zero move sends (0,-1) then (0,1).
            // Both steps carry the same clamped target.
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y,
                        dx-1, dy, pointer_move_processed);
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y,
                        1, 0, pointer_move_processed);
        } else {
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y,
                        dx, dy-1, pointer_move_processed);
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y,
                        0, 1, pointer_move_processed);
        }
        // During a drag, every move also notifies the pointer.
        if (mIsDragStart) {
           mMousePointer.onDrag();
        }
    }

    /**
     * When the pointer has not been moved yet, it is placed at the page target plus the top bar
     * height, which gives screen coordinates. The receiver then gets the move in page coordinates.
     */
    private void MouseMoveTo(Long time_ms, int target_x, int target_y, int dx, int dy,
                             boolean pointer_move_processed) {
        Log.i(TAG, "MouseMoveTo() tx=" + target_x + " ty=" + target_y +
                   " dx=" + dx + " dy=" + dy);
        if (!pointer_move_processed) {
            int top_bar_height_px = mContentViewProxy.coreGetWebPageBounds().top;;
            mMousePointer.moveTo(target_x, target_y + top_bar_height_px );
        }
        Log.i(TAG, "MouseMoveTo(): pointer finished");
        if (contentViewController() != null) {
            contentViewController().moveMouse(time_ms, target_x, target_y, dx, dy);
        }
        Log.i(TAG, "MouseMoveTo(): done");
    }

    /**
     * The token bump stops any waiting timeout thread. This runs both for explicit MOUSE_OFF and
     * for the timeout hide.
     */
    private void offTheMouse() {
        mIsMouseOn = false;
        mMouseCheckingThreadToken++;
        evaluateJavaScript("AppContextReciever.onMouseStatusChange(\"off\");");
        mMousePointer.hiding();
    }


    /**
     * Unlike onDisconnect, this leaves the mouse on and sends no key-up.
     */
    private void resetToNormalPageControl() {
        endScrollIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        stopRemoteIme();
        endDragIfNecessary();
    }

    private void endFlingIfNecessary() {
        if (mIsFlying) {
            SendFlingCancel();
        }
    }

    /**
     * The flag is cleared even when no receiver is available.
     */
    private void endScrollIfNecessary() {
        if (mIsScrolling && contentViewController() != null) {
            contentViewController().endScroll(System.currentTimeMillis());
        }
        mIsScrolling = false;
    }

    private void offMouseIfNecessary() {
        if (mIsMouseOn) {
            offTheMouse();
        }
    }

    /**
     * The flag is cleared even when endScale cannot be sent.
     */
    private void endScaleIfNeccessary() {
        if (mIsScale) {
            mIsScale = false;
            if (mShellReadyToWork && contentViewController() != null) {
                contentViewController().endScale(System.currentTimeMillis());
            }
        }
    }


    private void SendClickOnPosition(JSONObject guesture_json_obj) {
        try {
            // vp and hp arrive as strings and are parsed to doubles.
            double vp = Double.parseDouble(guesture_json_obj.getString("vp"));
            double hp = Double.parseDouble(guesture_json_obj.getString("hp"));
            mMousePointer.clickOnPosition(vp, hp);
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error loadUrl");
        }
    }

    /**
     * Needs the KeyboardDispatcher from mTvMain. An "Action" of "down" gives ACTION_DOWN, and any
     * other value gives ACTION_UP.
     */
    private void SendSimulateKeyEvent(JSONObject guesture_json_obj) {
        if (mTvMain.quickGet(KeyboardDispatcher.class) == null) {
            Log.e(TAG, "SendSimulateKeyEvent(): delegate is null");
        } else {
            try {
                int Keycode_before = guesture_json_obj.getInt("keyCode");
                int action = 0;
                if (guesture_json_obj.getString("Action").equals("down"))
                    action = KeyEvent.ACTION_DOWN;
                else
                    action = KeyEvent.ACTION_UP;

                int Keycode_later = Keycode_before;
                Log.i(TAG, " Keycode_before = "+Keycode_before);
                // Key code 999 is remapped by the phone's device name: ENTER if the name contains
                // the fixed string, otherwise DPAD_CENTER. Other codes pass through unchanged.
                if(Keycode_before == 999)//adapte xiaomi
                {
                    SeldaNixTvBridgeClient toastClient = mTvMain.quickGet(SeldaNixTvBridgeClient.class);
                    String PhoneName = toastClient.getPhoneDevName();
                    if((PhoneName.toLowerCase()).contains("xiaomi"))
                        Keycode_later = KeyEvent.KEYCODE_ENTER;
                    else
                        Keycode_later = KeyEvent.KEYCODE_DPAD_CENTER;
                }
                Log.i(TAG, " Keycode_later = "+Keycode_later + " action="+action);

                // Recorded so that a disconnect can release a key left down.
                mLastKeyAction = action;
                mLastKeycode = Keycode_later;

                KeyEvent keyevent = new KeyEvent(action, Keycode_later);

                mTvMain.quickGet(KeyboardDispatcher.class).simulateKeyEvent(keyevent);
            }
            catch (JSONException e) {
                Log.e(TAG, "SendSimulateKeyEvent() JSON error");
            }
        }
    }

    /**
     * Sends a key-up for the last key only when the last simulated action was not an up.
     */
    private void upKeyPressIfNeccessary() {
        if (mTvMain.quickGet(KeyboardDispatcher.class) == null) {
            Log.e(TAG, "SendSimulateKeyEvent(): delegate is null");
        } else {
            if (mLastKeyAction != KeyEvent.ACTION_UP) {
                KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_UP, mLastKeycode);
                mTvMain.quickGet(KeyboardDispatcher.class).simulateKeyEvent(keyevent);
            }
        }
    }


    /**
     * Scripts are dropped without notice while no content view exists.
     */
    private void evaluateJavaScript(String js_cmd_line) {
        if(mShellReadyToWork) {
            mContentViewProxy.evaluateJavaScript(js_cmd_line);
        }
    }

    /**
     * Repeated drag starts are ignored. SendDragEnd notifies the pointer every time, even with no
     * drag open.
     */
    private void SendDragStart() {
        if (!mIsDragStart) {
            mIsDragStart = true;
            mMousePointer.onDragStart();
        }
    }

    private void SendDragEnd() {
        mIsDragStart = false;
        mMousePointer.onDragEnd();
    }

    private void endDragIfNecessary() {
        if (mIsDragStart) {
            SendDragEnd();
        }
    }

    /**
     * vp is the vertical fraction and hp the horizontal one. For example, vp 0.5 and hp 0.25 on
     * 1920x1080 move the pointer to (480, 540). Only the pointer moves; the page gets no mouse
     * event.
     */
    private void SendMoveToPosition(JSONObject guesture_json_obj) {
        try {
            double d_y = Double.parseDouble(guesture_json_obj.getString("vp"));
            double d_x = Double.parseDouble(guesture_json_obj.getString("hp"));
            mMousePointer.moveTo((int)(mScreenWidth * d_x), (int)(mScreenHeight * d_y));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendMoveToPosition");
        } catch (Exception e) {
            Log.e(TAG, "other exception");
        }
    }

    /**
     * Fetched lazily from the proxy's current core and cached. It returns null while no core
     * exists, so every caller checks for null.
     */
    private ContentViewCore.CustomGuestureReceiver contentViewController() {
        if (mContentViewController == null && mContentViewProxy.getContentViewCore() != null) {
            mContentViewController =  mContentViewProxy.getContentViewCore()
                                     .getCustomGuestureReceiver();
        }
        return mContentViewController;
    }

    public interface KeyboardDeleate {
        public void simulateKeyEvent(KeyEvent keyevent);
        public void shutdownEvent();
        public String getDevicesString();
    }
}
