package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.TvAppHost;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.Shell;
import org.chromium.service_server.ServiceHost;
import org.chromium.ui.gfx.DeviceDisplayInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.RealSleep.class, TvAppHost.InjectedInput.class})
public class PhoneMouseTest {
	private PhoneTv mTv;
	private ContentViewCore mPage;
	private final List<String> mTaps = Collections.synchronizedList(new ArrayList<String>());

	private void start() throws Exception {
		mTv = new PhoneTv("phone-a");
		Shell home = mTv.tv.activity.getActiveShell();
		mPage = home.getContentViewCore();
		// the page sees the taps the app injects
		mPage.getContainerView().setOnTouchListener((view, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mTaps.add((int) event.getRawX() + "," + (int) event.getRawY());
			}
			return true;
		});
	}

	private void gesture(String json) {
		mTv.send("R_G_", json);
	}

	private boolean awaitGestures(int count) throws Exception {
		return mTv.host.runUntil(5000, () -> mPage.getGestureRecord().size() >= count);
	}

	@Test
	public void theMouseShowsMovesTapsAndScrollsAtTheEdges() throws Exception {
		start();
		MousePointerView pointer = mTv.tv.activity.getModule("UiHelper", MousePointerView.class);
		gesture("{\"type\":\"MOUSE_ON\"}");
		assertTrue(mTv.host.runUntil(5000, () -> pointer.isShowing()));
		assertTrue(mTv.awaitScript("AppContextReciever.onMouseStatusChange(\"on\");"));
		int x = pointer.getPointerX() + 30, y = pointer.getPointerY() + 40;
		gesture("{\"type\":\"MOUSE_MOVE\",\"dx\":30,\"dy\":40,\"timeMs\":1}");
		gesture("{\"type\":\"MOUSE_CLICK\"}");
		assertTrue(mTv.host.runUntil(5000, () -> mTaps.size() == 1));
		assertEquals(x + "," + y, mTaps.get(0));
		assertEquals(x, pointer.getPointerX());
		assertEquals(y, pointer.getPointerY());
		assertTrue(mPage.getGestureRecord().get(0).startsWith("moveMouse(" + x + ","));

		// past the bottom edge the page scrolls; back inside the scroll ends, once; past it again
		// a new scroll begins
		int before = mPage.getGestureRecord().size();
		gesture("{\"type\":\"MOUSE_MOVE\",\"dx\":0,\"dy\":5000,\"timeMs\":2}");
		gesture("{\"type\":\"MOUSE_MOVE\",\"dx\":0,\"dy\":-30,\"timeMs\":3}");
		gesture("{\"type\":\"MOUSE_MOVE\",\"dx\":0,\"dy\":-30,\"timeMs\":4}");
		gesture("{\"type\":\"MOUSE_MOVE\",\"dx\":0,\"dy\":5000,\"timeMs\":5}");
		assertTrue(awaitGestures(before + 13));
		List<String> edge = mPage.getGestureRecord().subList(before, before + 13);
		assertEquals(edge.toString(), 2, Collections.frequency(edge, "beginScroll()"));
		assertEquals(edge.toString(), 1, Collections.frequency(edge, "endScroll()"));

		// a position given as vertical and horizontal fractions of the page
		Shell shell = mTv.tv.activity.getActiveShell();
		gesture("{\"type\":\"MOVE_TO_POS\",\"vp\":\"0.25\",\"hp\":\"0.75\"}");
		gesture("{\"type\":\"CLICK_ON_POSITION\",\"vp\":\"0.25\",\"hp\":\"0.75\"}");
		assertTrue(mTv.host.runUntil(5000, () -> mTaps.size() == 2));
		assertEquals((int) (shell.getWidth() * 0.75) + shell.getLeft() + "," + ((int) (shell.getHeight() * 0.25) + shell.getTop()),
				mTaps.get(1));
		DeviceDisplayInfo display = DeviceDisplayInfo.create(mTv.app);
		assertEquals((int) (display.getDisplayWidth() * 0.75), pointer.getPointerX());
		assertEquals((int) (display.getDisplayHeight() * 0.25), pointer.getPointerY());

		// the app's direct channel: the phone connects to the port offered and moves the mouse there
		String offer = mTv.await("CLSD", "connect");
		assertNotNull(offer);
		int moves = mPage.getGestureRecord().size();
		int px = pointer.getPointerX(), py = pointer.getPointerY();
		try (Socket direct = new Socket("127.0.0.1", Integer.parseInt(offer.substring("connect".length())))) {
			PrintWriter out = new PrintWriter(direct.getOutputStream(), true);
			out.println("DR_G_:{\"type\":\"MOUSE_MOVE\",\"dx\":-20,\"dy\":-10,\"timeMs\":" + System.currentTimeMillis() + "}");
			assertTrue(mTv.host.runUntil(5000, () -> pointer.getPointerX() == px - 20 && pointer.getPointerY() == py - 10));
			assertTrue(awaitGestures(moves + 2));
			// the page is told the pointer's own position
			List<String> record = mPage.getGestureRecord();
			assertEquals("moveMouse(" + (px - 20) + "," + (py - 10) + ",1,0)", record.get(record.size() - 1));
		}
		mTv.end();
	}
}
