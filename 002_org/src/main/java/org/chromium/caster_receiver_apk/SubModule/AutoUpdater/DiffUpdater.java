/*
 * Runs a patch-based update of the core in two steps that override hooks of AutoUpdater.
 * onCheckUpdate fetches and parses release info from the configured URL, then either reports that
 * no update is needed or clears the silent flag and reports 0 percent. onProcessUpdate reuses the
 * parser built by that check, so the check must run first; with no parser, the resulting exception
 * is reported as code -12. The process step parses patch details, downloads patches, downloads and
 * checks the patch tool, patches, post-processes and finally stores the new version, stopping at
 * the first nonzero return code.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUPatcher;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUReleaseInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DiffUpdater extends AutoUpdater {

    /**
     * Built fresh on each onCheckUpdate and shared with the following onProcessUpdate; null until
     * the first check.
     */
    private DUReleaseInfoParser mRelInfoParser = null;

    @Override
    public void setBaseInfo(Context context, boolean disable_upgrade) {
        super.setBaseInfo(context, disable_upgrade);
        // Cache path ends with a slash and is handed to both the release-info parser and the
        // patcher, so both work in the same diff_update directory.
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/diff_update/";
    }

    @Override
    protected void onCheckUpdate(boolean force_update) {
        Log.e("AutoUpdater", "DiffUpdater.onCheckUpdate()");

        int ret;
        // fetch and parse related infos.
        mRelInfoParser = new DUReleaseInfoParser(mContext, mCacheDir);
        String info_url = AutoUpdateConfig.getInstance().getDiffUpdateRelatedInfoUrl();
        try {
            // Zero means success; any other value is passed unchanged to updateFailedNotify below.
            ret = mRelInfoParser.parseRelatedInfo(info_url);
        } catch (Exception ex) {
            ex.printStackTrace();
            // -12 is the code this class uses for any exception, in both steps.
            ret = -12;
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw, true));
            // The failure reason keeps the full stack trace plus the release-info URL, so the
            // failing source can be seen later.
            FailedReason.setDiffFailedReason(ret, sw.toString() + " ReleaseInfoUrl:" + info_url);
        }
        if (ret != 0) {
            updateFailedNotify(ret);
            return;
        }

        boolean latest_ver = mRelInfoParser.isLatestVersion();
        // An outdated version leaves the silent flag false and starts progress at 0; the actual
        // work is done later in onProcessUpdate.
        if (latest_ver) {
            noNeedUpdateNotify();
        } else {
            mRelInfoParser.setSilentUpdate(false);
            refrashUpdateProgress(0);
        }
    }

    @Override
    protected void onProcessUpdate() {
        Log.e("AutoUpdater", "DiffUpdater.onProcessUpdate()");
        int ret;
        try {
            // parse diff infos.
            ret = mRelInfoParser.parsePatchDetailInfos(true);
            // Every step below follows the same rule: a nonzero code is reported and the method
            // returns, so later steps never run on a failed earlier one.
            if (ret != 0) {
                updateFailedNotify(ret);
                return;
            }

            // do patches.
            DUPatcher patcher = new DUPatcher(mCacheDir, mRelInfoParser);
            Log.d("AutoUpdater", "do patches.");
            // Maps patcher phases onto one 0 to 100 scale: parsing sits at 10, downloading spans
            // 10 to 60, patching 60 to 80 and post-processing 80 to 100. Multiplying before
            // dividing keeps integer precision, e.g. downloading with current 3 of total 6 gives
            // 10 + 150 / 6 = 35, and patching 1 of 4 gives 60 + 20 / 4 = 65.
            DUPatcher.DoPatchListener listener = new DUPatcher.DoPatchListener() {
                @Override
                public void onProgressChanged(DUPatcher.DoPatchStatus status, long current, long total) {
                    long precent = 0;
                    switch (status) {
                    case STATUS_ParsingDetailsInfos:
                        precent = 10;
                        refrashUpdateProgress(precent);
                        break;
                    case STATUS_DownloadingPatches:
                        precent = 10 + 10 * current * 5 / total;
                        refrashUpdateProgress(precent);
                        break;
                    case STATUS_Patching:
                        precent = 60 + 10 * current * 2 / total;
                        refrashUpdateProgress(precent);
                        break;
                    case STATUS_Postprocessing:
                        precent = 80 + 10 * current * 2 / total;
                        refrashUpdateProgress(precent);
                        break;
                    default:
                        Log.e("AutoUpdater", "DiffUpdater.onProcessUpdate() Unexpected status:"
                                        + status.toString());
                        break;
                    };
                }
            };
            patcher.registerListener(listener);
            // Patch files are downloaded first, then the patch tool is fetched and checked, and
            // only then are patches applied.
            ret = patcher.downloadAllPatchFiles();
            if (ret != 0) {
                Log.e("AutoUpdater", "failed to download patch files.");
                updateFailedNotify(ret);
                return;
            }

            Log.d("AutoUpdater", "downloading patch application(bspatch).");
            ret = patcher.downloadAndCheckPatchApp();
            if (ret != 0) {
                Log.e("AutoUpdater", "failed to download patch app.");
                updateFailedNotify(ret);
                return;
            }

            ret = patcher.patchAll();
            if (ret != 0) {
                Log.e("AutoUpdater", "failed to do patch.");
                updateFailedNotify(ret);
                return;
            }

            // do postprocessing of patching.
            patcher.postprocessing();

            // save latest information
            Log.d("AutoUpdater", "saving latest info.");

            String latest_ver = mRelInfoParser.getLatestVersion();
            // The new version is saved only after every earlier step succeeded, because each
            // failure returns before reaching here.
            DyLoadConstantsDup.setSeldaNixCoreNewDiffVersion(mContext, latest_ver);
        } catch (Exception ex) {
            Log.e("AutoUpdater", "failed to do diffupdate, exception exists.");
            ret = -12;
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw, true));
            // Unlike the check step, this failure reason carries only the stack trace, without a
            // URL.
            FailedReason.setDiffFailedReason(ret, sw.toString());
            updateFailedNotify(ret);
        }
    }
}
