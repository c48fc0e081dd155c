package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chromium.service_server.ServiceHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneControlPageTest {
	@Test
	public void thePhonesControlPageFollowsThePageInFront() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		// the app's own page (its manifest's ControlPageUrlInPhone) when the phone came
		assertEquals("control.html", new JSONObject(tv.startedPage).getString("control_page"));
		tv.tv.js("jOpenPhoneControl", "SetControlPage", "{\"url\":\"http://127.0.0.1/pad.html\"}");
		assertEquals("http://127.0.0.1/pad.html", pageChange(tv));

		// the phone opens a page in a new tab, which has no control page
		tv.send("R_G_", "{\"type\":\"LOAD_URL\",\"url\":\"http://127.0.0.1/news.html\"}");
		assertTrue(tv.host.runUntil(8000, () -> !"tab_home".equals(tv.tv.activity.getActiveShell().getTabName())));
		assertEquals("about:blank", pageChange(tv));
		// back home, its page comes back
		tv.send("R_G_", "{\"type\":\"HOME_PAGE\"}");
		assertTrue(tv.host.runUntil(8000, () -> "tab_home".equals(tv.tv.activity.getActiveShell().getTabName())));
		assertEquals("http://127.0.0.1/pad.html", pageChange(tv));
		tv.end();
	}

	private static String pageChange(PhoneTv tv) throws Exception {
		return new JSONObject(tv.await("GB 0", "{\"event\":\"page_change\"")).getString("control_page");
	}
}
