/*
 * Gathers device facts for the app: total and free memory, screen size and density, a Wi-Fi or
 * Ethernet IP address, a device name string, the language, and the `ps` lines for this package.
 * Screen data is built in two stages. `measureScreen` fills `mScreenInfo` from `DisplayMetrics`
 * and attaches a full-size `MeasureRect` to the given layer. That view's first usable measure pass
 * then overwrites the width and height with the layer's real size, sets `isReady`, and runs the
 * callbacks that were queued through `setScreenInfoReadyCallback`.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

@SuppressWarnings("UnusedDeclaration")
public class SystemInfo {
    public static final String TAG = "SystemInfo";
    
    /**
     * Screen values shared across threads; `isReady` turns true only after a `MeasureRect` measure
     * pass, until then the sizes are the `DisplayMetrics` ones from `measureScreen`.
     */
    public static class ScreenInfo {
        public int ScreenWidth = 0;
        public int ScreenHeight = 0;
        public float DpiScale = 0.0f;
        public float SpScale = 0.0f;
        public boolean isReady = false;
    }
    
    private static ScreenInfo mScreenInfo = new ScreenInfo();
    /**
     * Guards `mScreenInfo` between the layout pass in `MeasureRect.onMeasure` and readers calling
     * `getScreenInfo`.
     */
    private static ReentrantLock mScreeenInfoLocker = new ReentrantLock();
    /**
     * Set by `measureScreen`; while null, ready callbacks are dropped.
     */
    private static MeasureRect mMeasureRect = null;
    
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context ctx){
    	long total_memory=0;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        if(Build.VERSION.SDK_INT < 16) {	
        	String str1 = "/proc/meminfo";// 系统内存信息文件
        	String str2;
        	try {
        		// 打开文件流
        		RandomAccessFile reader = new RandomAccessFile(str1, "r"); 
        		while (true) {
        			str2 = reader.readLine(); 
        			if (str2 != null) {
        				if (str2.toLowerCase().indexOf("memtotal")>=0) {
        					// The number must have whitespace on both sides, e.g. "MemTotal:
        					// 512000 kB" matches " 512000 ", which trims to 512000 and gives
        					// 512000*1024 = 524288000 bytes.
        					Pattern pattern = Pattern.compile("\\s[0-9]+\\s");
        					Matcher m = pattern.matcher(str2);
        					m.find();
        					String tmp = m.group();
        					total_memory = Integer.parseInt(tmp.trim())*1024; // 获得系统总内存，字节为单位*1024
        					break;
        				}
        			} else {
        				// End of file with no MemTotal line leaves the result at 0.
        				break;
        			}
        		}
        		reader.close(); 
        	} catch (IOException e) {
        		Log.e(TAG, "getTotalMemory(): read /proc/meminfo error");
        		// Only an `IOException` reaches this fallback of 800 MB in bytes.
        		total_memory = 800*1024*1024; // 缺省档案为800MB
        	}
        } else {
        	total_memory = mi.totalMem;
        }
        Log.d(TAG, "Memory total is " + total_memory + " Bytes");
        return total_memory;
    }
    
    /**
     * Return current avaialble memory in MB (2^20 bytes)
     */
    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Shifting by 20 divides by 1048576 and drops the remainder, e.g. 3221225472 bytes gives
        // 3072.
        long mb = mi.availMem >> 20;
        
        return mb;
    }

    /**
     * Must run before `setScreenInfoReadyCallback`, which otherwise has no `MeasureRect` to queue
     * on. The `MATCH_PARENT` params make the measured view as large as the layer.
     */
    public static void measureScreen(Context ctx, FrameLayout window_same_size_layer) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        mScreenInfo.ScreenWidth = dm.widthPixels;
        mScreenInfo.ScreenHeight = dm.heightPixels;
        mScreenInfo.DpiScale = dm.density;
        mScreenInfo.SpScale = dm.scaledDensity;
        
        mMeasureRect = new MeasureRect(ctx);
        window_same_size_layer.addView(mMeasureRect, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    
    public static ScreenInfo getScreenInfo() {
        mScreeenInfoLocker.lock();
        try {
            return mScreenInfo;
        } finally {
            mScreeenInfoLocker.unlock();
        }
    }
    
    /**
     * Before the measure pass the callback is queued and later run on the main thread; after it,
     * the callback runs at once on the caller's thread.
     */
    public static void setScreenInfoReadyCallback(Runnable measure_ready_callback) {
        if (mMeasureRect == null) {
            Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
            return;
        }
        
        mMeasureRect.addCallback(measure_ready_callback);
    }
    
    /**
     * Zero-content view whose only job is to learn its own measured size inside the layer.
     */
    private static class MeasureRect extends FrameLayout {
        private List<Runnable> mMeasuredCallbacks = new ArrayList<Runnable>();
        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        private boolean mMeasureDone = false;

        public MeasureRect(Context ctx) {
            super(ctx);
        }

        @Override
        public void onMeasure(int w, int h) {
            super.onMeasure(w, h);
            super.measureChildren(w, h);

            int measure_width = getMeasuredWidth();
            int measure_height = getMeasuredHeight();
            Log.i(TAG, "MeasureRect onMeasure(): w=" +  measure_width + " h=" +  measure_height);
            // `w` and `h` are the raw measure specs, not sizes; when either is zero or negative
            // the method returns early, leaving `isReady` false and the callbacks waiting.
            if (w <= 0 || h <= 0)
                return;

            mScreeenInfoLocker.lock();
            mScreenInfo.ScreenWidth = measure_width;
            mScreenInfo.ScreenHeight = measure_height;
            mScreenInfo.isReady = true;
            mScreeenInfoLocker.unlock();

            // Set before the post, so from here `addCallback` runs new callbacks directly instead
            // of adding them to the list that the posted task drains.
            mMeasureDone = true;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mMeasuredCallbacks.size(); i++) {
                        mMeasuredCallbacks.get(i).run();
                    }
                    // Later measure passes still update width and height, but they find this list
                    // empty.
                    mMeasuredCallbacks.clear();
                }
            });
        }

        public void addCallback(Runnable callback) {
            if (mMeasureDone == false)
                mMeasuredCallbacks.add(callback);
            else {
                callback.run();
            }
        }
    }
    
    public static String getIPAddress(boolean useIPv4) {
       String ip_address = "0.0.0.0";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                // 仅仅选择WIFI和ETH地址
                if (intf.getName() != null) {
                    String net_name = intf.getName().toLowerCase();
                    // `indexOf` must be 0, so "wlan0" passes and "p2p-wlan0" is skipped.
                    if (net_name.indexOf("wlan") != 0 &&
                            net_name.indexOf("eth") != 0) {
                        continue;
                    }
                }

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                ip_address = sAddr;
                                // `break` leaves only the address loop, so a later matching
                                // interface replaces the address found on an earlier one.
                                break;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 scope suffix
                                if (delim < 0) {
                                    ip_address = sAddr;
                                    break;
                                } else {
                                    ip_address = sAddr.substring(0, delim);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions

        Log.d(TAG, "getIPAddress(): ip address=" + ip_address);
        return ip_address;
    }
    
    public static String getSystemDeviceName()
    {
    	// Joins five `Build` fields with "-" in a fixed order: manufacturer, model, brand,
    	// product, device.
    	return android.os.Build.MANUFACTURER +
    			"-" + 
    			android.os.Build.MODEL +
    			"-" + 
    			android.os.Build.BRAND +
    			"-" + 
    			android.os.Build.PRODUCT +
    			"-" + 
    			android.os.Build.DEVICE;
    }

    public static String getLocatelanguage(Context ctx) {
        Configuration config = ctx.getResources().getConfiguration();
        Locale locale = config.locale; // 获取应用程序当前的locale
        // The returned code comes from the process default locale, e.g. "zh" or "en".
        String lang = Locale.getDefault().getLanguage(); // 系统当前locale
        Log.i(TAG, "my phone language is  " + lang);
        return lang;
    }
    
    /**
     * Free memory in KB from the previous `getMemoryInfo` call; starts at 0, so the first Inc
     * equals the whole free amount.
     */
    static float mAvailMemSaved = 0;
    public static String getMemoryInfo(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        
		float free = mi.availMem / 1024.0f;
		// Change since the last call, e.g. 98000 now after 100000 before gives -2000.
		float inc = free - mAvailMemSaved;
		mAvailMemSaved = free;
		// `getTotalMemory` returns bytes, so this converts to KB to match Free.
		float total = getTotalMemory(context) / 1024.0f;
		
		return "MemInfo(KB): Total:" + total + "   Free:" + free + "   Inc:" + inc;
    }

    public static String getMemoryUsage(Context context)
    {
        String result = new String();
        try {
        	// Output of the `ps` command, read line by line until it ends.
        	Process process = Runtime.getRuntime().exec("ps");
        	BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        	String read;
            while ((read = in.readLine()) != null) {
                // keep the header line and this package's processes
            	if (read.contains("RSS") || read.contains(context.getPackageName())) {
                    result += read + "\n";
            	}
        	}
        	
            in.close();
        } catch (IOException e) {
            // On failure, the lines gathered so far (possibly none) are returned.
            e.printStackTrace();
        }
        
		return result;
    }
}
