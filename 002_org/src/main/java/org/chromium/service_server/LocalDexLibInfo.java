package org.chromium.service_server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDexLibInfo {
    private static final String TAG = "LocalDexLibInfo";
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_CLIENT = 2;
    private Context mContext;
    private String mLocalDexLibFolder;
    private String mLocalDexLibFile;
    private String mLocalDexLibFullPath;
    private static final int DATA_BLOCK = 1024 * 64;

    private Class<?> mServiceSdkGlobalClass = null;

    private String mOverridedLibInfo = null;

    public LocalDexLibInfo(Context ctx, int dex_type) {
        mContext = ctx;

        mLocalDexLibFolder = "/data/data/" + mContext.getPackageName() + "/dex/";

        if (dex_type == TYPE_SERVER) {
            mLocalDexLibFile = "seldanix_sdk_core_server.dex";
        } else {
            mLocalDexLibFile = "seldanix_sdk_core_client.dex";
        }

        mLocalDexLibFullPath = mLocalDexLibFolder + mLocalDexLibFile;

        ensureLocalDexFile();
        loadLibrary();
    }

    public String getLibPath() {
        return mLocalDexLibFullPath;
    }

    public String getLibInfoJson() {

        if (mOverridedLibInfo != null) {
            return mOverridedLibInfo;
        }

        String ver_code = "0";
        String ver_name = "0.0.0.0";

        try {
            ver_code = (String) mServiceSdkGlobalClass.getField("SERVICE_VERCODE").get(null);
            ver_name = (String) mServiceSdkGlobalClass.getField("SERVICE_VERNAME").get(null);
        } catch (Exception e) {
            StringWriter stackWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stackWriter, true));
            String trace = stackWriter.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, trace);
            Log.e(TAG, "getLibInfoJson(): Class error");
        }

        JSONObject info_json = new JSONObject();

        try {
            info_json.put("VersionCode", ver_code);
            info_json.put("VersionName", ver_name);
            info_json.put("LibFileMD5", MathProxy.getFileMd5(mLocalDexLibFullPath));
            info_json.put("PacakgeName", mContext.getPackageName());

            return info_json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getLibInfoJson(): JSON error");
        }

        return null;
    }

    public void overrideLibInfo(String new_lib_info) {
        mOverridedLibInfo = new_lib_info;
    }

    /**
     * Copies the bundled dex from the assets unless the copy for the current package version
     * (marked by the time stamp file) already exists.
     */
    private void ensureLocalDexFile() {

        String time_stamp_file_name = getTimeStampFileName();

        if (!DiskIOUtils.isFileExist(time_stamp_file_name)
                || !DiskIOUtils.isFileExist(mLocalDexLibFullPath)) {

            FileOutputStream output = null;
            InputStream input = null;
            try {
                DiskIOUtils.createDir(mLocalDexLibFolder);

                File file = new File(mLocalDexLibFullPath);
                output = new FileOutputStream(file);

                input = mContext.getAssets().open("seldanix_sdk_core.dex");
                int len;
                boolean end = false;

                while (!end) {
                    int hasReaded = 0;
                    byte[] buffer = new byte[DATA_BLOCK];

                    while (hasReaded < DATA_BLOCK) {
                        len = input.read(buffer, hasReaded, DATA_BLOCK - hasReaded);

                        if (len != -1) {
                            hasReaded += len;
                        } else {
                            end = true;
                            break;
                        }// else
                    }// while
                    output.write(buffer, 0, hasReaded);
                }// while

                (new File(time_stamp_file_name)).createNewFile();

            } catch (IOException e) {
                Log.e(TAG, "ensureLocalDexFile: IO error ");
            } catch (Exception e) {
                Log.e(TAG, "ensureLocalDexFile: lang error ");
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
                    }
                }// if output != null

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
                    }
                }// if input != null
            }// finally
        }// if
    }

    private void loadLibrary() {
        String dex_output_path = "/data/data/" + mContext.getPackageName() + "/";

        String dex_path = mLocalDexLibFullPath;

        ClassLoader localClassLoader = mContext.getClassLoader();
        DexClassLoader loader = new DexClassLoader(dex_path, dex_output_path, null,
                localClassLoader);
        try {
            mServiceSdkGlobalClass = loader
                    .loadClass("org.chromium.content.browser.service_public.ServiceSdkGlobal");
        } catch (Exception e) {
            StringWriter stackWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stackWriter, true));
            String trace = stackWriter.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, trace);
            Log.e(TAG, "getLibInfoJson(): Class error");
        }
        Log.d(TAG,  "loadLibrary lib info=" + getLibInfoJson());
    }

    private String getTimeStampFileName() {
        String TIMESTAMP_PREFIX = mLocalDexLibFullPath + "-time-";
        PackageInfo packageInfo;
        try {
            packageInfo = SeldaNixPackageInfo.getSelfPackageInfo(mContext);
            if (packageInfo == null) return TIMESTAMP_PREFIX;
        } catch (PackageManager.NameNotFoundException e) {
            return TIMESTAMP_PREFIX;
        }

        return TIMESTAMP_PREFIX + packageInfo.versionCode + "-" + packageInfo.lastUpdateTime;
    }
}
