package org.chromium.service_server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the remote-control service as Android does at boot and keeps it running until stopped,
 * printing the log. Not a test: its name keeps it out of the normal test run, and the README runs
 * it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ServiceLauncher {
	@Test
	public void runService() throws Exception {
		ShadowLog.stream = System.out;
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		while (true) {
			host.run(1000);
		}
	}
}
