package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the layout of the content view container to tell when the on-screen (native) IME hides:
 * the IME is taken as shown while it covers more than a quarter of the container's root view.
 * KeyboardDispatcher swallows a BACK that comes right after the hiding, since that BACK closed the
 * IME.
 */
public class NativeImeVisibleSensor {
    private static final String TAG = "NativeImeVisibleSensor";

    private View mContainer;
    private boolean mImeVisible = false;
    private long mHidingTimeStamp = 0;

    public NativeImeVisibleSensor(View content_view_container) {
        mContainer = content_view_container;
        if (mContainer == null) {
            Log.e(TAG, "NativeImeVisibleSensor(): no content view container");
            return;
        }
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutChanged();
            }
        });
    }

    /** System.currentTimeMillis() of the last time the IME hid, 0 if it never did. */
    public long getHidingTimeStamp() {
        return mHidingTimeStamp;
    }

    private void onLayoutChanged() {
        View root_view = mContainer.getRootView();
        int root_height = root_view.getHeight();
        if (root_height == 0)
            return;
        Rect visible_frame = new Rect();
        mContainer.getWindowVisibleDisplayFrame(visible_frame);
        boolean ime_visible = (root_height - visible_frame.height()) > root_height / 4;
        if (mImeVisible && !ime_visible) {
            mHidingTimeStamp = System.currentTimeMillis();
            Log.i(TAG, "onLayoutChanged(): native IME hidden");
        }
        mImeVisible = ime_visible;
    }
}
