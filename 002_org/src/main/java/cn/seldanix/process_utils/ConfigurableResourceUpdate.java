/*
 * Keeps one downloadable resource file current, recording its path and MD5 in SharedPreferences.
 * updateResourceFromCloud runs on a new thread: after a 6 s delay it fetches a JSON manifest and
 * builds the target path. If the stored MD5 differs, it deletes the old file and posts an
 * HttpDownload to the handler's thread; prefs are updated only after the download's checksum
 * matches. clearFileForFirstStartup uses marker files in config_path to reset that record once per
 * installed version.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONObject;

public class ConfigurableResourceUpdate {
	private static String TAG = "ConfigurableResourceUpdate";
	private static String FILE_NAME = "filename";
	private static String MD5 = "md5";

	/**
	 * Bound to the Looper of the thread that constructs this object, which is where the download
	 * is started.
	 */
	Handler mMainThreadHandler = new Handler();
	public void updateResourceFromCloud(final String url, final String target_file_dir, final SharedPreferences prefs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(6000);
				String file_url;
				String md5;
				String file_path;
				String file_full_path;
				try {
					// The manifest must be a JSON object with "url" and "md5" strings. Any failure
					// here, including a rejected file name, logs and ends the thread without
					// touching prefs.
					String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
					Log.i(TAG, "updateResourceFromCloud:json str=" + json_str);
					JSONObject json = new JSONObject(json_str);
					
					file_path = target_file_dir;
					file_url = json.getString("url");
					md5 = json.getString("md5");
					// The name is the text after the last '/': ".../res/pack.zip" gives
					// "pack.zip". Empty names, "." or "..", and names containing a backslash are
					// rejected.
					int file_name_idx = file_url.lastIndexOf('/') + 1;
					String file_name = file_url.substring(file_name_idx);
					if (file_name.length() == 0 || file_name.equals(".") || file_name.equals("..")
							|| file_name.indexOf('\\') >= 0) {
						throw new IllegalArgumentException("Invalid file name: " + file_name);
					}
					// Plain concatenation, so target_file_dir must already end with a path
					// separator.
					file_full_path = file_path + file_name;
				} catch (Exception e) {
					Log.e(TAG, "dev: updateResourceFromCloud json error,url="+url);
					return;
				}
				// With null prefs there is no stored MD5 to compare, and nothing is downloaded.
				if(prefs != null){
					//compare md5 stored in sp; if it differs, delete the old file and download the new one
					String old_file = prefs.getString(FILE_NAME, null);
					String old_md5 = prefs.getString(MD5, null);
					// A missing MD5 on first run, or the "RESET" value written by
					// clearFileForFirstStartup, also forces a fresh download.
					if(old_md5 == null || !old_md5.equals(md5)){
						if(old_file != null){
							DiskIOUtils.deleteFileOrDir(old_file);
						}
						try{
							DiskIOUtils.createDir(file_path);
						}catch(Exception e){
							Log.e(TAG, "Create dir failed");
							return;
						}
						mMainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								new HttpDownload(file_url, file_full_path, false, new HttpDownload.StatusCallback() {
									
									@Override
									public void onProgress(double percent) {
										Log.i(TAG, "file downloading");
									}
									
									@Override
									public void onError(int error_code) {
										Log.i(TAG, "file download error, error_code=" + error_code);
										DiskIOUtils.deleteFileOrDir(file_full_path);
									}
									
									@Override
									public void onDone() {
										Log.i(TAG, "file download done");
										// On a checksum mismatch prefs are left unchanged, so the
										// next run again sees a different MD5 and downloads once
										// more.
										if(MD5Util.checkMd5sum(file_full_path, md5)){
											prefs.edit().putString(FILE_NAME, file_full_path).commit();
											prefs.edit().putString(MD5, md5).commit();
										}
									}
								});
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * All three arguments are required. When a new marker name comes back, it deletes the recorded
	 * file and sets MD5 to "RESET" so the next update downloads again. It then creates the marker,
	 * so later startups of the same build skip this step.
	 */
	public static void clearFileForFirstStartup(Context ctx, String config_path, SharedPreferences prefs) {
		if((ctx==null)||(config_path==null)|| (prefs == null)){
			Log.e(TAG,"clearFileForFirstStartup(): parameters is null");
			return;
		}
		String new_timestamp_filename = checkResourceTimestamp(ctx, config_path);
		if (new_timestamp_filename != null) {
			DiskIOUtils.deleteFileOrDir(prefs.getString(FILE_NAME, null));
			prefs.edit().putString(MD5, "RESET").commit();
			try {
				new File(config_path, new_timestamp_filename).createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "clearFileForFirstStartup(): Failed to write timestamp!");
			}
		}
	}
	
	/**
	 * Returns the marker name to create, or null if that marker already exists or the directory or
	 * package info is unavailable. With versionCode 12 and lastUpdateTime 1000, the name is
	 * "config_timestamp-12-1000".
	 */
	private static String checkResourceTimestamp(Context ctx, String config_path) {
		File output_dir = new File(config_path);
		String expected_timestamp = null;

		// Make sure the directory exists
		if (!output_dir.exists() && !output_dir.mkdirs()) {
			Log.e(TAG, "Unable to create resources directory!");
			return expected_timestamp;
		}

		ctx.getPackageManager();
		PackageInfo pi;
		try {
			pi = SeldaNixPackageInfo.getSelfPackageInfo(ctx);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "checkResourceTimestamp(): NameNotFoundException");
			return expected_timestamp;
		}

		if (pi != null) {
			expected_timestamp = "config_timestamp-" + pi.versionCode + "-" + pi.lastUpdateTime;

			// Check for existing timestamp files
			String[] timestamps = output_dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("config_timestamp-");
				}
			});

			boolean found_expected_time_stamp = false;
			// Markers are visited in directory-list order; those before the matching one are
			// deleted, and the loop stops at the match.
			for (int i = 0; i < timestamps.length; i++) {
				if (expected_timestamp.equals(timestamps[i])) {
					found_expected_time_stamp = true;
					break;
				}
				// Recursively delete any outdated timestamps
				DiskIOUtils.deleteFileOrDir(config_path + "/" + timestamps[i]);
			}

			// null tells the caller that no reset is needed.
			if (found_expected_time_stamp) {
				expected_timestamp = null;
			}
		} else {
			Log.e(TAG, "checkResourceTimestamp(): getPackageInfo error");
		}
		return expected_timestamp;
	}

}
