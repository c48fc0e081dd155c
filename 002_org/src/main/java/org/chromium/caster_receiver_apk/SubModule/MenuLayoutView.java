/*
 * Runs a remote-driven browser menu overlay on a TV. initial() looks up every view and wires seven
 * button rows: their focus listeners swap the shared background and each icon through
 * ImageResourceManager, and their click handlers pass the action to delegates fetched from
 * TvMainActivity, hide the menu and give focus back to the page iframe. show() loads all drawables
 * and makes the parent visible; hide() hides the parent and releases them. An address bar inside
 * the menu takes text from a remote input channel (ImeReceiverPin) or from the on-screen keyboard,
 * and urlInputDone turns that text into a URL or search query opened in a new tab. initial() must
 * run first, because every view field is filled there.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.android.live.R;
import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.chromium.userlog.UserLog;

/**
 * Implements JavaImeCallback because startImeInput passes this view to startRemoteJavaIme, so an
 * action from the remote input comes back through onAction.
 */
public class MenuLayoutView extends FrameLayout implements ImeReceiverPin.JavaImeCallback{

	// Input address layout
	private FrameLayout mInputContainer;
	private EditText mAddressInput;
	private Button mButtonOk;
	
	/**
	 * Last history state given to updateBackForwardImageResource; the back and forward focus-loss
	 * listeners and loadImageResource read it to choose the default or disabled icon.
	 */
	private boolean mHistoryCanBack = false;
	private boolean mHistoryCanForward = false;
	
	private static final String QRCODE_URL = "http://api.tvreceiver.example/app/html/qrcode/download.html";
	
	private FrameLayout mBackView;
	private FrameLayout mForwardView;
	private FrameLayout mMenuLayoutContentBackground;
	
	private LinearLayout mBtnBackView;
	private LinearLayout mBtnForwardView;
	private LinearLayout mBtnHomeView;
	private LinearLayout mBtnExitView;
	private LinearLayout mBtnRefreshView;
	private LinearLayout mBtnAddressView;
	private LinearLayout mBtnCollectView;
	
	/**
	 * Set only by show() and hide(); hideAddressBar reads it to decide whether focus goes back to
	 * a menu button.
	 */
	private boolean mIsMenuVisible = false;
	private boolean mIsInputVisible = false;
	
	private static final String TAG = "MenuLayoutView";
	
	private Context mContext;
	
	private TvMainActivity mTvMainActivity;
	
	/**
	 * The view that had focus when troggleMenu opened the menu, given focus again when troggleMenu
	 * closes it; may be null.
	 */
	private View mFocusBeforeMenuOpen;
	
	public MenuLayoutView(Context context, AttributeSet attridset ){
		
		super(context, attridset);
		mContext = context;
	}
	
	/**
	 * Must be called after the layout holding these ids is inflated into this view, since each
	 * lookup uses findViewById on it; the address container starts hidden.
	 */
	public void initial(TvMainActivity mainActivity){
		
		mTvMainActivity = mainActivity;
		
		mMenuLayoutContentBackground = (FrameLayout)findViewById(R.id.menu_layout_content_background);
		mInputContainer = (FrameLayout) findViewById(R.id.input_container);
		mInputContainer.setVisibility(View.GONE);
		
		mAddressInput = (EditText) findViewById(R.id.address_input);
		mButtonOk = (Button) findViewById(R.id.input_ok);
		initialAddressInputView();

		mBtnBackView = (LinearLayout)findViewById(R.id.btn_icon_back);
		mBtnBackView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// A focused button selects the background drawable for its position (left, right,
				// center, top or bottom variants), so one shared background frame highlights that
				// button. Losing focus resets only the icon; the next focused button replaces the
				// background.
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left);
					changeImageResource(mBackView, R.drawable.tv_webview_back_focus);
				} else {
					// The unfocused back icon follows the cached flag: default when back
					// navigation is possible, disabled otherwise. The listener reads mBackView
					// when it fires, not when it is registered, so the lookup that follows has
					// filled it by then.
					if (mHistoryCanBack)
						changeImageResource(mBackView, R.drawable.tv_webview_back_default);
					else
						changeImageResource(mBackView, R.drawable.tv_webview_back_disable);
				}
			}
		});
		mBtnBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickBack(v);
			}
		});

		mBackView = (FrameLayout)findViewById(R.id.icon_back);
		
		mBtnForwardView = (LinearLayout)findViewById(R.id.btn_icon_forward);
		mBtnForwardView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right);
					changeImageResource(mForwardView, R.drawable.tv_webview_forward_focus);
				} else {
					if (mHistoryCanForward)
						changeImageResource(mForwardView, R.drawable.tv_webview_forward_default);
					else
						changeImageResource(mForwardView, R.drawable.tv_webview_forward_disable);
				}
			}
		});
		mBtnForwardView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickForward(v);
			}
		});

		mForwardView = (FrameLayout)findViewById(R.id.icon_forward);
		
		mBtnHomeView = (LinearLayout)findViewById(R.id.btn_icon_home);
		mBtnHomeView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The icon frame is looked up on each focus change rather than kept in a field.
				FrameLayout imv = (FrameLayout)findViewById(R.id.icon_home);
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_center);
					changeImageResource(imv, R.drawable.tv_webview_gohome_focus);
				} else {
					changeImageResource(imv, R.drawable.tv_webview_gohome_default);
				}
			}
		});
		mBtnHomeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHome(v);
			}
		});

		mBtnExitView = (LinearLayout)findViewById(R.id.btn_icon_exit);
		mBtnExitView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				FrameLayout imv = (FrameLayout)findViewById(R.id.icon_exit);
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left_down);
					changeImageResource(imv, R.drawable.tv_webview_return_focus);
				} else {
					changeImageResource(imv, R.drawable.tv_webview_return_default);
				}
			}
		});
		mBtnExitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickExit(v);
			}
		});

		mBtnRefreshView = (LinearLayout)findViewById(R.id.btn_icon_refresh);
		mBtnRefreshView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				FrameLayout imv = (FrameLayout)findViewById(R.id.icon_refresh);
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right_down);
					changeImageResource(imv, R.drawable.tv_webview_reload_focus);
				} else {
					changeImageResource(imv, R.drawable.tv_webview_reload_default);
				}
			}
		});
		mBtnRefreshView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickRefresh(v);
			}
		});

		mBtnAddressView = (LinearLayout)findViewById(R.id.btn_icon_address);
		mBtnAddressView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				FrameLayout imv = (FrameLayout)findViewById(R.id.icon_address);
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left_top);
					changeImageResource(imv, R.drawable.tv_webview_input_focus);
				} else {
					changeImageResource(imv, R.drawable.tv_webview_input_default);
				}
			}
		});
		mBtnAddressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickAddressBar(v);
			}
		});

		mBtnCollectView = (LinearLayout)findViewById(R.id.btn_icon_collect);
		mBtnCollectView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				FrameLayout imv = (FrameLayout)findViewById(R.id.icon_collect);
				if (hasFocus) {
					changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right_top);
					changeImageResource(imv, R.drawable.tv_webview_nocollect_focus);
				} else {
					changeImageResource(imv, R.drawable.tv_webview_nocollect_default);
				}
			}
		});
		mBtnCollectView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickCollect(v);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	//			Input address function
	//
	//////////////////////////////////////////////////////////////////////////////////////
	private void initialAddressInputView() {
		
		// Only SEND and GO submit the text; any other action, such as NEXT or DONE, returns false
		// so the editor's default handling runs.
		mAddressInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				Log.i(TAG, "DEV: -------url input done, actionid=" + actionId);
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO)
				{
					urlInputDone(v.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		
		mAddressInput.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean handled = false;
				// ENTER or DPAD_CENTER key-down starts input. The matching key-up is consumed too,
				// so the release is not handled a second time by the EditText.
				if(event.getAction() == KeyEvent.ACTION_UP
						&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					handled = true;
				}else if (event.getAction() == KeyEvent.ACTION_DOWN && 
						   (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					startImeInput(v);
					handled = true;
				}
		        return handled;
		    }
		});
		
		mAddressInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "DEV: focus changed on address input, isFocused=" + hasFocus);
				// When the field loses focus the remote input is stopped and the type set back to
				// TYPE_NULL, so the soft keyboard stays closed until startImeInput sets a text
				// type again.
				if (!hasFocus) {
					
					ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
					if (ime_receiver_pin != null)
						ime_receiver_pin.stopRemoteIme();
					
					mAddressInput.setInputType(InputType.TYPE_NULL);
				}
			}
		});
		// A touch release starts input and returns true, which skips the EditText's own touch
		// handling for that event.
		mAddressInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					startImeInput(view);
					handled = true;
				}
				return handled;
			}
		});		
		
		mButtonOk.setOnFocusChangeListener(new OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Button bv = (Button)v;
				if (hasFocus){
					// Focused OK button is opaque blue; unfocused it uses alpha 200 of 255 and a
					// teal tint.
					bv.setBackgroundColor(Color.argb(255, 0, 100, 255));
				}else{
					bv.setBackgroundColor(Color.argb(200, 0, 100, 100));
				}
			}
		});
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The OK button submits the field's current text, the same path as the editor's GO
				// or SEND action.
				urlInputDone(mAddressInput.getText().toString());
			}
		});
		
		// Set input type 0 by default
		mAddressInput.setInputType(InputType.TYPE_NULL);
	}
	
	public boolean isMenuVisible(){
		return mIsMenuVisible;
	}

	
	/**
	 * Images are loaded before the parent becomes visible. The parent view, not this view, is
	 * toggled, so the whole container appears or disappears.
	 */
	public void show(){
		loadImageResource();
		Log.d(TAG, "dev: menu show");
		((View) getParent()).setVisibility(View.VISIBLE);
		mIsMenuVisible = true;
	}

	/**
	 * Images are released after the parent is hidden, so no icon is drawn while it is being
	 * unloaded.
	 */
	public void hide(){
		Log.d(TAG, "dev: menu hide");
		((View) getParent()).setVisibility(View.GONE);
		mIsMenuVisible = false;
		unloadImageResource();
	}
	
	/**
	 * Focus is requested before startImeInput. The fallback path in startImeInput sends a touch to
	 * the field that now holds focus.
	 */
	public void showAddressBar(){
		
		mInputContainer.setVisibility(View.VISIBLE);
		mAddressInput.requestFocus();
		mIsInputVisible = true;
		
		startImeInput(mAddressInput);
	}
	
	/**
	 * Focus goes back to the address button only while the menu is still open. urlInputDone calls
	 * this before hide(), so the flag is still true at that point.
	 */
	public void hideAddressBar(){
		
		mInputContainer.setVisibility(View.GONE);
		mAddressInput.clearFocus();
		mIsInputVisible = false;
		
		if(mIsMenuVisible){
			this.requestFocus();
			mBtnAddressView.requestFocus();
		}
	}
	
	public boolean isAddressBarVisible(){
		return mIsInputVisible;
	}
	
	/**
	 * Home is the default, which matches loadImageResource loading the center background and the
	 * focused home icon.
	 */
	public void setDefaultFocusOnMenu(){
		mBtnHomeView.requestFocus();
	}
	
	/**
	 * The keyboard, the address bar and the menu are all closed before the empty check, so
	 * submitting an empty field just closes everything. The log gets the raw text before any
	 * rewriting. Nothing is opened when there is no active shell, though the input is still
	 * logged.
	 */
	public void urlInputDone(String url) {
		Log.d(TAG, "DEV: url=" + url);
		
		InputMethodManager imm = (InputMethodManager)mTvMainActivity.getActualActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddressInput.getWindowToken(), 0);

		hideAddressBar();
		hide();
		
		if( url.length() == 0){
			Log.d(TAG, "dev: user input nothing");
			return;
		}
		UserLog.get();
		UserLog.packUserLogMessage(UserLog.USER_ACTION_USER_INPUT
				, (float)0.0, "", "", url, true);

		Shell activeShell = mTvMainActivity.getActiveShell();
		if (activeShell != null) {
			// Text without a dot becomes a search query: "cats" gives a search URL that already
			// contains "http:", so the prefix step below leaves it alone.
			if(!url.contains(".")){
				url = "http://www.baidu.com/s?wd="+url+"&ie=utf-8";
			}
			
			if (!url.contains("http:") && !url.contains("https:"))
				url = "http://" + url;
			
			mTvMainActivity.quickGet(BrowserNavigationDelegate.class).navToUrlInNewTab(url, null);
			Log.i(TAG, "I want see the url " + url);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//		Operation on button layout
	//
	////////////////////////////////////////////////////////////////////////////////////
	public void updateBackForwardImageResource(boolean can_back, boolean can_forward){
		
		// The flags are stored before the null check, so a state reported before initial() is
		// still used when loadImageResource redraws the icons.
		mHistoryCanBack = can_back;
		mHistoryCanForward = can_forward;
		
		// Both icon frames stay null until initial() has run.
		if(mBackView == null || mForwardView == null)
			return;
		
		if (can_back) {
			changeImageResource(mBackView, R.drawable.tv_webview_back_default);
		} else {
			changeImageResource(mBackView, R.drawable.tv_webview_back_disable);
		}

		if (can_forward) {
			changeImageResource(mForwardView, R.drawable.tv_webview_forward_default);
		} else {
			changeImageResource(mForwardView, R.drawable.tv_webview_forward_disable);
		}
	}
	
	public boolean canNavigateBack(){
		return mHistoryCanBack;
	}
	
	public boolean canNavigateForward(){
		return mHistoryCanForward;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//		API provided to ime receiver pin
	//
	////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onAction(int action_code) {
		
		// The action code is ignored; any action from the remote input submits the field's current
		// text.
		urlInputDone(mAddressInput.getText().toString());
	}

	
	/**
	 * Navigates first, then hides the menu, then asks the page to focus its iframe so key input
	 * goes to the page rather than the hidden menu. Forward, refresh and home follow the same
	 * order.
	 */
	public void clickBack(View view){
		Log.d(TAG, "dev:click back button");
		mTvMainActivity.quickGet(BrowserNavigationDelegate.class).navGoBack();
		hide();
		mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
	}
	
	public void clickForward(View view){
		Log.d(TAG, "dev:click forward button");
		mTvMainActivity.quickGet(BrowserNavigationDelegate.class).navGoForward();
		hide();
		mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
	}

	public void clickRefresh(View view){
		Log.d(TAG, "dev:click refresh or stop button");
		// Refresh does not use the navigation delegate; it evaluates script that reloads the
		// content window of the frame element with that name.
		mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript("iframe_page_cast_.contentWindow.location.reload()");
		hide();
		mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
	}
	
	public void clickHome(View view){
		Log.d(TAG, "dev:click home page button");
		mTvMainActivity.quickGet(BrowserNavigationDelegate.class).navBackToHomeMainPage();
		hide();
		mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
	}

	public void clickExit(View view){
		Log.d(TAG, "dev:click exit button");
		// Exit does not hide the menu; closing is left to the activity.
		mTvMainActivity.prepareToExit();
	}
	
	public void clickAddressBar(View view){
		Log.d(TAG, "dev:click address button");
		showAddressBar();
	}
	
	public void clickCollect(View view){
		Log.d(TAG, "dev:click collect button");
		// Title and URL are sent to two places: the page's insertIntoWebCollection script
		// function, as escaped string arguments, and collectWebSite, which takes them in the order
		// url, title.
		String title = mTvMainActivity.quickGet(BrowserNavigationDelegate.class).getWebTitle();
        String url = mTvMainActivity.quickGet(BrowserNavigationDelegate.class).getCurrentUrl();
    	mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript("window.insertIntoWebCollection('" + escapeJsString(title) + " ',' " + escapeJsString(url) + "')");
        collectWebSite(url, title);
        hide();
        mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value){
		// A null value is returned as is.
		if (value == null)
			return null;
		// Backslashes are escaped first so the backslashes added for quotes are not doubled
		// afterwards: "it's" becomes "it\'s", and "a\b" becomes "a\\b".
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void collectWebSite(String url, String title){
		mTvMainActivity.quickGet(BrowserExtension.class).collectWebSite(url, title);
		// Shows a short toast on the real activity once the site has been passed to
		// BrowserExtension.
		Toast.makeText(mTvMainActivity.getActualActivity(), getResources().getString(R.string.WebsiteCollect), Toast.LENGTH_SHORT).show();
	}

	public void troggleMenu(){
		Log.d(TAG, "dev: click menu button on reciever");
		
		// When the config flag is off, the menu key does nothing.
		if (ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).mShowMenuBtn) {
			if (isMenuVisible()) {
				hide();
				// mFocusBeforeMenuOpen is only set when the menu is opened through this method. If
				// the menu was shown some other way, or nothing had focus at open time, there is
				// no focus to give back.
				if (mFocusBeforeMenuOpen != null)
					mFocusBeforeMenuOpen.requestFocus();
			} else {
				UserLog.get();
				UserLog.packUserLogMessage(UserLog.USER_ACTION_INVOKE_MENU
						, (float)0.0, "", "", "", true);
				// Focus is saved before show() and setDefaultFocusOnMenu move it to the Home
				// button.
				mFocusBeforeMenuOpen = mTvMainActivity.getActualActivity().getCurrentFocus();
				show();
				setDefaultFocusOnMenu();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//		Operation on image resources
	//
	////////////////////////////////////////////////////////////////////////////////////
	private void loadImageResource() {
		
		// The background starts on the center drawable and the home icon on its focused drawable,
		// matching the focus given by setDefaultFocusOnMenu. Back and forward icons are drawn
		// through updateBackForwardImageResource from the cached flags.
		ImageResourceManager image_manager = ImageResourceManager.getInstance();
		image_manager.loadImage(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_center);

		updateBackForwardImageResource(mHistoryCanBack, mHistoryCanForward);
		
		FrameLayout imv_home = (FrameLayout)findViewById(R.id.icon_home);
		image_manager.loadImage(imv_home, R.drawable.tv_webview_gohome_focus);

		FrameLayout imv_address = (FrameLayout)findViewById(R.id.icon_address);
		image_manager.loadImage(imv_address, R.drawable.tv_webview_input_default);
		
		FrameLayout imv_collect = (FrameLayout)findViewById(R.id.icon_collect);
		image_manager.loadImage(imv_collect, R.drawable.tv_webview_nocollect_default);

		FrameLayout imv_exit = (FrameLayout)findViewById(R.id.icon_exit);
		image_manager.loadImage(imv_exit, R.drawable.tv_webview_return_default);

		FrameLayout imv_refresh = (FrameLayout)findViewById(R.id.icon_refresh);
		image_manager.loadImage(imv_refresh, R.drawable.tv_webview_reload_default);
		
		SeldaNixTvBridgeClient briget_client = mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class);
		FrameLayout imv_qrcode_2 = (FrameLayout)findViewById(R.id.icon_qrcode_2);
		// The QR image is fetched from a remote URL, with the bridge service's version name added
		// as the ver_name query parameter; a white background is set behind it.
		image_manager.loadImageFromUrl(imv_qrcode_2, QRCODE_URL + "?ver_name=" + briget_client.getServiceVerName());
		imv_qrcode_2.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * Releases every drawable that show() and the focus listeners load. Only the shared background
	 * is unloaded with true, the others with false.
	 */
	private void unloadImageResource() {
		
		ImageResourceManager image_manager = ImageResourceManager.getInstance();
		image_manager.unloadImage(mBackView, false);
		image_manager.unloadImage(mForwardView, false);

		FrameLayout imv_home = (FrameLayout)findViewById(R.id.icon_home);
		image_manager.unloadImage(imv_home, false);
		FrameLayout imv_address = (FrameLayout)findViewById(R.id.icon_address);
		image_manager.unloadImage(imv_address, false);
		FrameLayout imv_collect = (FrameLayout)findViewById(R.id.icon_collect);
		image_manager.unloadImage(imv_collect, false);
		FrameLayout imv_exit = (FrameLayout)findViewById(R.id.icon_exit);
		image_manager.unloadImage(imv_exit, false);
		FrameLayout imv_refresh = (FrameLayout)findViewById(R.id.icon_refresh);
		image_manager.unloadImage(imv_refresh, false);
		FrameLayout imv_qrcode_2 = (FrameLayout)findViewById(R.id.icon_qrcode_2);
		image_manager.unloadImage(imv_qrcode_2, false);
		image_manager.unloadImage(mMenuLayoutContentBackground, true);
	}
	
	/**
	 * Unloads the frame's current image before loading the new one, so each swap releases the
	 * previous drawable. When the manager is unavailable it logs and leaves the frame as it is.
	 */
	private void changeImageResource(FrameLayout img_frame, int res_id) {
		ImageResourceManager img_manager = ImageResourceManager.getInstance();
		if (img_manager == null) {
			Log.e(TAG, "ImageResourceManager is null");
			return;
		}
		img_manager.unloadImage(img_frame, false);
		img_manager.loadImage(img_frame, res_id);
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Common function
	//
	////////////////////////////////////////////////////////////////////////////////////////
	public void startImeInput(View view) {
		
		// Tries the remote input first, with the field's editable text and this view as callback.
		// When no pin exists or startRemoteJavaIme returns false, it switches to the on-screen
		// keyboard instead.
		ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
		boolean phone_ime_started = false;
		
		TextView textView = (TextView)view;
		// Focus is requested before either path, so the remote input and the synthetic touch both
		// act on this field.
		textView.requestFocus();
		
		if (ime_receiver_pin != null)
			phone_ime_started = ime_receiver_pin.startRemoteJavaIme(textView.getEditableText(), this);
		
		if (!phone_ime_started) {
			long currentTime = System.currentTimeMillis();
			// A synthetic ACTION_UP at (0,0) passed straight to onTouchEvent makes the EditText
			// run its own tap handling and show the soft keyboard. Calling onTouchEvent directly
			// bypasses the OnTouchListener, so startImeInput is not entered again.
			final MotionEvent upEvent = MotionEvent.obtain(currentTime, currentTime, MotionEvent.ACTION_UP, 0, 0, 0);
			textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			// GO is ORed into the existing options, keeping any other flags, and it is one of the
			// two actions the editor listener accepts.
			textView.setImeOptions(textView.getImeOptions() | EditorInfo.IME_ACTION_GO);
			textView.onTouchEvent(upEvent);
			upEvent.recycle();
		}
	}
}
