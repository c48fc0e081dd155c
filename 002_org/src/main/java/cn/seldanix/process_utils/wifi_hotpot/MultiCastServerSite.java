/*
 * Announces this device on a fixed multicast group and port so that MultiCastClientSite receivers
 * can find it. start records the local IP from SystemInfo and spawns a thread that, on a counter
 * over 200 ms sleeps, asks the delegate for a message and sends PAIR_MESSAGE, a colon and that
 * message. As in the client, mIsRunning plus a token captured per thread let stop retire older
 * threads and restart begin a fresh one at once. A null message from the delegate skips that send
 * but keeps the loop running.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Periodically multicasts "SeldaNix:" plus the delegate's message to the group every mTimeInterval
 * ticks of 200 ms.
 */
public class MultiCastServerSite {

    /**
     * Group address, port and prefix are read by MultiCastClientSite too, so both sides must agree
     * on them.
     */
    public final static String CAST_GROUP_NAME = "233.0.0.135";
    public final static int CAST_PORT = 6312;
    public final static String TAG = "MultiCastServerSite";
    public final static String PAIR_MESSAGE = "SeldaNix";

    private Boolean mIsRunning = false;

    private Context mContext;
    private Thread mCurrentThread;

    private int mRunningToken = 0;

    /**
     * Ticks between sends; the default 8 gives one send every 8 × 200 ms = 1.6 s.
     */
    private int mTimeInterval = 8;

    private String mLocalIpAddress = "0.0.0.0";

    private MultiCastServerDelegate mMultiCastServerDelegate;

    public interface MultiCastServerDelegate {
        String getCastingMessage();
    }

    public MultiCastServerSite(Context ctx, MultiCastServerDelegate delegate) {
        mContext = ctx;
        mMultiCastServerDelegate = delegate;
    }

    public void start() {

        // Without a delegate start only logs: no thread is created and isRunning stays false.
        if (mMultiCastServerDelegate == null) {
            Log.e(TAG, "start(): Delegate is null");
        } else if (!mIsRunning) {

            mIsRunning = true;
            final int current_running_token = mRunningToken;
            mLocalIpAddress = SystemInfo.getIPAddress(true);

            mCurrentThread = new Thread(new Runnable() {

                public void run() {

                    try {

                        InetAddress sessAddr = InetAddress.getByName(CAST_GROUP_NAME);
                        MulticastSocket ms = new MulticastSocket(CAST_PORT);

                        ms.joinGroup(sessAddr);
                        // In java.net a true argument asks to disable local loopback, so this
                        // host's own sends are not meant to come back to its sockets.
                        ms.setLoopbackMode(true);

                        int cnt = 0;

                        while (mIsRunning && current_running_token == mRunningToken) {

                            // The counter cycles 1, 2, …, N-1, 0; with N = 8 sends happen on ticks
                            // 1, 9, 17, …, so the first goes out at once after start. The interval
                            // is reread each tick, so setCastingInterval affects a running thread.
                            cnt = (cnt + 1) % mTimeInterval;
                            if (cnt == 1) {

                                String cast_message = mMultiCastServerDelegate.getCastingMessage();

                                if (cast_message != null) {
                                    // Encoded with the platform default charset, which the client
                                    // also uses to decode.
                                    byte[] send_msg = (PAIR_MESSAGE + ":" + cast_message).getBytes();
                                    DatagramPacket dp = new DatagramPacket(send_msg, send_msg.length, sessAddr, CAST_PORT);
                                    ms.send(dp);
                                    Log.d(TAG, "Send:" + new String(send_msg));
                                }
                            }

                            SystemClock.sleep(200);
                        }

                        ms.leaveGroup(sessAddr);
                    } catch (SocketException e1) {

                        Log.i(TAG, "sendData, SocketException");

                    } catch (UnknownHostException e1) {

                        Log.i(TAG, "sendData, UnknownHostException");

                    } catch (IOException e1) {

                        Log.i(TAG, "sendData, IOException");
                    }

                    // Same token check as the client: only the newest thread may clear the running
                    // flag.
                    if (current_running_token == mRunningToken) {
                        mIsRunning = false;
                    }
                }
            });

            mCurrentThread.start();
        }
    }

    public void stop() {
        mIsRunning = false;
        mRunningToken++;
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Must be positive, since it is used as the divisor of a modulus in the send loop.
     */
    public void setCastingInterval(int new_time_interval) {
        mTimeInterval = new_time_interval;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public String getLocalIpAddr() {
        return mLocalIpAddress;
    }
}
