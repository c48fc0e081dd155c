/*
 * Stand-in for the browser engine's ContentVideoView (org.chromium.content.browser, customised
 * Chromium content shell), the full-screen view of a page's video. Nothing is decoded or drawn:
 * the player is a clock that runs while "playing", from 0 to the duration given at start, and the
 * status listener hears starts, pauses and seeks. showFullscreen stands for a page video entering
 * full screen; it builds the view with the creator set by resetFullVideoViewCreator.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.chromium.media.MediaPlayerBridge;

public class ContentVideoView extends FrameLayout {
    private static final String TAG = "ContentVideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYBACK_COMPLETED = 3;

    private static ContentVideoViewCreator sCreator;
    private static long sNextNativeId = 1;

    /** The full-screen video shown now, else null. */
    protected static ContentVideoView mActiveInstance;

    protected boolean mCreatedFailed;
    protected int mCurrentState = STATE_IDLE;
    protected View mProgressView;
    protected String mVideoLoadingText;
    protected MediaPlayerBridge.StatusListener mStatusListener;

    private final ContentVideoViewClient mClient;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private int mDurationMs = -1;
    private int mPositionMs;
    private boolean mPlaying;
    private long mPlayingSince;
    private boolean mExited;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            onCompletion();
        }
    };

    public interface ContentVideoViewCreator {
        ContentVideoView create(Context context, long nativeContentVideoView, ContentVideoViewClient client);
    }

    protected ContentVideoView(Context context, long nativeContentVideoView, ContentVideoViewClient client) {
        super(context);
        mClient = client;
        mVideoLoadingText = "Loading video...";
        mCurrentState = STATE_IDLE;
        showContentVideoView();
        mActiveInstance = this;
    }

    /** Sets the factory that builds the view when a page video enters full screen. */
    public static void resetFullVideoViewCreator(ContentVideoViewCreator creator) {
        sCreator = creator;
    }

    /**
     * A page video of the given size and length enters full screen: builds the view, hands it to
     * the client, and posts its metadata with the video playing. Returns null with no creator set.
     */
    public static ContentVideoView showFullscreen(Context context, ContentVideoViewClient client,
            final int width, final int height, final int durationMs) {
        if (sCreator == null) {
            Log.w(TAG, "showFullscreen(): no creator set");
            return null;
        }
        final ContentVideoView view = sCreator.create(context, sNextNativeId++, client);
        if (view == null || view.mCreatedFailed) {
            return null;
        }
        client.onShowCustomView(view);
        view.mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view.mExited) return;
                view.mDurationMs = durationMs;
                view.mPositionMs = 0;
                view.setPlaying(true);
                view.onUpdateMediaMetadata(width, height, durationMs, true, true, true);
            }
        });
        return view;
    }

    /** Hook: the view is to be shown (called from the constructor). */
    protected void showContentVideoView() {
    }

    /** Hook: the video surface is ready. */
    protected void openVideo() {
        Log.i(TAG, "openVideo()");
    }

    /** Hook: the video surface is torn down. */
    public void removeSurfaceView() {
        mMainThreadHandler.removeCallbacks(mCompletion);
    }

    protected int getCurrentPosition() {
        return playerPosition();
    }

    /** Where the player is now, in ms. */
    private int playerPosition() {
        int position = mPositionMs;
        if (mPlaying) {
            position += SystemClock.uptimeMillis() - mPlayingSince;
        }
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    protected void onUpdateMediaMetadata(int videoWidth, int videoHeight, int durationMs,
            boolean canPause, boolean canSeekBack, boolean canSeekForward) {
        mDurationMs = durationMs;
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        mCurrentState = isPlaying() ? STATE_PLAYING : STATE_PAUSED;
    }

    protected void onCompletion() {
        setPlaying(false);
        if (mDurationMs > 0) mPositionMs = mDurationMs;
        mCurrentState = STATE_PLAYBACK_COMPLETED;
    }

    /** Length in ms, or -1 while unknown. */
    protected int getDuration() {
        return isInPlaybackState() ? mDurationMs : -1;
    }

    protected void seekTo(int msec) {
        if (!isInPlaybackState()) return;
        mPositionMs = Math.max(0, mDurationMs > 0 ? Math.min(msec, mDurationMs) : msec);
        restartClock();
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStatusListener != null) mStatusListener.onSeekComplete();
            }
        });
    }

    protected boolean isPlaying() {
        return mPlaying;
    }

    protected boolean isInPlaybackState() {
        return mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE;
    }

    protected void start() {
        if (!isInPlaybackState()) return;
        if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
            mPositionMs = 0;
        }
        setPlaying(true);
        mCurrentState = STATE_PLAYING;
        if (mStatusListener != null) mStatusListener.onStart();
    }

    protected void pause() {
        if (!isInPlaybackState()) return;
        setPlaying(false);
        mCurrentState = STATE_PAUSED;
        if (mStatusListener != null) mStatusListener.onPause();
    }

    /** Leaves full screen: tears the view down and tells the client, once. */
    public void exitFullscreen(boolean releaseMediaPlayer) {
        if (mExited) return;
        mExited = true;
        removeSurfaceView();
        setPlaying(false);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mActiveInstance == this) {
            mActiveInstance = null;
        }
        if (mClient != null) {
            mClient.onDestroyContentVideoView();
        }
    }

    /** Starts or stops the player's clock at the current position. */
    private void setPlaying(boolean playing) {
        mPositionMs = playerPosition();
        mPlaying = playing;
        restartClock();
    }

    /** Counts play time from now on from mPositionMs and (re)arms the end of the video. */
    private void restartClock() {
        mPlayingSince = SystemClock.uptimeMillis();
        mMainThreadHandler.removeCallbacks(mCompletion);
        if (mPlaying && mDurationMs > 0) {
            mMainThreadHandler.postDelayed(mCompletion, Math.max(0, mDurationMs - mPositionMs));
        }
    }
}
