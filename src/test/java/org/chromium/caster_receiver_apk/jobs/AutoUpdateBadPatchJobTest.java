package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A patch whose result does not match the release's MD5 fails the diff update and installs nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, AutoUpdateJobTest.RealChmod.class})
public class AutoUpdateBadPatchJobTest {
	@Test
	public void aPatchGivingTheWrongFileFailsAndLeavesTheBootersFolderAlone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File internal = new File(app.getFilesDir(), "booter/internal");
		HttpServer server = AutoUpdateJobTest.serveDiffUpdate(app, internal, "#!/bin/sh\nprintf broken > \"$2\"\n");
		try {
			ServiceHost host = new ServiceHost(app);
			TvAppHost tv = TvAppHost.launch(host, app, null);
			tv.js("jContentShellJBridge", "onHomepageReady");

			DiffUpdater diff = AutoUpdater.getInstance(DiffUpdater.class);
			assertTrue(host.runUntil(20000, () -> diff.getUpdateStatus() == AutoUpdater.UpdateStatus.STATUS_Failed));
			assertEquals(-1, diff.getUpdateFailedReason());
			assertEquals(0, internal.list().length);
			assertNull(DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(app));
		} finally {
			server.stop(0);
		}
	}
}
