/*
 * Draws ints from one shared generator; max must exceed min, otherwise nextInt throws on a
 * non-positive bound.
 */
package uk.co.braratra.utils;

import java.util.Random;

/**
 * Random number helpers sharing one generator.
 */
public class SURandomUtil {

    private static final Random sRandom = new Random();

    /**
     * @return a random int from min (inclusive) to max (exclusive).
     */
    public static int randomInt(final int min, final int max) {
        return min + sRandom.nextInt(max - min);
    }

}
