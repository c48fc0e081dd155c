package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class GestureFallbackTest {
	private static final String HOME_PAGE = "{\"type\":\"HOME_PAGE\"}";

	@Test
	public void gesturesGoToTheAppPinAndToTheServicePinOnceTheAppLeaves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp browser = new BridgeApp(host, "SeldaNixHall", "R_G_");
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertTrue(host.runUntil(8000, () -> browser.pin.connected));

		phone.sendToPin("R_G_", HOME_PAGE);
		assertEquals("R_G_:echo:" + HOME_PAGE, phone.await("R_G_:echo:", 5000));
		assertNull(shadowOf(app).getNextStartedActivity());

		// without the app the service's own gesture pin brings the TV browser to the front
		browser.client.disconnectFromService();
		host.run(500);
		phone.sendToPin("R_G_", HOME_PAGE);
		host.run(500);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("org.chromium.caster_receiver_apk.TvMainActivity", started.getComponent().getClassName());
		host.destroy();
	}
}
