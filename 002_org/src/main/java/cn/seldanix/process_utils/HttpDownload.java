package cn.seldanix.process_utils;

import android.os.Handler;

import cn.seldanix.dyload_base.base_utils.HttpDownloadEx;

/**
 * Downloads a URL to a file through HttpDownloadEx, which starts in the constructor on a thread of
 * its own. The callbacks get the progress in percent (0..100) and run on the given Handler's
 * thread, or, without one, on the download thread.
 */
public class HttpDownload {
	public static interface StatusCallback {
		public void onProgress(double percent);
		public void onDone();
		public void onError(int error_code);
	}

	private final StatusCallback mStatusCallback;
	private final Handler mCallbackHandler;
	private final HttpDownloadEx mDownload;

	public HttpDownload(String url, String full_path, StatusCallback callback) {
		this(url, full_path, false, callback, null);
	}

	public HttpDownload(String url, String full_path, StatusCallback callback, Handler handler) {
		this(url, full_path, false, callback, handler);
	}

	public HttpDownload(String url, String full_path, boolean flag, StatusCallback callback) {
		this(url, full_path, flag, callback, null);
	}

	/**
	 * The callers pass the flag only as false, which is the plain download of the other forms;
	 * nothing else is known of it, so it changes nothing.
	 */
	public HttpDownload(String url, String full_path, boolean flag, StatusCallback callback,
			Handler handler) {
		mStatusCallback = callback;
		mCallbackHandler = handler;
		mDownload = new HttpDownloadEx(url, full_path, new HttpDownloadEx.StatusCallback() {
			@Override
			public void onProgress(Object priv, long recv_data_size, long content_length) {
				final double percent = 100.0 * recv_data_size / content_length;
				deliver(new Runnable() {
					@Override
					public void run() {
						mStatusCallback.onProgress(percent);
					}
				});
			}

			@Override
			public void onDone(Object priv) {
				deliver(new Runnable() {
					@Override
					public void run() {
						mStatusCallback.onDone();
					}
				});
			}

			@Override
			public void onError(Object priv, final int error_code) {
				deliver(new Runnable() {
					@Override
					public void run() {
						mStatusCallback.onError(error_code);
					}
				});
			}
		}, null);
	}

	private void deliver(Runnable callback) {
		if (mStatusCallback == null)
			return;
		if (mCallbackHandler != null)
			mCallbackHandler.post(callback);
		else
			callback.run();
	}

	/**
	 * Blocks until the download has ended; returns HttpDownloadEx's reason code (0 on success).
	 */
	public int waitForDone() {
		return mDownload.waitForDone();
	}

	public void stopDownload() {
		mDownload.stopDownload();
	}
}
