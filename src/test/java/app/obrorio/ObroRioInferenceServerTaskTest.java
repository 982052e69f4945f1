/*
 * Tests the sky mask task against a MockWebServer. Each test queues canned replies (status JSON, a
 * PNG mask or failures), runs the task until its finish signal and then checks the error, the mask
 * bytes and the request paths. The server hands those requests back in arrival order.
 */
package app.obrorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.obrorio.model.TaskParams;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ObroRioInferenceServerTaskTest {
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		// Points the task at the mock server through the obrorio.server property, with the
		// trailing slash of server.url("") removed.
		System.setProperty("obrorio.server", server.url("").toString().replaceAll("/$", ""));
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static MockResponse json(String body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
	}

	private static MockResponse status(long waitTimeMs) {
		// status(5) carries waitTimeMs 5 and params t1 and k1, and the poll path /q_sky_mask/t1/k1
		// asserted below is built from those params.
		return json("{\"waitTimeMs\": " + waitTimeMs + ", \"params\": {\"urlPart1\": \"t1\", \"urlPart2\": \"k1\"}}");
	}

	private static MockResponse mask() {
		return new MockResponse().setHeader("Content-Type", "image/png").setHeader("X-Task-Processing-Time", "12").setBody("MASK");
	}

	private static void run(ObroRioInferenceServerTask task) throws Exception {
		CountDownLatch finished = new CountDownLatch(1);
		task.onFinishSignal.add(e -> {
			finished.countDown();
			return Unit.INSTANCE;
		});
		task.start();
		// The 10 s limit makes a task that never finishes fail the test instead of hanging the
		// build.
		assertTrue(finished.await(10, TimeUnit.SECONDS));
	}

	private static ObroRioInferenceServerTask photoTask() {
		return new ObroRioInferenceServerTask("PHOTO".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void photoIsUploadedThenMaskDownloadedAfterStatuses() throws Exception {
		// The upload gets a status, the first poll gets another status and the second poll gets
		// the mask: three requests in all.
		server.enqueue(status(5));
		server.enqueue(status(5));
		server.enqueue(mask());
		ObroRioInferenceServerTask task = photoTask();
		run(task);
		assertNull(task.getError());
		assertArrayEquals("MASK".getBytes(StandardCharsets.UTF_8), task.getMaskBytes());
		assertEquals("k1", task.getTaskStatus().getParams().getUrlPart2());
		String upload = server.takeRequest().getPath();
		assertTrue(upload, upload.startsWith("/q_sky_mask?cid="));
		assertEquals("/q_sky_mask/t1/k1", server.takeRequest().getPath());
		assertEquals("/q_sky_mask/t1/k1", server.takeRequest().getPath());
	}

	@Test
	public void knownParamsDownloadTheMask() throws Exception {
		server.enqueue(mask());
		// With params given there is no upload, so the single request is the download.
		ObroRioInferenceServerTask task = new ObroRioInferenceServerTask(new TaskParams("t2", "k2"));
		run(task);
		assertNull(task.getError());
		assertArrayEquals("MASK".getBytes(StandardCharsets.UTF_8), task.getMaskBytes());
		assertEquals("/q_sky_mask/t2/k2", server.takeRequest().getPath());
	}

	@Test
	public void uploadAnsweredWithMaskFinishesAtOnce() throws Exception {
		server.enqueue(mask());
		ObroRioInferenceServerTask task = photoTask();
		run(task);
		assertNull(task.getError());
		assertArrayEquals("MASK".getBytes(StandardCharsets.UTF_8), task.getMaskBytes());
		// A mask sent in answer to the upload ends the task with no poll.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void failedRepliesEndWithTheirError() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(json("{\"error\": \"busy\"}"));
		server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"));
		// Each task consumes the next queued reply: a 500, a JSON error and then a non-JSON body;
		// only the JSON error supplies a message.
		String[] expected = {"error null", "error busy", "error null"};
		for (String e : expected) {
			ObroRioInferenceServerTask task = photoTask();
			run(task);
			assertEquals(e, task.getError().getId() + " " + task.getError().getMessage());
			assertNull(task.getMaskBytes());
		}
	}

	@Test
	public void sixStatusRepliesFromDownloadsEndInMaskDownloadError() throws Exception {
		// Seven replies are queued, so stopping at six requests comes from the task and not from
		// the server running out of replies.
		for (int i = 0; i < 7; i++) server.enqueue(status(1));
		ObroRioInferenceServerTask task = new ObroRioInferenceServerTask(new TaskParams("t1", "k1"));
		run(task);
		assertEquals("maskDownloadError", task.getError().getId());
		assertEquals(6, server.getRequestCount());
	}

	@Test
	public void cancelDuringWaitSendsNoFurtherRequest() throws Exception {
		// The status asks for a 300 ms wait; cancelling 100 ms after the upload and then waiting
		// 500 ms checks that the poll that falls due is never sent.
		server.enqueue(status(300));
		server.enqueue(mask());
		ObroRioInferenceServerTask task = photoTask();
		task.start();
		server.takeRequest();
		Thread.sleep(100);
		task.cancel();
		Thread.sleep(500);
		assertTrue(task.isCancelled());
		// Task.finish keeps no error for a cancelled task.
		assertNull(task.getError());
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void jsonThatGivesNoStatusIsLoggedAsJsonParse() throws Exception {
		// Each body either fails to parse or gives no TaskStatus from fromJson: plain text, an
		// array, JsonNull, a status with neither error nor params, and params missing urlPart2.
		String[] bodies = {"not json", "[1]", "null", "{\"waitTimeMs\": 5}", "{\"params\": {\"urlPart1\": \"t1\"}}"};
		PrintStream out = System.out;
		for (String body : bodies) {
			server.enqueue(json(body));
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// ConsoleLog prints through System.out, so swapping it captures the task's log; the
			// finally restores it even when run fails.
			System.setOut(new PrintStream(log, true));
			ObroRioInferenceServerTask task = photoTask();
			try {
				run(task);
			} finally {
				System.setOut(out);
			}
			assertEquals("error", task.getError().getId());
			assertTrue(body, log.toString().contains("cause=photoUploadJsonParse"));
		}
	}
}
