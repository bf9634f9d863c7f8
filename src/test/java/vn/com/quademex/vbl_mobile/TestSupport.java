package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helpers: wait while the main looper runs, and sign in through LoginActivity against the
 * stand-in back end (which the test class starts).
 */
public final class TestSupport {
	public static final String USER = "nhanvien01";
	public static final String PASSWORD = "matkhau01";

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types the user name and password and clicks the login button; returns the login screen. */
	public static LoginActivity login(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(username);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.action_login).performClick();
		return login;
	}

	/** Signs the known user in and returns the intent that opens WorkingActivity. */
	public static Intent signIn() {
		LoginActivity login = login(USER, PASSWORD);
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(WorkingActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}
}
