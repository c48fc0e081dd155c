/*
 * Copies named asset files into dataDir/asset_res once per installed package version and reports
 * progress to a listener. A worker thread builds a marker name from versionCode and lastUpdateTime
 * and compares it with the marker in the folder. If they match, it reports start and success
 * without copying. Otherwise it may clear browser data, wipes and recreates the folder, then
 * copies the files one by one, counting down mFilesCnt. The run reports success only if no copy
 * failed, and the marker is written only on success. Listener calls come from the worker thread,
 * except for an empty file list, which reports on the caller's thread.
 */
package cn.seldanix.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.PrivateConfig;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class AssetsFileExtractor {
    private static final String TAG = "AssetsFileExtractor";
    public interface ExtractorListener {
        void onExtractStart();

        void onExtractDone(boolean is_success);
    }

    /**
     * Copy chunk size, 64 KiB.
     */
    private static final int DATA_BLOCK = 64 * 1024;

    File mOutputDir = null;
    /**
     * Name of the marker to create after a successful copy; null means the assets are already
     * current.
     */
    String mTimeStampFile = null;
    Context mContext;
    ExtractorListener mListener;
    boolean mIsNewAssets = false;
    /**
     * Number of files still to finish; reaching zero triggers the single done report.
     */
    int mFilesCnt = 0;
    boolean mExtractFailed = false;

    public AssetsFileExtractor(Context ctx, ExtractorListener listener) {
        this.mContext = ctx;
        this.mListener = listener;
    }
    public void extractFiles(final String... file_name_list) {
        // An empty list reports start and done at once on the caller's thread. On a fresh instance
        // mTimeStampFile is still null here, so no marker is written.
        if (file_name_list.length <= 0) {
            reportExtractStart();
            reportExtractDone(true);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // First need to check if we need to update our resources
                    mTimeStampFile = checkResourceTimestamp();
                    // checkResourceTimestamp also returns null when it cannot create the folder,
                    // which lands in this branch as well.
                    if (mTimeStampFile == null) {
                        // Nothing to do
                        reportExtractStart();
                        reportExtractDone(true);
                    } else {
                        // This is new or we deleted old assets
                        // or timestamp file is inconsistent, we will extract/update assets

                        if (PrivateConfig.getConfig(mContext).needCleanupBrowserData()) {
                            doBrowserDataCleanup();
                        }

                        // Wiping the folder also removes the old marker, so a run that fails later
                        // leaves no marker and the next run copies again.
                        deleteFileOrDir(mOutputDir.getPath());
                        mIsNewAssets = true;
                        reportExtractStart();
                        // The folder was just deleted, so it has to be recreated; if that fails,
                        // the run reports failure and stops.
                        if (!mOutputDir.exists()) {
                            if (!mOutputDir.mkdirs()) {
                                Log.e(TAG, "Unable to create resources directory!");
                                reportExtractDone(false); // Must return here!
                                return;
                            }
                        }
                        // change directory right
                        String cmdString = "chmod 755 " + mOutputDir.getPath();
                        try {
                            Runtime.getRuntime().exec(cmdString);
                        } catch (IOException e) {
                            Log.e(TAG, "extractFiles(): Change right to 755 failed");
                        }
                        // The counter is set before the loop so onExtractSingleFileDone can count
                        // down; the files are copied one after another on this thread.
                        mFilesCnt = file_name_list.length;
                        mExtractFailed = false;
                        Log.w(TAG, "extractFiles(): do extract files cnt=" + mFilesCnt );
                        for (int i = 0; i < file_name_list.length; i++) {
                            extractSingleFile(file_name_list[i]);
                        }
                    }
                }
            }).start();
        }
    }
    public boolean isNewAssets() {
        return mIsNewAssets;
    }

    /**
     * The inner loop fills the whole 64 KiB buffer before each write. For example, a 150 KiB asset
     * is written as 64, 64 and 22 KiB, and an asset of exactly 128 KiB ends with a 0-byte write.
     */
    private void extractSingleFile(String file_name) {
        String file_full_path = mOutputDir.getPath() + "/" + file_name;
        long extrac_start_time = System.currentTimeMillis();
        try {
            File file = new File(file_full_path);
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = mContext.getAssets().open(file_name);
            byte[] b;
            int readbytes;
            boolean end = false;
            while (!end) {
                b = new byte[DATA_BLOCK];
                readbytes = 0;
                while (readbytes < DATA_BLOCK) {
                    int len = is.read(b, readbytes, DATA_BLOCK - readbytes);
                    // At end of stream the partly filled buffer is still written below before the
                    // outer loop ends.
                    if (len == -1) {
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                fos.write(b, 0, readbytes);
            }
            fos.close();

            is.close();
        } catch (IOException e) {
            // A copy error marks the run as failed, so it ends without success or a timestamp
            // and the next run copies again.
            mExtractFailed = true;
            Log.e(TAG, "==>LudlDebug:LoadHomePage IO error ");
        } catch (Exception e) {
            mExtractFailed = true;
            Log.e(TAG, "==>LudlDebug:LoadHomePage lang error ");
        }

        // change file right
        String cmdString = "chmod 755 " + file_full_path;
        try {
            Runtime.getRuntime().exec(cmdString);
        } catch (IOException e) {
            Log.e(TAG, "extractSingleFile(): Change right to 755 failed");
        }
        Log.d(TAG, "Extract file path=" + file_full_path + " use_time(ms)=" + (System.currentTimeMillis() - extrac_start_time));
        onExtractSingleFileDone(file_name);
    }

    private void onExtractSingleFileDone(String file_name) {
        // Guards against counting below zero; extra calls are ignored. The last file to finish
        // reports success unless any copy set mExtractFailed.
        if (mFilesCnt == 0) {
            Log.e(TAG, "reportEtractSingleFileDone(): mFilesCnt is already zero!");
            return;
        }
        mFilesCnt--;
        if (mFilesCnt == 0) {
            reportExtractDone(!mExtractFailed);
        }
    }

    private void reportExtractDone(boolean is_success) {
        Log.i(TAG, "Extract done time=" + System.currentTimeMillis());
        // mTimeStampFile is set only on the copy path, so runs that find the assets current never
        // rewrite the marker. The marker is an empty file; its name carries the version.
        if (mTimeStampFile != null && is_success) {
            // 只有全部解压成功才写入时间戳，否则下次启动会重新解压
            try {
                new File(mOutputDir, mTimeStampFile).createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "reportExtractDone(): Failed to write timestamp!");
            }
        }
        mListener.onExtractDone(is_success);
    }

    private void reportExtractStart() {
        Log.i(TAG, "Extract start time=" + System.currentTimeMillis());
        mListener.onExtractStart();
    }

    /**
     * Returns the marker name to write, or null when nothing needs copying. For example,
     * versionCode 12 and lastUpdateTime 345 give "assets_timestamp-12-345".
     */
    private String checkResourceTimestamp() {
        if (mOutputDir == null) {
            String data_dir = mContext.getApplicationInfo().dataDir;
            mOutputDir = new File(data_dir + "/asset_res/");
        }
        // Do we need to update the resources?
        if (!mOutputDir.exists()) {
            if (!mOutputDir.mkdirs()) {
                Log.e(TAG, "Unable to create resources directory!");
                return null;
            }
        }
        String timestamp_prefix = "assets_timestamp-";
        // The bare prefix is returned before any comparison, so whenever package info is
        // unavailable the assets are copied every time.
        String expectedTimestamp = timestamp_prefix; // In case of failure, we will always update.
        PackageInfo pi;
        try {
            pi = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
            if (pi == null) {
                return expectedTimestamp;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return expectedTimestamp;
        }
        expectedTimestamp = timestamp_prefix + pi.versionCode + "-" + pi.lastUpdateTime;
        String[] timestamps = mOutputDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("assets_timestamp-");
            }
        });
        // Needs exactly one marker and an exact match; no marker or several markers force a fresh
        // copy.
        if (timestamps.length == 1 && expectedTimestamp.equals(timestamps[0])) {
            // Nothing to do
            return null;
        }
        return expectedTimestamp;
    }
    /**
     * Deletes depth-first, children before the directory, because File.delete does not remove a
     * non-empty directory.
     */
    private void deleteFileOrDir(String dir_full_path) {
        File dir_or_file = new File(dir_full_path);
        try {
            if (dir_or_file.isDirectory()) {
                String children[] = dir_or_file.list();
                for (int i = 0; i < children.length; i++) {
                    deleteFileOrDir(dir_full_path + "/" + children[i]);
                }
            }
            dir_or_file.delete();
        } catch (Exception e) {
            Log.e(TAG, "deleteFileOrDir() got error");
        }
    }

    /**
     * Runs before the asset folder is wiped, and only when the config asks for it.
     */
    private void doBrowserDataCleanup() {
        String data_dir = mContext.getApplicationInfo().dataDir;
        deleteFileOrDir(data_dir + "/app_content_shell/content_shell/Cache");
        deleteFileOrDir(data_dir + "/advertising/");
    }
}
