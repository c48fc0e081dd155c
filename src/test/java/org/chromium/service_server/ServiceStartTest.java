package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ServiceStartTest {
	@Test
	public void bootStartsTheServiceWithItsLibrary() throws Exception {
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		host.run(500);
		assertTrue(host.getService() instanceof CastLinkerService);
		ICastLinkerServiceProxy service = ICastLinkerServiceProxy.Stub.asInterface(host.getService().onBind(null));
		assertTrue(service.isDynamicLibraryLoaded());
		assertEquals("com.android.live", new JSONObject(service.getDynamicLibraryFileInfo()).getString("PacakgeName"));
	}

	@Test
	public void noStartAtBootWithMarketCode9() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		self.applicationInfo.metaData.putInt("MarketCode", 9);
		new ServiceHost(app).broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// only the content list goes to the service
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("ContentsReigster", started.getStringExtra("MessageType"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registerContentListHandsThisAppToTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new ServiceHost(app).broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(ServiceHost.ACTION, register.getAction());
		assertEquals("com.android.live", register.getPackage());
		assertEquals("ContentsReigster", register.getStringExtra("MessageType"));
		ArrayList<String> descriptions = register.getStringArrayListExtra("Description");
		JSONObject description = new JSONObject(descriptions.get(0));
		assertEquals("SeldaNixHall", description.getString("content_id"));
		assertEquals("TV Browser", description.getString("display_name"));
		ArrayList<Intent> starts = register.getParcelableArrayListExtra("StartIntent");
		assertEquals("org.chromium.caster_receiver_apk.TvMainActivity", starts.get(0).getComponent().getClassName());
	}
}
