/*
 * Converts calendars to and from one fixed text pattern. It creates a new SimpleDateFormat on
 * every call because that class is not thread-safe, and for missing or unreadable text it returns
 * a default rather than throwing.
 */
package nz.co.meldavia.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers to convert calendars to and from the text they are stored as.
 */
public class JSACalendarUtil {

    /**
     * Milliseconds plus a numeric offset such as +1200. Locale.US keeps the digits and separators
     * the same on every device locale.
     */
    private static final String ENCODING_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * @return the calendar as ISO 8601 text with its offset, or null for null
     */
    public static String encodeCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        // Only the instant is passed, so the text is formatted in the device's default time zone
        // rather than the calendar's own zone.
        return new SimpleDateFormat(ENCODING_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * Reads a text of {@link #encodeCalendar(Calendar)}.
     *
     * @return the calendar, or the default value for null or text that cannot be read
     */
    public static Calendar decodeCalendar(String encoded, Calendar defaultValue) {
        if (encoded == null) {
            return defaultValue;
        }
        try {
            // The parsed offset fixes the instant, but the returned calendar is in the default
            // zone. parse needs only a leading match, so trailing text is ignored.
            return toCalendar(new SimpleDateFormat(ENCODING_FORMAT, Locale.US).parse(encoded));
        }
        catch (ParseException e) {
            return defaultValue;
        }
    }

    public static Calendar toCalendar(Date date) {
        // Uses the default zone and locale; a null date throws a NullPointerException from
        // setTime.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
