/*
 * Gives calendar values and day-start timestamps in a UTC+7 zone chosen once at class load,
 * falling back to the device's default zone when none is found. Each method builds a fresh
 * Calendar, applies that zone when it is set, and reads or sets fields. The week helpers count
 * weeks from a Monday near the start of the year, and saturdayDateOfWeek and lastDateOfWeek add 5
 * and 6 days to the Monday that firstDateOfWeek returns.
 */
package vn.com.welrinix.library.core;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {

	/**
	 * Zone shared by every method; it stays null when no zone ID has the offset, and then the
	 * calendars keep the default zone.
	 */
	public static TimeZone TimeZone;
	static {
		// 7 hours in milliseconds (25,200,000); the first ID reported for that raw offset is used.
		int rawOffset = 7 * 3600 * 1000;
		String[] ids = java.util.TimeZone.getAvailableIDs(rawOffset);
		if (ids != null && ids.length > 0){			
			TimeZone = java.util.TimeZone.getTimeZone(ids[0]);
		}
	}

	public static Calendar getCalendar(){
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar;
	}

	public static int year(){
		final Calendar calendar = getCalendar();
		return calendar.get(Calendar.YEAR);
	}

	public static int weekOfYear(){
		final Calendar calendar = getCalendar();
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	public static int month(){
		final Calendar calendar = getCalendar();
		// Zero-based: January is 0.
		return calendar.get(Calendar.MONTH);
	}
	
	public static int day(){
		final Calendar calendar = getCalendar();
		return calendar.get(Calendar.DATE);		
	}
	
	public static long now() {
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns midnight at the start of the given day; month is zero-based like Calendar.MONTH, and
	 * out-of-range values roll over because Calendar is lenient by default.
	 */
	public static long getTime(int year, int month, int day) {
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static long firstDateOfWeek(int year, int week) {
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Day 0 of January rolls back to the last day of the previous year, since month 0 is
		// January and the calendar is lenient.
		calendar.set(year, 0, 0, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
		{
			// Moves to the Monday of that Monday-start week: a Saturday (7) adds 2 - 7 = -5 days,
			// and a Sunday (1) moves one day forward.
			calendar.add(Calendar.DAY_OF_WEEK, (Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK)));
		}
		// Week 1 starts at that Monday, so week 3 adds 14 days.
		int currentDay = ((week - 1) * 7);
		calendar.add(Calendar.DATE, currentDay);
		return calendar.getTimeInMillis();
	}

	/**
	 * Truncates a millisecond time to midnight of its day in the shared zone.
	 */
	public static long getDate(long timespan){
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setTimeInMillis(timespan);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();		
	}
	
	public static long saturdayDateOfWeek(int year, int week) {
		final long firstDate = firstDateOfWeek(year, week);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(firstDate);
		calendar.add(Calendar.DATE, 5);

		Log.i("firstDateOfWeek", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime()));

		return calendar.getTimeInMillis();
	}

	public static long lastDateOfWeek(int year, int week) {
		final long firstDate = firstDateOfWeek(year, week);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(firstDate);
		calendar.add(Calendar.DATE, 6);
        return calendar.getTimeInMillis();
	}
	
	public static int currentWeekOfYear(){
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	public static int currentYear(){
		final Calendar calendar = Calendar.getInstance();
		if (TimeZone != null)
			calendar.setTimeZone(TimeZone);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		return calendar.get(Calendar.YEAR);
	}
}
