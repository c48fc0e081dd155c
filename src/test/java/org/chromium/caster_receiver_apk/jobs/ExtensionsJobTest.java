package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An extension the SDK's launcher names in extra.seldanix.sdk.extensions is loaded from its
 * archive, started with the activity and a context made from the archive, and the object it
 * registers is there for the pages. The archive is the app's resource APK; a JVM cannot load dex
 * code, so the extension's classes come through the archive loader's parent, the test's loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ExtensionsJobTest {
	static Activity sStartedWith;
	static ExtContext sContext;

	@Test
	public void anExtensionFromTheLauncherIsStartedAndAnswersThePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		JSONObject ext = new JSONObject();
		ext.put("ext_dex_path", config.getProperty("android_resource_apk"));
		ext.put("ext_impl_class_name", Ext.class.getName());
		ext.put("ext_ctx_class_name", ExtContext.class.getName());
		JSONObject missing = new JSONObject();
		missing.put("ext_dex_path", "/nonexistent/ext.apk");
		missing.put("ext_impl_class_name", "no.such.Ext");
		Bundle extras = new Bundle();
		extras.putString("extra.seldanix.sdk.extensions", new JSONArray().put(missing).put(ext).toString());

		TvAppHost tv = TvAppHost.launch(new ServiceHost(app), app, extras);
		assertSame(tv.activity.getActualActivity(), sStartedWith);
		assertEquals("com.android.live", sContext.packageInfo.packageName);
		assertEquals("ext got 7", tv.js("jExt", "echo", "7"));
	}

	public static class Ext {
		public void startExtension(Activity activity, Object ctx) {
			sStartedWith = activity;
			sContext = (ExtContext) ctx;
		}

		public void registerJavascript(Object proxy, Method adding) throws Exception {
			adding.invoke(proxy, this, "jExt");
		}

		public String echo(String value) {
			return "ext got " + value;
		}
	}

	public static class ExtContext {
		final PackageInfo packageInfo;

		public ExtContext(Context base, ClassLoader loader, AssetManager assets, Resources res, PackageInfo info) {
			packageInfo = info;
		}
	}
}
