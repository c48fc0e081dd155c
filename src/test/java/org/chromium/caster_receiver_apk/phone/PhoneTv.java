package org.chromium.caster_receiver_apk.phone;

import android.app.Application;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.chromium.service_server.TestPhone;
import org.robolectric.RuntimeEnvironment;

/**
 * The TV as a phone finds it: the service up as at boot, the TV app started from its launcher
 * intent and on its homepage, and a phone connected to the service's socket on 127.0.0.1 whose
 * pins (the TV app's receivers among them) have all come online.
 */
class PhoneTv {
	// the TV app's pins, in the order they announce themselves; the grouped ones come last
	private static final String[] APP_PINS = {"R_Js", "R_G_", "L_R_", "CLSD", "RJsn", "RVC_", "V_C_", "IM 0", "GB 0"};

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceHost host = new ServiceHost(app);
	final TvAppHost tv;
	final TestPhone phone;
	/** The control page the GB pin sent the phone when it came online. */
	final String startedPage;

	PhoneTv(String phone_name) throws Exception {
		host.boot();
		tv = TvAppHost.launch(host, app, null);
		tv.js("jContentShellJBridge", "onHomepageReady");
		SeldaNixTvBridgeClient bridge = tv.activity.quickGet(SeldaNixTvBridgeClient.class);
		if (!host.runUntil(15000, () -> bridge.getLoadedBridgeProxy() != null)) {
			throw new AssertionError("the app's bridge did not reach the service");
		}
		phone = new TestPhone(host);
		if (!phone.connectToTv(phone_name).startsWith("connect_accepted")) {
			throw new AssertionError("the phone was not accepted");
		}
		for (String pin : APP_PINS) {
			if (phone.await(pin + ":ReceiverPinIsOnline:", 15000) == null) {
				throw new AssertionError(pin + " did not come online");
			}
		}
		// GB greets the phone once it has the phone's acknowledgement, after the others'
		startedPage = await("GB 0", "{\"event\":\"content_started\"");
	}

	/** Sends "PPPP-body" as the phone does. */
	void send(String pair_id, String body) {
		phone.sendToPin(pair_id, body);
	}

	/** The next message from the pin that starts with the prefix, within 5 s, or null. */
	String await(String pair_id, String prefix) throws Exception {
		String message = phone.await(pair_id + ":" + prefix, 5000);
		return message == null ? null : message.substring(pair_id.length() + 1);
	}

	/** Runs until the page in front has been given this script, within 5 s. */
	boolean awaitScript(String script) throws Exception {
		String entry = tv.activity.getActiveShell().getTabName() + ": " + script;
		return host.runUntil(5000, () -> ContentViewCore.getScriptRecord().contains(entry));
	}

	void end() throws Exception {
		phone.close();
		host.destroy();
	}
}
