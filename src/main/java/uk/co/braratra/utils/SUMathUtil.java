/*
 * Gives a remainder with the divisor's sign. When % returns a nonzero result whose sign differs
 * from the divisor's, adding the divisor corrects it.
 */
package uk.co.braratra.utils;

/**
 * Math helpers.
 */
public class SUMathUtil {

    /**
     * The modulus of dividend by divisor with the sign of the divisor, e.g. floorMod(-1, 5) is 4.
     */
    public static int floorMod(final int dividend, final int divisor) {
        final int mod = dividend % divisor;
        return (mod != 0 && (mod ^ divisor) < 0) ? mod + divisor : mod;
    }

}
