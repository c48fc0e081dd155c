/*
 * Loads extension plugins listed as a JSON array in the hosting activity's intent, creates one
 * instance of each, and later calls two reflective hooks on those instances. The constructor
 * parses the array and loads each dex through DLPluginManager, writing optimized output under the
 * app's private "dyload" directory. It then stores the resulting plugin package and instance back
 * into that entry's own JSONObject. startExtension builds a per-entry context object and calls
 * each instance's startExtension. registerJavascript passes each instance the content view and a
 * method handle, then discards the array, so both public methods do nothing once
 * registerJavascript has run.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import com.ryg.dynamicload.internal.DLPluginManager;
import com.ryg.dynamicload.internal.DLPluginPackage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionsHelper {

    private static final String TAG = "ExtensionsHelper";

    private TvMainActivity mTvMainActivity = null;

    /**
     * Null when the intent carries no extensions extra or its JSON fails to parse. After loading,
     * each entry that loaded also holds the keys "plugin_package" and "ext_instance".
     */
    private JSONArray mExtensionsInfo = null;

    public ExtensionsHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
        Log.e(TAG, "create ExtensionsHelper.");

        Context context = mTvMainActivity.getActualActivity();
        // Resolves to the absolute path of the private "dyload" directory plus "/optimized".
        String dex_optimized_dir = context.getDir("dyload", Context.MODE_PRIVATE).getAbsolutePath()
                + "/optimized";
        try {
            DiskIOUtils.createDir(dex_optimized_dir);

            String extensions = mTvMainActivity.getActualActivity().getIntent()
                    .getStringExtra("extra.seldanix.sdk.extensions");
            if (extensions != null) {
                mExtensionsInfo = new JSONArray(extensions);
                loadExtensions(dex_optimized_dir);
            }
        } catch (Exception e1) {
            Log.e(TAG, "create Extension helper failed.");
            e1.printStackTrace();
        }
    }

    public void startExtension() {
        if (mExtensionsInfo == null) {
            return;
        }

        // Each entry has its own try, so one failing extension never prevents the others from
        // starting.
        for (int idx = 0; idx < mExtensionsInfo.length(); idx++) {
            try {
                JSONObject ext_info = mExtensionsInfo.getJSONObject(idx);
                DLPluginPackage plugin_pkg = (DLPluginPackage) ext_info.get("plugin_package");
                // Entries without "ext_ctx_class_name" are skipped entirely, so their
                // startExtension hook is never called.
                String ext_ctx_name = ext_info.optString("ext_ctx_class_name", null);
                if (ext_ctx_name != null) {
                    Class<?> dex_class = plugin_pkg.classLoader.loadClass(ext_ctx_name);
                    // The context class must declare a public constructor taking exactly these
                    // five types. It receives the plugin's own class loader, assets, resources and
                    // package info, alongside the real activity.
                    Constructor<?> extctx_constructor = dex_class.getConstructor(Context.class,
                            ClassLoader.class, AssetManager.class, Resources.class,
                            PackageInfo.class);
                    Object ext_ctx = extctx_constructor.newInstance(
                            mTvMainActivity.getActualActivity(), plugin_pkg.classLoader,
                            plugin_pkg.assetManager, plugin_pkg.resources, plugin_pkg.packageInfo);

                    Object ext_instance = ext_info.get("ext_instance");
                    runExtStartExtensionMethod(ext_instance, ext_ctx);
                }
            } catch (Exception e) {
                Log.e(TAG, "call Extension startExtension() failed.");
                e.printStackTrace();
            }
        }
    }

    public void registerJavascript() {
        if (mExtensionsInfo == null) {
            return;
        }

        for (int idx = 0; idx < mExtensionsInfo.length(); idx++) {
            try {
                // An entry skipped during loading has no "ext_instance", so get throws and only
                // that entry is logged.
                Object ext_instance = mExtensionsInfo.getJSONObject(idx).get("ext_instance");
                runExtRegisterJavascriptMethod(ext_instance);
            } catch (Exception e) {
                Log.e(TAG, "call Extension registerJavascript() failed.");
                e.printStackTrace();
            }
        }
        // Releases this helper's references to every plugin instance. Calling startExtension after
        // this point returns immediately.
        clearExtensionsInfo();
    }

    private void loadExtensions(String optimized_dir) throws Exception {
        for (int idx = 0; idx < mExtensionsInfo.length(); idx++) {
            JSONObject ext_info = mExtensionsInfo.getJSONObject(idx);
            String ext_path = ext_info.getString("ext_dex_path");
            String ext_class_name = ext_info.getString("ext_impl_class_name");
            String ext_sodir = ext_info.optString("ext_shared_lib_path", null);

            // A missing dex file is skipped silently, leaving the entry without "plugin_package"
            // and "ext_instance".
            if (DiskIOUtils.isFileExist(ext_path) == false)
                continue;

            DLPluginPackage plugin_pkg = loadDexClass(ext_path, ext_sodir, optimized_dir,
                    ext_class_name);
            if (plugin_pkg == null) {
                Log.e(TAG, "Failed to load " + ext_class_name + " @ " + ext_path);
                continue;
            }
            // Failures from here on are not caught per entry, so they propagate and abort the rest
            // of the loop.
            Class<?> dex_class = plugin_pkg.classLoader.loadClass(ext_class_name);
            // The implementation class needs a public no-argument constructor.
            Constructor<?> ext_constructor = dex_class.getConstructor();
            Object ext_instance = ext_constructor.newInstance();
            ext_info.put("plugin_package", plugin_pkg);
            ext_info.put("ext_instance", ext_instance);
        }
    }

    /**
     * Returns null instead of throwing when loading fails, and the caller then skips that entry.
     */
    private DLPluginPackage loadDexClass(String ext_path, String ext_sopath, String optimized_dir,
            String ext_class_name) {
        DLPluginPackage plugin_pkg = null;
        try {
            DLPluginManager plugin_mgr = DLPluginManager.getInstance(mTvMainActivity
                    .getActualActivity());
            plugin_pkg = plugin_mgr.loadApkUseSystemLoader(ext_path, ext_sopath, optimized_dir);
            Log.i(TAG, "load and create " + ext_class_name + " success");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load " + ext_class_name + " at " + ext_path);
            e.printStackTrace();
        }
        return plugin_pkg;
    }

    private void runExtStartExtensionMethod(Object ext_instance, Object extension_context)
            throws Exception {
        // If no matching method exists anywhere in the hierarchy, this yields null. The next line
        // then throws NullPointerException, which startExtension's catch logs.
        Method start_extension = getAccessibleMethod(ext_instance, "startExtension",
                Activity.class, Object.class);
        start_extension.setAccessible(true);
        start_extension.invoke(ext_instance, mTvMainActivity.getActualActivity(), extension_context);
    }

    private void runExtRegisterJavascriptMethod(Object ext_instance) throws Exception {
        // The extension receives both the content view and the declared, possibly non-public, add
        // method, so it can register its own JavaScript objects by invoking that method.
        Object content_view = mTvMainActivity.quickGet(ContentViewProxy.class);
        Method adding_method = ContentViewProxy.class.getDeclaredMethod(
                "addJavascriptInterfaceNoAnnotation", Object.class, String.class);
        Method register_javascript = getAccessibleMethod(ext_instance, "registerJavascript",
                Object.class, Method.class);
        register_javascript.setAccessible(true);
        register_javascript.invoke(ext_instance, content_view, adding_method);
    }

    private void clearExtensionsInfo() {
        mExtensionsInfo = null;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * match, so a subclass declaration shadows one in a parent. Parameter types must match
     * exactly, and null is returned when nothing matches.
     */
    private Method getAccessibleMethod(Object object, String name, Class<?>... parameterTypes)
            throws Exception {
        Method method = null;
        for (Class<?> clazz = object.getClass(); method == null && clazz != null; clazz = clazz
                .getSuperclass()) {
            try {
                method = clazz.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // ignore exception
            }
        }
        if (method != null) {
            method.setAccessible(true);
        }
        return method;
    }
}
