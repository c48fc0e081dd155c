/*
 * Finds peers that advertise through Android network service discovery with type "_http._udp" and
 * a name beginning with the key message, and reports each one's host address and name to an
 * NsdListener. The discovery listener queues matching services; the resolve listener drains the
 * queue one at a time, because a resolve is started only when the queue was empty or after the
 * previous one finishes or fails. The queue and its lock are shared by these callbacks, and the
 * queue head is the service currently being resolved. Lost services are reported by name without
 * resolving. Below API level 16 discovery calls do nothing.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class NsdSystemClient {
    public static final String TAG = "NsdSystemClient";
    private Context mContext;
    NsdManager mNsdManager;
    NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Set only from onDiscoveryStarted and cleared only in stopDiscover, so it reflects the
     * platform's confirmation rather than the request.
     */
    boolean mDiscoveryStarted = false;

    /**
     * Created with the looper of the constructing thread, which must have one; it is used to start
     * the next resolve after a resolve callback returns.
     */
    Handler mHandler = new Handler();

    /**
     * Services waiting to be resolved, in discovery order; the first entry is the one being
     * resolved, and all access holds mToResolveDeviceLocker.
     */
    private LinkedList<NsdServiceInfo> mToResolveDeviceList = new LinkedList<NsdServiceInfo>();
    private ReentrantLock mToResolveDeviceLocker = new ReentrantLock();

    String mKeyMessage;
    NsdListener mNsdListener;

    public interface NsdListener {
        void foundDevice(String ip, String message);

        void removeDevice(String message);

    }

    public NsdSystemClient(Context ctx, String key_msg, NsdListener listener) {
        mContext = ctx;
        mKeyMessage = key_msg;
        mNsdListener = listener;
        if (Build.VERSION.SDK_INT >= 16) {
            mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
            initialDiscoveryListener();
            initializeResolveListener();
        }
    }

    @SuppressLint("NewApi")
    public void discoverDevices() {

        if (Build.VERSION.SDK_INT >= 16) {

            if (mDiscoveryStarted) {
                Log.i(TAG, "stopDiscover(): already started");
            } else {
                mNsdManager.discoverServices("_http._udp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            }
        }
    }

    @SuppressLint("NewApi")
    public void stopDiscover() {

        if (Build.VERSION.SDK_INT >= 16) {

            if (!mDiscoveryStarted) {
                Log.i(TAG, "stopDiscover(): already stopped");
            } else {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                mDiscoveryStarted = false;
            }
        }
    }

    // Instantiate a new DiscoveryListener

    @SuppressLint("NewApi")
    private void initialDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
                mDiscoveryStarted = true;
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // A service was found; queue matching ones for resolving
                String server_name = service.getServiceName();
                Log.d(TAG, "Service discovery success msg=" + server_name);
                // Only names that start with the key count; with key "ABC", "ABC-phone" is queued
                // but "x-ABC" is not.
                if (server_name.indexOf(mKeyMessage) == 0) {

                    mToResolveDeviceLocker.lock();

                    mToResolveDeviceList.addLast(service);

                    // Size 1 means the queue was empty and no resolve is in progress, so this one
                    // starts now; later entries wait for resolveNextDevice.
                    if (mToResolveDeviceList.size() == 1) {
                        mNsdManager.resolveService(service, mResolveListener);
                    }

                    mToResolveDeviceLocker.unlock();
                }

            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e(TAG, "service lost" + service);
                String server_name = service.getServiceName();

                // Removal uses the same prefix rule as discovery and passes the service name,
                // since a lost service is not resolved.
                if (server_name.indexOf(mKeyMessage) == 0 && mNsdListener != null) {
                    mNsdListener.removeDevice(server_name);
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery start failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: Error code:" + errorCode);
            }
        };
    }

    @SuppressLint("NewApi")
    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed name=" + serviceInfo.getServiceName() + " code=" + errorCode);
                // A failed resolve still advances the queue, so one bad service does not block the
                // rest.
                resolveNextDevice();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "Resolve Succeeded. ");
                // A service resolved without a host is logged and skipped rather than reported.
                if (mNsdListener != null && serviceInfo.getHost() != null) {
                    mNsdListener.foundDevice(serviceInfo.getHost().getHostAddress(), serviceInfo.getServiceName());
                } else {
                    Log.e(TAG, "onServiceResolved(): resolved device not reported name=" + serviceInfo.getServiceName());
                }
                resolveNextDevice();
            }
        };
    }

    NsdManager.ResolveListener mResolveListener;

    // Drops the device just resolved and starts resolving the next queued one
    private void resolveNextDevice() {

        mToResolveDeviceLocker.lock();
        // Drops the head, which is the service whose resolve just completed or failed.
        mToResolveDeviceList.removeFirst();
        if (mToResolveDeviceList.size() > 0) {

            final NsdServiceInfo service_to_resolve = mToResolveDeviceList.getFirst();
            // Posted rather than called here, so the next resolve is started outside the current
            // listener callback and outside the lock.
            mHandler.post(new Runnable() {

                @Override
                @SuppressLint("NewApi")
                public void run() {

                    mNsdManager.resolveService(service_to_resolve, mResolveListener);

                }

            });
        }

        mToResolveDeviceLocker.unlock();
    }
}
