package org.chromium.caster_receiver_apk;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;
import android.widget.ToastPresenter;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.service_server.ServiceHost;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The TV's part in running the TV app under Robolectric, beside ServiceHost's part for the
 * service: the launcher intent, with what a launcher may add, starts TvMainActivity; the remote's
 * keys reach its window; a page's calls reach the objects the app gave the engine, on a thread of
 * their own; a finishing activity is taken down to destroyed.
 */
public class TvAppHost {
	private final ServiceHost mHost;
	private final ActivityController<? extends Activity> mController;
	public final TvMainActivity activity;

	private TvAppHost(ServiceHost host, ActivityController<? extends Activity> controller) {
		mHost = host;
		mController = controller;
		activity = (TvMainActivity) controller.get();
	}

	/** The app's launcher intent (MAIN/LAUNCHER) with the extras given. */
	public static Intent launcherIntent(Application app, Bundle extras) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	/** Starts the activity the launcher intent names and runs until it has made its home tab. */
	public static TvAppHost launch(ServiceHost host, Application app, Bundle extras) throws Exception {
		// the process has this JVM's pid, as /proc knows it
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		// the TV's external storage, at the path the app names (a phone's screenshot is saved there)
		new File("/sdcard").mkdirs();
		Intent intent = launcherIntent(app, extras);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity_class =
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		TvAppHost tv = new TvAppHost(host, Robolectric.buildActivity(activity_class, intent).setup());
		host.runUntil(15000, () -> tv.activity.getShellManager().isShellAlive("tab_home"));
		return tv;
	}

	/**
	 * A remote key pressed and released, as the system delivers it: the window in front (a
	 * dialog's, else the activity's) has the input focus, out of touch mode as on a TV, and the
	 * events go through its view root, on the thread that owns it, so focus moves and OK clicks.
	 */
	public void key(int key_code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow();
		// a window just shown is attached at its first traversal, on the thread that showed it
		try {
			mHost.runUntil(5000, () -> window.getDecorView().isAttachedToWindow());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!window.getDecorView().hasWindowFocus()) {
			window.setLocalFocus(true, false);
			waitForWindowThread(window);
		}
		long now = SystemClock.uptimeMillis();
		window.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key_code, 0));
		window.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key_code, 0));
		waitForWindowThread(window);
	}

	/** Runs what the window's looper has been given, and then the main looper's. */
	private static void waitForWindowThread(Window window) {
		shadowOf(window.getDecorView().getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A page calls object.method(args): from the engine's thread while the main looper runs.
	 * Returns the method's result; throws what it threw.
	 */
	public Object js(String object, String method, String... args) throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return activity.getShellManager().getContentViewProxy().invokeJavascriptInterface(object, method, args);
		}
		AtomicReference<Object> result = new AtomicReference<Object>();
		AtomicReference<RuntimeException> error = new AtomicReference<RuntimeException>();
		Thread page = new Thread(() -> {
			try {
				result.set(js(object, method, args));
			} catch (RuntimeException e) {
				error.set(e);
			} catch (Exception e) {
				error.set(new RuntimeException(e));
			}
		}, "page");
		page.start();
		mHost.runUntil(30000, () -> !page.isAlive());
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * A finishing activity is paused, stopped and destroyed, as the system does; true once it is
	 * destroyed.
	 */
	public boolean takeDownIfFinishing() {
		if (activity.isDestroyed()) {
			return true;
		}
		if (!activity.isFinishing()) {
			return false;
		}
		mController.pause().stop().destroy();
		return true;
	}

	/**
	 * A view's animation runs with the UI thread's frames, whichever thread starts it (a page's call
	 * comes on the engine's JavaBridge thread), as on a device, where the window's drawing runs it;
	 * Robolectric's ShadowView would run it with the starting thread's own choreographer. Set for
	 * every test in robolectric.properties.
	 */
	@Implements(value = Choreographer.class, isInAndroidSdk = false)
	public static class ViewAnimationFrames extends ShadowPausedChoreographer {
		@Implementation
		protected static Choreographer getInstance() {
			Choreographer ui_thread_frames = Choreographer.getMainThreadInstance();
			if (ui_thread_frames != null) {
				for (StackTraceElement caller : new Throwable().getStackTrace()) {
					if (caller.getClassName().startsWith(ShadowView.class.getName())) {
						return ui_thread_frames;
					}
				}
			}
			return reflector(StaticChoreographer.class).getInstance();
		}

		@ForType(Choreographer.class)
		interface StaticChoreographer {
			@Direct
			Choreographer getInstance();
		}
	}

	/**
	 * A text toast as the framework makes it for an app that targets an SDK below 30: with its view,
	 * the text in a LinearLayout (Robolectric's text toasts have none, whatever the target). Set
	 * for every test in robolectric.properties.
	 */
	@Implements(Toast.class)
	public static class TextToastView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
				toast.setView(ToastPresenter.getTextToastView(context, text));
			}
			return toast;
		}
	}

	/**
	 * Input the app injects (Instrumentation.sendKeySync, sendPointerSync) reaches its windows on
	 * the main thread, as the system's input manager delivers it; the injecting thread waits, 10 s
	 * at most. Use with @Config(shadows = TvAppHost.InjectedInput.class).
	 */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class InjectedInput extends ShadowInputManagerGlobal {
		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			FutureTask<Boolean> delivery = new FutureTask<Boolean>(() -> ShadowUiAutomation.injectInputEvent(event));
			new Handler(Looper.getMainLooper()).post(delivery);
			try {
				return delivery.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				return false;
			}
		}

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode, int target_uid) {
			return injectInputEvent(event, mode);
		}
	}
}
