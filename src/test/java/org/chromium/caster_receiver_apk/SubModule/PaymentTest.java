package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PaymentTest {
    private static final String APP_ID = "com.example.webapp";
    private static final String PAY_RESULT = "tab_home: iframe_page_cast_.contentWindow.payResult(";

    private TvAppHost mTv;

    /** What the page was told of its payments. */
    private static List<String> payResults() {
        List<String> results = new ArrayList<String>();
        for (String script : ContentViewCore.getScriptRecord()) {
            if (script.startsWith(PAY_RESULT))
                results.add(script.substring(PAY_RESULT.length(), script.length() - 1));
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
        mTv.activity.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePayersAnswerReachesThePageAndLeavingWithoutOneCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mTv = TvAppHost.launch(new ServiceHost(app), app, null);
        mTv.js("jPaymentHelper", "setThirdPartyAppID", APP_ID);
        mTv.js("jPaymentHelper", "setPaymentCnyAmount", "6");

        // the user leaves the payment page before the payer answers
        mTv.js("jPaymentHelper", "setPayActivityFlag");
        mTv.key(KeyEvent.KEYCODE_BACK);
        assertEquals("['cancel']", payResults().toString());

        mTv.js("jPaymentHelper", "setPayActivityFlag");
        payerAnswers(true, "3");
        assertEquals("['cancel', 'ok']", payResults().toString());
        // leaving after the answer cancels nothing, and neither BACK asked to exit
        mTv.key(KeyEvent.KEYCODE_BACK);
        assertNull(ShadowDialog.getLatestDialog());
        payerAnswers(true, "2");
        payerAnswers(false, "1");
        assertEquals("['cancel', 'ok', 'expired', 'failed']", payResults().toString());
    }
}
