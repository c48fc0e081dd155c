package org.chromium.caster_receiver_apk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.List;

import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class JsDialogJobTest {
	@Test
	public void aPagesDialogShowsAndTheRemotesAnswerGoesBackToThePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost(app);
		TvAppHost tv = TvAppHost.launch(host, app, null);
		tv.js("jJsDialog", "showSelectDialog", "NOTITLE", "Leave the game?", "YesNo", null, null);
		assertTrue(host.runUntil(5000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// the page calls on the engine's thread; the dialog's window runs on the UI thread
		assertSame(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// its window gives the focus to the positive button; the remote's OK presses it
		tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(dialog.isShowing());
		List<String> scripts = ContentViewCore.getScriptRecord();
		assertTrue(scripts.contains("tab_home: js_dialog_.onDialogCallback(0);"));
		assertFalse(scripts.contains("tab_home: js_dialog_.onDialogCallback(1);"));
	}
}
