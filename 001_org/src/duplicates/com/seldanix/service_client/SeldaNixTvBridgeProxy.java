/*
 * Loads four classes from a dex file at runtime and forwards a client API to an instance of the
 * loaded bridge class by reflection. The constructor builds a class loader over the library path,
 * loads the classes, records the result in mInited and posts the caller's onload callback to the
 * main thread. One of the SeldaNixTvBridge overloads must then build the bridge object. Most
 * forwarding methods check mInited, look up their target Method once, cache it in a field and
 * invoke it on that object. Failures are caught and logged, and methods fall back to false,
 * "UNKNOWN", null or doing nothing. Client listeners cross the loader boundary as an Object plus
 * the Method objects the library should call on it.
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
 * Proxy over classes loaded at runtime from a dex library: every call reaches the loaded
 * SeldaNixTvBridge instance by reflection, so signatures here must match the library's declared
 * methods exactly, or the call fails and is only logged.
 */
public class SeldaNixTvBridgeProxy {
    public static String TAG = "SeldaNixTvBridgeProxy";

    /**
     * Handles to the loaded classes. Each stays null if the constructor returns early, or if its
     * own load or an earlier load in the constructor throws.
     */
    private Class<?> mSeldanixTvBridgeClass = null;
    private Class<?> mCastLinkerReceiverPinClass = null;
    private Class<?> mImeReceiverPinClass = null;
    private Class<?> mWebViewController = null;
    /**
     * Replaced only by a successful SeldaNixTvBridge call. A failed call leaves whatever value was
     * there before.
     */
    private Object mSeldaNixTvBridge;
    /**
     * Posted once, at the end of the constructor. A null callback means the constructor returns
     * before storing it, so nothing is ever posted.
     */
    private Runnable mOnloadCallback = null;
    /**
     * Set once the constructor gets past class loading and all four classes loaded. A null onload
     * callback or a failed class load leaves it false.
     */
    private boolean mInited = false;
    /**
     * Content id given to the constructor. The SeldaNixTvBridge overloads take their own id
     * argument and do not read this field.
     */
    private String mContentPairId = null;
    /**
     * Supplies the package name for the dex output path and the self package info passed to the
     * bridge, and is handed to each WebViewProxy.
     */
    public Context mContext = null;
    private LocalDexLibInfo mLocalDexLibInfo = null;

    /**
     * Created by the field initializer, before the constructor body runs, so it exists even after
     * the early return. It is bound to the main looper, so anything posted to it runs on the main
     * thread whichever thread built the proxy.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public SeldaNixTvBridgeProxy(Context ctx,
                              LocalDexLibInfo lib_info,
                              String content_id,
                              Runnable onload_callback) {
        // A null callback stops construction here. Nothing is loaded, no context or library info
        // is stored, and the caller is never notified.
        if (onload_callback == null) {
            Log.e(TAG, "SeldaNixTvBridgeProxy(): onload callback is null");
            return;
        }
        mOnloadCallback = onload_callback;
        mContext = ctx;
        mContentPairId = content_id;
        mLocalDexLibInfo = lib_info;

        Log.i(TAG, "SeldaNixTvBridgeProxy(): start to init");
        // ctx and lib_info are dereferenced outside any try, so a null for either throws out of
        // the constructor before the callback is posted. For package com.example the directory is
        // /data/data/com.example/dex_output/.
        String dex_output_path = "/data/data/" + mContext.getPackageName()
                + "/dex_output/";
        String dex_path = mLocalDexLibInfo.getLibPath();
        boolean classes_loaded = false;
        {
            try {
                // A failed directory creation is only logged, and building the class loader still
                // goes ahead.
                DiskIOUtils.createDir(dex_output_path);
            } catch (IOException e) {
                Log.e(TAG, "SeldaNixTvBridgeProxy(): createDir failed path=" + dex_output_path);
            }
            // The system class loader is the parent, so classes from the dex resolve platform
            // classes but not this app's own classes. That is why bridge arguments travel as
            // Object and listener callbacks as Method values.
            ClassLoader localClassLoader = ClassLoader.getSystemClassLoader();
            DexClassLoader dexClassLoader = new DexClassLoader(dex_path, dex_output_path, null,
                    localClassLoader);
            try {
                // All four classes load in one try. If one fails, those after it stay null and
                // mInited stays false.
                mSeldanixTvBridgeClass = dexClassLoader.loadClass("org.chromium.content.browser.service_public.SeldaNixTvBridge");
                mCastLinkerReceiverPinClass = dexClassLoader.loadClass("org.chromium.content.browser.service_public.CastLinkerReceiverPinProxy");
                mImeReceiverPinClass = dexClassLoader.loadClass("org.chromium.content.browser.service_public.ImeReceiverPinDelegate");
                mWebViewController = dexClassLoader.loadClass("org.chromium.content.browser.service_public.WebViewController");
                classes_loaded = true;
                Log.i(TAG, "SeldaNixTvBridgeProxy(): load class success");
            } catch (Exception e) {
                // The stack trace goes to standard error and also, through a StringWriter, to the
                // log as a single message.
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw, true));
                String str = sw.toString();
                Log.e(TAG, "==========");
                Log.e(TAG, str);
                Log.e(TAG, "Class error");
            }
        }
        Log.i(TAG, "SeldaNixTvBridgeProxy(): init done");
        // Set before the callback is posted, so the callback sees a proxy that reports whether it
        // loaded.
        mInited = classes_loaded;
        onLoadCallback();
    }

    /**
     * False if loading the classes failed; see mInited.
     */
    public boolean isBridgeProxyLoadSuccess() {
        return mInited;
    }

    /**
     * Builds the bridge instance for an Application/Activity host. It must run before any method
     * that invokes on mSeldaNixTvBridge; until then those calls pass a null target and fail.
     */
    public void SeldaNixTvBridge(Application application, Activity activity, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting)
    {
        if (!mInited) {
            Log.e(TAG, "SeldaNixTvBridge() 1: SeldaNixTvBridgeProxy not inited");
            return;
        }
        // Stays null when no setting is given. A failed conversion also yields null, and the
        // constructor below still receives it.
        Object control_page_setting_internal = null;
        try {
            if (control_page_setting != null) {
                // getConfig() must be non-null here. An exception from it is caught below, and no
                // bridge is built.
                control_page_setting_internal = createControlPageSetting(control_page_setting.getUrl(), control_page_setting.getConfig().toString());
            }
            Constructor<?> localConstructor;
            // Needs a public constructor with exactly these five parameter types. The setting
            // travels as Object because its library type is not visible from this loader.
            localConstructor = mSeldanixTvBridgeClass.getConstructor(Application.class, Activity.class, String.class, Object.class, PackageInfo.class);
            // If construction throws, the assignment is skipped and mSeldaNixTvBridge keeps its
            // previous value, which is null on the first call.
            mSeldaNixTvBridge = localConstructor.newInstance(application, activity, content_pair_id, control_page_setting_internal, SeldaNixPackageInfo.getSelfPackageInfo(mContext));
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String str = sw.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, str);
            Log.e(TAG, "SeldaNixTvBridge() 1: create Class error");
        }
    }

    /**
     * This variant needs a library constructor taking (Context, String, Object), with no Activity
     * and no package info. Its failures are logged without a stack trace.
     */
    public void SeldaNixTvBridge(Context ctx, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting)
    {
        if (!mInited) {
            Log.e(TAG, "SeldaNixTvBridge() 2: SeldaNixTvBridgeProxy not inited");
            return;
        }
        Object control_page_setting_internal = null;
        try {
            if (control_page_setting != null) {
                control_page_setting_internal = createControlPageSetting(control_page_setting.getUrl(), control_page_setting.getConfig().toString());
            }
            Constructor<?> localConstructor;
            localConstructor = mSeldanixTvBridgeClass.getConstructor(Context.class, String.class, Object.class);
            mSeldaNixTvBridge = localConstructor.newInstance(ctx, content_pair_id, control_page_setting_internal);
        } catch (Exception e) {
            Log.e(TAG, "SeldaNixTvBridge() 2: create Class error");
        }
    }

    /**
     * Cached after the first successful lookup. A failed lookup leaves it null, so the next call
     * tries again; every func_ field below works the same way. The caches are plain unsynchronized
     * fields, so concurrent first calls may each repeat the lookup.
     */
    private Method func_startBridge_ = null;
    public void startBridge(IBinder service)
    {
        if (!mInited) {
            Log.e(TAG, "startBridge(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_startBridge_ == null) {
                // getDeclaredMethod matches only methods declared on the bridge class itself, not
                // inherited ones, and the parameter types must match exactly. setAccessible allows
                // non-public methods to be invoked.
                func_startBridge_ = mSeldanixTvBridgeClass.getDeclaredMethod("startBridge", IBinder.class);
                func_startBridge_.setAccessible(true);
                Log.i(TAG, "startBridge(): function init success");
            }
            // Any exception is caught and only logged. That covers a null bridge target and also
            // an exception thrown inside the library method, which arrives wrapped as
            // InvocationTargetException.
            func_startBridge_.invoke(mSeldaNixTvBridge, service);
        } catch (Exception e) {
            Log.e(TAG, "startBridge(): invoke function error");
        }
    }

    private Method func_endBridge_ = null;
    public void endBridge()
    {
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
            // Forwards with no arguments. The proxy keeps its bridge object and cached methods
            // afterwards, so later calls still reach the same instance.
            func_endBridge_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "endBridge(): invoke function error");
        }
    }

    private Method func_setMainServiceBridge_ = null;
    public void setMainServiceBridge(Object main_service_bridge)
    {
        if (!mInited) {
            Log.e(TAG, "setMainServiceBridge(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setMainServiceBridge_ == null) {
                // The library parameter is declared as Object, so any argument passes the lookup.
                // This proxy does not check the runtime type of main_service_bridge.
                func_setMainServiceBridge_ = mSeldanixTvBridgeClass.getDeclaredMethod("setMainServiceBridge", Object.class);
                func_setMainServiceBridge_.setAccessible(true);
                Log.i(TAG, "setMainServiceBridge(): function init success");
            }
            func_setMainServiceBridge_.invoke(mSeldaNixTvBridge, main_service_bridge);
        } catch (Exception e) {
            // Unlike most forwarders here, this failure also writes the full stack trace to the
            // log.
            Log.e(TAG, "setMainServiceBridge(): invoke function error");
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String str = sw.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, str);
            Log.e(TAG, "Class error");
         }
    }

    private Method func_isPhoneConnected_ = null;
    public boolean isPhoneConnected()
    {
        if (!mInited) {
            Log.e(TAG, "isPhoneConnected(): SeldaNixTvBridgeProxy not inited");
            return false;
        }
        try {
            // Lookup and invoke sit in separate try blocks. Not inited, a failed lookup and a
            // failed invoke all give the fallback false.
            if (func_isPhoneConnected_ == null) {
                func_isPhoneConnected_ = mSeldanixTvBridgeClass.getDeclaredMethod("isPhoneConnected");
                func_isPhoneConnected_.setAccessible(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "isPhoneConnected(): load function error");
            return false;
        }
        try {
            // The result is cast to Boolean and unboxed on return, still inside the try. A null or
            // non-Boolean result from the library therefore throws here and yields false.
            Boolean ret_val = (Boolean) func_isPhoneConnected_.invoke(mSeldaNixTvBridge);
            return ret_val;
        } catch (Exception e) {
            Log.e(TAG, "isPhoneConnected(): invoke function error");
            return false;
        }
    }

    private Method func_addStringListener_ = null;
    public void addStringListener(String listen_string, SeldaNixTvBridgeClient.StringListener listener)
    {
        if (!mInited) {
            Log.e(TAG, "addStringListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // Here the lookup sits outside the main try and returns early on failure. Either way,
        // nothing is registered.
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
            // The listener's onStringEvent(String, String) is passed as a Method with the listener
            // as its target, so the library can call back without seeing the listener interface.
            // This Method is looked up again on every call rather than cached.
            Method onevent_func = SeldaNixTvBridgeClient.StringListener.class.getDeclaredMethod("onStringEvent", String.class, String.class);
            onevent_func.setAccessible(true);
            func_addStringListener_.invoke(mSeldaNixTvBridge, listen_string, onevent_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "addStringListener(): invoke function error");
            return;
        }
    }

    private Method func_setSensorListener_ = null;
    public void setSensorListener(SeldaNixTvBridgeClient.SensorListener listener)
    {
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
            // The callback must be declared on SensorListener exactly as onSensorEvent(int, long,
            // float[]). Otherwise getDeclaredMethod throws NoSuchMethodException and the listener
            // is never set.
            Method onevent_func = SeldaNixTvBridgeClient.SensorListener.class.getDeclaredMethod("onSensorEvent", int.class, long.class, float[].class);
            onevent_func.setAccessible(true);
            func_setSensorListener_.invoke(mSeldaNixTvBridge, onevent_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "setSensorListener(): invoke function error");
        }
    }

    private Method func_setForceCloseActivityEventListener_ = null;
    public void setForceCloseActivityEventListener(SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener)
    {
        if (!mInited) {
            Log.e(TAG, "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setForceCloseActivityEventListener_ == null) {
                func_setForceCloseActivityEventListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("setForceCloseActivityEventListener", Method.class, Object.class);
                func_setForceCloseActivityEventListener_.setAccessible(true);
                Log.i(TAG, "setForceCloseActivityEventListener(): function init success");
            }
            // onForceCloseActivity takes no arguments. The library receives it paired with the
            // listener object that it runs on.
            Method on_close_activity_func = SeldaNixTvBridgeClient.ForceCloseActivityEventListener.class.getDeclaredMethod("onForceCloseActivity");
            on_close_activity_func.setAccessible(true);
            func_setForceCloseActivityEventListener_.invoke(mSeldaNixTvBridge, on_close_activity_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "setForceCloseActivityEventListener(): invoke function error");
        }
    }

    private Method func_addPhoneConnectListener_ = null;
    public void addPhoneConnectListener(SeldaNixTvBridgeClient.PhoneConnectListener listener)
    {
        if (!mInited) {
            Log.e(TAG, "addPhoneConnectListener(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_addPhoneConnectListener_ == null) {
                func_addPhoneConnectListener_ = mSeldanixTvBridgeClass.getDeclaredMethod("addPhoneConnectListener", Method.class, Method.class, Object.class);
                func_addPhoneConnectListener_.setAccessible(true);
                Log.i(TAG, "addPhoneConnectListener(): function init success");
            }
            // The two callbacks are passed connected first, then disconnect, matching the
            // library's (Method, Method, Object) parameter order.
            Method on_phone_connected_func = SeldaNixTvBridgeClient.PhoneConnectListener.class.getDeclaredMethod("onConnected");
            Method on_phone_disconnect_func = SeldaNixTvBridgeClient.PhoneConnectListener.class.getDeclaredMethod("onDisconnect");
            on_phone_connected_func.setAccessible(true);
            func_addPhoneConnectListener_.invoke(mSeldaNixTvBridge, on_phone_connected_func, on_phone_disconnect_func, listener);
        } catch (Exception e) {
            Log.e(TAG, "addPhoneConnectListener(): invoke function error");
        }
    }

    private Method func_sendStringToPhone_ = null;
    public void sendStringToPhone(String target_name, String message)
    {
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
            // Both strings are forwarded unchanged, with no null or empty checks in this proxy.
            func_sendStringToPhone_.invoke(mSeldaNixTvBridge, target_name, message);
        } catch (Exception e) {
            Log.e(TAG, "sendStringToPhone(): invoke function error");
        }
    }

    private Method func_setKeyboardEventFlag_ = null;
    public void setKeyboardEventFlag(boolean enable)
    {
        if (!mInited) {
            Log.e(TAG, "setKeyboardEventFlag(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setKeyboardEventFlag_ == null) {
                // Boolean.TYPE is the primitive boolean class, so this matches a library method
                // taking boolean. invoke boxes enable, and reflection unboxes it for the call.
                func_setKeyboardEventFlag_ = mSeldanixTvBridgeClass.getDeclaredMethod("setKeyboardEventFlag", Boolean.TYPE);
                func_setKeyboardEventFlag_.setAccessible(true);
                Log.i(TAG, "setKeyboardEventFlag(): function init success");
            }
            func_setKeyboardEventFlag_.invoke(mSeldaNixTvBridge, enable);
        } catch (Exception e) {
            Log.e(TAG, "setKeyboardEventFlag(): invoke function error");
        }
    }

    private Method func_setTouchEventFlag_ = null;
    public void setTouchEventFlag(boolean enable)
    {
        if (!mInited) {
            Log.e(TAG, "setTouchEventFlag(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_setTouchEventFlag_ == null) {
                func_setTouchEventFlag_ = mSeldanixTvBridgeClass.getDeclaredMethod("setTouchEventFlag", Boolean.TYPE);
                func_setTouchEventFlag_.setAccessible(true);
                Log.i(TAG, "setTouchEventFlag(): function init success");
            }
            // Same shape as setKeyboardEventFlag. The boxed flag is unboxed into the library's
            // primitive boolean parameter.
            func_setTouchEventFlag_.invoke(mSeldaNixTvBridge, enable);
        } catch (Exception e) {
            Log.e(TAG, "setTouchEventFlag(): invoke function error");
        }
    }

    private Method func_notifyActivityStateChange_ = null;
    public void notifyActivityStateChange(int new_state)
    {
        if (!mInited) {
            Log.e(TAG, "notifyActivityStateChange(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_notifyActivityStateChange_ == null) {
                // int.class matches only a primitive int parameter. new_state is forwarded with no
                // range check here.
                func_notifyActivityStateChange_ = mSeldanixTvBridgeClass.getDeclaredMethod("notifyActivityStateChange", int.class);
                func_notifyActivityStateChange_.setAccessible(true);
                Log.i(TAG, "notifyActivityStateChange(): function init success");
            }
            func_notifyActivityStateChange_.invoke(mSeldaNixTvBridge, new_state);
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityStateChange(): invoke function error");
        }
    }

    private Method func_getPhoneDevName_ = null;
    public String getPhoneDevName()
    {
        if (!mInited) {
            Log.e(TAG, "getPhoneDevName(): SeldaNixTvBridgeProxy not inited");
            return "UNKNOWN";
        }
        try {
            if (func_getPhoneDevName_ == null) {
                func_getPhoneDevName_ = mSeldanixTvBridgeClass.getDeclaredMethod("getPhoneDevName");
                func_getPhoneDevName_.setAccessible(true);
                Log.i(TAG, "getPhoneDevName(): function init success");
            }
            // Not inited and any exception both give "UNKNOWN". A null returned by the library is
            // passed through as null rather than replaced.
            String ret_val = (String) func_getPhoneDevName_.invoke(mSeldaNixTvBridge);
            return ret_val;
        } catch (Exception e) {
            Log.e(TAG, "getPhoneDevName(): invoke function error");
            return "UNKNOWN";
        }
    }

    private Method func_setActivityReadyStatusDelayed_ = null;
    public void setActivityReadyStatusDelayed()
    {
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
            // A no-argument forward. When the bridge was never built, the null target throws and
            // the failure is only logged.
            func_setActivityReadyStatusDelayed_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "setActivityReadyStatusDelayed(): invoke function error");
        }
    }

    private Method func_notifyActivityReady_ = null;
    public void notifyActivityReady()
    {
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
            // Callers get no result or error signal. A failure shows up only in the log.
            func_notifyActivityReady_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityReady(): invoke function error");
        }
    }

    private Method func_indicateActivitySwitching_ = null;
    public void indicateActivitySwitching()
    {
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
            // A no-argument forward, looked up once and reused on later calls.
            func_indicateActivitySwitching_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "indicateActivitySwitching(): invoke function error");
        }
    }

    private Method func_indicateActivityShutDownWithoutCrash_ = null;
    public void indicateActivityShutDownWithoutCrash()
    {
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
            // A no-argument forward. Its exceptions are swallowed like those of the other
            // forwarders.
            func_indicateActivityShutDownWithoutCrash_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "indicateActivityShutDownWithoutCrash(): invoke function error");
        }
    }

    private Method func_createControlPageSetting_ = null;
    /**
     * Converts a URL and a JSON text into the library's setting object by calling a library method
     * with no target. It has no mInited check of its own; its callers check first, and a null
     * class handle would only make it return null.
     */
    private Object createControlPageSetting(String url, String setting_json)
    {
        Object control_page_setting_object = null;
        try {
            if (func_createControlPageSetting_ == null) {
                func_createControlPageSetting_ = mSeldanixTvBridgeClass.getDeclaredMethod("createControlPageSetting", String.class, String.class);
                Log.i(TAG, "indicateActivityShutDownWithoutCrash(): function init success");
            }
            // Invoking with a null target works only for a static method. Any exception leaves the
            // result null, and callers forward that null on.
            control_page_setting_object = func_createControlPageSetting_.invoke(null, url, setting_json);
        } catch (Exception e) {
            Log.e(TAG, "indicateActivityShutDownWithoutCrash(): invoke function error");
        }
        return control_page_setting_object;
    }

    private Method func_changeControlPage_ = null;
    public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting page_setting)
    {
        // A null setting returns before the mInited check, so nothing is logged for it.
        if (page_setting == null) {
            return;
        }
        if (!mInited) {
            Log.e(TAG, "changeControlPage(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // This conversion runs outside the try, so a null getConfig() throws out to the caller. A
        // failed conversion yields null, and that null is still forwarded to the library.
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

    private Method func_indicateSwitchingToMainGame_ = null;
    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url)
    {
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
            // The value is forwarded unchanged as an int. The proxy does not check its sign or
            // range.
            func_indicateSwitchingToMainGame_.invoke(mSeldaNixTvBridge, time_ms_to_keep_launcher_control_url);
        } catch (Exception e) {
            Log.e(TAG, "indicateSwitchingToMainGame(): invoke function error");
        }
    }

    private Method func_createWebView_ = null;
    public WebViewProxy createWebView(Activity host_activity)
    {
        if (!mInited) {
            Log.e(TAG, "createWebView(): SeldaNixTvBridgeProxy not inited");
            return null;
        }
        try {
            if (func_createWebView_ == null) {
                func_createWebView_ = mSeldanixTvBridgeClass.getDeclaredMethod("createWebView", Activity.class);
                func_createWebView_.setAccessible(true);
                Log.i(TAG, "createWebView(): function init success");
            }
            // The library returns a controller object, which is wrapped together with the loaded
            // WebViewController class. The method returns null when not inited, when the library
            // returns null, or on any exception.
            Object webview_controller = func_createWebView_.invoke(mSeldaNixTvBridge, host_activity);
            if (webview_controller != null) {
                WebViewProxy webview_proxy = new WebViewProxy(mContext, mWebViewController, webview_controller);
                return webview_proxy;
            }
            else {
                Log.e(TAG, "showWebView(): create webview failed");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "showWebView(): invoke function error");
        }
        return null;
    }

    private Method func_showPhoneIntroduce_ = null;
    public void showPhoneIntroduce()
    {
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
            // Unlike hidePhoneIntroduce, a failure here writes the full stack trace to the log.
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String str = sw.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, str);
            Log.e(TAG, "Class error");
        }
    }

    private Method func_hidePhoneIntroduce_ = null;
    public void hidePhoneIntroduce()
    {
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
            // A no-argument forward. Failures are logged and otherwise ignored.
            func_hidePhoneIntroduce_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "showPhoneIntroduce(): invoke function error");
        }
    }

    private Method func_downloadFile_ = null;
    public void downloadFile(String settings_str, SeldaNixTvBridgeClient.DownloadStatusListener listener, boolean renew)
    {
        if (!mInited) {
            Log.e(TAG, "downloadFile(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_downloadFile_ == null) {
                // The library's parameter order differs from this method's: settings string,
                // renew, listener, then three callbacks. For example, downloadFile(s, l, true)
                // becomes the library call downloadFile(s, true, l, onFinished, onProgressUpdate,
                // onFailed).
                func_downloadFile_ = mSeldanixTvBridgeClass.getDeclaredMethod("downloadFile",
                        String.class, boolean.class, Object.class, Method.class, Method.class, Method.class);
                func_downloadFile_.setAccessible(true);
                Log.i(TAG, "downloadFile(): function init success");
            }

            Method on_finished_func = SeldaNixTvBridgeClient.DownloadStatusListener.class.getDeclaredMethod("onFinished");
            // All three callbacks must exist exactly on the listener interface: onFinished(),
            // onProgressUpdate(double) and onFailed(int). If any is missing, the download is never
            // requested.
            Method on_progress_update_func = SeldaNixTvBridgeClient.DownloadStatusListener.class.getDeclaredMethod("onProgressUpdate", double.class);
            Method on_failed_func = SeldaNixTvBridgeClient.DownloadStatusListener.class.getDeclaredMethod("onFailed", int.class);
            on_finished_func.setAccessible(true);
            on_progress_update_func.setAccessible(true);
            on_failed_func.setAccessible(true);

            func_downloadFile_.invoke(mSeldaNixTvBridge, settings_str, renew, listener, on_finished_func, on_progress_update_func, on_failed_func);
        } catch (Exception e) {
            Log.e(TAG, "downloadFile(): invoke function error");
        }
    }

    private Method func_installWebFile_ = null;
    public void installWebFile(String settings_str, boolean renew)
    {
        if (!mInited) {
            Log.e(TAG, "installWebFile(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_installWebFile_ == null) {
                func_installWebFile_ = mSeldanixTvBridgeClass.getDeclaredMethod("installWebFile",
                        String.class, boolean.class);
                func_installWebFile_.setAccessible(true);
                Log.i(TAG, "installWebFile(): function init success");
            }

            // Arguments go in the same order as the library's (String, boolean) parameters, and
            // renew is boxed for the call.
            func_installWebFile_.invoke(mSeldaNixTvBridge, settings_str, renew);
        } catch (Exception e) {
            Log.e(TAG, "installWebFile(): invoke function error");
        }
    }

    private Method func_enableMultiPlayers_ = null;
    public void enableMultiPlayers(String game_name, String client_url, String json_params)
    {
        if (!mInited) {
            Log.e(TAG, "enableMultiPlayers(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_enableMultiPlayers_ == null) {
                func_enableMultiPlayers_ = mSeldanixTvBridgeClass.getDeclaredMethod("enableMultiPlayers",
                        String.class, String.class, String.class);
                func_enableMultiPlayers_.setAccessible(true);
                Log.i(TAG, "enableMultiPlayers(): function init success");
            }
            // The three strings are forwarded in order. json_params is passed as text and is not
            // parsed here.
            func_enableMultiPlayers_.invoke(mSeldaNixTvBridge, game_name, client_url, json_params);
        } catch (Exception e) {
            Log.e(TAG, "enableMultiPlayers(): invoke function error");
        }
    }

    private Method func_disableMultiPlayers_ = null;
    public void disableMultiPlayers()
    {
        if (!mInited) {
            Log.e(TAG, "disableMultiPlayers(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        try {
            if (func_disableMultiPlayers_ == null) {
                func_disableMultiPlayers_ = mSeldanixTvBridgeClass.getDeclaredMethod("disableMultiPlayers");
                func_disableMultiPlayers_.setAccessible(true);
                Log.i(TAG, "disableMultiPlayers(): function init success");
            }

            // A no-argument forward. It does not need a prior enableMultiPlayers call on the proxy
            // side.
            func_disableMultiPlayers_.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "disableMultiPlayers(): invoke function error");
        }
    }

    public Class<?> getReceiverPinClass()
    {
        // No mInited check. Returns null if the constructor returned early, or if this load or the
        // bridge class load before it failed.
        return mCastLinkerReceiverPinClass;
    }

    public Class<?> getImeReceiverPinClass()
    {
        // This class loads third, so it is null if any of the first three loads failed or the
        // constructor returned early.
        return mImeReceiverPinClass;
    }

    public void disableSdkAutoUpdate()
    {
        if (!mInited) {
            Log.e(TAG, "disableSdkAutoUpdate(): SeldaNixTvBridgeProxy not inited");
            return;
        }
        // init_step is always 0, so the Method is looked up again on every call and never cached
        // in a field.
        int init_step = 0;
        Method func_disableSdkAutoUpdate = null;
        try {
            if (init_step == 0) {
                func_disableSdkAutoUpdate = mSeldanixTvBridgeClass.getDeclaredMethod("disableSdkAutoUpdate");
                Log.i(TAG, "disableSdkAutoUpdate(): function init success");
            }
            func_disableSdkAutoUpdate.invoke(mSeldaNixTvBridge);
        } catch (Exception e) {
            Log.e(TAG, "disableSdkAutoUpdate(): invoke function error");
        }
    }

    private void onLoadCallback() {
        // Posts the callback rather than running it, so it runs on the main thread after the
        // constructor has returned, even when the proxy is built on the main thread.
        mMainThreadHandler.post(mOnloadCallback);
    }
}
