/*
 * Bridges page JavaScript to a video-address parser. Each annotated parse method records the
 * request URL and JavaScript callback names in a pending list, then hands the URL to the shared
 * parser. The parser answers through notifyParseResult. That method picks a pending entry,
 * evaluates its success or error callback as JavaScript in the activity's content view, and drops
 * the entry. An entry is picked by URL substring when an HTML URL comes back, otherwise in arrival
 * order.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.moretvadapter.MoretvVideoParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreTvHelper implements MoretvVideoParser.ParseResultCallback {
    private TvMainActivity mTvMainActivity;
    private static final String TAG = "MoreTvHelper";
    /**
     * Pending requests in the order they were made. Each result removes at most one entry, so a
     * request whose result never arrives stays here.
     */
    private ArrayList<parse_callback_map> cb_map = new ArrayList<parse_callback_map>();
    private MoretvVideoParser mVideoParser;
    
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    
    /**
     * One pending request: the URL used to match results, the JavaScript expressions to call on
     * success and failure, and whether success should receive the whole result rather than only
     * its preferredUrl.
     */
    private class parse_callback_map{
        public boolean needMoreinfo;
        public String url;
        public String callback_;
        public String err_callback_;
    }
    
    public MoreTvHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
        initVideoParser();
    }
    /**
     * Callable from page JavaScript. A null or empty callback is stored as null, so the entry is
     * still queued and consumed by its result, but no success call is made; failures go to the
     * fixed playErrorCallback expression.
     */
    @JavascriptInterface
    public void parseVideo(String raw_url, boolean needCrack, String callback){
        Log.i(TAG, "parse for: " + raw_url);
        if(mVideoParser != null){
            String cb = null;
            if(callback == null || callback.isEmpty()){
                Log.e(TAG, "parseVideo: callback not found");
            }else{
                cb = callback;
            }
            parse_callback_map map = new parse_callback_map();
            map.url = raw_url;
            map.callback_ = cb;
            map.err_callback_ = "iframe_page_cast_.contentWindow.playErrorCallback";
            map.needMoreinfo = false;
            // The entry is queued before the parser is called, so a result delivered during that
            // call can still find it.
            cb_map.add(map);
            mVideoParser.parseVideo(raw_url, needCrack);
        }
    }
    
    /**
     * Same as parseVideo, except that a non-empty callback_err replaces the default error
     * expression; null or empty keeps the default.
     */
    @JavascriptInterface
    public void parseVideo2(String raw_url, boolean needCrack, String callback, String callback_err){
        if(mVideoParser != null){
            String cb = null;
            String err_cb = "iframe_page_cast_.contentWindow.playErrorCallback";
            if(callback == null || callback.isEmpty()){
                Log.e(TAG, "parseVideo2: callback not found");
            }else{
                cb = callback;
            }
            if(callback_err != null && !callback_err.isEmpty()){
                err_cb = callback_err;
            }
            parse_callback_map map = new parse_callback_map();
            map.url = raw_url;
            map.callback_ = cb;
            map.err_callback_ = err_cb;
            map.needMoreinfo = false;
            cb_map.add(map);
            mVideoParser.parseVideo(raw_url, needCrack);
        }
    }
    
    public String getHttpAgentUrlWithHeader(String m3u8_url, HashMap<String, String> header){
        return mVideoParser.getHttpAgentUrlWithHeader(m3u8_url, header);
    }
    
    @JavascriptInterface
    public void setTargetDefinition(String def){
        mVideoParser.setTargetDefinition(def);
    }
    
    /**
     * Like parseVideo, but needMoreinfo makes the success callback receive the whole result JSON
     * instead of only its preferredUrl.
     */
    @JavascriptInterface
    public void parseVideoInfo(String raw_url, boolean needCrack, String callback){
        if(mVideoParser != null){
            String cb = null;
            if(callback == null || callback.isEmpty()){
                Log.e(TAG, "parseVideoInfo: callback not found");
            }else{
                cb = callback;
            }
            parse_callback_map map = new parse_callback_map();
            map.url = raw_url;
            map.callback_ = cb;
            map.err_callback_ = "iframe_page_cast_.contentWindow.playErrorCallback";
            map.needMoreinfo = true;
            cb_map.add(map);
            mVideoParser.parseVideo(raw_url, needCrack);
        }
    }
    
    /**
     * Combines parseVideoInfo's whole-result delivery with parseVideo2's optional custom error
     * expression.
     */
    @JavascriptInterface
    public void parseVideoInfo2(String raw_url, boolean needCrack, String callback, String callback_err){
        if(mVideoParser != null){
            String cb = null;
            String err_cb = "iframe_page_cast_.contentWindow.playErrorCallback";
            if(callback == null || callback.isEmpty()){
                Log.e(TAG, "parseVideoInfo2: callback not found");
            }else{
                cb = callback;
            }
            if(callback_err != null && !callback_err.isEmpty()){
                err_cb = callback_err;
            }
            parse_callback_map map = new parse_callback_map();
            map.url = raw_url;
            map.callback_ = cb;
            map.err_callback_ = err_cb;
            map.needMoreinfo = true;
            cb_map.add(map);
            mVideoParser.parseVideo(raw_url, needCrack);
        }
    }
    
    private void initVideoParser() {
        // Registers this object as the parser's result callback; it needs the activity's
        // underlying Activity, so the constructor sets mTvMainActivity first.
        mVideoParser = new MoretvVideoParser(mTvMainActivity.getActualActivity(), this);
    }

    /**
     * parse结果的回调函数
     * @param success true for成功，false for失败
     * @param htmlUrl 解析时的html url，可为空
     * @param result 解析的结果
     */
    @Override
    public void notifyParseResult(boolean success, String htmlUrl, String result){
        Log.i(TAG, "parsed result for html url: " + htmlUrl);
        // Stays empty when result is not JSON or has no preferredUrl, since getString throws and
        // the exception is only printed; an empty value makes the success path send the whole
        // result.
        String preferredUrl = "";
        try {
			JSONObject jsonObj = new JSONObject(result);
			preferredUrl = jsonObj.getString("preferredUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        if(success){
            if(htmlUrl != null){
                for(int i=0; i<cb_map.size(); i++){
                    // Matches when htmlUrl contains the stored URL, for example stored a/v1 inside
                    // a/v1?x=2; the first matching entry, the oldest such request, is used.
                    if(htmlUrl.indexOf(cb_map.get(i).url)>-1){
                        if(cb_map.get(i).callback_ != null){
                            // The whole result goes out when the caller asked for it or no
                            // preferred URL was found, otherwise only the preferred URL;
                            // JSONObject.quote makes callback f with value abc evaluate f("abc").
                            if (cb_map.get(i).needMoreinfo||(preferredUrl==null||preferredUrl.isEmpty()) ){
    							mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "(" + JSONObject.quote(result) + ")");
                            }else{
                        		mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "(" + JSONObject.quote(preferredUrl) + ")");
                            }
                        }
                        // The entry is removed even without a success callback, so it cannot match
                        // a later result; the break stops the loop right after the removal, so no
                        // index shifted by it is read.
                        cb_map.remove(i);
                        break;
                    }
                }
            }else{
                // Without an HTML URL the result is given to the oldest pending request.
                if(cb_map.size()>0){
                    if(cb_map.get(0).callback_ != null){
                      if (cb_map.get(0).needMoreinfo||(preferredUrl==null||preferredUrl.isEmpty()) ){
  							mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(0).callback_ + "(" + JSONObject.quote(result) + ")");
                          }else{
                      		mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(0).callback_ + "(" + JSONObject.quote(preferredUrl) + ")");
                          }
                    }
                    cb_map.remove(0);
                }
            }
        }else{
            // Failure mirrors the success path but evaluates the error expression with no
            // arguments.
            if(htmlUrl != null){
                for(int i=0; i<cb_map.size(); i++){
                    if(htmlUrl.indexOf(cb_map.get(i).url)>-1){
                        if(cb_map.get(i).err_callback_ != null){
                        	mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(i).err_callback_ + "()");
                        }
                        cb_map.remove(i);
                        break;
                    }
                }
            }else{
                if(cb_map.size()>0){
                    if(cb_map.get(0).err_callback_ != null){
                    	mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(cb_map.get(0).err_callback_ + "()");
                    }
                    cb_map.remove(0);
                }
            }
        }
    }
	private static final String mParseErrorCallback = "iframe_page_cast_.contentWindow.playErrorCallback";

}
