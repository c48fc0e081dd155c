package com.seldanix.service_server_core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.PackageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.chromium.content.browser.service_public.DownloaderClientSite;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads files for the service's clients into the service's own data folder
 * (/data/data/<package>/download/<content id>/), one connection per download. Clients copy the
 * finished file out through the service's remote files and then ask for the copy to be removed.
 * Status callbacks arrive on the main thread.
 */
public class BackgroundDownloadManager {
	private static final String TAG = "BackgroundDownloadManager";

	// the cap on every download once setLowSpeed() was called
	private static final int LOW_SPEED_KBS = 64;
	private static final int DATA_BLOCK = 8192;

	public interface TaskStatusListener {
		void onFinished(String downloaded_to_path, String md5_in_server);
		void onProgressUpdate(double percent);
		void onFailed(int failed_reason);
	}

	private Context mContext;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	// keyed by download url; touched on the main thread only
	private Map<String, DownloadTask> mTasks = new HashMap<String, DownloadTask>();
	private volatile boolean mLowSpeed = false;

	public BackgroundDownloadManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Throttles all downloads, for when no content is in front.
	 */
	public void setLowSpeed() {
		Log.i(TAG, "setLowSpeed()");
		mLowSpeed = true;
	}

	public void downloadFile(String settings_str, TaskStatusListener listener, boolean renew, String content_id) {
		startTask(settings_str, listener, renew, content_id);
	}

	/**
	 * Downloads an APK and hands it to the package installer.
	 */
	public void installWebFile(String settings_str, boolean renew, String content_id) {
		startTask(settings_str, new TaskStatusListener() {
			@Override
			public void onFinished(String downloaded_to_path, String md5_in_server) {
				Log.i(TAG, "installWebFile(): install " + downloaded_to_path);
				PackageUtils.installNormal(mContext, downloaded_to_path);
			}

			@Override
			public void onProgressUpdate(double percent) {
			}

			@Override
			public void onFailed(int failed_reason) {
				Log.e(TAG, "installWebFile(): download failed reason=" + failed_reason);
			}
		}, renew, content_id);
	}

	/**
	 * Cancels the download of this url and forgets it.
	 */
	public void removeDownloader(String url) {
		DownloadTask task = mTasks.remove(url);
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Forgets the download of this url and deletes the service's copy of the file.
	 */
	public void removeDownloaderLocalFile(String url) {
		DownloadTask task = mTasks.remove(url);
		if (task != null) {
			task.cancel();
			if (!task.mFile.delete()) {
				Log.w(TAG, "removeDownloaderLocalFile(): nothing to delete at " + task.mFile);
			}
		}
	}

	private void startTask(String settings_str, TaskStatusListener listener, boolean renew, String content_id) {
		String url;
		String file_name;
		int speed_limit_kbs;
		try {
			JSONObject settings = new JSONObject(settings_str);
			url = settings.getString("download_url");
			file_name = settings.optString("suggest_file_name", "");
			speed_limit_kbs = settings.optInt("speed_limit_kbs", -1);
		} catch (JSONException e) {
			Log.e(TAG, "startTask(): JSON error settings=" + settings_str);
			return;
		}
		// only the last path part of a name counts, so files stay in the download folder
		if (file_name.length() == 0) {
			file_name = lastPathPart(url);
		}
		file_name = lastPathPart(file_name);
		File file = new File("/data/data/" + mContext.getPackageName() + "/download/" + content_id, file_name);

		DownloadTask task = mTasks.get(url);
		if (task != null && !renew && task.mFile.equals(file)) {
			// the same download again: the newest listener gets the result
			task.mListener = listener;
			if (task.mFinished) {
				task.reportFinished();
			}
			return;
		}
		if (task != null) {
			task.cancel();
		}
		task = new DownloadTask(url, file, speed_limit_kbs, listener);
		mTasks.put(url, task);
		if (!renew && file.isFile()) {
			Log.i(TAG, "startTask(): already downloaded " + file);
			task.mFinished = true;
			task.reportFinished();
			return;
		}
		new Thread(task, "background_download").start();
	}

	private static String lastPathPart(String path) {
		String name = path;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() == 0 ? "download" : name;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager connectivity_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_net_info = connectivity_manager.getActiveNetworkInfo();
		return active_net_info != null && active_net_info.isConnected();
	}

	private class DownloadTask implements Runnable {
		final String mUrl;
		final File mFile;
		final int mSpeedLimitKbs;
		// the fields below are read and written on the main thread
		TaskStatusListener mListener;
		boolean mFinished = false;
		String mMd5InServer = null;
		private volatile boolean mCanceled = false;

		DownloadTask(String url, File file, int speed_limit_kbs, TaskStatusListener listener) {
			mUrl = url;
			mFile = file;
			mSpeedLimitKbs = speed_limit_kbs;
			mListener = listener;
		}

		void cancel() {
			mCanceled = true;
		}

		@Override
		public void run() {
			Log.i(TAG, "download start url=" + mUrl + " to=" + mFile);
			if (!isNetworkConnected()) {
				postFailed(DownloaderClientSite.REASON_not_network);
				return;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "download response=" + connection.getResponseCode() + " url=" + mUrl);
					postFailed(DownloaderClientSite.REASON_net_issue);
					return;
				}
				download(connection);
			} catch (IOException e) {
				Log.e(TAG, "download connect failed url=" + mUrl);
				postFailed(DownloaderClientSite.REASON_net_issue);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void download(HttpURLConnection connection) throws IOException {
			long total_bytes = connection.getContentLengthLong();
			final String md5_in_server = md5FromHeader(connection.getHeaderField("Content-MD5"));
			File folder = mFile.getParentFile();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				postFailed(DownloaderClientSite.REASON_io_issue);
				return;
			}
			if (total_bytes > 0 && folder.getUsableSpace() < total_bytes) {
				postFailed(DownloaderClientSite.REASON_no_enough_space);
				return;
			}
			InputStream input = connection.getInputStream();
			// the file gets its name only when it is complete
			File part_file;
			OutputStream output;
			try {
				part_file = File.createTempFile(mFile.getName() + "___", ".part", folder);
				output = new FileOutputStream(part_file);
			} catch (IOException e) {
				input.close();
				postFailed(DownloaderClientSite.REASON_io_issue);
				return;
			}
			int failed_reason = 0;
			long done_bytes = 0;
			double posted_percent = 0;
			long start_time = SystemClock.elapsedRealtime();
			byte[] buffer = new byte[DATA_BLOCK];
			try {
				while (!mCanceled) {
					int read_bytes;
					try {
						read_bytes = input.read(buffer);
					} catch (IOException e) {
						failed_reason = DownloaderClientSite.REASON_net_issue;
						break;
					}
					if (read_bytes < 0) {
						break;
					}
					try {
						output.write(buffer, 0, read_bytes);
					} catch (IOException e) {
						failed_reason = DownloaderClientSite.REASON_io_issue;
						break;
					}
					done_bytes += read_bytes;
					// about one report per percent
					double percent = total_bytes > 0 ? (double) done_bytes / total_bytes : 0;
					if (percent - posted_percent >= 0.01 || (percent == 1.0 && posted_percent < 1.0)) {
						posted_percent = percent;
						postProgress(percent);
					}
					throttle(done_bytes, start_time);
				}
			} finally {
				try {
					output.close();
				} catch (IOException e) {
					failed_reason = DownloaderClientSite.REASON_io_issue;
				}
				input.close();
			}
			if (mCanceled || failed_reason != 0 || !part_file.renameTo(mFile)) {
				part_file.delete();
				failed_reason = failed_reason != 0 ? failed_reason : DownloaderClientSite.REASON_io_issue;
			}
			if (mCanceled) {
				Log.i(TAG, "download canceled url=" + mUrl);
			} else if (failed_reason != 0) {
				postFailed(failed_reason);
			} else if (md5_in_server != null && !md5_in_server.equals(MathProxy.getFileMd5(mFile.getPath()))) {
				mFile.delete();
				postFailed(DownloaderClientSite.REASON_md5_failed);
			} else {
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mFinished = true;
						mMd5InServer = md5_in_server;
						reportFinished();
					}
				});
			}
		}

		private void throttle(long done_bytes, long start_time) {
			int limit_kbs = mSpeedLimitKbs;
			if (mLowSpeed && (limit_kbs <= 0 || limit_kbs > LOW_SPEED_KBS)) {
				limit_kbs = LOW_SPEED_KBS;
			}
			if (limit_kbs > 0) {
				long due_time = start_time + done_bytes * 1000 / (limit_kbs * 1024L);
				long now = SystemClock.elapsedRealtime();
				if (due_time > now) {
					SystemClock.sleep(due_time - now);
				}
			}
		}

		void reportFinished() {
			if (mListener != null) {
				mListener.onFinished(mFile.getPath(), mMd5InServer);
			}
		}

		private void postProgress(final double percent) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null && !mCanceled) {
						mListener.onProgressUpdate(percent);
					}
				}
			});
		}

		private void postFailed(final int failed_reason) {
			Log.e(TAG, "download failed reason=" + failed_reason + " url=" + mUrl);
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mTasks.get(mUrl) == DownloadTask.this) {
						mTasks.remove(mUrl);
					}
					if (mListener != null && !mCanceled) {
						mListener.onFailed(failed_reason);
					}
				}
			});
		}
	}

	/**
	 * A Content-MD5 header holds the base64 of the binary digest; the clients compare hex.
	 */
	private static String md5FromHeader(String content_md5) {
		if (content_md5 == null) {
			return null;
		}
		try {
			byte[] digest = Base64.decode(content_md5.trim(), Base64.DEFAULT);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "md5FromHeader(): bad header " + content_md5);
			return null;
		}
	}
}
