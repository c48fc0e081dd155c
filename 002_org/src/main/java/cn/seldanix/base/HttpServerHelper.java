package cn.seldanix.base;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class HttpServerHelper {

	private NanoHttpServer mHttpServer;

	private static final String TAG = "HttpServerHelper";

	/** Constructor. */
	public HttpServerHelper() {
		startHttpServer();
	}

	public void startHttpServer() {
		if (mHttpServer != null) {
			Log.i(TAG, "startHttpServer(): already started");
		} else {
			try {
				mHttpServer = new NanoHttpServer(9820, new File("/sdcard"));
			} catch (IOException e) {
				Log.d(TAG, "httpserver:" + e.getMessage());
			}
		}
	}

	public void stopHttpServer() {
		if (mHttpServer != null) {
			mHttpServer.stop();
			mHttpServer = null;
		}
	}

}
