/*
 * Builds day, week and month boundaries relative to the current device time, formats millisecond
 * timestamps with fixed patterns, and counts calendar days between two dates. Most boundary
 * helpers go through startOfDay(Date) or endOfDay(Date). These clamp a moment to 00:00:00.000 or
 * 23:59:59.999 of its own day in the default time zone and return a Timestamp.
 */
package com.taltafen.mini.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {
	/**
	 * Midnight at the start of today in the default time zone.
	 */
	public static Date startOfDay() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * 23:59:59.999 today in the device time zone.
	 */
	public static Date endOfDay() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
	
	public static Date startOfYesterday() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(startOfDay());
		// Adding -1 to DATE keeps the time of day, so the result is midnight at the start of
		// yesterday.
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}
	
	public static Date endOfYesterday() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(endOfDay());
		calendar.add(Calendar.DATE, -1);
		
		return calendar.getTime();
	}
	
	public static Date startOfCurrentMonth() {
		Calendar calendar = Calendar.getInstance();
		// The month passed to set is zero-based, hence currentMonth() - 1. set leaves the current
		// hour and minute in place, so startOfDay clears them.
		calendar.set(currentYear(), currentMonth() - 1, 1);
		return startOfDay(calendar.getTime());
	}
	
	public static Date startOfLastWeek() {
		Calendar calendar = new GregorianCalendar();
		// Six days back, so the range including today spans 7 days: on the 10th it starts at 00:00
		// on the 4th.
		calendar.add(Calendar.DATE, -6);
		return startOfDay(calendar.getTime());
	}
	
	public static Date endOfNextMonth() {
		Calendar calendar = new GregorianCalendar();
		// Calendar clamps a missing day, so on Jan 31 this lands on the last day of February
		// before being moved to 23:59:59.999.
		calendar.add(Calendar.MONTH, 1);
		return endOfDay(calendar.getTime());
	}
	
	public static Date endOfNextWeek() {
		Calendar calendar = new GregorianCalendar();
		calendar.add(Calendar.DATE, 7);
		return endOfDay(calendar.getTime());
	}
	
	/**
	 * A null date means now. The Timestamp returned is a Date, so it can be handed back from
	 * Date-typed methods.
	 */
	public static Timestamp startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		// Year, month and day are set to their own values so the date is kept while hour, minute
		// and second become zero. The millisecond is cleared separately because this set call
		// leaves it alone.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Timestamp(calendar.getTimeInMillis());
	}
	
	public static Timestamp endOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return new Timestamp(calendar.getTimeInMillis());
	}
	
	public static Integer currentYear() {
		Date date = new Date();
		// The cast holds when the default calendar is Gregorian.
		GregorianCalendar d = (GregorianCalendar)Calendar.getInstance();
		d.setTime(date);
		return d.get(Calendar.YEAR);
	}
	
	public static int currentMonth() {
		Date date = new Date();
		GregorianCalendar d = (GregorianCalendar)Calendar.getInstance();
		d.setTime(date);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
		return d.get(Calendar.MONTH) + 1;
	}
	
	public static String formatDate(long dateMillis) {
		return formatMillis(dateMillis, "yyyy/MM/dd");
	}
	
	public static String formatDateDash(long dateMillis) {
		return formatMillis(dateMillis, "yyyy-MM-dd");
	}
	
	public static String formatTime(long dateMillis) {
		return formatMillis(dateMillis, "HH:mm:ss");
	}
	
	public static String formatDateMinute(long dateMillis) {
		return formatMillis(dateMillis, "yyyy-MM-dd HH:mm");
	}
	
	public static String formatHourMinute(long dateMillis) {
		return formatMillis(dateMillis, "HH:mm");
	}
	
	public static String formatMillis(long dateMillis, String format) {
		// A new formatter is built on each call, so callers share no SimpleDateFormat state.
		// Formatting uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.format(new Date(dateMillis));
	}
	
	/**
	 * Returns date2's calendar day minus date1's, ignoring the time of day, so the result is
	 * positive when date2 is later. Across years it adds the length of each year from year1 up to
	 * year2, or subtracts the lengths when year2 is earlier, then adds the day-of-year difference.
	 * Example: Dec 31 2023 (day 365) to Jan 1 2024 (day 1) gives 365 + (1 - 365) = 1.
	 */
	public static int daysBetween(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		// 获取第几天
		int day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int day2 = cal2.get(Calendar.DAY_OF_YEAR);

		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		if (year1 != year2)
		{

			int timeDistance = 0;
			for (int i = year1; i < year2; i++) {
				// Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400. So 2000
				// counts as a leap year and 1900 does not.
				if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)// 闰年
				{
					timeDistance += 366;
				} else {
					timeDistance += 365;
				}
			}
			// Only one of the two loops runs, depending on which year is earlier.
			for (int i = year2; i < year1; i++) {
				if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
					timeDistance -= 366;
				} else {
					timeDistance -= 365;
				}
			}
			return timeDistance + (day2 - day1);
		} else {
			System.out.println("判断day2 - day1 : " + (day2 - day1));
			return day2 - day1;
		}
	}
}
