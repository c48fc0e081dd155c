package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class VolumeJobTest {
	@Test
	public void thePageSetsAndReadsTheMusicVolumeWithinItsRange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TvAppHost tv = TvAppHost.launch(new ServiceHost(app), app, null);
		// the volume control works on the activity's audio service
		AudioManager audio = (AudioManager) tv.activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max, tv.js("jVolumeController", "getMaxVolume"));

		tv.js("jVolumeController", "setVolume", "7");
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(7, tv.js("jVolumeController", "getVolume"));
		// out of range: clamped to the stream's ends
		tv.js("jVolumeController", "setVolume", String.valueOf(max + 5));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		tv.js("jVolumeController", "setVolumeByType", "-3", String.valueOf(AudioManager.STREAM_ALARM));
		assertEquals(0, tv.js("jVolumeController", "getVolumeByType", String.valueOf(AudioManager.STREAM_ALARM)));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
