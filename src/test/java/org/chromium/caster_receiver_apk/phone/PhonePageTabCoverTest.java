package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.android.live.R;

import java.io.File;
import java.io.FileOutputStream;

import org.chromium.content_shell.ShellManager;
import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tab-switching cover as the page sets it (jTabSwitchingCover2), on a tab a phone opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhonePageTabCoverTest {
	@Test
	public void aPhonesNewTabIsCoveredWithThePagesImageUntilThePageSaysItHasLoaded() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		File background = new File(tv.app.getFilesDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(background)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		View cover = tv.tv.activity.findViewById(R.id.tab_switching_cover);
		tv.tv.js("jTabSwitchingCover2", "setTabSwitchingImage", "file://" + background);
		tv.send("R_G_", "{\"type\":\"LOAD_URL\",\"url\":\"127.0.0.1:8080/a.html\"}");
		assertTrue(tv.host.runUntil(5000, () -> cover.getVisibility() == View.VISIBLE));

		// the page holds the cover past its DOM's load
		tv.tv.js("jTabSwitchingCover2", "froze");
		tv.tv.js("jSystemJsDelegate", "mainFrameDOMContentLoaded", ShellManager.TAB_DEFAULT, "http://127.0.0.1:8080/a.html");
		tv.host.run(1000);
		assertEquals(View.VISIBLE, cover.getVisibility());
		tv.tv.js("jTabSwitchingCover2", "onPageLoadDone");
		assertTrue(tv.host.runUntil(2000, () -> cover.getVisibility() == View.GONE));
		tv.end();
	}
}
