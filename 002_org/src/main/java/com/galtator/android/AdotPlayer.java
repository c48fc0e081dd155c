package com.galtator.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galtator.android.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONObject;

public class AdotPlayer extends Activity implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Holds the playback statistics for the current link; changePageUrl creates or resets it, the
     * MediaPlayer info listener and seek code update its counters, and stopPlay sends it.
     */
    private class PlayStatRecord
    {
        //准备成功时间
        long onPreparedTime = 0;
        //设置URI和播放器开始准备的时间
        long onSetVideoUriTime = 0;
        //缓冲总时间
        long bufferTotalTime = 0;
        //缓冲次数
        int bufferCount = 0;
        //跳转次数
        int skipCount = 0;
        //请求的页面URL
        String pageurl = "";
        //播放的协议类型(可以是rtsp、http)  如：rtsp、http、mms 、hls 、srts、rtmp、ftp、sdp、wsp、rs ert
        String protocol = "adotsdk";
        //是否弹出对话框
        boolean dialogTips = false;

        /**
         * Builds the statistics request as one comma-separated query string, with times reported
         * in whole seconds by integer division. If the player was never prepared, the wait time is
         * set-URI time minus now, which is zero or negative and is written as -1; otherwise, for
         * example, set-URI at 1000 ms and prepared at 4500 ms gives 3500 ms and is written as 3.
         */
        @Override
        public String toString()
        {
            long waitTimeStartPlay; // 播放等待时间
            if (onPreparedTime == 0)
            {
                waitTimeStartPlay = onSetVideoUriTime - System.currentTimeMillis();// ERR::SetVideoUri后，
                // 直接播放出错
            }
            else
                waitTimeStartPlay = onPreparedTime - onSetVideoUriTime;

            StringBuffer buf = new StringBuffer("http://stat.tvstats.example/tvplay?");
            SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(AdotPlayer.this);
            String tvid = pf.getString("TVID", "88888888");
            buf.append(tvid).append(",");// TVID号
            buf.append(waitTimeStartPlay > 0 ? waitTimeStartPlay / 1000 : -1).append(",");// 播放等待时间
            buf.append(bufferCount).append(",");
            buf.append(bufferTotalTime / 1000).append(",");// 缓冲总时间
            // Total time since the URI was set, so this covers loading, buffering and pauses as
            // well as actual playback.
            buf.append((System.currentTimeMillis() - onSetVideoUriTime) / 1000).append(",");// 视频播放总时间
            buf.append(1).append(",");// 节目唯一标识
            buf.append(dialogTips).append(",");// 是否弹出提示窗口
            buf.append(protocol).append(",");// 协议
            buf.append(skipCount).append(",");// 跳转次数
            // Changes the contentType field itself rather than a local copy, so "image/jpeg"
            // becomes "jpeg"; on a later call no slash remains and the value is left as it is.
            if (contentType != null) // image/jpeg
            {
                int index = contentType.indexOf("/");
                if (index != -1)
                    contentType = contentType.substring(index + 1); // jpeg
            }
            buf.append(contentType).append(",");// 文件类型
            // The single-argument URLEncoder.encode uses the platform default charset.
            buf.append(URLEncoder.encode(pageurl));// 文件链接
            return buf.toString();
        }

        //视频内容的类型：   mp4、hls、 image(jpg、png、gif、bmp等图片)、txt、html、swf  等等
        String contentType = "";

        /**
         * Clears only the per-play counters; pageurl and onSetVideoUriTime are set again by
         * changePageUrl straight after this call, and protocol, contentType and dialogTips keep
         * their values.
         */
        public void reinit()
        {
            skipCount = 0;
            bufferTotalTime = 0;
            bufferCount = 0;
            onPreparedTime = 0;
        }

        void sendStatData()
        {
            postLog2Server(toString());
        }

        /**
         * Sends the request on an AsyncTask so the network call stays off the main thread; the
         * response text is discarded and an IOException is only printed, so a failed post is not
         * retried.
         */
        void postLog2Server(final String url)
        {
            AsyncTask<String, String, String> logpost = new AsyncTask<String, String, String>()
            {
                @Override
                protected String doInBackground(String... params)
                {
                    String url = params[0];
                    LogUtils.d(TAG, "postLog" + url);
                    try
                    {
                        AdotService.getHttpText(url, "UTF-8");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            logpost.execute(url);
        }
    }
    /**
     * Handles remote keys in three layers: while a duration is known, a hidden control bar is
     * first brought up, and a visible bar gets pause/play, hide or focus handling; after that,
     * BACK needs a second press within 3 s to quit. Any key cancels the pending auto-hide, which
     * only startSeek or resuming in pauseOrPlay schedules again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        LogUtils.d(TAG, "OnKeyDown:" + keyCode + "," + CommonConstant.duration);
        boolean result = true;
        // Any key other than BACK breaks a pending double-press, so BACK, LEFT, BACK shows the
        // toast twice instead of quitting.
        if (keyCode != KeyEvent.KEYCODE_BACK)
        {
            shouldQuit = false;
        }

        // 处理快进快退/暂停/播放，若无seek条或暂停标志，则需要显示出来
        mShowHandler.removeMessages(WHAT_HIDECONTROL);
        // A duration of 0 means nothing is prepared yet (stopPlay resets it to 0), so keys do not
        // show the control bar during loading.
        if (CommonConstant.duration > 0)
        {
            if (!mControlLayer.isShown()) // seek条不可见时，显示出来
            {
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MENU:
                    mControlLayer.setVisibility(View.VISIBLE);
                    mShowHandler.removeMessages(WHAT_SHOWPROCESS);
                    // Starts the 1-second repaint loop after 500 ms so the labels already show the
                    // current position when the bar appears.
                    mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 500);
                    mSeekBar.requestFocus(); // 设置focus到SeekBar后，焦点可能仍在mControlLayer上
                    // ENTER or CENTER on a hidden bar both shows the bar and toggles playback in
                    // the same press.
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    {
                        pauseOrPlay();
                    }
                    return true;
                default:
                    break;
                }
            }

            if (mControlLayer.isShown())
            {
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    pauseOrPlay();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    mControlLayer.setVisibility(View.GONE);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The first LEFT or RIGHT only moves focus to the SeekBar; once it has focus
                    // the key falls through to super, where the SeekBar moves its own progress and
                    // onProgressChanged starts a seek.
                    if (!mSeekBar.isFocused())
                    {
                        LogUtils.d(TAG, "SeekBar request Focus");
                        mSeekBar.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // BACK while playing only hides the bar; while paused it falls through to the
                    // double-press exit below.
                    if (mVideoView.isPlaying())
                    {
                        mControlLayer.setVisibility(View.GONE);
                        return true;
                    }
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Example: BACK at t=0 shows the toast; at t=2000 the difference is 2000 ms, not over
            // 3000, so the activity finishes; at t=5000 instead, the window restarts from 5000 and
            // the toast shows again.
            long curTime = System.currentTimeMillis();
            if (!shouldQuit)
            {
                backDownTime = curTime;
                shouldQuit = true;
                Toast.makeText(getApplicationContext(), "再按一次返回退出播放", Toast.LENGTH_SHORT).show();
            }
            else if (curTime - backDownTime > 3000)
            {
                backDownTime = curTime;
                Toast.makeText(getApplicationContext(), "再按一次返回退出播放", Toast.LENGTH_SHORT).show();
            }
            else
            {
                finish();
            }
        }
        else
        {
            // BACK is always consumed above, so only other keys reach the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    /**
     * Shows the target position at once but delays the real seek by 2 s, dropping any earlier
     * pending seek, so repeated key presses within that time add up to a single seek to the last
     * position. Playback is paused while the user picks the position and is started again in
     * onSeekComplete.
     */
    private void startSeek(int progress, boolean updateProgress, boolean needShowTips)
    {
        // Keeps a seek to the very end about 5 s short of it when the duration is over 1 s; for
        // example, max 600000 and progress 600000 becomes 595000.
        if (progress >= mSeekBar.getMax() && mSeekBar.getMax() > 1000)
        {
            progress = mSeekBar.getMax() - 5000;
        }
        // WHAT_GET_MIME is 1, the same value as WHAT_SEEKHANDLE_GET_POS, so this stops the
        // 1-second position poll on mHandler until notifyResume restarts it after the seek.
        mHandler.removeMessages(WHAT_GET_MIME);
        mShowHandler.removeMessages(WHAT_SHOWPROCESS);
        mShowHandler.removeMessages(WHAT_HIDECONTROL);
        // Resets the auto-hide so the bar stays up for TIMEOUT_KEYEVENT (15 s) after the last seek
        // step.
        mShowHandler.sendEmptyMessageDelayed(WHAT_HIDECONTROL, TIMEOUT_KEYEVENT);
        if (!mControlLayer.isShown())
            mControlLayer.setVisibility(View.VISIBLE);
        if (mVideoView.isPlaying())
            mVideoView.pause();

        // False when the SeekBar moved itself, so it is not set to its own progress again.
        if (updateProgress)
            mSeekBar.setProgress(progress);

        mPauseIndicateView.setVisibility(View.GONE);
        String sProgress = formatTimeMillSec(progress);
        mSeekTextView.setText(sProgress);
        mSeekTextView.setVisibility(View.VISIBLE);
        mPositionView.setText(sProgress);
        LogUtils.d(TAG, "startSeek" + progress);

        mDoSeekHandler.removeMessages(WHAT_SEEKHANDLE_SEEK);
        Message seekMsg = mDoSeekHandler.obtainMessage(WHAT_SEEKHANDLE_SEEK);
        // arg1 carries the target in milliseconds, because the SeekBar maximum is set to the
        // duration in milliseconds.
        seekMsg.arg1 = progress;
        seekMsg.arg2 = needShowTips ? 1 : 0;
        mDoSeekHandler.sendMessageDelayed(seekMsg, 2000);
    }
    /**
     * Runs mPlayingChecker on the main thread; it has no message handling of its own.
     */
    private Handler controlHandler = new Handler()
    {
    };
    /**
     * Only user changes start a seek; setProgress calls from the repaint loop report fromUser
     * false and do not start a seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser)
            startSeek(progress, false, true);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Toggles playback. Pausing pins the control bar and pause icon on screen with no auto-hide,
     * and resuming schedules the hide after 15 s.
     */
    private void pauseOrPlay()
    {
        if (mVideoView.isPlaying())
        {
            mVideoView.pause();
            mPauseIndicateView.setVisibility(View.VISIBLE);
            mControlLayer.setVisibility(View.VISIBLE);
            mShowHandler.removeMessages(WHAT_HIDECONTROL);
        }
        else
        {
            mPauseIndicateView.setVisibility(View.GONE);
            mShowHandler.sendEmptyMessageDelayed(WHAT_HIDECONTROL, TIMEOUT_KEYEVENT);
            mVideoView.start();
        }
        // Keeps key focus on the SeekBar whenever the bar is visible so LEFT and RIGHT seek.
        if (mControlLayer.isShown())
            mSeekBar.requestFocus();
    }
    /**
     * Registers this activity for SeekBar changes and makes a click or center press on the SeekBar
     * toggle playback, then moves focus back to the video view.
     */
    private void initControlView()
    {
        // 进度条
        mSeekBar.setOnSeekBarChangeListener(this);

        mSeekBar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtils.d(TAG, "SeekBar OnClick");
                pauseOrPlay();
                mVideoView.requestFocus();
            }
        });
    }

    /**
     * Connects the VideoView callbacks to the statistics record, the overlays and the handler
     * loops; onCreate must call it before any URI is set.
     */
    private void initVideoView()
    {
        // seek监听,自己处理
        mVideoView.setOnErrorListener(new OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                LogUtils.d(TAG, "onError " + what + "," + extra);
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own; the activity shows a toast and closes instead.
                CommonConstant.playstate = PLAYSTATE_ERROR;
                controlHandler.removeCallbacks(mPlayingChecker);
                Toast.makeText(AdotPlayer.this, "视频播放出错", Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                LogUtils.d(TAG, "OnPrepared!");
                // The prepared MediaPlayer is kept, and info, buffering and seek listeners are
                // attached to it here because they can only be set on the player instance.
                mMediaPlayer = mp;
                CommonConstant.playstate = PLAYSTATE_WAITFOR_PLAY;

                // Reads duration and position 100 ms later through mHandler, which retries every 2
                // s while the duration is still 0.
                mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 100);
                mp.setOnInfoListener(new OnInfoListener()
                {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int arg2)
                    {
                        switch (what)
                        {
                        // Counts each stall and records when it began for the total-time figure.
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mBufferView.setVisibility(View.VISIBLE);
                            if (record != null)
                                record.bufferCount++;
                            bufferStartTime = System.currentTimeMillis();
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            // If an end arrives with no recorded start, the start is taken as now,
                            // so that stall adds 0 ms.
                            if (bufferStartTime == 0)
                                bufferStartTime = System.currentTimeMillis();
                            if (record != null)
                                record.bufferTotalTime += (System.currentTimeMillis() - bufferStartTime);
                            mBufferView.setVisibility(View.GONE);
                            break;
                        }
                        // Returning false leaves the info event to the player's other handling as
                        // well.
                        return false;
                    }
                });
                mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
                {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent)
                    {
                        // Shows the download percentage only below 100, so at 100 the label keeps
                        // its last text.
                        if (percent < 100)
                            mBufferView.setText(percent + "%");
                    }
                });

                mp.setOnSeekCompleteListener(new OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mp)
                    {
                        mp.start();
                        notifyResume();
                        if (!mp.isPlaying())
                        {
                            mp.start();
                            mSeekTextView.setVisibility(View.GONE);
                            mHandler.removeMessages(WHAT_SEEKHANDLE_GET_POS);
                            mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 4000);
                            if (mControlLayer.isShown())
                                mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 4000);
                        }
                    }
                });
                mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 100);
            }
        });
        mVideoView.setOnCompletionListener(new OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                LogUtils.d(TAG, "OnCompletion");
                stopPlay();
                finish();
            }
        });
    }
    /**
     * shouldQuit and backDownTime carry the BACK double-press state between onKeyDown calls.
     */
    private boolean shouldQuit = false;
    private long backDownTime = 0;
    private SeekBar mSeekBar;
    private TextView mDurationView;
    private TextView mPositionView;
    private TextView mBufferView;
    private ImageView mPauseIndicateView;
    private TextView mSeekTextView;
    private ViewGroup mControlLayer;
    private ViewGroup mLoadingLayer;
    private VideoView mVideoView;
    private MediaPlayer mMediaPlayer;
    private long bufferStartTime;
    /**
     * Null until the first changePageUrl, so the listeners check it before counting.
     */
    private PlayStatRecord record = null;

    /**
     * Starts AdotService, builds the whole view tree in code and registers the three broadcast
     * receivers that onDestroy unregisters. Text sizes scale to a 1920-pixel-wide screen: with
     * width 1920 and density 2.0, rate is 1.0 and the time labels get 32 / 2 * 1.0 = 16.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setClass(this, AdotService.class);
        startService(intent);

        float densityX = getResources().getDisplayMetrics().density;
        int w = getResources().getDisplayMetrics().widthPixels;
        float rate = w / 1920f;
        float seektextSize = 32 / densityX * rate;

        // VideoView
        RelativeLayout.LayoutParams rllpViewGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout viewGroup = new RelativeLayout(this);
        viewGroup.setLayoutParams(rllpViewGroup);

        mVideoView = new VideoView(this);

        mControlLayer = new RelativeLayout(this);

        // 显示当前播放位置
        mPositionView = new TextView(this);
        // These ids exist only so the SeekBar's LEFT_OF and RIGHT_OF rules can place it between
        // the position and duration labels.
        mPositionView.setId(1);
        mPositionView.setGravity(Gravity.CENTER);
        mPositionView.setTextSize(seektextSize);
        mPositionView.getPaint().setFakeBoldText(true);
        mPositionView.setTextColor(Color.parseColor("#FF0892e6"));
        RelativeLayout.LayoutParams rllpPositionView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpPositionView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rllpPositionView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mControlLayer.addView(mPositionView, rllpPositionView);

        // 显示总时长
        mDurationView = new TextView(this);
        mDurationView.setId(2);
        mDurationView.setGravity(Gravity.CENTER);
        mDurationView.setTextSize(seektextSize);
        mDurationView.getPaint().setFakeBoldText(true);
        mDurationView.setTextColor(Color.parseColor("#FF0892e6"));
        RelativeLayout.LayoutParams rllpDurationView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpDurationView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rllpDurationView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mControlLayer.addView(mDurationView, rllpDurationView);

        // 进度条
        mSeekBar = new SeekBar(this);
        mSeekBar.setProgressDrawable(Resources.getSystem().getDrawable(android.R.drawable.progress_horizontal));
        RelativeLayout.LayoutParams rllpSeekBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpSeekBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rllpSeekBar.addRule(RelativeLayout.LEFT_OF, mDurationView.getId());
        rllpSeekBar.addRule(RelativeLayout.RIGHT_OF, mPositionView.getId());
        rllpSeekBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rllpSeekBar.setMargins((int) (20 / densityX), 0, (int) (20 / densityX), 0);
        mControlLayer.addView(mSeekBar, rllpSeekBar);

        // 显示loading进度
        mLoadingLayer = new LinearLayout(this);
        ((LinearLayout) mLoadingLayer).setOrientation(LinearLayout.VERTICAL);
        // 旋转进度条
        ProgressBar pbLoading = new ProgressBar(this);
        pbLoading.setScrollBarStyle(android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams llpPbLoading = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llpPbLoading.gravity = Gravity.CENTER;
        mLoadingLayer.addView(pbLoading, llpPbLoading);
        // loading文字说明
        TextView loadingText = new TextView(this);
        loadingText.setTextAppearance(this, android.R.attr.textAppearanceMedium);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setText("视频正在加载中...");
        loadingText.setGravity(Gravity.CENTER);
        mLoadingLayer.addView(loadingText, llpPbLoading);

        RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rllpVideo.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Views added later are drawn on top, so the video goes first and the controls and
        // overlays follow.
        viewGroup.addView(mVideoView, rllpVideo);

        RelativeLayout.LayoutParams rllpMediaController = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpMediaController.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rllpMediaController.setMargins(10, 10, 10, 10);
        viewGroup.setBackgroundColor(Color.BLACK);
        viewGroup.addView(mControlLayer, rllpMediaController);

        RelativeLayout.LayoutParams rllpLoading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The loading layer, pause icon and seek time all reuse these centered params and overlap
        // in the middle of the screen.
        viewGroup.addView(mLoadingLayer, rllpLoading);

        // 添加表示暂停的标志，play.png
        mPauseIndicateView = new ImageView(this);
        try
        {
            // Uses the bundled play.png asset if present and falls back to the system play icon
            // when the asset cannot be opened.
            Bitmap pauseBmp = BitmapFactory.decodeStream(getAssets().open("play.png"));
            mPauseIndicateView.setImageBitmap(pauseBmp);
        }
        catch (IOException e)
        {
            mPauseIndicateView.setImageResource(android.R.drawable.ic_media_play);
        }
        mPauseIndicateView.setVisibility(View.GONE);
        viewGroup.addView(mPauseIndicateView, rllpLoading);

        // 添加显示快进时间的textview
        mSeekTextView = new TextView(this);
        mSeekTextView.setTextColor(Color.WHITE);
        mSeekTextView.setTextAppearance(this, android.R.attr.textAppearanceLarge);
        mSeekTextView.setGravity(Gravity.CENTER);
        mSeekTextView.setTextSize(80 / densityX * rate);
        mSeekTextView.getPaint().setFakeBoldText(true);
        viewGroup.addView(mSeekTextView, rllpLoading);

        // 显示缓冲百分比
        mBufferView = new TextView(this);
        mBufferView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rllpBufferView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllpBufferView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rllpBufferView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        viewGroup.addView(mBufferView, rllpBufferView);

        setContentView(viewGroup);

        // Both init calls rely on the views created above, so they must stay after the view setup.
        initVideoView();
        initControlView();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.galtator.action.PARSE_VIDEO_OK");
        ifilter.addAction("com.galtator.action.PARSE_VIDEO_FAIL");
        // Receives the external parser's answer to the PARSE_VIDEO_REQ broadcast sent by
        // changePageUrl.
        registerReceiver(mReceiver, ifilter);

        // 快进处理
        IntentFilter seekFilter = new IntentFilter();
        seekFilter.addAction(ACTION_HLS_SEEK);
        registerReceiver(asyncSeekReceiver, seekFilter);

        //hls
        IntentFilter hlsFilter = new IntentFilter();
        hlsFilter.addAction(ACTION_HLS_PAUSE);
        hlsFilter.addAction(ACTION_HLS_RESUME);
        hlsFilter.addAction(ACTION_HLS_BYTERATE);
        registerReceiver(hlsReceiver, hlsFilter);
    }
    /**
     * Handles the results of link resolution on the main thread: a MIME lookup answer decides
     * whether to play or close, and a parser answer feeds the resolved link back into
     * changePageUrl.
     */
    private Handler parseHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            LogUtils.d(TAG, "parseHandler what=" + msg.what);
            switch (msg.what)
            {
            case WHAT_GET_MIME:
                // The message text is "mime\r\nlink"; if the lookup returned null, string joining
                // makes the first part the text "null", which matches no type below and gives the
                // unsupported-format toast.
                String[] paras = ((String) msg.obj).split("\r\n");
                String contenttype = paras[0];
                String playlink = paras[1];

                // Checked in this order, so "application/xhtml+xml" matches "application" and is
                // sent to the player before the text or htm check is reached.
                if (contenttype != null && (contenttype.indexOf("video") != -1 || contenttype.indexOf("audio") != -1 ||
                        contenttype.indexOf("oct-stream") != -1 || contenttype.indexOf("application") != -1))
                {
                    startPlay(playlink);
                }
                else if (contenttype != null && (contenttype.indexOf("text/") != -1 || contenttype.indexOf("htm") != -1))
                {
                    // 文本或网页内容：不播放
                }
                else
                {
                    //other format  不能播放的格式(xml txt..; mime类型不合法)
                    Toast.makeText(AdotPlayer.this, "不支持此链接格式", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case WHAT_PARSE_OK:
                playlink = (String) msg.obj;
                // Runs the resolved link through the whole routing again, which also stops and
                // reports the current record.
                changePageUrl(playlink);
                break;
            case WHAT_PARSE_FAIL:
                Toast.makeText(AdotPlayer.this, "链接解析失败，无法播放", Toast.LENGTH_LONG).show();
                finish();
                break;
            }
        }
    };
    /**
     * The WHAT codes are per handler; mShowHandler and mHandler reuse the same small numbers for
     * different meanings.
     */
    private final static String TAG = "AdotSelfPlayer";
    private static final int WHAT_GET_MIME = 1;
    private static final int WHAT_PARSE_OK = 2;
    private static final int WHAT_PARSE_FAIL = -1;
    /**
     * Paints the control bar from the CommonConstant values that mHandler keeps up to date,
     * repeating every second while WHAT_SHOWPROCESS stays scheduled.
     */
    private Handler mShowHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            LogUtils.d(TAG, "mShowHandler what=" + msg.what);
            switch (msg.what)
            {
            case WHAT_SHOWPROCESS:
                mSeekBar.setProgress(CommonConstant.position);
                mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
                mPositionView.setText(formatTimeMillSec(CommonConstant.position));

                if (mVideoView.isPlaying())
                {
                    mPauseIndicateView.setVisibility(View.GONE);
                    mSeekTextView.setVisibility(View.GONE);
                }
                else
                {
                    // While paused, the bar and pause icon are forced visible on every repaint, so
                    // they cannot stay hidden until playback resumes.
                    if (!mControlLayer.isShown())
                        mControlLayer.setVisibility(View.VISIBLE);
                    mPauseIndicateView.setVisibility(View.VISIBLE);
                }
                sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 1000);
                break;
            // Hides the bar only while playing, but always stops the repaint loop; if paused, the
            // bar stays up without being refreshed.
            case WHAT_HIDECONTROL:
                if (mControlLayer != null)
                    if (mVideoView.isPlaying())
                        mControlLayer.setVisibility(View.GONE);
                removeMessages(WHAT_SHOWPROCESS);
                break;
            }
        }
    };
    /**
     * Keeps CommonConstant.duration, position and playstate current, which both the repaint loop
     * and onKeyDown read.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            LogUtils.d(TAG, "mHandle.what=" + msg.what);
            switch (msg.what)
            {
            case WHAT_SEEKHANDLE_PREPARED:
                try
                {
                    int duration = mVideoView.getDuration();
                    // A duration of 0 means the player cannot report one yet, so it retries every
                    // 2 s and leaves the SeekBar maximum unchanged.
                    if (duration == 0)
                    {// 尝试重新获取
                        sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 2000);
                        break;
                    }
                    // Removing before sending keeps only one poll chain running even when PREPARED
                    // is handled more than once.
                    removeMessages(WHAT_SEEKHANDLE_GET_POS);
                    sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 1000);
                    CommonConstant.duration = duration;
                    CommonConstant.position = mVideoView.getCurrentPosition();

                    mPositionView.setText(formatTimeMillSec(CommonConstant.position));
                    mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
                    // The SeekBar works in milliseconds, so progress, seek targets and the time
                    // labels all share one unit.
                    mSeekBar.setMax(CommonConstant.duration);
                    mSeekBar.setProgress(CommonConstant.position);
                }
                catch (Exception e)
                {
                }
                break;
            case WHAT_SEEKHANDLE_GET_POS:
                // Position and duration are updated only while playing; when paused, only the
                // state changes and the last values are kept.
                if (mVideoView.isPlaying())
                {
                    CommonConstant.playstate = PLAYSTATE_PLAYING;
                    CommonConstant.duration = mVideoView.getDuration();
                    CommonConstant.position = mVideoView.getCurrentPosition();
                }
                else
                {
                    CommonConstant.playstate = PLAYSTATE_PAUSED;
                }
                // Polls every second until a seek or onDestroy removes the message.
                mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 1000);
                break;
            }
        }
    };
    /**
     * Sends the delayed seek target as a SEEK_ASYNC broadcast within this app's package, holding
     * the target position in the "position" extra.
     */
    private Handler mDoSeekHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case WHAT_SEEKHANDLE_SEEK:
                int position = msg.arg1;
                LogUtils.d(TAG, "seek to position:" + position);

                Intent seekIntent = new Intent("com.galtator.action.SEEK_ASYNC");
                seekIntent.putExtra("position", position);
                seekIntent.setPackage(getPackageName());
                sendBroadcast(seekIntent);
                break;
            }
        }
    };
    private static final int WHAT_HIDECONTROL = 1;
    private static final int WHAT_SHOWPROCESS = 2;
    private static final int WHAT_SEEKHANDLE_PREPARED = 0;
    private static final int WHAT_SEEKHANDLE_GET_POS = 1;
    private static final int WHAT_SEEKHANDLE_SEEK = 2;
    /**
     * Moves parser results from the broadcast onto parseHandler; the resolved link is in the "url"
     * extra.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtils.d(TAG, "Recv action=" + action);

            if ("com.galtator.action.PARSE_VIDEO_OK".equals(action))
            {
                String playlink = intent.getStringExtra("url");
                Message parseMsg = parseHandler.obtainMessage(WHAT_PARSE_OK);
                parseMsg.obj = playlink;
                parseHandler.sendMessage(parseMsg);
            }
            else if ("com.galtator.action.PARSE_VIDEO_FAIL".equals(action))
            {
                parseHandler.sendEmptyMessage(WHAT_PARSE_FAIL);
            }
        }
    };
    private BroadcastReceiver asyncSeekReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Positions of 0 or below, including the -1 used when the extra is missing, are
            // ignored, so a seek to the very start does not happen through this path.
            int position = intent.getIntExtra("position", -1);
            if (position > 0)
            {
                mVideoView.seekTo(position);
            }
        }
    };

    /**
     * Restarts the polling and repaint that startSeek stopped, waiting 4 s so the player has time
     * to report the new position.
     */
    private void notifyResume()
    {
        mSeekTextView.setVisibility(View.GONE);
        mHandler.removeMessages(WHAT_SEEKHANDLE_GET_POS);
        mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 4000);
        if (mControlLayer.isShown())
            mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 4000);
    }
    /**
     * Receives the HLS pause, resume and byte-rate events that hlsReceiver forwards.
     */
    private Handler hlsHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case WHAT_HLS_PAUSE:
                break;
            case WHAT_HLS_RESUME:
                break;
            case WHAT_HLS_BYTERATE:
                break;
            }
        }
    };
    private static final int WHAT_HLS_PAUSE = 1;
    private static final int WHAT_HLS_RESUME = 2;
    private static final int WHAT_HLS_BYTERATE = 3;
    /**
     * Forwards each HLS action as a message on hlsHandler; the byte-rate event carries the
     * "byterate" string extra as the message object.
     */
    private BroadcastReceiver hlsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtils.d(TAG, "action=" + action);
            if (ACTION_HLS_PAUSE.equals(action))
            {
                hlsHandler.sendEmptyMessage(WHAT_HLS_PAUSE);
            }
            else if (ACTION_HLS_RESUME.equals(action))
            {
                hlsHandler.sendEmptyMessage(WHAT_HLS_RESUME);
            }
            else if (ACTION_HLS_BYTERATE.equals(action))
            {
                Message hlsmsg = hlsHandler.obtainMessage(WHAT_HLS_BYTERATE);
                hlsmsg.what = WHAT_HLS_BYTERATE;
                hlsmsg.obj = intent.getStringExtra("byterate");
                hlsHandler.sendMessage(hlsmsg);
            }
        }
    };
    private static final String ACTION_HLS_PAUSE = "com.galtator.action.HLS_PAUSE";
    private static final String ACTION_HLS_RESUME = "com.galtator.action.HLS_RESUME";
    private static final String ACTION_HLS_BYTERATE = "com.galtator.action.HLS_BYTERATE";
    private static final String ACTION_HLS_SEEK = "com.galtator.action.HLS_SEEKTO";
    /**
     * Reads the link from the "url" extra, or else from the "url" key of the JSON in the "param"
     * extra; a missing or blank link shows a toast and closes the activity.
     */
    private void initLinkNormal()
    {
        String mlink = this.getIntent().getStringExtra("url");
        if (mlink == null)
        {
            String param = this.getIntent().getStringExtra("param");
            LogUtils.d(TAG, "param=" + param);
            if (param != null)
            {
                JSONObject jobj;
                try
                {
                    jobj = new JSONObject(param);
                    mlink = jobj.getString("url");
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
        }
        if (mlink != null && mlink.trim().length() > 0)
        {
            changePageUrl(mlink);
        }
        else
        {
            Toast.makeText(this, "Para Error " + "", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    /**
     * Runs on every start, so returning after onStop, which stopped playback, loads the link again
     * from the beginning.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        initLinkNormal();
    }
    /**
     * Stops playback, which also posts the statistics, and asks any HLS component to stop; the
     * STOP_HLS broadcast has no package set.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopPlay();
        Intent stopHLSIntent = new Intent("com.galtator.action.STOP_HLS");
        sendBroadcast(stopHLSIntent);

        controlHandler.removeCallbacks(mPlayingChecker);
    }
    /**
     * Unregisters the three receivers that onCreate registered and drops pending messages so no
     * handler touches the views after destroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        unregisterReceiver(hlsReceiver);
        unregisterReceiver(asyncSeekReceiver);

        parseHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mShowHandler.removeCallbacksAndMessages(null);
    }
    /**
     * put the url to the player and begin play
     * @param playlink
     */
    private void startPlay(String playlink)
    {
        // Stops any earlier stream before setting the new URI, then shows the loading overlay
        // until mPlayingChecker sees playback start.
        LogUtils.d(TAG, "startPlay " + playlink);
        if (mVideoView != null)
        {
            try
            {
                mVideoView.stopPlayback();
            }
            catch (Exception e)
            {
            }
        }

        mVideoView.setVideoURI(Uri.parse(playlink));
        mVideoView.start();
        mControlLayer.setVisibility(View.GONE);
        mLoadingLayer.setVisibility(View.VISIBLE);
        // Starts the 250 ms check that hides the loading overlay once the video is actually
        // playing.
        controlHandler.postDelayed(mPlayingChecker, 250);
    }
    private void stopPlay()
    {
        if (mVideoView != null)
        {
            try
            {
                mVideoView.stopPlayback();
            }
            catch (Exception e)
            {
            }
        }

        // Each stop posts one statistics request for the current record, including stops made by
        // changePageUrl before it switches links.
        if (record != null)
        {
            record.sendStatData();
        }

        CommonConstant.playstate = PLAYSTATE_STOP;
        // A duration of 0 turns off onKeyDown's control-bar handling until the next preparation.
        CommonConstant.duration = CommonConstant.position = 0;
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);

        mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
        mPositionView.setText(formatTimeMillSec(CommonConstant.position));

        controlHandler.removeCallbacks(mPlayingChecker);
    }


    /**
     * update the url on change, and get the content browse or media play?
     * @param link
     */
    private void changePageUrl(String link)
    {
        // Resets the statistics and overlays for a new link, then sends it one of three ways: a
        // streaming scheme or known media extension plays at once; a web page extension goes to
        // the parser by broadcast; anything else gets its MIME type checked in the background
        // first.
        LogUtils.d(TAG, "changePageUrl:" + link);
        stopPlay();

        if (record == null)
            record = new PlayStatRecord();
        else
            record.reinit();
        record.onSetVideoUriTime = System.currentTimeMillis();
        record.pageurl = link;

        CommonConstant.playstate = PLAYSTATE_NONE;
        mLoadingLayer.setVisibility(View.VISIBLE);
        mControlLayer.setVisibility(View.GONE);
        mBufferView.setVisibility(View.GONE);
        mPauseIndicateView.setVisibility(View.GONE);
        String url = link;
        Uri uri = Uri.parse(link);
        String hint = uri.getScheme();
        // Extensions are matched against the end of the whole link, so "a.mp4?x=1" misses this
        // test and goes to the MIME check; rtmp is matched at the start of the whole string rather
        // than on the parsed scheme.
        if ((hint != null && (hint.startsWith("rtsp") || hint.startsWith("mms"))) || link.startsWith("rtmp") ||
                url.endsWith(".m3u8") || url.endsWith(".m3u") ||
                url.endsWith(".mp4") || url.endsWith(".3pg") ||
                url.endsWith(".wmv") || url.endsWith(".mp3") ||
                url.endsWith(".avi") || url.endsWith(".rmvb") ||
                url.endsWith(".rm"))
        {
            startPlay(link);
        }
        else
        {
            if (url.endsWith(".htm") || url.endsWith(".html") ||
                    url.endsWith(".shtml") || url.endsWith(".shtm") ||
                    url.endsWith(".php") || url.endsWith(".jsp") ||
                    url.endsWith(".asp"))
            {
                    // 网页链接交给解析服务
                    Intent mIntent = new Intent("com.galtator.action.PARSE_VIDEO_REQ");
                    mIntent.putExtra("srcApp", getPackageName());
                    mIntent.putExtra("url", url);
                    // No reply is handled here; the answer comes back as PARSE_VIDEO_OK or
                    // PARSE_VIDEO_FAIL to mReceiver.
                    sendBroadcast(mIntent);
            }
            else
            {
                // 先获取mime类型，再决定是否播放
                AsyncTask<String, String, String> getMime = new AsyncTask<String, String, String>()
                {
                    @Override
                    protected String doInBackground(String... params)
                    {
                        LogUtils.d(TAG, "getMime" + params[0]);
                        // The lookup runs on the AsyncTask's worker thread, and only the message
                        // to parseHandler brings the result back to the main thread.
                        String mimetype = AdotService.getContentType(params[0]);
                        Message mimeMsg = parseHandler.obtainMessage(WHAT_GET_MIME);
                        mimeMsg.obj = mimetype + "\r\n" + params[0];
                        parseHandler.sendMessage(mimeMsg);
                        return null;
                    }
                };
                getMime.execute(link);
            }
        }
    }
    /**
     * One shared builder and Formatter; formatTimeMillSec clears the builder on each call so the
     * returned string holds only that call's output.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private static final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    /**
     * Converts milliseconds to "H:MM:SS" when there is at least one hour, otherwise "MM:SS".
     * Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05";
     * 65000 ms gives "01:05".
     */
    private static String formatTimeMillSec(int ms)
    {
        int sec = ms / 1000;
        int seconds = sec % 60;
        int minutes = (sec / 60) % 60;
        int hours = (sec / 3600);
        mFormatBuilder.setLength(0);
        if (hours > 0)
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        else
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }
    /**
     * These values are written to CommonConstant.playstate as playback moves from loading through
     * prepared, playing, paused, stopped or error.
     */
    private final static int PLAYSTATE_NONE = 0;
    private final static int PLAYSTATE_STOP = 1;
    private final static int PLAYSTATE_PLAYING = 2;
    private final static int PLAYSTATE_PAUSED = 3;
    private final static int PLAYSTATE_ERROR = 4;
    private final static int PLAYSTATE_WAITFOR_PLAY = 6;
    /**
     * Checks every 250 ms and hides the loading and control layers once the video plays; startPlay
     * starts it, and stopPlay, onStop and onError cancel it.
     */
    private Runnable mPlayingChecker = new Runnable()
    {
        @Override
        public void run()
        {
            if (mVideoView.isPlaying())
            {
                mLoadingLayer.setVisibility(View.GONE);
                mControlLayer.setVisibility(View.GONE);
            }
            else
            {
                controlHandler.postDelayed(this, 250);
            }
        }
    };
    /**
     * Delay in milliseconds before the control bar hides after a seek or resume.
     */
    private static final int TIMEOUT_KEYEVENT = 15000;
}
