package com.solravik.newpms.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the start value of the date-time pickers.
 */
public class DateDialogUtil {

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	/**
	 * A date-time text such as "2024-03-05 14:30" (year, month, day, hour, minute in that order,
	 * any separators; missing trailing parts are 0) → that minute. Without a year, month and day
	 * it throws IllegalArgumentException.
	 */
	public static Calendar getCalendarByInintData(String initDateTime) {
		int[] v = new int[5];
		int n = 0;
		Matcher m = NUMBER.matcher(initDateTime == null ? "" : initDateTime);
		while (n < v.length && m.find()) {
			v[n++] = Integer.parseInt(m.group());
		}
		if (n < 3) {
			throw new IllegalArgumentException("not a date: " + initDateTime);
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(v[0], v[1] - 1, v[2], v[3], v[4]);
		return cal;
	}
}
