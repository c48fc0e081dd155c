/*
 * Starts or stops video playback in the content view when a sender asks. Each JSON message must
 * contain a numeric "cmd". For a play command, the whole message, not one of its fields, is
 * escaped and passed as a single-quoted string to parseAndPlayCastedVideo. A stop command calls
 * stopCastedVideo. Nothing is sent back to the sender.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteVideoCastReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteVideoCastReceiver";

    private Context mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    private static final String mSocketPairId = "RVC_";
    private Handler mMainThreadHandler = null;

    // Command ID
    static final String  COMMAND_ID         = "cmd";
    public static final int CMD_ID_PlayVideo        = 1;
    public static final int CMD_ID_StopVideo        = 2;

    public RemoteVideoCastReceiver(Context ctx, ContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        mContentViewProxy = content_view_proxy;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnected");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage:" + hot_msg);
        // Handle the message and send the reply
        parseAndSendVideoCastCmd(hot_msg);
    }

    // Escape backslashes and single quotes for a JS single-quoted string literal
    private static String escapeForJsString(String value) {
      if (value == null) {
        return null;
      }
      return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Tier2 methods
    private void parseAndSendVideoCastCmd(String hotMsg) {
      // Stays 0 if parsing fails. That matches no case, so a bad message is dropped after being
      // logged.
      int     cmd       = 0;

      try {
        JSONObject vc_json_obj = new JSONObject(hotMsg);

        cmd       = vc_json_obj.getInt("cmd");
      }
      catch (JSONException e) {
        Log.e(TAG, "JSON error");
      }

      switch (cmd) {
        case CMD_ID_PlayVideo:
           // The full JSON text is passed, so any extra fields in the message reach the page as
           // well.
           mContentViewProxy.evaluateJavaScript("parseAndPlayCastedVideo('" + escapeForJsString(hotMsg) +"');");
        break;

        case CMD_ID_StopVideo: 
          mContentViewProxy.evaluateJavaScript("stopCastedVideo();");
        break;
      }
    }
}
