/*
 * Downloads and verifies a new main APK as one concrete AutoUpdater. onCheckUpdate reads the
 * version info, compares version codes and then reports the app as latest, reuses a file that an
 * earlier run downloaded and verified, or moves the base class on to processing. onProcessUpdate
 * asks the bridge client to download into mCacheDir, then blocks on mDownloadWaitFlag until the
 * listener's onFinished or onFailed calls notifyDownloadEnd. It then checks the MD5 and saves the
 * version code. setBaseInfo must run before any check, because it fixes mCacheDir and
 * mNewApkLocalPath.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AUVersionInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;
import cn.seldanix.process_utils.CurrentAppVersion;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ApkUpdater: 自动更新主apk
 *
 */
public class ApkUpdater extends AutoUpdater {
    public static final String LOCAL_APKNAME = "SeldaNix_TV.apk";

    // mUpdateDownloadListener: 用于监听下载进度状态回调，用于通知UI更新
    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener
        = new SeldaNixTvBridgeClient.DownloadStatusListener() {
        @Override
        public void onProgressUpdate(double percent) {
            // Treats percent as a fraction and maps it onto 2..100. For example, 0.5 gives 52, and
            // 0.99 gives 101, which is clamped to 100.
            double percent_including_move = 2.0f + percent * 100.0f;
            if (percent_including_move > 100.0f)
                percent_including_move = 100.0f;
            Log.d(TAG, "SeldaNixTvBridgeClient.DownloadStatusListener progress=" + percent_including_move);
            refrashUpdateProgress(percent_including_move);
        }

        @Override
        public void onFinished() {
            // Reason 0 is what onProcessUpdate reads as a successful download.
            notifyDownloadEnd(0);
        }

        @Override
        public void onFailed(int failed_reason) {
            notifyDownloadEnd(failed_reason);
        }
    };

    // mSeldaNixTvBridgeClient: QTV Service Cleint对象，用于下载交互
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;
    // mVerInfoParser: 用于解析版本配置信息文件
    AUVersionInfoParser mVerInfoParser = null;

    // mDownloadSpeed: 下载最大速度限制, 默认为-1
    private int mDownloadSpeed = -1;
    // mResumFromBreakpoint: 是否支持断点续传
    private boolean mResumFromBreakpoint = true;

    // mDownloadWaitFlag: 用于下载异步通知的同步等待标识, 下载结束时置为-2
    private AtomicInteger mDownloadWaitFlag = null;
    // mDownloadRetry: 下载的重试次数
    private int mDownloadRetry = 0;
    // mDownloadFailedReason: 最终下载失败的原因，0表示成功下载
    private int mDownloadFailedReason = 0;
    // mNewApkLocalPath: 最终下载事下载到本地路径
    private String mNewApkLocalPath = null;

    // DOWNLOAD_RETRY_MAX: 下载重试的最大次数
    private static final int DOWNLOAD_RETRY_MAX = 10;


    public ApkUpdater() {
        // A flag of 0 means no waiter and no finished download. waitDownloadEnd raises it to a
        // positive value, and notifyDownloadEnd sets it to -2.
        mDownloadWaitFlag = new AtomicInteger(0);
    }

    public void setBaseInfo(Context context, boolean disable_upgrade, SeldaNixTvBridgeClient bridge_client) {
        super.setBaseInfo(context, disable_upgrade);
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/apk_update/";
        mSeldaNixTvBridgeClient = bridge_client;
        // Every download writes to this fixed file inside the apk_update cache folder, so
        // checkNewApkMd5 always checks this path.
        mNewApkLocalPath = mCacheDir + ApkUpdater.LOCAL_APKNAME;
    }

    public void resetDownloadInfo(int download_speed, boolean resume_from_breakpoint) {
        mDownloadSpeed = download_speed;
        mResumFromBreakpoint = resume_from_breakpoint;
        // With restart_only true, a download starts only while the flag is positive, that is,
        // while onProcessUpdate is blocked and no end has been notified. The new speed and resume
        // settings only affect downloads started after this call.
        startDownloadIfNeeded(true, false);
    }

    public String getNewApkLocalPath() {
        return mNewApkLocalPath;
    }

    public String getNewApkDownloadUrl() {
        // Valid only after onCheckUpdate has created mVerInfoParser.
        return mVerInfoParser.getPackageUrl();
    }

    public String getNewVersionDetails() {
        String newapk_details = null;
        // Returns null when the server request throws.
        try {
            newapk_details = GetUpdateInfo.getVersionDetail(mVerInfoParser.getPackageDescUrl());
        } catch (Exception e) {
            Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
        }

        return newapk_details;
    }

    @Override
    protected void onCheckUpdate(boolean force_update) {
        Log.d(TAG, "ApkUpdater.onCheckUpdate() " + force_update);
        mVerInfoParser = new AUVersionInfoParser(mContext);
        String info_url = AutoUpdateConfig.getInstance().getApkUpdateVersionInfoUrl();
        int ret = 0;
        try {
            // A nonzero return from the parser, or -12 when it throws, ends the run as Failed. In
            // the exception case the stack trace and URL are saved through FailedReason.
            ret = mVerInfoParser.parseVersionInfo(info_url);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = -12;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            FailedReason.setApkFailedReason(ret, sw.toString() + " VersionInfoUrl:" + info_url);
        }
        if (ret != 0) {
            updateFailedNotify(ret);
        } else {
            int curr_vercode = CurrentAppVersion.getLauncherVerCode(mContext);
            int new_vercode = Integer.parseInt(mVerInfoParser.getPackageVerCode());
            // force_update lets a server version that is equal or older still proceed to download.
            if (new_vercode <= curr_vercode && ! force_update) {
                noNeedUpdateNotify();
            } else {
                int saved_vercode = -1;
                String saved_vercode_str = DyLoadConstantsDup
                        .getSeldaNixCoreNewApkVerCode(mContext);
                if (saved_vercode_str != null)
                    saved_vercode = Integer.parseInt(saved_vercode_str);
                // Reuses the earlier download only if all three conditions hold. For example, with
                // current code 10, new code 12, saved code 12 and a matching MD5, the result is
                // ReadyAtPrevTime. The base class then skips processing, because the status is no
                // longer Checking or Processing.
                if (saved_vercode == new_vercode && saved_vercode > curr_vercode
                        && checkNewApkMd5()) {
                    readyAtPrevTimeNotify();
                } else {
                    // Moving the status to Processing is what makes checkToUpdate purge the cache
                    // and call onProcessUpdate.
                    refrashUpdateProgress(0.0f);
                }
            }
        }
    }

    @Override
    protected void onProcessUpdate() {
        refrashUpdateProgress(0.0f);
        // 1. 通知下载服务下载，并且等待下载结束
        int ret = startDownloadIfNeeded(false, true);
        if (ret != 0) {
            updateFailedNotify(mDownloadFailedReason);
        } else {
            // Returns once notifyDownloadEnd has run. After that, mDownloadFailedReason holds the
            // listener's result.
            waitDownloadEnd();
            Log.i(TAG, "new apk download end");
            if (mDownloadFailedReason != 0) {
                updateFailedNotify(mDownloadFailedReason);
            } else {
                // 2. md5校验下载的文件，并做一些准备工作
                boolean bret = checkNewApkMd5();
                if (bret == false) {
                    // An MD5 mismatch is reported as -1, together with the path and the actual
                    // file size. The bad file is then removed so it cannot be reused later.
                    ret = -1;
                    File newapk = new File(mNewApkLocalPath);
                    FailedReason.setApkFailedReason(ret, "path:" + mNewApkLocalPath
                            + ", size:" + newapk.length());
                    updateFailedNotify(ret);
                    // Download failed and delete
                    DiskIOUtils.deleteFileOrDir(mNewApkLocalPath);
                } else {
                    // Saves the version code so that a later onCheckUpdate can take the
                    // readyAtPrevTime path.
                    DyLoadConstantsDup.setSeldaNixCoreNewApkVerCode(mContext, mVerInfoParser.getPackageVerCode());
                }
            }
        }
    }

    /**
     * 等待下载结束通知; 若下载已结束(标识为-2)则不等待
     */
    private void waitDownloadEnd() {
        try {
            // Checking and waiting under the same monitor that notifyDownloadEnd uses stops an
            // early notify from being missed. If the end already came, the flag goes from -2 to -1
            // and no wait happens. Otherwise it goes from 0 to 1 and the thread waits.
            synchronized (mDownloadWaitFlag) {
                if (mDownloadWaitFlag.incrementAndGet() > 0) {
                    Log.w(TAG, "mDownloadWaitFlag.wait()");
                    mDownloadWaitFlag.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDownloadEnd(int failed_reason) {
        synchronized (mDownloadWaitFlag) {
            // The reason is set before the flag, under the monitor, so the woken waiter always
            // reads the final reason.
            mDownloadFailedReason = failed_reason;
            mDownloadWaitFlag.set(-2);
            mDownloadWaitFlag.notify();
            Log.w(TAG, "mDownloadWaitFlag.notify()");
        }
    }

    private int startDownloadIfNeeded(boolean restart_only, boolean reset_wait_flag) {
        synchronized (mDownloadWaitFlag) {
            if (reset_wait_flag)
                mDownloadWaitFlag.set(0);
            int flag = mDownloadWaitFlag.get();
            // A negative flag means the download already ended. A flag of 0 with restart_only
            // means no one is waiting yet, so there is nothing to restart.
            if (flag < 0 || (flag == 0 && restart_only))
                return 0;
            Log.i(TAG, "start to try to download=" + mVerInfoParser.getPackageUrl());
            // A nonzero retry count means a start attempt is still pending on a worker thread, so
            // no second download is started.
            if (mDownloadRetry != 0) {
                Log.w(TAG, "startOrDelayDownload() is processing or failed, ignore this time. retry: " + mDownloadRetry);
            } else {
                mDownloadFailedReason = 0;
                startOrDelayDownload();
            }
        }
        return 0;
    }

    private void startOrDelayDownload() {
        mDownloadRetry++;
        // The first 10 calls each try once, and a failed try sleeps 5 seconds before the next
        // call. The 11th call gives up with -14, which reaches notifyDownloadEnd through the
        // listener.
        if (mDownloadRetry > DOWNLOAD_RETRY_MAX) {
            Log.e(TAG, "failed to waiting connect to service, be retry max times.");
            int ret = -14;
            FailedReason.setApkFailedReason(ret, "failed to waiting connect to service, be retry max times. max=" + DOWNLOAD_RETRY_MAX);
            mDownloadRetry = 0;
            mUpdateDownloadListener.onFailed(ret);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    // The download can only start once the bridge proxy is loaded. Until then,
                    // this thread sleeps and calls startOrDelayDownload again, which starts a new
                    // thread.
                    if (mSeldaNixTvBridgeClient.getLoadedBridgeProxy() != null) {
                        Log.i(TAG, "download start. download=" + mVerInfoParser.getPackageUrl()
                                + " local_path=" + mCacheDir + " apkname=" + ApkUpdater.LOCAL_APKNAME);
                        Log.i(TAG, "download start. speed=" + mDownloadSpeed + " resume_from_breakpoint=" + mResumFromBreakpoint);
                        // The last argument is true only when resuming from a breakpoint is turned
                        // off.
                        mSeldaNixTvBridgeClient.downloadFile(mVerInfoParser.getPackageUrl(), ApkUpdater.LOCAL_APKNAME, mCacheDir,
                                mUpdateDownloadListener, mDownloadSpeed, 1, mResumFromBreakpoint == false);
                        mDownloadRetry = 0;
                    } else {
                        Log.w(TAG, "delay to download " + mVerInfoParser.getPackageUrl() + ", wait service connected, retry:" + mDownloadRetry);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) { }
                        startOrDelayDownload();
                    }
                }
            }).start();
        }
    }

    private boolean checkNewApkMd5() {
        boolean ret = false;
        try {
            // Any exception, such as a missing file, counts as a mismatch.
            ret = FileUtils.checkMD5Sum(mNewApkLocalPath, mVerInfoParser.getPackageMD5());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
