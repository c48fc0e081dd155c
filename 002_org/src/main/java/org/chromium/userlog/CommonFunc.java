package org.chromium.userlog;

import cn.seldanix.process_utils.SystemInfo;

/**
 * The device's local network address: GetLocalIpAddress() looks it up again,
 * getLocalIpAddress() gives the last one found.
 */
public class CommonFunc {
    private static CommonFunc sInstance = null;

    private String mLocalIpAddress = null;

    public static synchronized CommonFunc getInstance() {
        if (sInstance == null) {
            sInstance = new CommonFunc();
        }
        return sInstance;
    }

    /** Looks up the IPv4 address of the Wi-Fi or Ethernet interface; "0.0.0.0" if none. */
    public synchronized String GetLocalIpAddress() {
        mLocalIpAddress = SystemInfo.getIPAddress(true);
        return mLocalIpAddress;
    }

    public synchronized String getLocalIpAddress() {
        if (mLocalIpAddress == null) {
            return GetLocalIpAddress();
        }
        return mLocalIpAddress;
    }
}
