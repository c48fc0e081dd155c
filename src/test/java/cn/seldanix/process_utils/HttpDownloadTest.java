package cn.seldanix.process_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import cn.seldanix.dyload_base.base_utils.HttpDownloadEx;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
	private final byte[] mContent = new byte[300 * 1024 + 11];
	private HttpServer mServer;
	private String mBase;
	private File mTarget;

	@Before
	public void startServer() throws Exception {
		new Random(3).nextBytes(mContent);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/cargo.zip", exchange -> {
			exchange.sendResponseHeaders(200, mContent.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mContent);
			}
		});
		// the connection closes halfway through the body
		mServer.createContext("/short.zip", exchange -> {
			exchange.sendResponseHeaders(200, mContent.length);
			exchange.getResponseBody().write(mContent, 0, mContent.length / 2);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mTarget = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cargo.zip");
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void downloadsWithPercentProgressOnTheGivenHandler() throws Exception {
		HandlerThread worker = new HandlerThread("worker");
		worker.start();
		List<Double> percents = new CopyOnWriteArrayList<Double>();
		List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		CountDownLatch done = new CountDownLatch(1);
		new HttpDownload(mBase + "/cargo.zip", mTarget.getPath(), false, new HttpDownload.StatusCallback() {
			@Override
			public void onProgress(double percent) {
				percents.add(percent);
				threads.add(Thread.currentThread());
			}

			@Override
			public void onDone() {
				threads.add(Thread.currentThread());
				done.countDown();
			}

			@Override
			public void onError(int error_code) {
			}
		}, new Handler(worker.getLooper()));

		assertTrue(done.await(20, TimeUnit.SECONDS));
		worker.quitSafely();
		assertArrayEquals(mContent, Files.readAllBytes(mTarget.toPath()));
		assertEquals(0.0, percents.get(0), 0.0);
		assertEquals(100.0, percents.get(percents.size() - 1), 0.0);
		for (int i = 1; i < percents.size(); i++)
			assertTrue(percents.get(i) >= percents.get(i - 1));
		for (Thread thread : threads)
			assertEquals(worker, thread);
	}

	@Test
	public void aFailedRequestReportsItsReasonOnTheDownloadThread() {
		List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		HttpDownload.StatusCallback callback = new HttpDownload.StatusCallback() {
			@Override
			public void onProgress(double percent) {
			}

			@Override
			public void onDone() {
				errors.add(0);
			}

			@Override
			public void onError(int error_code) {
				errors.add(error_code);
				threads.add(Thread.currentThread());
			}
		};
		HttpDownload download = new HttpDownload(mBase + "/missing.zip", mTarget.getPath(), callback);

		assertEquals(HttpDownloadEx.REASON_response_status_error, download.waitForDone());
		assertEquals(List.of(HttpDownloadEx.REASON_response_status_error), errors);
		assertTrue(threads.get(0) != Thread.currentThread());

		errors.clear();
		download = new HttpDownload(mBase + "/short.zip", mTarget.getPath(), callback);
		assertEquals(HttpDownloadEx.REASON_net_issue, download.waitForDone());
		assertEquals(List.of(HttpDownloadEx.REASON_net_issue), errors);
	}
}
