/*
 * Stand-in for the browser engine's ContentShellActivity (org.chromium.content_shell_apk,
 * customised Chromium content shell run as a DynamicLoadApk plugin): the activity that starts the
 * browser. onCreate makes the command line ready, calls the loadEarly and onLibraryLoaded hooks
 * (no native library is loaded), sets up the ShellManager (the one in the layout, else one put
 * under the layout), makes the first shell named TAB_UNSPECIFIED, and posts
 * finishInitialization, the "browser started" hook, to the main looper.
 */
package org.chromium.content_shell_apk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

public class ContentShellActivity extends DLBasePluginActivity {
    /** When true, onCreate starts no browser. */
    protected boolean mSkipLaunchBrowser = false;

    private ShellManager mShellManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSkipLaunchBrowser) return;

        if (!CommandLine.isInitialized()) {
            CommandLine.init(null);
        }
        loadEarly();
        onLibraryLoaded();

        mShellManager = findShellManager(getWindow().getDecorView());
        if (mShellManager == null) {
            mShellManager = new ShellManager(this);
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(mShellManager, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mShellManager.launchFirstShell();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishInitialization(savedInstanceState);
            }
        });
    }

    /** Hook: first step of onCreate, before the native library would load. */
    protected void loadEarly() {
    }

    /** Hook: the native library is loaded. */
    protected void onLibraryLoaded() {
    }

    /** Hook: the browser process has started (posted after onCreate). */
    protected void finishInitialization(Bundle savedInstanceState) {
    }

    /** The activity that owns the window. */
    public Activity getActualActivity() {
        return that;
    }

    public ShellManager getShellManager() {
        return mShellManager;
    }

    public Shell getActiveShell() {
        return mShellManager != null ? mShellManager.getActiveShell() : null;
    }

    protected ContentViewCore getActiveContentViewCore() {
        Shell shell = getActiveShell();
        return shell != null ? shell.getContentViewCore() : null;
    }

    /** This app's package info, with its activities and meta-data. */
    protected PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
    }

    private static ShellManager findShellManager(View view) {
        if (view instanceof ShellManager) return (ShellManager) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ShellManager found = findShellManager(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
