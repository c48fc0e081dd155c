package org.chromium.caster_receiver_apk.ThreadDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final int FIRST_PART = 16 * 1024;

    private final byte[] mContent = new byte[3 * 40000 + 7];
    private final List<Integer> mRangeStarts = new CopyOnWriteArrayList<Integer>();
    private volatile boolean mHoldAfterFirstPart = true;
    private final CountDownLatch mFirstPartsSent = new CountDownLatch(3);
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private Downloader mDownloader;
    private int mFailures = 0;

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(mContent);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/app.apk", this::serve);
        mServer.start();
    }

    @After
    public void stopServer() {
        mRelease.countDown();
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                exchange.sendResponseHeaders(200, mContent.length);
                out.write(mContent);
                return;
            }
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            int end = bounds[1].isEmpty() ? mContent.length - 1 : Integer.parseInt(bounds[1]);
            mRangeStarts.add(start);
            exchange.sendResponseHeaders(206, end - start + 1);
            int split = start;
            if (mHoldAfterFirstPart) {
                split = start + FIRST_PART;
                out.write(mContent, start, FIRST_PART);
                out.flush();
                mFirstPartsSent.countDown();
                mRelease.await(10, TimeUnit.SECONDS);
            }
            out.write(mContent, split, end - split + 1);
        } catch (Exception e) {
            // the client stopped reading
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mDownloader.updateProgress(msg.arg1);
            } else if (msg.what == 4) {
                mFailures++;
            }
        }
    };

    private static void waitForDownloadThreads() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        boolean alive = true;
        while (alive && System.currentTimeMillis() < deadline) {
            alive = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                alive |= thread instanceof Downloader.MyThread && thread.isAlive();
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pausedDownloadResumesFromItsRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.apk";
        File local = new File(context.getFilesDir(), "app.apk");

        mDownloader = new Downloader(url, url, local.getPath(), 3, context, mHandler, "T1", 1000L);
        mDownloader.getDownloaderInfors();
        List<DownloadInfo> infos = DataBaseOperation.getInstance(context).getInfos(url);
        assertEquals(3, infos.size());
        assertEquals(80004, infos.get(2).getStartPos());
        assertEquals(mContent.length - 1, infos.get(2).getEndPos());

        mDownloader.download();
        assertTrue(mFirstPartsSent.await(10, TimeUnit.SECONDS));
        mDownloader.pause();
        mHoldAfterFirstPart = false;
        mRelease.countDown();
        waitForDownloadThreads();
        assertEquals("paused", mDownloader.getState());

        // As after a restart: a new Downloader from the saved records alone.
        int[] saved = new int[3];
        infos = DataBaseOperation.getInstance(context).getInfos(url);
        for (int i = 0; i < 3; i++) {
            saved[i] = infos.get(i).getCompeleteSize();
            assertTrue(saved[i] > 0 && saved[i] < 40000);
        }
        assertTrue(Downloader.getAllDownloadUrl(context).containsKey(url));
        mRangeStarts.clear();
        mDownloader = new Downloader(url, context, mHandler, "T2");
        mDownloader.download();
        waitForDownloadThreads();

        assertEquals(0, mFailures);
        assertArrayEquals(mContent, Files.readAllBytes(local.toPath()));
        for (int i = 0; i < 3; i++) {
            assertTrue(mRangeStarts.contains(infos.get(i).getStartPos() + saved[i]));
        }
        JSONObject info = new JSONObject(mDownloader.getInfoJSON());
        assertEquals("done", info.getString("stat"));
        assertEquals(100, info.getInt("progress"));
        assertEquals(mContent.length, info.getInt("fileSize"));

        mDownloader.delete(url);
        assertTrue(Downloader.isFirst(context, url));
    }
}
