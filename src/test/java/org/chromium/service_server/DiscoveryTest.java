package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class DiscoveryTest {
	@Test
	public void phoneFindsTvByBeaconAnnounceInfoPortAndDeviceInfo() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone phone = new TestPhone(host);
		String beacon = TestPhone.awaitTvBeacon(host);
		assertNotNull(phone.awaitMulticast("SeldaNix:" + beacon, 10000));
		JSONObject tv = new JSONObject(beacon.substring("ReceiverSite".length()));
		int port = tv.getInt("port");
		assertEquals("2.9.888.3975", tv.getString("TvRev"));

		JSONObject answer = new JSONObject(phone.announce(port, 10000));
		assertEquals("127.0.0.1", answer.getString("ip"));
		assertEquals(tv.getString("uuid"), answer.getString("uuid"));

		String report = TestPhone.findInfoReport(port);
		assertEquals(tv.getString("name"), new JSONObject(report.substring("QRcv_ReportInfo:".length())).getString("name"));

		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		phone.send("QSnd_get_device_info");
		String device_info = phone.await("QRcv_reportDeviceInfo:", 5000);
		assertEquals(port, new JSONObject(device_info.substring("QRcv_reportDeviceInfo:".length())).getInt("port"));
		host.destroy();
	}
}
