package cn.seldanix.dyload_base.AutoUpdateProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateProcessorTest {
	private static final String PACKAGES = "<packages>"
			+ "<package marketcode='2' type='tv'><dir>other</dir><name>b.apk</name><md5>bb</md5>"
			+ "<desc>b.txt</desc><vername>9.0</vername><vercode>9</vercode></package>"
			+ "<package marketcode='1' type='tv'><dir>tv</dir><name>a.apk</name><md5>aa</md5>"
			+ "<desc>a.txt</desc><vername>2.1</vername><vercode>7</vercode></package></packages>";
	private HttpServer mServer;
	private String mBase;

	@Before
	public void startServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/entrance_v1.php", exchange -> {
			boolean known = exchange.getRequestURI().getRawQuery()
					.equals("category=apk-upgrade&subtype=release&timestamp=123&token=abc");
			send(exchange, "{\"ajaxResult\":\"" + (known ? "success" : "failed") + "\",\"url\":\""
					+ mBase + "/apk/version.xml\"}");
		});
		mServer.createContext("/apk/version.xml",
				exchange -> send(exchange, "<root><basepath>/release</basepath>" + PACKAGES + "</root>"));
		mServer.createContext("/apk/mirrored.xml", exchange -> send(exchange,
				"<root><basepath>https://mirror.example/release</basepath>" + PACKAGES + "</root>"));
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void discoveryLeadsToTheVersionOfThisMarketAndType() throws Exception {
		String info_url = AutoUpdateDiscoveryUtils.getUrlFromDiscovery(mBase + "/entrance_v1.php",
				params("release"));
		assertEquals(mBase + "/apk/version.xml", info_url);

		AUVersionInfoParser parser = new AUVersionInfoParser(RuntimeEnvironment.getApplication());
		assertEquals(0, parser.parseVersionInfo(info_url));
		assertEquals(mBase + "/release/tv/a.apk", parser.getPackageUrl());
		assertEquals(mBase + "/release/tv/a.txt", parser.getPackageDescUrl());
		assertEquals("7", parser.getPackageVerCode());
		assertEquals("aa", parser.getPackageMD5());
	}

	@Test
	public void aRefusedDiscoveryGivesNoUrl() {
		assertNull(AutoUpdateDiscoveryUtils.getUrlFromDiscovery(mBase + "/entrance_v1.php", params("beta")));
	}

	@Test
	public void anHttpsBasepathIsTakenAsItIs() throws Exception {
		AUVersionInfoParser parser = new AUVersionInfoParser(RuntimeEnvironment.getApplication());
		assertEquals(0, parser.parseVersionInfo(mBase + "/apk/mirrored.xml"));
		assertEquals("https://mirror.example/release/tv/a.apk", parser.getPackageUrl());
	}

	private static ArrayList<NameValuePair> params(String subtype) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category", "apk-upgrade"));
		params.add(new BasicNameValuePair("subtype", subtype));
		params.add(new BasicNameValuePair("timestamp", "123"));
		params.add(new BasicNameValuePair("token", "abc"));
		return params;
	}

	private static void send(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
