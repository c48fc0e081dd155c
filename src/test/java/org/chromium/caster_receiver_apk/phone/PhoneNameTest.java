package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneNameTest {
	@Test
	public void thePageGetsTheConnectedPhonesName() throws Exception {
		PhoneTv tv = new PhoneTv("Tom's phone");
		assertEquals("Tom's phone", tv.tv.js("jLinkerControl", "GetPhoneDevName"));
		assertEquals("Tom's phone", tv.tv.js("jLinkerControl", "GetSenderSiteDevName"));
		// the phone leaves: once the service has taken it offline, no name
		tv.phone.close();
		assertTrue(tv.host.runUntil(8000, () -> "UNKNOWN".equals(name(tv))));
		tv.host.destroy();
	}

	private static Object name(PhoneTv tv) {
		try {
			return tv.tv.js("jLinkerControl", "GetPhoneDevName");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
