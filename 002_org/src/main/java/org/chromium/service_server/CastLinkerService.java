package org.chromium.service_server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * The remote-control service, bound and started with the action "seldanix.service.Link_service".
 * It hosts ICastLinkerServiceProxyImpl and loads the service library as soon as it is created, so
 * the TV can be found by a phone from boot on.
 */
public class CastLinkerService extends Service {
    private static final String TAG = "CastLinkerService";

    private ICastLinkerServiceProxyImpl mImpl;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        mImpl = new ICastLinkerServiceProxyImpl(this);
        mImpl.loadLibrary();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mImpl;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int start_id) {
        // The library load is posted to the main thread by loadLibrary(); a start that comes with
        // the service's creation is handed on after it, so the library can take it.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mImpl.onStartCommand(intent);
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        mImpl.onTearDown();
        super.onDestroy();
    }
}
