package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.chromium.caster_receiver_apk.TvAppHarness.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.chromium.caster_receiver_apk.TvAppHarness;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoTest {
    private static final int TEN_MINUTES_MS = 10 * 60 * 1000;

    private TvMainActivity mActivity;
    private FullScreenVideo mVideo;

    @Before
    public void setUp() throws Exception {
        mActivity = TvAppHarness.start();
        // a page's 10 minute video goes full screen, playing
        mActivity.getShellManager().enterFullscreenVideo(1280, 720, TEN_MINUTES_MS);
        shadowOf(Looper.getMainLooper()).idle();
        mVideo = FullScreenVideo.getActiveInstance();
        assertNotNull(mVideo);
    }

    private int command(int cmd, String param_json, String key) {
        Bundle ret = mVideo.onRemoteCommand(cmd, param_json, null);
        assertEquals(cmd, ret.getInt("cmd"));
        return ret.getInt(key, -1);
    }

    /** The last position asked of the video player (the ADot service), -1 if none. */
    private static int lastSeekAsked() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.galtator.action.SEEK_ASYNC".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("position", -1);
        }
        return -1;
    }

    @Test
    public void remoteKeysPlayPauseSeekAndLeave() {
        assertEquals(1, command(RemoteVideoControlReceiver.CMD_ID_getPlayingStatus, "{}", "status"));
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(2, command(RemoteVideoControlReceiver.CMD_ID_getPlayingStatus, "{}", "status"));
        int now = command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "now");

        // two RIGHT presses of a 10 minute video: 2 x 10 s, asked once 600 ms after the last
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(-1, lastSeekAsked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(now + 20000, lastSeekAsked());

        // MENU opens no menu over the video
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(mActivity.getModule("UiHelper", MenuLayoutView.class).isMenuVisible());
        assertTrue(key(mActivity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(mActivity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(FullScreenVideo.getActiveInstance());
    }

    @Test
    public void phoneCommandsPlayPauseSeekAndLeave() {
        command(RemoteVideoControlReceiver.CMD_ID_pauseVideo, "{}", "status");
        assertEquals(2, command(RemoteVideoControlReceiver.CMD_ID_getPlayingStatus, "{}", "status"));
        assertEquals(TEN_MINUTES_MS, command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "len"));
        int now = command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "now");

        // a swipe of 150 of 300 covers half the seekable range: the video less its last 3 s
        command(RemoteVideoControlReceiver.CMD_ID_startSeek, "{}", "status");
        command(RemoteVideoControlReceiver.CMD_ID_seekPointMove, "{\"distance\":150}", "status");
        assertEquals(now + 150 * 1000 * (TEN_MINUTES_MS / 1000 - 3) / 300, command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "now"));
        // a swipe without its distance is dropped
        command(RemoteVideoControlReceiver.CMD_ID_seekPointMove, "{}", "status");
        command(RemoteVideoControlReceiver.CMD_ID_seekTargetSet, "{}", "status");
        assertEquals(now + 298500, lastSeekAsked());

        command(RemoteVideoControlReceiver.CMD_ID_resumeVideo, "{}", "status");
        assertEquals(1, command(RemoteVideoControlReceiver.CMD_ID_getPlayingStatus, "{}", "status"));
        // no parameters: nothing is done
        command(RemoteVideoControlReceiver.CMD_ID_exitFullScreen, null, "status");
        assertNotNull(FullScreenVideo.getActiveInstance());
        command(RemoteVideoControlReceiver.CMD_ID_exitFullScreen, "{}", "status");
        assertNull(FullScreenVideo.getActiveInstance());

        // a long swipe on a three hour video
        mActivity.getShellManager().enterFullscreenVideo(1280, 720, 3 * 60 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        mVideo = FullScreenVideo.getActiveInstance();
        command(RemoteVideoControlReceiver.CMD_ID_pauseVideo, "{}", "status");
        now = command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "now");
        command(RemoteVideoControlReceiver.CMD_ID_startSeek, "{}", "status");
        command(RemoteVideoControlReceiver.CMD_ID_seekPointMove, "{\"distance\":200}", "status");
        assertEquals(now + 200L * 1000 * (3 * 60 * 60 - 3) / 300, command(RemoteVideoControlReceiver.CMD_ID_getCurrentTime, "{}", "now"));
    }
}
