package cn.seldanix.process_utils;

/**
 * A host that answered a scan.
 */
public class HostBean {
	/** Its name when known; the scan does no name lookups, so it stays null there. */
	public String hostname = null;
	public String ipAddress = null;
	/** Its index in ActivityDiscovery's list. */
	public int position = 0;
}
