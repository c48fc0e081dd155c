/*
 * Receives screenshot requests from a paired sender over the socket pair named by mSocketPairId,
 * and answers each one. When a message starting with "startScreenshot" arrives, it asks the
 * hosting TvMainActivity's BrowserExtension for a bitmap asynchronously. The callback saves the
 * bitmap under /sdcard and replies with a JSON object whose url points at this device's local IP
 * on port 9820. The isConnected flag is set only by onConnected and read through IsConnected.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.ryg.dynamicload.DLBasePluginActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.CommonFunc;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotReceiverPin extends CastLinkerReceiverPin {
    private static final String TAG = "SampleReceiverPin";
    /**
     * The superclass uses this identifier to match the sender side of the same socket pair.
     */
    private static final String mSocketPairId = "SSPn";
    private boolean isConnected = false;

    private TvMainActivity mActivity;
    private ContentViewProxy mContentViewProxy = null;

    public ScreenshotReceiverPin (Context ctx) {
        super(ctx, mSocketPairId);
        // The context must resolve to a TvMainActivity plugin activity, or this cast throws
        // ClassCastException.
        mActivity = (TvMainActivity) DLBasePluginActivity.getPluginActivityFromContext(ctx);
    }


    /*
     * 覆盖CastLinkerReceiverPin父类的函数，当建立连接时会调用该函数
     */
    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
        isConnected = true;
    }

    /*
     * 覆盖父类CastLinkerReceiverPin的函数，当连接断开时被调用
     */
    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    /*
     * 覆盖CastLinkerReceiverPin父类的函数，当接收到一条消息后会调用该函数
     * [param] hot_msg：获取到的消息
     */
    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg=" + hot_msg);
        // indexOf equal to 0 requires the message to begin with the keyword: "startScreenshot:now"
        // triggers a capture, while "go startScreenshot" does not. Any other message is only
        // logged.
        if (hot_msg.indexOf("startScreenshot")==0) {
            getScreenshot();
        }
    }

    public boolean IsConnected() {
        return this.isConnected;
    }
    private void CompleteScreenshot(String url) {
        sendMessageToSender(url);
    }

    public void SetContentViewProxy(ContentViewProxy content_view_proxy) {
        mContentViewProxy = content_view_proxy;
    }

    /**
     * The capture is asynchronous, and its result reaches onScreenShotDone only through this
     * callback.
     */
    private void getScreenshot() {
        mActivity
            .quickGet(BrowserExtension.class)
            .takeScreenshot(
                new ContentReadbackHandler.GetBitmapCallback() {
                    @Override
                    public void onFinishGetBitmap(Bitmap bitmap) {
                        onScreenShotDone(bitmap);
                    }
                });
    }

    private void onScreenShotDone(Bitmap shot) {
        // A null bitmap means the capture failed, so the sender gets no reply.
        if(shot != null) {
            try {                
                FileOutputStream out = new FileOutputStream("/sdcard/screenshot.png");
                if (null != out) {
                    // The bitmap is written as JPEG at quality 90 out of 100.
                    shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                }
            } catch (FileNotFoundException fe) {
                Log.e(TAG, "savepc start file not found");
                fe.printStackTrace();
            } catch (IOException e1) {
                Log.e(TAG, "savepc start io exception");
                e1.printStackTrace();
            }
            
            // The write errors above are only logged, so this reply is still sent if saving the
            // file failed.
            try {
                JSONObject lr_json = new JSONObject();
                CommonFunc.getInstance().GetLocalIpAddress();
                String ip_addr = CommonFunc.getInstance().getLocalIpAddress();
                String url = "http://"+ip_addr+":9820/screenshot.png";

                lr_json.put("url", url);
                CompleteScreenshot(lr_json.toString());
            } catch(JSONException e) {
                 // JSONException is checked, so it is rethrown wrapped as an unchecked exception.
                 throw new RuntimeException(e);
            }
                
        } else {
            Log.e(TAG, "onScreenShotDone(): take screen shot failed");
        }
    }

}
