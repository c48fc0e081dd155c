package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's id: made once from ANDROID_ID (or at random when there is none) and kept in the
 * app's preferences, so it stays the same across runs. Page script reads it as jDeviceUuid.
 */
public class DeviceUuidFactory {
	private static final String TAG = "DeviceUuidFactory";
	private static final String PREFS_FILE = "device_uuid";
	private static final String PREFS_DEVICE_UUID = "device_uuid";

	private final String mUuid;

	public DeviceUuidFactory(Context ctx) {
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_FILE,
					Context.MODE_PRIVATE);
			String uuid = prefs.getString(PREFS_DEVICE_UUID, null);
			if (uuid == null) {
				String android_id = Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (android_id != null && !android_id.isEmpty()) {
					uuid = UUID.nameUUIDFromBytes(android_id.getBytes(StandardCharsets.UTF_8)).toString();
				} else {
					uuid = UUID.randomUUID().toString();
				}
				prefs.edit().putString(PREFS_DEVICE_UUID, uuid).commit();
				Log.i(TAG, "new device uuid=" + uuid);
			}
			mUuid = uuid;
		}
	}

	public String getDeviceUuid() {
		return mUuid;
	}
}
