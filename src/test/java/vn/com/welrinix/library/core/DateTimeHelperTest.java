package vn.com.welrinix.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {

	@Test
	public void dayStartsAtMidnightInUtcPlus7AndWeeksOnMonday() {
		assertEquals(Instant.parse("2024-03-14T17:00:00Z").toEpochMilli(), DateTime.getTime(2024, 2, 15));
		assertEquals(Instant.parse("2023-12-31T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2024, 1));
		assertEquals(Instant.parse("2024-12-29T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2025, 1));
		assertEquals(Instant.parse("2025-01-05T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2025, 2));
	}

	@Test
	public void numbersFormatAndParseWithGrouping() throws Exception {
		assertEquals("1,234.5", Helper.format(1234.5));
		assertEquals(1234.5, Helper.parseNumber("1,234.5").doubleValue(), 0);
	}

	@Test
	public void imeiMustPassTheLuhnCheck() {
		assertTrue(Helper.checkIMEI("490154203237518"));
		assertFalse(Helper.checkIMEI("490154203237519"));
		assertFalse(Helper.checkIMEI("49015420323751"));
		assertFalse(Helper.checkIMEI("49015420323751x"));
	}

	@Test
	public void haveInternetFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(Helper.haveInternet(context));
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Helper.haveInternet(context));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(Helper.haveInternet(context));
	}
}
