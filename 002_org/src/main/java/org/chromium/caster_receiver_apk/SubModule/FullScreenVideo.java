/*
 * Runs a video in full screen with its own overlay of controls for a television-style receiver.
 * Key presses (onKeyEvent) and remote commands (onRemoteCommand) move a pending seek position
 * through startSeekVideo, seekVideo and seekTargetSet. That position goes out as a broadcast,
 * comes back through mAsyncSeekReceiver to realSeek, and the player's seek-complete callback
 * either runs a queued target or ends the seek. mCurrentPos is shared by all of these and also
 * holds the last reported playback position. Inner views draw volume, progress, the seek pointer
 * and a loading spinner that shows network speed.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.base.NetSpeed;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.chromium.content.browser.ContentVideoView;
import org.chromium.content.browser.ContentVideoViewClient;
import org.chromium.media.MediaPlayerBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenVideo extends ContentVideoView {
    private static final String TAG = "FullScreenVideo";
    /**
     * Fetched on first use in setSystemVolume and kept for later calls.
     */
    AudioManager mAudioManager;
    /**
     * Holds two things: the last value from getCurrentPosition and, while a seek is in progress,
     * the pending seek target in milliseconds.
     */
    private int mCurrentPos;
    /**
     * Bound to the main looper so listener callbacks and delayed runnables can update views from
     * any thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Position in ms that the player is seeking to now, or -1 when no seek is in flight. It is
     * cleared in onSeekComplete.
     */
    private int mPlayerSeekingTarget = -1;
    /**
     * Target set while a player seek was still running. It is run from onSeekComplete, and -1
     * means nothing is queued.
     */
    private int mNewSeekTarget = -1;
    // Controller of full screen video
    private FullScreenControls mFullScreenControls;
    private FrameLayout mCustomCoverView;
    // Controller of full screen video, view
    private VolumeProgressView mVolumeProgressView;
    private SeekTextView mSeekTextView;
    private VideoProgressView mVideoProgressView;
    private ImageView mPauseIcon;
    /**
     * True from startSeekVideo until stopSeekVideo. While it is set, remote time queries report
     * mCurrentPos instead of polling the player.
     */
    private boolean mDuringSeek;
    /**
     * Position in ms when the seek started. Drag seeks are measured from it, and seekTargetSet
     * compares against it to detect a no-op seek.
     */
    private int mPosBeforeSeek;
    /**
     * Upper bound for seek targets, in whole seconds: the duration minus three seconds.
     */
    private int mSeekMaxSeconds;
    private int mSeekRangeSeconds;
    private NetSpeed mNetSpeed;
    private BroadcastReceiver mAsyncSeekReceiver;
    /**
     * Names which input source owns the current seek. Phone commands and physical keys each leave
     * the seek alone while the other source holds it.
     */
    private static int SEEKER_TYPE_none = 10;
    private static int SEEKER_TYPE_phone = 11;
    private static int SEEKER_TYPE_physic = 12;
    private int mSeekerType = SEEKER_TYPE_none;
    /**
     * Gate for showContentVideoView and openVideo. Only the value 4321, set in the constructor,
     * lets them run, so a call that reaches them earlier does nothing.
     */
    private int mInitedFlag;

    /**
     * The speed value is in K units. Below 1024 it is shown whole, as in 512 giving "512K/s";
     * otherwise it is divided by 1024 to one decimal, as in 1536 giving "1.5M/s".
     */
    public NetSpeed.OnNetSpeedRefreshListener mNetSpeedListener = new NetSpeed.OnNetSpeedRefreshListener() {

        @Override
        public void OnNetSpeedRefresh(final float speed) {

            // The refresh may arrive on any thread, so the text update is posted to the main
            // looper.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DecimalFormat df_M = new DecimalFormat("###0.0");
                    DecimalFormat df_K = new DecimalFormat("###0");
                    String speedText;
                    if (speed < 1024) {
                        speedText = df_K.format(speed) + "K/s";
                    } else {
                        speedText = df_M.format(speed / 1024) + "M/s";
                    }
                    if (mProgressView != null) {
                        ((CustomProgressView) mProgressView).setProgressText(speedText);
                    }
                }
            });
        }
    };
    /**
     * Commits a key-driven seek once the arrow keys go quiet, then frees the seek for other
     * sources.
     */
    private Runnable mPhysicRemoteSeekTargetSet = new Runnable() {
        @Override
        public void run() {
            seekTargetSet();
            mSeekerType = SEEKER_TYPE_none;
        }
    };
    /**
     * Posted three seconds after each volume change. Reposting it after every change keeps the bar
     * visible while keys repeat.
     */
    private Runnable mHideVolumeProgress = new Runnable() {
        @Override
        public void run() {
            if (mVolumeProgressView != null) {
                mVolumeProgressView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Installs a creator with the base class, so later full-screen video views are built as
     * FullScreenVideo.
     */
    public static void resetFullVideoViewCreator() {
        ContentVideoViewCreator new_creator = new ContentVideoViewCreator() {

            @Override
            public ContentVideoView create(Context context, long nativeContentVideoView,
                    ContentVideoViewClient client) {
                return new FullScreenVideo(context, nativeContentVideoView, client);
            }
        };
        ContentVideoView.resetFullVideoViewCreator(new_creator);
    }

    /**
     * The cast fails if the active instance was made by another creator.
     */
    public static FullScreenVideo getActiveInstance() {
        return (FullScreenVideo) ContentVideoView.mActiveInstance;
    }

    /**
     * When the base constructor reports failure, nothing else is set up. Otherwise the flag is set
     * first so the two overrides called next actually run.
     */
    public FullScreenVideo(Context context, long nativeContentVideoView, ContentVideoViewClient client) {
        super(context, nativeContentVideoView, client);
        if (mCreatedFailed) {
            ;
        } else {
            mInitedFlag = 4321;
            showContentVideoView();
            openVideo();
        }

    }

    /**
     * Inflates the cover layout and wraps its parts in helper objects, which start out hidden. It
     * adds the loading spinner, hooks up net speed, and installs a status listener that keeps
     * mCurrentState and the controls in step with the player.
     */
    @Override
    protected void showContentVideoView() {

        if (mInitedFlag == 4321) {
            if (mCustomCoverView == null) {
                mCustomCoverView = (FrameLayout) FrameLayout.inflate(getContext(),
                        R.layout.video_custom_cover, null);
            }
            // The cover fills the whole view and carries the volume, seek and progress parts.
            addView(mCustomCoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mCustomCoverView.findViewById(cn.seldanix.base.R.id.sub_text).setVisibility(View.GONE);
            mVolumeProgressView = new VolumeProgressView(mCustomCoverView, "");
            mVolumeProgressView.setVisibility(View.GONE);

            mSeekTextView = new SeekTextView(mCustomCoverView);
            mSeekTextView.setVisibility(View.GONE);
            mVideoProgressView = new VideoProgressView(mCustomCoverView);
            mVideoProgressView.setVisibility(View.GONE);

            mPauseIcon = (ImageView) mCustomCoverView.findViewById(R.id.current_time_view);

            // Replaces the base progress view with the spinner, which the net speed listener casts
            // back to CustomProgressView.
            mProgressView = new CustomProgressView(getContext(), mVideoLoadingText);
            addView(mProgressView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            mNetSpeed = NetSpeed.getInstance();
            if (mNetSpeed != null) {
                mNetSpeed.setOnNetSpeedRefreshListener(mNetSpeedListener);
            }

            mFullScreenControls = new FullScreenControls();

            // Created only once, so running this method again keeps the existing listener.
            if (mStatusListener == null) {
                mStatusListener = new MediaPlayerBridge.StatusListener() {

                    @Override
                    public void onPause() {
                        // paused
                        mCurrentState = 2;
                        mFullScreenControls.show(0);
                    }

                    @Override
                    public void onStart() {
                        // playing
                        mCurrentState = 1;
                        mFullScreenControls.show();
                    }

                    @Override
                    public void onSeekComplete() {

                        // The finished seek is cleared first. A target queued meanwhile is then
                        // sought directly, and only when none is queued does the seek UI close.
                        mPlayerSeekingTarget = -1;
                        if (mNewSeekTarget >= 0) {
                            mPlayerSeekingTarget = mNewSeekTarget;
                            mNewSeekTarget = -1;
                            seekTo(mPlayerSeekingTarget);
                        } else {
                            Log.i(TAG, "zyl:onseekcomplete");
                            stopSeekVideo();
                        }
                    }
                };
            }
        }

    }

    /**
     * Registers the seek-to receiver once, before the base class opens the video. The receiver is
     * the only way realSeek is reached.
     */
    @Override
    protected void openVideo() {

        if (mInitedFlag == 4321) {
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("com.galtator.action.HLS_SEEKTO");
            if (mAsyncSeekReceiver == null) {
                mAsyncSeekReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Defaults to -1 when the extra is missing. realSeek then keeps the
                        // current mCurrentPos.
                        int position = intent.getIntExtra("position", -1);
                        Log.i(TAG, "zyl:seek receiver, position=" + mCurrentPos);
                        realSeek(position);
                    }

                };
                getContext().registerReceiver(mAsyncSeekReceiver, filter1);
            }
            Log.i(TAG, "openVideo(): this=" + this + " mVolumeProgressView=" + mVolumeProgressView);
            super.openVideo();
        }
    }

    /**
     * Detaches the speed listener, stops progress polling, and unregisters the seek receiver
     * before the base teardown. The stop broadcast is sent only while a receiver was registered,
     * so it goes out once per registration.
     */
    @Override
    public void removeSurfaceView() {
        removeNetSpeedListener();
        if (mVideoProgressView != null) {
            mVideoProgressView.stopUpdateProgress();
        }
        if (mAsyncSeekReceiver != null) {
            getContext().unregisterReceiver(mAsyncSeekReceiver);
            mAsyncSeekReceiver = null;
            Intent i = new Intent("com.galtator.action.STOP_HLS");
            getContext().sendBroadcast(i);
        }
        super.removeSurfaceView();
    }

    /**
     * Every call overwrites mCurrentPos. During a seek that would replace the pending target, so
     * the progress poller calls the base method directly.
     */
    @Override
    protected int getCurrentPosition() {
        mCurrentPos = super.getCurrentPosition();
        return mCurrentPos;
    }

    /**
     * Once metadata arrives, the volume and progress views are enabled. Controls then show with
     * the normal timeout while playing, or stay up (timeout 0) when paused.
     */
    @Override
    protected void onUpdateMediaMetadata(
            int videoWidth,
            int videoHeight,
            int duration,
            boolean canPause,
            boolean canSeekBack,
            boolean canSeekForward) {
        super.onUpdateMediaMetadata(videoWidth, videoHeight, duration, canPause,
                canSeekBack, canSeekForward);
        mVolumeProgressView.setEnable(true);
        mVideoProgressView.setEnable(true);
        if (mFullScreenControls != null) {
            Log.i(TAG, "onUpdateMediaMetadata show control");
            if (isPlaying()) mFullScreenControls.show();
            else mFullScreenControls.show(0);
        }
    }

    @Override
    protected void onCompletion() {
        super.onCompletion();
        if (mFullScreenControls != null) {
            if (isPlaying()) {
                mFullScreenControls.show();
            } else {
                mFullScreenControls.show(0);
            }
        }
    }

    /**
     * The bar rectangle is null until the first layout pass, and the check skips the hover then.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        Rect rect = mVideoProgressView.getRect();
        if (rect != null && rect.contains((int) event.getX(), (int) event.getY())) {
            if (mFullScreenControls != null)
                mFullScreenControls.show();
        }
        return super.onHoverEvent(event);
    }

    public void removeNetSpeedListener() {
        if (mNetSpeed != null) {
            mNetSpeed.removeOnNetSpeedRefreshListener(mNetSpeedListener);
        }
    }

    /**
     * Does nothing outside playback state. Otherwise it stores the start point, places the seek
     * label there and keeps the controls on screen. Example: a 125000 ms video gives
     * mSeekMaxSeconds 122.
     */
    private void startSeekVideo() {
        if (isInPlaybackState()) {
            mPosBeforeSeek = getCurrentPosition();
            mSeekTextView.SetSeekFrom(mPosBeforeSeek);
            mSeekTextView.SetSeekTo(mPosBeforeSeek, getDuration());
            mSeekTextView.setVisibility(View.VISIBLE);
            mDuringSeek = true;
            mSeekMaxSeconds = getDuration() / 1000 - 3;
            mSeekRangeSeconds = mSeekMaxSeconds;
            mFullScreenControls.show(0);
        }
    }

    /**
     * Moves the pending target either by an absolute drag distance from the start point (use_inch)
     * or by a relative step from the current target. The result is clamped to 0 through
     * mSeekMaxSeconds seconds. Example: with max 122 and a 10000 ms step from 118000, the target
     * is capped at 122000.
     */
    private void seekVideo(int dx_inch, int time_ms, boolean use_inch) {
        if (isInPlaybackState()) {
            if (use_inch) {
                // Example: range 122 s and dx 150 gives 150 * 1000 * 122 / 300 = 61000 ms past the
                // start point. The product is computed in long.
                mCurrentPos = mPosBeforeSeek + (int) ((long) dx_inch * 1000 * mSeekRangeSeconds / 300);
            } else {
                mCurrentPos += time_ms;
            }

            if (mCurrentPos > mSeekMaxSeconds * 1000) {
                mCurrentPos = mSeekMaxSeconds * 1000;
            }

            if (mCurrentPos < 0) {
                mCurrentPos = 0;
            }
            mSeekTextView.SetSeekTo(mCurrentPos, getDuration());
        }
    }

    /**
     * If the target moved and no player seek is running, it is broadcast to this app's package. If
     * a seek is running, it is queued for onSeekComplete. An unchanged target ends the seek at
     * once, unless a player seek is still in flight; that seek's completion closes it.
     */
    private void seekTargetSet() {
        if (mPosBeforeSeek != mCurrentPos) {

            if (mPlayerSeekingTarget < 0) {
                Intent i = new Intent("com.galtator.action.SEEK_ASYNC");
                i.putExtra("position", mCurrentPos);
                i.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(i);
            } else {
                mNewSeekTarget = mCurrentPos;
            }
        } else {
            // seek to the same place
            if (mPlayerSeekingTarget < 0) {
                stopSeekVideo();
            }
        }
    }

    /**
     * Only a positive position replaces mCurrentPos, so 0 or -1 seeks to the pending target. It
     * records the target so later commits queue behind it and shows the spinner until
     * onSeekComplete.
     */
    private void realSeek(int position) {
        if (position > 0) {
            mCurrentPos = position;
        }
        mProgressView.setVisibility(View.VISIBLE);
        mPlayerSeekingTarget = mCurrentPos;
        seekTo(mCurrentPos);
    }

    /**
     * The spinner is hidden even outside playback state. The seek flag and label are reset only in
     * playback state.
     */
    private void stopSeekVideo() {

        mProgressView.setVisibility(View.GONE);
        if (isInPlaybackState()) {
            mDuringSeek = false;
            mSeekTextView.setVisibility(View.GONE);
            mFullScreenControls.show();
        }
    }

    /**
     * Chooses the arrow-key seek step from the duration band. Example: a 25-minute video is under
     * 30 minutes but not under 20, so it gets section 3 and a 15000 ms step.
     */
    private int calculateSeekStep() {
        int step;
        int duration = getDuration();
        int seek_section = 1;
        if (duration < 5 * 60 * 1000) {
            seek_section = 1;
        } else if (duration < 20 * 60 * 1000) {
            seek_section = 2;
        } else if (duration < 30 * 60 * 1000) {
            seek_section = 3;
        } else if (duration < 60 * 60 * 1000) {
            seek_section = 4;
        } else {
            seek_section = 5;
        }

        switch (seek_section) {
            case 1:
                step = 5000;
                break;
            case 2:
                step = 10000;
                break;
            case 3:
                step = 15000;
                break;
            case 4:
                step = 20000;
                break;
            case 5:
                step = 30000;
                break;
            default:
                step = 10000;
                break;
        }
        return step;
    }

    /**
     * Volume is tracked on a 0 to 100 scale and mapped to the music stream. Before the first
     * change the scale is seeded from the stream. Example: stream 7 of 15 gives 7*100/15 = 46;
     * adding 10 gives 56; 56*15/100 sets the stream to 8.
     */
    private void setSystemVolume(int progress_change) {
        int progress = mVolumeProgressView.getProgress();
        int max_progress = mVolumeProgressView.getMaxProgress();
        if (mAudioManager == null) {
            mAudioManager = (android.media.AudioManager) getContext().getSystemService(
                    Context.AUDIO_SERVICE);
        }
        if (progress < 0) {
            int current_volume = mAudioManager
                    .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
            int max_volume = mAudioManager
                    .getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            progress = current_volume * max_progress / max_volume;
        }

        progress += progress_change;

        if (progress > max_progress) {
            progress = max_progress;
        }
        if (progress < 0) {
            progress = 0;
        }

        // Clearing the pending hide first restarts the three-second window on every change.
        mMainThreadHandler.removeCallbacks(mHideVolumeProgress);
        mVolumeProgressView.setProgress(progress);
        mVolumeProgressView.setVisibility(View.VISIBLE);

        mMainThreadHandler.postDelayed(mHideVolumeProgress, 3000);

        int max_volume = mAudioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        int current_volume = progress * max_volume / max_progress;
        mAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, current_volume, 0);

        Log.i(TAG, "setVolumeProgress progress=" + progress + " max_volume=" + max_volume
                + " current_volume=" + current_volume);
    }

    /**
     * Thin wrapper over the progress view and pause icon. show() uses the default timeout and also
     * restores the system UI, while show(0) keeps the bar up until hidden.
     */
    private class FullScreenControls {
        public FullScreenControls() {

        }

        public void show() {
            updatePauseIconVisibilty();
            mVideoProgressView.show();
            setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
        }

        public void show(int timeout_ms) {
            updatePauseIconVisibilty();
            mVideoProgressView.show(timeout_ms);
        }

        public void hide() {
            mVideoProgressView.hide();
            mPauseIcon.setVisibility(View.GONE);
        }

        private void updatePauseIconVisibilty() {
            // paused
            if (mCurrentState == 2) {
                mPauseIcon.setVisibility(View.VISIBLE);
            } else {
                mPauseIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses a clip drawable as the bar. Its level is progress times 100, so 0 to 100 maps onto the
     * drawable's 0 to 10000 range.
     */
    private static class VolumeProgressView {
        LinearLayout mVolumeProgressBar;
        ClipDrawable mProgressDrawable;
        private TextView mTextView;
        private String mVolumeString;
        /**
         * Until setEnable(true), which happens on metadata update, every setVisibility call hides
         * the bar.
         */
        Boolean mEnabled = false;
        Boolean mInited = false;

        public VolumeProgressView(View parent_view, String volumeText) {
            mVolumeProgressBar = (LinearLayout) parent_view.findViewById(R.id.seek_text_from_time);
            ImageView img = (ImageView) parent_view.findViewById(R.id.seek_text_to_time);
            mProgressDrawable = (ClipDrawable) img.getDrawable();
            mTextView = (TextView) parent_view.findViewById(R.id.vertical_progress);
            mVolumeString = volumeText;
        }

        public void setProgress(int progress) {
            mInited = true;
            mProgressDrawable.setLevel(progress * 100);
            setVolumeValue(progress);
        }

        public int getMaxProgress() {
            return 100;
        }

        public int getProgress() {
            // Returns -1 before the first setProgress, which tells setSystemVolume to read the
            // stream volume instead.
            return mInited ? mProgressDrawable.getLevel() / 100 : -1;
        }

        public void setEnable(boolean enable) {
            mEnabled = enable;
        }

        public void setVisibility(int visible) {
            if (mEnabled) {
                mVolumeProgressBar.setVisibility(visible);
            } else {
                mVolumeProgressBar.setVisibility(View.GONE);
            }
        }

        private void setVolumeValue(int volume) {
            mTextView.setText(mVolumeString + String.valueOf(volume));
        }

    }

    /**
     * Shows the progress bar with current and total time, and hides itself through MSG_HIDE after
     * a timeout. While visible it refreshes every 500 ms.
     */
    private class VideoProgressView {
        private static final int MSG_HIDE = 1;
        private LinearLayout mVideoProgressView;
        private FrameLayout mProgressBar;
        private ImageView mProgressBarImage;
        private ClipDrawable mProgressDrawable;
        private TextView mCurrentTimeView;
        private TextView mTotalTimeView;
        private SimpleDateFormat mDateFormat;
        private SimpleDateFormat mDateFormatHour;
        private Handler mHandler;
        /**
         * Width in pixels of the bar image, read on the first tick that finds it non-zero. It is
         * shared with SeekTextView so both place points on the same scale.
         */
        private double mProgressBarWidth = 0;
        private boolean mUpdatingProgress = false;
        private boolean mEnable = false;
        /**
         * When set, hides with no timeout leave the bar visible.
         */
        private boolean mPinToScreen = false;
        /**
         * Screen coordinates of the bar, filled on each global layout. It stays null until the
         * first layout.
         */
        private Rect mVideoProgressViewRect = null;

        public VideoProgressView(View parent_view) {
            mVideoProgressView = (LinearLayout) parent_view.findViewById(R.id.vp_image);
            mProgressBarImage = (ImageView) parent_view.findViewById(R.id.video_progress_bar);
            mProgressDrawable = (ClipDrawable) mProgressBarImage.getDrawable();
            mCurrentTimeView = (TextView) parent_view.findViewById(R.id.total_time_view);
            mTotalTimeView = (TextView) parent_view.findViewById(R.id.seek_pointer_time);
            mProgressBar = (FrameLayout) parent_view.findViewById(R.id.video_progress_view);

            mProgressBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for down and move keeps the following events of the gesture
                    // coming to this listener, so the up event arrives.
                    boolean result = true;
                    int what = event.getAction();
                    switch (what) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i(TAG, "ACTION_DOWN");
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Log.i(TAG, "ACTION_MOVE");
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.i(TAG, "ACTION_UP");

                            // Maps the raw touch x across the bar's on-screen rectangle to a time.
                            // Example: left 100, width 1000, x 600 and a 600000 ms video give
                            // 300000 ms. The rectangle must already be set by the layout listener.
                            double seektime = ((((double) event.getRawX() - mVideoProgressViewRect.left) / mVideoProgressViewRect.width())) * getDuration();
                            // startSeekVideo refreshes mCurrentPos from the player. The touch
                            // target is then applied as a relative step from there and committed
                            // at once.
                            startSeekVideo();
                            double r_seektime = seektime - mCurrentPos;
                            seekVideo(0, (int) (r_seektime), false);
                            seekTargetSet();
                            break;
                        default:
                            result = false;
                            break;
                    }
                    return result;
                }

            });
            mProgressBar.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            mVideoProgressViewRect = new Rect();
                            Rect RelativeRect = new Rect();
                            mProgressBar.getGlobalVisibleRect(mVideoProgressViewRect);
                            mProgressBar.getLocalVisibleRect(RelativeRect);

                        }

                    });
            mProgressDrawable.setLevel(0);
            // Both formats use GMT so that a Date built from a millisecond count prints elapsed
            // time. Example: 3723000 ms prints 01:02:03 with the hour format.
            mDateFormat = new SimpleDateFormat("mm:ss");
            mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            mDateFormatHour = new SimpleDateFormat("HH:mm:ss");
            mDateFormatHour.setTimeZone(TimeZone.getTimeZone("GMT+00"));

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_HIDE:
                            hide();
                            break;
                    }
                }
            };
        }

        /**
         * One refresh tick. It reads the player through the base method so an active seek target
         * in mCurrentPos is kept, then reschedules itself while polling is on.
         */
        private Runnable mUpdateProgress = new Runnable() {
            @Override
            public void run() {
                int cur_time = FullScreenVideo.super.getCurrentPosition();
                int dur_time = getDuration();
                if (mProgressBarWidth == 0) {
                    mProgressBarWidth = mProgressBarImage.getWidth();
                    mSeekTextView.setProgressBarWidth(mProgressBarWidth);
                    Log.i(TAG, "mUpdateProgress: bar width=" + mProgressBarWidth);
                }

                // Under an hour the label uses mm:ss at size 24; from an hour on it uses HH:mm:ss
                // at the smaller size 20 to fit.
                if (cur_time < 60 * 60 * 1000) {
                    mCurrentTimeView.setText(mDateFormat.format(new Date(cur_time)));
                    mCurrentTimeView.setTextSize(24);
                } else {
                    mCurrentTimeView.setText(mDateFormatHour.format(new Date(cur_time)));
                    mCurrentTimeView.setTextSize(20);
                }

                // With no known duration the bar stays empty, the current time sits at the left
                // edge and the total is hidden.
                if (dur_time <= 0) {
                    mProgressDrawable.setLevel(0);
                    adjustCurretTimeViewLayout((int) (2 * SystemInfo.getScreenInfo().DpiScale));
                    mTotalTimeView.setVisibility(View.GONE);
                } else {
                    // The fraction is scaled to the clip drawable range. Example: 30000 of 120000
                    // ms gives level 2500.
                    int progress = (int) ((cur_time / (double) dur_time) * 10000);
                    mProgressDrawable.setLevel(progress);
                    adjustCurretTimeViewLayout((int) (2 * SystemInfo.getScreenInfo().DpiScale
                            + mProgressBarWidth * cur_time / dur_time));
                    mTotalTimeView.setVisibility(View.VISIBLE);
                    if (dur_time < 60 * 60 * 1000) {
                        mTotalTimeView.setText(mDateFormat.format(new Date(dur_time)));
                        mTotalTimeView.setTextSize(24);
                    } else {
                        mTotalTimeView.setText(mDateFormatHour.format(new Date(dur_time)));
                        mTotalTimeView.setTextSize(20);
                    }
                }

                // stopUpdateProgress clears this flag, so the chain ends after the current tick.
                if (mUpdatingProgress) {
                    mHandler.postDelayed(mUpdateProgress, 500);
                }
            }
        };

        /**
         * Visibility also drives polling: it runs only while the bar is visible.
         */
        public void setVisibility(int visible) {
            mVideoProgressView.setVisibility(visible);
            if (visible == View.VISIBLE) {
                startUpdateProgress();
            } else {
                stopUpdateProgress();
            }
        }

        public int getVisibility() {
            return mVideoProgressView.getVisibility();
        }

        /**
         * Re-applies the bar state at once: with no timeout when enabled, hidden otherwise. When
         * pinned, that hide leaves the bar visible.
         */
        public void pinToScreen(boolean enable) {
            mPinToScreen = enable;
            if (mEnable) {
                show(0);
            } else {
                hide();
            }
        }

        public void setEnable(boolean enable) {
            mEnable = enable;
            if (!mEnable) {
                hide();
            }
        }

        public void show() {
            show(3000);
        }

        /**
         * A timeout of 0 keeps the bar up. Any other value schedules a hide after that many ms and
         * replaces any hide already pending. Nothing happens while disabled.
         */
        public void show(int timeout_ms) {
            if (mEnable) {
                mHandler.removeMessages(MSG_HIDE);
                setVisibility(View.VISIBLE);
                if (timeout_ms != 0) {
                    hide(timeout_ms);
                }
            }
        }

        public void hide() {
            hide(0);
        }

        /**
         * Any pending hide message is dropped first, so only the latest request counts.
         */
        private void hide(int timeout_ms) {
            mHandler.removeMessages(MSG_HIDE);
            if (timeout_ms == 0) {
                if (!mPinToScreen) {
                    setVisibility(View.GONE);
                }
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_HIDE, timeout_ms);
            }
        }

        /**
         * The guard keeps a second call from starting a parallel refresh chain. The first tick
         * runs right away.
         */
        private void startUpdateProgress() {
            if (!mUpdatingProgress) {
                mUpdatingProgress = true;
                mHandler.removeCallbacks(mUpdateProgress);
                mUpdateProgress.run();
            }
        }

        private void stopUpdateProgress() {
            mHandler.removeCallbacks(mUpdateProgress);
            mUpdatingProgress = false;
        }

        public Rect getRect() {
            return mVideoProgressViewRect;
        }

        /**
         * Puts the label's right edge at the offset. If that would leave it within two DPI units
         * of the left edge, its left edge goes at the offset instead.
         */
        private void adjustCurretTimeViewLayout(int time_offset_x) {
            FrameLayout.LayoutParams viewlp = (FrameLayout.LayoutParams) mCurrentTimeView.
                    getLayoutParams();
            viewlp.leftMargin = time_offset_x - mCurrentTimeView.getWidth();
            if (viewlp.leftMargin <= 2 * SystemInfo.getScreenInfo().DpiScale) {
                viewlp.leftMargin = time_offset_x;
            }
            mCurrentTimeView.setLayoutParams(viewlp);
        }

    }

    /**
     * Draws the seek target label and a pointer above the bar at the target's place.
     */
    private class SeekTextView {
        private TextView mSeekToTextView;
        private SimpleDateFormat mDateFormat;
        private SimpleDateFormat mDateFormatHour;
        private double mProgressBarWidth = 0;
        private View mSeekPointerView;

        public SeekTextView(View parent_view) {
            mSeekToTextView = (TextView) parent_view.findViewById(R.id.vp_text);
            mSeekPointerView = parent_view.findViewById(R.id.progress_bar_clip);
            mDateFormat = new SimpleDateFormat("mm:ss");
            mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            mDateFormatHour = new SimpleDateFormat("HH:mm:ss");
            mDateFormatHour.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        }

        public void setVisibility(int visible) {
            mSeekToTextView.setVisibility(visible);
            mSeekPointerView.setVisibility(visible);
        }

        public void SetSeekFrom(int seek_from_ms) {}

        public void setProgressBarWidth(double width) {
            mProgressBarWidth = width;
        }

        /**
         * Both the pointer and the label are moved to the same offset. Example: bar width 800,
         * target 60000 of 240000 ms and DpiScale 2 give 800*0.25 + 2 = 202. A non-positive total
         * leaves them unchanged. The offset is only DpiScale until the bar width is known.
         */
        public void SetSeekTo(int seek_to_ms, int total_time_ms) {
            if (total_time_ms > 0) {
                int x_offset = (int) (mProgressBarWidth * seek_to_ms / total_time_ms
                        + SystemInfo.getScreenInfo().DpiScale * 1);
                FrameLayout.LayoutParams pointer_lp = (FrameLayout.LayoutParams) mSeekPointerView.
                        getLayoutParams();
                pointer_lp.leftMargin = x_offset;
                mSeekPointerView.setLayoutParams(pointer_lp);
                FrameLayout.LayoutParams viewlp = (FrameLayout.LayoutParams) mSeekToTextView
                        .getLayoutParams();
                viewlp.leftMargin = x_offset;
                mSeekToTextView.setLayoutParams(viewlp);
                if (seek_to_ms < 60 * 60 * 1000) {
                    mSeekToTextView.setText(mDateFormat.format(new Date(seek_to_ms)));
                    mSeekToTextView.setTextSize(24);
                } else {
                    mSeekToTextView.setText(mDateFormatHour.format(new Date(seek_to_ms)));
                    mSeekToTextView.setTextSize(20);
                }
            }
        }
    }

    /**
     * Maps remote keys to playback, seek, volume and exit. It returns true for every key it knows,
     * even when the action does nothing, and false otherwise.
     */
    public boolean onKeyEvent(int key_code, int key_action, KeyEvent event) {
        boolean ret_val = true;
        int step, diff_progress;
        Log.i(TAG, "onKey keycode=" + key_code + "  action=" + event.getAction());
        // Play/pause toggles on key down. The separate play and pause keys act only when the state
        // actually changes.
        if (key_code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (key_action == KeyEvent.ACTION_DOWN) {
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        } else if (key_code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (!isPlaying() && key_action == KeyEvent.ACTION_DOWN) {
                start();
            }
        } else if (key_code == KeyEvent.KEYCODE_MEDIA_PAUSE || key_code == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (isPlaying() && key_action == KeyEvent.ACTION_DOWN) {
                pause();
            }
        } else if (key_code == KeyEvent.KEYCODE_DPAD_CENTER || key_code == KeyEvent.KEYCODE_ENTER) {
            // Toggles using the tracked state, so it does nothing in any state other than paused
            // or playing.
            if (key_action == KeyEvent.ACTION_DOWN) {
                // 2: paused, 1: playing
                if (mCurrentState == 2) {
                    start();
                } else if (mCurrentState == 1) {
                    pause();
                }
            }
        } else if (key_code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (key_action == KeyEvent.ACTION_DOWN) {
                // Physical keys seek only when no phone seek owns the state. Each press moves one
                // step from the pending target, and the commit is pushed 600 ms ahead, so a run of
                // presses ends in one seek.
                if (mSeekerType == SEEKER_TYPE_none || mSeekerType == SEEKER_TYPE_physic) {
                    mSeekerType = SEEKER_TYPE_physic;
                    if (!mDuringSeek) {
                        startSeekVideo();
                    }
                    step = calculateSeekStep();
                    seekVideo(0, 0 - step, false);
                    mMainThreadHandler.removeCallbacks(mPhysicRemoteSeekTargetSet);
                    mMainThreadHandler.postDelayed(mPhysicRemoteSeekTargetSet, 600);
                }
            }
        } else if (key_code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (key_action == KeyEvent.ACTION_DOWN) {
                if (mSeekerType == SEEKER_TYPE_none || mSeekerType == SEEKER_TYPE_physic) {
                    mSeekerType = SEEKER_TYPE_physic;
                    if (!mDuringSeek) {
                        startSeekVideo();
                    }
                    step = calculateSeekStep();
                    seekVideo(0, step, false);
                    mMainThreadHandler.removeCallbacks(mPhysicRemoteSeekTargetSet);
                    mMainThreadHandler.postDelayed(mPhysicRemoteSeekTargetSet, 600);
                }
            }
        } else if (key_code == KeyEvent.KEYCODE_DPAD_UP) {
            if (key_action == KeyEvent.ACTION_DOWN) {
                // Each up or down press changes volume by 10 points on the 0 to 100 scale.
                diff_progress = 10;
                setSystemVolume(diff_progress);
            }
        } else if (key_code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (key_action == KeyEvent.ACTION_DOWN) {
                diff_progress = -1 * 10;
                setSystemVolume(diff_progress);
            }
        } else if (key_code == KeyEvent.KEYCODE_BACK) {
            // Acts on key up, while the down event is still reported as consumed.
            if (key_action == KeyEvent.ACTION_UP) {
                exitFullscreen(false);
            }
        } else if (key_code == KeyEvent.KEYCODE_MENU) {
            // consumed without action
        } else {
            ret_val = false;
        }
        return ret_val;
    }

    /**
     * Handles remote control commands.
     */
    public Bundle onRemoteCommand(int cmd, String param_json, Bundle param_bundle) {
        // Handles a command only when param_json is present and parses. Either way the reply
        // carries the command id, so the caller can match it.
        Bundle ret_val = new Bundle();
        JSONObject vc_json_obj;

        if (param_json != null) {
            try {
                vc_json_obj = new JSONObject(param_json);
                if (cmd == RemoteVideoControlReceiver.CMD_ID_getCurrentTime) {
                    ret_val.putInt("len", getDuration());
                    // During a seek the remote side sees the pending target rather than the player
                    // position.
                    if (mDuringSeek) {
                        ret_val.putInt("now", mCurrentPos);
                    } else {
                        ret_val.putInt("now", getCurrentPosition());
                    }
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_startSeek) {
                    // Phone seeks are refused while physical keys own the seek. startSeek claims
                    // it, and seekTargetSet commits it and releases it.
                    if (mSeekerType == SEEKER_TYPE_none || mSeekerType == SEEKER_TYPE_phone) {
                        mSeekerType = SEEKER_TYPE_phone;
                        startSeekVideo();
                    }
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_seekPointMove) {
                    if (mSeekerType == SEEKER_TYPE_none || mSeekerType == SEEKER_TYPE_phone) {
                        // The distance is converted in seekVideo: 300 units span the whole seek
                        // range, measured from the start point.
                        int dx = vc_json_obj.getInt("distance");
                        seekVideo(dx, 0, true);
                    }

                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_seekTargetSet) {
                    if (mSeekerType == SEEKER_TYPE_none || mSeekerType == SEEKER_TYPE_phone) {
                        seekTargetSet();
                        mSeekerType = SEEKER_TYPE_none;
                    }

                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_getPlayingStatus) {
                    // status: 2 paused, 1 playing, 0 otherwise
                    if (mCurrentState == 2) {
                        ret_val.putInt("status", 2);
                    } else if (mCurrentState == 1) {
                        ret_val.putInt("status", 1);
                    } else {
                        ret_val.putInt("status", 0);
                    }
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_resumeVideo) {
                    start();
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_pauseVideo) {
                    pause();
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_exitFullScreen) {
                    exitFullscreen(false);
                } else if (cmd == RemoteVideoControlReceiver.CMD_ID_setVolumeChange) {
                    int vol_change = vc_json_obj.getInt("volume_diff");
                    setSystemVolume(vol_change);
                } else {
                    Log.e(TAG, "ParseVideoCmd Unknown type=" + cmd);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON error");
            }
        }
        ret_val.putInt("cmd", cmd);
        return ret_val;
    }

    /**
     * Loading spinner with a text line on top. The text shows the loading label at first and net
     * speed later.
     */
    public static class CustomProgressView extends LinearLayout {
        private FrameLayout mProgressBar_parent;
        private FrameLayout mProgressBar;
        private TextView mTextView;

        public CustomProgressView(Context context, String videoLoadingText) {
            super(context);
            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
            mProgressBar_parent = new FrameLayout(context);
            addView(mProgressBar_parent,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            mProgressBar_parent.setForegroundGravity(Gravity.CENTER);
            mProgressBar = new FrameLayout(context);
            mTextView = new TextView(context);
            mTextView.setText(videoLoadingText);
            mTextView.setGravity(Gravity.CENTER);


            mProgressBar_parent.addView(mProgressBar,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            mTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ViewGroup.LayoutParams outter_lp = mProgressBar.getLayoutParams();
            // Sized as a square of 150/1280 of the screen width. Example: a 1920-pixel-wide screen
            // gives 225 by 225.
            outter_lp.width = screen_info.ScreenWidth * 150 / 1280;
            outter_lp.height = outter_lp.width;
            mProgressBar.setLayoutParams(outter_lp);
            // Scales a size of 24 at a 1280 width into sp units and rounds. Example: width 1920
            // with SpScale 1.5 gives 36/1.5 = 24.
            mTextView.setTextSize((int) (screen_info.ScreenWidth * 24.0f / 1280.0f / screen_info.SpScale + 0.5f));
            mProgressBar_parent.addView(mTextView);
        }

        public void setProgressText(String text) {
            Log.d(TAG, "wmr:setProgressText=" + text);
            mTextView.setText(text);
        }

        /**
         * Showing loads the animation into mProgressBar and starts it, and hiding unloads it.
         * Child 0 is cast to ImageView and its drawable to AnimationDrawable, so the loaded image
         * must sit there.
         */
        @Override
        public void setVisibility(int visible) {
            if (visible == View.VISIBLE) {
                ImageResourceManager.getInstance().loadAnimationImage(mProgressBar,
                        R.drawable.new_tab_loading_anim, true);
                ImageView anim_view = (ImageView) mProgressBar.getChildAt(0);
                AnimationDrawable loading_anim_drawable = (AnimationDrawable) anim_view
                        .getDrawable();
                loading_anim_drawable.start();
            } else {
                ImageResourceManager.getInstance().unloadAnimationImage(mProgressBar);
            }
            super.setVisibility(visible);
        }
    }

}
