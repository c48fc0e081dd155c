/*
 * Downloads a list of files in parallel, one HttpDownloadEx per JSON entry, and blocks the caller
 * until every started download has reported back. mDownloadWaitCount is both the count of
 * downloads still running and the monitor guarding shared state: syncDownload raises it for each
 * started download, and the shared callback lowers it on done or error and notifies when it
 * reaches zero. Each file's outcome is written back into its entry as "download_result", and
 * progress goes into a nested "download_info" object. The optional Listener is called from the
 * download threads, not from the caller's thread.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkDownload {
	private static final String TAG = "BulkDownload";

	/**
	 * Counts downloads started but not yet finished; it is also the lock for the JSON entries and
	 * the object syncDownload waits on.
	 */
	private AtomicInteger mDownloadWaitCount = null;
	/**
	 * Holds every download this instance has started, so stopDownload can reach them.
	 */
	private ArrayList<HttpDownloadEx> mHttpDownloadArray = null;
	
	/**
	 * Set only through the Listener overload; while this or the listener is null, progress is
	 * neither stored nor reported, though results are still written.
	 */
	private JSONArray mDownloadInfoList = null;
	private Listener mDownloadListener = null;

	public static interface Listener {
		public void onProgressChanged(long recv_data_size,
				long content_length);
		public void onPortionDone(long prev_done, long cur_total);
		public void onDone(boolean result_all_ok);
	}

	public BulkDownload() {
		mDownloadWaitCount = new AtomicInteger(0);
		mHttpDownloadArray = new ArrayList<HttpDownloadEx>();
	}

	/**
	 * One callback is shared by all downloads; priv is the file's own JSON entry, so each call
	 * knows which entry to update.
	 */
	private HttpDownloadEx.StatusCallback downloadStatusCallback = new HttpDownloadEx.StatusCallback() {
		@Override
		public void onProgress(Object priv, long count, long size) {
			if (mDownloadInfoList == null || mDownloadListener == null)
				return;
			
			// Several download threads can write into the entries at once, so updates go under the
			// shared monitor.
			synchronized (mDownloadWaitCount) {
				JSONObject patch_obj = (JSONObject) priv;
				JSONObject download_info = patch_obj.optJSONObject("download_info");
				try {
					if (download_info == null) {
						download_info = new JSONObject();
						patch_obj.put("download_info", download_info);
					}
					download_info.put("count", count);
					download_info.put("size", size);
				} catch (Exception e) {
					Log.e(TAG, "save download info failed.");
				}
			}
			
			mDownloadListener.onProgressChanged(count, size);
		}

		@Override
		public void onDone(Object priv) {
			Log.d(TAG, "Bulk Download done.");
			
			JSONObject patch_obj = (JSONObject) priv;
			notifyComplete(patch_obj, true);
		}
		
		@Override
		public void onError(Object priv, int error_code) {
			Log.d(TAG, "Bulk Download error exist, errcode: " + error_code);
			
			JSONObject patch_obj = (JSONObject) priv;
			notifyComplete(patch_obj, false);
		}
		
		// Reached from onDone or onError of a download. Example with three started entries: the
		// first finish drops the count from 3 to 2 and reports onPortionDone(1, 3); the last drops
		// it to 0, scans all entries and reports onDone(false) if any entry lacks a true result.
		private void notifyComplete(JSONObject patch_obj, boolean result) {
			synchronized (mDownloadWaitCount) {
				try {
					patch_obj.put("download_result", result);
				}catch (Exception e) {
					// ignore
				}
				
				int count = mDownloadWaitCount.decrementAndGet();
				
				if (mDownloadInfoList != null && mDownloadListener != null) {
					if (count == 0) {
						boolean sumret = true;
						// An entry with no result, such as one skipped for a bad name, makes
						// getBoolean throw and counts as a failure.
						for (int idx = 0; idx < mDownloadInfoList.length(); idx++) {
							boolean download_result = false;
							try {
								JSONObject jobj = mDownloadInfoList.getJSONObject(idx);
								download_result = jobj.getBoolean("download_result");
							} catch (JSONException e) {
								download_result = false;
							}
							
							if (download_result == false) {
								sumret = false;
								break;
							}
						}
						
						mDownloadListener.onDone(sumret);
					} else {
						int size = mDownloadInfoList.length();
						mDownloadListener.onPortionDone(size - count, size);
					}
				}
				Log.d(TAG, "complete download count " + count);

				// Wakes the thread blocked in syncDownload's wait.
				if (count == 0) {
					Log.w(TAG, "mDownloadWaitCount.notify()");
					mDownloadWaitCount.notify();
					Log.d(TAG, "notify download completed.");
				}
			}
		}
	};

	/**
	 * @param cache_path:
	 *            local path
	 * @param fileinfos:
	 *            JSONArray type, each entry must contain url; local_path is set
	 *            to cache_path/url translate '/'-->'-', and a "download_result"
	 *            entry is added
	 * */
	public int syncDownload(String base_url, String cache_path, JSONArray fileinfos) throws JSONException, InterruptedException {
		Log.d(TAG, "start buld download.");

		// Holding the monitor while starting downloads keeps their callbacks from decrementing
		// until every download has been counted, so the count cannot reach zero early;
		// HttpDownloadEx starts its thread in its constructor.
		synchronized (mDownloadWaitCount) {
		for (int idx = 0; idx < fileinfos.length(); idx++) {
			JSONObject file_info = fileinfos.getJSONObject(idx);
			if (file_info.getString("url").isEmpty()) {
				Log.e(TAG, "fileinfos is not contains name or url in index " + idx);
			}
			
			// get local path and name
			String local_name = BulkDownload.convertPathToLocalName(file_info.getString("url"));
			// Rejects names that would point at the cache directory itself or its parent; such an
			// entry is marked failed and never counted.
			if (!isPlainFileName(local_name)) {
				Log.e(TAG, "invalid local name in index " + idx);
				file_info.put("download_result", false);
				continue;
			}
			// Example: url "img/a.png" with cache_path "/c" gives local_path "/c/img-a.png".
			file_info.put("local_path", cache_path + "/" + local_name);
			
			String url = file_info.getString("url");
			// A null base_url means each url is used as a full address.
			if (base_url != null) {
				url = base_url + "/" + url;
			}
			
			// getAndIncrement returns the old value, which becomes the download's position in
			// mHttpDownloadArray.
			int count = mDownloadWaitCount.getAndIncrement();
			HttpDownloadEx http_download = new HttpDownloadEx(url,
					file_info.getString("local_path"),
					downloadStatusCallback, file_info
				);
			mHttpDownloadArray.add(count, http_download);
			Log.d(TAG, "start download  count " + count);
		}
		}
		
		// wait download over
		Log.d(TAG, "waiting download buld files finished.");
		// The count is checked and waited on under the same monitor the callbacks notify on, so a
		// last completion just before the wait is not missed; if nothing was started the count is
		// already zero, no wait happens and the listener gets no onDone.
		synchronized (mDownloadWaitCount) {
			if (mDownloadWaitCount.get() != 0) {
				Log.w(TAG, "mDownloadWaitCount.wait()");
				mDownloadWaitCount.wait();
			}
		}
		Log.d(TAG, "download buld files finished.");
		
		int ret = 0;
		// optBoolean gives false for entries without a result, so any skipped or failed entry
		// makes the return -1; 0 means all succeeded.
		for (int idx = 0; idx < fileinfos.length(); idx++) {
			JSONObject file_info = fileinfos.getJSONObject(idx);
			boolean download_result = file_info.optBoolean("download_result");
			if (download_result == false)
				ret = -1;
		}
		return ret;
	}

	/**
	 * @param cache_path:
	 *            local path
	 * @param fileinfos:
	 *            JSONArray type, each entry must contain url; local_path is set
	 *            to cache_path/url translate '/'-->'-', and a "download_result"
	 *            entry is added
	 * */
	public int syncDownload(String base_url, String cache_path, JSONArray fileinfos,
			Listener listener)
			throws JSONException, InterruptedException {
		// These stay set on the instance after the call, so later plain calls still report to this
		// listener.
		mDownloadInfoList = fileinfos;
		mDownloadListener = listener;
		
		int ret = syncDownload(base_url, cache_path, fileinfos);
		
		return ret;
	}

	
	public int syncDownload(String base_url, String cache_path, String[] filepaths,
			JSONArray retvals) throws JSONException, InterruptedException {
		Log.d(TAG, "start buld download.");

		// With a null retvals the per-file results go into a local array the caller never sees.
		if (retvals == null)
			retvals = new JSONArray();
		
		// Entries are appended, so entries already in retvals are downloaded as well.
		for (int idx = 0; idx < filepaths.length; idx++) {
			JSONObject file_info = new JSONObject();
			retvals.put(file_info);
			file_info.put("url", filepaths[idx]);
		}
		
		int ret = syncDownload(base_url, cache_path, retvals);
		return ret;
	}

	/**
	 * Only raises each download's stop flag; syncDownload returns once the stopped downloads
	 * report back.
	 */
	public void stopDownload() {
		for (int idx = 0; idx < mHttpDownloadArray.size(); idx++) {
			mHttpDownloadArray.get(idx).stopDownload();
		}
	}

	/**
	 * Example: "a/b/c.zip" becomes "a-b-c.zip".
	 */
	public static String convertPathToLocalName(String path) {
		return path.replace('/', '-');
	}

	private static boolean isPlainFileName(String name) {
		return !name.isEmpty() && !name.equals(".") && !name.equals("..");
	}
}
