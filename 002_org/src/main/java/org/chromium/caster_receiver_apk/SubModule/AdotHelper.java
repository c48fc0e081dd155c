/*
 * Bridges page JavaScript to a video-parsing service: a page asks for a web URL to be resolved,
 * and the result comes back as a call to a JavaScript function it names. The constructor starts
 * and binds that service and registers a receiver for its result broadcasts. startParse records
 * which page URL is pending. It either answers at once for URLs that already point at playable
 * media, or sends a parse request broadcast. The receiver's OK and FAIL branches pass through a
 * shared check on the stored callback name and pending URL, then call the callback once and clear
 * it.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.galtator.android.AdotService;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;

public class AdotHelper {
	
	private static final String TAG = "AdotHelper";
	private Context mContext;
	/**
	 * Name of the JavaScript function to call with the outcome; null once a result has been
	 * delivered, so each request is answered at most once.
	 */
	private String mPlayVideoByADotCallback = null;
	private TvMainActivity mTvMain;
	private int mSTime = 0;
	private int mETime = 0;
	/**
	 * Page URL of the latest request; results for any other URL are dropped, so only the newest
	 * request is answered.
	 */
	private String mParsingHtmlurl = "";

	private final static int BASE_RESOLUTION = 10;
	private int[] hlsPartDurations;
	private static final int DEFINITION_SD = 0;
	private static final int DEFINITION_HD = 1;

	/**
	 * Bound to the main looper so the spinner view updates run on the UI thread whatever thread
	 * calls in.
	 */
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper()); 
	
	private ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "adot service binded");
        }
    };
	
    /**
     * Handles both outcomes of a parse request; after handling one, it aborts the broadcast when
     * it is ordered, so lower-priority receivers do not see it.
     */
    private BroadcastReceiver mAdotReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.d("BasePlayerActivity", "action:" + action);


            if ("com.galtator.action.PARSE_VIDEO_OK".equals(action)) {

                hlsPartDurations = intent.getIntArrayExtra("duration");
                String playlink = intent.getStringExtra("url");
                String originallink = intent.getStringExtra("original");
                String current = intent.getStringExtra("current");
                String resolution = intent.getStringExtra("resolution");
                String stime = intent.getStringExtra("starttime");
                String etime = intent.getStringExtra("endtime");

                // Empty or missing times become 0. If the start time is not numeric, the exception
                // skips the end-time parse, and both fields keep their earlier values.
                try {
                    if (stime != null && !stime.isEmpty())
                        mSTime = Integer.parseInt(stime);
                    else
                        mSTime = 0;
                    
                    if (etime != null && !etime.isEmpty())
                        mETime = Integer.parseInt(etime);
                    else
                        mETime = 0;
                } catch (Exception e) {
                	e.printStackTrace();
                }

                onVideoParseOk(originallink, playlink, current, resolution);

                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }

            } else if ("com.galtator.action.PARSE_VIDEO_FAIL".equals(action)) {

                String originallink = intent.getStringExtra("original");
                
                onVideoParseFail(originallink);

                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }

            }
        }
    };

	/**
	 * Starts the service and registers the receiver at once, so results can arrive as soon as a
	 * request is sent.
	 */
	public AdotHelper(TvMainActivity activity) {
		mTvMain = activity;
		mContext = mTvMain.getActualActivity();
		
		startAdotSdk();
	}

	// Escapes a value for use inside a double-quoted JSON string.
	private static String escapeJson(String s) {
		// String.valueOf turns a null into the text null, so a missing extra still yields valid
		// JSON.
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Escapes text for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private void onVideoParseOk(String origUrl, String playUrl, String current, String resolution) {
        // For the callback f, the call built below has the form
        // f('true','{"htmlUrl":"...","playUrl":"..."}'), with the JSON escaped a second time for
        // the single-quoted literal.
        String result_json = "{\"htmlUrl\":\"" + escapeJson(origUrl) + "\",\"playUrl\":\"" + escapeJson(playUrl) + "\"}";

        Log.d(TAG, "zyl: adot parse result, url=" + playUrl + ",current=" + current + ",resolution=" + resolution + ",json=" + result_json);

        if (mPlayVideoByADotCallback == null || mPlayVideoByADotCallback.isEmpty()) {
            Log.e(TAG, "error: callback is not set");
            return;
        }

        // A late answer for an earlier page no longer matches the pending URL and is ignored, and
        // the callback stays set for the current request.
        if (!mParsingHtmlurl.equals(origUrl)) {
            Log.e(TAG, "different htmlurl, drop the result");
            return;
        }


        mTvMain.quickGet(ContentViewProxy.class).evaluateJavaScript(mPlayVideoByADotCallback + "('true','" + escapeJs(result_json) +"')");
        mPlayVideoByADotCallback = null;
    }
	
	private void onVideoParseFail(final String origUrl) {
		
		// The spinner is hidden even when the result is dropped below, because the guard checks
		// come after this post.
		mMainThreadHandler.post(new Runnable() {			
			@Override
			public void run() {
				CircleAnimView circleAnimView = mTvMain.quickGet(CircleAnimView.class);
				circleAnimView.setVideoBufferingCircleStatus(false);
				circleAnimView.hideCircleAnimView();
			}
		});
		
		if (mPlayVideoByADotCallback == null || mPlayVideoByADotCallback.isEmpty()) {
            Log.e(TAG, "error: callback is not set");
            return;
        }

        if (!mParsingHtmlurl.equals(origUrl)) {
            Log.e(TAG, "different htmlurl, drop the result");
            return;
        }
        
        mTvMain.quickGet(ContentViewProxy.class).evaluateJavaScript(mPlayVideoByADotCallback + "('false','null')");
        mPlayVideoByADotCallback = null;
    }

	private boolean canPlayDirect(String pageUrl) {

        Uri uri = Uri.parse(pageUrl);
        final String schema = uri.getScheme() != null ? uri.getScheme() : "";
        final String path = uri.getPath() != null ? uri.getPath() : "";

        return schema.startsWith("rtsp")      //rtsp
                || schema.startsWith("mms")       //mms
                || pageUrl.startsWith("rtmp")      //rtmp
                || path.endsWith(".m3u8")         //hls
                || path.endsWith(".m3u")
                || path.endsWith(".mp4")
                ||path.endsWith(".3pg")
                ||path.endsWith(".wmv")
                || path.endsWith(".mp3")
                || path.endsWith(".avi")
                || path.endsWith(".rmvb")
                || path.endsWith(".rm");
    }	
	
	private void startParse(String pageUrl, int def) {

        // Set before either branch, so the direct answer in onVideoParseOk passes its URL check.
        mParsingHtmlurl = pageUrl;

        if (canPlayDirect(pageUrl)) {
            onVideoParseOk(pageUrl, pageUrl, null, null);
        } else {
            Intent intent = new Intent("com.galtator.action.PARSE_VIDEO_REQ");
            intent.putExtra("url", pageUrl);
            intent.putExtra("definition", def);
            // Includes this app's package name so the responder can identify the requester.
            intent.putExtra("srcApp", mContext.getPackageName());

            mContext.sendBroadcast(intent);

        }
    }
	
    public void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtator.action.PARSE_VIDEO_OK");
        intentFilter.addAction("com.galtator.action.PARSE_VIDEO_FAIL");
        // One below the highest priority, so that among receivers of an ordered result broadcast
        // this one runs near the front and can abort delivery to the rest.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        mContext.registerReceiver(mAdotReceiver, intentFilter);
    }

    public void unregisterStatusReceiver() {
        try {
            mContext.unregisterReceiver(mAdotReceiver);
            
            // This sits in the same try as the unregister call, so if the receiver was not
            // registered, the exception skips the unbind.
            mContext.unbindService(conn);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Entry point for pages that use the fixed callback name playVideoWithAdotUrl; it shows the
	 * spinner first, and the fail path later hides it.
	 */
	@JavascriptInterface
	public void playAdotVideo(String web_url) {
    	Log.i(TAG, "zyl: playAdotVideo");
    	
    	mMainThreadHandler.post(new Runnable() {			
			@Override
			public void run() {
				CircleAnimView circleAnimView = mTvMain.quickGet(CircleAnimView.class);
				circleAnimView.showCenterCircleAnimaView();
				circleAnimView.setVideoBufferingCircleStatus(true);
			}
		});
    	
    	playVideoByADotSdk(web_url, "playVideoWithAdotUrl");
    }
	
	/**
	 * A new call replaces any pending callback and URL, so only the latest request gets an answer.
	 */
	@JavascriptInterface
	public void playVideoByADotSdk(String web_url, String callback) {
    	Log.d(TAG, "zyl: playVideoByADotSdk, url=" + web_url);
    	mPlayVideoByADotCallback = callback;

    	startParse(web_url, DEFINITION_HD);
	}
	
	/**
	 * Same as playVideoByADotSdk, but the caller picks the definition value, where 0 and 1 match
	 * the SD and HD constants.
	 */
	@JavascriptInterface
	public void playVideoByADotSdkWithDef(String web_url, String callback, int definition) {
    	Log.d(TAG, "zyl: playVideoByADotSdk, url=" + web_url);
    	mPlayVideoByADotCallback = callback;

    	startParse(web_url, definition);
	}
	
	 private void startAdotSdk(){
	    	Log.d(TAG,"zyl:start adot sdk");
	    	
	    	// Skipped while the activity is paused, and then no results are received until
	    	// registerStatusReceiver is called.
	    	if(!mTvMain.isActivityPaused()){ 
	    	  registerStatusReceiver();
	    	}
	    	
		    Intent intent_adot = new Intent ();
		    intent_adot.setPackage(mContext.getPackageName());
		    intent_adot.setAction("com.galtator.action.START_SDK");
		    mContext.sendBroadcast(intent_adot);
		    
		    // The service is started before binding with flags 0, so the binding does not itself
		    // create the service.
		    Intent i = new Intent(mContext, AdotService.class);
			mContext.startService(i);
			mContext.bindService(i, conn, 0);
		    
	 }

}
