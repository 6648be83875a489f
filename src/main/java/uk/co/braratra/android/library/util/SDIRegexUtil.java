/*
 * Tests genre names against a pattern of digits followed by a lowercase s.
 */
package uk.co.braratra.android.library.util;

import java.util.regex.Pattern;

public class SDIRegexUtil {
    public static final class GenreMatcher {
        private static final String GENRE_YEAR_REGEX = "\\b\\d+s\\b";

        public static boolean isYearGenre(String genreName) {
            // The whole name must match: "80s" passes, "80s rock" fails.
            return Pattern.matches(GENRE_YEAR_REGEX, genreName);
        }
    }
}
