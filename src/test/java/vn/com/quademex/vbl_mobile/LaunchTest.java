/*
 * Robolectric test of app start-up. The application starts GPSService, MainActivity hands over to
 * LoginActivity and finishes, and the login screen then shows its two input fields.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.services.GPSService;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void appStartsAndLauncherHandsOverToLogin() {
		YApp app = (YApp) RuntimeEnvironment.getApplication();
		// Creating the application starts GPSService before any activity exists.
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// With no signed-in user, the launcher starts LoginActivity and closes itself.
		assertTrue(main.isFinishing());

		// The login screen is built from the launcher's own intent, as the system would do.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.txtUsername) instanceof EditText);
		assertTrue(login.findViewById(R.id.txtPassword) instanceof EditText);
	}
}
