/*
 * Runs a check-then-process state machine for one updatable component and reports each step to an
 * UpdateListener. checkToUpdate moves the status from Idle to Checking and calls the subclass's
 * onCheckUpdate. If the status is still Checking or Processing afterwards, it purges mCacheDir,
 * sets Processing and calls onProcessUpdate, then finishes with ReadyForUpdate at progress 100
 * unless the subclass changed the status. Subclasses steer the run through refrashUpdateProgress,
 * readyAtPrevTimeNotify, noNeedUpdateNotify and updateFailedNotify. getInstance creates one object
 * per subclass, and recheckToUpdateAsync returns a finished instance to Idle so it can run again.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * AutoUpdater: 自动更新各组件抽象基类
 *
 */
public abstract class AutoUpdater {
    protected static final String TAG = "AutoUpdater";
    // mInstanceMap: 单态互斥实例
    private static HashMap<Class<?>, Object> mInstanceMap = new HashMap<Class<?>, Object>();

    protected Context mContext = null;
    // mCacheDir: 单用于下载的临时缓存目录名称
    protected String mCacheDir = null;
    // mDisableUpgrade: 升级是否禁用
    private boolean mDisableUpgrade = false;

    // mUpdateStatus: 用于状态状态机
    private UpdateStatus mUpdateStatus = UpdateStatus.STATUS_Idle;
    // mUpdateProgress: 用于状态更新进度通知
    private double mUpdateProgress = 0.0f;
    // mFailedReason: 用于失败状态通知
    private int mFailedReason = 0;
    // mForceCheckUpdate: 是否强制检查更新
    private boolean mForceCheckUpdate = false;
    // mUpdateListener: 用于更新状态回调通知
    private UpdateListener mUpdateListener = null;

    public static <T> T getInstance(Class<T> instance_class) {
        @SuppressWarnings("unchecked")
        T instance = (T) mInstanceMap.get(instance_class);
        if (instance == null) {
            synchronized (AutoUpdater.class) {
                // Only AutoUpdater subclasses are created, through their no-arg constructor. Other
                // classes, or a constructor that throws, give null.
                if (instance == null && AutoUpdater.class.isAssignableFrom(instance_class)) {
                    try {
                        instance = instance_class.newInstance();
                        mInstanceMap.put(instance_class, instance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    public void setBaseInfo(Context context, boolean disable_upgrade) {
        mContext = context;
        mDisableUpgrade = disable_upgrade;
    }

    public void checkToUpdateAsync(final boolean force_update, final UpdateListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The whole check and process flow runs on this background-priority thread and may
                // block there for the download.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                checkToUpdate(force_update, listener);
            }
        }).start();
    }

    public boolean recheckToUpdateAsync(final UpdateListener listener) {
        // Returns false and changes nothing while a run is active. Otherwise it resets the state
        // and starts again with the last force flag.
        if (mUpdateStatus == UpdateStatus.STATUS_Checking
                || mUpdateStatus == UpdateStatus.STATUS_Processing) {
            return false;
        }
        mUpdateStatus = UpdateStatus.STATUS_Idle;
        mUpdateProgress = 0.0f;
        mFailedReason = 0;
        mUpdateListener = null;
        checkToUpdateAsync(mForceCheckUpdate, listener);
        return true;
    }

    // checkToUpdate: 组件检查更新流程
    // 1. 处理更新状态Idle/Checking，防止多次触发更新等待
    // 2. 基类完成Checking/Processing流程
    // 3. 调(AutoUpdater的派生类)onCheckUpdate函数来检查更新是否存在，需要覆盖自已实现
    // 4. 调(AutoUpdater的派生类)onProcessUpdate函数来处理更新流程，需要覆盖自已实现
    private void checkToUpdate(boolean force_update, UpdateListener listener) {
        // The listener is stored before the status check, so a caller that is turned away still
        // gets the current status through forceNotifyStatus.
        mUpdateListener = listener;
        mForceCheckUpdate = force_update;
        // 1. 处理更新状态Idle/Checking，防止多次触发更新
        synchronized (UpdateStatus.class) {
            // Any status other than Idle turns the call away, including finished ones such as
            // Latest or Failed. Only recheckToUpdateAsync resets it.
            if (mUpdateStatus != UpdateStatus.STATUS_Idle) {
                forceNotifyStatus();
                return ;
            }
            changeAndNotifyStatus(UpdateStatus.STATUS_Checking);
        }
        // 2. 基类完成Checking流程
        if (AutoUpdateBaseInfo.getMarketCode(mContext) == DyLoadConstantsDup.MarketCodeForDebug) {
            // Builds marked with the debug market code, and disabled markets, finish as Latest
            // without asking the subclass.
            Log.w(TAG, "Current version is for debug, will be not check new version for " + this.getClass().getSimpleName());
            noNeedUpdateNotify();
        } else if (mDisableUpgrade) {
            Log.w(TAG, "Current market is disable " + this.getClass().getSimpleName());
            noNeedUpdateNotify();
        } else {
            // 3. 调(AutoUpdater的派生类)onCheckUpdate，派生类自已调用refrashUpdateProgress来刷新进度
            onCheckUpdate(mForceCheckUpdate);
            // A subclass ends the run early by setting a finished status, such as Latest,
            // ReadyAtPrevTime or Failed, inside onCheckUpdate.
            if (mUpdateStatus == UpdateStatus.STATUS_Checking
             || mUpdateStatus == UpdateStatus.STATUS_Processing) {
                // 4. 基类完成Processing流程
                int ret = purgeCacheDir();
                // A failure to remove or recreate the cache folder ends the run with -10 or -11
                // before any download.
                if (ret != 0) {
                    updateFailedNotify(ret);
                } else {
                    changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
                    // 5. 调(AutoUpdater的派生类)onProcessUpdate，派生类自已调用
                    // refrashUpdateProgress来刷新进度
                    onProcessUpdate();
                    // If onProcessUpdate reported a failure, the status is now Failed and
                    // ReadyForUpdate is not set.
                    if (mUpdateStatus == UpdateStatus.STATUS_Processing) {
                        refrashUpdateProgress(100.0f);
                        changeAndNotifyStatus(UpdateStatus.STATUS_ReadyForUpdate);
                    }
                }
            }
        }
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    public double getUpdateProgress() {
        return mUpdateProgress;
    }

    public int getUpdateFailedReason() {
        return mFailedReason;
    }

    protected void refrashUpdateProgress(double progress) {
        mUpdateProgress = progress;
        // Always forces the status to Processing. A subclass calls this with 0 in onCheckUpdate to
        // ask for the processing step.
        changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
        if (mUpdateListener != null)
            mUpdateListener.onProgressUpdated(mUpdateProgress);
    }

    protected void readyAtPrevTimeNotify() {
        mUpdateProgress = 100.0f;
        changeAndNotifyStatus(UpdateStatus.STATUS_ReadyAtPrevTime);
    }

    protected void noNeedUpdateNotify() {
        mUpdateProgress = 100.0f;
        changeAndNotifyStatus(UpdateStatus.STATUS_Latest);
    }

    protected void updateFailedNotify(int failed_reason) {
        mFailedReason = failed_reason;
        mUpdateProgress = 100.0f;
        changeAndNotifyStatus(UpdateStatus.STATUS_Failed);
    }

    protected abstract void onCheckUpdate(boolean force_update);

    protected abstract void onProcessUpdate();

    /** meth: removal the cache dir, and recreate it.
     * @return ret: 0 OK or errno
     */
    protected int purgeCacheDir() {
        // Returns 0 on success or -10 when the old folder remains. When the folder cannot be
        // recreated, it returns -10, or -11 if an exception was thrown.
        Log.d(TAG, "purge cache folder: " + mCacheDir);
        int ret = removeCacheDir();
        if (ret == 0) {
            ret = createCacheDir();
            ret = ret != 0 ? ret : 0;
        }
        return ret;
    }

    @SuppressLint("NewApi")
    private int createCacheDir() {
        int ret = 0;
        try {
            boolean bret = DiskIOUtils.createDir(mCacheDir);
            if (bret == false) {
                Log.e(TAG, "can't make dir " + mCacheDir);
                ret = -10;
                FailedReason.setFailedReason(TAG, ret, "create dir failed. path:" +
                                mCacheDir +
                                " diskfree:" + DiskIOUtils.getFreeSpace(Environment.getDataDirectory().getPath()));
            } else {
                // 0755 is an octal literal, giving the owner read, write and execute and everyone
                // else read and execute.
                DiskIOUtils.chmod(mCacheDir, 0755);
            }
        } catch (Exception e) {
            Log.e(TAG, "can't make dir or chmod" + mCacheDir);
            ret = -11;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            FailedReason.setFailedReason(TAG, ret, sw.toString());
        }
        return ret;
    }

    private int removeCacheDir() {
        int ret = 0;
        DiskIOUtils.deleteFileOrDir(mCacheDir);
        // The delete result is not trusted on its own. The folder is treated as removed only if it
        // no longer exists.
        if (DiskIOUtils.isFileExist(mCacheDir)) {
            Log.e(TAG, "can't remove dir " + mCacheDir);
            ret = -10;
            FailedReason.setFailedReason(TAG, ret, "remove dir failed. path:" + mCacheDir);
        }
        return ret;
    }

    private void changeAndNotifyStatus(UpdateStatus status) {
        // Listeners only hear about real changes, so repeated progress updates fire
        // onProgressUpdated each time but onStatusChanged only once.
        if (mUpdateStatus != status) {
            mUpdateStatus = status;
            forceNotifyStatus();
        }
    }

    private void forceNotifyStatus() {
        if (mUpdateListener != null) {
            // onStatusChanged always comes first. Then the three success states also fire
            // onFinished, and Failed also fires onFailed with mFailedReason.
            mUpdateListener.onStatusChanged(mUpdateStatus);
            switch (mUpdateStatus) {
                case STATUS_ReadyAtPrevTime:
                case STATUS_ReadyForUpdate:
                case STATUS_Latest:
                    mUpdateListener.onFinished(mUpdateStatus);
                    break;
                case STATUS_Failed:
                    mUpdateListener.onFailed(mFailedReason);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Idle, Checking and Processing mark a run that has not finished. The other four are end
     * states, which stay until recheckToUpdateAsync resets the status to Idle.
     */
    public enum UpdateStatus {
        STATUS_Idle,
        STATUS_Checking,
        STATUS_Processing,
        STATUS_ReadyAtPrevTime,
        STATUS_ReadyForUpdate,
        STATUS_Latest,
        STATUS_Failed,
    }

    /**
     * All callbacks run on the update's worker thread or the download callback thread, not on the
     * caller's thread.
     */
    public interface UpdateListener {
        public void onProgressUpdated(double progress);

        public void onStatusChanged(UpdateStatus status);

        public void onFinished(UpdateStatus status);

        public void onFailed(int failed_reason);
    }
}
