/*
 * Stand-in for the browser engine's DeviceDisplayInfo (org.chromium.ui.gfx, Chromium content
 * shell): the size and density of the device's display.
 */
package org.chromium.ui.gfx;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceDisplayInfo {
    private final Context mContext;

    private DeviceDisplayInfo(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static DeviceDisplayInfo create(Context context) {
        return new DeviceDisplayInfo(context);
    }

    public int getDisplayWidth() {
        return getMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        return getMetrics().heightPixels;
    }

    /** Pixels per density-independent pixel. */
    public double getDIPScale() {
        return getMetrics().density;
    }

    private DisplayMetrics getMetrics() {
        return mContext.getResources().getDisplayMetrics();
    }
}
