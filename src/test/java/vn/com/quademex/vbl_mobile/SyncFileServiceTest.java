/*
 * Robolectric tests of SyncFileService against the test back end. FileController.saveFile queues a
 * file row and asks for the service, which posts the file with the signed-in user's credentials.
 * On success the row's status becomes 1; on refusal it stays 0. A slow back end shows that waiting
 * keeps the main thread free and that each file is sent once per answer.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import vn.com.quademex.vbl_mobile.data.FileController;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.services.SyncFileService;

@RunWith(RobolectricTestRunner.class)
public class SyncFileServiceTest {
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	/** Queues a JPEG through FileController.saveFile and starts the SyncFileService that it asks for. */
	private static ServiceController<SyncFileService> queue(File file) throws IOException {
		// Writes a small 40×30 JPEG, so the file has real image bytes.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new FileController().saveFile(new FileInfo(file));
		Intent intent;
		// Skips other started services, such as the GPSService the app starts, until the
		// SyncFileService start appears.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!SyncFileService.class.getName().equals(intent.getComponent().getClassName()));
		// Robolectric does not run started services, so the service is created and started by
		// hand.
		return Robolectric.buildService(SyncFileService.class, intent).create().startCommand(0, 1);
	}

	/** Queues the file, runs the service until its upload is answered, and returns the file's row. */
	private static FileInfo upload(File file) throws Exception {
		ServiceController<SyncFileService> service = queue(file);
		// The queue is read a second after creation; after destroy() the worker ends once the
		// upload is answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A log under the UPLOAD tag marks the back end's answer.
		TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("UPLOAD").isEmpty());
		service.destroy();
		// The service's field t holds a Thread. It is read by reflection and joined for up to 20
		// s, so the row is read only after the worker has finished.
		Field worker = SyncFileService.class.getDeclaredField("t");
		worker.setAccessible(true);
		((Thread) worker.get(service.get())).join(20000);
		// Each test queues one file, so the first FileInfo row belongs to it.
		return new FileController().all(FileInfo.class).get(0);
	}

	@Test
	public void queuedFileIsPostedWithUsersCredentials() throws Exception {
		TestSupport.signIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Iaccepted.query");
		// Status 1 means accepted.
		assertEquals(1, upload(file).getStatus());
		// The back end stored the same bytes under uploads with the file's name.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(BACKEND.folder.resolve("uploads/Iaccepted.query")));
	}

	@Test
	public void refusedUploadStaysQueued() throws Exception {
		// The stranger is stored locally but is unknown to the back end, so the upload is refused.
		TestSupport.signInStranger();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Irefused.query");
		// A refused file keeps status 0 and stays queued.
		assertEquals(0, upload(file).getStatus());
		assertFalse(Files.exists(BACKEND.folder.resolve("uploads/Irefused.query")));
	}

	@Test
	public void waitingUploadLeavesTheMainThreadFreeAndIsQueuedOnce() throws Exception {
		TestSupport.signIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Iwaiting.query");
		// The slow back end parks each request until the test counts down its latch, then answers
		// 500.
		BACKEND.slow(requests -> {
			ServiceController<SyncFileService> service = queue(file);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			CountDownLatch first = requests.poll(10, TimeUnit.SECONDS);
			// Two more reads of the queue, every two minutes, while the upload waits for its answer.
			long start = System.nanoTime();
			// Four virtual minutes must pass in under 5 s of real time. The queue reads must not
			// wait on the hanging upload.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4).plusSeconds(1));
			assertTrue(System.nanoTime() - start < 5000000000L);
			// Releasing the first request (500) allows exactly one more request, and no third
			// arrives within 2 s.
			first.countDown();
			requests.poll(10, TimeUnit.SECONDS).countDown();
			assertNull(requests.poll(2, TimeUnit.SECONDS));

			service.destroy();
			// Counts the reads logged under handler before the wait.
			int reads = ShadowLog.getLogsForTag("handler").size();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
			// After destroy, three virtual minutes add no reads: the periodic reading has stopped.
			assertEquals(reads, ShadowLog.getLogsForTag("handler").size());
		});
	}
}
