/*
 * Stand-in for the browser engine's LibraryLoader (org.chromium.base.library_loader, customised
 * Chromium content shell), which loads the engine's native library. There is no native library
 * here: the stand-in only keeps the path it is told to load from.
 */
package org.chromium.base.library_loader;

import android.util.Log;

public class LibraryLoader {
    private static final String TAG = "LibraryLoader";

    private static volatile String sContentShellLibraryPath;

    private LibraryLoader() {
    }

    /** Where the content shell library is loaded from in plugin mode; null means the app's own. */
    public static void setContentShellLibraryPath(String path) {
        Log.i(TAG, "setContentShellLibraryPath(): " + path);
        sContentShellLibraryPath = path;
    }
}
