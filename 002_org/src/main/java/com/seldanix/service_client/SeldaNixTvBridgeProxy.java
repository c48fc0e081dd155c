/*
 * Loads bridge classes from a separate dex file on a background thread, then forwards calls to an
 * instance of one of them through reflection. The constructor starts a worker that builds a
 * DexClassLoader whose parent is the app's class loader, loads four classes, sets mInited from the
 * result, and posts the caller's Runnable to the main thread. After that callback, the caller
 * builds the bridge instance through one of the two SeldaNixTvBridge overloads. Most other public
 * methods then find the matching declared method on first use, keep it in a Method field, and
 * invoke it on that instance. Bridge calls check mInited first, and reflection errors are caught
 * and logged rather than thrown.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * One instance wraps one dex load and at most one live bridge object. Writes made on the loader
 * thread (the Class fields and mInited) are read later by callers on other threads, so callers
 * should wait for the onload Runnable before calling anything else.
 */
public class SeldaNixTvBridgeProxy {
    public static String TAG = "SeldaNixTvBridgeProxy";
    // bridge
    private Object          mSeldaNixTvBridge          = null;
    /**
     * Stays null if class loading fails. mInited then stays false, so each call that uses it
     * only logs an error.
     */
    private Class<?>        mSeldanixTvBridgeClass     = null;
    // static pin for cast linker
    private Class<?>        mCastLinkerReceiverPinClass = null;
    /**
     * Loaded third and only handed out by getImeReceiverPinClass; nothing here creates an instance
     * of it.
     */
    private Class<?>        mImeReceiverPinClass = null;
    // webview controller class
    private Class<?>        mWebViewController      = null;
    /**
     * Posted once to the main looper when the background load ends, whether the load worked or
     * not.
     */
    private Runnable        mOnloadCallback         = null;
    /**
     * Written only by the loader thread, and true only when mWebViewController was loaded. Every
     * bridge wrapper returns its default value while this is false, including the time before the
     * loader thread finishes.
     */
    private boolean         mInited                 = false;
    private String          mContentPairId          = null;
    // app context, used when load webview controller
    public  Context         mContext                = null;
    // location of the dex library to load
    private LocalDexLibInfo mLocalDexLibInfo        = null;
    // handler to post init callback
    private Handler         mMainThreadHandler      = new Handler(Looper.getMainLooper());

    ///////////////////////////
    // function entry
    ///////////////////////////
    private Method func_startBridge_ = null;
    /**
     * Each Method field in this group starts null and is filled by the first successful lookup in
     * its wrapper, then reused. If a lookup throws, the field stays null and the next call tries
     * the lookup again.
     */
    private Method func_endBridge_ = null;
    private Method func_setMainServiceBridge_ = null;
    private Method func_isPhoneConnected_ = null;
    private Method func_addStringListener_ = null;
    private Method func_setSensorListener_ = null;
    private Method func_setForceCloseActivityEventListener_ = null;
    private Method func_addPhoneConnectListener_ = null;
    private Method func_sendStringToPhone_ = null;
    private Method func_setKeyboardEventFlag_ = null;
    private Method func_setTouchEventFlag_ = null;
    private Method func_notifyActivityStateChange_ = null;
    private Method func_getPhoneDevName_ = null;

    /**
     * These wrappers take no arguments, except indicateSwitchingToMainGame and createWebView, and
     * follow the same lazy lookup pattern as the fields above.
     */
    private Method func_setActivityReadyStatusDelayed_ = null;
    private Method func_notifyActivityReady_ = null;
    private Method func_indicateActivitySwitching_ = null;
    private Method func_indicateActivityShutDownWithoutCrash_ = null;
    /**
     * Invoked with a null receiver, so the loaded class must declare createControlPageSetting as a
     * static method taking two Strings.
     */
    private Method func_createControlPageSetting_ = null;
    private Method func_changeControlPage_ = null;
    private Method func_indicateSwitchingToMainGame_ = null;
    /**
     * Its result is wrapped in a WebViewProxy only when the bridge returns a non-null controller
     * object.
     */
    private Method func_createWebView_ = null;

    private Method func_showPhoneIntroduce_ = null;
    private Method func_hidePhoneIntroduce_ = null;
    /**
     * Resolved against a six-parameter signature. Three of those parameters are listener Method
     * objects, and the listener methods themselves are looked up on every call.
     */
    private Method func_downloadFile_ = null;
    private Method func_installWebFile_ = null;

    private Method func_enableMultiPlayers_ = null;
    private Method func_disableMultiPlayers_ = null;

    /**
     * A null onload_callback makes the constructor return before anything is stored or started. In
     * that case no thread runs, the callback never fires, mInited stays false, and every bridge
     * call only logs an error.
     */
    public SeldaNixTvBridgeProxy(Context ctx, LocalDexLibInfo lib_info, String content_id, Runnable onload_callback) {
        if (onload_callback == null) {
            Log.e(TAG, "SeldaNixTvBridgeProxy(): onload callback is null");
            return;
        }
        // save onload callback, init flow is async
        mOnloadCallback = onload_callback;
        // save context
        mContext = ctx;
        // save parameters
        mContentPairId = content_id;
        // Stored before the thread starts, so the worker reads the dex path from this field rather
        // than from the parameter.
        mLocalDexLibInfo = lib_info;
        // start dex init thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so that dex loading does not block the caller, which may be
                // the main thread. Results reach the caller only through the posted callback.
                Log.i(TAG, "SeldaNixTvBridgeProxy(): start to init");
                // init dex environment
                String dex_output_path = "/data/data/" + mContext.getPackageName() + "/dex_output/";
                // getLibPath is read once here. If it names a missing or unreadable file, the
                // DexClassLoader is still built and the loadClass calls below are what fail.
                String dex_path = mLocalDexLibInfo.getLibPath();
                // A failure to create the output folder is only logged, and loading still goes
                // ahead with the same path.
                try {
                    //// create folders
                    DiskIOUtils.createDir(dex_output_path);
                } catch (IOException e) {
                    Log.e(TAG, "SeldaNixTvBridgeProxy(): createDir failed path="+dex_output_path);
                }
                ////// load class
                ClassLoader localClassLoader = mContext.getClassLoader();
                // Because the app's class loader is the parent, types such as Activity, IBinder
                // and the client listener classes resolve to the app's own Class objects. The
                // getDeclaredMethod signatures used later depend on that match.
                DexClassLoader dexClassLoader
                        = new DexClassLoader(dex_path, dex_output_path, null, localClassLoader);
                try {
                    // The four loads share one try block. A throw at any of them skips the rest,
                    // so for example a failure on the second class leaves the second, third and
                    // fourth fields null and mInited false.
                    mSeldanixTvBridgeClass = (Class<?>) dexClassLoader.loadClass("org.chromium.content.browser.service_public.SeldaNixTvBridge");
                    mCastLinkerReceiverPinClass = (Class<?>) dexClassLoader.loadClass("org.chromium.content.browser.service_public.CastLinkerReceiverPinProxy");
                    mImeReceiverPinClass = (Class<?>) dexClassLoader.loadClass("org.chromium.content.browser.service_public.ImeReceiverPinDelegate");
                    mWebViewController = (Class<?>) dexClassLoader.loadClass("org.chromium.content.browser.service_public.WebViewController");
                    Log.i(TAG, "SeldaNixTvBridgeProxy(): load class success");
                } catch (Exception e) {
                    // The trace goes to standard error and is also captured into a string, so the
                    // full trace reaches logcat under TAG.
                    e.printStackTrace();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors, true));
                    String errorstr = errors.toString();
                    Log.e(TAG, "==========");
                    Log.e(TAG, errorstr);
                    Log.e(TAG, "Class error");
                }
                // Logged on both success and failure; mInited, set next, is what tells them apart.
                Log.i(TAG, "SeldaNixTvBridgeProxy(): init done");
                // update create flag
                mInited = mWebViewController != null;
                // Must come after mInited is set, so that code run from the callback sees the
                // final load state.
                onLoadCallback();
            }}).start();
    }

    /**
     * Returns false before the loader thread finishes and after a failed load, so callers should
     * check it from within or after the onload callback.
     */
    public boolean isBridgeProxyLoadSuccess() {
        return mInited;
    }

    /**
     * Builds the bridge with the five-argument constructor, passing the app's own package info
     * from SeldaNixPackageInfo. On success it replaces any earlier bridge instance; on failure the
     * earlier instance is kept.
     */
    public void SeldaNixTvBridge(Application application, Activity activity, String cont_pair_id,
                              SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        if (!mInited) {
            Log.e(TAG, "SeldaNixTvBridge() 1: SeldaNixTvBridgeProxy not inited");
            return;
        }

        // Stays null when no control page setting is given, and the constructor then receives null
        // for its Object parameter.
        Object setting_object = null;
        try {
            // createControlPageSetting reaches through mSeldanixTvBridgeClass, so it must run after
            // loading. It returns null on its own failure, and that null is then passed on to the
            // constructor.
            setting_object = control_page_setting != null ?
                    createControlPageSetting(control_page_setting.getUrl(), control_page_setting.getConfig().toString()) : null;
            // getConstructor finds only public constructors whose parameter types match exactly.
            // The setting is declared as Object because its real type exists only inside the
            // loaded dex.
            Constructor localConstructor = mSeldanixTvBridgeClass.getConstructor(new Class[]{Application.class, Activity.class, String.class, Object.class, PackageInfo.class});
            mSeldaNixTvBridge = localConstructor.newInstance(new Object[]{application, activity, cont_pair_id, setting_object, SeldaNixPackageInfo.getSelfPackageInfo(mContext)});
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors, true));
            String errorstr = errors.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, errorstr);
            Log.e(TAG, "SeldaNixTvBridge() 1: create Class error");
        }
    }

    /**
     * Three-argument variant that takes a plain Context instead of an Application and Activity,
     * and passes no package info.
     */
    public void SeldaNixTvBridge(Context ctx, String cont_pair_id,
                              SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        if (!mInited) {
            Log.e(TAG, "SeldaNixTvBridge() 2: SeldaNixTvBridgeProxy not inited");
            return;
        }

        Object setting_object = null;
        try {
            // The config is serialized with toString before crossing into the loaded code. A null
            // config throws NullPointerException here, which the catch below turns into a log
            // line.
            setting_object = control_page_setting != null ?
                    createControlPageSetting(control_page_setting.getUrl(), control_page_setting.getConfig().toString()) : null;
            // If this lookup or the newInstance call fails, mSeldaNixTvBridge keeps its earlier
            // value, which may be null.
            Constructor localConstructor = mSeldanixTvBridgeClass.getConstructor(new Class[]{Context.class, String.class, Object.class});
            mSeldaNixTvBridge = localConstructor.newInstance(new Object[]{ctx, cont_pair_id, setting_object});
         } catch (Exception e) {
            // Unlike the other overload, only a one-line message is logged here, without the stack
            // trace.
            Log.e(TAG, "SeldaNixTvBridge() 2: create Class error");
         }
    }


    /**
     * The binder is handed to the loaded bridge unchanged. Every bridge call below needs one of
     * the SeldaNixTvBridge constructors to have succeeded first, or the invoke targets a null
     * instance and only an error is logged.
     */
    public void startBridge(IBinder service) {
        if (!mInited) {
            Log.e(TAG, "startBridge(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            // getDeclaredMethod finds the method whatever its access level, and setAccessible lets
            // invoke reach it even when it is not public. The result is cached for later calls.
            if (func_startBridge_ == null) {
                func_startBridge_ = mSeldanixTvBridgeClass.getDeclaredMethod("startBridge", IBinder.class);
                func_startBridge_.setAccessible(true);
                Log.i(TAG, "startBridge(): function init success");
            }
            func_startBridge_.invoke(mSeldaNixTvBridge, service);
        } catch (Exception e) {
            Log.e(TAG, "startBridge(): invoke function error");
        }
    }

    /**
     * Forwards a no-argument call to the bridge, with the same lookup and cache pattern as
     * startBridge.
     */
    public void endBridge() {
        if (!mInited) {
            Log.e(TAG, "endBridge(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_endBridge_ == null) {
                func_endBridge_ = mSeldanixTvBridgeClass.getDeclaredMethod("endBridge");
                func_endBridge_.setAccessible(true);
                Log.i(TAG, "endBridge(): function init success");
            }
            func_endBridge_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "endBridge(): invoke function error");
        }
    }

    /**
     * The argument is passed as Object, so the loaded method must declare an Object parameter. On
     * error the full stack trace is logged.
     */
    public void setMainServiceBridge(Object main_service_bridge) {
        if (!mInited) {
            Log.e(TAG, "setMainServiceBridge(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setMainServiceBridge_ == null) {
                func_setMainServiceBridge_ = mSeldanixTvBridgeClass.getDeclaredMethod("setMainServiceBridge", Object.class);
                func_setMainServiceBridge_.setAccessible(true);
                Log.i(TAG, "setMainServiceBridge(): function init success");
            }
            func_setMainServiceBridge_.invoke(mSeldaNixTvBridge, main_service_bridge);
        } catch (Exception e) {
            Log.e(TAG, "setMainServiceBridge(): invoke function error");
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors, true));
            String errorstr = errors.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, errorstr);
            Log.e(TAG, "Class error");
        }
    }

    /**
     * Lookup and invoke sit in separate try blocks, so a failed lookup returns false at once.
     * Every failure path, as well as the not-inited case, reports false.
     */
    public boolean isPhoneConnected() {
        if (!mInited) {
            Log.e(TAG, "isPhoneConnected(): SeldaNixTvBridgeProxy not inited");
            return false;
        }
        if (func_isPhoneConnected_ == null) {
            try {
                func_isPhoneConnected_ = mSeldanixTvBridgeClass.getDeclaredMethod("isPhoneConnected");
                func_isPhoneConnected_.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "isPhoneConnected(): load function error");
                return false;
            }
        }
        try {
            // If the bridge returns null, unboxing it on return throws NullPointerException inside
            // this try block, and the method then falls through to return false.
            Boolean ret_val = (Boolean)func_isPhoneConnected_.invoke(mSeldaNixTvBridge);
            return ret_val;
        } catch (Exception e) {
            Log.e(TAG, "isPhoneConnected(): invoke function error");
        }
        return false;
    }

    /**
     * The listener's onStringEvent(String, String) Method is passed together with the listener
     * object, so the loaded code can call back through reflection without knowing the client's
     * listener type.
     */
    public void addStringListener(String listen_string, SeldaNixTvBridgeClient.StringListener listener) {
        if (!mInited) {
            Log.e(TAG, "addStringListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        if (func_addStringListener_ == null) {
            try {
                func_addStringListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("addStringListener", String.class, Method.class, Object.class);
                func_addStringListener_.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "addStringListener(): load function error");
                return;
            }
        }
        try {
            // Unlike the bridge method, this callback Method is looked up again on every call.
            Method onevent_func = SeldaNixTvBridgeClient.StringListener.class.getDeclaredMethod("onStringEvent", String.class, String.class);
            onevent_func.setAccessible(true);
            func_addStringListener_.invoke(mSeldaNixTvBridge, listen_string, onevent_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "addStringListener(): invoke function error");
        }
    }

    /**
     * Hands over onSensorEvent(int, long, float[]) and the listener, so the loaded code can call
     * back with those three values.
     */
    public void setSensorListener(SeldaNixTvBridgeClient.SensorListener listener) {
        if (!mInited) {
            Log.e(TAG, "setSensorListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setSensorListener_ == null) {
                func_setSensorListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("setSensorListener", Method.class, Object.class);
                func_setSensorListener_.setAccessible(true);
                Log.i(TAG, "setSensorListener(): function init success");
            }
            // The parameter types must match the listener's declaration exactly. For example,
            // changing the timestamp to Long would make this lookup throw and only log an error.
            Method onevent_func = SeldaNixTvBridgeClient.SensorListener.class.getDeclaredMethod("onSensorEvent",
                    int.class, long.class, float[].class);
            onevent_func.setAccessible(true);
            func_setSensorListener_.invoke(mSeldaNixTvBridge, onevent_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "setSensorListener(): invoke function error");
        }
    }

    /**
     * Passes the no-argument onForceCloseActivity Method and the listener object to the bridge.
     */
    public void setForceCloseActivityEventListener(SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener) {
        if (!mInited) {
            Log.e(TAG, "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setForceCloseActivityEventListener_ == null) {
                func_setForceCloseActivityEventListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("setForceCloseActivityEventListener",
                		Method.class, Object.class);
                func_setForceCloseActivityEventListener_.setAccessible(true);
                Log.i(TAG, "setForceCloseActivityEventListener(): function init success");
            }
            Method on_close_activity_func = SeldaNixTvBridgeClient.ForceCloseActivityEventListener.class
                            .getDeclaredMethod("onForceCloseActivity");
            on_close_activity_func.setAccessible(true);
            func_setForceCloseActivityEventListener_.invoke(mSeldaNixTvBridge, on_close_activity_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "setForceCloseActivityEventListener(): invoke function error");
        }
    }


    /**
     * Passes two callback Methods, onConnected and onDisconnect, in that order, followed by the
     * listener object. The bridge signature must list them in the same order.
     */
    public void addPhoneConnectListener(SeldaNixTvBridgeClient.PhoneConnectListener listener) {
        if (!mInited) {
            Log.e(TAG, "addPhoneConnectListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_addPhoneConnectListener_ == null) {
                func_addPhoneConnectListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("addPhoneConnectListener",
                		Method.class, Method.class,Object.class);
                func_addPhoneConnectListener_.setAccessible(true);
                Log.i(TAG, "addPhoneConnectListener(): function init success");
            }
            Method on_phone_connected_func = SeldaNixTvBridgeClient.PhoneConnectListener.class.getDeclaredMethod("onConnected");
            Method on_phone_disconnect_func = SeldaNixTvBridgeClient.PhoneConnectListener.class.getDeclaredMethod("onDisconnect");
            on_phone_connected_func.setAccessible(true);
            func_addPhoneConnectListener_.invoke(mSeldaNixTvBridge, on_phone_connected_func, on_phone_disconnect_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "addPhoneConnectListener(): invoke function error");
        }
    }



    /**
     * Both strings are forwarded unchanged, with target_name first; their meaning is defined by
     * the loaded bridge.
     */
    public void sendStringToPhone(String target_name, String message) {
        if (!mInited) {
            Log.e(TAG, "sendStringToPhone(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_sendStringToPhone_ == null) {
                func_sendStringToPhone_ = mSeldanixTvBridgeClass.getDeclaredMethod("sendStringToPhone", String.class, String.class);
                func_sendStringToPhone_.setAccessible(true);
                Log.i(TAG, "sendStringToPhone(): function init success");
            }
            func_sendStringToPhone_.invoke(mSeldaNixTvBridge, target_name, message);
        } catch (Exception e) {
            Log.e(TAG, "sendStringToPhone(): invoke function error");
        }
    }

    /**
     * invoke boxes enable to Boolean, and reflection unboxes it to match the bridge's boolean
     * parameter.
     */
    public void setKeyboardEventFlag(boolean enable) {
        if (!mInited) {
            Log.e(TAG, "setKeyboardEventFlag(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setKeyboardEventFlag_ == null) {
                func_setKeyboardEventFlag_ = mSeldanixTvBridgeClass.getDeclaredMethod("setKeyboardEventFlag", boolean.class);
                func_setKeyboardEventFlag_.setAccessible(true);
                Log.i(TAG, "setKeyboardEventFlag(): function init success");
            }
            func_setKeyboardEventFlag_.invoke(mSeldaNixTvBridge, enable);
        } catch (Exception e) {
            Log.e(TAG, "setKeyboardEventFlag(): invoke function error");
        }
    }

    /**
     * Same pattern as setKeyboardEventFlag, but forwards the flag to setTouchEventFlag on the
     * bridge.
     */
    public void setTouchEventFlag(boolean enable) {
        if (!mInited) {
            Log.e(TAG, "setTouchEventFlag(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setTouchEventFlag_ == null) {
                func_setTouchEventFlag_ = mSeldanixTvBridgeClass.getDeclaredMethod("setTouchEventFlag", boolean.class);
                func_setTouchEventFlag_.setAccessible(true);
                Log.i(TAG, "setTouchEventFlag(): function init success");
            }
            func_setTouchEventFlag_.invoke(mSeldaNixTvBridge, enable);
        } catch (Exception e) {
            Log.e(TAG, "setTouchEventFlag(): invoke function error");
        }
    }

    /**
     * The int is passed through without checking, so the set of valid state values is decided by
     * the loaded bridge.
     */
    public void notifyActivityStateChange(int new_state) {
        if (!mInited) {
            Log.e(TAG, "notifyActivityStateChange(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_notifyActivityStateChange_ == null) {
                func_notifyActivityStateChange_ = mSeldanixTvBridgeClass.getDeclaredMethod("notifyActivityStateChange", int.class);
                func_notifyActivityStateChange_.setAccessible(true);
                Log.i(TAG, "notifyActivityStateChange(): function init success");
            }
            func_notifyActivityStateChange_.invoke(mSeldaNixTvBridge, new_state);
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityStateChange(): invoke function error");
        }
    }

    /**
     * Returns "UNKNOWN" when not inited or when lookup or invoke fails. If the bridge itself
     * returns null, the cast succeeds and null is returned to the caller.
     */
    public String getPhoneDevName() {
        if (!mInited) {
            Log.e(TAG, "getPhoneDevName(): SeldaNixTvBridgeProxy not inited");
            return "UNKNOWN";
        }
        String dev_name = "UNKNOWN";
        try {
            if (func_getPhoneDevName_ == null) {
                func_getPhoneDevName_ = mSeldanixTvBridgeClass.getDeclaredMethod("getPhoneDevName");
                func_getPhoneDevName_.setAccessible(true);
                Log.i(TAG, "getPhoneDevName(): function init success");
            }
            dev_name = (String) func_getPhoneDevName_.invoke(mSeldaNixTvBridge);
            return dev_name;
        } catch (Exception e) {
            Log.e(TAG, "getPhoneDevName(): invoke function error");
        }
        return dev_name;
    }


    /**
     * No-argument forwarder; any delay behaviour happens inside the loaded bridge.
     */
    public void setActivityReadyStatusDelayed() {
        if (!mInited) {
            Log.e(TAG, "setActivityReadyStatusDelayed(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setActivityReadyStatusDelayed_ == null) {
                func_setActivityReadyStatusDelayed_ = mSeldanixTvBridgeClass.getDeclaredMethod("setActivityReadyStatusDelayed");
                func_setActivityReadyStatusDelayed_.setAccessible(true);
                Log.i(TAG, "setActivityReadyStatusDelayed(): function init success");
            }
            func_setActivityReadyStatusDelayed_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "setActivityReadyStatusDelayed(): invoke function error");
        }
    }

    /**
     * No-argument forwarder using the same cached lookup.
     */
    public void notifyActivityReady() {
        if (!mInited) {
            Log.e(TAG, "notifyActivityReady(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_notifyActivityReady_ == null) {
                func_notifyActivityReady_ = mSeldanixTvBridgeClass.getDeclaredMethod("notifyActivityReady");
                func_notifyActivityReady_.setAccessible(true);
                Log.i(TAG, "notifyActivityReady(): function init success");
            }
            func_notifyActivityReady_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityReady(): invoke function error");
        }
    }

    /**
     * No-argument forwarder using the same cached lookup.
     */
    public void indicateActivitySwitching() {
        if (!mInited) {
            Log.e(TAG, "indicateActivitySwitching(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_indicateActivitySwitching_ == null) {
                func_indicateActivitySwitching_ = mSeldanixTvBridgeClass.getDeclaredMethod("indicateActivitySwitching");
                func_indicateActivitySwitching_.setAccessible(true);
                Log.i(TAG, "indicateActivitySwitching(): function init success");
            }
            func_indicateActivitySwitching_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "indicateActivitySwitching(): invoke function error");
        }
    }

    /**
     * No-argument forwarder using the same cached lookup.
     */
    public void indicateActivityShutDownWithoutCrash() {
        if (!mInited) {
            Log.e(TAG, "indicateActivityShutDownWithoutCrash(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_indicateActivityShutDownWithoutCrash_ == null) {
                func_indicateActivityShutDownWithoutCrash_ = mSeldanixTvBridgeClass.getDeclaredMethod("indicateActivityShutDownWithoutCrash");
                func_indicateActivityShutDownWithoutCrash_.setAccessible(true);
                Log.i(TAG, "indicateActivityShutDownWithoutCrash(): function init success");
            }
            func_indicateActivityShutDownWithoutCrash_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "indicateActivityShutDownWithoutCrash(): invoke function error");
        }
    }

    /**
     * Has no mInited check of its own, because both of its callers check first. A null
     * mSeldanixTvBridgeClass would throw here, be caught, and give null.
     */
    private Object createControlPageSetting(String url, String setting_json) {
        Object control_page_setting_object = null;
        try {
            if (func_createControlPageSetting_ == null) {
                Class<?>[] ptypes = new Class<?>[]{String.class, String.class};
                func_createControlPageSetting_ = mSeldanixTvBridgeClass.getDeclaredMethod("createControlPageSetting", ptypes);
                Log.i(TAG, "createControlPageSetting(): function init success");
            }
            // A null receiver is accepted by Method.invoke only for static methods, so this needs
            // no bridge instance and can run before the bridge constructor does.
            control_page_setting_object = func_createControlPageSetting_.invoke(null, url, setting_json);
        } catch (Exception e) {
        	Log.e(TAG, "createControlPageSetting(): invoke function error");
        }
        return control_page_setting_object;
    }

    /**
     * A null setting returns silently, even before the mInited check, so no error is logged in
     * that case.
     */
    public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting page_setting) {
        if (page_setting == null) {
            return;
        }
        if (!mInited) {
            Log.e(TAG, "changeControlPage(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // If the conversion fails, the bridge's changeControlPage is still invoked, with null as
        // its argument.
        Object control_page_setting_internal = createControlPageSetting(page_setting.getUrl(), page_setting.getConfig().toString());
        try {
            if (func_changeControlPage_ == null) {
                func_changeControlPage_ = mSeldanixTvBridgeClass.getDeclaredMethod("changeControlPage", Object.class);
                func_changeControlPage_.setAccessible(true);
                Log.i(TAG, "changeControlPage(): function init success");
            }
            func_changeControlPage_.invoke(mSeldaNixTvBridge, control_page_setting_internal);
        } catch (Exception e) {
            Log.e(TAG, "changeControlPage(): invoke function error");
        }
    }

    /**
     * The millisecond count is boxed to Integer by invoke and passed through without checking its
     * range.
     */
    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        if (!mInited) {
            Log.e(TAG, "indicateSwitchingToMainGame(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_indicateSwitchingToMainGame_ == null) {
                func_indicateSwitchingToMainGame_ = mSeldanixTvBridgeClass.getDeclaredMethod("indicateSwitchingToMainGame", int.class);
                func_indicateSwitchingToMainGame_.setAccessible(true);
                Log.i(TAG, "indicateSwitchingToMainGame(): function init success");
            }
            func_indicateSwitchingToMainGame_.invoke(mSeldaNixTvBridge, time_ms_to_keep_launcher_control_url);
        } catch (Exception e) {
            Log.e(TAG, "indicateSwitchingToMainGame(): invoke function error");
        }
    }

    /**
     * Returns null when not inited, when the bridge returns no controller, or when the lookup or
     * invoke throws. Otherwise it wraps the controller object with the loaded controller class and
     * the stored context.
     */
    public WebViewProxy createWebView(Activity host_activity) {
        if (!mInited) {
            Log.e(TAG, "createWebView(): SeldaNixTvBridgeProxy not inited");
            return null;
        }
        WebViewProxy webview_proxy = null;
        try {
            if (func_createWebView_ == null) {
                func_createWebView_ = mSeldanixTvBridgeClass.getDeclaredMethod("createWebView", Activity.class);
                func_createWebView_.setAccessible(true);
                Log.i(TAG, "createWebView(): function init success");
            }
            Object webview_controller = func_createWebView_.invoke(mSeldaNixTvBridge, host_activity);
            if (webview_controller != null) {
                // The proxy gets the Class together with the instance, so it can find controller
                // methods the same reflective way this class does.
                webview_proxy = new WebViewProxy(mContext, mWebViewController, webview_controller);
            } else {
               Log.e(TAG, "showWebView(): create webview failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "showWebView(): invoke function error");
        }
        return webview_proxy;
    }

    /**
     * On failure the full stack trace is logged, unlike most of the other wrappers.
     */
    public void showPhoneIntroduce() {
        if (!mInited) {
            Log.e(TAG, "showPhoneIntroduce(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_showPhoneIntroduce_ == null) {
                func_showPhoneIntroduce_ = mSeldanixTvBridgeClass.getDeclaredMethod("showPhoneIntroduce");
                func_showPhoneIntroduce_.setAccessible(true);
                Log.i(TAG, "showPhoneIntroduce(): function init success");
            }
            func_showPhoneIntroduce_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors, true));
            String errorstr = errors.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, errorstr);
            Log.e(TAG, "Class error");
        }
    }

    /**
     * No-argument forwarder using the same cached lookup.
     */
    public void hidePhoneIntroduce() {
        if (!mInited) {
            Log.e(TAG, "hidePhoneIntroduce(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_hidePhoneIntroduce_ == null) {
                func_hidePhoneIntroduce_ = mSeldanixTvBridgeClass.getDeclaredMethod("hidePhoneIntroduce");
                func_hidePhoneIntroduce_.setAccessible(true);
                Log.i(TAG, "hidePhoneIntroduce(): function init success");
            }
            func_hidePhoneIntroduce_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "showPhoneIntroduce(): invoke function error");
        }
    }


    /**
     * The bridge signature lists renew before the listener, so the arguments are reordered. The
     * call is invoke(bridge, settings_str, renew, listener, onFinished, onProgressUpdate,
     * onFailed), matching (String, boolean, Object, Method, Method, Method).
     */
    public void downloadFile(String settings_str, SeldaNixTvBridgeClient.DownloadStatusListener listener, boolean renew) {
        if (!mInited) {
            Log.e(TAG, "downloadFile(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_downloadFile_ == null) {
                func_downloadFile_ = mSeldanixTvBridgeClass.getDeclaredMethod("downloadFile", String.class,
                        boolean.class, Object.class, Method.class, Method.class, Method.class);
                func_downloadFile_.setAccessible(true);
                Log.i(TAG, "downloadFile(): function init success");
            }
            Method on_finished_func = SeldaNixTvBridgeClient.DownloadStatusListener.class
            		.getDeclaredMethod("onFinished");
            // onProgressUpdate takes a primitive double and onFailed a primitive int; these
            // lookups must match those types exactly.
            Method on_progress_update_func = SeldaNixTvBridgeClient.DownloadStatusListener.class
            		.getDeclaredMethod("onProgressUpdate", double.class);
            Method on_failed_func = SeldaNixTvBridgeClient.DownloadStatusListener.class
            		.getDeclaredMethod("onFailed", int.class);
            on_finished_func.setAccessible(true);
            on_progress_update_func.setAccessible(true);
            on_failed_func.setAccessible(true);
            func_downloadFile_.invoke(mSeldaNixTvBridge, settings_str,
                    renew, listener, on_finished_func, on_progress_update_func, on_failed_func);
        } catch (Exception e) {
            Log.e(TAG, "downloadFile(): invoke function error");
        }

    }

    /**
     * Forwards the settings string and the renew flag in the same order as the bridge declares
     * them.
     */
    public void installWebFile(String settings_str, boolean renew) {
        if (!mInited) {
            Log.e(TAG, "installWebFile(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_installWebFile_ == null) {
                func_installWebFile_ = mSeldanixTvBridgeClass.getDeclaredMethod("installWebFile", String.class, boolean.class);
                func_installWebFile_.setAccessible(true);
                Log.i(TAG, "installWebFile(): function init success");
            }
            func_installWebFile_.invoke(mSeldaNixTvBridge, settings_str, renew);
        } catch (Exception e) {
            Log.e(TAG, "installWebFile(): invoke function error");
        }
    }


    // enable multi-players mode
    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        if (!mInited) {
            Log.e(TAG, "enableMultiPlayers(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // Three strings are forwarded in order as game name, client URL and JSON parameters; none
        // are checked here.
        try {
            if (func_enableMultiPlayers_ == null) {
                func_enableMultiPlayers_ = mSeldanixTvBridgeClass.getDeclaredMethod("enableMultiPlayers", String.class, String.class, String.class);
                func_enableMultiPlayers_.setAccessible(true);
                Log.i(TAG, "enableMultiPlayers(): function init success");
            }
            func_enableMultiPlayers_.invoke(mSeldaNixTvBridge, game_name, client_url, json_params);
        } catch (Exception e) {
            Log.e(TAG, "enableMultiPlayers(): invoke function error");
        }
    }

    // disable multi-players mode
    public void disableMultiPlayers() {
        if (!mInited) {
            Log.e(TAG, "disableMultiPlayers(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // No-argument forwarder using the same cached lookup.
        try {
            if (func_disableMultiPlayers_ == null) {
                func_disableMultiPlayers_ = mSeldanixTvBridgeClass.getDeclaredMethod("disableMultiPlayers");
                func_disableMultiPlayers_.setAccessible(true);
                Log.i(TAG, "disableMultiPlayers(): function init success");
            }
            func_disableMultiPlayers_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "disableMultiPlayers(): invoke function error");
        }
    }

    /**
     * Has no mInited check. It returns null before the load finishes, or when loading stopped at
     * or before this class.
     */
    public Class<?> getReceiverPinClass() {
        return mCastLinkerReceiverPinClass;
    }
    /**
     * Also has no mInited check, and is null under the same conditions as the other pin class.
     */
    public Class<?> getImeReceiverPinClass() {
        return mImeReceiverPinClass;
    }

    /**
     * The Method is held in a local variable, so unlike the other wrappers the lookup runs on
     * every call instead of being cached in a field.
     */
    public void disableSdkAutoUpdate() {
        if (!mInited) {
            Log.e(TAG, "disableSdkAutoUpdate(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        Method func_disableSdkAutoUpdate = null;
        // Starts at 0 on every call, so the lookup branch below always runs.
        int init_step = 0;
        try {
            if (init_step == 0) {
                func_disableSdkAutoUpdate = mSeldanixTvBridgeClass.getDeclaredMethod("disableSdkAutoUpdate");
                Log.i(TAG, "disableSdkAutoUpdate(): function init success");
                ++init_step;
            }

            func_disableSdkAutoUpdate.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "disableSdkAutoUpdate(): invoke function error");
        }
    }

    /**
     * Posting to the main looper makes the callback run on the main thread, not on the loader
     * thread that calls this method.
     */
    private void onLoadCallback() {
        mMainThreadHandler.post(mOnloadCallback);
    }
}
