package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldanix.service_server_core.WatchDogReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class WatchDogTest {
	@Test
	public void heartbeatIsAnsweredAndSilenceTakesThePhoneOffline() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		assertNotNull(phone.await("WDog:ReceiverPinIsOnline:ServiceMain", 5000));
		host.run(200);

		// a message of the pair id alone carries an empty body
		phone.send("WDog");
		phone.sendToPin("WDog", "beat-1");
		assertEquals("WDog:beat-1", phone.await("WDog:beat", 5000));
		host.skip(WatchDogReceiver.BEAT_TIMEOUT_MS / 2);
		phone.sendToPin("WDog", "beat-2");
		assertEquals("WDog:beat-2", phone.await("WDog:beat", 5000));
		host.skip(WatchDogReceiver.BEAT_TIMEOUT_MS / 2 + 1000);
		assertNull(phone.await("for_disconnect", 100));

		host.skip(WatchDogReceiver.BEAT_TIMEOUT_MS);
		assertNotNull(phone.await("for_disconnect", 5000));
		assertTrue(phone.awaitClosed(5000));
		host.destroy();
	}
}
