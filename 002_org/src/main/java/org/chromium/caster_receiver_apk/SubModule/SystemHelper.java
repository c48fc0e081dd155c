/*
 * Provides device identity and a memory-clearing routine for the activity. The base device name is
 * read once from the release configuration at construction, and getDeviceName compares the build's
 * brand and model against it. clearMemory runs clearMyMemory on a new thread, which kills
 * background processes of other packages when the app holds the permission.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import java.util.List;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class SystemHelper {
	
	private static final String TAG = "SystemHelper";
	
	private TvMainActivity mTvMainActivity;
	private String mBaseDeviceName;
	
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public SystemHelper(TvMainActivity tvMainActivity) {
		mTvMainActivity = tvMainActivity;
		initBaseDeviceName();
	}

	private void initBaseDeviceName() {
		mBaseDeviceName = ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).mDeviceName;
	}
	
    public String getBaseDeviceName() {
        return mBaseDeviceName;
    }

	/**
	 * Empty or unknown brand and model fall back to manufacturer and device. The lowercased
	 * brand-model string is returned when it contains the base name or the base name is unknown;
	 * otherwise the base name is returned lowercased. E.g. brand Abc and model K1 give abc-k1 with
	 * base name abc, but xyz with base name xyz. The contains test uses the base name as stored,
	 * so an uppercase base name never matches.
	 */
	public String getDeviceName() {
		String brand = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;
		
		if( brand == null || brand.isEmpty() || brand.equals("unknown") ) {
			brand = android.os.Build.MANUFACTURER;
		}
		if( model == null || model.isEmpty() || model.equals("unknown") ) {
			model = android.os.Build.DEVICE;
		}
		String result = null;
		if((brand + "-" + model).toLowerCase().contains(mBaseDeviceName) || mBaseDeviceName.equals("unknown")) {
			result =  (brand + "-" + model).toLowerCase();
		} else {
			result =  mBaseDeviceName.toLowerCase();
		}
		return result;
	}
	
	public void clearMemory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				clearMyMemory(mTvMainActivity.getActualActivity());
			}
		}).start();
	}

    public void clearMyMemory(Context mContext) {    
    	PackageManager pm = mContext.getPackageManager();
		 int hasPerm = pm.checkPermission(
				Manifest.permission.KILL_BACKGROUND_PROCESSES,
				mContext.getPackageName());
		// Without KILL_BACKGROUND_PROCESSES nothing is killed and only an error is logged.
		if (hasPerm != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "do not have privillege to kill other process");
		} else {
        
	        ActivityManager  mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);    
	        List<RunningAppProcessInfo> infoList = mActivityManager.getRunningAppProcesses();    
	        mActivityManager.getRunningServices(100); 
	        
	        
	        int killProcessCount = 0;    

	        // Available memory is read before and after only for logging.
	        long beforeMem = SystemInfo.getAvailMemory(mContext);    
	        Log.d(TAG, "-----------before memory info : " + beforeMem);  
	            
	        if (infoList != null) 
	        {    
			for (int i = 0; i < infoList.size(); ++i) 
			{    
				RunningAppProcessInfo appProcessInfo = infoList.get(i);               

				// Importance above 200, the visible level, selects processes the user cannot see;
				// every package in such a process is killed except those whose names contain the
				// two skipped substrings.
				if (appProcessInfo.importance > 200) // 不可见  
				{    
					String[] pkgList = appProcessInfo.pkgList; 
					for (int j = 0; j < pkgList.length; ++j) 
					{//pkgList 得到该进程下运行的包名   
						if( pkgList[j].contains("chromium.cast") || pkgList[j].contains("castlinkerservice") ) {
							continue;
						}
						Log.d(TAG, "It will be killed, package name : "+ pkgList[j]);                 
						mActivityManager.killBackgroundProcesses(pkgList[j]);    
						killProcessCount++;    
	                   
					}   
				}    
			} // for end     
	        } // if end     


	        long afterMem = SystemInfo.getAvailMemory(mContext);            
	        Log.d(TAG, "-----------after memory info : " + afterMem);    

		}
    }
}
