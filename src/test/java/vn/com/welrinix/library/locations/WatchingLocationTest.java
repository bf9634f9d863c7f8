/*
 * Robolectric test of the WatchingLocation thread. It expects the thread to pick the more accurate
 * of two preloaded fixes, then post a newer, more accurate fix, and then end after setStop(true).
 * Fixes reach the test through the consumer given to the constructor, alongside a main-looper
 * Handler.
 */
package vn.com.welrinix.library.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.com.quademex.vbl_mobile.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WatchingLocationTest {

	/**
	 * The coordinates are fixed; only provider, accuracy and time vary between fixes.
	 */
	private static Location fix(String provider, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(21.0278);
		location.setLongitude(105.8342);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	@Test
	public void postsTheBestFixAndStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		long now = System.currentTimeMillis();
		// The GPS fix is one second newer but accurate only to 300 m, against 20 m for the network
		// fix. Because the network fix is expected first, accuracy outweighs that small age gap.
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 300, now));
		shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20, now - 1000));
		List<Location> fixes = new ArrayList<Location>();
		WatchingLocation watching = new WatchingLocation(context, manager, new Criteria(),
				new Handler(Looper.getMainLooper()), 1, fixes::add);
		TestSupport.waitFor(() -> fixes.size() == 1);
		assertEquals(LocationManager.NETWORK_PROVIDER, fixes.get(0).getProvider());
		assertEquals(20f, fixes.get(0).getAccuracy(), 0);

		// A later fix at 5 m is reported too, as a second entry.
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, now + 1000));
		TestSupport.waitFor(() -> fixes.size() == 2);
		assertEquals(5f, fixes.get(1).getAccuracy(), 0);

		// The join has a 5 s timeout, so isAlive being false proves the thread ended.
		watching.setStop(true);
		watching.join(5000);
		assertFalse(watching.isAlive());
	}
}
