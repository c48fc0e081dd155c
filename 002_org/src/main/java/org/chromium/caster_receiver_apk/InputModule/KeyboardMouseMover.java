/*
 * Moves an on-screen mouse pointer with the D-pad and taps at it with Enter/Center. It reports
 * each move to the remote gesture receiver and may also trigger a page swipe through
 * TouchDispatcher. The previous key action is kept between calls, so a held key, seen as
 * consecutive downs, moves the pointer in larger steps.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardMouseMover implements
    KeyboardDispatcher.KeyProcessor {
  private static final String TAG = "LocalPointerAction";
  private TvMainActivity mTvMainActivity;


  private MousePointerView mMousePointerView;
  private TouchDispatcher mTouchDispatcher;
  /**
   * Action of the previous event handled here; a repeated ACTION_DOWN means the key is being held.
   */
  private int mLastKeyAction;

  public KeyboardMouseMover(TvMainActivity activity) {
    mTvMainActivity = activity;
  }

 @Override
  public boolean onKeyEvent(int key_code, int key_action, KeyEvent event) {
    boolean is_processed = false;
    RemoteGuestureReceiver guesture_receiver = mTvMainActivity.getModule("CastLinkerHelper",RemoteGuestureReceiver.class);

    if (key_action == KeyEvent.ACTION_DOWN) {//down mouse start to move
      // -1 stays in place for keys that are not directions, and the check below skips the move for
      // them; direction keys always set move_x to 0 or a non-zero step.
      int move_x = -1;
      int move_y = -1;

      //minMove_x and minMove_y is the length moved every one key dispatch.
      int minMove_x = 30;
      int minMove_y = 20;
    
      SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
      // The reported pointer range is the screen size divided by 1.5, e.g. 1920x1080 gives MaxX
      // 1280 and MaxY 720.
      int adjustScreenWidth = (int)(screen_info.ScreenWidth / 1.5);
      int adjustScreenHeight = (int)(screen_info.ScreenHeight / 1.5);

      if(getMousePointerView().isShowing()){
        getMousePointerView().showing();
      }

      switch (key_code) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
          move_x = 0;
          move_y = minMove_y;
          if(mLastKeyAction == KeyEvent.ACTION_DOWN){
            // A held key moves 2.5 steps instead of one: down gives 20 + 30 = 50 px, and right
            // gives 30 + 45 = 75 px.
            move_y = (int) (move_y + 1.5 * minMove_y);
          }
          break;

        case KeyEvent.KEYCODE_DPAD_UP:
          move_x = 0;
          move_y = -minMove_y;
          if(mLastKeyAction == KeyEvent.ACTION_DOWN){
            move_y = (int) (move_y - 1.5 * minMove_y);
          }
          break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
          move_x = -minMove_x;
          move_y = 0;
          if(mLastKeyAction == KeyEvent.ACTION_DOWN){
            move_x = (int) (move_x - 1.5 * minMove_x);
          }
          break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
          move_x = minMove_x;
          move_y = 0;
          if(mLastKeyAction == KeyEvent.ACTION_DOWN){
            move_x = (int) (move_x + 1.5 * minMove_x);
          }
          break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
          // tap on the pointer position if center key is hit.
          int pointer_x = getMousePointerView().getPointerX();
          int pointer_y = getMousePointerView().getPointerY();

          getMousePointerView().startTouchPointAnimation(pointer_x,pointer_y);
          getTouchDispatcher().tapOnPosition(pointer_x, pointer_y);
          // Recorded before the early return, since the common update at the end is skipped here.
          mLastKeyAction = event.getAction();
          return true;

        default:
          break;
      }

      if (move_x != -1) {
        // The swipe check uses the pointer position before this move, and the swipe has its own
        // 500 ms throttle.
        getTouchDispatcher().flipPageUseFakedSwipeEvent(
              move_x, move_y);
        if (guesture_receiver != null) {
          // notify mouse position max
          guesture_receiver.deliverRemoteControlInfo("{\"type\":\"MOUSE_ON\""+",\"timeMs\":" + System.currentTimeMillis() + ",\"MaxX\":" + adjustScreenWidth + ",\"MaxY\":" + adjustScreenHeight + "}");

          // notify mouse position move info.
          guesture_receiver.deliverRemoteControlInfo("{\"type\":\"MOUSE_MOVE\""+",\"timeMs\":" + System.currentTimeMillis() + ",\"dx\":" + move_x + ",\"dy\":" + move_y + "}");
          is_processed = true;
        }
      }
    }

    if(event.getAction() == KeyEvent.ACTION_UP){

      if(guesture_receiver != null){
        // Every key release ends the remote-control gesture, whatever the key.
        guesture_receiver.deliverRemoteControllBreak();
      }

      switch(event.getKeyCode()){

        case KeyEvent.KEYCODE_ENTER:

          // Only Enter's release is consumed here; the Center release falls through and reports
          // the move result, which is false.
          return true;

        default:
          break;
      }
    }
    mLastKeyAction = event.getAction();
    return is_processed;
  }


  private MousePointerView getMousePointerView() {
    if (mMousePointerView == null){
      mMousePointerView = mTvMainActivity.getModule(
          "UiHelper",MousePointerView.class);
    }
    return mMousePointerView;
  }


  private TouchDispatcher getTouchDispatcher() {
    if (mTouchDispatcher == null) {
      mTouchDispatcher = mTvMainActivity
          .getModule("InputHelper",TouchDispatcher.class);
    }
    return mTouchDispatcher;
  }
}
