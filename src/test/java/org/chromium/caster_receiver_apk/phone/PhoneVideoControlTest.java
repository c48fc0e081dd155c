package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneVideoControlTest {
	private static final int LEN = 10 * 60 * 1000;

	@Test
	public void thePhoneControlsAFullScreenVideoAndFollowsItsReports() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		assertEquals("{\"type\":12,\"status\":10}", tv.await("V_C_", "{\"type\":12"));
		// the page's 10 minute video goes full screen, playing
		tv.tv.activity.getShellManager().enterFullscreenVideo(1280, 720, LEN);
		assertTrue(tv.host.runUntil(5000, () -> FullScreenVideo.getActiveInstance() != null));
		FullScreenVideo video = FullScreenVideo.getActiveInstance();
		assertNotNull(tv.await("V_C_", "{\"type\":12,\"status\":11}"));
		// playing once it is prepared
		assertNotNull(tv.await("V_C_", "{\"type\":13,\"status\":1}"));
		assertNotNull(tv.await("V_C_", "{\"type\":10,\"len\":" + LEN + ",\"now\":"));

		tv.send("V_C_", "{\"cmd\":16}");
		assertNotNull(tv.await("V_C_", "{\"type\":13,\"status\":2}"));
		int paused_at = now(video);
		// a swipe: the phone sees where the seek will land, and the player is asked to go there
		tv.send("V_C_", "{\"cmd\":10}");
		tv.send("V_C_", "{\"cmd\":11,\"distance\":100}");
		assertTrue(tv.host.runUntil(5000, () -> now(video) > paused_at));
		int target = now(video);
		assertNotNull(tv.await("V_C_", "{\"type\":10,\"len\":" + LEN + ",\"now\":" + target + "}"));
		tv.send("V_C_", "{\"cmd\":12}");
		assertTrue(tv.host.runUntil(5000, () -> lastSeekAsked(tv) == target));
		// the player (the ADot service) seeks there; played, the video goes on from it
		tv.send("V_C_", "{\"cmd\":15}");
		assertNotNull(tv.await("V_C_", "{\"type\":13,\"status\":1}"));
		assertTrue(tv.host.runUntil(5000, () -> now(video) > target));

		AudioManager audio = (AudioManager) video.getContext().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		tv.send("V_C_", "{\"cmd\":19,\"volume_diff\":-20}");
		assertTrue(tv.host.runUntil(5000, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 7));

		tv.send("V_C_", "{\"cmd\":17}");
		assertNotNull(tv.await("V_C_", "{\"type\":12,\"status\":10}"));
		assertNull(FullScreenVideo.getActiveInstance());
		tv.end();
	}

	private static int now(FullScreenVideo video) {
		return video.onRemoteCommand(14, "{}", null).getInt("now");
	}

	/** The last position asked of the video player (the ADot service), -1 if none. */
	private static int lastSeekAsked(PhoneTv tv) {
		List<Intent> sent = shadowOf(tv.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("com.galtator.action.SEEK_ASYNC".equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra("position", -1);
			}
		}
		return -1;
	}
}
