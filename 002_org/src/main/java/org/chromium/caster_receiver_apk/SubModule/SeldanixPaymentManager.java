package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Relays a recharge result, as SeldanixPaymentResultReceiver maps it from the payer's broadcast,
 * to the handler PaymentHelper set. It decides nothing about payment itself: the result is the
 * payer's. The instance PaymentHelper builds is the one getInstance() returns; the context is
 * not needed for relaying.
 */
public class SeldanixPaymentManager {
    private static final String TAG = "SeldanixPaymentManager";

    /** Message type of a recharge result, read as "type" by PaymentHelper's handler. */
    private static final int MSG_TYPE_RECHARGE_RESULT = 1;

    private static SeldanixPaymentManager sInstance = null;

    private Handler mMessageHandler = null;

    public SeldanixPaymentManager(Context ctx) {
        sInstance = this;
    }

    public static SeldanixPaymentManager getInstance() {
        return sInstance;
    }

    public void setMessageHandler(Handler handler) {
        mMessageHandler = handler;
    }

    /**
     * Posts a message of type 1 with the result (ok, failed, expired or close) and the payer's
     * error code and comment.
     */
    public void sendRechargeMessage(String result, String error_code, String error_comment) {
        Log.i(TAG, "sendRechargeMessage(): result=" + result + " errorcode=" + error_code);
        if (mMessageHandler == null) {
            Log.e(TAG, "sendRechargeMessage(): no message handler");
            return;
        }
        Bundle data = new Bundle();
        data.putInt("type", MSG_TYPE_RECHARGE_RESULT);
        data.putString("result", result);
        data.putString("errorcode", error_code);
        data.putString("errorcomment", error_comment);
        Message msg = mMessageHandler.obtainMessage();
        msg.setData(data);
        mMessageHandler.sendMessage(msg);
    }
}
