package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class ContentsTest {
	@Test
	public void phoneGetsTheContentListAndStartsAContent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// another installed app that offers itself to the phone
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.versionName = "3.1";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.metaData = new Bundle();
		game.applicationInfo.metaData.putString("SeldaNixContentId", "GameOne");
		game.applicationInfo.metaData.putString("DisplayNameInPhone", "Game One");
		shadowOf(app.getPackageManager()).installPackage(game);
		ComponentName game_main = new ComponentName(game.packageName, "com.example.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game_main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game_main, launcher);

		ServiceHost host = new ServiceHost(app);
		host.boot();
		TestPhone phone = new TestPhone(host);
		assertTrue(phone.connectToTv("phone-a").startsWith("connect_accepted"));
		host.run(2000);

		phone.sendToPin("CRmp", "{\"command\":\"requestCurrent\"}");
		JSONArray contents = new JSONArray(phone.await("CRmp:[", 5000).substring("CRmp:".length()));
		assertEquals(2, contents.getJSONObject(0).getInt("count"));
		assertTrue(contents.toString().contains("\"ContentId\":\"GameOne\""));
		assertTrue(contents.toString().contains("\"ContentId\":\"SeldaNixHall\""));

		phone.sendToPin("CRmp", "{\"command\":\"startContent\",\"content_id\":\"GameOne\"}");
		host.run(100);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(game_main, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		host.destroy();
	}
}
