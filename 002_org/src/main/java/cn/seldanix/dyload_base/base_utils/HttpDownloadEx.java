/*
 * Downloads one URL into one local file on a background thread that the constructor starts. The
 * thread deletes any existing file, issues a GET, streams the body to disk in 8 KB reads, and
 * reports progress, completion or an error reason through StatusCallback, always passing back the
 * caller's priv object. The callbacks run on the download thread. mLock and mDownloadExcuted let
 * waitForDone block until that thread has ended, and mErrorStatus carries the last reported reason
 * back to it.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloadEx {
	/**
	 * Codes passed to onError and returned by waitForDone.
	 */
	public static final int REASON_no_error           = 0;
	public static final int REASON_user_cancel        = 10;
	public static final int REASON_unknown            = 11;
	public static final int REASON_net_issue          = 12;
	public static final int REASON_response_status_error  = 13;
	public static final int REASON_file_length_zero       = 14;
	public static final int REASON_io_failed              = 16;
	
	private static String TAG = "HttpDownloadEx";
	private int mErrorStatus = REASON_no_error;
	private StatusCallback mStatusCallback = null;
	private Object mStatusCallbackPriv = null;
	private String mDownloadFullpath = null;
	/**
	 * Checked before each read; once it is set, the loop ends and the download reports
	 * REASON_user_cancel.
	 */
	private boolean mStopDownloading = false;

	/**
	 * Set under mLock when the thread ends, so waitForDone does not wait if the download has
	 * already finished.
	 */
	private boolean mDownloadExcuted = false;
	private Object mLock = null;
	
	public static interface StatusCallback {
		public void onProgress(Object priv,
				long recv_data_size, long content_length);
		public void onDone(Object priv);
		public void onError(Object priv, int error_code);
	}


	/**
	 * The download starts at once, so callbacks can fire before the caller of the constructor
	 * continues.
	 */
	public HttpDownloadEx(String url, String file_name,
			StatusCallback callback, Object priv) {
		mLock = new Object();
		init(url, file_name, callback, priv);
	}
	
	private void init(final String url, final String file_name,
			StatusCallback callback, Object priv) {
		mDownloadFullpath = file_name;
		mStatusCallback = callback;
		mStatusCallbackPriv = priv;
		
		Log.i(TAG, "HttpDownload(): url=" + url
				+ " save_full_path=" + mDownloadFullpath);
		
		// Start
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient mClient = new DefaultHttpClient();
				HttpGet loadicon = new HttpGet(url);
				int failed_reason = REASON_unknown;
				
				Log.i(TAG, "HttpDownload(): downloading url=" + url
						+ " save_full_path=" + mDownloadFullpath);
				
				try {
					long recv_data_size = 0;
					// Removes any earlier copy first, so the file left behind holds only what this
					// run wrote.
					DiskIOUtils.deleteFileOrDir(mDownloadFullpath);
					
					HttpResponse response = mClient.execute(loadicon);
					
					HttpEntity mEntity = response.getEntity();
					long content_length = mEntity.getContentLength();
			
					// get content data
					Log.i(TAG, "downloadThread: download length="+content_length);
					// Any status other than 200 is an error, even if a body arrived.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						// An unknown length, reported as a negative value, or a zero length counts
						// as failure, because progress is computed as a fraction of it.
						if( content_length <= 0 ) {
							// failed_reason is set before the throw so the RuntimeException
							// handler reports this specific reason.
							failed_reason = REASON_file_length_zero;
							throw new RuntimeException("file is incorrect!");
						}
						/** get inputstream **/
						InputStream isStream = mEntity.getContent(); 
						if(isStream == null) {
							failed_reason = REASON_io_failed;
							throw new RuntimeException("isStream is null");
			        	}
						
						/** write to file **/
						File file = new File(mDownloadFullpath);   
						FileOutputStream fileOutputStream = new FileOutputStream(file);   
						byte[] buf = new byte[8192]; 
						double last_level = 0.0;
						
						// Reporting 0 first lets listeners see the total before any data arrives.
						reportDownloadProgress(0, content_length);
						while(!mStopDownloading) {
							int ch = isStream.read(buf);
							if (ch <= 0) 
								break;
							recv_data_size += ch;
							
							fileOutputStream.write(buf, 0, ch); 
							
							// Progress is reported once the fraction has grown by 0.002 or more
							// since the last report. Example: with 10,000,000 bytes and full
							// 8192-byte reads, the fraction first passes 0.002 after the third
							// read (24,576 bytes), so about every third read is reported.
							double current_level = 1.0 * recv_data_size / content_length;
							
							if (current_level - last_level >= 0.002) {
								reportDownloadProgress(recv_data_size, content_length);
								last_level = current_level;
							} else if(recv_data_size == content_length) {
								reportDownloadProgress(recv_data_size, content_length);
							}
						}
						Log.i(TAG, "out of loop");
						
						// A stop takes precedence; without a stop, a body shorter than
						// content_length counts as a network error.
						if (mStopDownloading) {
							reportFatalError(REASON_user_cancel);
						} else if (recv_data_size < content_length) {
							reportFatalError(REASON_net_issue);
						} else {
							reportFinished();
						}	
						
						// Marks completion for waitForDone on the success path; the finally block
						// below does the same on every path.
						try {
							synchronized(mLock) {
								mLock.notify();
								mDownloadExcuted = true;
							}
						}catch(Exception e)
						{
							e.printStackTrace();
							Log.e(TAG, "mLock.notify Exception");
						}
						
						mClient.getConnectionManager().closeExpiredConnections();
						mClient.getConnectionManager().shutdown();
						
						isStream.close();
						Log.i(TAG, " input stream closed");
						fileOutputStream.close();
						Log.i(TAG, " fileOutputStream closed");				
					} else {
						Log.e(TAG, "downloadThread: response failed ResponseCode="+response.getStatusLine().getStatusCode());
						failed_reason = REASON_response_status_error;
						throw new RuntimeException("server no response!");
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "downloadThread: ClientProtocolException");
					reportFatalError(REASON_net_issue);
				} catch (IOException e) {
					Log.e(TAG, "downloadThread: IOException");
					reportFatalError(REASON_io_failed);
				} catch (RuntimeException e) {
					Log.e(TAG, "downloadThread: RuntimeException");
					reportFatalError(failed_reason);
				} catch (Exception e) {
					Log.e(TAG, "downloadThread: common Exception");
					reportFatalError(REASON_unknown);
				} finally {
					Log.i(TAG, "downloadThread: close connection");
					// release waitForDone() on error paths as well
					synchronized(mLock) {
						mDownloadExcuted = true;
						mLock.notifyAll();
					}
				}
			}
		}).start();
		
	}

	/**
	 * Waits at most once, then returns mErrorStatus, which stays REASON_no_error after a
	 * successful download; returns REASON_unknown if the wait is interrupted.
	 */
	public int waitForDone() {
		try {
			synchronized(mLock)
			{
				if( false == mDownloadExcuted ) {
					mLock.wait();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "waitForDone: common Exception");
			return REASON_unknown;
		}
		return mErrorStatus;
	}

	public void stopDownload() {
		mStopDownloading = true;
	}

	private void reportDownloadProgress(long count, long size) {
		if (mStatusCallback != null) {
			mStatusCallback.onProgress(mStatusCallbackPriv,
					count, size);
		}
	}
	
	private void reportFinished() {
		if (mStatusCallback != null)
			mStatusCallback.onDone(mStatusCallbackPriv);
	}
	
	/**
	 * Stores the reason before calling back, so waitForDone returns it.
	 */
	private void reportFatalError(int reason) {
		mErrorStatus = reason;
		if (mStatusCallback != null)
			mStatusCallback.onError(mStatusCallbackPriv, reason);
	}
}
