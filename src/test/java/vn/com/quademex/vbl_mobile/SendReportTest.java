/*
 * Robolectric tests of WorkingActivity's btnSave report. The click shows a ProgressDialog and
 * starts UploaderService with an UPLOADED extra, and the service's UPLOADED broadcast closes the
 * wait with a confirmation. With no network it alerts at once; with no answer it alerts after a
 * timeout. Destroying the screen dismisses the dialog and unregisters its receiver.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.services.UploaderService;

@RunWith(RobolectricTestRunner.class)
public class SendReportTest {
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	/**
	 * YApp's controller and UploaderService.LOCATION are static. They are reset so earlier tests
	 * leave no state behind.
	 */
	@Before
	public void reset() {
		YApp.setController(null);
		UploaderService.LOCATION.clear();
	}

	/** Clicks btnSave on the signed-in user's working screen and returns the dialog shown last. */
	private static Dialog sendReport(WorkingActivity working) {
		working.findViewById(R.id.btnSave).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sendReportWaitsForTheUploadAndConfirms() {
		WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class, TestSupport.signIn()).setup().get();
		Dialog waiting = sendReport(working);
		assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());

		// Finds the UploaderService start among all services the screen started.
		Intent upload = shadowOf(working).getAllStartedServices().stream()
				.filter(i -> UploaderService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
		assertTrue(upload != null && upload.hasExtra("UPLOADED"));
		// Robolectric does not run started services, so this one is created and given its command
		// by hand.
		Robolectric.buildService(UploaderService.class, upload).create().startCommand(0, 1);
		TestSupport.waitFor(() -> "Đã tải báo cáo về công ty".equals(TestSupport.latestAlert()));
		// The confirmation replaces the progress dialog.
		assertFalse(waiting.isShowing());
	}

	@Test
	public void sendReportAlertsWithoutConnectionOrUpload() {
		WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class, TestSupport.signIn()).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the click alerts at once and starts no wait.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		sendReport(working);
		assertEquals("Không có internet, vui lòng thực hiện mở 3G hoặc kết nối Wifi và thử lại.", TestSupport.latestAlert());

		// The network is restored but the service is never run, so no UPLOADED broadcast arrives.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		Dialog waiting = sendReport(working);
		assertTrue(waiting.isShowing());
		// Five virtual minutes pass the screen's timeout: the wait closes with a retry alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals("Chưa gửi được báo cáo, vui lòng thực hiện lại.", TestSupport.latestAlert());
		assertFalse(waiting.isShowing());
	}

	@Test
	public void closingTheScreenEndsTheWait() {
		ActivityController<WorkingActivity> screen = Robolectric.buildActivity(WorkingActivity.class, TestSupport.signIn()).setup();
		Dialog waiting = sendReport(screen.get());
		// Destroying the screen dismisses the dialog and unregisters the UPLOADED receiver.
		screen.pause().stop().destroy();
		assertFalse(waiting.isShowing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("UPLOADED")).isEmpty());
		// After the would-be timeout, no new alert appears. The latest alert dialog is still the
		// progress dialog, a subclass of AlertDialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
	}
}
