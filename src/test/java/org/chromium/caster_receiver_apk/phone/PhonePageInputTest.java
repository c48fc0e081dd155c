package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's calls on the phone's input (jRemoteGuestureReceiver). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhonePageInputTest {
	private static final String SCROLL = "{\"type\":\"SCROLL_START\"}";

	@Test
	public void thePageStartsThePhonesKeyboardLocksItsGesturesAndTellsItsClicks() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		ContentViewCore page = tv.tv.activity.getActiveShell().getContentViewCore();
		tv.tv.js("jRemoteGuestureReceiver", "startRemoteIme", "Tom");
		assertEquals("IME_SHOW/Tom", tv.await("IM 0", "IME_SHOW/"));
		assertEquals(true, tv.tv.js("jRemoteGuestureReceiver", "IsRemoteImeWorking"));

		tv.tv.js("jRemoteGuestureReceiver", "LockRemoteInput");
		tv.send("R_G_", SCROLL);
		tv.host.run(500);
		assertTrue(page.getGestureRecord().toString(), page.getGestureRecord().isEmpty());
		tv.tv.js("jRemoteGuestureReceiver", "UnlockRemoteInput");
		tv.send("R_G_", SCROLL);
		assertTrue(tv.host.runUntil(5000, () -> page.getGestureRecord().contains("beginScroll()")));

		// the phone's mouse clicks; then the page is told a key did
		tv.send("R_G_", "{\"type\":\"MOUSE_ON\"}");
		tv.send("R_G_", "{\"type\":\"MOUSE_CLICK\"}");
		RemoteGuestureReceiver receiver = tv.tv.activity.quickGet(RemoteGuestureReceiver.class);
		assertTrue(tv.host.runUntil(5000, () -> receiver.isLastClickFromPhone()));
		assertEquals(true, tv.tv.js("jRemoteGuestureReceiver", "isLastClickFromPhone"));
		tv.tv.js("jRemoteGuestureReceiver", "setLastClickFromFromKeyboard");
		assertEquals(false, tv.tv.js("jRemoteGuestureReceiver", "isLastClickFromPhone"));
		tv.end();
	}
}
