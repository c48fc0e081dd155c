package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.FileUtils;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * After the homepage is ready, the diff update, pointed by its debug URL setting at 127.0.0.1,
 * patches the booter's library into the booter's folder. (The APK update asks the discovery host
 * fixed in code, whose name is not found inside the test namespace.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, AutoUpdateJobTest.RealChmod.class})
public class AutoUpdateJobTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	static final String OLD = "old library;";
	static final String PATCHED = OLD + "patched part";

	@Test
	public void aDiffUpdateFromTheDebugUrlPatchesTheLibraryIntoTheBootersFolder() throws Exception {
		File internal = new File(mApp.getFilesDir(), "booter/internal");
		// the patch tool appends the patch to the old file
		HttpServer server = serveDiffUpdate(mApp, internal, "#!/bin/sh\ncat \"$1\" \"$3\" > \"$2\"\n");
		try {
			ServiceHost host = new ServiceHost(mApp);
			TvAppHost tv = TvAppHost.launch(host, mApp, null);
			tv.js("jContentShellJBridge", "onHomepageReady");

			DiffUpdater diff = AutoUpdater.getInstance(DiffUpdater.class);
			assertTrue(host.runUntil(20000, () -> diff.getUpdateStatus() == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate
					|| diff.getUpdateStatus() == AutoUpdater.UpdateStatus.STATUS_Failed));
			assertEquals("failed: " + diff.getUpdateFailedReason(), AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate, diff.getUpdateStatus());
			assertEquals(md5(PATCHED.getBytes(StandardCharsets.UTF_8)),
					md5(Files.readAllBytes(new File(internal, "libcore.so.2").toPath())));
			assertEquals("2", DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(mApp));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The booter (which hosts the app: branch main-tv, version 1, libcore.so holding OLD) and a
	 * server on 127.0.0.1, named by the diff update's debug URL, offering version 2 as a patch
	 * that the given tool applies, to make PATCHED.
	 */
	static HttpServer serveDiffUpdate(Application app, File internal, String tool) throws Exception {
		internal.mkdirs();
		File old_lib = new File(internal.getParentFile(), "libcore.so");
		Files.write(old_lib.toPath(), OLD.getBytes(StandardCharsets.UTF_8));
		byte[] patch = PATCHED.substring(OLD.length()).getBytes(StandardCharsets.UTF_8);
		SeldaNixDyLoadBooterCtrlMgr.setProcessor(new ControlManagerProcessor() {
			@Override
			protected int onQuery(int code, JSONObject result) throws org.json.JSONException {
				if (code == 1502) result.put("retval", internal.getPath() + "/");
				else if (code == 1504) result.put("retval", "main-tv");
				else if (code == 1506 && result.getString("name").equals("libcore.so")) result.put("retval", old_lib.getPath());
				else return unprocessed("onQuery", code, result);
				return 0;
			}

			@Override
			protected int onCommand(int code, JSONObject command) {
				return -1;
			}

			@Override
			protected void onMessage(int code, JSONObject message) {
			}
		});

		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/diff/related.xml", ("<root><related><basepath>/release/core</basepath>"
				+ "<branches><branch name='main' patchapp='tools/bspatch'/></branches><releases>"
				+ "<release version='1' branch='main' id='r1' preid='r0'>v1/detail.xml</release>"
				+ "<release version='2' branch='main' id='r2' preid='r1'>v2/detail.xml</release>"
				+ "</releases></related></root>").getBytes(StandardCharsets.UTF_8));
		files.put("/release/core/v2/detail.xml", ("<release version='2' branch='main'><libraries><library>"
				+ "<name>libcore.so</name><size>4000</size><tarball>libcore.so</tarball>"
				+ "<patchname>libcore.so.patch</patchname><patchsize>12</patchsize><patchmd5>" + md5(patch)
				+ "</patchmd5><premd5>" + md5(OLD.getBytes(StandardCharsets.UTF_8)) + "</premd5><sufmd5>"
				+ md5(PATCHED.getBytes(StandardCharsets.UTF_8)) + "</sufmd5></library></libraries></release>")
				.getBytes(StandardCharsets.UTF_8));
		files.put("/release/core/v2/libcore.so.patch", patch);
		files.put("/release/core/tools/bspatch", tool.getBytes(StandardCharsets.UTF_8));
		files.put("/release/core/tools/bspatch.md5", md5(tool.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		DyLoadConstantsDup.setSeldaNixCoreVersion(app, "1");
		AutoUpdateBaseInfo.setDiffUpdateDebugUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/diff/related.xml");
		return server;
	}

	/** A mode set on a file really changes it, as on a device (the patch tool is made executable). */
	@Implements(value = FileUtils.class, isInAndroidSdk = false)
	public static class RealChmod {
		@Implementation
		protected static int setPermissions(String path, int mode, int uid, int gid) {
			File file = new File(path);
			boolean ok = file.setReadable((mode & 0444) != 0, (mode & 0044) == 0)
					& file.setWritable((mode & 0222) != 0, (mode & 0022) == 0)
					& file.setExecutable((mode & 0111) != 0, (mode & 0011) == 0);
			return ok ? 0 : -1;
		}
	}

	static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
