package org.chromium.service_server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ICastLinkerServiceProxyImpl extends ICastLinkerServiceProxy.Stub {
    private static final String TAG = "ICastLinkerServiceProxyImpl";

    private Context mContext;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private IBinder mICastLinkerServiceImpl = null;
    private Object mLoadLibraryLock = new Object();

    private Method mCastLinkerServiceImpl_RegisterContents = null;
    private Method mCastLinkerServiceImpl_OnTearDown = null;
    private Method mCastLinkerServiceImpl_StopServiceKeeper = null;

    private LocalDexLibInfo mLocalDexLibInfo = null;

    private Map<String, RemoteFile> mRemoteFileMap = new HashMap<String, RemoteFile>();
    private int mRemoteFileMaxIndex = 0;

    public ICastLinkerServiceProxyImpl(Context ctx) {
        mContext = ctx;
    }

    @Override
    public IBinder getICastLinkerService() {
        if (mICastLinkerServiceImpl == null) {
            loadLibraryInternal();
        }

        if (mICastLinkerServiceImpl == null) {
            Log.e(TAG, "getICastLinkerService(): mICastLinkerServiceImpl is null*****************");
        }
        return mICastLinkerServiceImpl;
    }

    @Override
    public void loadLibrary() {
        if (mLocalDexLibInfo == null) {
            mLocalDexLibInfo =
                    new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_SERVER);
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                loadLibraryInternal();
            }
        });
    }

    @Override
    public String getDynamicLibraryFileInfo() {
        if (mLocalDexLibInfo == null) {
            mLocalDexLibInfo =
                    new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_SERVER);
        }
        return mLocalDexLibInfo.getLibInfoJson();
    }

    @Override
    public boolean isDynamicLibraryLoaded() {
        return mICastLinkerServiceImpl != null;
    }

    @Override
    public void killService() throws RemoteException {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                stopServiceKeeper();
                onTearDown();
                ((Service) mContext).stopSelf();
                System.exit(0);
            }
        });
    }

    @Override
    public String openRemoteFile(String file_sub_path) throws RemoteException {
        RemoteFile remote_file = new RemoteFile(file_sub_path);
        String file_map_token = "0" + mRemoteFileMaxIndex;
        mRemoteFileMaxIndex++;

        mRemoteFileMap.put(file_map_token, remote_file);

        return file_map_token;
    }

    @Override
    public int readFileData(String file_map_token, byte[] data, int byte_offset, int data_max_size)
            throws RemoteException {
        RemoteFile remote_file = mRemoteFileMap.get(file_map_token);

        if (remote_file != null) {
            return remote_file.readData(data, byte_offset, data_max_size);
        }

        return -1;
    }

    @Override
    public void transFileData(String file_map_token, byte[] data, int byte_offset, int data_size)
            throws RemoteException {

        RemoteFile remote_file = mRemoteFileMap.get(file_map_token);

        if (remote_file != null) {
            remote_file.putData(data, byte_offset, data_size);
        }

    }

    @Override
    public void closeRemoteFile(String file_map_token) throws RemoteException {
        RemoteFile remote_file = mRemoteFileMap.get(file_map_token);

        if (remote_file != null) {
            remote_file.closeFile();
            mRemoteFileMap.remove(file_map_token);
        }

    }

    @Override
    public void swapDexFile(String dex_file_md5) throws RemoteException {
        if (mLocalDexLibInfo == null) {
            mLocalDexLibInfo =
                    new LocalDexLibInfo(mContext, LocalDexLibInfo.TYPE_SERVER);
        }

        String new_lib_file_name = mLocalDexLibInfo.getLibPath() + "_new";
        if (MathProxy.getFileMd5(new_lib_file_name).equals(dex_file_md5)) {
            File old_lib_file = new File(mLocalDexLibInfo.getLibPath());
            File new_lib_file = new File(new_lib_file_name);

            old_lib_file.delete();
            new_lib_file.renameTo(old_lib_file);
        } else {
            Log.e(TAG, "swapDexFile(): md5 mismatch");
        }
    }

    public void onStartCommand(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle intent_extra = intent.getExtras();
        if ((intent_extra == null)
                ||

                (intent_extra.getString("MessageType") == null)
                || !intent_extra.getString("MessageType").equals("ContentsReigster")
                || mCastLinkerServiceImpl_RegisterContents == null) {
            return;
        }

        try {
            mCastLinkerServiceImpl_RegisterContents.invoke(mICastLinkerServiceImpl, intent);
        } catch (Exception e) {
            Log.e(TAG, "RegisterContents invoke failed");
        }

    }

    public void onTearDown() {
        if (mCastLinkerServiceImpl_OnTearDown != null) {
            try {
                mCastLinkerServiceImpl_OnTearDown.invoke(mICastLinkerServiceImpl);
            } catch (Exception e) {
                Log.e(TAG, "OnTearDown invoke failed");
            }
        }
    }

    private void stopServiceKeeper() {
        if (mCastLinkerServiceImpl_StopServiceKeeper != null) {
            try {
                mCastLinkerServiceImpl_StopServiceKeeper.invoke(mICastLinkerServiceImpl);
            } catch (Exception e) {
                Log.e(TAG, "OnTearDown invoke failed");
            }
        }
    }

    private void loadLibraryInternal() {

        synchronized (mLoadLibraryLock) {
            if (mICastLinkerServiceImpl != null) {
                Log.i(TAG, "loadLibrary(): Library already loaded");
                return;
            }
            Log.i(TAG, "loadLibrary(): do loadLibrary");
            String dex_output_path = "/data/data/" + mContext.getPackageName()
                    + "/dex_output_service/";

            String dex_path = mLocalDexLibInfo.getLibPath();

            try {
                DiskIOUtils.createDir(dex_output_path);
            } catch (IOException e) {
                Log.e(TAG, "loadLibrary(): create output path failed, path=" + dex_output_path);
            }

            // Load the service implementation from the local dex and bind its entry points by reflection
            ClassLoader localClassLoader = mContext.getClassLoader();
            DexClassLoader loader = new DexClassLoader(dex_path, dex_output_path, null,
                    localClassLoader);
            try {
                Class<?> localClass = loader
                        .loadClass("com.seldanix.service_server_core.ICastLinkerServiceImpl");
                Constructor<?> localConstructor = localClass
                        .getConstructor(new Class[] {
                                Context.class
                        });
                Log.i(TAG, "mContext=" + mContext);
                Object instance = localConstructor.newInstance(new Object[] {
                        mContext
                });
                Log.i(TAG, "loadLibrary(): create ICastLinkerServiceImpl success");

                mCastLinkerServiceImpl_RegisterContents = localClass.getDeclaredMethod(
                         "RegisterContents",
                                 new Class[] {
                                         Intent.class
                                 });
                mCastLinkerServiceImpl_OnTearDown = localClass.getDeclaredMethod("OnTearDown");

                mCastLinkerServiceImpl_StopServiceKeeper = localClass.getDeclaredMethod("StopServiceKeeper");

                mICastLinkerServiceImpl = (IBinder) instance;

            } catch (Exception e) {
                e.printStackTrace();
                StringWriter stackWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stackWriter, true));
                String trace = stackWriter.toString();
                Log.e(TAG, "==========");
                Log.e(TAG, trace);
                Log.e(TAG, "Class error");
            }
        }// synchronized
    }

    private class RemoteFile {
        File file_;
        FileInputStream input_stream_ = null;
        FileOutputStream output_stream_ = null;

        public RemoteFile(String sub_file_path) {
            String base_path = "/data/data/" + mContext.getPackageName() + "/";
            String file_path = base_path + sub_file_path;

            if (!isInsideFolder(base_path, file_path)) {
                Log.e(TAG, "RemoteFile(): path outside of data folder, path=" + file_path);
                file_ = null;
                return;
            }

            try {
                DiskIOUtils.createDir(file_path.substring(0, file_path.lastIndexOf("/")));
            } catch (IOException e) {
                Log.e(TAG,
                        "RemoteFile(): create path failed, path="
                                + file_path.substring(0, file_path.lastIndexOf("/")));
            }

            file_ = new File(file_path);
        }

        private boolean isInsideFolder(String folder, String path) {
            try {
                String base = new File(folder).getCanonicalPath() + File.separator;
                return new File(path).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Put data to file, the operation must be sequential
         */
        public void putData(byte[] data, int byte_offset, int data_size) {
            try {
                if (output_stream_ == null) {
                    output_stream_ = new FileOutputStream(file_);
                }

                output_stream_.write(data, byte_offset, data_size);

            } catch (IOException e) {
                Log.e(TAG, "putData: IO error ");
            } catch (Exception e) {
                Log.e(TAG, "putData: lang error ");
            }

        }

        public int readData(byte[] data, int byte_offset, int data_max_size) {
            int read_cnt = -1;
            try {
                if (input_stream_ == null) {
                    input_stream_ = new FileInputStream(file_);
                }

                read_cnt = input_stream_.read(data, byte_offset, data_max_size);
            } catch (IOException e) {
                Log.e(TAG, "readData: IO error ");
            } catch (Exception e) {
                Log.e(TAG, "readData: lang error ");
            }

            return read_cnt;
        }

        public void closeFile() {
            if (input_stream_ != null) {
                try {
                    input_stream_.close();
                } catch (IOException e) {
                    Log.e(TAG, "closeFile close input stream failed");
                }

                input_stream_ = null;
            }

            if (output_stream_ != null) {
                try {
                    output_stream_.close();
                } catch (IOException e) {
                    Log.e(TAG, "closeFile close input stream failed");
                }

                output_stream_ = null;
            }
        }
    }
}
