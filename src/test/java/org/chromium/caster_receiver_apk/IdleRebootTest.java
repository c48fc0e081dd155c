package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** IdleReboot is one per process: its test has a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class IdleRebootTest {
	@Test
	public void fourHoursAfterTheLastKeyItPromptsThenRelaunchesTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TvAppHost tv = TvAppHost.launch(new ServiceHost(app), app, null);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(Duration.ofHours(3));
		// a key three hours in: the four hours count from it
		tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
		main.idleFor(Duration.ofHours(1).plusSeconds(2));
		assertNull(ShadowDialog.getLatestDialog());
		main.idleFor(Duration.ofHours(3));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());

		// no answer: 16 s later the launcher intent is set to come 3 s on, and the app exits
		for (int second = 0; second < 20 && !tv.activity.isFinishing(); second++) {
			main.idleFor(Duration.ofSeconds(1));
		}
		assertTrue(tv.activity.isFinishing());
		assertFalse(prompt.isShowing());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(TvMainActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
