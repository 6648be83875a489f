package uk.co.braratra.android.library.player;

/**
 * A helper for the player.
 */
public class SDIPlayerHelper
{
    /**
     * Concatenates and formats a hours, minutes and seconds value into a fixed format time string.
     *
     * @param totalSeconds Total seconds to format, for example 62
     * @return Formatted time such as 1:02
     */
    public static String formatDurationToHoursMinutesSeconds(final int totalSeconds)
    {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, which formats as 1:02:05;
        // 62 seconds gives 1:02.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        final StringBuffer returnString = new StringBuffer();
        // The hours part appears only when above zero, and minutes are zero padded only after hours.
        if (hours > 0)
        {
            returnString.append(hours);
            returnString.append(":");
            if (minutes < 10) returnString.append("0");
        }
        returnString.append(minutes);
        returnString.append(":");
        if (seconds < 10) returnString.append("0");
        returnString.append(seconds);
        return returnString.toString();
    }
}
