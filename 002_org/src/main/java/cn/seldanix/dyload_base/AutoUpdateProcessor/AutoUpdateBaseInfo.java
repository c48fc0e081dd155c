/*
 * Static access point to the auto-updater's environment. Paths, branch name, package type and
 * market code come from numbered queries to the booter's control manager, and some of these fall
 * back to local values from DyLoadConstantsDup. Debug settings are stored as DyLoad props, and a
 * wrapper runs bulk downloads synchronously. Every booter lookup goes through queryFromBooter,
 * which returns the "retval" the booter writes into the query object, or records a FailedReason
 * with code -16 and returns null.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the base DyLoad info from booter.
 */
public abstract class AutoUpdateBaseInfo {
    /**
     * Returns null whenever the booter query fails, and the same holds for the next two getters.
     */
    public static String getDyLoadInternalPath() {
        return (String)queryFromBooter(1502);
    }

    public static String getDyLoadOptimizedPath() {
        return (String)queryFromBooter(1503);
    }

    public static String getSeldaNixCoreBranchName() {
        return (String)queryFromBooter(1504);
    }

    public static String getSeldaNixCoreVersion(Context context) {
        return DyLoadConstantsDup.getSeldaNixCoreVersion(context);
    }

    /**
     * When the booter supplies no directory, falls back to the app cache directory plus
     * "/auto_update/".
     */
    public static String getAutoUpdateCacheDir(Context context) {
        Object cachedir = queryFromBooter(1505);
        return (cachedir != null ? (String)queryFromBooter(1505) :
                context.getCacheDir().getAbsolutePath() + "/auto_update/");
    }

    /**
     * get the package file's absolute path from booter.
     * @return null for invalid
     */
    public static String getPackageAbsolutePath(String pkgname) {
        // The name travels in the same object that postQuery fills with "retval".
        JSONObject params = new JSONObject();
        try {
            params.put("name", pkgname);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return (String)queryFromBooter(1506, params);
    }

    /**
     * A value from the booter takes priority, and the local package type is used only when the
     * query returns null.
     */
    public static String getPackageType(Context context) {
        String pkgtype = null;
        Object booter_pkgtype = queryFromBooter(1507);
        if (booter_pkgtype != null) {
            pkgtype = (String)booter_pkgtype;
        } else {
            pkgtype = DyLoadConstantsDup.getPackageType(context);
        }
        return pkgtype;
    }

    public static int getMarketCode(Context context) {
        int marketcode = -1;
        Object booter_marketcode = queryFromBooter(1508);
        if(booter_marketcode != null) {
            // The booter must answer this query with an Integer; any other type throws
            // ClassCastException.
            marketcode = (Integer)booter_marketcode;
        } else {
            marketcode = DyLoadConstantsDup.getMarketCode(context);
        }
        return marketcode;
    }

    /**
     * Each debug getter and setter pair reads and writes the same DyLoad prop key.
     */
    public static String getApkUpdateDebugType(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "apkupdate_debug_type");
    }

    public static void setApkUpdateDebugType(Context context, String debug_type) {
        DyLoadConstantsDup.setDyLoadProp(context, "apkupdate_debug_type", debug_type);
    }

    public static String getDiffUpdateDebugUrl(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_url");
    }

    public static void setDiffUpdateDebugUrl(Context context, String debug_url) {
        DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_url", debug_url);
    }

    public static String getDiffUpdateDebugType(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_type");
    }

    public static void setDiffUpdateDebugType(Context context, String debug_type) {
        DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_type", debug_type);
    }

    /**
     * download the package files synchronized.
     * @throws org.json.JSONException
     * @throws InterruptedException
     */
    public static int bulkDownloadSync(JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listerner)
            throws JSONException, InterruptedException {
        // Each entry without a "name" gets one derived from its "url" before downloading. The
        // caller's JSON objects are changed in place, and an entry with neither key throws
        // JSONException.
        BulkDownload bulk_download = new BulkDownload();
        for(int idx = 0; idx < info_list.length(); ++ idx) {
            JSONObject info = info_list.getJSONObject(idx);
            if(! info.has("name")) {
                String name = BulkDownload.convertPathToLocalName(info.getString("url"));
                info.put("name", name);
            }
        }

        // The result is whatever syncDownload returns, passed through unchanged.
        int ret = bulk_download.syncDownload(base_url, cache_path, info_list, listerner);
        return ret;
    }

    /**
     * query the file information from Booter by DyLoadBooterCtrlMrgProcessor.
     * @return null for invalid
     */
    private static Object queryFromBooter(int query_code) {
        return queryFromBooter(query_code, null);
    }

    /**
     * Every failure path records reason -16 under "AutoUpdater" before returning null.
     */
    private static Object queryFromBooter(int query_code, JSONObject params) {
        Object retval = null;
        ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
        if (ctrlmgr_processor == null) {
            FailedReason.setFailedReason("AutoUpdater", -16,
                    "SeldaNixDyLoadBooterCtrlMgr.getProcessor() return null.");
            return null;
        }

        // The caller's params object is used as the query object, so it also receives the booter's
        // answer.
        JSONObject result = params;
        if(result == null) {
            result = new JSONObject();
        }

        // Any nonzero return from postQuery counts as failure, whatever the result object holds.
        int ret = ctrlmgr_processor.postQuery(query_code, result);
        if (ret != 0) {
            FailedReason.setFailedReason("AutoUpdater", -16,
                    "DyLoadBooterCtrlMgrProcessor.postQuery() return nonzero. ret=" + ret + " result:" + result.toString());
            return null;
        }

        // A missing "retval" key also counts as failure, which is why callers treat null as
        // invalid.
        retval = result.opt("retval");
        if(retval == null) {
            FailedReason.setFailedReason("AutoUpdater", -16,
                    "DyLoadBooterCtrlMgrProcessor.postQuery() return value is null. result:" + result.toString());
            return null;
        }

        return retval;
    }
}
