package org.chromium.caster_receiver_apk;

import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the TV app as the TV does: the remote-control service up as at boot, then TvMainActivity
 * from the launcher intent, with the launcher's extras taken from the system properties named
 * extra.* (true and false as booleans, else text). It prints the log, in which the engine stand-in records its navigations and
 * scripts, and reads the host's inputs from standard input, one a line:
 *   key NAME|CODE                 a remote key pressed and released (key BACK, key DPAD_UP, key 82)
 *   js OBJECT METHOD [ARG...]     a page calls a method of an object the app gave the engine
 * and what a page makes the engine do, through the engine stand-in's entry points:
 *   video WIDTH HEIGHT MS         the active tab's page video enters full screen, playing
 *   video exit                    it leaves full screen
 *   field TEXT / blur             the page's editable field holding TEXT gains / loses the focus
 *   iframe URL                    the active page's iframe navigates to URL
 *   download URL [NAME [MIME [SIZE]]]  a navigation of the active page turns into a download
 *   crash [TAB]                   the renderer of the tab (the active one by default) is lost
 *   progress FRACTION [TAB]       load progress of the tab (the active one by default), 1 = done
 *   quit                          ends the run
 * It ends when the app exits. Not a test: its name keeps it out of the test run; the README says
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, TvAppHost.InjectedInput.class})
public class TvAppLauncher {
	private static final String TAG = "TvAppLauncher";

	/** Keys and engine events, run on the main thread as the TV and the engine deliver them. */
	private final ConcurrentLinkedQueue<Runnable> mMainThreadInputs = new ConcurrentLinkedQueue<Runnable>();
	private volatile boolean mQuit = false;

	@Test
	public void runTvApp() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		host.boot();
		TvAppHost tv = TvAppHost.launch(host, app, launcherExtras());
		Thread input = new Thread(() -> readInput(tv), "stdin");
		input.setDaemon(true);
		input.start();
		while (!mQuit && !tv.takeDownIfFinishing()) {
			Runnable main_thread_input;
			while ((main_thread_input = mMainThreadInputs.poll()) != null) {
				try {
					main_thread_input.run();
				} catch (RuntimeException e) {
					System.out.println(TAG + ": failed: " + e);
				}
			}
			host.run(50);
		}
		// the destroyed activity has killed its process; give its last words time to print
		host.run(500);
	}

	private static Bundle launcherExtras() {
		Bundle extras = new Bundle();
		for (String name : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(name);
			if (!name.startsWith("extra.")) {
				continue;
			} else if (value.equals("true") || value.equals("false")) {
				extras.putBoolean(name, Boolean.parseBoolean(value));
			} else {
				extras.putString(name, value);
			}
		}
		return extras;
	}

	private static final List<String> ENGINE_EVENTS =
			Arrays.asList("video", "field", "blur", "iframe", "download", "crash", "progress");

	/** What a page makes the engine do, on the main thread, through the engine stand-in's entry points. */
	private static void engineEvent(TvAppHost tv, String[] words) {
		ShellManager shells = tv.activity.getShellManager();
		Shell active = shells.getActiveShell();
		String tab = active != null ? active.getTabName() : null;
		switch (words[0]) {
			case "video":
				if (words[1].equals("exit")) {
					FullScreenVideo video = FullScreenVideo.getActiveInstance();
					if (video != null) video.exitFullscreen(true);
				} else {
					shells.enterFullscreenVideo(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				}
				break;
			case "field":
				active.getContentViewCore().focusEditable(words.length > 1 ? words[1] : "");
				break;
			case "blur":
				active.getContentViewCore().blurEditable();
				break;
			case "iframe":
				active.navigateIframe(Shell.MAIN_IFRAME, words[1]);
				break;
			case "download":
				String name = words.length > 2 ? words[2] : words[1].substring(words[1].lastIndexOf('/') + 1);
				shells.startDownload(words[1], words[1], name,
						words.length > 3 ? words[3] : "application/octet-stream", words.length > 4 ? Long.parseLong(words[4]) : 0);
				break;
			case "crash":
				shells.crashShell(words.length > 1 ? words[1] : tab);
				break;
			default:
				shells.notifyLoadingProgress(words.length > 2 ? words[2] : tab, Double.parseDouble(words[1]));
		}
	}

	/** Keys and engine events go to the main thread; page calls run here, as on the engine's thread. */
	private void readInput(TvAppHost tv) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while (!mQuit && (line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].equals("quit")) {
					mQuit = true;
				} else if (words[0].equals("key") && words.length == 2) {
					int key_code = words[1].matches("\\d+") ? Integer.parseInt(words[1])
							: KeyEvent.keyCodeFromString("KEYCODE_" + words[1].toUpperCase());
					if (key_code == KeyEvent.KEYCODE_UNKNOWN) {
						System.out.println(TAG + ": no such key: " + words[1]);
					} else {
						mMainThreadInputs.add(() -> tv.key(key_code));
					}
				} else if (words[0].equals("js") && words.length >= 3) {
					try {
						Object result = tv.js(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
						System.out.println(TAG + ": " + words[1] + "." + words[2] + " returned " + result);
					} catch (RuntimeException e) {
						System.out.println(TAG + ": " + words[1] + "." + words[2] + " failed: " + e);
					}
				} else if (ENGINE_EVENTS.contains(words[0])) {
					mMainThreadInputs.add(() -> engineEvent(tv, words));
				} else if (!words[0].isEmpty()) {
					System.out.println(TAG + ": key NAME|CODE, js OBJECT METHOD [ARG...], video WIDTH HEIGHT MS|exit, field TEXT, blur,"
							+ " iframe URL, download URL [NAME [MIME [SIZE]]], crash [TAB], progress FRACTION [TAB] or quit");
				}
			}
		} catch (Exception e) {
			System.out.println(TAG + ": standard input: " + e);
		}
	}
}
