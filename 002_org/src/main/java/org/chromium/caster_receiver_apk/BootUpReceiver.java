/*
 * Starts the link service when a boot broadcast arrives, addressed to a package chosen at runtime.
 */
package org.chromium.caster_receiver_apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

public class BootUpReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Market code 9 returns before any service is started.
		if (CurrentAppVersion.getMarketCode(context) == 9) {
			Log.i("BootUpReceiver", "will skip auto start-up service in northwind game");
			return;
		}
		Intent service_intent = new Intent("seldanix.service.Link_service");
		// Sends the intent to the package returned by getValidSeldaNixHall, or to this app's own
		// package when that returns null.
		ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(context);
		if (best_service_container != null)
			service_intent.setPackage(best_service_container.packageName);
		else
			service_intent.setPackage(context.getPackageName());
		context.startService(service_intent);
	}
}
