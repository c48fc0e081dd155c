/*
 * Turns remote-control key events into actions by passing each key through a fixed chain of
 * handlers, where the first handler that claims the key ends dispatch. First come the up/down
 * pairing and Enter auto-repeat filters. Next come the payment, web loader, tab cover, lock, full
 * screen video, remote IME, visible menu and JS handlers. Keys no handler takes go to the hidden
 * menu, casting UI, keyboard mouse mover and browser back navigation. It also injects synthetic
 * key events through Instrumentation on its own HandlerThread. The last key-down code and time are
 * shared between the filters, so their call order matters.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import cn.seldanix.customDialog.CustomDialog;

import com.android.live.R;
import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.NativeAppWebLoader;
import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.SubModule.TabSwitchingCover2;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

public class KeyboardDispatcher extends TvMainActivity.ModulesHelper {
  private final static String TAG = "KeyboardDispatcher";


  private TvMainActivity mTvMainActivity;


  /**
   * Used only on mInstrumentationThread, because Instrumentation's synchronous send methods refuse
   * to run on the main application thread.
   */
  private Instrumentation mInstrumentation;

  /**
   * Out-parameter of dispatchKeyEvent; only some return paths write it, and every other path
   * leaves whatever value the caller supplied.
   */
  public static class InputProcessResult {
    
    public boolean input_cosumed_ = true;
  }

  public interface KeyProcessor {
    
    public boolean onKeyEvent(int key_code, int key_action, KeyEvent event);
  }

  private JsCatchedKey mJsCatchedKey;
  /**
   * Set by isKeyActionMatched on every key-down; isKeyDownDither reads it later for the same
   * event, so at that point it already equals the current key code.
   */
  private int mLastKeyDownCode = -1;
  /**
   * Time of the first Enter/Center down of a press; 0 means no press is being timed.
   */
  private long mLastKeyDownTime = 0;
  private boolean mKeyboardLocked = false;
  private KeyboardMouseMover mKeyboardMouseMover = null;
  private MenuLayoutKeyDispatcher mMenuLayoutKeyDispatcher = null;
  private HandlerThread mInstrumentationThread = null;
  private Handler mInstrumentationHandler = null;
  private Dialog dialog_exit = null;

  public KeyboardDispatcher(TvMainActivity activity) {
    super(activity);
    mTvMainActivity = activity;
    mKeyboardMouseMover = new KeyboardMouseMover(activity);
    mMenuLayoutKeyDispatcher = new MenuLayoutKeyDispatcher(activity);
    mInstrumentationThread = new HandlerThread("Instrumentation_working");
    mInstrumentationThread.start();
    mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
    mInstrumentation = new Instrumentation();
  }

  /**
   * Order matters: payment, native web loader and tab cover all see keys before the lock check, so
   * they still get keys while the keyboard is locked. Reaching the final false does not write
   * output_result.
   */
  public boolean  dispatchKeyEvent(KeyEvent event,
      final InputProcessResult output_result) {
    // An up event whose code differs from the last down is rejected and marked unconsumed, so a
    // stray release never reaches a handler.
    if(!isKeyActionMatched(event))
      return (output_result.input_cosumed_ = false);


    if (isKeyDownDither(event))
      return true;

    if (isDirectionKeyDither(event))
      return true;
    
    if (mTvMainActivity.hasModule("UtilsHelper",PaymentHelper.class) && mTvMainActivity.quickGet(PaymentHelper.class).processBackKey(event))
    	return true;  
    
    if (keyCosumedByNativeWebLoader(event))
      return true;

    //let the tab switching cover handle the back key first.
    if(mTvMainActivity.hasModule("UiHelper",TabSwitchingCover2.class)) {
    	TabSwitchingCover2 coverLayout = mTvMainActivity.quickGet(TabSwitchingCover2.class);
    	
    	if(coverLayout.processBackKey(event)) {
    		return true;
    	}
    }
    
    //when keyboard lock,return true
    if (mKeyboardLocked) {
      return (output_result.input_cosumed_ = true);
    }


    // if full screen video,event deliver to the video.
    if (FullScreenVideo.getActiveInstance () != null) {
      if (FullScreenVideo.getActiveInstance().onKeyEvent(
              event.getKeyCode(), event.getAction(),event)) 
        return true;
      else 
        return (output_result.input_cosumed_ = false);
    }

    if(keyCosumedByClosingRemoteIme(event))
      return true;

    if (mMenuLayoutKeyDispatcher.onKeyEventOnVisible(
          event.getKeyCode(), event.getAction(),event)) {
      return true;
    }

    // keys caught by JS.
    if(getJsCatchedKey().onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
    	return true;
    }
    

    if (dispatchKeyEventAfterJsCatched(event, output_result))
      return true;
    
    return false;
  }


  /**
   * Public so the tail of the chain can run without the earlier filters, JS capture or lock check.
   */
  public boolean dispatchKeyEventAfterJsCatched(KeyEvent event,
      InputProcessResult output_result) {

    if (mMenuLayoutKeyDispatcher.onKeyEventOnHidden(
          event.getKeyCode(), event.getAction(),event)) {
      return true;
    }


    if (mTvMainActivity.quickGet(CastingUiKeyDispatcher.class)
          .onKeyEvent(event.getKeyCode(), event.getAction(),event)) {
      return true;
    }

    ContentViewProxy content_view_proxy = mTvMainActivity
        .quickGet(ContentViewProxy.class);
    // Mouse mode only acts when there is no content view proxy or the focused view is its content
    // view; otherwise the receiver gets a MOUSE_OFF message carrying the current time, on every
    // key that reaches here.
    if (mInMouseMode
        && ( content_view_proxy == null
		|| mTvMainActivity.getWindow().getDecorView().findFocus() == content_view_proxy.getContentView()
        )) {//mouse mode on

      if (mKeyboardMouseMover.onKeyEvent(event.getKeyCode(), event.getAction(),event))
        return true;
    } else {//mouse mode off
      mTvMainActivity.getModule("CastLinkerHelper",RemoteGuestureReceiver.class).
        deliverRemoteControlInfo("{\"type\":\"MOUSE_OFF\""+",\"timeMs\":" + System.currentTimeMillis() + "}");
    }

    // Browser back runs last, so back-up events that no other handler took still end up here.
    if(keyCosumedByBrowserNavigation(event))
      return true;

    return false;
  }


  public void lockKeyboard(boolean lock) {
    mKeyboardLocked = lock;
  }

  private boolean mInMouseMode = false;
  public void setMouseMode(boolean is_mouse_mode_on) {
    Log.d(TAG, "setMouseMode(): is_mouse_mode_on=" + is_mouse_mode_on);
    mInMouseMode = is_mouse_mode_on;
  }

  /**back key down and up*/
  public void simulateBackKey() {
    KeyEvent key_event_back_down = new KeyEvent(KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_BACK);
    simulateKeyEvent(key_event_back_down);
    KeyEvent key_event_back_up = new KeyEvent(KeyEvent.ACTION_UP,
        KeyEvent.KEYCODE_BACK);
    simulateKeyEvent(key_event_back_up);
  }
  
  public void simulateKeyEvent(final KeyEvent event) {
    mInstrumentationHandler.post(new Runnable() {
		
		@Override
		public void run() {
			// Skipped while the activity is paused; the SecurityException that key injection can
			// throw is printed, not rethrown.
			if(!mTvMainActivity.isActivityPaused()) {
				try {
					mInstrumentation.sendKeySync(event);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	});
  }


  /**
   * Down events always pass and record their code; up events pass only when they match the last
   * down; any other action passes unchanged.
   */
  private boolean isKeyActionMatched(KeyEvent event) {
    int key_code = event.getKeyCode();
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      mLastKeyDownCode = key_code;
      return true;
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      if (key_code != mLastKeyDownCode)
        return false;
    }
    return true;
  }


  /**
   * Return true if the current keycode input will be limited.
   */
  private boolean isKeyDownDither(KeyEvent event) {
    int key_code = event.getKeyCode();

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (key_code == KeyEvent.KEYCODE_DPAD_CENTER
          || key_code == KeyEvent.KEYCODE_ENTER) {
        boolean enter_key_need_dither = (mLastKeyDownCode == key_code
            && mLastKeyDownTime != 0 && (System.currentTimeMillis() - mLastKeyDownTime) < 500);

        if (enter_key_need_dither)
          return true;
        if (mLastKeyDownTime == 0)
          mLastKeyDownTime = System.currentTimeMillis();
      } else {
        mLastKeyDownTime = 0;
      }
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      mLastKeyDownTime = 0;
    }
    return false;
  }


  private boolean isDirectionKeyDither(KeyEvent event) {

    return false;
  }


  /**
   * Returns false when the UiHelper module has no NativeAppWebLoader.
   */
  private boolean keyCosumedByNativeWebLoader(KeyEvent event) {
    boolean key_cosumed = false;
    NativeAppWebLoader native_web_loader = mTvMainActivity.getModule("UiHelper",NativeAppWebLoader.class);

    if (native_web_loader != null) {
    	key_cosumed = native_web_loader.processKey(event);
    }
    
    return key_cosumed;
  }


  /**
   * Claims only back key-up. With a working network and history, it goes back one page; otherwise
   * it opens an exit confirmation. Every back-up that reaches it is reported as consumed.
   */
  private boolean keyCosumedByBrowserNavigation(KeyEvent event) {
    boolean ret = false;

    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_UP) {
      BrowserNavigationDelegate navigation_delegate = mTvMainActivity.getModule("BrowserHelper",BrowserNavigationDelegate.class);
      if (mTvMainActivity.getModule("UiHelper",NetworkStatusUi.class).isNetworkOK()
          && navigation_delegate.navCanGoBack()) {
        navigation_delegate.navGoBack();
      } else {

        // When launched through the RecSDK, exit preparation starts at once, and the dialog is
        // still built afterwards.
        if(mTvMainActivity.launchByRecSDK()){
          mTvMainActivity.prepareToExit();
        }

        final DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mTvMainActivity.prepareToExit();
          }
        };

        final DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        };
        // Dismisses any earlier exit dialog, so repeated back presses leave only one on screen.
        if(dialog_exit!=null){
          dialog_exit.dismiss();
        }
        String appName = "";

        PackageManager pm = mTvMainActivity.getActualActivity().getPackageManager();
        try {
          ApplicationInfo appInfo = pm.getApplicationInfo(mTvMainActivity.getPackageName(),0);
          appName = pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        if(appName == null){
          appName = "";
        }
        // The message is the resource prefix, then the app label (empty if lookup fails), then a
        // question mark.
        appName = mTvMainActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE)+appName+"?";
        dialog_exit = CustomDialog.CreateDialog(mTvMainActivity.getActualActivity(), null,
            appName,mTvMainActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON),
            mTvMainActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON),pos_listener,neg_listener);
        dialog_exit.show();

        //默认选择确定按钮
        Button positive = ((CustomDialog) dialog_exit).getButton(Dialog.BUTTON_POSITIVE);
        positive.requestFocus();
      }
      ret = true;
    }
    return ret;
  }


  /**
   * While the remote IME works, back is swallowed on both down and up, and the IME stops on up.
   * Otherwise a back-up within 800 ms of the native IME hiding is swallowed, so closing the
   * keyboard does not also navigate back.
   */
  private boolean keyCosumedByClosingRemoteIme(KeyEvent event) {
    ImeReceiverPin ime_pin = ImeReceiverPin.getInstance(mTvMainActivity.getActualActivity());
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        &&  (ime_pin != null && ime_pin.isRemoteImeWorking())) {
      if(event.getAction() == KeyEvent.ACTION_UP)
        ime_pin.stopRemoteIme();
      return true;
    } else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
        && (event.getAction() == KeyEvent.ACTION_UP)
        && (System.currentTimeMillis() - 
          mTvMainActivity.getModule("BaseHelper",NativeImeVisibleSensor.class).getHidingTimeStamp() < 800) ) {
      return true;
    }
    return false;
  }

  /**
   * Resolved lazily and cached after the first lookup.
   */
  private JsCatchedKey getJsCatchedKey() {
	  if(mJsCatchedKey == null) {
		  mJsCatchedKey = mTvMainActivity.getModule("InputHelper",JsCatchedKey.class);
	  }
	  return mJsCatchedKey;
  }
  
}
