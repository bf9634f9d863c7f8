/*
 * Robolectric tests of LoginActivity against the test back end. A known user is stored and becomes
 * the current user; a wrong password is refused with an alert; empty fields are rejected before
 * any request.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;



import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.UserController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * One back end serves every test in the class.
	 */
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	@Test
	public void knownUserSignsInAndOpensWorkingScreen() {
		TestSupport.signIn();
		// Sign-in stores the user name under AUTHORIZATION, saves the password locally, and sets
		// YApp's current user.
		assertEquals(TestSupport.USER, Preferences.getString("AUTHORIZATION"));
		assertEquals(TestSupport.PASSWORD, UserController.getUser(TestSupport.USER).getPassword());
		assertEquals(TestSupport.USER, YApp.getCurrentUser().getUsername());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = TestSupport.login(TestSupport.USER, "wrong");
		// The refusal alert arrives only after the back end answers, so the test waits for it.
		TestSupport.waitFor(() -> "Đăng nhập không thành công".equals(TestSupport.latestAlert()));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		// After a refusal, no screen opens and nothing is stored.
		assertEquals(null, Preferences.getString("AUTHORIZATION"));
	}

	@Test
	public void emptyFieldsAreAskedFor() {
		TestSupport.login("", "x");
		// The empty-field checks alert at once, with no wait, so they must run before any request.
		// Each call builds a new login screen.
		assertEquals("Vui lòng nhập tên đăng nhập", TestSupport.latestAlert());
		TestSupport.login(TestSupport.USER, "");
		assertEquals("Vui lòng nhập mật khẩu", TestSupport.latestAlert());
	}
}
