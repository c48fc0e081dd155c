/*
 * Connects the main web page's scripts with the native TV activity, in both directions. It picks
 * the system page URL from the release config, or falls back to a page extracted into the app's
 * data directory. The static loadFileFromAsset starts asset extraction and bumps a shared counter,
 * and waitSystemJsExtracted blocks on that counter until extraction ends or 10 s pass. Methods
 * annotated for JavaScript receive page events (DOM ready, buffering, hide, live-tv switching),
 * re-post view and listener work to the main-thread handler, and answer the page through
 * evaluateJavaScript.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.base.AssetsFileExtractor;
import cn.seldanix.base.NetSpeed;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

public class SystemJsDelegate {
    private static final String TAG="SystemJsDelegate";
    private static final String TAB_BLANK_ROOT_HTML="tab_blank_root.html";

    private TvMainActivity mTvMainActivity;
    private ContentViewProxy mContentViewProxy;
    /**
     * Counts extractions started but not yet finished successfully, and doubles as the monitor
     * that waitSystemJsExtracted waits on; being static, it is shared by every instance and by the
     * static methods.
     */
    private static AtomicInteger mAssetLoaded = new AtomicInteger(0);

    /**
     * Calls arriving from page script are re-posted here so that view changes and listener
     * callbacks run on the main looper.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    List<DOMContentLoadedListener> mDOMContentLoadedListeners=new ArrayList<DOMContentLoadedListener>();
    /**
     * Set by activateLivetvIframe, cleared by exitLivetvIframe and read through isLivetvActivate.
     */
    private boolean mIsLiveTvIframeActive;
    private final String mSystemJsLocation;

    /**
     * Forwards each speed sample into the page by string concatenation; a sample of 2.5 evaluates
     * "reportNetSpeed(2.5)".
     */
    private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {

        @Override
        public void OnNetSpeedRefresh(float speed) {
            mContentViewProxy.evaluateJavaScript("reportNetSpeed(" + speed + ")");
        }
    };

    /**
     * Subscribers to main-frame DOM-ready events; tabFilter decides by tab name whether
     * onEventFired receives the page URL.
     */
    public interface DOMContentLoadedListener{
        boolean tabFilter(String tab_name);

        void onEventFired(String current_url);
    }

    public SystemJsDelegate(TvMainActivity activity, ContentViewProxy content_view){
        mTvMainActivity = activity;
        mContentViewProxy = content_view;
        String system_js_location =  ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).mSystemJsLocation;
        if (!system_js_location.isEmpty()){
            mSystemJsLocation = system_js_location;
        }else {
            mSystemJsLocation = "file:///data/data/"+ mTvMainActivity.getActualActivity().getPackageName() +"/asset_res/my_app.html" ;
        }

        // The listener goes on the process-wide NetSpeed singleton, so speed reports reach this
        // delegate's content view.
        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);
    }

    /**
     * Starts asynchronous extraction of bundled web files and runs callback, if given, when the
     * extractor reports it is done.
     */
    public static void loadFileFromAsset(Activity ctx, final Runnable callback){
        // Incremented before the extractor is created, so a waitSystemJsExtracted call made right
        // after this method returns already sees pending work.
        mAssetLoaded.getAndIncrement();

        ReleaseTvConfig config = ReleaseTvConfig.getConfig(ctx);
        AssetsFileExtractor extractor = new AssetsFileExtractor(ctx, new AssetsFileExtractor.ExtractorListener() {
            @Override
            public void onExtractStart() {

            }

            @Override
            public void onExtractDone(boolean is_success) {
                Log.i(TAG,"loadFileFromAsset(): AssetsFileExtractor");
                if (is_success) {
                    // Decrement and notify happen under the counter's monitor, as Object.notify
                    // requires, so a waiter cannot miss the wake-up between its check and its
                    // wait. Only a successful extraction lowers the count, and notify fires only
                    // when it reaches zero.
                    synchronized (mAssetLoaded) {
                        int remain = mAssetLoaded.decrementAndGet();
                        if (remain == 0) {
                            mAssetLoaded.notify();
                        }
                    }
                }
                // The callback runs on success and on failure alike.
                if (null!=callback)
                    callback.run();
            }
        });

        // An empty config location means the default local page is used, so its HTML and script
        // files are named for extraction; otherwise extractFiles is called with no names.
        if (config.mSystemJsLocation.isEmpty()){
            extractor.extractFiles(TAB_BLANK_ROOT_HTML, "my_app.html", "blank.html", "my_app.js", "condition_timer.js", "console_log.js", "remote_api.js", "web_page_cast.js","websql.js");
        }else {
            extractor.extractFiles();
        }
    }

    /**
     * Blocks the caller while any extraction counted by loadFileFromAsset is pending, for at most
     * 10 s (10*1000 ms). It returns at once when the count is 0, and after the timeout it returns
     * whether or not extraction finished. Interruption is printed and the method returns.
     */
    public static void waitSystemJsExtracted() {
        synchronized (mAssetLoaded){
            int total_assets_loading = mAssetLoaded.get();
            if (total_assets_loading > 0){
                try {
                    mAssetLoaded.wait(10*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @JavascriptInterface
    public void mainFrameDOMContentLoaded(final String tab_name, final String current_url) {
        Log.i(TAG, "mainFrameDOMContentLoaded(): tab_name=" + tab_name);
        // Substring test: any URL containing the blank root file name is dropped, so listeners
        // never see events for that placeholder page.
        if (current_url.indexOf(TAB_BLANK_ROOT_HTML)>=0) {
            Log.i(TAG, "mainFrameDOMContentLoaded(): ignore tab blank root html event");
        }else{
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread and walks the list by index in insertion order; each
                    // listener's tabFilter is asked separately, so one event can reach several
                    // listeners.
                    for (int i = 0; i < mDOMContentLoadedListeners.size(); i++) {
                        DOMContentLoadedListener listener = mDOMContentLoadedListeners.get(i);
                        if (listener.tabFilter(tab_name)) {
                            listener.onEventFired(current_url);
                        }
                    }
                }
            });
        }
    }

    /**
     * A listener already present by equals is not added again, so it fires once per event.
     */
    public void addDOMContentLoadedListener(DOMContentLoadedListener listener){
        if(mDOMContentLoadedListeners.indexOf(listener)==-1)
            mDOMContentLoadedListeners.add(listener);
    }

    /**
     * Removes the first equal entry; an absent listener leaves the list unchanged.
     */
    public void removeDOMCOntentLoadedListener(DOMContentLoadedListener listener){
        mDOMContentLoadedListeners.remove(listener);
    }

    @JavascriptInterface
    public void onSystemJsLoaded(String tab_name){
        Log.d(TAG, "onSystemJsLoaded(): tab_name=" + tab_name);
        // An unknown tab name yields no shell and the call is ignored; otherwise the shell's extra
        // data is cast to PageTab and marked as having loaded the system script.
        Shell tab_shell = mTvMainActivity.quickGet(ShellManager.class).getShell(tab_name);
        if (null!=tab_shell) {
            PageTab pt = (PageTab) tab_shell.getExData();
            pt.setSystemJsLoaded();
        }
    }

    /**
     * Does nothing if the registered proxy or its view is missing. The native content view takes
     * focus first, then page script moves focus into the cast iframe. The proxy is looked up
     * through the activity, not taken from the constructor field.
     */
    public void requestFocusOnIframe(){
        final ContentViewProxy cvp = mTvMainActivity.quickGet(ContentViewProxy.class);
        if (cvp==null || cvp.getContentView()==null) {
            return;
        }
        Log.i(TAG, "requestFocusOnIframe(): old focus view=" + mTvMainActivity.getWindow().getDecorView().findFocus());
        cvp.getContentView().requestFocus();
        cvp.evaluateJavaScript("focusOnPageCastIframe()");
    }


    @JavascriptInterface
    public void requestFocusOnMoretvIframe(){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final ContentViewProxy cvp = mTvMainActivity.quickGet(ContentViewProxy.class);
                if (cvp==null || cvp.getContentView()==null) {
                    return;
                }
                Log.i(TAG, "requestFocusOnIframe(): old focus view=" + mTvMainActivity.getWindow().getDecorView().findFocus());
                cvp.getContentView().requestFocus();
                cvp.evaluateJavaScript("iframe_moretv_.contentWindow.focus()");
            }
        });
    }

    @JavascriptInterface
    public void requestFocusOnLivetvIframe() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mContentViewProxy==null || mContentViewProxy.getContentView()==null) {
                    return;
                }
                Log.i(TAG, "requestFocusOnLivetvIframe(): old focus view=" + mTvMainActivity.getWindow().getDecorView().findFocus());
                mContentViewProxy.getContentView().requestFocus();
                mContentViewProxy.evaluateJavaScript("iframe_livetv_.focus()");
            }
        });
    }

    @JavascriptInterface
    public void onStartBufferRemoteVideo(){
        mMainThreadHandler.postDelayed(new Runnable() {//延迟一下再显示转圈
            @Override
            public void run() {
                CircleAnimView  circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.setVideoBufferingCircleStatus(true);
                circleAnim.showCenterCircleAnimaView();
            }
        },100);

    }

    @JavascriptInterface
    public void onStartBufferVideo(){
        mMainThreadHandler.postDelayed(new Runnable() {//延迟一下再显示转圈
            @Override
            public void run() {
                CircleAnimView  circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.setVideoBufferingCircleStatus(true);
                circleAnim.showCircleAnimView();
            }
        },100);

    }

    @JavascriptInterface
    public void onStartBufferAudio(){
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {                                                                        //延迟一下再显示转圈
                CircleAnimView  circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.showCircleAnimView();
            }
        },100);

    }

    @JavascriptInterface
    public void onHideRemoteVideo(){
        Log.i(TAG, "zyl:onHideRemoteVideo");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                CircleAnimView circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.setVideoBufferingCircleStatus(false);
                circleAnim.hideCircleAnimView();
                mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
            }
        });
    }

    @JavascriptInterface
    public void hideCircleAnimView(){
        Log.i(TAG, "zyl:SystemJsDelegate,hideCircleAnimView");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                CircleAnimView circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.setVideoBufferingCircleStatus(false);
                circleAnim.hideCircleAnimView();
            }
        });
    }

    @JavascriptInterface
    public void onHideRemoteAudio(){
        Log.i(TAG, "zyl:onHideRemoteAudio");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                CircleAnimView circleAnim = mTvMainActivity.quickGet(CircleAnimView.class);
                circleAnim.setVideoBufferingCircleStatus(false);
                circleAnim.hideCircleAnimView();

                mTvMainActivity.quickGet(SystemJsDelegate.class).requestFocusOnIframe();
            }
        });
    }

    public boolean isLivetvActivate(){
        return mIsLiveTvIframeActive;
    }

    @JavascriptInterface
    public void activateLivetvIframe(){
        mIsLiveTvIframeActive=true;

        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.style.display='none'");
        mContentViewProxy.evaluateJavaScript("enterLivetv()");
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.BrowserViewContext.IgnoreBodyFocusChange()");

        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFocusOnLivetvIframe();
            }
        },500);
    }

    @JavascriptInterface
    public void exitLivetvIframe(){
        mIsLiveTvIframeActive=false;

        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.style.display='block'");
        mContentViewProxy.evaluateJavaScript("iframe_livetv_.style.display='none';");
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.BrowserViewContext.IgnoreBodyFocusChange()");

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                requestFocusOnIframe();
            }
        });
        Log.i(TAG,"exitLivetvIframe");
    }

    public void setPageCastUrl(String target_url){
        if (target_url.indexOf("://")<0 || (target_url.indexOf("://")>5))
            target_url="http://" + target_url;

        // 转义后放入js单引号字符串
        String escaped_url = target_url.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b\c becomes a\'b\\c.
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.href='" + escaped_url + "'");
        Log.i(TAG,"setPageCastUrl(): target_url="+target_url);
    }

    public String getSystemJsLocation(){
        return mSystemJsLocation;
    }

    public void backToHomeNavConfig(){
        // Runs the cast iframe's backToHomeNavConfig in the home tab, whichever tab is showing.
        PageTabsManager page_tab_manager = mTvMainActivity.quickGet(PageTabsManager.class);
        page_tab_manager.evalJavascriptOfTab(ShellManager.TAB_HOME, "iframe_page_cast_.contentWindow.backToHomeNavConfig()");
    }

    /**
     * Relative URL, resolved against the location of the page that loads it.
     */
    static public String getTabBlankRootUrl(){
        return "./" + TAB_BLANK_ROOT_HTML;
    }

    /**
     * Substring match, so a URL with a query or fragment after the file name still counts as the
     * tab root.
     */
    static public boolean isTabRoot(String target_url){
        return (target_url.indexOf(TAB_BLANK_ROOT_HTML) >= 0);
    }
}
