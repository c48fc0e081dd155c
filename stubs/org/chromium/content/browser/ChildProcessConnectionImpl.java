/*
 * Stand-in for the browser engine's ChildProcessConnectionImpl (org.chromium.content.browser,
 * customised Chromium content shell), which binds the renderer process services. No renderer
 * process runs here: the stand-in only keeps the proxy service paths it is given.
 */
package org.chromium.content.browser;

import android.util.Log;

public class ChildProcessConnectionImpl {
    private static final String TAG = "ChildProcessConnection";

    private static volatile String sPluginDexPath;
    private static volatile String sPluginNativeLibPath;

    private ChildProcessConnectionImpl() {
    }

    /** Renderers are to be started through the host app's proxy service (plugin mode). */
    public static void usePluginProxyService(String dexPath, String nativeLibPath) {
        Log.i(TAG, "usePluginProxyService(): dex=" + dexPath + " lib=" + nativeLibPath);
        sPluginDexPath = dexPath;
        sPluginNativeLibPath = nativeLibPath;
    }
}
