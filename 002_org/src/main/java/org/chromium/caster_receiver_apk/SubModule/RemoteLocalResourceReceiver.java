/*
 * Shows or hides sender-chosen image, video and audio resources by calling page functions in the
 * content view. Each JSON message holds a numeric "cmd" and a "url". Display commands pass the
 * escaped url as a single-quoted argument. Hide commands call a function with no arguments.
 * Nothing is sent back to the sender.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLocalResourceReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteLocalResourceReceiver";

    // Command ID
    static final String  COMMAND_ID         = "cmd";
    /**
     * Values of "cmd" matched by the switch. Each display id calls a page function that takes a
     * url, and each hide id calls one that takes no arguments.
     */
    public static final int CMD_ID_displayImage = 1;
    public static final int CMD_ID_displayVideo = 2;
    public static final int CMD_ID_hideImage    = 3;
    public static final int CMD_ID_hideVideo    = 4;
    public static final int CMD_ID_displayAudio = 5;
    public static final int CMD_ID_hideAudio    = 6;

    private Context mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    private static final String mSocketPairId = "L_R_";

    public RemoteLocalResourceReceiver(Context ctx, ContentViewProxy content_view_proxy) {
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
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
        // Handle the message and send the reply
        parseAndSendLocalResourceCmd(hot_msg);
    }

    // Escape backslashes and single quotes for a JS single-quoted string literal
    private static String escapeForJsString(String value) {
      // A null url stays null, so string concatenation in the caller turns it into the text null.
      if (value == null) {
        return null;
      }
      // Backslashes are replaced before quotes, so the backslash added for each quote is not
      // doubled. For example, a\b'c becomes a\\b\'c.
      return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Tier2 methods
    private void parseAndSendLocalResourceCmd(String hotMsg) {
      // Starts at 0, which matches no case. If the JSON or its "cmd" is bad, the switch does
      // nothing.
      int     cmd       = 0;
      String  url       = null;
      try {
        JSONObject lr_json_obj = new JSONObject(hotMsg);

        cmd       = lr_json_obj.getInt("cmd");
        // "cmd" is read before "url", so a message with a valid cmd and no url still reaches the
        // switch with url null. A hide command still works in that case.
        url       = lr_json_obj.getString("url");
      }
      catch (JSONException e) {
        Log.e(TAG, "JSON error");
      }
      
      String js_url = escapeForJsString(url);
      // Unknown cmd values fall through the switch and are ignored.
      switch (cmd) {
        case CMD_ID_displayImage:
           mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteImage('" + js_url + "');");
           
           break;
        case    CMD_ID_displayVideo:
        
           mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteVideo('" + js_url + "');");
        break;
        case    CMD_ID_hideImage: 
          mContentViewProxy.evaluateJavaScript("hideRemoteImage();");
        break;
        case    CMD_ID_hideVideo:
          mContentViewProxy.evaluateJavaScript("hideRemoteVideo();");
        break;
        case    CMD_ID_displayAudio:
        
           mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteAudio('" + js_url + "');");
        break;
        case    CMD_ID_hideAudio:
        
           mContentViewProxy.evaluateJavaScript("hideRemoteAudio();");
        break;
      }
    }
}
