package org.chromium.caster_receiver_apk.SubModule;

/**
 * User-log codes of the third-party web app payment flow, passed by PaymentHelper as the detail
 * of UserLog.USER_ACTION_LAUNCH_PAYMENT.
 */
public class SeldanixPaymentConfig {
    public static final String USER_ACTION_CANCEL_PAYMENT_THIRDPARTY_WEBAPP = "cancel_payment_thirdparty_webapp";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_OK = "payment_thirdparty_webapp_recharge_ok";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_FAILED = "payment_thirdparty_webapp_recharge_failed";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_EXPIRED = "payment_thirdparty_webapp_recharge_expired";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_CLOSE = "payment_thirdparty_webapp_recharge_close";
}
