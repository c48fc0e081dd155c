package com.seldanix.service_server_core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps the service running: a repeating alarm starts "seldanix.service.Link_service" in this
 * package again, so a service the system stopped comes back.
 */
public class ServiceLifeKeeper {
	private static final String TAG = "ServiceLifeKeeper";
	private static final long KEEP_INTERVAL_MS = 60 * 1000;

	public static void runKeeper(Context ctx) {
		Log.i(TAG, "runKeeper()");
		AlarmManager alarm_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarm_manager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + KEEP_INTERVAL_MS, KEEP_INTERVAL_MS, getKeeperIntent(ctx));
	}

	public static void stopKeeper(Context ctx) {
		Log.i(TAG, "stopKeeper()");
		AlarmManager alarm_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarm_manager.cancel(getKeeperIntent(ctx));
	}

	private static PendingIntent getKeeperIntent(Context ctx) {
		Intent service_intent = new Intent("seldanix.service.Link_service");
		service_intent.setPackage(ctx.getPackageName());
		return PendingIntent.getService(ctx, 0, service_intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
