package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.chromium.caster_receiver_apk.TvAppHarness.key;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.TvAppHarness;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String APP_ID = "com.example.webapp";

    private TvMainActivity mActivity;

    /** What the page was told of its payments. */
    private List<String> payResults() {
        List<String> results = new ArrayList<String>();
        for (String script : mActivity.getActiveShell().getContentViewCore().getEvaluatedScripts()) {
            if (script.startsWith("iframe_page_cast_.contentWindow.payResult("))
                results.add(script.substring(script.indexOf('(') + 1, script.length() - 1));
        }
        return results;
    }

    /** The payer's answer, as it broadcasts it under the web app's id. */
    private void payerAnswers(boolean result, String paytoken_status) {
        Intent answer = new Intent(APP_ID);
        answer.putExtra("type", "recharge");
        answer.putExtra("result", result);
        answer.putExtra("paytoken_status", paytoken_status);
        answer.putExtra("errorcode", 0);
        answer.putExtra("errorcomment", "");
        mActivity.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void thePayersAnswerReachesThePageAndLeavingWithoutOneCancels() {
        mActivity = TvAppHarness.start();
        PaymentHelper payment = mActivity.getModule("UtilsHelper", PaymentHelper.class);
        payment.setThirdPartyAppID(APP_ID);
        payment.setPaymentCnyAmount("6");

        // the user leaves the payment page before the payer answers
        payment.setPayActivityFlag();
        back();
        assertEquals("['cancel']", payResults().toString());

        payment.setPayActivityFlag();
        payerAnswers(true, "3");
        assertEquals("['cancel', 'ok']", payResults().toString());
        // leaving after the answer cancels nothing
        back();
        payerAnswers(true, "2");
        payerAnswers(false, "1");
        assertEquals("['cancel', 'ok', 'expired', 'failed']", payResults().toString());
    }
}
