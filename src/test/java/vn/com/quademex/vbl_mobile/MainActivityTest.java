/*
 * Robolectric tests of MainActivity's trip list. Every test first signs in. The tests cover: only
 * closed trips are listed, with their numbers formatted; a row's panel toggles; a recycled row
 * never keeps another trip's image; and the menu's sign-out clears AUTHORIZATION and opens login.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.data.WorkingController;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@ClassRule
	public static final TestSupport.Backend BACKEND = new TestSupport.Backend();

	@Before
	public void signIn() {
		TestSupport.signIn();
	}

	/**
	 * Reads the text of the TextView with the given id inside a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsClosedTripsAndOpensARowPanel() {
		// The trip starts one hour ago and ends 30 minutes after that. The expected dates are
		// formatted from these two values.
		long start = System.currentTimeMillis() - 3600000, end = start + 1800000;
		WorkingInfo trip = new WorkingInfo();
		trip.setUID("trip-1");
		trip.setStartTime(start);
		trip.setEndTime(end);
		// Distance 12345 is shown as "12" in txtYear.
		trip.setDistance(12345);
		// Speeds 10, 2.5 and 20 are shown multiplied by 3.6: 36.0, 9.0 and 72.0 km/h.
		trip.setSpeed(10f);
		trip.setMinSpeed(2.5f);
		trip.setMaxSpeed(20f);
		trip.setStartAddress("12 Kim Mã, Ba Đình");
		trip.setEndAddress("3 Lê Lợi, Quận 1");
		trip.setStatus(1);
		// The second trip has no status and no end, so the list leaves it out and holds one row.
		WorkingInfo open = new WorkingInfo();
		open.setUID("trip-2");
		open.setStartTime(start - 86400000L);
		new WorkingController().saveOrUpdate(trip);
		new WorkingController().saveOrUpdate(open);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		// Lays the rows out so that getChildAt(0) returns a real row view.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("12", text(row, R.id.txtYear));
		assertEquals(format.format(new Date(start)), text(row, R.id.lblFromDate));
		assertEquals(format.format(new Date(end)), text(row, R.id.lblToDate));
		assertEquals("12 Kim Mã, Ba Đình", text(row, R.id.lblStartAddress));
		assertEquals("3 Lê Lợi, Quận 1", text(row, R.id.lblEndAddress));
		assertEquals("Vận tốc TB: 36.0 km/h\nVận tốc Min: 9.0 km/h\nVận tốc Max: 72.0 km/h\n", text(row, R.id.lblNote));

		View panel = row.findViewById(R.id.panel_container);
		assertEquals(View.GONE, panel.getVisibility());
		// Clicking the row opens its panel. Back then closes the panel rather than finishing the
		// activity.
		shadowOf(list).performItemClick(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void reusedRowShowsNoImageOfAnotherTrip() throws IOException {
		// Writes an 80×60 JPEG, so the loaded bitmap can be recognised by its width.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "start.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Two closed trips: one with the photo and EndTime 2000, and one with no image and EndTime
		// 1000. Position 0 is expected to be the photo trip.
		for (String image : new String[] {photo.getPath(), null}) {
			WorkingInfo trip = new WorkingInfo();
			trip.setEndTime(image == null ? 1000L : 2000L);
			trip.setStartImage(image);
			trip.setStatus(1);
			new WorkingController().saveOrUpdate(trip);
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListAdapter adapter = ((ListView) main.findViewById(R.id.listView1)).getAdapter();
		// Passing null as convertView makes the adapter build a new row.
		View row = adapter.getView(0, null, null);
		ImageView image = row.findViewById(R.id.imgCheckIn);
		// The image loads asynchronously, so the test waits for the 80-pixel bitmap.
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 80);
		// Reuses the same row for the trip without an image. It must end on noimage even if the
		// first trip's load finishes late.
		adapter.getView(1, row, null);
		TestSupport.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.noimage);
	}

	@Test
	public void signOutFromTheMenuOpensLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Spinner) main.findViewById(R.id.spMenu)).setSelection(1);
		// Menu item 1 asks for confirmation before signing out.
		TestSupport.waitFor(() -> "Bạn chắc chắn muốn thoát ứng dụng?".equals(TestSupport.latestAlert()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> main.isFinishing());
		// Confirming clears AUTHORIZATION, finishes MainActivity and starts LoginActivity.
		assertNull(Preferences.getString("AUTHORIZATION"));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
