/*
 * Keeps one named offline HTML bundle in two on-disk slots: one serves pages and the other
 * receives updates. Each slot's folder path, version and page path live in a JSON object that is
 * persisted to the manager's SharedPreferences. A bundle arrives in one of two ways: a zip from
 * the app assets is extracted into the live slot, or a versioned zip is downloaded from a server
 * into the spare slot, checked against its MD5, unzipped, and then the slot indexes are swapped.
 * Getters briefly wait while an asset extraction is pending, and once they have read slot data
 * they pin the current slot, so a finished download no longer swaps it in. Server update work runs
 * on the manager's worker thread, and results reach the caller through UpdateCallbacks posted to
 * the main thread.
 */
package cn.seldanix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalJs {
    /**
     * Outcome of a doSoftwareUpdate call, delivered on the main thread; onSuccess carries whether
     * a newer version was installed, and onError carries a numeric reason and a text.
     */
    public interface UpdateCallbacks {
        void onSuccess(boolean has_new_version);
        void onError(int reason, String describ);
    }

    private Context mContext = null;
    private LocalJsManager mManager = null;

    private String mName = null;

    /**
     * Each index is 1 or 2 and they differ. mAvailLatestIdx is the slot readers are served from,
     * mUpdateSlotIdx is where downloads are written, and verifyDownloadFile swaps them.
     */
    private int mAvailLatestIdx, mUpdateSlotIdx;

    /**
     * Guards mJson, both slot indexes and mForbiddenIndexChange, which are read and written from
     * the caller's thread and the worker thread.
     */
    private final Object sSlotStatusLock = new Object();
    /**
     * Holds "name" plus, for slot i in 1..2, "lhp"+i (folder), "ver"+i (version, -1 when empty)
     * and "prp"+i (page path relative to offline_html). This object is what gets persisted and
     * what getJson returns.
     */
    private JSONObject mJson = null;
    /**
     * Set by the first external read of slot data; while set, a finished download fills the spare
     * slot but does not make it live.
     */
    private boolean mForbiddenIndexChange = false;

    /**
     * Counts asset extractions started but not finished; waitAssetsExtract waits on this object
     * and the extractor listener notifies it when the count reaches zero.
     */
    private AtomicInteger mAssetLoaded = new AtomicInteger(0);
    /**
     * True from the start of an asset extraction until some getter has waited; getters test it
     * before taking the slot lock.
     */
    private boolean mInExtracting = false;

    /**
     * Non-null while a server update is in progress; a second update request is rejected while it
     * is set.
     */
    private softwareUpdateInfo mSoftwareUpdateInfo = null;
    /**
     * Counts server update attempts that ended, with success or error; isBootupUpdatingDone only
     * checks that it is above zero.
     */
    private AtomicInteger mUpdateFinishTimes = new AtomicInteger(0);

    private static final String DATA_FOLDER_NAME = "LocalPage";
    private static final String TAG = "LocalJs";
    private static final String TAG_NAME = "name";
    private static final String TAG_LOCAL_HTML_PATH = "lhp";
    private static final String TAG_PAEG_RELATIVE_PATH = "prp";
    private static final String TAG_HTML_VERSION = "ver";

    /**
     * Creates an empty item: slot i gets folder /data/data/<package>/LocalPage/<name>/i, version
     * -1 and an empty page path, with slot 1 live and slot 2 taking updates. Nothing is written to
     * disk or preferences here.
     */
    public LocalJs(Context ctx, LocalJsManager manager, String name) {
        mContext = ctx;
        mManager = manager;
        mName = name;

        mAvailLatestIdx = 1;
        mUpdateSlotIdx = 2;

        mJson = new JSONObject();
        try {
            mJson.put(TAG_NAME, name);

            for (int i = 1; i < 3; i++) {
                String folder_path = "/data/data/" + mContext.getPackageName() + "/" +
                    DATA_FOLDER_NAME + "/" + mName + "/" + i;
                mJson.put(TAG_LOCAL_HTML_PATH + i, folder_path);
                mJson.put(TAG_HTML_VERSION + i, -1);
                mJson.put(TAG_PAEG_RELATIVE_PATH + i, "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Init item info failed, format error");
            e.printStackTrace();
        }
    }

    /**
     * Restores an item from a string saved by updatePerference; is_from_json only selects this
     * overload. The slot with the higher version becomes live and ties go to slot 2, so versions 5
     * and 3 make slot 1 live, while 3 and 3 make slot 2 live. A null string leaves mJson and mName
     * null.
     */
    public LocalJs(Context ctx, LocalJsManager manager, String json_string, boolean is_from_json) {
        mContext = ctx;
        mManager = manager;

        if (json_string != null) {
            try {
                mJson = new JSONObject(json_string);
                mName = mJson.getString(TAG_NAME);

                int slot_1_version = mJson.getInt(TAG_HTML_VERSION + 1);
                int slot_2_version = mJson.getInt(TAG_HTML_VERSION + 2);
                if (slot_1_version > slot_2_version) {
                    mAvailLatestIdx = 1;
                    mUpdateSlotIdx = 2;
                } else {
                    mAvailLatestIdx = 2;
                    mUpdateSlotIdx = 1;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Get item info failed, format error json_string=" + json_string);
                e.printStackTrace();
            }
        }
    }

    public String getHtmlPath() {
        if (mInExtracting) {
            waitAssetsExtract();
        }

        Log.i(TAG, "getHtmlPath(): enter");
        synchronized (sSlotStatusLock) {
            // Reading live-slot data pins the slot, so later downloads stop swapping in.
            onSlotStatusAccessFromOutside();
            try {
                String path = mJson.getString(TAG_LOCAL_HTML_PATH + mAvailLatestIdx) +
                    "/offline_html/" +
                    mJson.getString(TAG_PAEG_RELATIVE_PATH + mAvailLatestIdx);

                // Clean up the path.
                if (path.contains("/./")) {
                    path = path.replace("/./", "/");
                }
                // A page path starting with "/" would give "offline_html//page"; this collapses
                // each double slash to one.
                if (path.contains("//")) {
                    path = path.replace("//", "/");
                }

                Log.i(TAG, "getHtmlPath(): path=" + path);
                return "file://" + path;
            } catch (JSONException e) {
                Log.e(TAG, "getHtmlPath(): json error");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the live slot's folder, without the offline_html part, after waiting for any pending
     * asset extraction.
     */
    public String getHtmlFolder() {
        if (mInExtracting) {
            waitAssetsExtract();
        }

        synchronized (sSlotStatusLock) {
            onSlotStatusAccessFromOutside();
            return getHtmlFolderInternal(mAvailLatestIdx);
        }
    }

    /**
     * Live slot's version, -1 when nothing was ever installed there.
     */
    public int getVersion() {
        if (mInExtracting) {
            waitAssetsExtract();
        }

        synchronized (sSlotStatusLock) {
            onSlotStatusAccessFromOutside();
            return getVersionInternal(mAvailLatestIdx);
        }
    }

    /**
     * Returns the same JSONObject that setVersion and setPagePath later modify; only the reference
     * read happens under the lock.
     */
    public JSONObject getJson() {
        synchronized (sSlotStatusLock) {
            return mJson;
        }
    }

    /**
     * Appends a trailing slash so file names can be concatenated, then runs the update on the
     * worker thread, so the calling thread does no network work. With a null URL nothing is
     * posted, and reportUpdateError acts only while an update is in progress.
     */
    public void doSoftwareUpdate(String update_folder_url, final UpdateCallbacks callbacks) {
        if (update_folder_url == null) {
            Log.e(TAG, "doSoftwareUpdate(): update folder url is null");
            reportUpdateError(-666, "update folder url is null", false);
        } else {
            if (!update_folder_url.endsWith("/")) {
                update_folder_url += "/";
            }
            final String final_folder_url = update_folder_url;

            mManager.getThreadHanlder().post(new Runnable() {
                @Override
                public void run() {
                    softwareUpdate(final_folder_url, callbacks);
                }
            });
        }
    }

    /**
     * Compares the asset config's version with the live slot's version. Only if the asset is newer
     * does it start an asynchronous extraction of the asset zip into the live slot's folder and
     * return true; otherwise it returns false and changes nothing. Live -1 with asset 3 extracts,
     * and live 3 with asset 3 returns false. A missing config reads as -1, which is never newer
     * than a stored version, since those start at -1.
     */
    public boolean reloadFromAssetIfNeeded(String cfg_asset_path, String zip_asset_path) {
        boolean result = true;
        Context ctx = mContext.getApplicationContext();

        final int version_in_asset = getVersionInAsset(ctx, cfg_asset_path);
        final String page_path = getPagePathInAsset(ctx, cfg_asset_path);
        int current_version;
        synchronized (sSlotStatusLock) {
            current_version = getVersionInternal(mAvailLatestIdx);

        }
        if (version_in_asset > current_version) {
            int extract_slot_idx;
            String html_folder;
            synchronized (sSlotStatusLock) {
                extract_slot_idx = mAvailLatestIdx;
                html_folder = getHtmlFolderInternal(extract_slot_idx);
            }
            // Set before extraction so getters called meanwhile wait in waitAssetsExtract before
            // reading slot metadata.
            mInExtracting = true;
            mAssetLoaded.getAndIncrement();

            final int saved_extract_slot_idx = extract_slot_idx;
            AssetsZipExtractor.ExtractorListener listener =
                new AssetsZipExtractor.ExtractorListener() {
                    @Override
                    public void onExtractDone(boolean is_success) {
                        // Version and page path are written and persisted only after a successful
                        // extraction; on failure the slot keeps its earlier metadata.
                        if (is_success) {
                            setVersion(version_in_asset, saved_extract_slot_idx);
                            setPagePath(page_path, saved_extract_slot_idx);
                            updatePerference();
                            Log.i(TAG, "extract slot index is " + saved_extract_slot_idx);
                        } else {
                            Log.e(TAG, "extractFromAssetIfNeed(): Load from asset failed");
                        }

                        // Holding the counter's monitor is required to call notify, and waiters
                        // are woken only when every started extraction has finished.
                        synchronized (mAssetLoaded) {
                            int loaded = mAssetLoaded.decrementAndGet();
                            if (loaded == 0) {
                                mAssetLoaded.notify();
                            }
                        }
                   }
                };
            // Any "%VERSION%" in the zip asset name becomes the asset version, so
            // "page_%VERSION%.zip" with version 4 becomes "page_4.zip".
            AssetsZipExtractor.extractFile(ctx, listener,
                    zip_asset_path.indexOf("%VERSION%") >= 0 ? zip_asset_path.replace("%VERSION%",
                        "" + version_in_asset) : zip_asset_path,
                    html_folder);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Valid means the live slot holds a version above 0, so the initial -1 and 0 both fail.
     * Through getVersion this also pins the live slot.
     */
    public boolean isValid() {
        if (mInExtracting) {
            waitAssetsExtract();
        }
        return getVersion() > 0;
    }

    /**
     * True once at least one server update attempt has ended, whether it succeeded or failed.
     */
    public boolean isBootupUpdatingDone() {
        int updated_times = mUpdateFinishTimes.get();
        return updated_times > 0;
    }

    // Private functions.
    private String getHtmlFolderInternal(int index) {
        // Null if the slot key is missing; index is expected to be 1 or 2.
        String folder = null;
        try {
            folder = mJson.getString(TAG_LOCAL_HTML_PATH + index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return folder;
    }

    private int getVersionInternal(int index) {
        // -1 if the slot key is missing or not an int.
        int version = -1;
        try {
            version = mJson.getInt(TAG_HTML_VERSION + index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Copies mJson to a string under the lock, then writes it on the worker thread under the
     * item's name; ensureItemsLoaded reads these entries back on a later start. apply() writes to
     * disk asynchronously.
     */
    private void updatePerference() {
        mManager.getThreadHanlder().post(new Runnable() {
            @Override
            public void run() {
                String json_string;
                synchronized (sSlotStatusLock) {
                    json_string = mJson.toString();
                }

                SharedPreferences perf = mManager.getPerf();
                Log.i(TAG, "updatePerference name=" + mName + " json=" + json_string);
                perf.edit().putString(mName, json_string).apply();
            }
        });
    }

    /**
     * Runs on the worker thread. Setting mSoftwareUpdateInfo marks one update as in progress, and
     * reportUpdateSuccess or reportUpdateError clears it. The method fetches <folder>/<name>.cfg,
     * and if that names a newer version it downloads <folder>/<name>_<version>.zip into the spare
     * slot; for name "home" and server version 7 that is <folder>/home_7.zip.
     */
    private void softwareUpdate(String update_folder_url, final UpdateCallbacks callbacks) {
        if (mSoftwareUpdateInfo == null) {
            softwareUpdateInfo info = new softwareUpdateInfo();
            info.update_folder_url_ = update_folder_url;
            info.version_json_url_ = update_folder_url + mName + ".cfg";
            info.callbacks_ = callbacks;
            mSoftwareUpdateInfo = info;

            synchronized (sSlotStatusLock) {
                // The spare slot is captured now, and the later swap uses this captured index.
                info.update_slot_idx_ = mUpdateSlotIdx;
            }

            boolean has_new_version = checkVersion(mSoftwareUpdateInfo.version_json_url_, mSoftwareUpdateInfo);
            if (has_new_version) {
                mSoftwareUpdateInfo.zip_url_ = update_folder_url + mName + "_" +
                    mSoftwareUpdateInfo.new_version_ + ".zip";
                downloadZip(mSoftwareUpdateInfo.zip_url_, mSoftwareUpdateInfo);
            } else if (mSoftwareUpdateInfo != null) {
                reportUpdateSuccess(false);
            }
        } else {
            // A request made while another update is in progress gets reason 111 on the main
            // thread and changes nothing.
            mManager.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        callbacks.onError(111, "update already be on the way...");
                    }
                }
            });
        }
    }

    private void reportUpdateError(int reason, String describ) {
        reportUpdateError(reason, describ, true);
    }

    /**
     * Does nothing unless an update is in progress. It clears the update info before posting, so
     * later reports for the same attempt are ignored, counts the attempt as finished, then calls
     * onError and, if requested, logError on the main thread.
     */
    private void reportUpdateError(final int reason, final String describ, final boolean log_error) {
        if (mSoftwareUpdateInfo != null) {
            Log.i(TAG, "reportUpdateError(): reason=" + reason + " describ=" + describ);
            final UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
            mSoftwareUpdateInfo = null;

            mUpdateFinishTimes.incrementAndGet();
            mManager.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        callbacks.onError(reason, describ);
                    }
                    if (log_error) {
                        logError(describ);
                    }
                }
            });
        }
    }

    /**
     * Same bookkeeping as reportUpdateError but calls onSuccess; has_new_version is false when the
     * server had nothing newer.
     */
    private void reportUpdateSuccess(final boolean has_new_version) {
        if (mSoftwareUpdateInfo != null) {
            Log.i(TAG, "reportUpdateSuccess(): has_new_version=" + has_new_version);

            final UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
            mSoftwareUpdateInfo = null;

            mUpdateFinishTimes.incrementAndGet();
            mManager.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        callbacks.onSuccess(has_new_version);
                    }
                }
            });
        }
    }

    /**
     * Reads "ver" and "md5" from the server config and accepts an update only if the server
     * version is strictly greater than both slots. With slots at 3 and 5, server 5 returns false,
     * while server 6 stores md5, version 6 and "pagePath" in info and returns true. A fetch or
     * parse failure reports error 111 and returns false.
     */
    private boolean checkVersion(String version_json_url, softwareUpdateInfo info) {
        boolean result = false;

        String version_string = null;
        try {
            // Any exception, network failures included, leaves version_string null and leads to
            // the error branch below.
            version_string = HttpCommunication.getFileStringFromServer(version_json_url);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkVersion(): http request ERROR");
        }
        Log.i(TAG, "JSON string=" + version_string);
        if (version_string != null) {
            try {
                JSONObject version_json = new JSONObject(version_string);
                int current_version_1, current_version_2;
                synchronized (sSlotStatusLock) {
                    current_version_1 = mJson.getInt(TAG_HTML_VERSION + 1);
                    current_version_2 = mJson.getInt(TAG_HTML_VERSION + 2);
                }
                int service_version = version_json.getInt(TAG_HTML_VERSION);
                String md5 = version_json.getString("md5");

                if (service_version > current_version_1 && service_version > current_version_2) {
                    info.md5_ = md5;
                    info.new_version_ = service_version;
                    info.page_relative_path_ = version_json.getString("pagePath");
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "checkVersion(): JSON error");
                reportUpdateError(111, "get JSON data from version json failed, from url=" +
                        version_json_url);
            }
        } else {
            reportUpdateError(111, "get version json failed, from url=" + version_json_url);
        }

        return result;
    }

    /**
     * Targets /data/data/<package>/LocalPage/<name>/<update slot> and stores it in info for
     * verifyDownloadFile. The file is written as cargo.zip in that folder with callbacks on the
     * worker thread: onDone starts verification, and onError passes the download's own code to
     * reportUpdateError.
     */
    private void downloadZip(String zip_url, final softwareUpdateInfo info) {
        String base_path = "/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME;
        String folder_path = base_path + "/" + mName + "/" + info.update_slot_idx_;
        info.folder_path_ = folder_path;
        // The folder is built from mName, which can come from a page's softwareUpdate call, so it
        // must resolve inside the LocalPage base before anything is created.
        if (!isInsideFolder(base_path, folder_path)) {
            reportUpdateError(111, "invalid folder path, path=" + folder_path);
            return;
        }
        try {
            DiskIOUtils.createDir(folder_path);
        } catch (IOException e) {
            e.printStackTrace();
            reportUpdateError(111, "create folder failed, path=" + folder_path);
            return;
        }

        HttpDownload.StatusCallback callbacks = new HttpDownload.StatusCallback() {

            @Override
            public void onProgress(double percent) {
                Log.i(TAG, "LocalJs name=" + mName + " download percent=" + percent);
            }

            @Override
            public void onError(int error_code) {
                reportUpdateError(error_code, "httpDownload failed");
            }

            @Override
            public void onDone() {
                verifyDownloadFile(info);
            }
        };
        // The downloader is kept in info so cancelUpdate can stop it.
        info.downloader_ = new HttpDownload(zip_url, folder_path + "/cargo.zip", false,
                callbacks, mManager.getThreadHanlder());
    }

    /**
     * Compares canonical paths, so ".", ".." and symlinks are resolved first. Requiring the base
     * plus a separator as prefix rejects the base itself and prefix siblings: with base
     * .../LocalPage, ".../LocalPage/home/2" passes, while ".../LocalPage2/x" and
     * ".../LocalPage/../x" fail. A resolution error counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String base_canonical = new File(base).getCanonicalPath();
            String path_canonical = new File(path).getCanonicalPath();
            return path_canonical.startsWith(base_canonical + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dereferences mSoftwareUpdateInfo, so it may be called only while an update is in progress;
     * it invokes no callback and does not count the attempt as finished.
     */
    private void cancelUpdate() {
        if (mSoftwareUpdateInfo.downloader_ != null) {
            mSoftwareUpdateInfo.downloader_.stopDownload();
        }
        mSoftwareUpdateInfo = null;
    }

    /**
     * Order matters: the MD5 is checked first so a mismatching zip is never unpacked, then the zip
     * is unzipped into the slot folder and deleted. Only after that are version and page path
     * written, persisted and possibly swapped in. Any failure reports 111 with the slot's stored
     * metadata unchanged.
     */
    private void verifyDownloadFile(softwareUpdateInfo info) {
        String zip_file_full_path = info.folder_path_ + "/cargo.zip";
        if (!MathProxy.checkMd5sum(zip_file_full_path, info.md5_)) {
            reportUpdateError(111, "md5 check failed");
            return;
        }

        if (!DiskIOUtils.unZipFile(zip_file_full_path, info.folder_path_ + "/")) {
            reportUpdateError(111, "unzip failed");
            return;
        }

        DiskIOUtils.deleteFileOrDir(zip_file_full_path);

        String folder_path_ = info.folder_path_;
        int update_slot = info.update_slot_idx_;
        setVersion(info.new_version_, update_slot);
        setPagePath(info.page_relative_path_, update_slot);
        updatePerference();

        // The swap happens only if no reader has pinned the live slot: with live slot 2 and update
        // slot 1, slot 1 becomes live and slot 2 becomes the next target. When the slot is pinned,
        // the new version stays in the spare slot. It was persisted above, so the JSON-restoring
        // constructor makes it live on the next load because it has the higher version.
        synchronized (sSlotStatusLock) {
            if (!mForbiddenIndexChange) {
                Log.i(TAG, "verifyDownloadFile(): swap avail index");
                mUpdateSlotIdx = mAvailLatestIdx;
                mAvailLatestIdx = update_slot;
            } else {
                Log.i(TAG, "verifyDownloadFile(): swap failed for locked");
            }
        }

        // Success is reported even when the swap was refused.
        reportUpdateSuccess(true);
    }

    /**
     * Reads "ver" from the asset config; -1 when the asset is missing or malformed.
     */
    private int getVersionInAsset(Context ctx, String cfg_asset_path) {
        int version = -1;
        String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
        if (homepage_config == null) {
            Log.e(TAG, "No asset file while getting H5 page version from asset.");
        } else {
            try {
                version = new JSONObject(homepage_config).getInt(TAG_HTML_VERSION);
            } catch (JSONException e) {
                Log.e(TAG, "getVersionInAsset(): JSON error");
            }
        }

        return version;
    }

    /**
     * Reads "pagePath" from the same asset config, loading it again; returns "" when it is missing
     * or malformed.
     */
    private String getPagePathInAsset(Context ctx, String cfg_asset_path) {
        String page_path = "";
        String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
        if (homepage_config == null) {
            Log.e(TAG, "No asset file while getting H5 page version from asset.");
        } else {
            try {
                page_path = new JSONObject(homepage_config).getString("pagePath");
            } catch (JSONException e) {
                Log.e(TAG, "getPagePathInAsset(): JSON error");
            }
        }

        return page_path;
    }

    /**
     * Waits at most 10 seconds, once, while extractions are pending, then clears mInExtracting
     * whatever happened, so later getters skip waiting.
     */
    private void waitAssetsExtract() {
        synchronized (mAssetLoaded) {
            int loaded = mAssetLoaded.get();
            if (loaded > 0) {
                try {
                    mAssetLoaded.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mInExtracting) {
                mInExtracting = false;
            }
        }
    }

    /**
     * Writes under the slot lock because other threads read mJson under the same lock.
     */
    private void setVersion(int version, int index) {
        synchronized (sSlotStatusLock) {
            try {
                mJson.put(TAG_HTML_VERSION + index, version);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setVersion format error");
            }
        }
    }

    private void setPagePath(String page_path, int index) {
        synchronized (sSlotStatusLock) {
            try {
                mJson.put(TAG_PAEG_RELATIVE_PATH + index, page_path);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setPagePath format error");
            }
        }
    }

    /**
     * Per-attempt state passed from softwareUpdate through checkVersion and downloadZip to
     * verifyDownloadFile, held in mSoftwareUpdateInfo while the attempt runs.
     */
    private class softwareUpdateInfo {
        public int new_version_;
        public int update_slot_idx_;
        public String folder_path_, md5_, version_json_url_, update_folder_url_, page_relative_path_,
                      zip_url_;
        public HttpDownload downloader_;
        public UpdateCallbacks callbacks_;
    }

    /**
     * Sends the error text to UserLog with a title JSON of type "updater" and subType "LocalJs".
     */
    private void logError(String describ) {
        JSONObject title_json = new JSONObject();
        try {
            title_json.put("type", "updater");
            title_json.put("subType", "LocalJs");
        } catch (JSONException e) {
            Log.e(TAG, "logError(): JSON error");
        }

        UserLog.packUserLogMessage(UserLog.USER_ACTION_MAINPAGE_ERROR, 0.0F, null,
                title_json.toString(),
                describ, true);
    }

    /**
     * Pinning is one-way: nothing in this class resets the flag, so after the first external read
     * this object never swaps slots again.
     */
    private void onSlotStatusAccessFromOutside() {
        if (!mForbiddenIndexChange) {
            mForbiddenIndexChange = true;
        }
    }
}
