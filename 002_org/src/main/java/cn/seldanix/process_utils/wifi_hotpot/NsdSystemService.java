/*
 * Advertises this device through Android network service discovery under the given name, with type
 * "_http._udp." and a port taken from a newly bound server socket, so discovery clients can find
 * it by name. enableService and disableService register and unregister a single service, guarded
 * by mServiceStarted so repeated calls only log. Below API level 16 both methods just log an
 * error.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

public class NsdSystemService {
    public static final String TAG = "NsdSystemService";
    private NsdManager mNsdManager;
    private NsdManager.RegistrationListener mRegistrationListener;
    private String mCastMessage;
    /**
     * Set true when registration is requested, before the outcome arrives; onRegistrationFailed
     * resets it so enableService can be retried.
     */
    private boolean mServiceStarted = false;

    private Context mContext;

    public NsdSystemService(Context ctx, String cast_msg) {
        mContext = ctx;
        mCastMessage = cast_msg;

        // Only initialize NSD service if platform is capable
        if (Build.VERSION.SDK_INT >= 16) {
            mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
            initializeRegistrationListener();
        }
    }

    public void enableService() {

        if (Build.VERSION.SDK_INT < 16) {
            Log.e(TAG, "enableService(): API level < 16");
        } else if (mServiceStarted) {
            Log.i(TAG, "enableService(): already enabled");
        } else {
            addRegistration();
            mServiceStarted = true;
            Log.i(TAG, "enableService(): service enabled");
        }
    }

    public void disableService() {

        if (Build.VERSION.SDK_INT < 16) {
            Log.e(TAG, "disableService(): API level < 16");
        } else if (!mServiceStarted) {
            Log.i(TAG, "disableService(): already disabled");
        } else {
            removeRegistration();
            mServiceStarted = false;
            Log.i(TAG, "disableService(): service disabled");
        }
    }

    @SuppressLint("NewApi")
    private void addRegistration() {

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(mCastMessage);
        serviceInfo.setServiceType("_http._udp.");

        // Fallback port, advertised only if binding the probe socket fails.
        int port_num = 1025;

        // Pick a free local port to advertise
        try {
            // Port 0 lets the system pick any free port; that number is what gets advertised.
            ServerSocket report_socket = new ServerSocket(0);
            port_num = report_socket.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "addRegistration(): new ServerSocket failed");
        }
        serviceInfo.setPort(port_num);

        // Register once with the listener and info.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);

    }

    @SuppressLint("NewApi")
    private void removeRegistration() {
        // The NSD manager identifies the service by the listener that registered it, so the same
        // listener object must be passed here.
        mNsdManager.unregisterService(mRegistrationListener);
    }

    @SuppressLint("NewApi")
    private void initializeRegistrationListener() {
        // Callbacks log; a failed registration also clears the started flag.
        mRegistrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "onServiceRegistered(): serviceName=" + serviceInfo.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i(TAG, "onRegistrationFailed(): serviceName=" + serviceInfo.getServiceName());
                mServiceStarted = false;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "onServiceUnregistered(): serviceName=" + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i(TAG, "onUnregistrationFailed(): serviceName=" + serviceInfo.getServiceName());
            }
        };
    }

}
