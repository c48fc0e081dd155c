package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.JSONUtil;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_client.SeldaNixTvBridgeClient.DownloadStatusListener;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIoServerProxy
{
    private static final String TAG = "SocketIoServerProxy";
    private ContentViewProxy mContentViewProxy;
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;
    private Context mContext;
    private String mServerFileFolder;
    private final String mServerDexFile = "socket_io_server.apk";
    private final String mServerOutputDexFile= "socket_io_server.dex";

    private HandlerThread mOpThread; // Handler thread for operations
    private Handler mOpThreadHandler = null;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    // counts how many times the server dex has been loaded in this process
    private static int mLibraryLoadedTimes = 0;

    // running script info
    private String mRunningScriptJar = "NONE";
    private String mRunningScriptPackageName = "NONE";

    private boolean mUseDebugFile = true;

    private boolean mIsJarReady = false;
    private boolean mIsServerApkReady = false;

    private Method mSocketIoStartServer = null;
    private Method mSocketIoStopServer = null;
    private Object mSocketIoInstance = null;

    private class DownloaderClientSite
    {
        final public static int REASON_not_network = 12;
        final public static int REASON_net_issue = 11;
        final public static int REASON_no_enough_space = 13;
        final public static int REASON_io_issue = 14;
        final public static int REASON_md5_failed = 15;
    }

    private class JarDownloadListener implements DownloadStatusListener
    {
        private String loading_jar_name_;

        public JarDownloadListener(String jar_file_name)
        {
            loading_jar_name_ = jar_file_name;
        }

        @Override
        public void onFinished()
        {
            if (!mRunningScriptJar.equals(loading_jar_name_))
            {
                Log.d(TAG, "JarDownloadListener:onFinished(): ignore expired jar name=" + loading_jar_name_);
                return;
            }

            mIsJarReady = true;
            if (mIsServerApkReady && mIsJarReady)
            {
                loadServer();
            }
        }

        @Override
        public void onProgressUpdate(double progress)
        {
        }

        @Override
        public void onFailed(int failed_reason)
        {
            Log.e(TAG, "JarDownloadListener:onFailed(): reason=" + failed_reason);
        }
    }

    private DownloadStatusListener mServerDexDownloadListener = new DownloadStatusListener()
    {
        @Override
        public void onFinished()
        {
            mIsServerApkReady = true;
            if (mIsServerApkReady && mIsJarReady)
            {
                loadServer();
            }

        }

        @Override
        public void onProgressUpdate(double progress)
        {
        }

        @Override
        public void onFailed(int failed_reason)
        {
            Log.e(TAG, "ServerDexDownloadListener:onFailed(): reason=" + failed_reason);

            if (failed_reason == DownloaderClientSite.REASON_md5_failed)
            {
                if (DiskIOUtils.isFileExist(mServerFileFolder + mServerDexFile))
                {
                    Log.d(TAG, "ServerDexDownloadListener:onFailed(): server dex and jar is downloaded, so try load service any way");
                    mIsServerApkReady = true;

                    if (mIsServerApkReady && mIsJarReady)
                    {
                        loadServer();
                    }
                }
            }
        }
    };

    public SocketIoServerProxy(Context context, SeldaNixTvBridgeClient bridge_client)
    {
        mContext = context;
        mSeldaNixTvBridgeClient = bridge_client;

        mServerFileFolder = "/data/data/" + mContext.getPackageName() + "/socket_io_server/";
        try
        {
            DiskIOUtils.createDir(mServerFileFolder);
        }
        catch (IOException e)
        {
            Log.e(TAG, "SocketIoServerProxy(): create folder failed path=" + mServerFileFolder);
        }

        mOpThread = new HandlerThread("SocketIoServerProxy_OP");
        mOpThread.start();
        mOpThreadHandler = new Handler(mOpThread.getLooper());

        // fetch the server dex with limited speed
        mIsServerApkReady = false;
        downloadServerDex(true);

    }


    public void startServer(String script_jar_url, String script_jar_filename, String script_packagename)
    {
        if (!mIsServerApkReady)
        {
            downloadServerDex(false);
        }
        mRunningScriptJar = script_jar_filename;
        mRunningScriptPackageName = script_packagename;
        mIsJarReady = false;
        downloadScriptJar(script_jar_url, script_jar_filename);

    }

    public void stopServer()
    {
        mOpThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stopServerInternal();
            }
        });

        mRunningScriptJar = "NONE";
        mIsJarReady = false;
    }

    public void setContentViewProxy(ContentViewProxy view_proxy)
    {
        mContentViewProxy = view_proxy;
    }

    private void downloadServerDex(boolean is_limit_speed)
    {

        if (mUseDebugFile && DiskIOUtils.isFileExist("/data/local/tmp/socket-io-activity.apk"))
        {
            Log.d(TAG, "downloadServerDex(): load server dex from /data/local/tmp");
            AsyncTask<Void, Void, Void> copy_server_dex_task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... arg0)
                {
                    DiskIOUtils.copy("/data/local/tmp/socket_io_server.apk",
                                     mServerFileFolder + mServerDexFile);
                    return null;
                }

                protected void onPostExecute(Void result)
                {
                    Log.d(TAG, "downloadServerDex(): load server dex from /data/local/tmp finished");
                    mIsServerApkReady = true;
                    if (mIsServerApkReady && mIsJarReady)
                    {
                        loadServer();
                    }
                }
            };

            copy_server_dex_task.execute();
        }
        else if (DiskIOUtils.isFileExist(mServerFileFolder + mServerDexFile))
        {
            mIsServerApkReady = true;
            if (mIsServerApkReady && mIsJarReady)
            {
                loadServer();
            }
        }
        else
        {
            int limit_speed_kbs = -1;
            if (is_limit_speed)
            {
                limit_speed_kbs = 20;
            }

            mSeldaNixTvBridgeClient.downloadFile("http://filedata.example/dex/socket-io-activity.dat",
                                              mServerDexFile,
                                              mServerFileFolder,
                                              mServerDexDownloadListener,
                                              limit_speed_kbs,
                                              1,
                                              false);
        }
    }

    private void downloadScriptJar(String jar_url, String jar_file_name)
    {
        if (mUseDebugFile && DiskIOUtils.isFileExist("/data/local/tmp/" + jar_file_name))
        {
            Log.d(TAG, "downloadScriptJar(): load jar file=" + jar_file_name + " from /data/local/tmp");
            DiskIOUtils.copy("/data/local/tmp/" + jar_file_name, mServerFileFolder + jar_file_name);
            mIsJarReady = true;
            if (mIsJarReady && mIsServerApkReady)
            {
                loadServer();
            }
        }
        else
        {
            JarDownloadListener listener = new JarDownloadListener(jar_file_name);
            mSeldaNixTvBridgeClient.downloadFile(jar_url,
                                              jar_file_name,
                                              mServerFileFolder,
                                              listener,
                                              -1,
                                              1,
                                              false);
        }
    }

    private void loadServer()
    {
        // do in op thread
        final String scirpt_jar_filename = mRunningScriptJar;
        final String script_jar_packagename = mRunningScriptPackageName;
        mOpThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadServerInternal(scirpt_jar_filename, script_jar_packagename);

            }
        });
    }

    private void notifyJsServerIsReady(int server_port)
    {
        String result_json_str = "";
        try
        {
            JSONObject result = new JSONObject();
            result.put("port", server_port);
            result.put("ip", SystemInfo.getIPAddress(true));
            result_json_str = result.toString();
        }
        catch (JSONException e)
        {
            Log.e(TAG, "notifyJsServerIsReady(): JSON error");
            return;
        }

        // onSocketIoServerReady
        if (null != mContentViewProxy)
        {
            mContentViewProxy.evaluateJavaScript("iframe_page_" + "cast" + "_" + ".contentWindow." +
                                                 "onSocketIoServerReady"
                                                 + "('"
                                                 + JSONUtil.encodeEvalFuncParams(result_json_str)
                                                 + "')");
        }
        else
        {
            Log.e(TAG, "notifyJsServerIsReady(): mContentViewProxy is NULL");
        }

    }
    private void loadServerInternal(String script_jar_filename, String script_jar_packagename)
    {
        // stop server if it is running
        if(null != mSocketIoInstance)
        {
            stopServerInternal();
        }

        // create output path
        String dex_output_path;
        if (0 != mLibraryLoadedTimes)
        {
            dex_output_path = mServerFileFolder + "/dex_sub/dex" + mLibraryLoadedTimes;
            try
            {
                DiskIOUtils.createDir(dex_output_path);
            }
            catch (IOException e)
            {
                Log.e(TAG, "loadServer(): create output path failed, path=" + dex_output_path);
            }

            if (mLibraryLoadedTimes == 1)
            {
                if (DiskIOUtils.isFileExist(mServerFileFolder + "/dex/" + mServerOutputDexFile))
                {
                    DiskIOUtils.copy(mServerFileFolder + "/dex/" + mServerOutputDexFile,
                                     dex_output_path + "/" + mServerOutputDexFile);
                }
            }
            else
            {
                if (DiskIOUtils.isFileExist(mServerFileFolder
                                            + "/dex_sub/dex"
                                            + (mLibraryLoadedTimes - 1)
                                            + "/" + mServerOutputDexFile))
                {
                    DiskIOUtils.copy(mServerFileFolder
                                     + "/dex_sub/dex"
                                     + (mLibraryLoadedTimes - 1)
                                     + "/" + mServerOutputDexFile,
                                     dex_output_path + "/" + mServerOutputDexFile);
                }
            }
        }
        else
        {
            dex_output_path = mServerFileFolder + "/dex/";

            // first load in this process: remove old sub output dirs
            DiskIOUtils.deleteFileOrDir(mServerFileFolder + "dex_sub/");
            try
            {
                DiskIOUtils.createDir(dex_output_path);
            }
            catch (IOException e)
            {
                Log.e(TAG, "loadServer(): create output path failed, path=" + dex_output_path);
            }
        }

        ++mLibraryLoadedTimes;

        String dex_class_name = script_jar_packagename + ".ServerProxy";
        Log.d(TAG, "loadServer(): dex_output_path=" + dex_output_path);
        StringBuilder dex_files_sb = new StringBuilder();
        dex_files_sb.append(mServerFileFolder);
        dex_files_sb.append(script_jar_filename);
        dex_files_sb.append(":");
        dex_files_sb.append(mServerFileFolder);
        dex_files_sb.append(mServerDexFile);
        Log.i(TAG, "loadServer(): dex files=" + dex_files_sb.toString());

        int server_port = 28020;
        ClassLoader local_class_loader = ClassLoader.getSystemClassLoader();
        DexClassLoader dex_class_loader = new DexClassLoader(dex_files_sb.toString(),
                                                             dex_output_path,
                                                             null,
                                                             local_class_loader);
        try
        {
            Class<?> local_class = dex_class_loader.loadClass(dex_class_name);
            java.lang.reflect.Constructor<?> local_constructor = local_class.getConstructor(Context.class);
            Object instance = local_constructor.newInstance(mContext);
            Log.i(TAG, "loadServer(): create success");

            mSocketIoStartServer = local_class.getDeclaredMethod("startServer", int.class);

            mSocketIoStopServer = local_class.getDeclaredMethod("stopServer");

            mSocketIoInstance = instance;

            try
            {
                ServerSocket test_porter = new ServerSocket(0);
                server_port = test_porter.getLocalPort();
                test_porter.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "startServer:thread test port failed");
            }

            mSocketIoStartServer.invoke(mSocketIoInstance, server_port);
        }
        catch (Exception e)
        {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result, true);
            e.printStackTrace(printWriter);

            String str = result.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, str);
            Log.e(TAG, "Class error");
            return;
        }

        final int report_server_port = server_port;
        mMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyJsServerIsReady(report_server_port);
            }
        });
    }

    private void stopServerInternal()
    {
        if (null != mSocketIoInstance)
        {
            try
            {
                mSocketIoStopServer.invoke(mSocketIoInstance);
            }
            catch (Exception e)
            {
                Log.e(TAG, "stopServer(): SocketIoStopServer invoke failed");
            }

            mSocketIoStopServer = null;
            mSocketIoStartServer = null;
            mSocketIoInstance = null;
        }
    }
}
