package org.chromium.service_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneIntroduceTest {
	@Test
	public void theIntroduceShowsItsImageOverTheAppUntilHidden() throws Exception {
		// the image's host, www.vendor.example, is this machine in the test JVM's hosts file
		byte[] image = Files.readAllBytes(Paths.get("002_org/src/main/res/drawable/tv_webview_reload_focus.png"));
		boolean[] serving = {false};
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/homepage/resource/images/bg_main_0925.jpg", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(serving[0] ? 200 : 404, serving[0] ? image.length : -1);
			exchange.getResponseBody().write(serving[0] ? image : new byte[0]);
			exchange.close();
		});
		server.start();
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		BridgeApp app = new BridgeApp(host, "SeldaNixHall", null);
		ViewGroup content = app.activity.findViewById(android.R.id.content);

		// while the image can't be had, the overlay stays empty and does not ask again and again
		app.client.showPhoneIntroduce();
		host.run(1000);
		assertEquals(1, requests.get());
		assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());

		// shown again once it can be had, the overlay holds the image; hidden, it is gone
		serving[0] = true;
		app.client.showPhoneIntroduce();
		assertTrue(host.runUntil(5000, () -> content.getChildCount() == 1
				&& ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView));
		app.client.hidePhoneIntroduce();
		assertEquals(0, content.getChildCount());
		server.stop(0);
		host.destroy();
	}
}
