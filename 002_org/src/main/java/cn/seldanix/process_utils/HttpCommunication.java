package cn.seldanix.process_utils;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GETs whose body is returned as text (UTF-8 unless the response names a charset).
 * A failed request or a status other than 200 throws, so callers see every failure.
 */
public class HttpCommunication {
	private static final String TAG = "HttpCommunication";

	public static String getFileStringFromServer(String url) throws IOException {
		return getStringFromServer(url, false);
	}

	/**
	 * The same request, asking every cache on the way to fetch it anew.
	 */
	public static String getFileStringFromServerNoCache(String url) throws IOException {
		return getStringFromServer(url, true);
	}

	private static String getStringFromServer(String url, boolean no_cache) throws IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			if (no_cache) {
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Pragma", "no-cache");
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				Log.e(TAG, "getStringFromServer(): status=" + status + " url=" + url);
				throw new IOException("HTTP status " + status);
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
