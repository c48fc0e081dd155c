package com.seldanix.service_server_core;

import android.content.Context;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.SystemInfo;

import org.chromium.userlog.UserLog;

/**
 * The service's way into the usage log: it makes the service process's UserLog and forwards the
 * service's messages to it.
 */
public class UserLogProxy {
	private static final String TAG = "UserLogProxy";

	/**
	 * Makes the UserLog of this process unless one exists already.
	 */
	public static void init(Context ctx) {
		if (UserLog.get() == null) {
			new UserLog(ctx, SystemInfo.getSystemDeviceName(), 0, new DeviceUuidFactory(ctx).getDeviceUuid(),
					CurrentAppVersion.getVerName(ctx));
		}
	}

	public static void packUserLogMessage(int action, long value, String scope, String context, String details,
			boolean force) {
		UserLog.packUserLogMessage(action, value, scope, context, details, force);
	}
}
