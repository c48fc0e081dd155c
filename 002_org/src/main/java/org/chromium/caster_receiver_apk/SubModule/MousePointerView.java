/*
 * Drives an on-screen mouse cursor from remote gesture events and turns clicks and drags into taps
 * and drags on the page. moveTo converts each position into the icon's top-left corner. Drawing
 * runs on a dedicated handler thread at most about 30 times a second, with only one draw queued at
 * a time. Visibility combines three flags and is applied on that same thread. A click plays a
 * fading ripple on the overlay layer and sends the pointer position to the touch dispatcher;
 * vertical cursor movement is also passed to the scroll effect.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;

import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.ui.gfx.DeviceDisplayInfo;

public class MousePointerView implements  RemoteGuestureReceiver.Pointer {
    private static final String TAG = "MousePointerView";
    private TvMainActivity mTvMainActivity;


    /**
     * Frame cap for cursor drawing; by integer division the minimum gap between draws is 1000 / 30
     * = 33 ms.
     */
    static final int LIMITED_FPS = 30;

    /**
     * Starts with the cursor centred on the display. The handler thread must run before any
     * visibility change or draw is posted, and the ripple view is built before the cursor view is
     * created.
     */
    public MousePointerView(TvMainActivity activity) {
        DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create(activity.getActualActivity());
        mScreenWidth = device_display_info.getDisplayWidth();
        mScreenHeight = device_display_info.getDisplayHeight();
        mCursorTop = mScreenHeight / 2;
        mCursorLeft = mScreenWidth / 2;
        mTvMainActivity = activity;

        mCursorControlThread = new HandlerThread("cursor_control_thread");
        mCursorControlThread.start();
        mCursorControlThreadHandler = new Handler(mCursorControlThread.getLooper());


        InitTouchPointAnimation();

        turnCursorServiceOn();
    }

    @Override
    public void showing() {
        mMouseShowing = true;
        onShowingFlagsChange();
    }

    @Override
    public void hiding() {
        mMouseShowing = false;
        onShowingFlagsChange();
    }

    /**
     * Replaces the constructor's display size with the default display's metrics; moveTo's clamp
     * and edge checks use whichever values are current.
     */
    public void InitScreenInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        mTvMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;
    }

    @Override
    public void moveTo(int x, int y) {
    	// Keeps y at least 10 px inside the top and bottom edges; on a 1080 px screen y is clamped
    	// to 10..1070. x is not clamped.
    	if(y>= mScreenHeight-10||y<=10){
    		Log.d(TAG,"wmr'td:y="+y);
    		if(y>= mScreenHeight-10) y=mScreenHeight-10;
    		if(y<=10) y=10;
    	}
        CursorView cursor_view = cursorView();
        if (cursor_view == null) return;

        // The icon size is read once; a zero size means the image is not ready, so this move is
        // dropped and the size is read again on the next call.
        if (!mIconSizeInited) {
            mIconHalfWidth = cursor_view.getCursorWidth() / 2;
            mIconHalfHeight = cursor_view.getCursorHeight() / 2;
            if (mIconHalfWidth == 0 || mIconHalfHeight == 0) {
                Log.w(TAG, "moveTo(): ICON size is zero...");
                return;
            }
            mIconSizeInited = true;
        }

        int old_top = mCursorTop;

        // Near the bottom or right edge the hot spot moves further into the icon
        if (y < mScreenHeight - cursor_view.getCursorHeight() * 2 / 3 &&
                (x < mScreenWidth - cursor_view.getCursorWidth() * 2 / 3 || y < cursor_view.getCursorWidth() * 2 / 3)) {
            // The hot spot lies 27% into the icon away from the edges and 73% near them. Example:
            // a 60 px icon on 1920x1080 gives 2/3 = 40, so for y < 1040 with x < 1880 (or y < 40)
            // the offset is 16 px, else 43 px.
            mIconHalfWidth = (int) (cursor_view.getCursorWidth() * 0.27);
            mIconHalfHeight = (int) (cursor_view.getCursorHeight() * 0.27);
        } else {
            mIconHalfWidth = (int) (cursor_view.getCursorWidth() * 0.73);
            mIconHalfHeight = (int) (cursor_view.getCursorHeight() * 0.73);
        }

        // Stores the icon's top-left corner; getPointerX and getPointerY add the same offsets
        // back, so they return this x and the clamped y.
        mCursorLeft = x - mIconHalfWidth;
        mCursorTop = y - mIconHalfHeight;

        int new_top = mCursorTop;

        Log.d(TAG, " move to x=" + mCursorLeft + " y=" + mCursorTop + " time=" + System.currentTimeMillis());
        // Coalesces moves: while a draw is queued, later calls only update the coordinates, and
        // the queued draw reads the newest ones. Example: 10 ms after the last draw the delay is
        // 33 - 10 = 23 ms; after 33 ms or more it is 0.
        if (!mHasPendingDrawTask) {
            mHasPendingDrawTask = true;

            long gap_time = System.currentTimeMillis() - mLastDrawingTime;
            long delayed_draw = 0;

            if (gap_time < 1000 / LIMITED_FPS) {
                delayed_draw = 1000 / LIMITED_FPS - gap_time;
            }

            mCursorControlThreadHandler.postDelayed(mDrawMouse, delayed_draw);
        }

        // Only vertical movement is reported, as the signed pixel change, to the scroll effect
        // through mMainThreadHandler.
        if (old_top != new_top) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTvMainActivity.quickGet(ScrollEffect.class).handleGradientBlueEffect(new_top - old_top);
                }
            });
        }
    }

    @Override
    public int getPointerX() {
        Log.d("MousePointerView", "mCursorLeft + mIconHalfWidth= "
                + mCursorLeft + " + " + mIconHalfWidth);
        return mCursorLeft + mIconHalfWidth;
    }

    @Override
    public int getPointerY() {
        Log.d("MousePointerView", "mCursorTop + mIconHalfHeight= "
                + mCursorTop + " + " + mIconHalfHeight);
        return mCursorTop + mIconHalfHeight;
    }

    /**
     * Plays the ripple at the current hot spot, then taps the same point through the touch
     * dispatcher.
     */
    @Override
    public void onClick() {
        mTvMainActivity.quickGet(MousePointerView.class).
                startTouchPointAnimation(getPointerX(), getPointerY());

        mTvMainActivity.quickGet(TouchDispatcher.class).
                tapOnPosition(getPointerX(), getPointerY());
    }

    public void startTouchPointAnimation(int x, int y) {
        // Centres a 100 dp square on (x, y); with DpiScale 2 it spans x-100..x+100 and
        // y-100..y+100.
        int animation_view_h = (int) (100.0f * SystemInfo.getScreenInfo().DpiScale);
        int animation_view_w = animation_view_h;

        mTouchWaveView.layout(x - animation_view_w / 2, y - animation_view_h / 2,
                x + animation_view_w / 2, y + animation_view_h / 2);
        mTouchWaveView.startAnimation(mTouchPointAnimation);
    }

    /**
     * Stops any running ripple and hides the view at once.
     */
    public void dismissTouchPointAnimation() {
        mTouchWaveView.clearAnimation();
        mTouchWaveView.setVisibility(View.INVISIBLE);
    }

    public void onScrollHintShow() {
    }

    public void onScrollHintHide() {
    }

    public void onEnterFullScreenVideo() {
        mInFullscreenVideo = true;
        onShowingFlagsChange();
    }

    public void onExitFullScreenVideo() {
        mInFullscreenVideo = false;
        onShowingFlagsChange();
    }

    public boolean isShowing() {
        return mMouseShowing;
    }

    /**
     * Creates the cursor view only if none is held, so repeated calls do nothing;
     * turnCursorServiceOff destroys it and clears the field so it can be created again.
     */
    public void turnCursorServiceOn() {
        if (mCursorView != null) {
            Log.i(TAG, "Already connected to service");
            return;
        }
        mCursorView = new CursorView(mTvMainActivity.getActualActivity());
        mCursorView.onCreate();
    }

    public  void turnCursorServiceOff() {
        if (mCursorView == null) {
            Log.i(TAG, "No connected to any service");
            return;
        }

        Log.i(TAG, "turnCursorServiceOff(): Stop Mouse service");
        mCursorView.onDestroy();
        mCursorView = null;
    }

    /**
     * The cursor shows only when gestures show it, no scroll hint is up and no fullscreen video is
     * playing. Posting to the cursor thread keeps show and hide in order with queued draws.
     */
    private void onShowingFlagsChange() {
        final boolean show_cursor = mMouseShowing && !mScrollHintShowing && !mInFullscreenVideo;
        mCursorControlThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cursorView() != null)
                    cursorView().ShowCursor(show_cursor);
            }
        });
    }

    /**
     * Looks the cursor up through CursorView.get() rather than mCursorView; callers skip their
     * work when it returns null.
     */
    private CursorView cursorView() {
        return CursorView.get();
    }


    private CursorView mCursorView = null;

    /**
     * Runs on the cursor thread. It clears the pending flag first, so a move arriving during the
     * draw queues a new one, then stamps the time used by moveTo's frame cap.
     */
    private Runnable mDrawMouse = new Runnable() {
        @Override
        public void run() {
            mHasPendingDrawTask = false;
            if (cursorView() != null)
                cursorView().Update(getPointerX(), getPointerY(), false);
            mLastDrawingTime = System.currentTimeMillis();
        }
    };

    //We do not support cursor's image when scrolling or show fullscreen video
    boolean mMouseShowing = false;
    boolean mScrollHintShowing = false;
    boolean mInFullscreenVideo = false;

    boolean mIconSizeInited = false;

    int mScreenWidth = 0;
    int mScreenHeight = 0;


    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    private Handler mMainThreadHandler = new Handler();

    private boolean mHasPendingDrawTask = false;
    private long mLastDrawingTime = 0;

    //  Data for cursor moving
    int mCursorTop = 360;

    int mCursorLeft = 640;

    /**
     * Offset from the icon's top-left corner to its hot spot, recomputed on each accepted move.
     */
    int mIconHalfWidth;

    int mIconHalfHeight;

    private Handler mCursorControlThreadHandler = null;

    private HandlerThread mCursorControlThread;

    private ImageView mTouchWaveView;

    private AnimationSet mTouchPointAnimation;

    @Override
    public void clickOnPosition(final double v_percent, final double h_percent) {
        // The percentages are fractions from 0 to 1 of the active shell, offset by its position.
        // The y axis uses v_percent and the x axis uses h_percent, as MOVE_TO_POS does.
        int y = (int) (mTvMainActivity.getActiveShell().getHeight()*v_percent);
        // Example: a shell 1000 px high with top 40 and v_percent 0.5 gives y = 500 + 40 = 540.
        y += mTvMainActivity.getActiveShell().getTop();
        int x = (int) (mTvMainActivity.getActiveShell().getWidth()*h_percent);
        x += mTvMainActivity.getActiveShell().getLeft();
        mTvMainActivity.quickGet(TouchDispatcher.class).tapOnPosition(x, y);
    }

    /**
     * Drag start, move and end all send the current hot spot, so moveTo must update it between
     * calls for the drag to travel.
     */
    @Override
    public void onDragStart() {
        mTvMainActivity.quickGet(TouchDispatcher.class).dragOnPosition(getPointerX(), getPointerY(), true);
    }

    @Override
    public void onDragEnd() {
        mTvMainActivity.quickGet(TouchDispatcher.class).dragOnPosition(getPointerX(), getPointerY(), false);
    }

    @Override
    public void onDrag() {
        mTvMainActivity.quickGet(TouchDispatcher.class).dragMove(getPointerX(), getPointerY());
    }

    /**
     * Builds a ripple that grows from 20% to full size around its centre while fading out, both
     * over 400 ms with a shared interpolator. The image view is added once to the over_layer frame
     * as a 100 dp square and stays invisible except while the animation runs.
     */
    private void InitTouchPointAnimation() {
        float dpi_scale = SystemInfo.getScreenInfo().DpiScale;

        ScaleAnimation scale_animate = new ScaleAnimation(0.2f, 1.0f,
                0.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale_animate.setDuration(400);

        AlphaAnimation alpha_animatin = new AlphaAnimation(1.0f, 0.0f);
        alpha_animatin.setDuration(400);

        FrameLayout over_layer = (FrameLayout) (this.mTvMainActivity.findViewById(R.id.over_layer));

        mTouchWaveView = new ImageView(mTvMainActivity.getActualActivity());
        mTouchWaveView.setScaleType(ImageView.ScaleType.FIT_XY);
        mTouchWaveView.setImageResource(R.drawable.click_wave);

        over_layer.addView(mTouchWaveView, new FrameLayout.LayoutParams((int)(100.0f * dpi_scale),
                (int) (100.0f * dpi_scale)));
        mTouchWaveView.setVisibility(View.INVISIBLE);

        mTouchPointAnimation = new AnimationSet(true);
        mTouchPointAnimation.addAnimation(scale_animate);
        mTouchPointAnimation.addAnimation(alpha_animatin);
        mTouchPointAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTouchWaveView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTouchWaveView.setVisibility(View.INVISIBLE);
            }
        });
    }

}
