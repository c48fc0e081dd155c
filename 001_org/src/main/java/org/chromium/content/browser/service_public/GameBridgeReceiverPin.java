/*
 * Acts as the receiver end of a grouped pin link under the fixed group id "GB" and reports the
 * content's state to the connected sender as JSON strings. Each message carries an event name, the
 * content id, the control page URL and config, and the current activity status.
 * notifyContentResume and notifyContentPaused update that status, and every later message carries
 * the latest value. A content_started event is sent on connect, page_change when the control page
 * is replaced, and content_resume on resume while connected.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBridgeReceiverPin extends CastLinkerReceiverGroupedPinDelegate
{
  static private final String TAG = "GameBridgeReceiverPin";

  /**
   * Passed to the parent constructor as the group pair id, and shared by every instance.
   */
  static private String mGroupPairId = "GB";

  private Context mContext = null;
  private String mContentId = null;
  SeldaNixTvBridge.ControlPageSetting mControlPageSetting = null;
  /**
   * Holds "resumed" or "paused" and starts as "resumed", so a content_started sent before any
   * pause reports resumed.
   */
  private String mActivityStatus = "resumed";

  public GameBridgeReceiverPin(Context ctx, String content_id, SeldaNixTvBridge.ControlPageSetting setting)
  {
    super(ctx, mGroupPairId);
    mContext = ctx;
    mContentId = content_id;
	mControlPageSetting = setting;
  }

  @Override
  protected void onConnected()
  {
    Log.i(TAG, "onConnected");
    // Announces the content as soon as the sender link is up, using the setting held at that
    // moment.
    notifyContentStarted();
  }

  @Override
  protected void onDisconnect()
  {
    Log.i(TAG, "onDisconnect");
  }

  @Override
  protected void onMessage(String hot_msg)
  {
    Log.i(TAG, "onMessage msg="+hot_msg);
  }

  public void notifyContentResume()
  {
   // The status changes even while disconnected, so the next message sent reports it.
   mActivityStatus = "resumed";
   if (isConnected())
   {
    if (null == mControlPageSetting)
    {
      Log.e(TAG, "notifyContentResume(): setting is null");
      return;
    }

    try {
      // construct JSON message and send it to sender
      JSONObject message_to_sender = new JSONObject();
      message_to_sender.put("event", "content_resume");
      message_to_sender.put("content_id", mContentId);
      message_to_sender.put("control_page", mControlPageSetting.getUrl());
      message_to_sender.put("page_config", mControlPageSetting.getConfig());
      message_to_sender.put("content_status", mActivityStatus);

      Log.i(TAG, "notifyContentResume(): prepare JSON done");

      // send to sender site
      sendMessageToSender(message_to_sender.toString());
    } catch (JSONException e) {
      Log.e(TAG, "notifyContentResume(): JSON error");
    }
  }
  }

  public void notifyContentPaused()
  {
    // Only records the status; nothing is sent until a later resume, page change or connection.
    mActivityStatus = "paused";
  }

  public void changeControlPage(SeldaNixTvBridge.ControlPageSetting setting)
  {
    // A null setting is rejected before it replaces the current one, so the previous page stays in
    // use.
    if (null == setting)
    {
      Log.e(TAG, "changeControlPages(): setting is null");
      return;
    }
    // The new setting is kept, so later content_started and content_resume messages also use it.
    mControlPageSetting = setting;

    try {
      // construct JSON message and send it to sender
      JSONObject message_to_sender = new JSONObject();
      message_to_sender.put("event", "page_change");
      message_to_sender.put("content_id", mContentId);
      message_to_sender.put("control_page", mControlPageSetting.getUrl());
	  message_to_sender.put("page_config", mControlPageSetting.getConfig());
      message_to_sender.put("content_status", mActivityStatus);

      Log.i(TAG, "notifyContentStart(): prepare JSON done");

      // send to sender site
      sendMessageToSender(message_to_sender.toString());
    } catch (JSONException e) {
      Log.e(TAG, "notifyContentStart(): JSON error");
    }
  }

  // ********************************************************************************
  // HELPER METHODS BELOW
  // ********************************************************************************
  private void notifyContentStarted()
  {
    // Without a setting or a connection nothing is sent, and nothing retries it except the next
    // onConnected.
    if (null == mControlPageSetting)
    {
      Log.e(TAG, "notifyContentStart(): setting is null");
      return;
    }

    if (isConnected())
    {
      try {
        // construct JSON message and send it to sender
        JSONObject message_to_sender = new JSONObject();
        message_to_sender.put("event", "content_started");
        message_to_sender.put("content_id", mContentId);
        message_to_sender.put("control_page", mControlPageSetting.getUrl());
	    message_to_sender.put("page_config", mControlPageSetting.getConfig());
        message_to_sender.put("content_status", mActivityStatus);

        Log.i(TAG, "notifyContentStart(): prepare JSON done");

        // send to sender site
        sendMessageToSender(message_to_sender.toString());
      } catch (JSONException e) {
        Log.e(TAG, "notifyContentStart(): JSON error");
      }
    }
  }

}
