/*
 * Tests static helpers in DateTime and Helper under Robolectric. Day boundaries are computed in
 * UTC+7, so local midnight falls at 17:00 UTC on the previous day. Month arguments are zero-based,
 * as in Calendar. Weeks start on Monday. The Helper tests cover number formatting, the Luhn check
 * on IMEI strings, the IMEI fallback to ANDROID_ID, and network checks driven by the
 * ConnectivityManager shadow.
 */
package vn.com.welrinix.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.time.Instant;
import java.util.Locale;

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
		// Week 1 can begin in the previous year, and week 2 begins exactly seven days after week
		// 1.
		assertEquals(Instant.parse("2023-12-31T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2024, 1));
		assertEquals(Instant.parse("2024-12-29T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2025, 1));
		assertEquals(Instant.parse("2025-01-05T17:00:00Z").toEpochMilli(), DateTime.firstDateOfWeek(2025, 2));
	}

	@Test
	public void numbersFormatAndParseWithGrouping() throws Exception {
		assertEquals("1,234.5", Helper.format(1234.5));
		assertEquals(1234.5, Helper.parseNumber("1,234.5").doubleValue(), 0);

		// Helper builds its format once, when loaded: load a fresh copy under a comma-decimal locale.
		Locale locale = Locale.getDefault();
		// The default locale is changed only for this block. The finally block restores it, so
		// later tests keep the original default.
		Locale.setDefault(new Locale("vi", "VN"));
		try {
			// Loads Helper alone again, from its own class bytes, so its static setup runs under
			// the new default locale. Every other class is delegated to the parent loader.
			Class<?> fresh = new ClassLoader(Helper.class.getClassLoader()) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					if (!name.equals(Helper.class.getName()))
						return super.loadClass(name, resolve);
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] bytes = in.readAllBytes();
						return defineClass(name, bytes, 0, bytes.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}.loadClass(Helper.class.getName());
			// Even under a comma-decimal default, the fresh copy still groups with a comma and
			// uses a dot for decimals, both when formatting and when parsing.
			assertEquals("1,234.5", fresh.getMethod("format", Number.class).invoke(null, 1234.5));
			assertEquals(1234.5, ((Number) fresh.getMethod("parseNumber", String.class).invoke(null, "1,234.5")).doubleValue(), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void imeiMustPassTheLuhnCheck() {
		// The first string passes the check. Changing its last digit fails, dropping to 14 digits
		// fails, and a non-digit character fails.
		assertTrue(Helper.checkIMEI("490154203237518"));
		assertFalse(Helper.checkIMEI("490154203237519"));
		assertFalse(Helper.checkIMEI("49015420323751"));
		assertFalse(Helper.checkIMEI("49015420323751x"));
	}

	@Test
	public void imeiFallsBackToTheAndroidIdWhenTheDeviceIdIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		// With read-phone-state permission refused, the device id is unavailable, so getIMEI
		// returns the ANDROID_ID set on the next line.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", Helper.getIMEI(context));
	}

	@Test
	public void tabletWithoutMobileRadioHasNoNetworkWhenWifiIsOff() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device with no mobile network entry and Wi-Fi disconnected reports no network at all.
		// The null mobile entry must not make either call fail.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff());
		assertFalse(Helper.isNetworkAvailable(context));
		assertFalse(Helper.isMobileAvailable(context));
	}

	private static NetworkInfo wifiOff() {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void haveInternetFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network counts as connected. A disconnected active network,
		// or no active network at all, gives false.
		assertTrue(Helper.haveInternet(context));
		shadowOf(manager).setActiveNetworkInfo(wifiOff());
		assertFalse(Helper.haveInternet(context));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(Helper.haveInternet(context));
	}
}
