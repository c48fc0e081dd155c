package org.chromium.caster_receiver_apk.SubModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Second handler of the key chain: it would swallow keys while a loader of a native app's web page
 * is up. Nothing in this build opens such a loader, so no key is swallowed.
 */
public class NativeAppWebLoader {
    public NativeAppWebLoader(TvMainActivity activity) {
    }

    /** Returns true when the key was consumed by the loader. */
    public boolean processKey(KeyEvent event) {
        return false;
    }
}
