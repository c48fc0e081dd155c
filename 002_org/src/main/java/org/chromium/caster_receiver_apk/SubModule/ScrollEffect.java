/*
 * Shows or hides the top and bottom gradient views and the pointer's scroll hint, based on where a
 * vertical pointer move would land. On the home page both gradients and the hint are always
 * hidden. Elsewhere, the bottom gradient shows once the target y reaches the screen height. The
 * top gradient shows while the target y is under three DpiScale units from the top, and the hint
 * follows whichever gradient is visible.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.view.View;

import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ScrollEffect {

    private static final String TAG = "ScrollEffect";
    private TvMainActivity mTvMainActivity;
    public ScrollEffect(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /**
     * The target y is the pointer's current y plus delta_y. For example, with ScreenHeight 1080, y
     * 1070 and delta 20, the sum 1090 shows the bottom gradient. With DpiScale 2, a target of 4 is
     * under 6, so the top gradient shows too.
     */
    public void handleGradientBlueEffect(int delta_y) {
        MousePointerView pointer_view
            = mTvMainActivity.getModule("UiHelper", MousePointerView.class);

        if (mTvMainActivity.getModule("BrowserHelper", BrowserNavigationDelegate.class).isCurrentHomePage()) {
            mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);
            mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
            if (pointer_view != null)
                pointer_view.onScrollHintHide();
        }
        else {
            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();

            // Without a pointer view there is no y to test, so both gradients keep whatever
            // visibility they already had.
            if (pointer_view == null)
                return;
            int current_y = pointer_view.getPointerY();
            if (current_y + delta_y >= screen_info.ScreenHeight)
                mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.VISIBLE);
            else
                mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);

            // when we are beyond 3*dpi from the top edge, hide the top gradient
            if (current_y + delta_y >= 3 * screen_info.DpiScale) {
                mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
            }
            else
                mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.VISIBLE);

            // show the scroll hint while either gradient is visible
            if (mTvMainActivity.findViewById(R.id.gradient_blue_top).getVisibility() == View.VISIBLE
                || mTvMainActivity.findViewById(R.id.gradient_blue_bottom).getVisibility() == View.VISIBLE) {
                if (pointer_view != null)
                    pointer_view.onScrollHintShow();
            }
            else {
                if (pointer_view != null)
                    pointer_view.onScrollHintHide();
            }
        }
    }
}
