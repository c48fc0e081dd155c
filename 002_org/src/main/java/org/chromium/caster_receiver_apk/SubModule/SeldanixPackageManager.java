package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

/**
 * The page-facing package API, exposed as "jPackageManager" by UtilsHelper. No page script in the
 * tree calls a method of it, so it holds only its context.
 */
public class SeldanixPackageManager {
    private Context mContext;

    public SeldanixPackageManager(Context ctx) {
        mContext = ctx;
    }
}
