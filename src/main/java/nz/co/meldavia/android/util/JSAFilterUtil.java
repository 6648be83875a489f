/*
 * Provides small function objects for JSAArrayUtil's filter, map, find and index-of callbacks. The
 * filters keep non-null items, non-negative numbers, or items inside or outside a given
 * collection. The mappers pull one member out of a tuple or triple, read a map value by key, or
 * convert between objects, strings and numbers. The find and index-of functions match maps holding
 * a given value under a key. Each instance either holds nothing or only values fixed at
 * construction, so one instance can be reused across calls.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Utility class for filtering methods with JSAArrayUtil
 */
public class JSAFilterUtil {

    /**
     * Keeps every non-null item and holds no state, so a single instance can be shared.
     */
    public static class NonNullFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

        @Override
        public boolean filter(T item) {
            return item != null;
        }
    }

    /**
     * Null items are rejected and zero is kept, because the test is greater than or equal to zero.
     * For example 0, 0.0 and -0.0 are all kept, while -0.001 is dropped.
     */
    public static class NonNegativeFilterFunction<T extends Number> implements JSAArrayUtil.FilterFunction<T> {

        @Override
        public boolean filter(T item) {
            if (item == null) {
                return false;
            }

            // Converting through double keeps the sign for every Number subtype, so a large Long
            // or BigInteger is still judged correctly by sign even where precision is lost.
            double value = item.doubleValue();

            // NaN fails this comparison and so is dropped, while positive infinity is kept.
            return value >= 0;
        }
    }

    public static class IncludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

        /**
         * Held by reference, so later changes to the caller's collection change which items pass;
         * membership follows the collection's contains and the items' equals.
         */
        private final Collection<T> mItems;

        /**
         * A null collection is rejected here so that filter never has to check for it.
         */
        public IncludeFilterFunction(Collection<T> items) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            mItems = items;
        }

        @Override
        public boolean filter(T item) {
            return mItems.contains(item);
        }
    }

    public static class ExcludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

        private final Collection<T> mItems;

        public ExcludeFilterFunction(Collection<T> items) {
            if (items == null) {
                throw new IllegalArgumentException();
            }

            mItems = items;
        }

        @Override
        public boolean filter(T item) {
            // This is the inverse of IncludeFilterFunction: an item passes only when it is absent,
            // so an empty collection lets every item through.
            return !mItems.contains(item);
        }
    }

    /**
     * The tuple and triple mappers each read one member of the item, and a null item throws
     * NullPointerException.
     */
    public static class FirstTupleItemMapFunction<S,T> implements JSAArrayUtil.MapFunction<JSATuple<S,T>,S> {

        @Override
        public S map(JSATuple<S,T> item) {
            return item.getA();
        }
    }

    public static class SecondTupleItemMapFunction<S,T> implements JSAArrayUtil.MapFunction<JSATuple<S,T>,T> {

        @Override
        public T map(JSATuple<S,T> item) {
            return item.getB();
        }
    }

    public static class FirstTripleItemMapFunction<S,T,U> implements JSAArrayUtil.MapFunction<JSATriple<S,T,U>,S> {

        @Override
        public S map(JSATriple<S,T,U> item) {
            return item.getA();
        }
    }

    public static class SecondTripleItemMapFunction<S,T,U> implements JSAArrayUtil.MapFunction<JSATriple<S,T,U>,T> {

        @Override
        public T map(JSATriple<S,T,U> item) {
            return item.getB();
        }
    }

    public static class ThirdTripleItemMapFunction<S,T,U> implements JSAArrayUtil.MapFunction<JSATriple<S,T,U>,U> {

        @Override
        public U map(JSATriple<S,T,U> item) {
            return item.getC();
        }
    }

    public static final class MapItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<Map<S, T>, T> {

        private final S mKey;

        public MapItemMapFunction(S key) {
            mKey = key;
        }

        @Override
        public T map(Map<S, T> value) {
            // Returns null both when the key is absent and when it maps to null, so the two cases
            // look the same to the caller.
            return value.get(mKey);
        }
    }

    public static final class MapItemFindFunction<S, T> implements JSAArrayUtil.FindFunction<Map<S, T>> {

        private final S mKey;
        private final T mValue;

        public MapItemFindFunction(S key, T value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public boolean matches(Map<S, T> value) {
            // The map must hold a non-null value under the key, since equals is called on it; a
            // null mValue simply never matches.
            return value.get(mKey).equals(mValue);
        }

    }

    public static final class MapItemIndexOfFunction<S, T> implements JSAArrayUtil.IndexOfFunction<Map<S, T>> {

        private final S mKey;
        private final T mValue;

        public MapItemIndexOfFunction(S key, T value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public boolean matches(Map<S, T> value) {
            // Uses the same test as MapItemFindFunction, supplied for the index-of callback type.
            return value.get(mKey).equals(mValue);
        }
    }

    public static final class ObjectToStringMapFunction<T> implements JSAArrayUtil.MapFunction<T,String> {

        @Override
        public String map(T value) {
            // A null value throws NullPointerException; ObjectToLogStringMapFunction returns the
            // text "null" instead.
            return value.toString();
        }
    }

    public static final class StringToIntegerMapFunction implements JSAArrayUtil.MapFunction<String,Integer> {

        @Override
        public Integer map(String value) {
            // Throws NumberFormatException for null, padded or non-integer text: "42" gives 42,
            // while " 42" and "4.2" throw.
            return Integer.parseInt(value);
        }
    }

    public static final class StringToDoubleMapFunction implements JSAArrayUtil.MapFunction<String,Double> {

        @Override
        public Double map(String value) {
            // Unlike the integer parser, this trims whitespace and accepts forms such as "1e3"
            // (1000.0); it throws NullPointerException for null.
            return Double.parseDouble(value);
        }
    }

    public static final class ObjectToLogStringMapFunction<T> implements JSAArrayUtil.MapFunction<T,String> {

        @Override
        public String map(T value) {
            if (value == null) {
                return "null";
            }
            else {
                return value.toString();
            }
        }
    }
}
