/*
 * Reads the app's version code and name, and builds a version string with the "MarketCode"
 * meta-data value inserted before the last dot-separated component. getVerName computes that
 * string once and caches it in a static field under a lock, while getLauncherVerName recomputes it
 * on every call from the application context's own package. Helpers pull the build number from the
 * last component and form a shorter display name.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentAppVersion {
	private static final String TAG = "CurrentAppVersion";
	
	/**
	 * Guards mVersionName; getLauncherVerName also holds it while building its result.
	 */
	private static ReentrantLock mVersionNameLocker = new ReentrantLock();
	private static String mVersionName = null;
	
	/**
	 * get packages version code
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = SeldaNixPackageInfo.getSelfPackageInfo(context).versionCode;
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}
		return verCode;
	}

	/**
	 * get packages version name with the market code inserted before the last component
	 */
	public static String getVerName(Context context) {
		String ver_name = "unknow";
		try {
			mVersionNameLocker.lock();
			// When the real name is null, "unknow" is returned and nothing is cached, so the next
			// call tries again.
			if(mVersionName == null){
				String origin_ver_name = getRealVerName(context);
				if(origin_ver_name == null){
					return ver_name;
				}
				int market_code = getMarketCode(context);
				mVersionName = addMarketCodeToVerName(market_code, origin_ver_name);
				Log.i(TAG, "getVerName(): build version_name=" + mVersionName);
			}
			ver_name = mVersionName;
		} finally {
			mVersionNameLocker.unlock();
		}
	
		return ver_name;
	}

	/**
	 * get packages version code
	 */
	public static int getLauncherVerCode(Context context) {
		int verCode = -1;
		try {
			// Reads the application context's own package rather than going through
			// SeldaNixPackageInfo; any failure logs and returns -1.
			Context appctx = context.getApplicationContext();
			verCode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}
		return verCode;
	}

	/**
	 * get packages version name with the market code inserted before the last component
	 */
	public static String getLauncherVerName(Context context) {
		String ver_name = "unknow";
		try {
			mVersionNameLocker.lock();
			Context appctx = context.getApplicationContext();
			// Any exception here, such as an unknown package, is logged and the method returns
			// "unknow".
			String origin_ver_name = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
			if(origin_ver_name == null){
				return ver_name;
			}
			int market_code = getMarketCode(context);
			ver_name = addMarketCodeToVerName(market_code, origin_ver_name);
		} catch (Exception e) {
			Log.e(TAG, " " + e.getMessage());
		}finally {
			mVersionNameLocker.unlock();
		}
	
		return ver_name;
	}
	
	public static int getNumberFromVerName(Context context){
		return getRevisionFromVerName(getVerName(context));
	}
	
	public static int getRevisionFromVerName(String version_name){
		int ver_name_number = 0;
		// Parse the last component (build number)
		version_name.lastIndexOf(".");
		int last_split_index = version_name.lastIndexOf(".");
		if (last_split_index > 0) {
			try {
				ver_name_number = Integer.parseInt(version_name.substring(last_split_index + 1));
			} catch (NumberFormatException e) {
				Log.e(TAG, "getNumberFromVerName(): NumberFormatException");
				return ver_name_number;
			}
		}
		return ver_name_number;
	}
	
	public static String convertToDisplayVerName(String version_name){
		
		String[] version_name_parts = version_name.split("\\.");
		if(version_name_parts.length >= 4){
			//display version name drops the third component
			version_name = version_name_parts[0] + "." + version_name_parts[1] + "." + version_name_parts[3];
		}else{
			Log.e(TAG, "convertToDisplayVerName(): wrong format origin_version_name=" + version_name);
		}
		return version_name;
	}
	
	public static String getDisplayVerName(Context context){
		return convertToDisplayVerName(getVerName(context));
	}
	
	public static int getMarketCode(Context context){
		int market_code = 0;
		try {
			// Reads integer meta-data "MarketCode" with 0 as the fallback; the method returns 0 if
			// the package is not found.
			market_code = SeldaNixPackageInfo.getSelfApplicationMetaData(context,"MarketCode", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMarketCode(): NameNotFoundException");
			e.printStackTrace();
			return market_code;
		}
		return market_code;
	}
	
	public static String getRealVerName(Context context){
		String real_ver_name = null;
		try {
			PackageInfo pi = SeldaNixPackageInfo.getSelfPackageInfo(context);
			real_ver_name = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getRealVerName(): NameNotFoundException");
		}
		return real_ver_name;
	}
	
	public static String addMarketCodeToVerName(int market_code, String origin_ver_name){
		String ver_name;
		// Insert the market code before the last component (build number)
		int last_split_index = origin_ver_name.lastIndexOf(".");
		if (last_split_index > 0) {
			ver_name = origin_ver_name.substring(0, last_split_index + 1)
						+ market_code
						+ origin_ver_name.substring(last_split_index);
			Log.i(TAG, "addMarketCodeToVerName(): vername=" + ver_name);
		}else{
			ver_name = origin_ver_name;
			Log.i(TAG, "addMarketCodeToVerName(): not changed, vername=" + ver_name);
		}
		return ver_name;
	}
}
