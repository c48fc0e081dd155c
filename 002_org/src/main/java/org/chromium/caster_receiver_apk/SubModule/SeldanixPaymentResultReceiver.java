/*
 * Handles payment result broadcasts. It reads the "type", "result" and "paytoken_status" extras
 * and reports recharge outcomes to the payment manager singleton as a status word plus an error
 * code and comment. A successful recharge result is mapped from its status string to ok, failed,
 * expired or close. Any failed recharge result is reported as failed. Balance query results are
 * only logged.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SeldanixPaymentResultReceiver extends BroadcastReceiver {
    private String TAG = "SeldanixPaymentReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "receiver the message, the action is: "+intent.getAction());
        Bundle bundle = intent.getExtras();
        // The type is compared without regard to case. Types other than recharge and query_balance
        // are ignored.
        String type = bundle.getString("type");
        if (type.equalsIgnoreCase("recharge")) {
            // A successful result can still carry a status the code does not list. In that case
            // nothing is sent to the manager.
            if (bundle.getBoolean("result")) {
                Log.v(TAG, "token status = "+bundle.getString("paytoken_status"));

                if (bundle.getString("paytoken_status").equals("3")) {   //充值成功
                    // The error code is read as an int and sent as text. Bundle.getInt returns 0
                    // when the key is missing, so a missing code is sent as "0".
                    SeldanixPaymentManager.getInstance().sendRechargeMessage("ok", String.valueOf(bundle.getInt("errorcode")), bundle.getString("errorcomment"));
                } else if (bundle.getString("paytoken_status").equals("5")) {    //充值失败
                    SeldanixPaymentManager.getInstance().sendRechargeMessage("failed", String.valueOf(bundle.getInt("errorcode")), bundle.getString("errorcomment"));
                } else if (bundle.getString("paytoken_status").equals("2")) {
                    // Status "2" is reported as "expired".
                    SeldanixPaymentManager.getInstance().sendRechargeMessage("expired", String.valueOf(bundle.getInt("errorcode")), bundle.getString("errorcomment"));
                } else if (bundle.getString("paytoken_status").equals("6")) {
                    // Status "6" is reported as "close".
                    SeldanixPaymentManager.getInstance().sendRechargeMessage("close", String.valueOf(bundle.getInt("errorcode")), bundle.getString("errorcomment"));
                }
            } else {
                Log.v(TAG, "the recharge result is failed!");
                // A false result is reported as "failed" whatever paytoken_status holds.
                SeldanixPaymentManager.getInstance().sendRechargeMessage("failed", String.valueOf(bundle.getInt("errorcode")), bundle.getString("errorcomment"));
            }


        } else if (type.equalsIgnoreCase("query_balance")) {

            // Query results are only logged and are never forwarded to the manager.
            if (bundle.getBoolean("result")) {
                Log.v(TAG, "the query balance result is succeed!");
            } else {
                Log.v(TAG, "the query balance result is failed!");
            }

        }
    }
}
