package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.UserController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private static BackendServer server;

	@BeforeClass
	public static void startBackend() throws IOException {
		server = BackendServer.start(Files.createTempDirectory("backend"));
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void knownUserSignsInAndOpensWorkingScreen() {
		TestSupport.signIn();
		assertEquals(TestSupport.USER, Preferences.getString("AUTHORIZATION"));
		assertEquals(TestSupport.PASSWORD, UserController.getUser(TestSupport.USER).getPassword());
		assertEquals(TestSupport.USER, YApp.getUser_2().getUsername());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = TestSupport.login(TestSupport.USER, "wrong");
		TestSupport.waitFor(() -> "Đăng nhập không thành công".equals(latestAlert()));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals(null, Preferences.getString("AUTHORIZATION"));
	}

	@Test
	public void emptyFieldsAreAskedFor() {
		TestSupport.login("", "x");
		assertEquals("Vui lòng nhập tên đăng nhập", latestAlert());
		TestSupport.login(TestSupport.USER, "");
		assertEquals("Vui lòng nhập mật khẩu", latestAlert());
	}
}
