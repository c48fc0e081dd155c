package cn.seldanix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageUpdaterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mBaseUrl;

    @Before
    public void startServer() throws Exception {
        DiskIOUtils.deleteFileOrDir("/data/data/" + mContext.getPackageName() + "/LocalPage/homepage");
        byte[] bad_zip = zip("<html>v3</html>");
        byte[] good_zip = zip("<html>v2</html>");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/bad/homepage.cfg", cfg(3, "0123456789abcdef0123456789abcdef"));
        serve("/bad/homepage_3.zip", bad_zip);
        serve("/good/homepage.cfg", cfg(2, md5(good_zip)));
        serve("/good/homepage_2.zip", good_zip);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void serve(String path, final byte[] body) {
        mServer.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static byte[] cfg(int version, String md5) throws Exception {
        return new JSONObject().put("ver", version).put("pagePath", "index.html").put("md5", md5)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(String page) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("offline_html/"));
            zip.putNextEntry(new ZipEntry("offline_html/index.html"));
            zip.write(page.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String page(String file_url) throws Exception {
        return new String(Files.readAllBytes(Paths.get(new URI(file_url))), StandardCharsets.UTF_8);
    }

    /** A new manager and updater, as on each start of the app. */
    private PageUpdater start(LocalJsManager manager) {
        return new PageUpdater(mContext, manager, "homepage") {
            @Override
            protected String buildHomepageUrl() {
                return null;
            }
        };
    }

    private static void update(PageUpdater updater, LocalJsManager manager, String folder)
            throws Exception {
        updater.softwareUpdate(folder, null);
        long deadline = System.currentTimeMillis() + 10000;
        while (!updater.isBootupUpdatingDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(updater.isBootupUpdatingDone());
        // The record is saved by a task the update queued on the manager's thread.
        CountDownLatch saved = new CountDownLatch(1);
        manager.getThreadHanlder().post(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void homepageComesFromTheAssetsAndUpdatesOnlyWithMatchingMd5() throws Exception {
        LocalJsManager manager = new LocalJsManager(mContext);
        PageUpdater updater = start(manager);
        assertTrue(updater.extractFromAsset(false));
        String asset_url = updater.getUrl();
        assertTrue(asset_url, asset_url.endsWith("/LocalPage/homepage/1/offline_html/index.html"));
        assertTrue(page(asset_url).contains("<html"));
        shadowOf(Looper.getMainLooper()).idle();

        manager = new LocalJsManager(mContext);
        update(start(manager), manager, mBaseUrl + "/bad");

        manager = new LocalJsManager(mContext);
        JSONObject item = new JSONObject(manager.getItemJson("homepage"));
        assertEquals(1, item.getInt("ver1"));
        assertEquals(-1, item.getInt("ver2"));

        updater = start(manager);
        update(updater, manager, mBaseUrl + "/good");
        String new_url = updater.getUrl();
        assertTrue(new_url, new_url.endsWith("/LocalPage/homepage/2/offline_html/index.html"));
        assertEquals("<html>v2</html>", page(new_url));
        assertEquals(2, new LocalJsManager(mContext).getVersion("homepage"));
    }
}
