package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertTrue;

import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneLocalMediaTest {
	@Test
	public void thePhonesImageVideoAndAudioShowAndHideOnTheTv() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		tv.send("L_R_", "{\"cmd\":1,\"url\":\"http://127.0.0.1:9820/DCIM/Tom's day.jpg\"}");
		assertTrue(tv.awaitScript("receiveAndDisplayRemoteImage('http://127.0.0.1:9820/DCIM/Tom\\'s day.jpg');"));
		// hiding names no url
		tv.send("L_R_", "{\"cmd\":3}");
		assertTrue(tv.awaitScript("hideRemoteImage();"));
		tv.send("L_R_", "{\"cmd\":2,\"url\":\"http://127.0.0.1:9820/v.mp4\"}");
		assertTrue(tv.awaitScript("receiveAndDisplayRemoteVideo('http://127.0.0.1:9820/v.mp4');"));
		tv.send("L_R_", "{\"cmd\":4}");
		assertTrue(tv.awaitScript("hideRemoteVideo();"));
		tv.send("L_R_", "{\"cmd\":5,\"url\":\"http://127.0.0.1:9820/a.mp3\"}");
		assertTrue(tv.awaitScript("receiveAndDisplayRemoteAudio('http://127.0.0.1:9820/a.mp3');"));
		tv.send("L_R_", "{\"cmd\":6}");
		assertTrue(tv.awaitScript("hideRemoteAudio();"));
		tv.end();
	}
}
