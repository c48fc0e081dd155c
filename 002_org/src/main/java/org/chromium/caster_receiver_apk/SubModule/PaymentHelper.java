/*
 * Links a web app's payment flow to the payment manager. The page calls the JavaScript interface
 * methods to set the app ID, which also registers a broadcast receiver that uses that ID as its
 * action, the amount, and a pay-screen flag. Payment results arrive as messages on mHandler, which
 * records them, logs them and calls payResult in the page's iframe. processBackKey ends the pay
 * screen on back-key release and reports "cancel" when no result arrived.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.userlog.UserLog;

public class PaymentHelper {
    private static final String TAG = "PaymentHelper";

    //电视推流器支付广播接收类
    private SeldanixPaymentResultReceiver mPaymentResultReceiver;
    private SeldanixPaymentManager mPaymentManager = null;
    private TvMainActivity mTvMainActivity;
    private boolean mIsPayActivityExist = false;//是否是支付界面
    private String mPaymentCnyAmount = "";//支付金额
    private String mThirdPartyAppID = "";//第三方webapp ID
    /**
     * Last result taken from mHandler; empty means no usable result yet, and it is cleared
     * whenever the back key ends the pay screen.
     */
    private String mResult = "";

    public PaymentHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
        mPaymentManager = new SeldanixPaymentManager(mTvMainActivity.getActualActivity());
        // Field initialisers run before the constructor body, so mHandler is already set here.
        mPaymentManager.setMessageHandler(mHandler);
    }

    // for payment

    @JavascriptInterface
    public void setThirdPartyAppID(String appid) {
        mThirdPartyAppID = appid;
        // Registration is skipped when the ID is null or empty.
        registerSeldanixPaymentResultReceiver();//注册充值接收器
    }

    @JavascriptInterface
    public void setPaymentCnyAmount(String cny) {
        mPaymentCnyAmount = cny;
    }

    @JavascriptInterface
    public void setPayActivityFlag() {
        mIsPayActivityExist = true;
    }

    public void unregisterStatusReceiver() {
        unregisterSeldanixPaymentResultReceiver();//取消支付结果监听
    }

    /**
     * Consumes only the back-key release while the pay screen flag is set; the key press itself
     * and all other keys return false.
     */
    public boolean processBackKey(KeyEvent event) {
        boolean res = false;
        if(mIsPayActivityExist) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                mIsPayActivityExist = false;//电视充值界面消掉后，要复位mIsPayActivityExist
                Log.i(TAG, "dispatchKeyEvent(): exit payment activity! mResult = " + mResult);
                // Cancel is reported only when no result was recorded; after "ok", for example,
                // the back key just resets the state.
                if(mResult.equals("")) {
                    setPaymentResultToWebApp("cancel");
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_CANCEL_PAYMENT_THIRDPARTY_WEBAPP,true);
                }
                mResult = "";
                res = true;
            }
        }
        return res;
    }

    private void setPaymentResultToWebApp(String result) {
        // The result is placed inside single quotes as given.
        String call_js_func_cmd = "iframe_page_cast_" + ".contentWindow.payResult('" + result + "')";
        mTvMainActivity.quickGet( ContentViewProxy.class).evaluateJavaScript(call_js_func_cmd);
    }

    // for payment
    //充值结果接收器的注册与反注册
    private void registerSeldanixPaymentResultReceiver() {
        if (mThirdPartyAppID == null || mThirdPartyAppID.equals("")) {
            return;
        }
        mPaymentResultReceiver = new SeldanixPaymentResultReceiver();
        IntentFilter filter = new IntentFilter();
        // The web app ID is used directly as the intent action to listen for.
        filter.addAction(mThirdPartyAppID);
        mTvMainActivity.getActualActivity().registerReceiver(mPaymentResultReceiver, filter);
    }

    //反注册充值结果接收器
    private void unregisterSeldanixPaymentResultReceiver() {
        // Does nothing if no receiver was ever registered.
        if (mPaymentResultReceiver != null) {
            mTvMainActivity.getActualActivity().unregisterReceiver(mPaymentResultReceiver);
        }
    }

    //充值消息处理
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            data = msg.getData();
            // Only type 1 (a payment result) is acted on; other types are ignored.
            int type = data.getInt("type");
            switch (type) {
                case 1:
                    // 充值结果
                    String result = data.getString("result");
                    if (result.equals("ok")) {
                        mResult = "ok";
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_OK,true);
                    } else if (result.equals("failed")) {
                        mResult = "failed";
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_FAILED,true);
                    } else if (result.equals("expired")) {
                        mResult = "expired";
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_EXPIRED,true);
                    } else if (result.equals("close")) {
                        mResult = "close";
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_CLOSE,true);
                    } else {     //异常情况
                        // An unknown result is passed to the page as an empty string, and a later
                        // back key then reports "cancel".
                        mResult = "";
                    }

                    Log.i(TAG, "recharge result is " + result);
                    //把支付结果通过js函数告知第三方页面
                    setPaymentResultToWebApp(mResult);

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
}
