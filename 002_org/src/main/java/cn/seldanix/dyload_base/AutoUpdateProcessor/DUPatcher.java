/*
 * Updates packages by downloading binary patches or whole packages, applying them with a
 * separately downloaded patch program, and installing the results under versioned names.
 * downloadAndCheckPatchApp must succeed before patchAll, because it sets the patch program path
 * that executePatch runs. downloadAllPatchFiles writes the download_direct and local_path fields
 * into the details map, and patchAll reads them back from the map. patchAll leaves each finished
 * package in the cache directory, and postprocessing moves it from there. Failures return negative
 * codes and are recorded through FailedReason; progress goes to one registered listener.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DUPatcher {
    private final String TAG = "AutoUpdaterProcessor";

    /**
     * Paths are built by plain string concatenation, so the cache directory must end with a path
     * separator.
     */
    private String mCacheDir = null;
    private DUReleaseInfoParser mRelInfoParser = null;
    /**
     * Stays null until downloadAndCheckPatchApp passes its MD5 and chmod checks.
     */
    private String mPatchAppLocalAbsName = null;
    private DoPatchListener mDoPatchListener = null;

    public enum DoPatchStatus {
        STATUS_ParsingDetailsInfos,
        STATUS_DownloadingPatches,
        STATUS_Patching,
        STATUS_Postprocessing,
    }

    public interface DoPatchListener {
        public void onProgressChanged(DoPatchStatus status, long count, long size);
    }

    public DUPatcher(String cache_dir, DUReleaseInfoParser info_parser) {
        mCacheDir = cache_dir;
        mRelInfoParser = info_parser;
    }

    /**
     * Uses the same class-wide lock as notifyProgress, so swapping the listener never overlaps a
     * callback on any instance.
     */
    public void registerListener(DoPatchListener listener) {
        synchronized(DoPatchListener.class) {
            mDoPatchListener = listener;
        }
    }

    /**
     * Returns 0 on success, -13 when no base URL is known, and -2 when any package's download
     * fails. Packages before the failing one stay downloaded.
     */
    public int downloadAllPatchFiles() throws Exception {
        Log.d(TAG, "downloading all patch files or full packages.");

        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();

        // add download_direct flag in each pkgs which in patch array
        long patchsize_all = 0;
        for (int idx=0; idx<patch_details_map.length(); ++ idx) {
            JSONObject patch_info = patch_details_map.getJSONObject(idx);
            JSONArray patch_libs = patch_info.getJSONArray("libraries");

            long patchsize = 0;
            // optInt yields 0 for a library without patchsize, which lowers the patch total.
            for (int sidx=0; sidx<patch_libs.length(); ++ sidx) {
                patchsize += patch_libs.getJSONObject(sidx).optInt("patchsize");
            }

            long pkgsize = patch_info.getLong("size");
            // A full download is chosen when the patches would be at least as large as the
            // package. Example: patches of 300 and 400 against a size of 600 give 700 >= 600, so
            // the package is fetched whole and 600 is added to the total.
            if (patchsize >= pkgsize || mRelInfoParser.isStraightUpdate()) {
                patch_info.put("download_direct", true);
                patchsize_all += pkgsize;
            } else {
                patch_info.put("download_direct", false);
                patchsize_all += patchsize;
            }
        }

        final long bulkdownload_size = patchsize_all;
        // One listener is shared by every syncDownload call, and its running count makes progress
        // cumulative. Example: after a 100-byte file reports transferred == total, the count is
        // 100, so the next file's 50 bytes report as 150 of the overall size.
        final BulkDownload.Listener patchdownload_listener = new BulkDownload.Listener() {
            long bulkdownload_count = 0;
            @Override
            public void onProgressChanged(long transferred, long total) {
                notifyProgress(DoPatchStatus.STATUS_DownloadingPatches, bulkdownload_count+transferred, bulkdownload_size);
                if (transferred == total)
                    bulkdownload_count += total;
            }

            @Override
            public void onPortionDone(long tranferred, long total) {
            }

            @Override
            public void onDone(boolean result) {
                Log.d(TAG, "Download patch files done. result = " + result);
            }
        };
        String base_url = mRelInfoParser.getBaseUrl();
        if (base_url == null) {
            int fr = -13;
            FailedReason.setDiffFailedReason(fr, "downloadAllPatchFiles get base url failed.");
            return fr;
        }

        for (int idx=0; idx<patch_details_map.length(); ++ idx) {
            JSONObject patch_info = patch_details_map.getJSONObject(idx);
            BulkDownload bulk_download = new BulkDownload();
            JSONArray libs_info;

            boolean download_direct = patch_info.getBoolean("download_direct");
            if (download_direct) {
                // Builds a one-entry list holding only the full package URL, so the download code
                // handles a whole package like a single patch.
                libs_info = new JSONArray();
                JSONObject patch = new JSONObject();
                patch.put("url", patch_info.getString("url"));
                libs_info.put(patch);
            } else {
                libs_info = patch_info.getJSONArray("libraries");
            }

            int ret = bulk_download.syncDownload(base_url, mCacheDir, libs_info, patchdownload_listener);
            if (ret != 0) {
                Log.e(TAG, "failed to download library patches.");


                for (int lidx=0; lidx<libs_info.length(); ++lidx) {
                    // Entries without download_result are treated as successful; only those
                    // explicitly marked false are logged.
                    if (!libs_info.getJSONObject(lidx).optBoolean("download_result", true)) {
                        Log.e(TAG, "failed to download library patches: "
                                + base_url + "/" + libs_info.getJSONObject(lidx).getString("url"));
                    }
                }

                int fr = -2;
                FailedReason.setDiffFailedReason(fr, "download all patch files failed. baseurl:" + base_url +
                                                        " info:" + libs_info.toString());
                return fr;
            } else {
                if (download_direct) {
                    // Copies the path from the temporary entry up to the package entry, where
                    // patchAll looks for it in the direct case.
                    patch_info.put("local_path", libs_info.getJSONObject(0).getString("local_path"));
                }
            }
        }

        return 0;
    }

    /**
     * Returns 0, -15 when the patch program reports an error, or -1 when a result fails its MD5
     * check. Packages finished before a failure have already been renamed into the cache
     * directory.
     */
    public int patchAll() throws Exception {
        Log.d(TAG, "patching...");

        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();
        String patchdest = null;
        String[] dest_name = new String[]{
                mCacheDir + "diffupdate-tmp-0",
                mCacheDir + "diffupdate-tmp-1"
        };

        int patch_count = 0;
        int patch_size = 0;

        // Counts progress steps: one per directly downloaded package, otherwise one per library
        // patch. Example: one direct package plus one package with 3 patches gives 4.
        for (int idx = 0; idx<patch_details_map.length(); ++idx) {
            if (patch_details_map.getJSONObject(idx).getBoolean("download_direct")) {
                patch_size += 1;
            } else {
                JSONArray library_pacthes = patch_details_map.getJSONObject(idx).getJSONArray("libraries");
                for (int patchidx = 0; patchidx < library_pacthes.length(); ++patchidx) {
                    patch_size += 1;
                }
            }

        }

        for (int idx = 0; idx<patch_details_map.length(); ++idx) {
            JSONObject library_info = patch_details_map.getJSONObject(idx);
            JSONArray library_pacthes = library_info.getJSONArray("libraries");

            if (patch_details_map.getJSONObject(idx).getBoolean("download_direct")) {
                notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_size);
                String patch = library_info.getString("local_path");
                patchdest = dest_name[0];
                // A full package needs no patching; it is moved to the first temporary name so the
                // MD5 check and rename below treat it like a patch result.
                DiskIOUtils.renameFile(patch, patchdest);
            } else {
                for (int patchidx = 0; patchidx < library_pacthes.length(); ++patchidx) {
                    notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_size);
                    String patch = library_pacthes.getJSONObject(patchidx).getString("local_path");

                    String patchsrc = null;
                    // Patches are chained: the first applies to the installed package, and each
                    // later one applies to the previous output. Example with 3 patches: installed
                    // to tmp-0, tmp-0 to tmp-1, tmp-1 to tmp-0.
                    if (patchidx == 0) {
                        patchsrc = AutoUpdateBaseInfo.getPackageAbsolutePath(library_info.getString("name"));
                    } else {
                        patchsrc = patchdest;
                    }
                    // Alternating between two names keeps each patch's source and destination
                    // different.
                    patchdest = dest_name[patchidx % 2];

                    String execret = executePatch(patchsrc, patchdest, patch);
                    if (execret != null) {
                        Log.e(TAG, "execute patch error when do patch " + library_pacthes.getString(patchidx) + " to " + patchsrc);

                        int fr = -15;
                        // Adds a listing of the dynamic-load directory to the failure record.
                        String dyload_filelist = execCommandLine("ls -l " + AutoUpdateBaseInfo.getDyLoadInternalPath());
                        FailedReason.setDiffFailedReason(fr, "do patch failed. " + execret + " currDyloadFileList:\n" + dyload_filelist);
                        return fr;
                    }
                }
            }

            // Only the final output of the chain is checked, against the package's latestmd5.
            if (!FileUtils.checkMD5Sum(patchdest, library_info.getString("latestmd5"))) {
                Log.e(TAG, "after execute patch error when MD5 check to " + library_info.getString("name"));

                int fr = -1;
                File newapk = new File(patchdest);
                FailedReason.setApkFailedReason(fr, "name:" + library_info.getString("name") + "path:" + patchdest + ", size:" + newapk.length());
                return fr;
            }

            DiskIOUtils.renameFile(patchdest, mCacheDir + library_info.getString("name"));
        }

        return 0;
    }

    /**
     * Runs the patch program with source, destination and patch as arguments. It returns null when
     * execCommandLine returns null, or when that text ends with "Success" once line breaks are
     * removed. Otherwise it returns the text as the error.
     */
    private String executePatch(String patchsrc, String patchdest, String patch) throws IOException, InterruptedException {
        String paramline = patchsrc
                + " " + patchdest
                + " " + patch
                ;
        // Arguments are joined with spaces and exec splits them on whitespace, so paths containing
        // spaces would split into extra arguments.
        String cmdline = mPatchAppLocalAbsName + " " +  paramline;

        String retval = execCommandLine(cmdline);

        if (retval != null && !retval.replaceAll("\r|\n", "").endsWith("Success")) {
            return retval;
        } else {
            return null;
        }
    }

    private String execCommandLine(String cmdline) throws IOException, InterruptedException {
        // Runs the command and waits for it to exit. The exit code is not checked; only stderr
        // output decides the result.
        Process process = Runtime.getRuntime().exec(cmdline);

        // handle stdout
        char[] buffer = new char[256];
        int readsize;

        StringBuffer output = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((readsize = reader.read(buffer)) > 0) {
            output.append(buffer, 0, readsize);
        }
        reader.close();

        // Standard output is read to the end and then thrown away, so the returned text holds
        // stderr only.
        output.setLength(0);

        // handle stderr
        reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        while ((readsize = reader.read(buffer)) > 0) {
            output.append(buffer, 0, readsize);
        }
        reader.close();

        process.waitFor();

        // Any stderr output at all is reported as a failure and returned with the command line.
        // Empty stderr returns null.
        if (output.length() > 0) {
            Log.e(TAG, "execute command failed i!!!");
            Log.e(TAG, "CommandLine: " + cmdline);
            Log.e(TAG, "Error Info: " + output.toString());
            return "CommandLine:" + cmdline + ", ErrorInfo:" + output.toString();
        } else {
            return null;
        }
    }

    /**
     * Installs each patched package from the cache directory into the dynamic-load directory,
     * adding the latest version as a suffix. Progress counts packages, not patches.
     */
    public void postprocessing() throws Exception {
        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();
        int patch_count = 0;

        Log.d(TAG, "backup libraries to new");

        int patch_size = patch_details_map.length();

        for (int idx = 0; idx<patch_size; ++idx) {
            String pkgname = patch_details_map.getJSONObject(idx).getString("name");
            String target_path = AutoUpdateBaseInfo.getDyLoadInternalPath() + pkgname;
            target_path += "." + mRelInfoParser.getLatestVersion(); // latestversion for backup
            DiskIOUtils.renameFile(mCacheDir + pkgname, target_path);
            // 0755 is octal, so the owner gets read, write and execute, and everyone else read and
            // execute.
            DiskIOUtils.chmod(target_path, 0755);

            // do fake loadDex to generate odex file
            if (pkgname.endsWith(".apk")) {
                String base_name = pkgname.substring(0, pkgname.lastIndexOf('.'));
                String opt_absname = AutoUpdateBaseInfo.getDyLoadOptimizedPath() + "/" + base_name + ".dex" + "." + mRelInfoParser.getLatestVersion();
                DexFile.loadDex(target_path, opt_absname, 0);
            }

            notifyProgress(DoPatchStatus.STATUS_Postprocessing, ++patch_count, patch_size);
        }
    }

    /**
     * Reuses a cached patch program when it and its .md5 file both exist, and downloads both
     * otherwise. Returns 0, -13 with no base URL, -2 when the download fails, -1 on an MD5
     * mismatch, or -11 when chmod fails.
     */
    public int downloadAndCheckPatchApp() throws Exception {
        String base_url =  mRelInfoParser.getBaseUrl();
        if (base_url == null) {
            int fr = -13;
            FailedReason.setDiffFailedReason(fr, "downloadAndCheckPatchApp get base url failed.");
            return fr;
        }
        String patchapp_name = mRelInfoParser.getPatchAppName();
        String app_name = mCacheDir + BulkDownload.convertPathToLocalName(patchapp_name);

        File patchapp = new File(app_name);
        File patchappmd5 = new File(app_name + ".md5");
        if (!patchapp.exists() || !patchappmd5.exists()) {
            JSONArray app_array = new JSONArray();

            JSONObject app = new JSONObject();
            app.put("url", patchapp_name);
            app_array.put(app);

            JSONObject app1 = new JSONObject();
            app1.put("url", patchapp_name + ".md5");
            app_array.put(app1);

            int ret = AutoUpdateBaseInfo.bulkDownloadSync(app_array, base_url, mCacheDir, null);
            if (ret != 0) {
                Log.e(TAG, "failed to download patch app.");

                int fr = -2;
                FailedReason.setDiffFailedReason(fr, "downloadAndCheckPatchApp bulk download failed. baseurl:" + base_url + " info:" + app_array.toString());
                return fr;
            }
        }

        if (!checkMD5Sum(app_name)) {
            // Deletes both files on a mismatch, so the next call downloads them again instead of
            // reusing a bad copy.
            DiskIOUtils.deleteFileOrDir(app_name);
            DiskIOUtils.deleteFileOrDir(app_name + ".md5");

            Log.e(TAG, "patch app check md5sum: error.");
            int fr = -1;
            File newapk = new File(app_name);
            FailedReason.setApkFailedReason(fr, "path:" + app_name + ", size:"+ newapk.length());
            return fr;
        } else {
            int ret =  DiskIOUtils.chmod(app_name, 0755);
            if (ret != 0) {
                Log.e(TAG, "failed to set patch app executable.");
                int fr = -11;
                FailedReason.setApkFailedReason(fr, "path:" + app_name);
                return fr;
            }
            // Set only after every check passes, so executePatch never runs an unchecked program.
            mPatchAppLocalAbsName = app_name;
            return 0;
        }
    }

    /**
     * Reads the whole .md5 file in the platform default charset and passes its full text,
     * unchanged, as the expected checksum.
     */
    private boolean checkMD5Sum(String path) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[8192];
        int num;

        StringBuffer md5_saved = new StringBuffer("");
        FileInputStream fis = new FileInputStream(path + ".md5");
        while((num = fis.read(buffer)) > 0) {
            md5_saved.append((new String(buffer, 0, num)));
        }
        fis.close();

        boolean ret = FileUtils.checkMD5Sum(path, md5_saved.toString());
        return ret;
    }

    private void notifyProgress(DoPatchStatus status, long count, long size) {
        synchronized(DoPatchListener.class) {
            // Silent updates give no progress callbacks at all, even when a listener is
            // registered.
            if (!mRelInfoParser.isSilentUpdate() && mDoPatchListener != null) {
                mDoPatchListener.onProgressChanged(status, count, size);
            }
        }
    }
}
