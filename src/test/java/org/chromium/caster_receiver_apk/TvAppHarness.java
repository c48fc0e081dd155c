package org.chromium.caster_receiver_apk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.concurrent.Callable;

import org.chromium.service_server.ServiceHost;
import org.robolectric.RuntimeEnvironment;

/** The TV app started through TvAppHost, given keys straight through its key chain, as its root layout does. */
public final class TvAppHarness {
    private TvAppHarness() {
    }

    /** The activity after its start from the launcher intent (TvAppHost): helpers ready, the home tab in front. */
    public static TvMainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return TvAppHost.launch(new ServiceHost(app), app, null).activity;
    }

    /** One key through the app's key chain; true when the chain consumed it. */
    public static boolean key(TvMainActivity activity, int action, int key_code) {
        boolean consumed = activity.mUserInput.dispatchKeyEvent(new KeyEvent(action, key_code));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /** Runs the main looper, letting worker threads go on, until the condition holds (5 s at most). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting: " + what);
    }
}
