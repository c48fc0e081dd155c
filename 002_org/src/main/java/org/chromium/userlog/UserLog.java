package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The usage log of the TV app and the service. Each message is packed as one JSON line with the
 * device, its uuid, the app version and the time, written to the log and appended to a file in
 * the app's storage. Messages packed before the first UserLog exists, and unforced ones, wait in
 * memory; a forced message writes all waiting ones.
 */
public class UserLog {
    private static final String TAG = "UserLog";

    public static final int USER_ACTION_START_SELDANIX = 1;
    public static final int USER_ACTION_EXIT_SELDANIX = 2;
    public static final int USER_ACTION_START_SDK = 3;
    public static final int USER_ACTION_STARTUP_TIMESTAMP = 4;
    public static final int USER_ACTION_BROWSE_WEB = 5;
    public static final int USER_ACTION_START_NEW_TAB = 6;
    public static final int USER_ACTION_USER_INPUT = 7;
    public static final int USER_ACTION_INVOKE_MENU = 8;
    public static final int USER_ACTION_COLLECT_FAVORITE = 9;
    public static final int USER_ACTION_APK_DOWNLOAD = 10;
    public static final int USER_ACTION_SILENT_INSTALL = 11;
    public static final int USER_ACTION_MORETV = 12;
    public static final int USER_ACTION_LAUNCH_PAYMENT = 13;
    public static final int USER_ACTION_AUTOUPDATE_ERROR = 14;
    public static final int USER_ACTION_MAINPAGE_ERROR = 15;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 16;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 17;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 18;
    public static final int USER_ACTION_DEBUG_INFO = 19;

    static final String LOG_FILE_NAME = "user_log.txt";
    private static final String OLD_LOG_FILE_NAME = "user_log.old.txt";
    /** Past this size the file is kept as the old log and a new one begins. */
    private static final long MAX_LOG_FILE_BYTES = 512 * 1024;
    /** Unforced messages are written once this many wait. */
    private static final int MAX_WAITING_MESSAGES = 16;

    private static final Object sLock = new Object();
    private static final List<JSONObject> sWaiting = new ArrayList<JSONObject>();
    private static UserLog sInstance = null;

    private final File mLogDir;
    private final String mDeviceName;
    private final int mUserId;
    private final String mDeviceUuid;
    private final String mVerName;

    public UserLog(Context ctx, String device_name, int user_id, String device_uuid,
            String ver_name) {
        mLogDir = ctx.getApplicationContext().getFilesDir();
        mDeviceName = device_name;
        mUserId = user_id;
        mDeviceUuid = device_uuid;
        mVerName = ver_name;

        synchronized (sLock) {
            sInstance = this;
            writeWaiting();
        }
    }

    /** The current UserLog, or null before one is made. */
    public static UserLog get() {
        synchronized (sLock) {
            return sInstance;
        }
    }

    public static void packUserLogMessage(int action, float value, String scope, String context,
            String details, boolean force) {
        JSONObject record = new JSONObject();
        try {
            record.put("Action", action);
            record.put("Value", value);
            record.put("Scope", scope == null ? "" : scope);
            record.put("Context", context == null ? "" : context);
            record.put("Details", details == null ? "" : details);
            record.put("Time", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): JSON error");
            return;
        }

        synchronized (sLock) {
            sWaiting.add(record);
            if (sInstance == null) {
                Log.i(TAG, "packUserLogMessage(): no UserLog yet, waiting: " + record);
            } else if (force || sWaiting.size() >= MAX_WAITING_MESSAGES) {
                sInstance.writeWaiting();
            }
        }
    }

    /** Adds this device's fields to every waiting message and appends them to the log file. */
    private void writeWaiting() {
        if (sWaiting.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JSONObject record : sWaiting) {
            try {
                record.put("Device", mDeviceName);
                record.put("User", mUserId);
                record.put("Uuid", mDeviceUuid);
                record.put("Ver", mVerName);
            } catch (JSONException e) {
                Log.e(TAG, "writeWaiting(): JSON error");
            }
            String line = record.toString();
            Log.i(TAG, line);
            lines.append(line).append('\n');
        }
        sWaiting.clear();

        File log_file = new File(mLogDir, LOG_FILE_NAME);
        if (log_file.length() > MAX_LOG_FILE_BYTES) {
            log_file.renameTo(new File(mLogDir, OLD_LOG_FILE_NAME));
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(log_file, true);
            out.write(lines.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "writeWaiting(): write failed, file=" + log_file);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeWaiting(): close failed");
                }
            }
        }
    }
}
