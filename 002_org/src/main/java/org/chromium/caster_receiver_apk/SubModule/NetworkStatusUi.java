package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.live.R;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Tracks connectivity while the activity is in the foreground (receiver registered in onResume,
 * unregistered in onPause) and tells the user when the network goes down.
 */
public class NetworkStatusUi {
    private static final String TAG = "NetworkStatusUi";

    private TvMainActivity mTvMainActivity;
    private BroadcastReceiver mStatusReceiver = null;
    private boolean mLastNetworkOK = true;

    public NetworkStatusUi(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    public boolean isNetworkOK() {
        ConnectivityManager cm = (ConnectivityManager) mTvMainActivity.getActualActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public void registerStatusReceiver() {
        if (mStatusReceiver != null)
            return;
        mLastNetworkOK = isNetworkOK();
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkStatusChanged(isNetworkOK());
            }
        };
        mTvMainActivity.getActualActivity().registerReceiver(mStatusReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterStatusReceiver() {
        if (mStatusReceiver == null)
            return;
        mTvMainActivity.getActualActivity().unregisterReceiver(mStatusReceiver);
        mStatusReceiver = null;
    }

    private void onNetworkStatusChanged(boolean network_ok) {
        Log.i(TAG, "onNetworkStatusChanged(): network_ok=" + network_ok);
        if (mLastNetworkOK && !network_ok) {
            Toast.makeText(mTvMainActivity.getActualActivity(), R.string.configureTVnetwork,
                    Toast.LENGTH_LONG).show();
        }
        mLastNetworkOK = network_ok;
    }
}
