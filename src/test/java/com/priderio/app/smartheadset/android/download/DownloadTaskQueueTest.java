/*
 * Drives DownloadTaskQueue against a local HttpServer that serves one fixed random body. It checks
 * three things: a download stopped halfway is kept in DownloadStore, a fresh queue resumes it with
 * a Range request, and a missing file is reported through onCancel. The handler holds the first
 * whole-file response at the halfway point until the release latch opens, which gives each test a
 * steady moment to stop the queue. The listener records progress and terminal events into shared
 * fields. waitFor polls those fields while idling the main looper, so callbacks posted there get
 * delivered.
 */
package com.priderio.app.smartheadset.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priderio.app.smartheadset.android.download.data.DownloadStore;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskQueueTest {

	/**
	 * 64 KiB of data, so body.length / 2 = 32768 is the figure that shows up in the progress wait,
	 * the stored row and the expected "bytes=32768-" header.
	 */
	private final byte[] body = new byte[64 * 1024];
	/**
	 * Opened by each test after stopAllTasks and again by stopServer. This way a held response
	 * does not sit in await for the whole 10 s timeout.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Every Range header seen, in arrival order. A request without one is stored as "null" by
	 * String.valueOf, so the list also counts requests.
	 */
	private final List<String> ranges = new ArrayList<>();
	/**
	 * Terminal callbacks as strings such as "stopped true" or "complete upgrade", which waitFor
	 * matches with contains.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Last downloaded length reported by onProgress. The tests wait for it to equal half the body,
	 * which is where the server holds the response.
	 */
	private long progress;
	/** When set, the server answers every request with 200 and the whole body, whatever its Range. */
	private volatile boolean ignoresRange;
	private HttpServer server;
	private String url;

	/**
	 * Callbacks only record. onCancel is logged under the word "failed", which is what
	 * reportsAMissingFileAsFailed waits for.
	 */
	private final DownloadListener listener = new DownloadListener() {
		public void onStart(DownloadInfo info) { }
		public void onProgress(DownloadInfo info, boolean canStop) { progress = info.getDownloadedLength(); }
		public void onCancel(DownloadInfo info) { events.add("failed " + info.getId()); }
		public void onStop(DownloadInfo info, boolean canResume) { events.add("stopped " + canResume); }
		public void onComplete(DownloadInfo info) { events.add("complete " + info.getId()); }
	};

	/** Serves body; a first whole-file request stops after half of it until release. */
	@Before
	public void startServer() throws Exception {
		// Seed 1 gives the same bytes on every run, so the byte-for-byte check of the written file
		// catches any misplaced or repeated chunk.
		new Random(1).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a handler, so a request for missing.bin gets the HttpServer's own 404
		// reply.
		server.createContext("/fw/upgrade.bin", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Recorded before ignoresRange clears the local copy, so a test can still check what
			// the client asked for.
			ranges.add(String.valueOf(range));
			if (ignoresRange) {
				range = null;
			}
			// Strips every non-digit from the header. For example, "bytes=32768-" gives from =
			// 32768, and the declared length is 65536 - 32768 = 32768.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// A ranged request gets 206 with only the remaining length; a plain one gets 200 with
			// the full length.
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				// A whole-file request sends the first half and flushes it so the client's
				// progress reaches half. It then blocks on release, and moving from to the middle
				// makes the final write finish the body exactly once.
				if (range == null) {
					out.write(body, 0, body.length / 2);
					out.flush();
					// The await result is ignored, so after 10 s without release the rest is sent
					// anyway.
					release.await(10, TimeUnit.SECONDS);
					from = body.length / 2;
				}
				out.write(body, from, body.length - from);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/";
	}

	@After
	public void stopServer() {
		// Opens the latch before stopping the server, so a handler still parked in await returns.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Polls up to 1000 times at 10 ms, about 10 s in all, idling the main looper each round so
	 * listener callbacks posted there run. If the condition never holds, it fails with an
	 * assertion.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void resumesAStoppedDownloadFromItsStoredProgress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File target = new File(context.getFilesDir(), "fw/upgrade.bin");
		DownloadTaskQueue queue = new DownloadTaskQueue(context);
		queue.setAllowMobileData(true);
		queue.setCallback(listener);

		// addTask returns 1 for this new task. A second queue's call returns 0 for the task with a
		// stored row, and the last call returns -1 for a new id naming the same finished target.
		assertEquals(1, queue.addTask("upgrade", url + "upgrade.bin", "upgrade.bin", target.getPath()));
		waitFor(() -> progress == body.length / 2);
		// Stops while the server holds the response at half, so the stored row records exactly
		// half.
		queue.stopAllTasks();
		// Released only after stopping, so the held handler can finish and return.
		release.countDown();
		waitFor(() -> events.contains("stopped true"));

		// The row stored under "guest" keeps the total and downloaded lengths that the next queue
		// reads back.
		DownloadInfo row = new DownloadStore(context).getByUser("guest").get(0);
		assertEquals(body.length, row.getTotalLength());
		assertEquals(body.length / 2, row.getDownloadedLength());

		// a new queue, as after a restart, takes the task up again from its row
		DownloadTaskQueue again = new DownloadTaskQueue(context);
		again.setCallback(listener);
		assertEquals(0, again.addTask("upgrade", url + "upgrade.bin", "upgrade.bin", target.getPath()));
		waitFor(() -> events.contains("complete upgrade"));

		// The last request's Range starts at the stored half, which shows the resume used the row
		// rather than starting over.
		assertEquals("bytes=" + body.length / 2 + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		// Polled because the row's removal may land after the completion callback.
		waitFor(() -> new DownloadStore(context).getByUser("guest").isEmpty());
		assertEquals(-1, again.addTask("upgrade2", url + "upgrade.bin", "upgrade.bin", target.getPath()));
	}

	@Test
	public void resumeFromAServerThatIgnoresRangeWritesTheWholeBodyFromTheStart() throws Exception {
		// The resume is then answered with 200 and the whole body. The file check below holds only
		// if the client writes from offset 0 rather than appending after the stored half.
		ignoresRange = true;
		Context context = RuntimeEnvironment.getApplication();
		File target = new File(context.getFilesDir(), "fw/upgrade.bin");
		DownloadTaskQueue queue = new DownloadTaskQueue(context);
		queue.setAllowMobileData(true);
		queue.setCallback(listener);

		queue.addTask("upgrade", url + "upgrade.bin", "upgrade.bin", target.getPath());
		waitFor(() -> progress == body.length / 2);
		queue.stopAllTasks();
		release.countDown();
		waitFor(() -> events.contains("stopped true"));

		DownloadTaskQueue again = new DownloadTaskQueue(context);
		again.setCallback(listener);
		again.addTask("upgrade", url + "upgrade.bin", "upgrade.bin", target.getPath());
		waitFor(() -> events.contains("complete upgrade"));

		// ranges.get(1) is the resume request. The client still asked for the stored half even
		// though the server ignored it.
		assertEquals("bytes=" + body.length / 2 + "-", ranges.get(1));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void reportsAMissingFileAsFailed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// No handler serves missing.bin, so the request fails.
		File target = new File(context.getFilesDir(), "fw/missing.bin");
		DownloadTaskQueue queue = new DownloadTaskQueue(context);
		queue.setCallback(listener);

		assertEquals(1, queue.addTask("missing", url + "missing.bin", "missing.bin", target.getPath()));
		waitFor(() -> events.contains("failed missing"));
		// A failed download leaves no file at the target path.
		assertFalse(target.exists());
	}
}
