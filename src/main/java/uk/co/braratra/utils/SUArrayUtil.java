/*
 * Small generic helpers that walk an int array or a collection once, in iteration order, applying
 * a caller's MapFunction or FindFunction callback.
 */
package uk.co.braratra.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Array and collection helpers.
 */
public class SUArrayUtil {

    /**
     * Callback for mapList and mapSet, called once per element in iteration order.
     */
    public interface MapFunction<From, To> {
        To map(From value);
    }

    /**
     * Predicate for find; the first element it accepts ends the search.
     */
    public interface FindFunction<T> {
        boolean matches(T value);
    }

    /**
     * @return the index of the first element equal to value, or -1.
     */
    public static int indexOf(final int value, final int[] array) {
        // A linear scan, so the first of duplicates wins: 7 in {3, 7, 7} gives 1.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(final int[] array, final int value) {
        return indexOf(value, array) != -1;
    }

    /**
     * @return a new list holding the mapped values, in order.
     */
    public static <From, To> List<To> mapList(final Collection<? extends From> values, final MapFunction<? super From, ? extends To> function) {
        final List<To> mapped = new ArrayList<To>(values.size());
        for (final From value : values) {
            mapped.add(function.map(value));
        }
        return mapped;
    }

    /**
     * @return a new set holding the mapped values.
     */
    public static <From, To> Set<To> mapSet(final Collection<? extends From> values, final MapFunction<? super From, ? extends To> function) {
        // Equal mapped values collapse into one entry, so the set may be smaller than values, and
        // iteration order is not kept.
        final Set<To> mapped = new HashSet<To>(values.size());
        for (final From value : values) {
            mapped.add(function.map(value));
        }
        return mapped;
    }

    /**
     * @return the first value the function matches, or null.
     */
    public static <T> T find(final Collection<? extends T> values, final FindFunction<? super T> function) {
        for (final T value : values) {
            if (function.matches(value)) {
                return value;
            }
        }
        // A matched null element also returns null, so callers cannot tell the two apart.
        return null;
    }

}
