/*
 * Helpers shared by the Robolectric tests. Backend starts BackendServer in a new temporary folder
 * per test class, and slow swaps it for an HTTP server that hangs. waitFor drives the main looper
 * while other threads work. signIn goes through LoginActivity; signInStranger only stores a user.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import vn.com.quademex.vbl_mobile.data.UserController;
import vn.com.quademex.vbl_mobile.entities.UserInfo;

/**
 * Test helpers: the stand-in back end for a test class (or a slow one for a step), waiting while
 * the main looper runs, the last alert's message, and signing in through LoginActivity (or as a
 * stranger).
 */
public final class TestSupport {
	/**
	 * Credentials the back end accepts; signIn uses them.
	 */
	public static final String USER = "nhanvien01";
	public static final String PASSWORD = "matkhau01";

	/** Runs the stand-in back end around a test class (as its @ClassRule), saving into folder. */
	public static class Backend extends ExternalResource {
		/**
		 * Fresh temporary folder for each test class. The back end saves what it receives there,
		 * and tests read the files back.
		 */
		public Path folder;
		private BackendServer server;

		@Override
		protected void before() throws Throwable {
			folder = Files.createTempDirectory("backend");
			server = BackendServer.start(folder);
		}

		@Override
		protected void after() {
			server.stop();
		}

		/**
		 * Runs the step with a slow back end in place of this one: each request waits until the
		 * step counts down the latch it finds in the queue, then gets 500.
		 */
		public void slow(Step step) throws Exception {
			// The real server is stopped first so the slow one can bind the same HOST and PORT.
			server.stop();
			BlockingQueue<CountDownLatch> requests = new LinkedBlockingQueue<CountDownLatch>();
			HttpServer slow = HttpServer.create(new InetSocketAddress(BackendServer.HOST, BackendServer.PORT), 0);
			// A cached pool gives each request its own thread, so several requests can hang at
			// once.
			slow.setExecutor(Executors.newCachedThreadPool());
			slow.createContext("/", exchange -> {
				CountDownLatch answer = new CountDownLatch(1);
				// Each request offers its latch to the step before waiting. The step polls the
				// queue to see that a request arrived.
				requests.add(answer);
				try {
					// Waits at most 20 s, so an unreleased request still ends. An interrupt only
					// ends the wait early.
					answer.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// Always answers 500 with no body; -1 means no response body.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			});
			slow.start();
			try {
				step.run(requests);
			} finally {
				// The finally block restores the real server on the same folder even if the step
				// fails.
				slow.stop(0);
				server = BackendServer.start(folder);
			}
		}
	}

	public interface Step {
		void run(BlockingQueue<CountDownLatch> requests) throws Exception;
	}

	/** The message of the alert shown last, or null. */
	public static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the text of the dialog's android.R.id.message view.
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 s of real time, checked only while the condition is false.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Idling runs callbacks that background threads posted to the main looper; the 20 ms
			// sleep lets those threads progress.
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
		// The click sends the login request; the result arrives asynchronously.
		login.findViewById(R.id.action_login).performClick();
		return login;
	}

	/** Signs the known user in and returns the intent that opens WorkingActivity. */
	public static Intent signIn() {
		LoginActivity login = login(USER, PASSWORD);
		// LoginActivity finishes only after a successful answer, so this wait is the sign-in
		// itself.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		// A successful sign-in always continues to WorkingActivity.
		assertEquals(WorkingActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Stores a user whom the back end doesn't know as the signed-in one. */
	public static void signInStranger() {
		UserInfo stranger = new UserInfo();
		stranger.set("Username", "stranger");
		stranger.set("Password", "guess");
		// Stored directly through UserController.setUser, with no login request.
		new UserController().setUser(stranger);
	}
}
