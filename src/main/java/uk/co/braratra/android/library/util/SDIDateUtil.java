/*
 * Converts timestamps to and from text. It wraps epoch-millisecond values in a /Date(...)/ string,
 * parses ISO-8601 strings with Joda-Time and returns a caller-supplied default on failure, and
 * parses and formats release dates with SimpleDateFormat in the default time zone.
 */
package uk.co.braratra.android.library.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.ISODateTimeFormat;

public class SDIDateUtil {

	public static String getLongAsWindowsString(long timestamp) {
		return getLongStringAsWindowsString(Long.toString(timestamp));
	}

	/**
	 * The string is inserted unchanged, so 1500 becomes "/Date(1500)/".
	 */
	public static String getLongStringAsWindowsString(String timestampString) {
		return "/Date(" + timestampString + ")/";
	}

	/**
	 * Any exception thrown while parsing is swallowed, and the caller's default is returned in its
	 * place.
	 */
	public static Date decodeIsoDateTime(String isoDateTime, Date defaultDate) {
		try {
			return new Date(ISODateTimeFormat.dateTimeParser().parseMillis(isoDateTime));
		} catch (Exception e) {
			return defaultDate;
		}
	}

	public static long decodeIsoDateTimeLong(String isoDateTime, long defaultDate) {
		try {
			return ISODateTimeFormat.dateTimeParser().parseMillis(isoDateTime);
		} catch (Exception e) {
			return defaultDate;
		}
	}

	public static Calendar parseReleaseDate(String dateString) {
		Calendar calendar = Calendar.getInstance();
		DateFormat format;
		// Length decides the pattern. A 20-character string ending in a literal Z uses the
		// quoted-'Z' pattern, which reads the time in the device's zone. Longer strings, such as
		// those ending in +0000, parse the offset as a real zone.
		if (dateString.length() > 20)
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		else format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		try {
			calendar.setTime(format.parse(dateString));
		} catch (ParseException e) {
			// On a parse failure the returned calendar still holds the current time.
			e.printStackTrace();
		}
		return calendar;
	}

	public static String formatReleaseDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return formatReleaseDate(calendar);
	}

	/**
	 * Day 5 of month 3 comes out as 03/05/yy in en-US and as 05/03/yy elsewhere.
	 */
	public static String formatReleaseDate(Calendar calendar) {
		SimpleDateFormat format;
		// Value comparison: any en-US locale selects month-first; other
		// locales get day-first.
		if (Locale.US.equals(Locale.getDefault()))
			format = new SimpleDateFormat("MM/dd/yy");
		else format = new SimpleDateFormat("dd/MM/yy");
		return format.format(calendar.getTime());
	}

}
