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
public class PhoneVideoCastTest {
	@Test
	public void aCastVideoPlaysAndStopsAndThePhoneFollowsItsStatus() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		assertEquals("{\"type\":11,\"OV\":\"idle\"}", tv.await("V_C_", "{\"type\":11"));
		String cast = "{\"cmd\":1,\"url\":\"http://127.0.0.1/v.m3u8\",\"title\":\"Tom's\"}";
		tv.send("RVC_", cast);
		assertTrue(tv.awaitScript("parseAndPlayCastedVideo('" + cast.replace("'", "\\'") + "');"));
		// the page plays it and says so (remote_api.js)
		tv.tv.js("jRemoteVideoControlReceiver", "setPlayStatus", "work");
		assertEquals("{\"type\":11,\"OV\":\"work\"}", tv.await("V_C_", "{\"type\":11"));

		tv.send("RVC_", "{\"cmd\":2}");
		assertTrue(tv.awaitScript("stopCastedVideo();"));
		tv.tv.js("jRemoteVideoControlReceiver", "setPlayStatus", "idle");
		assertEquals("{\"type\":11,\"OV\":\"idle\"}", tv.await("V_C_", "{\"type\":11"));
		tv.end();
	}
}
