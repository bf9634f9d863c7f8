/*
 * Robolectric tests that drive WorkingActivity through its check-in, check-out and extra-photo
 * buttons, then read the results back through YApp.getController(), FileController and the
 * "WORKID" key in default shared preferences. Each button starts a camera intent with its own
 * request code (1000, 1001 and 1003). takePhoto then acts as the camera: it writes a JPEG to the
 * intent's EXTRA_OUTPUT and delivers the result. setUp runs before every test, so each activity
 * starts with a cleared YApp controller and a provider registered under the media store authority.
 * A test must call open() before pressing any button, because the activity only exists after
 * setup.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.FileController;
import vn.com.quademex.vbl_mobile.data.WorkingController;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.welrinix.library.core.DateTime;

@RunWith(RobolectricTestRunner.class)
public class WorkingActivityTest {
	/**
	 * The rule is static, so a single TestSupport.Backend instance serves every test in the class.
	 */
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	/**
	 * The device's media store, which the framework asks (for an app targeting SDK 22) to turn
	 * the camera's file Uri into a content Uri: it answers with the file Uri itself.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * This and the remaining overrides answer empty (null or 0), so any query, insert, delete
		 * or update against this authority finds and changes nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Drops the controller an earlier test may have left in YApp. Later getController() calls
		// in this class still return a usable controller.
		YApp.setController(null);
		// Routes calls to MediaStore.AUTHORITY to MediaStoreStandIn.call, which returns the passed
		// path as a file Uri.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
	}

	/** Plays the camera for the request just started: writes an 800x600 JPEG to EXTRA_OUTPUT and returns RESULT_OK with the answer. */
	private static File takePhoto(WorkingActivity activity, int requestCode, Intent answer) throws IOException {
		// Takes the most recent launch-for-result. The two asserts fail the test if the click
		// started no camera or used another request code.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		assertEquals(requestCode, request.requestCode);
		// EXTRA_OUTPUT must be a file Uri, because only its path is used to create the photo file.
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes an 800x600 image at JPEG quality 90. The resize checks depend on the 800
			// width: the copy must come out at 400.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// answer becomes the data Intent the activity receives. An empty Intent carries no Uri,
		// and one with a content Uri exercises the fallback path.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		return photo;
	}

	private static WorkingActivity open() {
		// Uses the signed-in intent from TestSupport, and setup() runs create, start and resume
		// before the activity is returned.
		return Robolectric.buildActivity(WorkingActivity.class, TestSupport.signIn()).setup().get();
	}

	private static File checkIn(WorkingActivity activity) throws IOException {
		activity.findViewById(R.id.imgCheckIn).performClick();
		// Check-in always expects request code 1000 and answers with an empty data Intent.
		return takePhoto(activity, 1000, new Intent());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String workId(Context context) {
		// Returns null when no trip id is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("WORKID", null);
	}

	/**
	 * Saves a trip with fixed start coordinates and an end time one minute after start. Whether
	 * that end shows depends on status (1 closed, 0 open), as the first test checks.
	 */
	private static void trip(long start, String address, int status) {
		WorkingInfo trip = new WorkingInfo();
		trip.setStartTime(start);
		trip.setStartAddress(address);
		trip.setSLatitude(21.0285);
		trip.setSLongitude(105.8542);
		trip.setStatus(status);
		trip.setEndTime(start + 60000);
		trip.setEndAddress("5 Hàng Bài");
		YApp.getController().saveOrUpdate(trip);
	}

	@Test
	public void workingScreenListsTodaysTripsAndPhotosOnlyWithLocationOn() {
		Intent intent = TestSupport.signIn();
		long now = System.currentTimeMillis();
		// One trip three days old, one closed trip started two seconds ago, and one open trip
		// started one second ago with no start address.
		trip(now - 3 * 86400000L, "old", 1);
		trip(now - 2000, "12 Lê Lợi", 1);
		trip(now - 1000, null, 0);
		for (long time : new long[] {now - 3 * 86400000L, now}) {
			WorkingPhotoInfo photo = new WorkingPhotoInfo();
			photo.setTime(time);
			YApp.getController().saveOrUpdate(photo);
		}

		WorkingActivity activity = Robolectric.buildActivity(WorkingActivity.class, intent).setup().get();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm 'ngày' dd-MM-yyyy");
		ListAdapter trips = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		// Only the two trips from today are listed, so the three-day-old one is filtered out.
		assertEquals(2, trips.getCount());
		// Row 0 is the newest trip, numbered 2. Because its start address is null, the row shows
		// the start coordinates instead.
		View open = trips.getView(0, null, null);
		assertEquals("CHUYẾN ĐI THỨ 2", text(open, R.id.txtPosition));
		assertEquals("Toạ độ: 21.0285 105.8542", text(open, R.id.txtStartAddress));
		assertEquals(format.format(new Date(now - 1000)), text(open, R.id.txtStartDate));
		// The open trip shows no end date, even though trip() gave it an end time.
		assertEquals("", text(open, R.id.txtEndDate));
		View closed = trips.getView(1, null, null);
		assertEquals("CHUYẾN ĐI THỨ 1", text(closed, R.id.txtPosition));
		assertEquals("12 Lê Lợi", text(closed, R.id.txtStartAddress));
		assertEquals("5 Hàng Bài", text(closed, R.id.txtEndAddress));
		// The closed trip's end is (now - 2000) + 60000 = now + 58000.
		assertEquals(format.format(new Date(now + 58000)), text(closed, R.id.txtEndDate));
		// The grid shows only today's photo.
		assertEquals(1, ((GridView) activity.findViewById(R.id.gridView1)).getAdapter().getCount());
		Calendar day = DateTime.getCalendar();
		day.setTimeInMillis(now - 3 * 86400000L);
		// The older photo is still stored and is found by asking for its own day. The month comes
		// straight from Calendar, so it is zero-based.
		List<WorkingPhotoInfo> earlier = YApp.getController().listWorkingPhotos(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		assertEquals(1, earlier.size());
		assertEquals(now - 3 * 86400000L, (long) earlier.get(0).getTime());

		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, a second activity built from the same intent shows the location alert and
		// leaves both the list and the grid empty.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		WorkingActivity off = Robolectric.buildActivity(WorkingActivity.class, intent).setup().get();
		assertEquals("Vui lòng cho phép xác định vị trí của bạn(vệ tinh GPS và mạng không dây) trước khi làm việc.",
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, ((ListView) off.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals(0, ((GridView) off.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	@Test
	public void checkInRecordsResizedPhotoAndOpensTrip() throws IOException {
		WorkingActivity activity = open();
		File photo = checkIn(activity);
		// The camera is asked to write into "HBL Mobile/Images" under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "HBL Mobile/Images"), photo.getParentFile());
		// The full-size original is deleted once it has been copied.
		assertFalse(photo.exists());
		List<FileInfo> files = new FileController().listFiles(0);
		assertEquals(1, files.size());
		// The kept copy sits in the same folder under the same name prefixed with "I", and it is
		// the path FileController records.
		File copy = new File(photo.getParent(), "I" + photo.getName());
		assertEquals(copy.getPath(), files.get(0).getFilePath());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getPath(), bounds);
		// The 800-wide capture is stored at 400 wide, which is half.
		assertEquals(400, bounds.outWidth);

		// Check-in opens a trip with status 0 and distance 0. Its UID is also written to "WORKID".
		WorkingInfo trip = YApp.getController().currentWorking();
		assertEquals(0, trip.getStatus());
		assertNotNull(trip.getUID());
		assertEquals(copy.getPath(), trip.getStartImage());
		assertEquals(0, trip.getDistance(), 0);
		assertEquals(trip.getUID(), workId(activity));
		ImageView image = activity.findViewById(R.id.imgCheckIn);
		// Polls rather than asserting at once, because the ImageView receives the 400-wide bitmap
		// only some time after the result is delivered.
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
		// The check-in button stays disabled while a trip is open.
		assertFalse(image.isEnabled());
	}

	@Test
	public void checkInFallsBackToRequestedPathWhenCameraAnswersWithContentUri() throws IOException {
		WorkingActivity activity = open();
		activity.findViewById(R.id.imgCheckIn).performClick();
		// The camera answers with a content Uri, but the start image still comes from the
		// EXTRA_OUTPUT path, copied with the "I" prefix.
		File photo = takePhoto(activity, 1000, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertFalse(photo.exists());
		assertEquals(new File(photo.getParent(), "I" + photo.getName()).getPath(), YApp.getController().currentWorking().getStartImage());
	}

	@Test
	public void checkOutClosesTripAndReloadsList() throws IOException {
		WorkingActivity activity = open();
		checkIn(activity);
		String uid = YApp.getController().currentWorking().getUID();
		// Changes the stored trip between check-in and check-out. The later asserts show that
		// check-out keeps these values instead of overwriting them.
		WorkingInfo tracked = YApp.getController().byUID(uid);
		tracked.setDistance(2041.4);
		tracked.setSLatitude(16.0612);
		tracked.setStartAddress("612 Bạch Đằng");
		YApp.getController().saveOrUpdate(tracked);
		activity.findViewById(R.id.imgCheckOut).performClick();
		// Taken after the click and before the result, so an end time of at least this value shows
		// the end is stamped when the photo result arrives.
		long before = System.currentTimeMillis();
		File photo = takePhoto(activity, 1001, new Intent());

		WorkingInfo trip = YApp.getController().byUID(uid);
		assertEquals(1, trip.getStatus());
		assertEquals(new File(photo.getParent(), "I" + photo.getName()).getPath(), trip.getEndImage());
		assertTrue(trip.getEndTime() >= before);
		assertEquals(2041.4, trip.getDistance(), 0);
		assertEquals(16.0612, trip.getSLatitude(), 0);
		assertEquals("612 Bạch Đằng", trip.getStartAddress());
		ListAdapter trips = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		// The list is reloaded and now shows the single trip with an end date.
		assertEquals(1, trips.getCount());
		assertFalse(text(trips.getView(0, null, null), R.id.txtEndDate).isEmpty());
		// Check-out removes "WORKID".
		assertNull(workId(activity));

		// No trip is open now: an extra photo has no trip.
		activity.findViewById(R.id.btnCamera).performClick();
		takePhoto(activity, 1003, new Intent());
		assertNull(YApp.getController().todayWorkingPhotos().get(0).getUID());
	}

	@Test
	public void nextUserChecksInToHisOwnDatabase() throws IOException {
		// One user logs in through LoginActivity and reaches the working screen. After
		// YApp.logout, another signed-in session checks in, and a freshly built WorkingController
		// must see that open trip.
		LoginActivity first = TestSupport.login("tester", "secret");
		TestSupport.waitFor(() -> first.isFinishing());
		Robolectric.buildActivity(WorkingActivity.class, shadowOf(first).getNextStartedActivity()).setup();
		YApp.logout();
		checkIn(open());
		assertNotNull(new WorkingController().currentWorking());
	}

	@Test
	public void extraPhotoIsSavedWithTripAndCameraTime() throws IOException, InterruptedException {
		WorkingActivity activity = open();
		checkIn(activity);
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.btnCamera).performClick();
		long after = System.currentTimeMillis();
		// The 10 ms pause puts the result time after "after". A photo time inside [before, after]
		// therefore proves it was taken at the click, not when the camera answered.
		Thread.sleep(10);
		File photo = takePhoto(activity, 1003, new Intent());

		List<WorkingPhotoInfo> photos = YApp.getController().todayWorkingPhotos();
		assertEquals(1, photos.size());
		// An extra photo taken while a trip is open carries that trip's UID.
		assertEquals(YApp.getController().currentWorking().getUID(), photos.get(0).getUID());
		assertTrue(before <= photos.get(0).getTime() && photos.get(0).getTime() <= after);
		assertEquals(new File(photo.getParent(), "I" + photo.getName()).getPath(), photos.get(0).getPhotoUrl());
	}
}
