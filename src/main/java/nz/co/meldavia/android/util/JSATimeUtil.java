/*
 * Static helpers turn millisecond durations into text, work out a whole-year age from two dates,
 * and encode dates to a fixed compact string and back. They also round a calendar's minutes and
 * render or parse calendars in chosen time zones. The age overloads end in calculateAge(Calendar,
 * Calendar), and every format variant ends in formatDateInTimeZone with a pattern and a zone. Each
 * formatting call builds its own SimpleDateFormat, so no formatter state is shared between calls.
 */
package nz.co.meldavia.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class JSATimeUtil {
        public static final String SIMPLE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

        /**
         * Same as the two-argument form with milliseconds left out, so anything under a second
         * reads as less than a second.
         */
        public static String humanReadableDuration(long durationInMillis) {
                return humanReadableDuration(durationInMillis, false);
        }

        /**
         * Splits the duration by repeated division and remainder, keeps only the non-zero units
         * from days down, and joins them with spaces. For example, 90061001 gives 1 day 1 hour 1
         * minute 1 second, plus 1 millisecond when includeMillis is set. Days are not capped.
         */
        public static String humanReadableDuration(long durationInMillis, boolean includeMillis) {
                long millis = durationInMillis % 1000;
                long durationInSeconds = durationInMillis / 1000;
                long seconds = durationInSeconds % 60;
                long latestUnit = durationInSeconds / 60;
                long minutes = latestUnit % 60;
                latestUnit /= 60;
                long hours = latestUnit % 24;
                latestUnit /= 24;
                long days = latestUnit;

                List<String> units = new ArrayList<String>();
                if (days != 0)
                        units.add(days + (days == 1 ? " day" : " days"));
                if (hours != 0)
                        units.add(hours + (hours == 1 ? " hour" : " hours"));
                if (minutes != 0)
                        units.add(minutes + (minutes == 1 ? " minute" : " minutes"));
                if (seconds != 0)
                        units.add(seconds + (seconds == 1 ? " second" : " seconds"));

                // Without milliseconds, a sub-second duration would leave nothing to join, so a
                // fixed phrase stands in.
                if (!includeMillis && units.size() == 0)
                        return "less than a second";

                // Milliseconds are added when non-zero or when they are the only unit, so 0 gives
                // 0 milliseconds rather than an empty string.
                if (includeMillis && (units.size() == 0 || millis != 0))
                        units.add(millis + (millis == 1 ? " millisecond" : " milliseconds"));

                return JSAArrayUtil.join(units, " ");
        }

        /**
         * Builds a clock-style timer string, truncated to whole seconds. For example, 3725000
         * gives 01:02:05, while 59000 gives 00:59 because a zero hours field is left out entirely.
         * Hours are not wrapped at 24.
         */
        public static String formatHoursMinutesSeconds(final int numMilliseconds) {

                int numSeconds = numMilliseconds / 1000;
                int hours = numSeconds / (60 * 60);
                numSeconds = numSeconds % (60 * 60);
                int minutes = numSeconds / 60;
                numSeconds = numSeconds % 60;
                int seconds = numSeconds;

                StringBuffer timerValue = new StringBuffer();

                // Only hours below 10 get a leading zero, so 100 hours prints as 100:00:00.
                if (hours > 0) {
                        if (hours < 10) {
                                timerValue.append(0);
                        }
                        timerValue.append(hours);
                        timerValue.append(":");
                }

                if (minutes < 10) {
                        timerValue.append("0");
                }
                timerValue.append(minutes);
                timerValue.append(":");

                if (seconds < 10) {
                        timerValue.append("0");
                }
                timerValue.append(seconds);
                return timerValue.toString();
        }

        /**
         * @deprecated Use {@link java.util.Calendar} instead.
         */
        @SuppressWarnings("deprecation")
        @Deprecated
        public static int calculateAge(Date dob) {
                // Date.getYear() counts from 1900 and GregorianCalendar takes the year as given,
                // so 1900 is added here to match today's calendar. Both conversions in the
                // two-argument form share this offset, which cancels in the difference.
                return calculateAge(new GregorianCalendar(dob.getYear() + 1900, dob.getMonth(), dob.getDate()),
                        new GregorianCalendar());
        }

        public static int calculateAge(Calendar dob) {
                return calculateAge(dob, new GregorianCalendar());
        }

        /**
         * @deprecated Use {@link java.util.Calendar} instead.
         */
        @SuppressWarnings("deprecation")
        @Deprecated
        public static int calculateAge(Date dob, Date today) {
                if (dob == null || today == null)
                        throw new IllegalArgumentException();

                return calculateAge(new GregorianCalendar(dob.getYear(), dob.getMonth(), dob.getDate()),
                        new GregorianCalendar(today.getYear(), today.getMonth(), today.getDate()));
        }

        /**
         * Only calendar fields are compared: both inputs are copied into new midnight
         * GregorianCalendars, so time of day plays no part and the inputs are left untouched.
         */
        public static int calculateAge(Calendar dob, Calendar today) {
                if (dob == null || today == null)
                        throw new IllegalArgumentException();

                Calendar birthDate = new GregorianCalendar(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                Calendar todayDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                // A birth date later than today fails here rather than giving a negative age.
                if (birthDate.after(todayDate))
                        throw new IllegalArgumentException("date of birth is after today");

                // Starts from the year difference and takes one off when the birthday hasn't come
                // yet. For example, dob 2000-03-15 and today 2020-03-14 share a month and 15 > 14,
                // so 20 becomes 19. A 29 February birth ages on 1 March in non-leap years.
                int yearsInBetween = todayDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
                if (birthDate.get(Calendar.MONTH) > todayDate.get(Calendar.MONTH)) {
                        --yearsInBetween;
                } else if (birthDate.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)
                        && birthDate.get(Calendar.DAY_OF_MONTH) > todayDate.get(Calendar.DAY_OF_MONTH)) {
                        --yearsInBetween;
                }

                return yearsInBetween;
        }

        /**
         * Compact encoding down to milliseconds with a numeric UTC offset such as +1200, so
         * decodeDate recovers the same instant whatever zone encoded it.
         */
        public static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";

        public static String encodeDate(Date date) {
                if (date == null)
                        throw new IllegalArgumentException();

                return new SimpleDateFormat(DATE_ENCODING_FORMAT).format(date);
        }

        public static Date decodeDate(String encodedDate) throws ParseException {
                if (encodedDate == null)
                        throw new IllegalArgumentException();

                return new SimpleDateFormat(DATE_ENCODING_FORMAT).parse(encodedDate);
        }

        /**
         * Only a parse failure yields defaultDate; a null encodedDate still throws
         * IllegalArgumentException from decodeDate.
         */
        public static Date decodeDate(String encodedDate, Date defaultDate) {
                try {
                        return decodeDate(encodedDate);
                } catch (ParseException e) {
                        return defaultDate;
                }
        }

        /**
         * Rounds in place to the nearest multiple of roundMinutes, zeroes seconds and
         * milliseconds, and returns the same calendar. With 15, 10:07 has remainder 7, which is at
         * most 15/2 = 7, so it becomes 10:00; 10:08 goes up 7 to 10:15. Using add lets 10:55 roll
         * over to 11:00. A roundMinutes of 0 throws ArithmeticException.
         */
        public static Calendar roundMinutes(Calendar calendar, int roundMinutes) {
                int minutes = calendar.get(Calendar.MINUTE) % roundMinutes;

                if (minutes <= roundMinutes / 2)
                        calendar.add(Calendar.MINUTE, -minutes);
                else
                        calendar.add(Calendar.MINUTE, roundMinutes - minutes);

                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                return calendar;
        }

        /**
         * Returns a new calendar for the same instant with only its zone swapped, leaving the
         * input unchanged; fields read from the result give the wall-clock time in timeZone.
         */
        public static Calendar toTimeZone(Calendar calendar, TimeZone timeZone) {
                if (calendar == null)
                        throw new IllegalArgumentException("calendar cannot be null");
                if (timeZone == null)
                        throw new IllegalArgumentException("time zone cannot be null");

                final Calendar timeZoneCal = Calendar.getInstance(calendar.getTimeZone());
                timeZoneCal.setTime(calendar.getTime());
                timeZoneCal.setTimeZone(timeZone);

                return timeZoneCal;
        }

        public static String formatDateInDeviceTimeZone(Calendar calendar) {
                if (calendar == null)
                        throw new IllegalArgumentException();

                return formatDateInDeviceTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT);
        }

        public static String formatDateInDeviceTimeZone(Calendar calendar, String pattern) {
                if (calendar == null || pattern == null)
                        throw new IllegalArgumentException();

                return formatDateInTimeZone(calendar, pattern, TimeZone.getDefault());
        }

        public static String formatDateInCalendarTimeZone(Calendar calendar) {
                if (calendar == null)
                        throw new IllegalArgumentException();

                return formatDateInCalendarTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT);
        }

        public static String formatDateInCalendarTimeZone(Calendar calendar, String pattern) {
                if (calendar == null)
                        throw new IllegalArgumentException();

                // a missing pattern falls back to the default date time format
                return formatDateInTimeZone(calendar, pattern != null ? pattern : SIMPLE_DATE_TIME_FORMAT,
                        calendar.getTimeZone());
        }

        public static String formatDateInTimeZone(Calendar calendar, TimeZone timeZone) {
                if (calendar == null)
                        throw new IllegalArgumentException();

                return formatDateInTimeZone(calendar, SIMPLE_DATE_TIME_FORMAT, timeZone);
        }

        /**
         * Formats the calendar's instant, not its fields, so the calendar's own zone is ignored
         * and only timeZone decides the text.
         */
        public static String formatDateInTimeZone(Calendar calendar, String pattern, TimeZone timeZone) {
                if (calendar == null || pattern == null)
                        throw new IllegalArgumentException();

                final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(timeZone);

                return dateFormat.format(calendar.getTime());
        }

        /**
         * The formatter uses timeZone, so a pattern without zone letters reads the text as
         * wall-clock time there; the returned calendar is in that zone too.
         */
        public static Calendar parseDateInTimeZone(String date, String pattern, TimeZone timeZone) throws ParseException {
                if (date == null || pattern == null || timeZone == null)
                        throw new IllegalArgumentException();

                final Calendar calendar = Calendar.getInstance(timeZone);
                final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(timeZone);
                calendar.setTime(dateFormat.parse(date));

                return calendar;
        }
}
