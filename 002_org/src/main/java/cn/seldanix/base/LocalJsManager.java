/*
 * Keeps a map of named LocalJs items, loaded lazily from the "local_js_manager" SharedPreferences
 * file, where each key is an item name and each value is its saved JSON. Web pages reach the items
 * through @JavascriptInterface methods, while app code uses loadFromAsset, isValid and
 * isBootupUpdatingDone. Every map access takes the static sItemslistLock. The manager also owns
 * the worker HandlerThread and main-thread Handler that LocalJs uses for network work, preference
 * writes and callbacks.
 */
package cn.seldanix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalJsManager {
    private Context mContext = null;
    private ContentViewProxy mContentView = null;
    private SharedPreferences mPerf = null;
    private Map<String, LocalJs> mLoadedItems = null;
    private HandlerThread mWokerThread;
    private Handler mWokerThreadHandler = null, mMainThreadHandler;

    private static final String THREAD_NAME = "local_js_manager";
    private static final String TAG = "LocalJsManager";

    /**
     * Static, so all LocalJsManager objects serialize on this one lock; getItemListLocker exposes
     * it.
     */
    private static final Object sItemslistLock = new Object();

    /**
     * Starts the worker thread at once so getThreadHanlder returns a usable handler right after
     * construction.
     */
    public LocalJsManager(Context ctx) {
        mContext = ctx;
        mWokerThread = new HandlerThread(THREAD_NAME);
        mWokerThread.start();
        mWokerThreadHandler = new Handler(mWokerThread.getLooper());
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public void setContentViewProxy(ContentViewProxy content_view_proxy) {
        mContentView = content_view_proxy;
    }

    /**
     * Returns every item's JSON (name plus per-slot folder, version and page path) as one array,
     * in HashMap order.
     */
    @JavascriptInterface
    public String getList() {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            String[] key_list = mLoadedItems.keySet().toArray(new String[0]);
            JSONArray json_array = new JSONArray();
            for (int i = 0; i < key_list.length; i++) {
               json_array.put(mLoadedItems.get(key_list[i]).getJson());
            }
            return json_array.toString();
        }
    }

    @JavascriptInterface
    public String getItemJson(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            LocalJs local_js = mLoadedItems.get(name);
            // An unknown name gives "{}" rather than null.
            return local_js != null ? local_js.getJson().toString() : "{}";
        }
    }

    /**
     * The list lock is held while LocalJs may wait up to 10 seconds for an asset extraction, so
     * other manager calls block for that time too.
     */
    @JavascriptInterface
    public String getHtmlPath(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            LocalJs local_js = mLoadedItems.get(name);
            return local_js != null ? local_js.getHtmlPath() : null;
        }
    }

    @JavascriptInterface
    public String getHtmlFolder(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            LocalJs local_js = mLoadedItems.get(name);
            return local_js != null ? local_js.getHtmlFolder() : null;
        }
    }

    @JavascriptInterface
    public int getVersion(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            LocalJs local_js = mLoadedItems.get(name);
            return local_js != null ? local_js.getVersion() : -1;
        }
    }

    /**
     * Creates the item on first use, so a name never loaded before can be installed purely from
     * the server. The page callback gets only 'success', without has_new_version, or 'error' with
     * the reason and a JSON-quoted text; for callback "cb" a checksum failure evaluates
     * cb('error', 111, "md5 check failed"). Nothing is evaluated while no content view proxy is
     * set.
     */
    @JavascriptInterface
    public void softwareUpdate(String name, String update_folder_url, final String callback_js_func) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            LocalJs local_js = mLoadedItems.get(name);
            if (local_js == null) {
                local_js = new LocalJs(mContext, this, name);
                mLoadedItems.put(name, local_js);
            }

            local_js.doSoftwareUpdate(update_folder_url,
                    new LocalJs.UpdateCallbacks() {
                        @Override
                        public void onSuccess(boolean has_new_version) {
                            if (callback_js_func != null && mContentView !=  null) {
                               mContentView.evaluateJavaScript(callback_js_func + "('success')");
                            }
                        }
                        @Override
                        public void onError(int reason, String describ) {
                            if (callback_js_func != null && mContentView !=  null) {
                               mContentView.evaluateJavaScript(
                                       callback_js_func + "('error', " + reason +
                                       ", " + JSONObject.quote(describ) + ")");
                            }
                        }
                    });
        }
    }

    /**
     * force_override drops the map entry, so a fresh item with version -1 in both slots is
     * compared, and any asset version above -1 is extracted into slot 1. The stored preference
     * stays until a successful extraction overwrites it.
     */
    public boolean loadFromAsset(String name, String cfg_asset_path, String zip_asset_path,
            boolean force_override) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();

            if (force_override) {
                mLoadedItems.remove(name);
            }

            LocalJs local_js = mLoadedItems.get(name);
            if (local_js == null) {
                local_js = new LocalJs(mContext, this, name);
                mLoadedItems.put(name, local_js);
            }
            return local_js.reloadFromAssetIfNeeded(cfg_asset_path, zip_asset_path);
        }
    }

    public boolean isValid(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            // An unknown name is not valid.
            return local_js == null ? false : local_js.isValid();
        }
    }

    public boolean isBootupUpdatingDone(String name) {
        synchronized (sItemslistLock) {
            ensureItemsLoaded();
            LocalJs local_js = mLoadedItems.get(name);
            return local_js == null ? false : local_js.isBootupUpdatingDone();
        }
    }

    public Handler getThreadHanlder() {
        return mWokerThreadHandler;
    }

    public Handler getMainThreadHandler() {
        return mMainThreadHandler;
    }

    public Object getItemListLocker() {
        return sItemslistLock;
    }

    /**
     * Created on first use; the file name reuses THREAD_NAME, and MODE_PRIVATE limits it to this
     * app.
     */
    public SharedPreferences getPerf() {
        if (mPerf == null) {
            mPerf = mContext.getSharedPreferences(THREAD_NAME, Context.MODE_PRIVATE);
        }
        return mPerf;
    }

    /**
     * Null when no content view proxy is set.
     */
    public String getParserToken(String src) {
        return mContentView != null ? mContentView.getParserToken(src) : null;
    }

    /**
     * Runs once: after the first call mLoadedItems is non-null and preferences are not read again.
     * Callers must hold sItemslistLock. Each value goes to the JSON-restoring LocalJs constructor,
     * so a non-string preference value fails the cast.
     */
    private void ensureItemsLoaded() {
        if (mLoadedItems == null) {
            HashMap<String, LocalJs> items_map = new HashMap<String, LocalJs>();
            Map<String, ?> pref_map = getPerf().getAll();
            Object[] key_list = pref_map.keySet().toArray();
            for (int i = 0; i < key_list.length; i++) {
               String name = (String)key_list[i];
               LocalJs item = new LocalJs(mContext, this, (String)pref_map.get(name), true);
               items_map.put(name, item);
            }

            mLoadedItems = items_map;
        }
    }
}
