/*
 * Static numeric helpers with no state: logarithms in any base, float and double angle conversion,
 * wrapping a value into a circular range, a modulus that wraps negative operands to a non-negative
 * result, variadic min and max for int, float and double, and three-way compare for int and long.
 * The methods stand alone, except that log2 delegates to log and the float boundCircularValue
 * widens to the double one.
 */
package nz.co.meldavia.android.util;

/**
 * Contains some useful quick methods not found in Math
 */
public class JSAMathUtil {

    public static double log2(double value) {
        // Uses the change-of-base rule in log, so log2(8) = ln 8 / ln 2 = 3.
        return log(value, 2.0);
    }

    public static double log(double value, double base) {
        // Change of base: log(100, 10) = ln 100 / ln 10 = 2. A base of 1 divides by zero, so the
        // result is infinite or NaN rather than an exception.
        return Math.log(value) / Math.log(base);
    }

    public static float toDegrees(float angrad) {
        // Math.PI is a double, so the arithmetic runs in double precision and is only narrowed to
        // float at the end.
        return (float) (180.0f * angrad / Math.PI);
    }

    public static float toRadians(float angdeg) {
        return (float) (Math.PI * angdeg / 180.0f);
    }

    public static double boundCircularValue(double value, double min, double max) {
        // A zero-width or inverted range has no circumference to wrap by, so it is rejected.
        if (min >= max) {
            throw new IllegalArgumentException();
        }

        if (value < max && value >= min) {
            return value;
        }

        // One full turn of the range, for example 360 for min 0 and max 360.
        double circumference = max - min;

        if (value > circumference) {
            // Large values are reduced first, so 370 with circumference 360 becomes 10, which the
            // next check accepts.
            value = value % circumference;
        }

        if (value < -circumference) {
            // The remainder is taken on the magnitude and the sign restored, so -730 becomes -10.
            value = -(-value % circumference);
        }

        if (value < max && value >= min) {
            return value;
        }

        if (value >= max) {
            return value - circumference;
        }

        // Below min, one turn is added, so -10 in [0, 360) becomes 350.
        return value + circumference;
    }

    public static float boundCircularValue(float value, float min, float max) {
        // The explicit cast on min selects the double overload; max widens implicitly.
        return (float) boundCircularValue(value, (double) min, max);
    }

    public static int mod(int x, int y) {
        // The sign of y is dropped, so mod(x, -3) equals mod(x, 3); a y of zero makes % throw
        // ArithmeticException.
        int divisor = Math.abs(y);

        if (x >= 0) {
            return x % divisor;
        }

        // The magnitude's remainder is subtracted from the divisor, and the outer % maps a
        // multiple back to 0: mod(-7, 3) = (3 - 1) % 3 = 2 and mod(-6, 3) = (3 - 0) % 3 = 0.
        return (divisor - -x % divisor) % divisor;
    }

    public static int minInt(int... values) {
        // An empty argument list has no minimum and throws; each min and max variant has the same
        // guard.
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        int result = values[0];

        for (int i = 0; i < values.length; i++) {
            result = Math.min(result, values[i]);
        }

        return result;
    }

    public static float minFloat(float... values) {
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        float result = values[0];

        for (int i = 0; i < values.length; i++) {
            // Math.min on floats yields NaN if either argument is NaN, so one NaN element makes
            // the result NaN; the double variants behave the same way.
            result = Math.min(result, values[i]);
        }

        return result;
    }

    public static double minDouble(double... values) {
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        double result = values[0];

        for (int i = 0; i < values.length; i++) {
            result = Math.min(result, values[i]);
        }

        return result;
    }

    public static int maxInt(int... values) {
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        int result = values[0];

        for (int i = 0; i < values.length; i++) {
            result = Math.max(result, values[i]);
        }

        return result;
    }

    public static float maxFloat(float... values) {
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        float result = values[0];

        for (int i = 0; i < values.length; i++) {
            result = Math.max(result, values[i]);
        }

        return result;
    }

    public static double maxDouble(double... values) {
        if (values.length == 0) {
            throw new IllegalArgumentException();
        }

        if (values.length == 1) {
            return values[0];
        }

        double result = values[0];

        for (int i = 0; i < values.length; i++) {
            result = Math.max(result, values[i]);
        }

        return result;
    }

    /**
     * Same as <code>Integer.compare( x, y )</code>
     *
     * @param lhs an integer
     * @param rhs another integer
     *
     * @return negative if rhs > lhs, positive if lhs > rhs, otherwise zero
     */
    public static int compare(int lhs, int rhs) {
        // Comparing instead of subtracting keeps extreme inputs such as Integer.MIN_VALUE from
        // overflowing the result.
        if (lhs > rhs) {
            return 1;
        }

        if (rhs > lhs) {
            return -1;
        }

        return 0;
    }

    /**
     * Same as <code>Long.compare( x, y )</code>
     *
     * @param lhs a long integer
     * @param rhs another long integer
     *
     * @return negative if rhs > lhs, positive if lhs > rhs, otherwise zero
     */
    public static int compare(long lhs, long rhs) {
        if (lhs > rhs) {
            return 1;
        }

        if (rhs > lhs) {
            return -1;
        }

        return 0;
    }

    /**
     * Same as <code>Math.toDegrees(x)</code>
     *
     * @param angrad an angle (in radians)
     *
     * @return angrad in degrees
     */
    public static double toDegrees(double angrad) {
        return 180.0 * angrad / Math.PI;
    }

    /**
     * Same as <code>Math.toRadians(x)</code>
     *
     * @param angdeg an angle (in degrees)
     *
     * @return angdeg in radians
     */
    public static double toRadians(double angdeg) {
        return Math.PI * angdeg / 180.0;
    }

}
