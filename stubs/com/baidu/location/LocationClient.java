/*
 * Stand-in for LocationClient of the Baidu location SDK (com.baidu.location), an outside library
 * and location device that is not in this tree. Once started, it reports a fix to its listeners on
 * the main thread at once and then every scan span, until stopped. The fix is read from system
 * properties: "location.latitude" and "location.longitude" make a network fix (their coordinates
 * are reported as set, whatever the coordinate type), and "location.province", ".city",
 * ".cityCode", ".district", ".street", ".streetNumber", ".floor" and ".addrStr" give its address
 * when the option asks for one. Without both coordinates, the fix reports no location.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private static final String PROPERTY_PREFIX = "location.";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted = false;

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = readLocation(mOption.isNeedAddress);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
			if (mStarted && mOption.scanSpan > 0) {
				mHandler.postDelayed(this, mOption.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mScan);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	public boolean isStarted() {
		return mStarted;
	}

	private static BDLocation readLocation(boolean withAddress) {
		BDLocation location = new BDLocation();
		location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		String latitude = System.getProperty(PROPERTY_PREFIX + "latitude");
		String longitude = System.getProperty(PROPERTY_PREFIX + "longitude");
		if (latitude == null || longitude == null) {
			Log.w(TAG, "no location set");
			return location;
		}
		try {
			location.latitude = Double.parseDouble(latitude);
			location.longitude = Double.parseDouble(longitude);
		} catch (NumberFormatException e) {
			Log.w(TAG, "location set is not a number: " + latitude + "," + longitude);
			location.latitude = location.longitude = 0;
			return location;
		}
		location.locType = BDLocation.TypeNetWorkLocation;
		if (withAddress) {
			location.province = System.getProperty(PROPERTY_PREFIX + "province");
			location.city = System.getProperty(PROPERTY_PREFIX + "city");
			location.cityCode = System.getProperty(PROPERTY_PREFIX + "cityCode");
			location.district = System.getProperty(PROPERTY_PREFIX + "district");
			location.street = System.getProperty(PROPERTY_PREFIX + "street");
			location.streetNumber = System.getProperty(PROPERTY_PREFIX + "streetNumber");
			location.floor = System.getProperty(PROPERTY_PREFIX + "floor");
			location.addrStr = System.getProperty(PROPERTY_PREFIX + "addrStr");
		}
		return location;
	}
}
