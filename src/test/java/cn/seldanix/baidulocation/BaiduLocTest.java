package cn.seldanix.baidulocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocTest {
	private static final String[] KEYS = {"latitude", "longitude", "city", "addrStr"};

	@After
	public void clearLocation() {
		for (String key : KEYS) {
			System.clearProperty("location." + key);
		}
	}

	@Test
	public void networkFixReachesTheJavaListener() throws Exception {
		System.setProperty("location.latitude", "39.915");
		System.setProperty("location.longitude", "116.404");
		System.setProperty("location.city", "Beijing");
		System.setProperty("location.addrStr", "1 Main Street, Beijing");
		final String[] message = new String[1];
		final CountDownLatch latch = new CountDownLatch(1);
		BaiduLoc.getInstance(RuntimeEnvironment.getApplication()).startLocating_Java(
				new BaiduLoc.BaiduLocCallBack() {
					@Override
					public void BaiduLocMessage(String msg) {
						message[0] = msg;
						latch.countDown();
					}
				});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(latch.await(5, TimeUnit.SECONDS));

		JSONObject fix = new JSONObject(message[0]);
		assertEquals(161, fix.getInt("errorCode"));
		assertEquals(39.915, fix.getDouble("latitude"), 1e-9);
		assertEquals(116.404, fix.getDouble("Longitude"), 1e-9);
		assertEquals("Beijing", fix.getString("city"));
		assertEquals("1 Main Street, Beijing", fix.getString("addrStr"));
	}
}
