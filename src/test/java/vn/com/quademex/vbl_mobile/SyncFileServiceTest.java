package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import vn.com.quademex.vbl_mobile.data.FileController;
import vn.com.quademex.vbl_mobile.data.UserController;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.quademex.vbl_mobile.services.SyncFileService;

@RunWith(RobolectricTestRunner.class)
public class SyncFileServiceTest {
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	/**
	 * Queues a JPEG through FileController.saveFile, runs the SyncFileService that it starts
	 * until the upload is answered, and returns the file's row.
	 */
	private static FileInfo upload(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		FileController files = new FileController();
		FileInfo info = new FileInfo(file);
		files.saveFile(info);
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!SyncFileService.class.getName().equals(intent.getComponent().getClassName()));
		ServiceController<SyncFileService> service = Robolectric.buildService(SyncFileService.class, intent).create().startCommand(0, 1);
		// The queue is read a second after creation; the upload then holds the service's lock
		// until it is answered, so destroy() waits for the answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("UPLOAD").isEmpty());
		service.destroy();
		return files.getById(FileInfo.class, info.get_id());
	}

	@Test
	public void queuedFileIsPostedWithUsersCredentials() throws IOException {
		TestSupport.signIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Iaccepted.query");
		assertEquals(1, upload(file).getStatus());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(BACKEND.folder.resolve("uploads/Iaccepted.query")));
	}

	@Test
	public void refusedUploadStaysQueued() throws IOException {
		UserInfo stranger = new UserInfo();
		stranger.set("Username", "stranger");
		stranger.set("Password", "guess");
		new UserController().setUser(stranger);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Irefused.query");
		assertEquals(0, upload(file).getStatus());
		assertFalse(Files.exists(BACKEND.folder.resolve("uploads/Irefused.query")));
	}
}
