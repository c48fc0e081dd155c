package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDiscoveryTest {
	@Test
	public void scansTheLoopbackSubnetAndReportsEachAnsweringHost() throws Exception {
		Set<String> found = new HashSet<String>();
		ActivityDiscovery discovery = new ActivityDiscovery(RuntimeEnvironment.getApplication(),
				ip -> found.add(ip));
		// Inside the test namespace only lo exists; anything else would be a real network to scan.
		assertEquals("127.0.0.1", discovery.net.ip);

		discovery.startDiscovering();
		long deadline = System.currentTimeMillis() + 60000;
		while (found.size() < 254 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		discovery.stopDiscovering();

		Set<String> expected = new HashSet<String>();
		for (int i = 1; i <= 254; i++)
			expected.add("127.0.0." + i);
		assertEquals(expected, found);
	}
}
