/*
 * Produces synthetic touch input for the keyboard-driven pointer. Taps are injected through
 * Instrumentation on a dedicated background thread and skipped while the activity is paused.
 * Swipes and drags are built as MotionEvents and passed straight to the activity's
 * dispatchTouchEvent on the calling thread. Edge swipes are throttled by a flag that a main-thread
 * handler clears after 500 ms.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class TouchDispatcher extends TvMainActivity.ModulesHelper {
  private final static String TAG = "TouchDispatcher";


  private TvMainActivity mTvMainActivity;

  private Instrumentation mInstrumentation;
  private HandlerThread mInstrumentationThread = null;
  private Handler mInstrumentationHandler = null;


  public TouchDispatcher(TvMainActivity activity) {
    super(activity);
    mTvMainActivity = activity;
    mInstrumentationThread = new HandlerThread("Instrumentation_working");
    mInstrumentationThread.start();
    mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
    mInstrumentation = new Instrumentation();
  }

  /**
   * Returns false, so it never intercepts real touch or generic motion input.
   */
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return false;
  }

  public boolean dispatchGenericMotionEvent(MotionEvent ev) {
    return false;
  }


  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
  private boolean mIsSwiped = false;

  /**
   * At most one check runs per 500 ms, and the throttle starts even when no swipe is made.
   * Example: on a 1920-wide screen with the pointer at 1900, a step of dx=30 reaches 1930 > 1923,
   * so a leftward drag from the center flips to the next page.
   */
  public void flipPageUseFakedSwipeEvent(int dx, int dy) {
    if(!mIsSwiped){
      SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();

      int px = mTvMainActivity.getModule("UiHelper",MousePointerView.class).getPointerX();

      //  flip page to the right when pointer go over right boundary
      if(px + dx > screen_info.ScreenWidth + 3){
        constructSwipeEvent(screen_info.ScreenWidth / 2, screen_info.ScreenHeight / 2,false);
      }
      //  flip page to the left when pointer got left border.
      if(px + dx < - 3){
        constructSwipeEvent(screen_info.ScreenWidth / 2, screen_info.ScreenHeight / 2,true);
      }

      mIsSwiped = true;
      mMainThreadHandler.postDelayed(new Runnable() {
        public void run() {
          // Cleared on the main looper, while callers may set the flag from the key thread.
          mIsSwiped = false;
        }
      }, 500);
    }
  }

  public void tapOnPosition(final int x_px, final int y_px) {
    mInstrumentationHandler.post(new Runnable() {
		
		@Override
		public void run() {
			if(mTvMainActivity.isActivityPaused()) 
				return;
			
			// Backdated by 50 ms so the up event, 50 ms after the down, carries the current time.
			long current_time = System.currentTimeMillis() - 50;
			MotionEvent down_event = MotionEvent.obtain(current_time, 
					current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
			MotionEvent up_event = MotionEvent.obtain(current_time, current_time + 50,
					MotionEvent.ACTION_UP, x_px, y_px, 0);

			try {
				mInstrumentation.sendPointerSync(down_event);
				mInstrumentation.sendPointerSync(up_event);
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			// Recycled after both sends, because sendPointerSync has finished with them by then.
			down_event.recycle();
			up_event.recycle();
		}
	});
  }

  
  /**
   * toRight=true drags the finger 100 px to the right and false drags it 100 px to the left. The
   * four events are spaced 50 ms apart, ending at the current time; the second one is a move
   * despite its variable name.
   */
  public void constructSwipeEvent(final int x_px, final int y_px,boolean toRight) {

    long current_time = System.currentTimeMillis() - 150;
    final int offsetX = toRight? 100 : -100;
    // Mind: we delay every touch event about 50 milliseconds here.
    MotionEvent down_event = MotionEvent.obtain(current_time, current_time,MotionEvent.ACTION_DOWN, x_px, y_px, 0);
    MotionEvent up_event = MotionEvent.obtain(current_time, current_time + 50,
          MotionEvent.ACTION_MOVE, x_px + offsetX, y_px, 0);
    MotionEvent move_event = MotionEvent.obtain(current_time, current_time + 100,
          MotionEvent.ACTION_MOVE, x_px + offsetX, y_px, 0);
    MotionEvent up_event2 = MotionEvent.obtain(current_time, current_time + 150,
          MotionEvent.ACTION_UP, x_px + offsetX, y_px, 0);

    mTvMainActivity.dispatchTouchEvent(down_event);
    mTvMainActivity.dispatchTouchEvent(up_event);
    mTvMainActivity.dispatchTouchEvent(move_event);
    mTvMainActivity.dispatchTouchEvent(up_event2);


    down_event.recycle();
    up_event.recycle();
    move_event.recycle();
    up_event2.recycle();
  }

  /**
   * Sends a single down when is_start is true, otherwise a single up, at the given point with the
   * current time; dragMove supplies the moves in between.
   */
  public void dragOnPosition(int x_px, int y_px, boolean is_start) {
    long current_time = System.currentTimeMillis();

    MotionEvent event;
    if (is_start) {
      Log.d(TAG, "dragOnPosition down");
      event = MotionEvent.obtain(current_time, current_time,
          MotionEvent.ACTION_DOWN, x_px, y_px, 0);
      mTvMainActivity.dispatchTouchEvent(event);
    } else {
      Log.d(TAG, "dragOnPosition up");
      event = MotionEvent.obtain(current_time, current_time,
          MotionEvent.ACTION_UP, x_px, y_px, 0);
      mTvMainActivity.dispatchTouchEvent(event);
    }

    event.recycle();
  }

  public void dragMove(int x_px, int y_px) {
    long current_time = System.currentTimeMillis();
    Log.d(TAG, "dragMove x=" + x_px + "y = " + y_px);
    MotionEvent event = MotionEvent.obtain(current_time, current_time,
        MotionEvent.ACTION_MOVE, x_px, y_px, 0);
    mTvMainActivity.dispatchTouchEvent(event);
    event.recycle();
  }

}
