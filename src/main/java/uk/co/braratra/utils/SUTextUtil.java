/*
 * Treats null and zero-length text alike, so callers need no separate null check.
 */
package uk.co.braratra.utils;

/**
 * Text helpers.
 */
public class SUTextUtil {

    /**
     * @return true if the text is null or has no characters.
     */
    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

}
