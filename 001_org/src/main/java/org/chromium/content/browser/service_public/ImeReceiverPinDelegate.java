/*
 * Lets a paired remote sender type into a local text target through the parent class's message
 * channel. startRemoteIme records reflected text and action handlers, sends "IME_SHOW/" with the
 * current text and shows the IME view. Incoming JSON messages reach parseImeEvent through
 * onMessage, which forwards text edits and actions to those handlers or closes the session.
 * startRemoteJavaIme plugs in the inner ImeActionReceiver, which applies edits straight to an
 * Editable and passes actions to a reflected callback. stopRemoteIme clears the handlers, sends
 * "IME_HIDE" unless the remote side closed first, hides the view and resets any Editable state; a
 * disconnect also ends the session.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImeReceiverPinDelegate extends CastLinkerReceiverGroupedPinDelegate {
    private static final String TAG = "ImeReceiverPinDelegate";
    /**
     * Base id passed to the parent constructor for this delegate's socket pair.
     */
    private static final String mSocketPairIdBase = "IM";

    public static int MAX_PAIR_COUNT = 8;

    private Context mContext = null;

    /**
     * Static, so a view control set through any instance is shared by all of them; while it is
     * null, showImeView falls back to a toast and hideImeView does nothing.
     */
    private static ImeViewControlProxy mImeViewControl = null;

    /**
     * Set by startRemoteIme and cleared by stopRemoteIme; text and action messages that arrive
     * while it is null are dropped with a warning.
     */
    private ImeActionReceiverProxy mImeActionReceiver = null;

    /**
     * True only between startRemoteJavaIme and the next stopRemoteIme; it tells stopRemoteIme to
     * also release mJavaImeEditable and mJavaImeCallback.
     */
    private boolean mIsJavaIme = false;

    /**
     * Guards the session: each start first stops an open session, and stopRemoteIme returns early
     * while this is false, so repeated stops are harmless.
     */
    private boolean mIsRemoteImeOpened = false;

    private Editable mJavaImeEditable = null;

    private JavaImeCallbackProxy mJavaImeCallback = null;

    public ImeReceiverPinDelegate(Context ctx) {
        super(ctx, mSocketPairIdBase);
        Log.i(TAG, "ImeReceiverPinDelegate(): created");
        mContext = ctx;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");

        // notify failed and close ime
        stopRemoteIme();
    }

    @Override
    protected void onMessage(String hotMsg) {
        parseImeEvent(hotMsg);
    }

    /**
     * The instance comes from MessengerClient and may be null, which isRemoteImeWorking checks
     * for.
     */
    public static ImeReceiverPinDelegate getInstance(Context ctx) {
        return MessengerClient.getImeReceiverPin(ctx);
    }

    /**
     * Pairs a target object with reflected methods; each call invokes a method with owner_ as the
     * receiver.
     */
    private class ImeActionReceiverProxy {
        public Object owner_;
        public Method sendImeTextEvent_;
        public Method sendImePerformAction_;

        public ImeActionReceiverProxy(Object owner, Method ime_text, Method ime_action) {
            sendImeTextEvent_ = ime_text;
            sendImePerformAction_ = ime_action;
            owner_ = owner;
        }
    }

    private class JavaImeCallbackProxy {
        public Object owner_;
        public Method onAction_;

        public JavaImeCallbackProxy(Object owner, Method on_action) {
            owner_ = owner;
            onAction_ = on_action;
        }
    }

    private class ImeViewControlProxy {
        public Object owner_;
        public Method showView_;
        public Method hideView_;
        public Method isShowing_;

        /**
         * The show and hide methods are later invoked on owner with no arguments.
         */
        public ImeViewControlProxy(Object owner, Method show, Method hide, Method is_showing) {
            showView_ = show;
            hideView_ = hide;
            isShowing_ = is_showing;

            owner_ = owner;
        }
    }

    public interface ImeActionReceiver {
        void sendImeTextEvent(String ime_text, int start_index, int to_del_cnt);

        void sendImePerformAction(int action_code);
    }

    public void setImeControlView(Object callback_owner, Method show, Method hide,
            Method is_showing) {
        mImeViewControl = new ImeViewControlProxy(callback_owner, show, hide, is_showing);
    }

    /**
     * Receiver for Editable sessions: startRemoteJavaIme looks up this interface's methods by
     * reflection and registers this object as their owner, so incoming events land here and edit
     * mJavaImeEditable directly.
     */
    private ImeActionReceiver mJavaImeActionReceiver = new ImeActionReceiver() {
        @Override
        public void sendImeTextEvent(String ime_text, int start_index, int to_del_cnt) {
            CharSequence ime_text_char = ime_text.subSequence(0, ime_text.length());
            int text_length = mJavaImeEditable.length();
            // Checked as to_del_cnt > text_length - start_index rather than start + to_del >
            // length, so a huge to_del cannot overflow; start_index is checked first, so the
            // subtraction is never negative. Example: with length 5, start 3 and to_del 3 are
            // rejected (3 > 2), while start 3 and to_del 2 replace the last two characters.
            if (start_index < 0 || to_del_cnt < 0 || start_index > text_length
                    || to_del_cnt > text_length - start_index) {
                Log.e(TAG, "sendImeTextEvent(): range out of bounds, start=" + start_index
                        + " to_del=" + to_del_cnt + " length=" + text_length);
                return;
            }
            // A to_del_cnt of 0 is a pure insertion at start_index.
            mJavaImeEditable.replace(start_index, start_index + to_del_cnt, ime_text_char);
        }

        @Override
        public void sendImePerformAction(int action_code) {
            if (mJavaImeCallback != null) {
                try {
                    // action_code is boxed to Integer for invoke; any failure, including an
                    // exception thrown inside the callback, is only logged.
                    mJavaImeCallback.onAction_.invoke(mJavaImeCallback.owner_, action_code);
                } catch (Exception e) {
                    Log.e(TAG, "sendImePerformAction(): invoke failed");
                }
            } else {
                Log.e(TAG, "SendJavaImePerformAction(): JavaImeCallback is null");
            }
        }
    };

    /**
     * Returns false when not connected or text_edit is null, and true once the session has been
     * handed to startRemoteIme.
     */
    public boolean startRemoteJavaIme(Editable text_edit, Object callback_owner, Method on_action) {
        boolean started = false;
        if (!isConnected()) {
            return started;
        }

        // Must run before the fields below are set: if startRemoteIme did the stop later, it would
        // null the new Editable and callback and clear mIsJavaIme.
        if (mIsRemoteImeOpened) {
            stopRemoteIme();
        }

        if (text_edit == null) {
            Log.e(TAG, "startRemoteJavaIme(): text edit is null");
        } else {
            mJavaImeEditable = text_edit;
            mJavaImeCallback = new JavaImeCallbackProxy(callback_owner, on_action);

            mIsJavaIme = true;

            Method send_ime_text_callback = null;
            Method send_ime_action_callback = null;
            try {
                // Methods taken from the interface dispatch to the anonymous receiver's overrides
                // when invoked on it.
                send_ime_text_callback = ImeReceiverPinDelegate.ImeActionReceiver.class
                        .getDeclaredMethod("sendImeTextEvent", String.class, int.class, int.class);
                send_ime_action_callback = ImeReceiverPinDelegate.ImeActionReceiver.class
                        .getDeclaredMethod("sendImePerformAction", int.class);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "startRemoteJavaIme(): NoSuchMethodException");
            }
            // The Editable's current text becomes the starting content sent to the remote side.
            startRemoteIme(text_edit.toString(), mJavaImeActionReceiver, send_ime_text_callback,
                    send_ime_action_callback);

            started = true;
        }

        return started;
    }

    public void startRemoteIme(String origin_string, Object callback_owner, Method ime_text,
            Method ime_action) {
        if (mIsRemoteImeOpened) {
            stopRemoteIme();
        }
        mImeActionReceiver = new ImeActionReceiverProxy(callback_owner, ime_text, ime_action);

        StringBuilder msg = new StringBuilder();
        // The message is "IME_SHOW/" followed by the text, or nothing after the slash when
        // origin_string is null; for example "hello" gives "IME_SHOW/hello".
        msg.append("IME_SHOW/");
        if (origin_string != null) {
            msg.append(origin_string);
        }

        Log.i(TAG, "DevDebug getTextURI=" + msg.toString());
        sendMessageToSender(msg.toString());

        showImeView();

        // Set last, after the message is sent and the view is shown.
        mIsRemoteImeOpened = true;
    }

    public void stopRemoteIme() {
        stopRemoteIme(false);
    }

    /**
     * close_from_phone is true when the remote side sent IME_CLOSE, so no IME_HIDE is echoed back
     * to it.
     */
    public void stopRemoteIme(boolean close_from_phone) {
        if (!mIsRemoteImeOpened) {
            Log.i(TAG, "stopRemoteIme(): already closed");
            return;
        }

        mImeActionReceiver = null;

        if (!close_from_phone) {
            sendMessageToSender("IME_HIDE");
        }

        hideImeView();

        if (mIsJavaIme) {
            mJavaImeEditable = null;
            mJavaImeCallback = null;

            mIsJavaIme = false;
        }

        mIsRemoteImeOpened = false;
    }

    /**
     * Returns false when no instance is available.
     */
    public static boolean isRemoteImeWorking(Context ctx) {
        boolean working = false;
        ImeReceiverPinDelegate instance = getInstance(ctx);
        if (instance != null) {
            working = instance.isRemoteImeWorking2();
        }
        return working;
    }

    private boolean isRemoteImeWorking2() {
        return mIsRemoteImeOpened;
    }

    /**
     * Expects a JSON object with a string "type"; invalid JSON or a missing type is logged and the
     * message dropped, and unknown types are only logged.
     */
    private void parseImeEvent(String hotMsg) {
        try {
            JSONObject guesture_json_obj = new JSONObject(hotMsg);
            String type_str = guesture_json_obj.getString("type");

            if (type_str.equals("IME_TEXT_EVENT")) {
                sendImeTextEvent(guesture_json_obj);
            } else if (type_str.equals("IME_ACTION")) {
                sendPerformAction(guesture_json_obj);
            } else if (type_str.equals("IME_CLOSE")) {
                stopRemoteIme(true);
            } else {
                Log.e(TAG, "ParseAndSendGuesture Unknow type=" + type_str);
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON error ParseAndSendGuesture");
        }
    }

    private void sendImeTextEvent(JSONObject guesture_json_obj) {
        try {
            // ime_text arrives URL-encoded as UTF-8, so "a%20b" and "a+b" both decode to "a b"; a
            // malformed escape such as "%G1" raises IllegalArgumentException, caught below.
            String changed_ime_text = URLDecoder.decode(guesture_json_obj.getString("ime_text"),
                    "UTF-8");
            int start_index = guesture_json_obj.getInt("start");
            int to_del_cnt = guesture_json_obj.getInt("to_del");

            // Edits that arrive with no open session are dropped.
            if (mImeActionReceiver != null) {
                try {
                    mImeActionReceiver.sendImeTextEvent_.invoke(mImeActionReceiver.owner_,
                            changed_ime_text, start_index, to_del_cnt);
                } catch (Exception e) {
                    // The full stack trace is logged, including any exception thrown inside the
                    // target method.
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw, true));
                    String str = sw.toString();
                    Log.e(TAG, "==========");
                    Log.e(TAG, str);
                    Log.e(TAG, "sendImeTextEvent(): invoke failed");
                }
            } else {
                Log.w(TAG, "sendImeTextEvent: IME is missing");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollEnd");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "JSON error URLDecoder.decode");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "sendImeTextEvent(): malformed escape in ime_text");
        }
    }

    private void sendPerformAction(JSONObject guesture_json_obj) {
        try {
            // A missing or non-numeric action_code ends up in the JSONException handler.
            int action_code = guesture_json_obj.getInt("action_code");
            if (mImeActionReceiver != null) {
                try {
                    mImeActionReceiver.sendImePerformAction_.invoke(mImeActionReceiver.owner_,
                            action_code);
                } catch (Exception e) {
                    Log.e(TAG, "sendPerformAction(): invoke failed");
                }
            } else {
                Log.w(TAG, "sendImeTextEvent: IME is missing");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendPerformAction");
        }
    }

    private void showImeView() {
        // Without a registered view control, a short toast is shown instead.
        if (mImeViewControl != null) {
            try {
                mImeViewControl.showView_.invoke(mImeViewControl.owner_);
            } catch (Exception e) {
                Log.e(TAG, "showImeView(): invoke failed");
            }
        } else {
            Toast.makeText(mContext, "快投手机端输入法已启动", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideImeView() {
        // Unlike showImeView, there is no fallback when no view control is set.
        if (mImeViewControl != null) {
            try {
                mImeViewControl.hideView_.invoke(mImeViewControl.owner_);
            } catch (Exception e) {
                Log.e(TAG, "hideImeView(): invoke failed");
            }
        }
    }

}
