package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.service_server.ServiceHost;
import org.chromium.ui.gfx.DeviceDisplayInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneGestureTest {
	@Test
	public void scrollFlingAndScaleReachThePage() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		ContentViewCore page = tv.tv.activity.getActiveShell().getContentViewCore();
		DeviceDisplayInfo display = DeviceDisplayInfo.create(tv.app);
		float cx = display.getDisplayWidth() / 2, cy = display.getDisplayHeight() / 2;
		tv.send("R_G_", "{\"type\":\"SCROLL_START\"}");
		tv.send("R_G_", "{\"type\":\"SCROLL_BY\",\"dx\":100,\"dy\":-200}");
		tv.send("R_G_", "{\"type\":\"SCROLL_END\",\"timeMs\":1}");
		tv.send("R_G_", "{\"type\":\"FLING_START\",\"vx\":30,\"vy\":40,\"timeMs\":2}");
		tv.send("R_G_", "{\"type\":\"TOUCH_DOWN\"}");
		tv.send("R_G_", "{\"type\":\"SCALE_START\"}");
		tv.send("R_G_", "{\"type\":\"SCALE_BY\",\"timeMs\":3,\"focusX\":5,\"focusY\":6,\"scaleFactor\":1.5}");
		// the phone gives the page back its own control: the scale under way ends
		tv.send("R_G_", "{\"type\":\"RESET_TO_PAGE_CONTROL\"}");
		assertTrue(tv.host.runUntil(5000, () -> page.getGestureRecord().size() >= 8));
		double scale = display.getDIPScale();
		assertEquals(Arrays.asList("beginScroll()", "scrollBy(" + cx + "," + cy + "," + (float) scale + "," + (float) (-2 * scale) + ")",
				"endScroll()", "flingBy(" + (int) cx + "," + (int) cy + "," + (int) (30 * Math.sqrt(scale)) + ","
						+ (int) (40 * Math.sqrt(scale)) + ")", "cancelFling()",
				"beginScale()", "scaleBy(5,6,1.5)", "endScale()"), page.getGestureRecord());
		assertTrue(tv.awaitScript("AppContextReciever.scrollActiveFrame(1);"));
		tv.end();
	}
}
