package com.solravik.newpms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts and date arithmetic of the screens. Dates travel as "yyyy-MM-dd", date-times as
 * "yyyy-MM-dd HH:mm"; parsing reads that prefix of a longer text (e.g. "yyyy-MM-dd HH:mm:ss").
 * A blank text gives now; any other text that does not start with the pattern throws
 * IllegalArgumentException.
 */
public class DateUtil {

	private static final String STANDARD = "yyyy-MM-dd";
	private static final String CLOCK = "yyyy-MM-dd HH:mm";
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private static final String[] WEEK_JIAN = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private static String format(String pattern, Calendar cal) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	private static Calendar parse(String pattern, String text) {
		if (text == null || text.trim().isEmpty()) {
			return Calendar.getInstance(); // a date not set ("") counts as now
		}
		text = text.trim();
		// "2024-03-05T14:00" as the JSON dates of some servers write it
		if (text.length() > 10 && text.charAt(10) == 'T') {
			text = text.substring(0, 10) + " " + text.substring(11);
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
		f.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(f.parse(text));
			return cal;
		} catch (ParseException e) {
			throw new IllegalArgumentException("not " + pattern + ": " + text);
		}
	}

	/** "yyyy-MM-dd" of the text → that day, 00:00. */
	public static Calendar getCalendar(String date) {
		return parse(STANDARD, date);
	}

	/** "yyyy-MM-dd HH:mm" of the text → that minute. */
	public static Calendar getCalendarClock(String dateTime) {
		return parse(CLOCK, dateTime);
	}

	/** "yyyy-MM-dd". */
	public static String getStandardDate(Calendar cal) {
		return format(STANDARD, cal);
	}

	/** "yyyy-MM-dd HH:mm". */
	public static String getClockDate(Calendar cal) {
		return format(CLOCK, cal);
	}

	/** "yyyy年MM月dd日". */
	public static String getNYR(Calendar cal) {
		return format("yyyy年MM月dd日", cal);
	}

	/** "MM月dd日" (zero-padded; callers strip the zeros they don't want). */
	public static String getYueriDate(Calendar cal) {
		return format("MM月dd日", cal);
	}

	/** "yyyy年". */
	public static String getYear(Calendar cal) {
		return format("yyyy年", cal);
	}

	/** "M月". */
	public static String getMonth(Calendar cal) {
		return format("M月", cal);
	}

	/** Day of the month, "dd". */
	public static String getDay(Calendar cal) {
		return format("dd", cal);
	}

	/** "星期一" … "星期日". */
	public static String getWeek(Calendar cal) {
		return WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * The weekday of a "yyyy-MM-dd" date as a number, Sunday 0 to Saturday 6 (the numbering of
	 * the server's DayOfWeek), sent as a price's "Week".
	 */
	public static int getWeek(String date) {
		return getCalendar(date).get(Calendar.DAY_OF_WEEK) - 1;
	}

	/** "周一" … "周日". */
	public static String getWeekJian(Calendar cal) {
		return WEEK_JIAN[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** Calendar days from a's date to b's date (b − a; times of day are ignored). */
	public static int daysBetween(Calendar a, Calendar b) {
		return (int) (epochDay(b) - epochDay(a));
	}

	/** Whole hours from a to b (b − a). */
	public static int hoursBetween(Calendar a, Calendar b) {
		return (int) ((b.getTimeInMillis() - a.getTimeInMillis()) / (60L * 60 * 1000));
	}

	private static long epochDay(Calendar c) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis() / (24L * 60 * 60 * 1000);
	}
}
