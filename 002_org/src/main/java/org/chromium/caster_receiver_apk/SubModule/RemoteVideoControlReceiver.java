/*
 * Relays remote-control commands from a connected sender to the active full-screen video and
 * reports the video's state back as JSON messages. Incoming text arrives through onMessage and is
 * passed to FullScreenVideo's active instance with its "cmd" id. The returned Bundle decides
 * whether progress or playing status is pushed back. ShellManager's fullscreen callbacks switch
 * the work status between idle and working, and start or stop a background thread. While running,
 * that thread posts a message every 500 ms so the main-thread handler reports status changes and
 * the current time. setPlayStatus, exposed to page script, stores a cast status string and posts a
 * report through the same handler.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote video control receiver
 */
public class RemoteVideoControlReceiver extends CastLinkerReceiverPin {
    private static final String TAG = "RemoteVideoControlReceiver";
    private static final String mSocketPairId = "V_C_";

    /**
     * Created in the constructor, so it dispatches on the constructing thread's looper; the
     * updater thread and setPlayStatus post to it instead of sending from their own threads.
     */
    private Handler mMainThreadHandler = null;
    /**
     * Loop condition for the updater thread; once cleared, the thread exits after its current 500
     * ms sleep.
     */
    private boolean mReportingPlayTime = false;

    private Context mContext;

    public static final int WORK_STATUS_idle = 10;
    public static final int WORK_STATUS_working = 11;

    public static final int PLAYING_STATUS_others = 0;
    public static final int PLAYING_STATUS_play = 1;
    public static final int PLAYING_STATUS_paused = 2; // user pause video

    /**
     * Starts idle, so no polling runs until the fullscreen listener reports entering fullscreen.
     */
    private int mPlayerWorkStatus = WORK_STATUS_idle;
    /**
     * Last playing status sent. Change-only reports compare against it, so a first reading of
     * paused in that mode sends nothing.
     */
    private int mPlayerPlayingStatus = PLAYING_STATUS_paused;

    public static final String CAST_VIDEO_idle = "idle";
    public static final String CAST_VIDEO_work = "work";
    /**
     * Set only by setPlayStatus and sent under the "OV" key.
     */
    private String mCastVideoWorkStatus = CAST_VIDEO_idle;

    /**
     * Codes written to the "type" field of every outgoing JSON message, telling the sender which
     * report it is.
     */
    public class RemoteVideoControlSender {
        public static final int REPORT_TYPE_time = 10;
        public static final int REPORT_TYPE_castVideoStatus = 11;
        public static final int REPORT_TYPE_playerWorkStatus = 12;
        public static final int REPORT_TYPE_playingStatus = 13;
    }

    /* receive commands
     */
    static final String COMMAND_ID = "cmd";
    /**
     * Read from the "cmd" field of incoming JSON and passed to onRemoteCommand; getCurrentTime and
     * getPlayingStatus are also issued internally to poll the video.
     */
    public static final int CMD_ID_startSeek = 10;
    public static final int CMD_ID_seekPointMove = 11;
    public static final int CMD_ID_seekTargetSet = 12;
    public static final int CMD_ID_getCurrentTime = 14;
    public static final int CMD_ID_resumeVideo = 15;
    public static final int CMD_ID_pauseVideo = 16;
    public static final int CMD_ID_exitFullScreen = 17;
    public static final int CMD_ID_getPlayingStatus = 18;
    public static final int CMD_ID_setVolumeChange = 19;

    // work thread --> main thread messages
    static final int MSG_ID_reportCastVideoStatus = 1;
    /**
     * Posted by the updater thread each tick; its handler case sends a change-only status report
     * and then the current time.
     */
    static final int MSG_ID_reportPlayingProgress = 2;
    static final int MSG_ID_videoTitleChanged = 3;

    /**
     * The status is stored before the report is posted, so the handler sends the new value.
     */
    @JavascriptInterface
    public void setPlayStatus(String over_view_status) {
        mCastVideoWorkStatus = over_view_status;
        mMainThreadHandler.sendEmptyMessage(MSG_ID_reportCastVideoStatus);
    }

    public RemoteVideoControlReceiver(Context ctx) {
        super(ctx, mSocketPairId);

        mContext = ctx;

        // The context must resolve to a TvMainActivity plugin host, or this cast throws.
        TvMainActivity tvmain_activity = (TvMainActivity)DLBasePluginActivity.getPluginActivityFromContext(ctx);
        tvmain_activity
            .quickGet(ShellManager.class)
            .setFullScreenVideoViewListener(
                new ShellManager.FullScreenVideoViewListener() {
                    public void onEnterFullscreen() {
                        onFullscreenStatusChanged(true);
                    }

                    public void onExitFullscreen() {
                        onFullscreenStatusChanged(false);
                    }
                });

        // Because the status check runs on every progress tick, a pause or resume that did not
        // come through this receiver is still reported within about half a second.
        mMainThreadHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                  case MSG_ID_reportCastVideoStatus:
                    reportCastVideoStatus();
                    break;
                  case MSG_ID_reportPlayingProgress:
                    reportPlayingStatusChange(true);
                    reportPlayingProgress();
                    break;
                }
            }
        };
    }

    /*
     * 覆盖CastLinkerReceiverPin父类的函数，当建立连接时会调用该函数
     */
    @Override
    protected void onConnected() {
        // send current work status to sender once
        reportCastVideoStatus();
        // A new connection always gets all three reports, the playing status forced with false
        // even if unchanged.
        reportWorkStatusChange();
        reportPlayingStatusChange(false); // 上报一次系统当前status
        // Covers a video that went fullscreen before connecting, since onFullscreenStatusChanged
        // only starts polling when isConnected() is true.
        if (mPlayerWorkStatus != WORK_STATUS_idle)
            startVideoStatusUpdater();
    }

    /*
     * 覆盖父类CastLinkerReceiverPin的函数，当连接断开时被调用
     */
    @Override
    protected void onDisconnect() {
        // Only polling stops; the cached statuses stay so the next onConnected can resend them.
        stopVideoStatusUpdater();
    }

    @Override
    protected void onMessage(String hot_msg) {
        parseAndSendVideoControlCmd(hot_msg);
    }

    /**
     * Messages are dropped when no full-screen video is active; text that is not JSON or lacks
     * "cmd" is logged and dropped.
     */
    private void parseAndSendVideoControlCmd(String hotMsg) {
        if (controlTarget() != null) {
            try {
                JSONObject json_msg = new JSONObject(hotMsg);
                int cmd = json_msg.getInt(COMMAND_ID);

                // The whole raw message is forwarded so the target can read command-specific
                // fields beyond "cmd".
                Bundle oncontrol_ret = controlTarget().onRemoteCommand(cmd,
                                                                       hotMsg,
                                                                       null);

                // The target is expected to return a Bundle carrying a "cmd" int, which selects
                // any immediate follow-up report.
                checkOnControlReturn(oncontrol_ret);
            }
            catch (JSONException e) {
                Log.e(TAG, "JSON error");
            }
        }
    }

    /**
     * Only seek moves and resume/pause cause an immediate report. For example, a returned 16
     * (pause) sends a playing-status message if the status differs from the last one sent; other
     * ids send nothing here.
     */
    private void checkOnControlReturn(Bundle oncontrol_ret) {
        switch (oncontrol_ret.getInt(COMMAND_ID)) {
          case CMD_ID_startSeek:
            break;
          case CMD_ID_seekPointMove:
            reportPlayingProgress();
            break;
          case CMD_ID_resumeVideo:
          case CMD_ID_pauseVideo:
            reportPlayingStatusChange(true);
            break;
          case CMD_ID_seekTargetSet:
              break;
          case CMD_ID_getCurrentTime:
          case CMD_ID_getPlayingStatus:
          case CMD_ID_exitFullScreen:
          case CMD_ID_setVolumeChange:
            break;
          default:
            break;
        }
    }

    // works with setPlayStatus
    private void reportCastVideoStatus() {
        // Produces e.g. {"type":11,"OV":"work"}; after a JSON error the partial object is still
        // sent.
        JSONObject status_json = new JSONObject();
        try {
            status_json.put("type", RemoteVideoControlSender.REPORT_TYPE_castVideoStatus);
            status_json.put("OV", mCastVideoWorkStatus);
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error");
        }
        sendMessageToSender(status_json.toString());
    }

    private void reportPlayingProgress() {
        // add check to validate status
        if (controlTarget() != null) {
            // Polls with an empty JSON command; the Bundle must hold ints "len" and "now", sent as
            // {"type":10,"len":…,"now":…}.
            Bundle progress = controlTarget().onRemoteCommand(
                CMD_ID_getCurrentTime, "{}", null);

            try {
                JSONObject progress_json = new JSONObject();
                progress_json.put("type", RemoteVideoControlSender.REPORT_TYPE_time);
                progress_json.put("len", progress.getInt("len"));
                progress_json.put("now", progress.getInt("now"));

                sendMessageToSender(progress_json.toString());
            }
            catch (JSONException e) {
                Log.e(TAG, "JSON error");
            }
        }
    }

    /**
     * Sent unconditionally; the status is WORK_STATUS_idle (10) or WORK_STATUS_working (11).
     */
    private void reportWorkStatusChange() {
        try {
            JSONObject work_status_json = new JSONObject();
            work_status_json.put("type", RemoteVideoControlSender.REPORT_TYPE_playerWorkStatus);
            work_status_json.put("status", mPlayerWorkStatus);

            sendMessageToSender(work_status_json.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "reportPlayerWorkStatusChange(): JSON error");
        }
    }

    /**
     * Passing true suppresses a report when the status matches the cached one, which is used for
     * ticks and pause/resume. Passing false always sends and is used on connect and on entering
     * fullscreen.
     */
    private void reportPlayingStatusChange(boolean only_when_change) {
        if (controlTarget() != null) {
            Bundle playing_status = controlTarget().onRemoteCommand(
                CMD_ID_getPlayingStatus, "{}", null);

            // if no need to change, just return
            int current_playing_status = playing_status.getInt("status");
            // The cache is updated before sending, so the next tick compares against what was just
            // reported.
            if (only_when_change && current_playing_status == mPlayerPlayingStatus)
                return;
            else
                mPlayerPlayingStatus = current_playing_status;

            try {
                JSONObject playing_status_json = new JSONObject();
                playing_status_json.put("type", RemoteVideoControlSender.REPORT_TYPE_playingStatus);
                playing_status_json.put("status", mPlayerPlayingStatus);

                sendMessageToSender(playing_status_json.toString());
            }
            catch (JSONException e) {
                Log.e(TAG, "reportPlayerWorkStatusChange(): JSON error");
            }
        }
    }

    private void startVideoStatusUpdater() {
        // The flag prevents a second thread when both onConnected and the fullscreen change try to
        // start polling.
        if (mReportingPlayTime)
            Log.w(TAG, "status updater already started");
        else {
            mReportingPlayTime = true;

            new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (mReportingPlayTime) {
                            // A fresh Message each tick gives roughly two progress reports per
                            // second while the flag stays set.
                            Message msg = new Message();
                            msg.what = MSG_ID_reportPlayingProgress;
                            mMainThreadHandler.sendMessage(msg);

                            SystemClock.sleep(500);
                        }
                    }
                }).start();
        }
    }

    private void stopVideoStatusUpdater() {
        mReportingPlayTime = false;
    }

    /**
     * Only real transitions act; repeated enter or exit callbacks send nothing. Entering reports
     * the work and playing status and starts polling only if a sender is connected, while exiting
     * stops polling.
     */
    private void onFullscreenStatusChanged(boolean in_fullscreen) {
        int old_work_status = mPlayerWorkStatus;

        if (in_fullscreen)
            mPlayerWorkStatus = WORK_STATUS_working;
        else
            mPlayerWorkStatus = WORK_STATUS_idle;

        if (mPlayerWorkStatus != old_work_status) {
            reportWorkStatusChange();

            if (mPlayerWorkStatus == WORK_STATUS_working) {
                // report current playing status
                reportPlayingStatusChange(false);

                if (isConnected())
                    startVideoStatusUpdater();
            }
            else
                stopVideoStatusUpdater();
        }
    }

    /**
     * Looked up on every call rather than cached, so commands reach whichever video is active at
     * that moment.
     */
    private FullScreenVideo controlTarget() {
        return FullScreenVideo.getActiveInstance();
    }
}
