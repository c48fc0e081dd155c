package cn.seldanix.process_utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Probes every address of the range set by setNetwork, several at a time, and reports each one
 * that answers to ActivityDiscovery.addHost on the main thread.
 */
public class DefaultDiscovery extends AsyncTask<Void, HostBean, Void> {
	private static final String TAG = "DefaultDiscovery";
	private static final int THREADS = 32;
	private static final int TIMEOUT_MS = 2000;

	private final ActivityDiscovery mDiscovery;
	private ExecutorService mPool = null;
	private long mStart = 0;
	private long mEnd = 0;

	public DefaultDiscovery(ActivityDiscovery discovery) {
		mDiscovery = discovery;
	}

	/**
	 * The range to probe, both ends included; ip, the device's own address, is probed like any
	 * other.
	 */
	public void setNetwork(long ip, long start, long end) {
		mStart = start;
		mEnd = end;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.i(TAG, "scan " + NetInfo.getIpFromLongUnsigned(mStart) + " - "
				+ NetInfo.getIpFromLongUnsigned(mEnd));
		ExecutorService pool = startPool();
		try {
			for (long ip = mStart; ip <= mEnd && !isCancelled(); ip++) {
				final String address = NetInfo.getIpFromLongUnsigned(ip);
				pool.execute(new Runnable() {
					@Override
					public void run() {
						probe(address);
					}
				});
			}
			pool.shutdown();
			pool.awaitTermination(TIMEOUT_MS * ((mEnd - mStart) / THREADS + 2), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			Log.i(TAG, "scan stopped");
		} catch (InterruptedException e) {
			Log.i(TAG, "scan interrupted");
		}
		return null;
	}

	private synchronized ExecutorService startPool() {
		mPool = Executors.newFixedThreadPool(THREADS);
		return mPool;
	}

	private void probe(String address) {
		if (isCancelled())
			return;
		try {
			if (InetAddress.getByName(address).isReachable(TIMEOUT_MS)) {
				HostBean host = new HostBean();
				host.ipAddress = address;
				publishProgress(host);
			}
		} catch (IOException e) {
			Log.d(TAG, "probe " + address + " failed");
		}
	}

	@Override
	protected void onProgressUpdate(HostBean... hosts) {
		if (isCancelled())
			return;
		for (HostBean host : hosts) {
			mDiscovery.addHost(host);
		}
	}

	/**
	 * Stops the probes; the task itself ends through cancel.
	 */
	public synchronized void shutdownExecutor() {
		if (mPool != null) {
			mPool.shutdownNow();
		}
	}
}
