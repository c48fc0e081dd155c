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
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Does the host's part that Android does for the app's services under Robolectric: it delivers the
 * boot broadcast to the app's receivers, creates the service a started intent names (once), hands
 * it that start and later ones, hands its binder to bindService for that intent (and for the
 * link service's action), and runs the main looper in real time. Use with
 * @Config(shadows = ServiceHost.RealSleep.class).
 */
public class ServiceHost {
	public static final String ACTION = "seldanix.service.Link_service";
	private static final long STEP_MS = 10;

	private final Application mApp;
	/** The services created, by class name. */
	private final Map<String, ServiceController<? extends Service>> mControllers =
			new LinkedHashMap<String, ServiceController<? extends Service>>();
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

	/** The link service, once started. */
	public Service getService() {
		ResolveInfo info = mApp.getPackageManager().resolveService(new Intent(ACTION).setPackage(mApp.getPackageName()), 0);
		ServiceController<? extends Service> controller = mControllers.get(info.serviceInfo.name);
		return controller == null ? null : controller.get();
	}

	/**
	 * Runs the main looper in real time for this long, handing on started services, those started
	 * in a step before the step ends (a broadcast sent to one of them right after is not lost).
	 */
	public void run(long millis) throws Exception {
		long steps = Math.max(1, millis / STEP_MS);
		for (long i = 0; i < steps; i++) {
			handOnStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			handOnStartedServices();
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
		for (ServiceController<? extends Service> controller : mControllers.values()) {
			controller.destroy();
		}
	}

	private void handOnStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				continue;
			}
			ServiceController<? extends Service> controller = mControllers.get(info.serviceInfo.name);
			if (controller == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> service_class =
						(Class<? extends Service>) Class.forName(info.serviceInfo.name);
				controller = Robolectric.buildService(service_class, intent).create();
				mControllers.put(info.serviceInfo.name, controller);
				ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
				Intent link_intent = new Intent(ACTION).setPackage(mApp.getPackageName());
				boolean is_link = info.serviceInfo.name.equals(
						mApp.getPackageManager().resolveService(link_intent, 0).serviceInfo.name);
				IBinder binder = controller.get().onBind(is_link ? link_intent : intent);
				// a copy: the controller gives the intent it starts with the service's component
				shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent), component, binder);
				if (is_link) {
					shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(link_intent, component, binder);
				}
			}
			controller.withIntent(intent).startCommand(0, ++mStartId);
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
