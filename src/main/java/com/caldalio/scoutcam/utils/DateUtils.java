/*
 * Formats a millisecond timestamp as month, day, year and 12-hour time with AM/PM, using the
 * default locale and time zone.
 */
package com.caldalio.scoutcam.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getDateFromMillis(long mills) {
		Date date = new Date(mills);
		DateFormat dateFormat = new SimpleDateFormat(VIDEO_CREATING_DATE_FORMAT);
		return dateFormat.format(date);
	}
	public static final String VIDEO_CREATING_DATE_FORMAT = "MMM d, yyyy hh:mm aaa";
}
