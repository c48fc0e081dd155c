package org.chromium.service_server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * An app in front that uses the service through the SDK, as the TV browser does: an activity with
 * a bridge client for its content id, and a pin that answers each message with "echo:" + message.
 * What its listeners, its activity (keys, touches) and its page object get is logged and kept in
 * events, one line each.
 */
public class BridgeApp {
	private static final String TAG = "BridgeApp";
	public final ActivityController<GameActivity> controller;
	public final GameActivity activity;
	public final SeldaNixTvBridgeClient client;
	public final EchoPin pin;
	public final Listener listener = new Listener();
	public final PageObject page_object = new PageObject();
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private boolean mInited = false;

	public BridgeApp(ServiceHost host, String content_id, String pin_pair_id) throws Exception {
		this(host, content_id, pin_pair_id, false, true);
	}

	/**
	 * Without sdk_auto_update the SDK's own update check is turned off before the bridge starts;
	 * without in_activity the bridge is made for the app's context (createSeldaNixTvBridgeInService),
	 * and the app reports its states itself.
	 */
	public BridgeApp(ServiceHost host, String content_id, String pin_pair_id, boolean sdk_auto_update,
			boolean in_activity) throws Exception {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		activity.app = this;
		SeldaNixTvBridgeClient.ControlPageSetting control_page =
				new SeldaNixTvBridgeClient.ControlPageSetting("control.html", "1.0.0");
		client = in_activity
				? SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(activity, content_id, control_page, () -> mInited = true)
				: SeldaNixTvBridgeClient.createSeldaNixTvBridgeInService(activity.getApplicationContext(), content_id,
						control_page, () -> mInited = true);
		if (!sdk_auto_update) {
			client.disableSdkAutoUpdate();
		}
		pin = pin_pair_id == null ? null : new EchoPin(activity, pin_pair_id);
		if (!host.runUntil(15000, () -> mInited)) {
			throw new AssertionError("the bridge did not start");
		}
	}

	/**
	 * A page in the web view over the activity calls object.method(args), as its script would;
	 * returns the result.
	 */
	public Object page(String object, String method, String... args) throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof WebView) {
				Object target = shadowOf((WebView) content.getChildAt(i)).getJavascriptInterface(object);
				for (Method callable : target == null ? new Method[0] : target.getClass().getMethods()) {
					if (callable.getName().equals(method) && callable.getParameterCount() == args.length
							&& callable.isAnnotationPresent(JavascriptInterface.class)) {
						callable.setAccessible(true);
						return callable.invoke(target, (Object[]) args);
					}
				}
				throw new NoSuchMethodException(object + "." + method + " with " + args.length + " arguments");
			}
		}
		throw new IllegalStateException("no web view over the app");
	}

	private void event(String text) {
		Log.i(TAG, text);
		events.add(text);
	}

	/** The app's activity; the keys and touches that reach it are events. */
	public static class GameActivity extends Activity {
		BridgeApp app;

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			app.event("key " + event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			app.event("touch " + MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY());
			return super.dispatchTouchEvent(event);
		}
	}

	/** The app's listener for every SDK call that takes one. */
	public class Listener implements SeldaNixTvBridgeClient.StringListener, SeldaNixTvBridgeClient.SensorListener,
			SeldaNixTvBridgeClient.PhoneConnectListener, SeldaNixTvBridgeClient.DownloadStatusListener,
			SeldaNixTvBridgeClient.ForceCloseActivityEventListener, Runnable {
		@Override
		public void onStringEvent(String key, String value) {
			event("onStringEvent " + key + " " + value);
		}

		@Override
		public void onSensorEvent(int sensor_type, long timestamp, float[] values) {
			event("onSensorEvent " + sensor_type + " " + Arrays.toString(values));
		}

		@Override
		public void onConnected() {
			event("onConnected");
		}

		@Override
		public void onDisconnect() {
			event("onDisconnect");
		}

		@Override
		public void onFailed(int error_code) {
			event("onFailed " + error_code);
		}

		@Override
		public void onProgressUpdate(double progress) {
			event("onProgressUpdate " + progress);
		}

		@Override
		public void onFinished() {
			event("onFinished");
		}

		@Override
		public boolean onForceCloseActivity() {
			event("onForceCloseActivity");
			return true;
		}

		/** A callback, e.g. destroyWebView's. */
		@Override
		public void run() {
			event("callback");
		}
	}

	/** The object the app gives a page in its web view: it answers "echo:" + text. */
	public class PageObject {
		@JavascriptInterface
		public String echo(String text) {
			event("page echo " + text);
			return "echo:" + text;
		}
	}

	public static class EchoPin extends CastLinkerReceiverPin {
		public final List<String> messages = new ArrayList<String>();
		public boolean connected = false;

		EchoPin(Activity activity, String pair_id) {
			super(activity, pair_id);
		}

		@Override
		protected void onConnected() {
			connected = true;
		}

		@Override
		protected void onDisconnect() {
			connected = false;
		}

		@Override
		protected void onMessage(String hot_msg) {
			messages.add(hot_msg);
			sendMessageToSender("echo:" + hot_msg);
		}
	}
}
