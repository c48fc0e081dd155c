package org.chromium.service_server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Does the host's part that Android does for the remote-control service under Robolectric: it
 * delivers the boot broadcast to the app's receivers, creates the service for a started intent,
 * hands its binder to bindService for the service action, hands later starts to the service and
 * runs the main looper in real time. Use with @Config(shadows = ServiceHost.RealSleep.class).
 */
public class ServiceHost {
	public static final String ACTION = "seldanix.service.Link_service";
	private static final long STEP_MS = 10;

	private final Application mApp;
	private ServiceController<? extends Service> mController = null;
	private int mStartId = 0;

	public ServiceHost(Application app) {
		mApp = app;
	}

	/** Delivers a broadcast to the receivers the manifest declares for it. */
	public void broadcast(Intent intent) throws Exception {
		for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(mApp, intent);
		}
	}

	public void boot() throws Exception {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run(0);
	}

	public Service getService() {
		return mController == null ? null : mController.get();
	}

	/** Runs the main looper in real time for this long, handing on started services. */
	public void run(long millis) throws Exception {
		long steps = Math.max(1, millis / STEP_MS);
		for (long i = 0; i < steps; i++) {
			handOnStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Thread.sleep(STEP_MS);
		}
	}

	/** Runs until the condition holds or the time is up; returns the condition. */
	public boolean runUntil(long max_millis, java.util.function.BooleanSupplier condition)
			throws Exception {
		for (long waited = 0; waited < max_millis; waited += STEP_MS) {
			if (condition.getAsBoolean()) {
				return true;
			}
			run(STEP_MS);
		}
		return condition.getAsBoolean();
	}

	/** Moves the main looper's clock on at once, running what falls due. */
	public void skip(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public void destroy() {
		if (mController != null) {
			mController.destroy();
		}
	}

	private void handOnStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				continue;
			}
			if (mController == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> service_class =
						(Class<? extends Service>) Class.forName(info.serviceInfo.name);
				mController = Robolectric.buildService(service_class, intent).create();
				Intent bind_intent = new Intent(ACTION).setPackage(mApp.getPackageName());
				IBinder binder = mController.get().onBind(bind_intent);
				shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind_intent,
						new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), binder);
			}
			mController.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/**
	 * SystemClock.sleep really sleeps, as on a device; the clock itself follows the main looper,
	 * which run() moves on in real time.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
