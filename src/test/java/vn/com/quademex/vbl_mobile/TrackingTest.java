/*
 * Robolectric test of tracking. GPSService turns each location fix into an UploaderService start
 * that carries the WORKUID from preferences. Each UploaderService pass updates the open trip,
 * keeps points locally while offline, sends points, trips and photos to the test back end when
 * online, and ends with an UPLOADED broadcast. A Geocoder shadow always returns one fixed address,
 * so the trip's start address can be checked.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.LocationInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.quademex.vbl_mobile.services.GPSService;
import vn.com.quademex.vbl_mobile.services.UploaderService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingTest.DeviceGeocoder.class)
public class TrackingTest {
	/**
	 * The one address every Geocoder returns, checked later against the trip and the uploaded
	 * JSON.
	 */
	private static final String ADDRESS = "12 Tràng Tiền, Hoàn Kiếm, Hà Nội";

	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	/** The device's Geocoder: every instance answers with the same address (Robolectric's keeps a list per instance). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults, returning a single address line.
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, ADDRESS);
			return Collections.singletonList(address);
		}
	}

	@Before
	public void reset() {
		YApp.setController(null);
		UploaderService.LOCATION.clear();
	}

	private static int broadcasts(String action) {
		Application app = RuntimeEnvironment.getApplication();
		// Counts every broadcast with this action sent so far, so the numbers only grow during a
		// test.
		return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private static int received(String report) {
		// Counts files the back end saved under the report folder; a missing folder counts 0.
		String[] files = BACKEND.folder.resolve(report).toFile().list();
		return files == null ? 0 : files.length;
	}

	/** Reports the fix to GPSService and returns the intent it starts UploaderService with. */
	private static Intent report(LocationManager manager, double latitude, double longitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Accuracy 5 keeps the fix precise.
		fix.setAccuracy(5);
		fix.setTime(time);
		// Robolectric passes a fix on only when the request's interval (15 s) lies between the stamps.
		fix.setElapsedRealtimeNanos(time * 1000000);
		// Delivers the fix to GPSService's listener; idling lets it run and start UploaderService.
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploaderService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Waits for the n-th UPLOADED broadcast (the end of a pass), then a moment for the pass's thread
	 * to end: a command that comes while it ends starts no thread, and its fix waits for the next one.
	 */
	private static void awaitPasses(int n) throws InterruptedException {
		TestSupport.waitFor(() -> broadcasts("UPLOADED") == n);
		Thread.sleep(100);
	}

	@Test
	public void fixesUpdateTheOpenTripAndEverythingIsSent() throws Exception {
		// Uploads need a user the back end knows.
		TestSupport.signIn();
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		WorkingInfo trip = new WorkingInfo();
		trip.setUID("open-trip");
		// The open trip started ten minutes ago and has no status.
		trip.setStartTime(now - 10 * 60 * 1000);
		YApp.getController().saveOrUpdate(trip);
		WorkingInfo closed = new WorkingInfo();
		closed.setUID("closed-trip");
		closed.setStartTime(now - 60 * 60 * 1000);
		// The closed trip has status 1, and a photo row shares its UID.
		closed.setStatus(1);
		YApp.getController().saveOrUpdate(closed);
		WorkingPhotoInfo photo = new WorkingPhotoInfo();
		photo.setUID("closed-trip");
		YApp.getController().saveOrUpdate(photo);
		// WORKID makes GPSService tag every fix with the open trip.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("WORKID", "open-trip").commit();

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Clears earlier starts, so report finds GPSService's next start.
		shadowOf((Application) context).clearStartedServices();
		ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Offline: the first fix updates the trip and is kept in WorkLocations.
		Intent first = report(manager, 21.0245, 105.8412, now);
		assertEquals("open-trip", first.getStringExtra("WORKUID"));
		// Creating the service runs a first pass, which ends with UPLOADED number 1.
		ServiceController<UploaderService> uploader = Robolectric.buildService(UploaderService.class).create();
		awaitPasses(1);
		uploader.withIntent(first).startCommand(0, 1);
		awaitPasses(2);
		// Offline, the first fix is kept as one LocationInfo and nothing reaches tracking.
		assertEquals(1, YApp.getController().count(LocationInfo.class));
		assertEquals(0, received("tracking"));

		// Online: the second fix is sent with the trip, then the closed trip, the photos and the kept point.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Twenty seconds later, beyond the 15 s request interval, so Robolectric passes the fix
		// on.
		Intent second = report(manager, 21.0263, 105.8430, now + 20000);
		assertEquals("open-trip", second.getStringExtra("WORKUID"));
		// The third pass sends the second fix, the open and closed trips, the photo and the kept
		// point.
		uploader.withIntent(second).startCommand(0, 1);
		awaitPasses(3);
		// Check-out removes WORKID: later fixes belong to no trip.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("WORKID").commit();
		assertNull(report(manager, 21.0290, 105.8450, now + 100000).getStringExtra("WORKUID"));
		// The third fix's command is never given to the uploader, so only two points are sent.
		gps.destroy();
		// No pass runs, so the service ends at once.
		long start = System.nanoTime();
		uploader.destroy();
		// Destroy must return within 5 s.
		assertTrue(System.nanoTime() - start < 5000000000L);

		float[] meters = new float[1];
		// Distance is a single segment between the two fixes. The start coordinates come from the
		// first fix and the current ones from the second.
		Location.distanceBetween(21.0245, 105.8412, 21.0263, 105.8430, meters);
		trip = YApp.getController().byUID("open-trip");
		assertEquals(21.0245, trip.getSLatitude(), 1e-9);
		assertEquals(105.8412, trip.getSLongitude(), 1e-9);
		assertEquals(21.0263, trip.getLatitude(), 1e-9);
		assertEquals(105.8430, trip.getLongitude(), 1e-9);
		assertEquals(meters[0], trip.getDistance(), 0.5);
		// Average speed over 620 s: the trip began 600 s before now and the second fix came at now
		// + 20 s. The minimum equals this average.
		float speed = meters[0] / (10 * 60 + 20);
		assertEquals(speed, trip.getSpeed(), 0.01);
		assertEquals(speed, trip.getMinSpeed(), 0.01);
		// The maximum comes from the 20 s between the two fixes.
		assertEquals(meters[0] / 20, trip.getMaxSpeed(), 0.05);
		assertEquals(ADDRESS, trip.getStartAddress());
		// The start address came from the Geocoder shadow, and exactly one UPDATE_ADDRESS
		// broadcast announced it.
		assertEquals(1, broadcasts("UPDATE_ADDRESS"));

		// After upload, the closed trip moves from status 1 to 2 and the photo gets status 1.
		assertEquals(2, YApp.getController().byUID("closed-trip").getStatus());
		assertEquals(1, YApp.getController().all(WorkingPhotoInfo.class).get(0).getStatus());
		// The kept point is deleted once sent. Tracking holds two files: the kept point and the
		// second fix.
		assertEquals(0, YApp.getController().count(LocationInfo.class));
		assertEquals(2, received("tracking"));
		// working/1.json carries the open trip with its address; working/2.json is the closed
		// trip.
		assertTrue(Files.readString(BACKEND.folder.resolve("working/1.json")).contains("\"StartAddress\":\"" + ADDRESS + "\""));
		assertTrue(Files.readString(BACKEND.folder.resolve("working/2.json")).contains("closed-trip"));
		assertTrue(Files.readString(BACKEND.folder.resolve("WorkingPhoto/1.json")).contains("closed-trip"));
	}

	@Test
	public void keptPointsTheServerRefusesWaitForTheNextPass() throws Exception {
		// The back end refuses the stranger, so a kept point cannot be sent.
		TestSupport.signInStranger();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		YApp.getController().insert(new LocationInfo("trip", fix));
		// Creation runs one pass; the refused point is still stored after it.
		Robolectric.buildService(UploaderService.class).create();
		awaitPasses(1);
		assertEquals(1, YApp.getController().count(LocationInfo.class));
	}

	@Test
	public void fixDuringAnUploadIsTakenAtOnce() throws Exception {
		TestSupport.signIn();
		BACKEND.slow(requests -> {
			// Creating the uploader starts a pass whose first request hangs on the slow back end.
			ServiceController<UploaderService> uploader = Robolectric.buildService(UploaderService.class).create();
			CountDownLatch upload = requests.poll(10, TimeUnit.SECONDS);
			long start = System.nanoTime();
			// A command with a location must return within 3 s while the upload hangs, its fix
			// joining the static LOCATION queue.
			uploader.withIntent(new Intent().putExtra("location", new Location(LocationManager.GPS_PROVIDER))).startCommand(0, 1);
			assertTrue(System.nanoTime() - start < 3000000000L);
			assertEquals(1, UploaderService.LOCATION.size());
			// Releasing the request (500) lets the pass end with UPLOADED.
			upload.countDown();
			awaitPasses(1);
		});
	}
}
