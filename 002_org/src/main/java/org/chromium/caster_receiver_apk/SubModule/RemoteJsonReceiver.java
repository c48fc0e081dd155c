/*
 * Relays text between a connected sender and a page framed inside the content view. Incoming
 * messages are escaped into a single-quoted literal and passed to dispatchMessageFromMobile on the
 * iframe_page_cast_ frame's window. In the other direction, the page calls SendCommand and its
 * string goes to the sender unchanged. The message text is never parsed here.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;

public class RemoteJsonReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteJsonReceiver";

    private Context mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    /**
     * Static so the super constructor call can use it.
     */
    private static final String mSocketPairId = "RJsn";

    public RemoteJsonReceiver(Context ctx, ContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        mContentViewProxy = content_view_proxy;
        
        if (mContentViewProxy == null) {
            Log.e(TAG, "RemoteJavascriptReceiver(): content view proxy is null");
        }
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
        // Handle the message and send the reply
        parseAndDispatchCommand(hot_msg);
    }

    // Called from javascript
    @JavascriptInterface
    public void SendCommand(String cmd) {
        // Sent as given: nothing is escaped or checked on the way out.
        sendMessageToSender(cmd);
    }

    // Tier2 methods
    private void parseAndDispatchCommand(String  hotMsg) {
        // If the view is not valid, the message is dropped and no reply goes back to the sender.
        if (mContentViewProxy.isContentViewValid()) {

            // Construct eval call
            StringBuilder  js_call = new StringBuilder();

            String sanitized_hotMsg = hotMsg;
            // Backslashes are doubled first and quotes escaped second, so the backslash added
            // before each quote is not doubled. For example, {"a":"x'y"} is passed as
            // dispatchMessageFromMobile('{"a":"x\'y"}').
            if (sanitized_hotMsg.indexOf('\\') >= 0) {
              sanitized_hotMsg = sanitized_hotMsg.replaceAll("\\\\", "@56#").replaceAll("@56#", "\\\\\\\\");
            }
            if (sanitized_hotMsg.indexOf('\'') >= 0) {
               sanitized_hotMsg = sanitized_hotMsg.replaceAll("'", "\\\\'");
            }


            js_call.append("iframe_page_cast_.contentWindow.dispatchMessageFromMobile('");

            js_call.append(sanitized_hotMsg);
            js_call.append("')");

            mContentViewProxy.evaluateJavaScript(js_call.toString());
        }
    }
}
