package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Common Integer utilities.
 */
public class JSAIntegerUtil {
    /**
     * Converts a String value to an Integer value.
     * <p>
     * See also {@link #toValidIntegerOrNull(String)}
     *
     * @param value the String to be converted to an Integer
     * @return the Integer value, or null if the String is null
     * @throws NumberFormatException if the String does not represent an Integer value
     */
    public static Integer toIntegerOrNull(String value) {
        // A null input short-circuits here because Integer.parseInt would throw
        // NumberFormatException on null rather than return anything.
        if (value == null) {
            return null;
        }
        // Unlike the valid variants, malformed text such as "12a" or an out-of-range value such as
        // "2147483648" propagates NumberFormatException to the caller.
        return Integer.parseInt(value);
    }

    /**
     * Converts a String value to an Integer value, returning null instead of
     * throwing by default if the String parameter is null or does not contain
     * an Integer.
     * <p>
     * See also {@link #toIntegerOrNull(String)}, {@link #toValidIntegerOrDefault(String,
     * int)}
     *
     * @param value the String to be converted to an Integer
     * @return the Integer value, or null if the String parameter is null or
     * does not contain an Integer value
     */
    public static Integer toValidIntegerOrNull(String value) {
        if (value == null) {
            return null;
        }
        // Integer.parseInt accepts an optional leading sign, so "-5" and "+5" parse, while
        // surrounding whitespace or a decimal point such as "1.0" falls to the catch.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Overflow is also reported as NumberFormatException, so "2147483648" yields null
            // rather than a wrapped value.
            return null;
        }
    }

    /**
     * Converts a String value to a 'valid' primitive Integer value, returning a
     * default value instead of throwing if the String parameter is null or does
     * not contain an Integer - unlike Integer#parseInt(String) which throws an
     * exception if the String is null.
     * <p>
     * See also {@link #toValidIntegerOrNull(String)}, {@link #toIntegerOrNull
     * (String)}
     *
     * @param value        the String to be converted to an Integer (but instead returned as
     *                     the default value if it is not a valid Integer String)
     * @param defaultValue the default value
     * @return the int value, or the default int value if the String parameter
     * is null or does not contain an int value
     */
    public static int toValidIntegerOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // An empty string also throws inside parseInt and therefore returns the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Converts an int array to an ArrayList.
     *
     * @param array the array
     * @return list the int array as a list, or null if the array is null
     */
    public static List<Integer> toArrayList(int[] array) {
        if (array == null) return null;
        // Each int is autoboxed, and the result is a new mutable list, so later changes to the
        // array are not reflected in it. An empty array gives an empty list, not null.
        List<Integer> list = new ArrayList<>();
        for (int i : array) {
            list.add(i);
        }
        return list;
    }

    /**
     * Returns whether the input Class is of a type that represents a number,
     * primitive or wrapper, instead of for example a String or Date.
     *
     * @return whether the input Class represents a Number, false otherwise
     */
    public static boolean isNumber(Class<?> cls) {
        // Byte and Character are in neither group, so byte.class, Byte.class and char.class all
        // report false here.
        return isInteger(cls) || isFloatingPoint(cls);
    }

    /**
     * Returns whether the input Class is of a primitive or wrapper integer
     * type.
     * <p>
     * Note that the input Class is not instantiated by this method.
     *
     * @return whether the input Class represents an Integer, false otherwise
     */
    public static boolean isInteger(Class<?> cls) {
        // Both the wrapper class and the primitive TYPE are checked because int.class and
        // Integer.class are distinct Class objects. A null cls throws NullPointerException.
        return cls.equals(Integer.class) || cls.equals(Integer.TYPE)
                || cls.equals(Short.class) || cls.equals(Short.TYPE)
                || cls.equals(Long.class) || cls.equals(Long.TYPE);
    }

    /**
     * Returns whether the input Class is of a primitive or wrapper floating
     * point type.
     * <p>
     * Note that the input Class is not instantiated by this method.
     *
     * @return whether the input Class represents a floating point
     * number, false otherwise
     */
    public static boolean isFloatingPoint(Class<?> cls) {
        return cls.equals(Float.class) || cls.equals(Float.TYPE)
                || cls.equals(Double.class) || cls.equals(Double.TYPE);
    }

    /**
     * Returns 1 if int1 is greater than int2, 0 if they are equal and -1 if int1 is
     * smaller than int2, mimicking the functionality of {@link Comparable#compareTo (Object)}
     *
     * @param int1 first int type to compare
     * @param int2 second int type to compare
     * @return 1 if int1 is greater than int2, 0 if they are equal and -1 if int1 is
     * smaller than int2.
     */
    public static int compareTo(int int1, int int2) {
        // Comparing rather than returning int1 - int2 avoids overflow; for example,
        // compareTo(Integer.MIN_VALUE, 1) must be -1, but the subtraction would wrap to a positive
        // value.
        return int1 < int2 ? -1 : int1 == int2 ? 0 : 1;
    }

    /**
     * Returns 1 if long1 is greater than long2, 0 if they are equal and -1 if long1 is
     * smaller than long2, mimicking the functionality of {@link Comparable#compareTo (Object)}
     *
     * @param long1 first long type to compare
     * @param long2 second long type to compare
     * @return 1 if long1 is greater than long2, 0 if they are equal and -1 if long1 is
     * smaller than long2.
     */
    public static int compareTo(long long1, long long2) {
        return long1 < long2 ? -1 : long1 == long2 ? 0 : 1;
    }

    /**
     * Returns 1 if short1 is greater than short2, 0 if they are equal and -1 if short1 is
     * smaller than short2, mimicking the functionality of {@link Comparable#compareTo (Object)}
     *
     * @param short1 first short type to compare
     * @param short2 second short type to compare
     * @return 1 if short1 is greater than short2, 0 if they are equal and -1 if short1 is
     * smaller than short2.
     */
    public static int compareTo(short short1, short short2) {
        // Shorts are promoted to int for the comparison, so no overflow is possible, but the same
        // form is kept for consistency with the other overloads.
        return short1 < short2 ? -1 : short1 == short2 ? 0 : 1;
    }
}
