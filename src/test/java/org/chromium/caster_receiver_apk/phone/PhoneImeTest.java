package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.live.R;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneImeTest {
	@Test
	public void thePhoneTypesIntoThePagesFocusedFieldWhileTheHintShows() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		ContentViewCore page = tv.tv.activity.getShellManager().getContentViewProxy().getContentViewCore();
		View hint = tv.tv.activity.findViewById(R.id.ime_input_hint);
		assertEquals(View.INVISIBLE, hint.getVisibility());

		page.focusEditable("Tom");
		assertEquals("IME_SHOW/Tom", tv.await("IM 0", "IME_SHOW/"));
		assertTrue(tv.host.runUntil(2000, () -> hint.getVisibility() == View.VISIBLE));
		// a typed percent sign the phone did not encode is dropped
		tv.send("IM 0", "{\"type\":\"IME_TEXT_EVENT\",\"ime_text\":\"100%\",\"start\":0,\"to_del\":0}");
		// the text comes URL-encoded and replaces a range of the field
		tv.send("IM 0", "{\"type\":\"IME_TEXT_EVENT\",\"ime_text\":\"Tom%27s+caf%C3%A9\",\"start\":0,\"to_del\":3}");
		tv.send("IM 0", "{\"type\":\"IME_ACTION\",\"action_code\":6}");
		assertTrue(tv.host.runUntil(5000, () -> page.getGestureRecord().contains("sendRemoteImeEditorAction(6)")));
		assertTrue(page.getGestureRecord().contains("sendRemoteImeText(Tom's café,0,3)"));
		// the phone closes its keyboard: nothing is echoed back, the hint goes
		tv.send("IM 0", "{\"type\":\"IME_CLOSE\"}");
		assertTrue(tv.host.runUntil(2000, () -> hint.getVisibility() == View.INVISIBLE));
		assertNull(tv.phone.await("IM 0:IME_HIDE", 500));

		// the page leaves its field: the phone is told to close its keyboard
		page.focusEditable("");
		assertNotNull(tv.await("IM 0", "IME_SHOW/"));
		page.blurEditable();
		assertNotNull(tv.await("IM 0", "IME_HIDE"));
		assertTrue(tv.host.runUntil(2000, () -> hint.getVisibility() == View.INVISIBLE));
		tv.end();
	}
}
