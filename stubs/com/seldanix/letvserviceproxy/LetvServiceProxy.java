/*
 * Stand-in for LetvServiceProxy, the binder of an outside Letv service that LetvServiceWrapper
 * loads from files/letv_service.dex; neither the dex nor its source is in this tree. A plain
 * Binder that answers no calls, so the wrapper's bind returns a live binder.
 */
package com.seldanix.letvserviceproxy;

import android.content.Context;
import android.os.Binder;
import android.util.Log;

public class LetvServiceProxy extends Binder {
	private static final String TAG = "LetvServiceProxy";

	public LetvServiceProxy(Context context) {
		Log.i(TAG, "created for " + context.getPackageName());
	}
}
