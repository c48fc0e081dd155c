/*
 * Stand-in for the browser engine's PathUtils (org.chromium.base, Chromium content shell): where
 * the engine keeps its data files.
 */
package org.chromium.base;

import android.content.Context;

public abstract class PathUtils {
    private PathUtils() {
    }

    /** The engine's private data folder of this app. */
    public static String getDataDirectory(Context appContext) {
        return appContext.getDir("content_shell", Context.MODE_PRIVATE).getPath();
    }
}
