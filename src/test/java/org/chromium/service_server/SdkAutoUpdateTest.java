package org.chromium.service_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.chromium.content.browser.service_public.SdkAutoUpdate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class SdkAutoUpdateTest {
	private static final String DEX = "/data/data/com.android.live/dex/seldanix_sdk_core_client.dex";

	@Test
	public void aNewerDexReplacesTheAppsOneOnlyWhenItsMd5Matches() throws Exception {
		// The update server: api.vendor.example is this machine in the test JVM's hosts file
		// (src/test/resources/hosts), and its certificate, made here, is the one the JVM trusts.
		SSLContext tls = selfSignedTls("api.vendor.example");
		SSLContext.setDefault(tls);
		byte[] new_dex = "dex 249".getBytes("UTF-8");
		String[] offered_md5 = {null};
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = exchange.getRequestURI().getPath().equals("/dex/249.dex") ? new_dex
					: ("{\"vercode\":\"249\",\"url\":\"https://api.vendor.example/dex/249.dex\",\"md5\":\""
							+ offered_md5[0] + "\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.boot();
		TestPhone.awaitTvBeacon(host);
		byte[] old_dex = null;
		try {
			// an app that turns the check off as it comes up asks nothing
			BridgeApp app_a = new BridgeApp(host, "GameA", null, true, true);
			app_a.client.disableSdkAutoUpdate();
			old_dex = Files.readAllBytes(new File(DEX).toPath());
			host.run(3000);
			assertEquals(Collections.emptyList(), requests);

			// the next app's check finds a newer dex; with a wrong md5 the old one stays
			offered_md5[0] = "0123456789abcdef0123456789abcdef";
			new BridgeApp(host, "GameB", null, true, true);
			assertTrue(host.runUntil(10000, () -> new File(DEX + "_new").length() == new_dex.length));
			host.run(500);
			assertTrue(requests.get(0).startsWith("/api/index.php/config/dex/get_dex_info?data="));
			assertEquals("/dex/249.dex?vercode=249", requests.get(1));
			assertArrayEquals(old_dex, Files.readAllBytes(new File(DEX).toPath()));

			// the check runs once a process, and the app's next start is a new one: with the
			// right md5 the new dex replaces the old, and the SDK reports it
			ReflectionHelpers.setStaticField(SdkAutoUpdate.class, "mSdkAutoUpdate", null);
			offered_md5[0] = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(new_dex)));
			BridgeApp app_c = new BridgeApp(host, "GameC", null, true, true);
			assertTrue(host.runUntil(10000, () -> new File(DEX).length() == new_dex.length));
			assertArrayEquals(new_dex, Files.readAllBytes(new File(DEX).toPath()));
			assertEquals(offered_md5[0], new JSONObject(app_c.client.getLibInfo()).getString("LibFileMD5"));
		} finally {
			if (old_dex != null) {
				Files.write(new File(DEX).toPath(), old_dex);
			}
			new File(DEX + "_new").delete();
			server.stop(0);
			host.destroy();
		}
	}

	/** A key and a certificate for the host name, made by keytool, and trust in that certificate alone. */
	private static SSLContext selfSignedTls(String host_name) throws Exception {
		File store = File.createTempFile("tls", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", "secret", "-alias", "tls", "-keyalg", "RSA",
				"-dname", "CN=" + host_name, "-ext", "SAN=dns:" + host_name, "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		store.delete();
		KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		key_managers.init(keys, "secret".toCharArray());
		TrustManagerFactory trust_managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust_managers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(key_managers.getKeyManagers(), trust_managers.getTrustManagers(), null);
		return tls;
	}
}
