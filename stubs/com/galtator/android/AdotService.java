/*
 * Stand-in for AdotService of the ADot video SDK (com.galtator.android), an outside service that
 * is not in this tree; AdotPlayer, the SDK's player, is. It answers the SDK's broadcasts:
 * PARSE_VIDEO_REQ with PARSE_VIDEO_OK when the URL is already a media stream (it plays as it is),
 * else with PARSE_VIDEO_FAIL; SEEK_ASYNC with HLS_SEEKTO to the same position, as it keeps no
 * stream of its own to seek.
 */
package com.galtator.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdotService extends Service {
	private static final String TAG = "AdotService";
	private static final String ACTION_PARSE_VIDEO_REQ = "com.galtator.action.PARSE_VIDEO_REQ";
	private static final String ACTION_PARSE_VIDEO_OK = "com.galtator.action.PARSE_VIDEO_OK";
	private static final String ACTION_PARSE_VIDEO_FAIL = "com.galtator.action.PARSE_VIDEO_FAIL";
	private static final String ACTION_SEEK_ASYNC = "com.galtator.action.SEEK_ASYNC";
	private static final String ACTION_HLS_SEEKTO = "com.galtator.action.HLS_SEEKTO";
	private static final String[] MEDIA_EXTENSIONS = {
		".m3u8", ".m3u", ".mp4", ".3gp", ".wmv", ".mp3", ".avi", ".rmvb", ".rm", ".flv", ".ts"
	};
	private static final int TIMEOUT_MS = 10000;

	private final IBinder mBinder = new Binder();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "Recv action=" + action);
			if (ACTION_PARSE_VIDEO_REQ.equals(action)) {
				answerParse(intent.getStringExtra("url"), intent.getStringExtra("srcApp"));
			} else if (ACTION_SEEK_ASYNC.equals(action)) {
				Intent seek = new Intent(ACTION_HLS_SEEKTO);
				seek.putExtra("position", intent.getIntExtra("position", -1));
				seek.setPackage(getPackageName());
				sendBroadcast(seek);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PARSE_VIDEO_REQ);
		filter.addAction(ACTION_SEEK_ASYNC);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void answerParse(String url, String srcApp) {
		Intent answer;
		if (isMediaUrl(url)) {
			answer = new Intent(ACTION_PARSE_VIDEO_OK);
			answer.putExtra("url", url);
		} else {
			Log.d(TAG, "not a media stream: " + url);
			answer = new Intent(ACTION_PARSE_VIDEO_FAIL);
		}
		answer.putExtra("original", url);
		if (srcApp != null) {
			answer.setPackage(srcApp);
		}
		sendOrderedBroadcast(answer, null);
	}

	private static boolean isMediaUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme != null && (scheme.startsWith("rtsp") || scheme.startsWith("rtmp") || scheme.startsWith("mms"))) {
			return true;
		}
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		path = path.toLowerCase();
		for (String ext : MEDIA_EXTENSIONS) {
			if (path.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/** Fetches the URL and returns its body decoded with the given charset. */
	public static String getHttpText(String url, String charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString(charset);
		} finally {
			conn.disconnect();
		}
	}

	/** Returns the Content-Type the server gives for the URL, or null when it cannot be had. */
	public static String getContentType(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.connect();
			return conn.getContentType();
		} catch (IOException | ClassCastException e) {
			Log.d(TAG, "getContentType(): " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
