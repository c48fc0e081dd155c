/*
 * Forwards file operations to a bridge object given at construction, calling its methods by name
 * through reflection. Each method is looked up on first use with getDeclaredMethod on the bridge's
 * runtime class, made accessible so private methods also work, and cached in a field for later
 * calls. Each operation handles failure differently: openRemoteFile returns null, readFileData
 * returns -1, transFileData rethrows as RemoteException, and closeRemoteFile and testInvoke only
 * log.
 */
package org.chromium.content.browser.service_public;

import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

public class MainServiceBridgeProxy {
    private static final String TAG = "MainServiceBridgeProxy";

    /**
     * getDeclaredMethod only finds methods declared on this object's exact class, not inherited
     * ones.
     */
    private Object mMainServiceBridge = null;

    /**
     * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call; the
     * same holds for the other cached methods.
     */
    private Method func_openRemoteFile_ = null;

    private Method func_transFileData_ = null;

    private Method func_readFileData_ = null;

    private Method func_closeRemoteFile_ = null;

    private Method func_testInvoke_ = null;

    /**
     * There is no null check; with a null bridge, every call fails at getClass and takes its error
     * path.
     */
    public MainServiceBridgeProxy(Object service_bridge) {
        mMainServiceBridge = service_bridge;
    }

    public String openRemoteFile(String path_name) throws RemoteException {
        String result = null;

        try {
            if (func_openRemoteFile_ == null) {
                func_openRemoteFile_ = mMainServiceBridge.getClass()
                        .getDeclaredMethod("openRemoteFile", String.class);
                func_openRemoteFile_.setAccessible(true); // for private func

                Log.i(TAG, "openRemoteFile(): function init success");
            }

            // The result is cast to String; any other return type throws ClassCastException, which
            // is caught and turns into null.
            result = (String) func_openRemoteFile_.invoke(mMainServiceBridge, path_name);
        } catch (Exception e) {
            Log.e(TAG, "openRemoteFile(): invoke function error");
            return null;
        }

        return result;
    }

    /**
     * data, byte_offset and size are passed through unchanged, with no bounds check here.
     */
    public void transFileData(String file_map_token, byte[] data, int byte_offset, int size)
            throws RemoteException {
        try {
            if (func_transFileData_ == null) {
                func_transFileData_ = mMainServiceBridge.getClass().getDeclaredMethod("transFileData",
                                                                                      String.class,
                                                                                      byte[].class,
                                                                                      int.class,
                                                                                      int.class);
                func_transFileData_.setAccessible(true); // for private func

                Log.i(TAG, "transFileData(): function init success");
            }

            // Errors are logged and reported to the caller as a RemoteException.
            func_transFileData_.invoke(mMainServiceBridge,
                                       file_map_token,
                                       data,
                                       byte_offset,
                                       size);
        } catch (Exception e) {
            Log.e(TAG, "transFileData(): invoke function error");
            // Unlike the other methods, this one surfaces the failure to the caller; the original
            // exception is not attached.
            throw new RemoteException("transFileData(): invoke function error");
        }
    }

    public int readFileData(String file_map_token, byte[] data, int byte_offset, int data_max_size)
            throws RemoteException {
        // Returned on any failure, whether the lookup, the invoke or the unboxing fails.
        int result = -1;

        try {
            if (func_readFileData_ == null) {
                func_readFileData_ = mMainServiceBridge.getClass().getDeclaredMethod("readFileData",
                                                                                     String.class,
                                                                                     byte[].class,
                                                                                     int.class,
                                                                                     int.class);
                func_readFileData_.setAccessible(true); // for private func

                Log.i(TAG, "readFileData(): function init success");
            }

            Integer int_obj = (Integer) func_readFileData_.invoke(mMainServiceBridge,
                                                                  file_map_token,
                                                                  data,
                                                                  byte_offset,
                                                                  data_max_size);
            // A null return from the bridge throws NullPointerException here, which is caught and
            // leaves -1.
            result = int_obj.intValue();
        } catch (Exception e) {
            Log.e(TAG, "readFileData(): invoke function error");
        }

        return result;
    }

    public void closeRemoteFile(String file_map_token) throws RemoteException {
        try {
            if (func_closeRemoteFile_ == null) {
                func_closeRemoteFile_ = mMainServiceBridge.getClass()
                        .getDeclaredMethod("closeRemoteFile", String.class);
                func_closeRemoteFile_.setAccessible(true); // for private func

                Log.i(TAG, "closeRemoteFile(): function init success");
            }

            // Any value returned by the bridge method is ignored.
            func_closeRemoteFile_.invoke(mMainServiceBridge, file_map_token);
        } catch (Exception e) {
            Log.e(TAG, "closeRemoteFile(): invoke function error");
        }
    }

    public void testInvoke(String test_str) {
        // The result is only logged and never returned, so -999 shows up only in the log path that
        // is never reached on failure.
        int result = -999;

        try {
            if (func_testInvoke_ == null) {
                func_testInvoke_ = mMainServiceBridge.getClass()
                        .getDeclaredMethod("testInvoke", String.class);
                func_testInvoke_.setAccessible(true); // for private func

                Log.i(TAG, "testInvoke(): function init success");
            }

            Integer int_obj = (Integer) func_testInvoke_.invoke(mMainServiceBridge, test_str);
            result = int_obj.intValue();
            Log.i(TAG, "testInvoke(): result=" + result);
        } catch (Exception e) {
            Log.e(TAG, "testInvoke(): invoke function error");
        }
    }
}
