/*
 * Draws a cursor in a full-screen system overlay window that takes neither focus nor touch. The
 * most recently constructed instance is held statically for get(). onCreate must run before
 * Update, ShowCursor or the size getters, since mView is created there. onDestroy removes the
 * window and clears the static instance.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class CursorView {
	private static final String TAG = "CursorService";

	OverlayView mView;
	Context mContext;

	public void Update(int x, int y, boolean autoenable) {
		mView.Update(x, y);
		// Position (0,0) never auto-shows the cursor. A hidden cursor at any other position
		// appears only when autoenable is set; every other case simply redraws.
		if ((x != 0 || y != 0) && autoenable && !mView.isCursorShown()) {
			ShowCursor(true);
		} else {
			mView.postInvalidate();
		}
	}

	public void ShowCursor(boolean status) {
		mView.ShowCursor(status);
		mView.postInvalidate();
	}

	public int getCursorWidth() {
		return mView.getCursorWidth();
	}

	public int getCursorHeight() {
		return mView.getCursorHeight();
	}

	public static CursorView get() {
		return mInstance;
	}

	public CursorView(Context context) {
		// Each new instance replaces the static reference that get() returns.
		mInstance = this;
		mContext = context;
	}

	public void onCreate() {
		Log.d(TAG, "Service created");
		mView = new OverlayView(mContext);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		// The application context's WindowManager is used for both adding and removing the view.
		WindowManager wm = (WindowManager) (mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE));
		wm.addView(mView, params);
	}

	public void onDestroy() {
		Log.d(TAG, "Service destroyed");
		// The static instance is cleared even when no view was ever created.
		mInstance = null;
		if (mView != null) {
			WindowManager wm = (WindowManager) (mContext
					.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE));
			wm.removeView(mView);
			mView = null;
		}
	}

	private static CursorView mInstance = null;
}
