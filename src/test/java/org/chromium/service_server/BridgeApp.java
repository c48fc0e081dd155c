package org.chromium.service_server;

import android.app.Activity;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * An app in front that uses the service through the SDK, as the TV browser does: an activity with
 * a bridge client for its content id, and a pin that answers each message with "echo:" + message.
 */
public class BridgeApp {
	public final Activity activity;
	public final SeldaNixTvBridgeClient client;
	public final EchoPin pin;
	private boolean mInited = false;

	public BridgeApp(ServiceHost host, String content_id, String pin_pair_id) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(activity, content_id,
				new SeldaNixTvBridgeClient.ControlPageSetting("control.html", "1.0.0"), () -> mInited = true);
		// the SDK's own update check asks an outside server
		client.disableSdkAutoUpdate();
		pin = pin_pair_id == null ? null : new EchoPin(activity, pin_pair_id);
		if (!host.runUntil(15000, () -> mInited)) {
			throw new AssertionError("the bridge did not start");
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
