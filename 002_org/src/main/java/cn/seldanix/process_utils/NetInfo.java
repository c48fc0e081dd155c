package cn.seldanix.process_utils;

import android.content.Context;

/**
 * The device's IPv4 address on its network (wlan or eth, as SystemInfo finds it) and the prefix
 * length of the range to scan. With no such address the loopback address stands in, so a scan
 * never leaves the device.
 */
public class NetInfo {
	private static final String NO_ADDRESS = "0.0.0.0";
	private static final String LOOPBACK_ADDRESS = "127.0.0.1";

	public String ip;
	public int cidr = 24;

	public NetInfo(Context ctxt) {
		ip = SystemInfo.getIPAddress(true);
		if (ip == null || NO_ADDRESS.equals(ip))
			ip = LOOPBACK_ADDRESS;
	}

	/**
	 * The dotted IPv4 address as an unsigned number, 0 when it is not one.
	 */
	public static long getUnsignedLongFromIp(String ip_addr) {
		String[] parts = ip_addr.split("\\.");
		if (parts.length != 4)
			return 0;
		long ip = 0;
		try {
			for (String part : parts) {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255)
					return 0;
				ip = (ip << 8) | value;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return ip;
	}

	/**
	 * The dotted form of an unsigned IPv4 number.
	 */
	static String getIpFromLongUnsigned(long ip) {
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "."
				+ (ip & 0xff);
	}

	/**
	 * Same address and prefix, same network.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NetInfo))
			return false;
		NetInfo net = (NetInfo) other;
		return cidr == net.cidr && (ip == null ? net.ip == null : ip.equals(net.ip));
	}

	@Override
	public int hashCode() {
		return (ip + "/" + cidr).hashCode();
	}
}
