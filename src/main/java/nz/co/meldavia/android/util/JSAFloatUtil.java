/*
 * Parses strings into floats with three policies for bad input: toFloatOrNull maps only null to
 * null and lets NumberFormatException escape, while the other two also catch malformed text and
 * return a default or null.
 */
package nz.co.meldavia.android.util;

public class JSAFloatUtil {

    public static Float toFloatOrNull(String value) {
        if (value == null) {
            return null;
        }

        return Float.parseFloat(value);
    }

    public static float toValidFloatOrDefault(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Float toValidFloatOrNull(String value) {
        if (value == null) {
            return null;
        }

        try {
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
