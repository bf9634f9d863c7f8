/*
 * Groups device and formatting helpers: network checks through ConnectivityManager, a
 * running-service lookup, number formatting and parsing through one shared DecimalFormat, yyyyMMdd
 * integer dates, and IMEI reading and Luhn validation. The parse methods treat null or blank text
 * as null, and getIMEI falls back to ANDROID_ID when no device ID is returned.
 */
package vn.com.welrinix.library.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {
	private static DecimalFormat decimalFormat;
	static {
		// Grouping uses ',' and the decimal separator '.', whatever the locale's are.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		// At most two fraction digits: 1234567.891 formats as "1,234,567.89".
		decimalFormat = new DecimalFormat("#,###.##", symbols);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		// True when either the Wi-Fi or the mobile network reports connected.
		return isWifiAvailable(ctx) || isMobileAvailable(ctx);
	}

	public static boolean isWifiAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without that radio has no network info for it.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isMobileAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	public static boolean isMyServiceRunning(Context context, Class<?> _class) {
		final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by fully qualified class name among the services reported as running.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (_class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public static String format(final Number value) {
		return  value == null ? null : decimalFormat.format(value);
	}
	
	public static String format(final Integer value) {
		return  value == null ? null : decimalFormat.format(value);
	}

	public static Number parseNumber(final String text) throws ParseException {
		// Parses the leading number, so "1,234.5" gives 1234.5; text with no leading number throws
		// ParseException.
		return StringUtils.IsNullOrWhiteSpace(text) ? null : (Number)decimalFormat.parse(text);
	}
	
	public static Integer parseInteger(final String text) throws ParseException {
		// intValue truncates: "1,234.9" gives 1234.
		return StringUtils.IsNullOrWhiteSpace(text) ? null : parseNumber(text).intValue();
	}
	
	public static Integer parseInt(final String text) throws ParseException {
		return StringUtils.IsNullOrWhiteSpace(text) ? null : parseNumber(text).intValue();
	}
	
	/**
	 * Reads the int's decimal digits as yyyyMMdd; returns null when they don't parse.
	 */
	public static Date AsDate(int value){
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try {
			date = format.parse(String.valueOf(value));
		} catch (ParseException e) {
		}	
	    
		return date;
	}

	public static boolean haveInternet(final Context context) {
		boolean result = false;
		try {
			// Any exception leaves the result false.
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Sums decimal digits: 16 gives 1 + 6 = 7; zero or negative input gives 0.
	 */
	private static int sumDig(int n)
	{
		int a = 0;
		while (n > 0) {
			a = a + n % 10;
			n = n / 10;
		}
		return a;
	}

	public static boolean checkIMEI(final String _imei)
	{	
		int sum = 0;
		try{
			if (StringUtils.IsNullOrWhiteSpace(_imei)) {
				return false;
			}

			// Non-digit text throws NumberFormatException, which the catch below turns into false.
			long imei = Long.parseLong(_imei);

			String stringImei = Long.toString(imei);
			if ((stringImei.length() != 15)) {
				return false;
			}

			// Luhn checksum over the 15 digits
			for (int i = 15; i >= 1; i--) {
				// i counts positions from the left, so the rightmost digit is i = 15 and each even
				// i (the second, fourth and so on from the right) is doubled; a doubled 8 becomes
				// 16 and adds 7.
				int digit = (int) (imei % 10);
				if (i % 2 == 0) {
					digit = 2 * digit;
				}
				sum += sumDig(digit);				
				imei = imei / 10;
			}
			System.out.println("Output : Sum = " + sum);
		}
		catch(Exception ex){
			return false;
		}
		// Valid when the digit sum is a multiple of 10.
		return sum % 10 == 0;
	}

	/**
	 * Returns null if an exception is thrown before or during the ANDROID_ID lookup.
	 */
	public static String getIMEI(final Context context){
		String imei = null;
		try{	 
			TelephonyManager tele = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tele != null) {
				try {
					imei = tele.getDeviceId();
				} catch (SecurityException e) {
					// Recent platform versions refuse the device ID: ANDROID_ID stands in below.
					Log.w("Login", e.toString());
				}
			}

			if (imei == null || imei.length() == 0) {
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) { 
			Log.e("Login", e.toString(), e);
		}
		return imei;
	}
}
