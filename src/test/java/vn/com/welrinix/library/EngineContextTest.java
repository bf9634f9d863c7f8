/*
 * Tests EngineContext's service registry and YActivity's annotation-driven field binding. Engine
 * maps the Clock interface to SystemClock in builder; register() must run before resolve is
 * called. LoginScreen depends on the binding rules: an unannotated view field is matched to the
 * view id of the same name, @Clicked attaches a listener field or the annotated onClick method to
 * a view id, and @Bind copies an intent extra keyed by its value or, when it has none, by the
 * field name.
 */
package vn.com.welrinix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.com.quademex.vbl_mobile.R;
import vn.com.welrinix.library.annotation.Bind;
import vn.com.welrinix.library.annotation.Clicked;

@RunWith(RobolectricTestRunner.class)
public class EngineContextTest {

	public interface Clock extends IService {
	}

	public static class SystemClock implements Clock {
	}

	public static class Engine extends EngineContext {
		@Override
		public void builder(Builder builder) {
			// builder.register can throw a checked exception that builder cannot pass on, so it is
			// wrapped.
			try {
				builder.register(SystemClock.class, Clock.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void afterCreate() {
		}
	}

	public static class LoginScreen extends YActivity implements View.OnClickListener {
		/**
		 * Has no annotation and is bound only because its name matches R.id.txtUsername.
		 */
		EditText txtUsername;
		int clicks;
		int loginClicks;
		@Clicked(R.id.action_login)
		View.OnClickListener login = v -> loginClicks++;
		@Bind("user")
		String name;
		@Bind
		String mode;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login);
		}

		@Clicked(R.id.txtPassword)
		@Override
		public void onClick(View v) {
			clicks++;
		}
	}

	@Test
	public void resolvesTheRegisteredServiceAndRefusesOthers() throws Exception {
		Engine engine = new Engine();
		engine.register();
		Clock clock = engine.resolve(Clock.class);
		assertTrue(clock instanceof SystemClock);
		// Resolving twice returns the same instance.
		assertSame(clock, engine.resolve(Clock.class));
		try {
			// Only the registered interface is a key; asking for the concrete class fails.
			engine.resolve(SystemClock.class);
			fail("unregistered class resolved");
		} catch (Exception expected) {
		}
	}

	@Test
	public void autoLoadFieldsBindsViewsListenersAndExtras() {
		Intent intent = new Intent().putExtra("user", "nhanvien01").putExtra("mode", "edit");
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
		assertSame(screen.findViewById(R.id.txtUsername), screen.txtUsername);
		screen.findViewById(R.id.action_login).performClick();
		assertEquals(1, screen.loginClicks);
		// "user" is read through the key given in @Bind, and "mode" through the field name.
		assertEquals("nhanvien01", screen.name);
		assertEquals("edit", screen.mode);
		screen.findViewById(R.id.txtPassword).performClick();
		assertEquals(1, screen.clicks);
	}
}
