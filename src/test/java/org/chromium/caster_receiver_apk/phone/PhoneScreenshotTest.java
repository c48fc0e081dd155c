package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.chromium.service_server.ServiceHost;
import org.chromium.userlog.CommonFunc;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhoneScreenshotTest {
	@Test
	public void aScreenshotRequestGetsTheUrlOfThePictureOnTheTvsFileServer() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		assertNotNull(tv.await("SSPn", "ReceiverPinIsOnline:"));
		new File("/sdcard/screenshot.png").delete();
		tv.send("SSPn", "startScreenshot");
		String reply = tv.await("SSPn", "{\"url\"");
		assertNotNull(reply);
		assertEquals("http://" + CommonFunc.getInstance().getLocalIpAddress() + ":9820/screenshot.png",
				new JSONObject(reply).getString("url"));
		// the file server the URL names serves the screenshot (the TV is this machine, on loopback)
		URL url = new URL(new JSONObject(reply).getString("url"));
		HttpURLConnection shot = (HttpURLConnection) new URL("http", "127.0.0.1", url.getPort(), url.getPath()).openConnection();
		assertEquals(200, shot.getResponseCode());
		assertEquals("image/png", shot.getContentType());
		// the app compresses the shot as JPEG into that file; it is a picture of the screen
		assertNotNull(ImageIO.read(shot.getInputStream()));
		// the file server serves the shared storage the picture is in, not the app's private files
		File private_file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(private_file.toPath(), new byte[] {'n'});
		HttpURLConnection private_request = (HttpURLConnection) new URL("http", "127.0.0.1", url.getPort(),
				private_file.getPath()).openConnection();
		assertEquals(404, private_request.getResponseCode());
		tv.end();
	}
}
