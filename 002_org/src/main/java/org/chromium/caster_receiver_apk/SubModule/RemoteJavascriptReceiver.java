/*
 * Lets a connected sender run JavaScript expressions in the content view and get their results
 * back. Each incoming JSON message carries a queue id "qid" and an expression "exp". The
 * expression is escaped into a single-quoted literal, passed to the page's EvalRemoteCommand, and
 * bracketed by tracking calls. The page reports back through the two @JavascriptInterface methods.
 * Both reply to the sender as JSON with qid, retVal and a 1/0 success flag, which lets the sender
 * match each reply to its command.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteJavascriptReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteJavascriptReceiver";

    private Context mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    private boolean mSenderConnected = false;
    /**
     * Static so it can be passed to the super constructor, which runs before instance fields are
     * set.
     */
    private static final String mSocketPairId = "R_Js";

    public RemoteJavascriptReceiver(Context ctx, ContentViewProxy content_view_proxy) {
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
        // Notify sender
        sendMessageToSender("SampleReceiverPin test pin when connected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
        // Handle the message and send the reply
        parseAndSendJavascriptCommnad(hot_msg);
    }

    // Called from javascript
    @JavascriptInterface
    public void SendCommandReturnValue(int command_queue_id, String return_value) {
        Log.i(TAG, "SendCommandReturnValue(): qid=" + command_queue_id + " ret=" + return_value);
        try {
            JSONObject    js_cmd = new JSONObject();
            js_cmd.put("qid", command_queue_id);
            js_cmd.put("retVal", return_value);
            js_cmd.put("success", 1);
            sendMessageToSender(js_cmd.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "SendCommandReturnValue(): JSON error");
        }
    }

    @JavascriptInterface
    public void NotifyCommandFailedToRun(int command_queue_id) {
        Log.i(TAG, "NotifyCommandFailedToRun(): qid=" + command_queue_id);
        try {
            JSONObject    js_cmd = new JSONObject();
            js_cmd.put("qid", command_queue_id);
            js_cmd.put("retVal", "fail");
            js_cmd.put("success", 0);
            sendMessageToSender(js_cmd.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "NotifyCommandFailedToRun(): JSON error");
        }
    }

    // Tier2 methods
    private void parseAndSendJavascriptCommnad(String  hotMsg) {
      try {
        JSONObject js_cmd_obj = new JSONObject(hotMsg);
        // Both "qid" and "exp" are required; if either is missing, the exception is only logged
        // and the sender gets no reply.
        int cmd_qid = js_cmd_obj.getInt("qid");
        String cmd_exp = new String(js_cmd_obj.getString("exp"));

        if (mContentViewProxy.isContentViewValid()) {
            // Add command tracking
            mContentViewProxy.evaluateJavaScript("StartTrackEvalRemote(" + cmd_qid + ")");

            // Construct eval call
            StringBuilder  js_call = new StringBuilder();
            js_call.append("EvalRemoteCommand(");
            js_call.append(cmd_qid);
            js_call.append(",'");
            
            // Escape backslashes and single quotes for the JS string literal
            if (cmd_exp.indexOf('\\') >= 0) {
			  // Each backslash goes to a placeholder and then to two backslashes. This runs before
			  // quote escaping, so the backslashes added in front of quotes are not doubled again.
			  cmd_exp = cmd_exp.replaceAll("\\\\", "@56#")
							   .replaceAll("@56#", "\\\\\\\\");
            }
			if (cmd_exp.indexOf('\'') >= 0) {
			   // Each ' becomes \' so it cannot end the literal. For example, exp it's with qid 7
			   // becomes EvalRemoteCommand(7,'it\'s').
			   cmd_exp = cmd_exp.replaceAll("'", "\\\\'");
			}

            // Raw CR and LF would break a single-quoted JS literal, so they become the escape
            // sequences \r and \n.
            cmd_exp = cmd_exp.replace("\n", "\\n").replace("\r", "\\r");

            js_call.append(cmd_exp);
            js_call.append("')");

            mContentViewProxy.evaluateJavaScript(js_call.toString());

            // Add command tracking
            mContentViewProxy.evaluateJavaScript("FinishTrackEvalRemote();");
        }
        else {
            // Send failure
            JSONObject  js_cmd = new JSONObject();
            js_cmd.put("qid", cmd_qid);
            js_cmd.put("retVal", "fail");
            js_cmd.put("success", 0);
            sendMessageToSender(js_cmd.toString());
        }
      }
      catch (JSONException e) {
        Log.e(TAG, "JSON error");
      }
    }
}
