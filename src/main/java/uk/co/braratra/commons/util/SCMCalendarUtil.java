/*
 * Converts between ISO-8601 text and Calendar values: decoding uses the Joda-Time ISO parser and
 * falls back to a default the caller supplies, and encoding uses SimpleDateFormat.
 */
package uk.co.braratra.commons.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public class SCMCalendarUtil {

    public static Calendar decodeIsoDateTime(String dateStr, Calendar defaultDate) {
        // Any failure while parsing returns defaultDate unchanged, so a null default gives a null
        // result.
        try {
            // parse date time as ISO date time format
            final Date reconstructedDate = new Date(ISODateTimeFormat.dateTimeParser().parseMillis(dateStr));
            // build calendar instance to hold result
            final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(reconstructedDate);
            return calendar;
        }
        catch (Exception ex) { return defaultDate; }
    }

    /**
     * Only the instant from getTime() is used, so the text is written in the JVM default zone
     * rather than the calendar's own zone.
     */
    public static String encodeIsoDateTime(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").format(calendar.getTime());
    }
}
