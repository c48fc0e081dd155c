/*
 * Handles remote keys for the menu layout in two phases that KeyboardDispatcher calls at different
 * points: before JS key capture while the menu is visible, and after it while the menu is hidden.
 * Only key releases act; downs always return false, so they fall through to later handlers.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class MenuLayoutKeyDispatcher {
  private static final String TAG = "MenuLayoutKeyDispatcher";
  private TvMainActivity mTvMainActivity;


  public MenuLayoutKeyDispatcher(TvMainActivity activity) {
    mTvMainActivity = activity;
  }


 	/**
 	 * Back closes the address bar first, and only then the menu; Menu toggles the menu closed.
 	 */
 	public boolean onKeyEventOnVisible(int key_code, int key_action, KeyEvent event) {
    	if (!mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible())
    	  return false;

    	if (key_action != KeyEvent.ACTION_UP)
          return false; 

    	if (key_code == KeyEvent.KEYCODE_BACK) {
    	  if (mTvMainActivity.quickGet(MenuLayoutView.class).isAddressBarVisible()) {
    	    mTvMainActivity.quickGet(MenuLayoutView.class).hideAddressBar();
    	    return true;
    	  } else if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
    	    mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
    	    return true;
    	  }
    	} else if (key_code == KeyEvent.KEYCODE_MENU) {
    	  mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
    	  return true;
    	}

    	return false;
  }

  /**
   * On a hidden menu, Menu opens it; every other key, including back, is left to later handlers.
   */
  public boolean onKeyEventOnHidden(int key_code, int key_action, KeyEvent event) {
    if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible())
      return false; 

    if (key_action != KeyEvent.ACTION_UP)
      return false;
    
    if (key_code == KeyEvent.KEYCODE_MENU) {
      mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
      return true;
    }
    
    return false;
  }
}
