/*
 * Produces random hex strings and random int or long values in half-open ranges, optionally
 * skipping listed values. The random* methods make a new Random per call and delegate to the next*
 * methods, which take the caller's Random. The exclusion variants redraw until the value is not in
 * the exclude array, and the long path uses a bounded draw without modulo skew. The hex table is
 * built on the first hex request and shared by all later calls.
 */
package nz.co.meldavia.android.util;

import java.util.Random;

/**
 * General utilities for creating random values.
 */
public class JSARandomUtil {

    /**
     * Null until the first randomHexString call fills it; only read after that.
     */
    private static char[] HEX_CHARACTERS;

    /**
     * Synchronized so that concurrent first calls build the table once; later calls return at the
     * null check.
     */
    private static synchronized void initialiseHexCharacters() {
        if(HEX_CHARACTERS != null) {
            return;
        }
        // Holds digits 0-9 followed by letters a-f, 16 characters in all, so output covers only
        // hexadecimal digits.
        HEX_CHARACTERS = new char[16];
        for(int i = 0; i < 10; i++) {
            HEX_CHARACTERS[i] = (char) ('0' + i);
        }
        for(int i = 0; i < 6; i++) {
            HEX_CHARACTERS[i + 10] = (char) ('a' + i);
        }
    }

    public static String randomHexString(int length) {
        return randomHexString(length, new Random());
    }

    /**
     * Throws IllegalArgumentException when length is below 1. Each character is drawn
     * independently from the 16-entry table.
     */
    public static String randomHexString(int length, Random random) {
        if(length < 1) {
            throw new IllegalArgumentException();
        }
        initialiseHexCharacters();

        char[] characters= new char[length];
        for(int i = 0 ; i < length ; i++) {
            // nextInt(16) yields 0 to 15, so every table slot is reachable with equal chance.
            characters[i] = HEX_CHARACTERS[random.nextInt(HEX_CHARACTERS.length)];
        }
        return new String(characters);
    }

    public static int randomInt(int min, int max) {
        return nextInt(new Random(), min, max);
    }

    public static int randomInt(int min, int max, int[] exclude) {
        return nextInt(new Random(), min, max, exclude);
    }

    /**
     * Result lies in [min, max): for min 5 and max 8, nextInt(3) gives 0 to 2, and adding 5 gives
     * 5 to 7.
     */
    public static int nextInt(Random random, int min, int max) {
        if(random == null || min >= max) {
            throw new IllegalArgumentException();
        }
        return random.nextInt(max - min) + min;
    }

    public static int nextInt(Random random, int min, int max, int[] exclude) {
        if(random == null || min >= max || exclude == null) {
            throw new IllegalArgumentException();
        }
        int nextInt = nextInt(random, min, max);
        // At least one value in [min, max) must be missing from exclude, or this loop keeps
        // drawing.
        while(JSAArrayUtil.contains(exclude, nextInt)) {
            nextInt = nextInt(random, min, max);
        }
        return nextInt;
    }

    public static long randomLong(long min, long max) {
        return nextLong(new Random(), min, max);
    }

    public static long randomLong(long min, long max, long[] exclude) {
        return nextLong(new Random(), min, max, exclude);
    }

    public static long nextLong(Random random, long min, long max) {
        if(random == null || min >= max) {
            throw new IllegalArgumentException();
        }
        return nextLong(random, max - min) + min;
    }

    public static long nextLong(Random random, long min, long max, long[] exclude) {
        if(random == null || min >= max || exclude == null) {
            throw new IllegalArgumentException();
        }
        long nextLong = nextLong(random, min, max);
        while(JSAArrayUtil.contains(exclude, nextLong)) {
            nextLong = nextLong(random, min, max);
        }
        return nextLong;
    }

    // rejection sampling over non-negative longs to avoid modulo bias
    public static long nextLong(Random random, long bound) {
        if(random == null || bound <= 0) {
            throw new IllegalArgumentException();
        }
        long bits, val;
        do {
            // Shifting left then unsigned right clears the sign bit, giving a value from 0 to
            // Long.MAX_VALUE.
            bits = (random.nextLong() << 1) >>> 1;
            // bits - val is the start of the bound-sized block holding bits; adding bound - 1
            // overflows to negative only when that block runs past Long.MAX_VALUE, so draws from
            // the incomplete last block are redrawn.
            val = bits % bound;
        } while (bits-val+(bound-1) < 0L);
        return val;
    }
}
