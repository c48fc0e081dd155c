/*
 * Runs an update check on two updaters together, a full package updater and a diff updater, and
 * turns their combined result into toasts, dialogs, a usage log entry and, when the user agrees,
 * an install or a restart. StartCheckUpdate sets up both updaters and starts their asynchronous
 * checks, giving each its own UpdateListener. Each listener marks itself ended when it sees a
 * terminal status, and postProcessing acts only once both have ended. Manual checks show a
 * progress dialog and user feedback. Automatic checks stay quiet except for an install prompt
 * shown at most once a day. All UI work is posted to the main looper because listener callbacks
 * and the install thread may run off it.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.process_utils.SystemInfo;

import com.android.live.R;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateTv {

    private static final String TAG = "AutoUpdateTv";
    private TvMainActivity mTvMainActivity = null ;
    private Context mContext = null ;
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;
    private ProgressDialog mProgressBar = null ;
    private Dialog mUpdateDoneDialog = null ;
    /**
     * Set on each check. It gates most toasts, the progress dialog and the restart dialog, and it
     * picks the manual or automatic branch in postProcessing.
     */
    private boolean mIsManualUpdate = false ;
    /**
     * Becomes true once the user sends the download to the background. Later progress refreshes
     * then hide the dialog instead of showing it.
     */
    private boolean mUpdateInBackground = false ;
    private ApkUpdater mApkUpdater = null ;
    private DiffUpdater mDiffUpdater = null ;
    private UpdateListener mApkUpdateListener = null ;
    private UpdateListener mDiffUpdateListener = null ;
    /**
     * Counts retries after a checksum failure for the life of this object. Nothing here resets it,
     * so only the first such failure triggers a retry.
     */
    private int mApkUpdateRetry = 0 ;

    /**
     * resetDownloadInfo treats -1 as no speed cap. The 100 below is the KB/s cap used for
     * automatic and backgrounded downloads.
     */
    private static final int DOWNLOAD_SPEED_NOLIMITED = -1;
    private static final int DOWNLOAD_SPEED_100KBPS = 100;

    public AutoUpdateTv(TvMainActivity activity, SeldaNixTvBridgeClient bridge_client) {
        mTvMainActivity = activity ;
        // Toasts and dialogs are built on the activity returned here, not on the TvMainActivity
        // object itself.
        mContext = mTvMainActivity.getActualActivity() ;
        mSeldaNixTvBridgeClient = bridge_client ;
    }

    /**
     * When new_download is true, deletes any previously downloaded package so the next check has
     * to fetch it again. It does not start a check itself.
     */
    public void StartCheckUpdateForTest(boolean force_update, boolean is_manual,boolean new_download) {

        if(new_download) {
            ApkUpdater apk_updater = AutoUpdater.getInstance(ApkUpdater.class);
            String newapk_path = apk_updater.getNewApkLocalPath();
            DiskIOUtils.deleteFileOrDir(newapk_path);
        }
    }

    /**
     * Exposed to page script. force_update is passed to both updaters' checkToUpdateAsync, and
     * is_manual decides how visible the check is.
     */
    @JavascriptInterface
    public void StartCheckUpdate(boolean force_update, boolean is_manual) {
        mIsManualUpdate = is_manual;

        // 开始检查新版本
        showToast(R.string.AutoUpdateTv_StartToCheckUpdate, Toast.LENGTH_SHORT) ;

        // 无网络连接
        if(!isNetworkAvailable(mContext)) {
            showToast(R.string.AutoUpdateTv_NetIssue, Toast.LENGTH_SHORT) ;
            // Returns before any updater is touched, so no listener ends and postProcessing never
            // runs for this attempt.
            return ;
        }

        createProgressBar() ;
        // Listeners take this same lock when they finish. Holding it here means a fast-finishing
        // package check cannot reach postProcessing until the diff updater and its listener are
        // set up.
        synchronized (AutoUpdater.UpdateListener.class) {
            ContentViewProxy content_view_proxy = mTvMainActivity.quickGet(ContentViewProxy.class);
            AutoUpdateConfig.getInstance().initial(mContext, content_view_proxy);

            mApkUpdater = AutoUpdater.getInstance(ApkUpdater.class);
            mApkUpdater.setBaseInfo(mContext, false, mSeldaNixTvBridgeClient);

            // 手动请求时，不限制下载速度；自动请求时，限制下载速度为100KB
            int downlaod_speed_kbps = mIsManualUpdate ? DOWNLOAD_SPEED_NOLIMITED : DOWNLOAD_SPEED_100KBPS ;
            // Download settings are reset on every check, so a cap set earlier by the background
            // button is replaced by the value chosen here.
            mApkUpdater.resetDownloadInfo(downlaod_speed_kbps, true);

            // Listeners are created once and reused. initial clears the ended flag, so a true
            // value left from the last run cannot let postProcessing fire early.
            if (mApkUpdateListener == null) {
                mApkUpdateListener = new UpdateListener(mApkUpdater.getClass().getSimpleName());
            }
            mApkUpdateListener.initial();
            mApkUpdater.checkToUpdateAsync(force_update, mApkUpdateListener);

            mDiffUpdater = AutoUpdater.getInstance(DiffUpdater.class);
            // The diff updater receives the disable flag from the release config instead of the
            // bridge client.
            mDiffUpdater.setBaseInfo(mContext, ReleaseTvConfig.getConfig(mContext).mDisableDiffUpgrade);

            if (mDiffUpdateListener == null) {
                mDiffUpdateListener = new UpdateListener(mDiffUpdater.getClass().getSimpleName());
            }
            mDiffUpdateListener.initial();
            mDiffUpdater.checkToUpdateAsync(force_update, mDiffUpdateListener);
        } // end synchronized
    }

    /**
     * Reports one updater's progress and completion. The tag is the updater class's simple name
     * and appears only in log lines.
     */
    private class UpdateListener implements AutoUpdater.UpdateListener {

        private String updater_tag_ = null ;
        private boolean update_end_ = false ;

        public UpdateListener(String tag) {
            updater_tag_ = tag ;
        }

        public void initial() {
            update_end_ = false ;
        }

        public boolean isUpdateEnd() {
            return update_end_ ;
        }

        @Override
        public void onStatusChanged(AutoUpdater.UpdateStatus status) {
            Log.d(TAG, "AutoUpdateTv.mUpdateListener.onStatusChanged() "+ updater_tag_ + " " + status.toString());

            switch (status) {
                case STATUS_Processing:
                    // Averages the two updaters' progress. For example, 80 and 40 give 60. If the
                    // diff updater is not yet assigned, its share counts as 0, so a package
                    // progress of 80 shows as 40.
                    double total_progress = (mApkUpdater.getUpdateProgress()+(mDiffUpdater != null ? mDiffUpdater.getUpdateProgress() : 0))/2.0 ;
                    refrashProgressBar(total_progress);
                    break;

                // These four statuses end a check. onFinished and onFailed only log, so completion
                // is driven from here.
                case STATUS_ReadyAtPrevTime:
                case STATUS_ReadyForUpdate:
                case STATUS_Latest:
                case STATUS_Failed:
                    // The flag is set and both flags are tested under one lock. Only the later of
                    // the two listeners to end finds both true and gets past the guard in
                    // postProcessing.
                    synchronized (AutoUpdater.UpdateListener.class) {
                        update_end_ = true ;
                        postProcessing();
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onProgressUpdated(double progress) {
            Log.d(TAG, "AutoUpdateTv.mUpdateListener.onProgressUpdated() "+ updater_tag_ + " " + progress);
            double total_progress = (mApkUpdater.getUpdateProgress()+(mDiffUpdater != null ? mDiffUpdater.getUpdateProgress() : 0))/2.0 ;
            refrashProgressBar(total_progress);
        }

        @Override
        public void onFinished(AutoUpdater.UpdateStatus status) {
            Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFinished() "+ updater_tag_ + " " + status.toString());
        }

        @Override
        public void onFailed(int failed_reason) {
            Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFailed() "+ updater_tag_ + " " + failed_reason);
        }

    }

    /**
     * Does nothing until both listeners have ended. It then logs any non-latest outcome and hands
     * the result to the manual or automatic handling.
     */
    private void postProcessing() {
        if (!mApkUpdateListener.isUpdateEnd() || !mDiffUpdateListener.isUpdateEnd()) {
            return ;
        }

        AutoUpdater.UpdateStatus apk_status = mApkUpdater.getUpdateStatus();
        AutoUpdater.UpdateStatus diff_status = mDiffUpdater.getUpdateStatus();

        // Packs both reasons into one number: the package reason times 100 plus the diff reason.
        // For example, a package reason 3 and a diff reason 2 give 302. If only the diff updater
        // failed with reason 2, the result is 2.
        int failed_reason = 0;
        if (apk_status == AutoUpdater.UpdateStatus.STATUS_Failed){
            failed_reason += mApkUpdater.getUpdateFailedReason()*100;
        }
        if (diff_status == AutoUpdater.UpdateStatus.STATUS_Failed){
            failed_reason += mDiffUpdater.getUpdateFailedReason();
        }

        // Any outcome other than both latest, including a successful download, is logged as JSON
        // with each updater's status and reason.
        if (apk_status != AutoUpdater.UpdateStatus.STATUS_Latest ||
                diff_status != AutoUpdater.UpdateStatus.STATUS_Latest ) {
            JSONObject message = new JSONObject();
            try {
                message.put("IsManualUpdate", mIsManualUpdate);
                message.put("FailedReason", failed_reason);
                message.put("FailedDetails", FailedReason.getUpdateFailedDetails());

                JSONObject apknode = new JSONObject();
                apknode.put("UpdateStatus", apk_status);
                apknode.put("FailedReason", mApkUpdater.getUpdateFailedReason());
                message.put("ApkUpdater", apknode);

                JSONObject diffnode = new JSONObject();
                diffnode.put("UpdateStatus", diff_status);
                diffnode.put("FailedReason", mDiffUpdater.getUpdateFailedReason());
                message.put("DiffUpdater", diffnode);
            } catch (JSONException e) {}

            String failed_reason_str = message.toString();
            UserLog.packUserLogMessage(UserLog.USER_ACTION_AUTOUPDATE_ERROR,0,"","",failed_reason_str,true);
            Log.w(TAG, "AutoUpdateTv.postProcessing() FailedReason = " + failed_reason_str);
        }

        if (!mIsManualUpdate) { // 自动更新
            postProcessNotManualUpdate(apk_status);
        } else { // 手动更新
            // Manual results always close the progress dialog first.
            removeProgressBar() ;
            // A nonzero combined reason wins over any ready status, so a failed diff check
            // suppresses the install prompt for a ready package.
            if (failed_reason != 0) {
                String message = mContext.getResources().getString(R.string.AutoUpdateTv_DownloadFailed) ;
                String errcode = mContext.getResources().getString(R.string.AutoUpdateTv_ErrorCode) + failed_reason ;
                showToast(message + ", " + errcode, Toast.LENGTH_LONG, false);
            }else if(apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime
                    || apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate){
                showInstallDialog(false);
            }else if(diff_status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate){
                // Reached only when the package is not ready. A diff that is ready for update is
                // offered with a restart instead of an install.
                showRestartDialog();
            }else if(apk_status == AutoUpdater.UpdateStatus.STATUS_Latest
                    && diff_status == AutoUpdater.UpdateStatus.STATUS_Latest){
                showToast(R.string.AutoUpdateTv_NoNeedUpdate, Toast.LENGTH_SHORT) ;
            }else{
                // Reached, for example, when the package is latest and the diff is ready from a
                // previous run.
                Log.e(TAG, "Update result is unprocessed status:"+apk_status.toString()
                    + "/"+ diff_status.toString()) ;
            }
        }
    }

    /**
     * Automatic checks prompt only for a package already downloaded on an earlier run. The prompt
     * is shown at most once per day, based on the stored yyyyMMdd prompt date.
     */
    private void postProcessNotManualUpdate(AutoUpdater.UpdateStatus apk_status){

        if (apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime) {
            // Today's date as a yyyyMMdd string. The same string is stored after prompting and
            // compared as an integer on the next check.
            String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            String prompttime_str = DyLoadConstantsDup.getSeldaNixCoreNewApkPromptTime(mContext);
            // With no stored date, the prompt is always shown.
            if (prompttime_str != null) {
                int currtime = Integer.parseInt(date);
                int prompttime = Integer.parseInt(prompttime_str);
                if (currtime == prompttime && (currtime>20150101)) // 今天已经提示过, 不再提示
                    return;
            }
            // Forced, because in an automatic check showInstallDialog would otherwise stay silent.
            showInstallDialog(true);
            DyLoadConstantsDup.setSeldaNixCoreNewApkPromptTime(mContext, date);
        }
        else if (apk_status == AutoUpdater.UpdateStatus.STATUS_Failed
                && mApkUpdater.getUpdateFailedReason() == -1
                && mApkUpdateRetry++ < 1 ) // MD5校验不一致，可能下载文件有错误，重试一次
        {
            // The post-increment compares the old count. The first failure sees 0 and retries;
            // later failures see 1 or more and fall through.
            Log.e(TAG, "New Apk MD5 check failed, retry.");
            // Re-arming the package listener lets its next terminal status run postProcessing
            // again. The diff listener stays marked as ended from this round.
            mApkUpdateListener.initial();
            mApkUpdater.recheckToUpdateAsync(mApkUpdateListener);
        }
    }

    private void showToast(int res_str_id, int duration) {
        showToast(res_str_id, duration, false) ;
    }

    /**
     * Drops the message silently unless the check is manual or the caller forces it.
     */
    private void showToast(int res_str_id, int duration, boolean force_show) {
        if(mIsManualUpdate || force_show) {
            String message = mContext.getResources().getString(res_str_id);
            showToast(message, duration, force_show);
        }
    }

    private void showToast(final String message, final int duration, boolean force_show) {
        if(mIsManualUpdate || force_show) {
            // Posted to the main looper because this can be called from listener callbacks and
            // from the install thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, message, duration).show();
                }
            });
        }
    }

    /**
     * Shows the new version details with update-now and later buttons. Automatic checks reach it
     * only through the forced call.
     */
    private void showInstallDialog(boolean force_show) {
        if (mIsManualUpdate || force_show) {
            String title = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateTitle) ;
            String newversion_details = mApkUpdater.getNewVersionDetails();

            DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The install runs on a new thread, so the click returns at once and the
                    // dialog closes.
                    installNewApkAsync() ;
                    dialog.dismiss();
                }
            };

            createPromptDialog(title,
                    newversion_details,
                    mContext.getResources().getString(R.string.AutoUpdateTv_UpdateNow),
                    mContext.getResources().getString(R.string.AutoUpdateTv_UpdateLater),
                    pos_listener, true);
        }
    }

    /**
     * Offered only for manual checks. Accepting schedules a relaunch of the app and then closes
     * the current activity.
     */
    private void showRestartDialog() {
        if (mIsManualUpdate) {
            DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Context appctx = mContext.getApplicationContext();
                    Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
                    // Request code 0, with the flags copied from the launch intent.
                    PendingIntent intent = PendingIntent.getActivity(appctx, 0, launcher_intent, launcher_intent.getFlags());
                    AlarmManager manager = (AlarmManager) appctx.getSystemService(Context.ALARM_SERVICE);
                    // A wall-clock alarm three seconds (3 * 1000 ms) ahead starts the launch
                    // intent after prepareToExit has let the activity close.
                    manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 1000, intent);

                    mTvMainActivity.prepareToExit();
                }
            };

            createPromptDialog(null,
                    mContext.getResources().getString(R.string.AutoUpdateTv_DiffUpdateDoneMessage),
                    mContext.getResources().getString(R.string.AutoUpdateTv_Restart),
                    mContext.getResources().getString(R.string.AutoUpdateTv_DoItLater),
                    pos_listener, false);
        }
    }

    /**
     * Manual checks only. The dialog is built once on the main thread and reshown on each new
     * check.
     */
    private void createProgressBar() {
        if(mIsManualUpdate) {
            // 创建更新提示条
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (mProgressBar == null) {
                        // 点击后台下载
                        DialogInterface.OnClickListener background_listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mUpdateInBackground = true;
                                try {
                                    mProgressBar.hide();
                                } catch (Exception e) {
                                }
                                // Keeps the download running but lowers it to the 100 KB/s cap
                                // used for automatic checks.
                                mApkUpdater.resetDownloadInfo(DOWNLOAD_SPEED_100KBPS, true);
                            }
                        };
                        mProgressBar = newProgressBar(background_listener) ;
                    }

                    // Cleared on every show, so a new manual check displays progress even if the
                    // last one was sent to the background.
                    mUpdateInBackground = false;
                    mProgressBar.show();
                }
            });
        }
    }

    private void refrashProgressBar(final double progress) {
        if(mIsManualUpdate) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (mProgressBar != null) {
                        // The fractional progress is truncated, so 59.9 shows as 59.
                        mProgressBar.setProgress((int) progress);
                        if (!mUpdateInBackground) {
                            mProgressBar.show();
                        } else {
                            mProgressBar.hide();
                        }
                    }
                }
            });
        }
    }

    /**
     * Not gated by the manual flag. Setting the field to null makes the next manual check build a
     * fresh dialog.
     */
    private void removeProgressBar() {
        // 去掉更新提示条
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.hide();
                    mProgressBar.cancel();
                    mProgressBar = null;
                }
            }
        });
    }

    /**
     * Back and outside touches are disabled, so during a download the dialog can only be left
     * through the background button.
     */
    private ProgressDialog newProgressBar(DialogInterface.OnClickListener click_listener){
        ProgressDialog prog_bar = new ProgressDialog(mContext);
        prog_bar.setMessage(mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadProgress));
        prog_bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prog_bar.setCancelable(false);
        prog_bar.setButton(ProgressDialog.BUTTON_NEGATIVE,
                mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadInBackground), click_listener) ;
        prog_bar.setCanceledOnTouchOutside(false);

        return prog_bar ;
    }

    /**
     * Keeps at most one prompt in mUpdateDoneDialog by dismissing the previous one first.
     * install_or_restart chooses the update-style dialog or the plain one.
     */
    private void createPromptDialog(final String title, final String content,
                                    final String pos_text, final String neg_text,
                                    final DialogInterface.OnClickListener pos_listener, final boolean install_or_restart) {
        final DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        Handler handler = new Handler(Looper.getMainLooper()) ;
        handler.post(new Runnable() {
            public void run() {
                if (mUpdateDoneDialog != null) {
                    mUpdateDoneDialog.dismiss();
                }

                if(install_or_restart) {
                    mUpdateDoneDialog = CustomDialog.CreateUpdateDialog(mContext, title, content,
                            pos_text, neg_text, pos_listener, neg_listener);
                } else {
                    mUpdateDoneDialog = CustomDialog.CreateDialog(mContext, title, content,
                            pos_text, neg_text, pos_listener, neg_listener);
                }
                mUpdateDoneDialog.show();

                // Casts to CustomDialog to reach its positive button and give that button the
                // initial focus.
                Button positive_btn = ((CustomDialog)mUpdateDoneDialog).getButton(DialogInterface.BUTTON_POSITIVE) ;
                positive_btn.requestFocus();
            }
        });
    }

    /**
     * Any exception while querying connectivity is treated as no network.
     */
    private boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if( (netWorkInfo != null) &&netWorkInfo.isAvailable()) {
                isNetworkAvailable = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return isNetworkAvailable;
    }

    /**
     * Moves the install off the calling thread, because the install path starts shell and package
     * operations.
     */
    private void installNewApkAsync(){

        new Thread(new Runnable(){
            @Override
            public void run() {
                installNewApk();
            }

        }).start();
    }

    private void installNewApk(){

        String local_path = mApkUpdater.getNewApkLocalPath() ;
        String download_url = mApkUpdater.getNewApkDownloadUrl() ;
        // ownerOnly is false, which makes the downloaded file readable by every user, so a
        // separate installing process can open it.
        new File(local_path).setReadable(true, false);

        Log.i(TAG, "installNewApk(): apkFullPath = " + local_path);

        // On devices whose name contains this vendor substring, tries to start adb if it is off.
        // The result is only logged and does not stop the install.
        if(SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") && !ShellUtils.isAdbEnabled()) {
            boolean ret = ShellUtils.startAdbService();
            if(ret) {
                Log.i(TAG, "installNewApk: start adbd successful!");
            }
            else {
                Log.i(TAG, "installNewApk: start adbd failed!");
            }
        }

        // Falls back to a fixed file name when the app name cannot be read from the package.
        String app_name = PackageUtils.getAppNameFromApk(mContext, local_path);
        if (app_name == null)
            app_name = "SeldaNix_TV.apk";
        // Install context for the usage log. A JSON error only loses fields; it does not stop the
        // install.
        JSONObject log_info = new JSONObject();
        try {
            log_info.put("SystemApp", PackageUtils.isSystemApplication(mContext.getApplicationContext()));
            log_info.put("AdbEnabled", ShellUtils.isAdbEnabled());
            log_info.put("AdbOnline", ShellUtils.isAdbOnline());
            log_info.put("URL", download_url);
            log_info.put("name", app_name);
        }catch (JSONException e)
        {
            Log.e(TAG, "installNewApk JSON error");
        }

        //自动安装APK
        //try to use installation api
        if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") &&
                ((PackageUtils.isSystemApplication(mContext.getApplicationContext())) ||
                        (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline()))) {
            // Silent install is tried only on that vendor's devices, and only when the app is a
            // system app or adb is both enabled and online.
            showToast(R.string.AutoUpdateTv_Start_Silent_Install, Toast.LENGTH_LONG, true);
            UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL,0,"before",log_info.toString(),"",true);
            int retCode = PackageUtils.installSilent(mContext.getApplicationContext(), local_path);

            // Return code 1 counts as success. Any other code is logged as a failure and falls
            // back to the normal installer.
            if (retCode == 1) {
                Log.i(TAG, "installDownloadApk(): auto close the activity");
            } else {
                UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL,0,"fail",log_info.toString(),"",true);
                Log.e(TAG, "installDownloadApk(): installSilent failed! retCode: " + retCode);
                PackageUtils.installNormal(mContext.getApplicationContext(), local_path);
            }
        } else {
            // The same fail entry is logged when silent install is not attempted at all.
            UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL,0,"fail",log_info.toString(),"",true);
            PackageUtils.installNormal(mContext.getApplicationContext(), local_path);
        }
    }
}
