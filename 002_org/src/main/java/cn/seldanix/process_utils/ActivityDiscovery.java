/*
 * Derives a scan range from the device's address and runs a DefaultDiscovery task over it,
 * collecting the hosts that task reports. The constructor builds NetInfo and computes the range
 * through setInfo. startDiscovering cancels any running task, starts a new one, and then resets
 * the host list. addHost appends to that list and forwards each host's IP to the IpScanListener,
 * so hosts stays null until the first startDiscovering call.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class ActivityDiscovery {
	private final String TAG = "ActivityDiscovery";

	public static final int MENU_SCAN_SINGLE = 0;
	public static final int MENU_OPTIONS = 1;
	public static final int MENU_HELP = 2;
	private static final int MENU_EXPORT = 3;

	public static final int SCAN_PORT_RESULT = 1;
	public static final long VIBRATE = 250L;

	private int currentNetwork = 0;
	private long network_ip = 0;
	private long network_start = 0;
	private long network_end = 0;
	protected NetInfo net = null;

	/** List holding all discovered hosts */
	private List<HostBean> hosts= null;
	private static LayoutInflater mInflater;

	private DefaultDiscovery mDiscoveryTask = null;

	public ActivityDiscovery(final Context ctxt, final ActivityDiscovery.IpScanListener speedtest) {
		this.mListener = speedtest;

		net = new NetInfo(ctxt);
		setInfo();
	}

	/**
	 * Recomputes the range only when net.hashCode() differs from the last value seen, cancelling
	 * any running task first.
	 */
	protected void setInfo() {
		if (currentNetwork != net.hashCode()) {
			Log.i(TAG, "Network info has changed");
			currentNetwork = net.hashCode();
			cancelTasks();
			network_ip = NetInfo.getUnsignedLongFromIp(net.ip);

			// The scanned range is always a /24 subnet
			net.cidr = 24;
			
			int shift = (32 - net.cidr);
			if (net.cidr < 31) {
				network_start = (network_ip >> shift << shift) + 1;
				network_end = (network_start | (1 << shift) - 1) - 1;
			} else {
				network_start = network_ip >> shift << shift;
				network_end = network_start | (1 << shift) - 1;
			}
		}
	}

	/**
	 * Stops the executor, cancels the task with interruption and drops the reference, so a
	 * repeated call does nothing.
	 */
	protected void cancelTasks() {
		if (mDiscoveryTask != null) {
			mDiscoveryTask.shutdownExecutor();
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}
	}
	
	public void startDiscovering() {
		Log.i(TAG, "dev:startDiscovering(),ip="+network_ip+",start="+network_start+",end="+network_end);

		cancelTasks();

		mDiscoveryTask = new DefaultDiscovery(this);
		mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
		mDiscoveryTask.execute();

		initList();
	}
	
	public void stopDiscovering(){
		Log.i(TAG, "dev:stopDiscovering()");
		cancelTasks();

	}
	
	private void initList() {
		hosts = new ArrayList<HostBean>();
	}	
	
	public void addHost(HostBean host) {
		Log.i(TAG, "dev:host="+host.hostname);
    	// position is the host's index in the list, taken before it is added.
    	host.position = hosts.size();
    	hosts.add(host);
    	if(mListener != null)
    		mListener.onIpScanned(host.ipAddress);
	}	
	
	public interface IpScanListener {
		public void onIpScanned(String ip);
	}
	
	private IpScanListener mListener = null;	
	
}
