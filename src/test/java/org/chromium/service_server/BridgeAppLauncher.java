package org.chromium.service_server;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldanix.service_client.WebViewProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts BridgeApp, the content app the tests use, as the TV starts an app: the remote-control
 * service up as at boot, then the app's activity with its bridge (content id SeldaNixHall, or the
 * system property content_id), connected to the service, its SDK update check on. It prints the
 * log, in which BridgeApp logs what its listeners, its activity and its page object get, and what
 * lies over the activity whenever that changes; it reads one SDK call a line from standard input,
 * run on the main thread, with its result printed:
 *   METHOD [ARG...]              the bridge client's method of that name with these text, number or
 *                                true/false arguments; a listener, callback or activity it takes is
 *                                the app's own (addStringListener, sendStringToPhone hello, getLibInfo)
 *   view METHOD [ARG...]         the same for the web view the last createWebView made
 *                                (view addJavascriptInterface jGame gives it the app's page object)
 *   page OBJECT METHOD [ARG...]  a page in the web view over the activity calls a method of an object
 *                                it was given (page jSeldaNixTv deviceInfo, page jGame echo hi)
 *   quit                         ends the run
 * Not a test: its name keeps it out of the test run; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, TvAppHost.InjectedInput.class})
public class BridgeAppLauncher {
	private static final String TAG = "BridgeAppLauncher";

	private final ConcurrentLinkedQueue<String> mCalls = new ConcurrentLinkedQueue<String>();
	private volatile boolean mQuit = false;
	private Object mView = null;

	@Test
	public void runBridgeApp() throws Exception {
		ShadowLog.stream = System.out;
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		// read at once, so that calls given ahead (disableSdkAutoUpdate) run as the bridge comes up
		Thread input = new Thread(this::readInput, "stdin");
		input.setDaemon(true);
		input.start();
		BridgeApp app = new BridgeApp(host, System.getProperty("content_id", "SeldaNixHall"), null, true, true);
		String over_activity = "";
		while (!mQuit && !app.activity.isFinishing()) {
			String line;
			while ((line = mCalls.poll()) != null) {
				call(app, line.trim().split("\\s+"));
			}
			String now = describe(app.activity.findViewById(android.R.id.content));
			if (!now.equals(over_activity)) {
				System.out.println(TAG + ": over the activity: " + (now.isEmpty() ? "nothing" : now));
				over_activity = now;
			}
			host.run(50);
		}
		host.run(500);
	}

	private void readInput() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while (!mQuit && (line = in.readLine()) != null) {
				if (line.trim().equals("quit")) {
					mQuit = true;
				} else if (!line.trim().isEmpty()) {
					mCalls.add(line);
				}
			}
		} catch (Exception e) {
			System.out.println(TAG + ": standard input: " + e);
		}
	}

	private void call(BridgeApp app, String[] words) {
		String name = String.join(" ", words);
		try {
			Object result;
			if (words[0].equals("page") && words.length >= 3) {
				result = app.page(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
			} else if (words[0].equals("view") && words.length >= 2 && mView != null) {
				result = invoke(mView, words[1], Arrays.copyOfRange(words, 2, words.length), app);
			} else {
				result = invoke(app.client, words[0], Arrays.copyOfRange(words, 1, words.length), app);
				mView = result instanceof WebViewProxy ? result : mView;
			}
			System.out.println(TAG + ": " + name + (result == null ? " done" : " returned " + result));
		} catch (InvocationTargetException e) {
			System.out.println(TAG + ": " + name + " failed: " + e.getCause());
		} catch (Exception e) {
			System.out.println(TAG + ": " + name + " failed: " + e);
		}
	}

	/**
	 * Calls the target's public method of that name whose text, number and true/false parameters
	 * take the words; the app gives its page object for an Object, its listener, callback or activity.
	 */
	private static Object invoke(Object target, String name, String[] words, BridgeApp app) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			Object[] args = method.getName().equals(name) ? new Object[types.length] : null;
			int word = 0;
			for (int i = 0; args != null && i < types.length; i++) {
				if (types[i] == Object.class) {
					args[i] = app.page_object;
				} else if (types[i].isInstance(app.listener)) {
					args[i] = app.listener;
				} else if (types[i].isInstance(app.activity)) {
					args[i] = app.activity;
				} else if (word < words.length && (types[i] == String.class || types[i] == int.class || types[i] == boolean.class)) {
					String text = words[word++];
					args[i] = types[i] == int.class ? Integer.valueOf(text)
							: types[i] == boolean.class ? Boolean.valueOf(text) : text;
				} else {
					args = null;
				}
			}
			if (args != null && word == words.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name + " with " + words.length + " arguments");
	}

	/** The views over the activity: class names, a group's views in brackets, a web view's URL. */
	private static String describe(View view) {
		if (view instanceof WebView) {
			return "WebView " + ((WebView) view).getUrl();
		}
		String children = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				children += (i == 0 ? "" : ", ") + describe(((ViewGroup) view).getChildAt(i));
			}
		}
		return view.getId() == android.R.id.content ? children
				: view.getClass().getSimpleName() + (children.isEmpty() ? "" : "[" + children + "]");
	}
}
