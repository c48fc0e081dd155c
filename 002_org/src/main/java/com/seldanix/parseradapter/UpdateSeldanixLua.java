/*
 * Keeps a local directory of Lua files in step with a remote configuration. Update gets a token
 * from the caller's ParseTokenCallback for the current time, fetches a config pointer and then the
 * config JSON into jo, and then checkUpdate downloads each listed file whose local copy is missing
 * or fails its MD5 check, on a pool of three threads. The call blocks until every download task
 * has finished; after that getUpdateStatus reports true and getLuaPath gives the directory the
 * files were written to.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSeldanixLua {

	private static final String TAG = "UpdateSeldanixLua";
	private Context mContext;
	private ParseTokenCallback mParseTokenCallback;
	/**
	 * Holds the last parsed config. It is not cleared before a new fetch, so a failed fetch leaves
	 * the previous config for checkUpdate.
	 */
	private JSONObject jo = null;
	private Boolean updated = false;
	private String mPath = null;

	public interface ParseTokenCallback{
		String parseToken(String currentTime);
	}

	public UpdateSeldanixLua(Context ctx, ParseTokenCallback parsetokencallback) {
		mContext = ctx;
		// mPath is still null at this point, so the path is always built from the package name.
		if(mPath == null){
			mPath = "/data/data/" + mContext.getPackageName() + "/luafiles/";
		}
		mParseTokenCallback = parsetokencallback;

		// If the directory cannot be created, the failure is only printed and construction still
		// completes.
		if(DiskIOUtils.isFileExist(mPath) == false){
			try {
				DiskIOUtils.createDir(mPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns only after the config fetch and all file tasks have completed. If no config was ever
	 * obtained, no files are checked and the status does not change.
	 */
	public void Update() {
		this.downloadCfgFile();
		if(jo != null){
			this.checkUpdate(jo);
		}
	}


	public Boolean getUpdateStatus(){
		return updated;
	}

	public String getLuaPath(){
		return mPath;
	}
	
	private void downloadCfgFile() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Only fetch the config over wifi or ethernet (or when the network type is unknown)
			if (info != null && info.getType() != connectivityManager.TYPE_WIFI && info.getType() != connectivityManager.TYPE_ETHERNET) {
				return;
			}

			// The timestamp is epoch milliseconds as a decimal string. The same string is sent as
			// the timestamp parameter and passed to the callback, so the token can be tied to it.
			Time now = new Time();
			now.setToNow();
			String currentTime = Long.toString(now.toMillis(false));
			Log.i(TAG,"dev01 currentTime:" + currentTime);
			String token = mParseTokenCallback.parseToken(currentTime);

			String config_url = "http://config.vendor.example/entrance.php?timestamp="
					+ currentTime
					+ "&token="
					+ token
					+ "&category=parser&subtype=lua-parser";
			config_url = HttpCommunication.getFileStringFromServerNoCache(config_url);
			Log.i(TAG,"dev01 config_url:" + config_url);
			// The first response must be JSON with an ajaxResult key. Only the value "success"
			// leads to a second fetch of the config body from its url, and any network or JSON
			// failure is swallowed by the catch below.
			JSONObject json = new JSONObject(config_url);
			String ajaxResult = json.getString("ajaxResult");
			if (ajaxResult.equals("success")) {
				String url = json.getString("url");
				String json_str = HttpCommunication
						.getFileStringFromServerNoCache(url);
				Log.i(TAG,
						"dev01 config content is:"
								+ json_str);
				jo = new JSONObject(json_str);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a pool thread and blocks it through waitForDone until the transfer ends. On error
	 * the partial file is deleted, so the next update finds it missing and downloads it again.
	 */
	private void downloadFile(final String URL, final String path) {
		HttpDownload http_download = new HttpDownload(URL, path,
				new HttpDownload.StatusCallback() {
					@Override
					public void onProgress(double percent) {
						Log.i(TAG,
								URL + "lua downloading:" + percent
										+ "%");
					}

					@Override
					public void onDone() {
						Log.i(TAG, URL + "lua download done");
					}

					@Override
					public void onError(final int error_code) {
						Log.i(TAG, URL + "lua download error, error_code="
								+ error_code);
						DiskIOUtils.deleteFileOrDir(path);
					}
				});
		http_download.waitForDone();
	}

	/**
	 * Both paths are made canonical, which resolves ".." segments, and the base gets a trailing
	 * separator so that a sibling such as luafiles2 fails the prefix test. Any IOException counts
	 * as outside.
	 */
	private boolean isInLuaDir(String filepath) {
		try {
			String base = new File(mPath).getCanonicalPath() + File.separator;
			return new File(filepath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void checkUpdate(final JSONObject jo) {

		String file_url = null;
		JSONArray files = null;
		try {
			files = jo.getJSONArray("files");
			file_url = jo.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (files.length() < 1) {
			return;
		}

		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
		// Each entry's file value is both the suffix added to the config url and the name under
		// mPath. For example, url "u/" and file "a.lua" download "u/a.lua" to mPath + "a.lua".
		for (int i = 0; i < files.length(); i++) {
			String file = null;
			String md5 = null;
			String dstname = null;
			try {
				JSONObject jsob = files.getJSONObject(i);
				file = jsob.getString("file");
				md5 = jsob.getString("md5");
				dstname = jsob.getString("file");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final String filepath = mPath + dstname;
			if (!isInLuaDir(filepath)) {
				Log.e(TAG, "lua file path outside lua dir: " + dstname);
				continue;
			}
			final String fileURL = file_url + file;
			final String finalmd5 = md5;
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// Skip files that already exist with a matching checksum
					if (DiskIOUtils.isFileExist(filepath))
						if (MD5Util.checkMd5sum(filepath, finalmd5))
							return;

					downloadFile(fileURL, filepath);
				}

			});
		}

		// shutdown accepts no new tasks, and awaitTermination with a Long.MAX_VALUE day limit
		// waits with no practical timeout. So updated is set only after every task has ended,
		// whether or not each download succeeded.
		fixedThreadPool.shutdown();
		try {
			fixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		updated = true;
	}
}
