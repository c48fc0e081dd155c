/*
 * Listens on the multicast group and port defined by MultiCastServerSite and hands each datagram
 * that begins with PAIR_MESSAGE to the listener, together with the sender's IP and the text after
 * the prefix and its separator. start spawns a background thread that joins the group and polls
 * with a 200 ms receive timeout, so a stop is noticed within about one poll. mIsRunning and
 * mRunningToken are shared between callers and that thread: each thread captures the token at
 * start, and stop bumps it so an older thread exits even if a newer start has set mIsRunning
 * again. The constructor acquires a wifi multicast lock before any receiving begins.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class MultiCastClientSite {

    /**
     * Invoked on the receiving thread, not on the caller's thread, once for each datagram that
     * starts with the pairing prefix.
     */
    public interface MultiCastClientListener {
        void onMultiCastMessage(String source_ip, String msg_content);
    }

    private MultiCastClientListener mMultiCastClientListener = null;

    private static final String TAG = "MultiCastClientSite";

    private Context mContext = null;
    private boolean mIsRunning = false;
    /**
     * Generation counter: a thread keeps looping only while this still equals the value it
     * captured, so each stop retires every thread started before it.
     */
    private int mRunningToken = 0;

    private Thread mCurrentThread = null;

    private WifiManager.MulticastLock mMulticastLock;

    public MultiCastClientSite(Context ctx) {
        mContext = ctx;
        AllowMulticast();
    }

    public void setListener(MultiCastClientListener listener) {
        mMultiCastClientListener = listener;
    }

    public void start() {

        // A second start while running is ignored; restart calls stop first so this check passes.
        if (mIsRunning) {
            Log.i(TAG, " still has running thread");
            return;
        }

        mIsRunning = true;
        // Captured per thread so the loop and the final flag reset can tell whether a stop
        // happened after this thread began.
        final int current_running_token = mRunningToken;

        mCurrentThread = new Thread(new Runnable() {

            public void run() {
                // Datagrams longer than 4096 bytes are cut to the buffer size.
                byte[] buffer = new byte[4096];
                DatagramPacket dp;
                MulticastSocket ms;
                InetAddress ia;
                try {
                    ia = InetAddress.getByName(MultiCastServerSite.CAST_GROUP_NAME);
                    dp = new DatagramPacket(buffer, buffer.length, ia, MultiCastServerSite.CAST_PORT);
                    ms = new MulticastSocket(MultiCastServerSite.CAST_PORT);
                    ms.setLoopbackMode(true);
                    ms.joinGroup(ia);
                    // The timeout bounds how long stop takes to be seen; on expiry receive throws
                    // an InterruptedIOException subclass, caught inside the loop.
                    ms.setSoTimeout(200);
                    while (mIsRunning && current_running_token == mRunningToken) {

                        try {
                            ms.receive(dp);
                            // Decoded with the platform default charset, using only the received
                            // length of the buffer.
                            String s = new String(dp.getData(), 0, dp.getLength());
                            Log.i(TAG, "Get data:" + s + " from IP:" + dp.getAddress().getHostAddress());

                            // The payload after the prefix skips one extra character, matching the
                            // server's "SeldaNix:" framing; a message that is exactly "SeldaNix" would
                            // make substring throw.
                            if (s.indexOf(MultiCastServerSite.PAIR_MESSAGE) == 0 && (mMultiCastClientListener != null)) {
                                mMultiCastClientListener.onMultiCastMessage (dp.getAddress().getHostAddress(), s.substring(MultiCastServerSite.PAIR_MESSAGE.length()+1));
                            }

                        } catch (InterruptedIOException e) {
                            // receive timed out; loop again to re-check the running state
                        }
                    }

                    ms.leaveGroup(ia);

                } catch (UnknownHostException e) {
                    Log.e(TAG, "GetData UnknownHostException error");
                } catch (IOException e) {
                    Log.e(TAG, "GetData IOException error");
                }

                // Clear the flag only if no stop happened since this thread began; otherwise a
                // newer thread may own mIsRunning and clearing it would make isRunning report
                // false while that thread runs.
                if (current_running_token == mRunningToken) {
                    mIsRunning = false;
                }
            }
        });
        mCurrentThread.start();
    }

    /**
     * Returns at once without joining; the thread leaves the group and exits at its next loop
     * check.
     */
    public void stop() {
        mIsRunning = false;
        mRunningToken++;
    }

    /**
     * The old thread may still be inside its last receive when the new one starts, so both can
     * briefly run at once.
     */
    public void restart() {
        stop();
        start();
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    // Acquire a multicast lock so that the wifi stack delivers multicast packets
    private void AllowMulticast() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifiManager.createMulticastLock("multicast.SeldaNixReceiver");
        mMulticastLock.acquire();
    }
}
