/*
 * Static helpers for converting, searching, copying, combining and reshaping arrays and
 * collections, written as families of overloads for object arrays, primitive arrays and
 * collections. Nearly every public method rejects a null input with IllegalArgumentException; the
 * copyOf family throws NullPointerException instead, and isEmpty and asList accept null. Most
 * methods build and return a new array or list. toArrayList(Collection) can return its own
 * argument, trim(List), split and getLongestCommonPrefix return subList views of their input, and
 * add, set, reverseInPlace, filterInPlace and removeDuplicatesInPlace change the caller's data.
 * The single-method interfaces at the end are the per-element callbacks that join, map, filter,
 * find, indexOf and generate call, and no state is kept between calls.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declared abstract with only static members, so it serves as a namespace and is not meant to be
 * instantiated.
 */
public abstract class JSAArrayUtil {

    /**
     * The class token is needed because generic arrays cannot be created from T alone at run time.
     */
    public static <T> T[] toArray(Collection<? extends T> items, Class<T> c) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        // A zero-length array of the requested component type is passed so Collection.toArray
        // allocates a correctly typed array of exactly the collection's size. An element that is
        // not an instance of c makes toArray throw ArrayStoreException.
        return items.toArray((T[]) Array.newInstance(c, 0));
    }

    /**
     * Always builds a fresh list, so later changes to the list and to the array do not affect each
     * other.
     */
    public static <T> ArrayList<T> toArrayList(T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        Collections.addAll(out, items);
        return out;
    }

    /**
     * Like {@link #toArrayList(Object[])}, but a null array gives an empty list.
     */
    public static <T> ArrayList<T> asList(T[] items) {
        return items == null ? new ArrayList<T>() : toArrayList(items);
    }

    /**
     * No copy is made when the argument is already an ArrayList: the same instance is returned and
     * changes to the result change the caller's list. Any other collection is copied in iteration
     * order.
     */
    public static <T> ArrayList<T> toArrayList(Collection<? extends T> items) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<T> out;
        if (items instanceof ArrayList) {
            out = (ArrayList<T>) items;
        }
        else {
            out = new ArrayList<T>(items);
        }
        return out;
    }

    /**
     * Equal elements collapse to one entry and the array's order is not kept, because the result
     * is a HashSet.
     */
    public static <T> HashSet<T> toSet(T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        HashSet<T> out = new HashSet<T>();
        Collections.addAll(out, items);
        return out;
    }

    /**
     * Each element is unboxed, so a null entry throws NullPointerException; the result has the
     * same length and order as the input.
     */
    public static int[] toPrimitive(Integer[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        int[] out = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * The array is sized from size() before iterating and filled in iteration order, so the
     * collection must not change during the call. A null element throws NullPointerException on
     * unboxing.
     */
    public static int[] toPrimitiveInt(Collection<Integer> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        int[] out = new int[list.size()];
        int i = 0;
        for (Integer number : list) {
            out[i++] = number;
        }
        return out;
    }

    /**
     * Same unboxing copy as the Integer overload, with the same NullPointerException on a null
     * entry.
     */
    public static long[] toPrimitive(Long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        long[] out = new long[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Filled in the collection's iteration order; a null element throws NullPointerException when
     * unboxed.
     */
    public static long[] toPrimitiveLong(Collection<Long> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        long[] out = new long[list.size()];
        int i = 0;
        for (Long number : list) {
            out[i++] = number;
        }
        return out;
    }

    /**
     * Unboxes element by element into a same-length double array; a null entry throws
     * NullPointerException.
     */
    public static double[] toPrimitive(Double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        double[] out = new double[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Filled in the collection's iteration order; a null element throws NullPointerException when
     * unboxed.
     */
    public static double[] toPrimitiveDouble(Collection<Double> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        double[] out = new double[list.size()];
        int i = 0;
        for (Double number : list) {
            out[i++] = number;
        }
        return out;
    }

    /**
     * Unboxes element by element into a same-length boolean array; a null entry throws
     * NullPointerException.
     */
    public static boolean[] toPrimitive(Boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        boolean[] out = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Filled in the collection's iteration order; a null element throws NullPointerException when
     * unboxed.
     */
    public static boolean[] toPrimitiveBoolean(Collection<Boolean> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        boolean[] out = new boolean[list.size()];
        int i = 0;
        for (Boolean value : list) {
            out[i++] = value;
        }
        return out;
    }

    /**
     * Boxes each value, the reverse of toPrimitive(Integer[]); the result never holds nulls.
     */
    public static Integer[] fromPrimitive(int[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        Integer[] out = new Integer[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * The list is created with capacity equal to the array length so adding every element needs no
     * regrowth.
     */
    public static ArrayList<Integer> fromPrimitiveList(int[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<Integer> out = new ArrayList<Integer>(list.length);
        for (int entry : list) {
            out.add(entry);
        }
        return out;
    }

    /**
     * Boxes each long into a same-length Long array, keeping order.
     */
    public static Long[] fromPrimitive(long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        Long[] out = new Long[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Pre-sized list of boxed values in array order.
     */
    public static ArrayList<Long> fromPrimitiveList(long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<Long> out = new ArrayList<Long>(list.length);
        for (long entry : list) {
            out.add(entry);
        }
        return out;
    }

    /**
     * Boxes each double into a same-length Double array, keeping order.
     */
    public static Double[] fromPrimitive(double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        Double[] out = new Double[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Pre-sized list of boxed values in array order.
     */
    public static ArrayList<Double> fromPrimitiveList(double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<Double> out = new ArrayList<Double>(list.length);
        for (double entry : list) {
            out.add(entry);
        }
        return out;
    }

    /**
     * Boxes each boolean into a same-length Boolean array, keeping order.
     */
    public static Boolean[] fromPrimitive(boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        Boolean[] out = new Boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = list[i];
        }
        return out;
    }

    /**
     * Pre-sized list of boxed values in array order.
     */
    public static ArrayList<Boolean> fromPrimitiveList(boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<Boolean> out = new ArrayList<Boolean>(list.length);
        for (boolean entry : list) {
            out.add(entry);
        }
        return out;
    }

    /**
     * Delegates to indexOf, so a null needle is allowed and matches a null element, and non-null
     * elements are compared with equals.
     */
    public static <T> boolean contains(T[] items, T needle) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        // Argument order is swapped here because indexOf takes the needle first.
        return indexOf(needle, items) != -1;
    }

    /**
     * Linear scan that stops at the first equal value; an empty array gives false.
     */
    public static boolean contains(int[] items, int needle) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int item : items) {
            if (item == needle) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(long[] items, long needle) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (long item : items) {
            if (item == needle) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(boolean[] items, boolean needle) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (boolean item : items) {
            if (item == needle) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(char[] items, char needle) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (char item : items) {
            if (item == needle) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first match scanning from index 0, or -1 when nothing matches or
     * the array is empty.
     */
    public static <T> int indexOf(T needle, T[] haystack) {
        if (haystack == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < haystack.length; i++) {
            // identity match first, then equals for non-null elements
            if (haystack[i] == needle || (haystack[i] != null &&  haystack[i].equals(needle))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan returning the first position holding the value, or -1.
     */
    public static int indexOf(int needle, int[] haystack) {
        if (haystack == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < haystack.length; i++) {
            if (haystack[i] == needle) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(long needle, long[] haystack) {
        if (haystack == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < haystack.length; i++) {
            if (haystack[i] == needle) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan over bytes, returning the first matching position or -1.
     */
    public static int indexOf(byte needle, byte[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == needle) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each element is converted by StringBuilder.append(Object), so a null element appears as the
     * text "null". The separator goes only between elements: {"a", null, "c"} with "," gives
     * "a,null,c", and an empty array gives "".
     */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(items[i]);
            // Skipping the separator after the last index avoids a trailing separator.
            if (i != items.length - 1) {
                out.append(separator);
            }
        }
        return out.toString();
    }
    
    /**
     * Works like the array overload but tracks the position with a running counter, because a
     * collection has no index; iteration order decides the output order.
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        StringBuilder out = new StringBuilder();
        int index = 0;
        for (Object item : items) {
            out.append(item);
            // size() is read on every pass, so the collection must not change while it is being
            // joined.
            if (index != items.size() - 1) {
                out.append(separator);
            }
            index++;
        }
        return out.toString();
    }

    /**
     * The callback turns each element into text before it is appended; a null string from the
     * callback appears as "null".
     */
    public static <T> String join(T[] items, String separator, MapFunction<T, String> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(map.map(items[i]));
            if (i != items.length - 1) {
                out.append(separator);
            }
        }
        return out.toString();
    }

    /**
     * Collection form of the mapped join; output follows iteration order and the separator is
     * placed by comparing the running index with size() - 1.
     */
    public static <T> String join(Collection<? extends T> items, String separator, MapFunction<T, String> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        StringBuilder out = new StringBuilder();
        int index = 0;
        for (T item : items) {
            out.append(map.map(item));
            if (index != items.size() - 1) {
                out.append(separator);
            }
            index++;
        }
        return out.toString();
    }

    /**
     * Produces a new array whose component type is c rather than the input's runtime type, so an
     * element not assignable to c makes System.arraycopy throw ArrayStoreException. The copy is
     * shallow: the same element objects are shared.
     */
    public static <T> T[] clone(T[] list, Class<T> c) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] out = (T[]) Array.newInstance(c, list.length);
        System.arraycopy(list, 0, out, 0, list.length);
        return out;
    }

    /**
     * This clone is not thread safe if you don't supply a lock object
     *
     * @param lock  return new ArrayList<T>(list), if null or for a thread safe method provide your locking object
     */
    @Deprecated
    public static <T> ArrayList<T> clone(Collection<T> list, Object lock) {
        // With a lock the copy is taken inside a synchronized block on that object, which only
        // guards against writers that synchronize on the same object.
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<T> out;
        if (lock == null) {
            out = new ArrayList<T>(list);
        } else {
            synchronized (lock) {
                out = new ArrayList<T>(list);
            }
        }
        return out;
    }

    /**
     * Returns a new array of newLength: shorter lengths truncate and longer ones pad with zeros.
     * For example {1, 2, 3} with 5 gives {1, 2, 3, 0, 0} and with 2 gives {1, 2}.
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        byte[] out = new byte[newLength];
        // Copying min(old, new) elements keeps arraycopy inside both arrays whether the array
        // grows or shrinks.
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-zero-pad copy as the byte overload, for shorts.
     */
    public static short[] copyOf(short[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        short[] out = new short[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-zero-pad copy, for ints.
     */
    public static int[] copyOf(int[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        int[] out = new int[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-zero-pad copy, for longs.
     */
    public static long[] copyOf(long[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        long[] out = new long[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-pad copy; padding positions hold the char value zero.
     */
    public static char[] copyOf(char[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        char[] out = new char[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-pad copy; padding positions hold 0.0.
     */
    public static double[] copyOf(double[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        double[] out = new double[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Same truncate-or-pad copy; padding positions hold false.
     */
    public static boolean[] copyOf(boolean[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        boolean[] out = new boolean[newLength];
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Padding positions hold null.
     */
    public static <T> T[] copyOf(T[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        // The new array takes the input's runtime component type, so a String[] passed as Object[]
        // still comes back as a String[].
        T[] out = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * Copies into an array of the given type, allowing the element type to change
     */
    public static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        T[] out = (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, out, 0, Math.min(original.length, newLength));
        return out;
    }

    /**
     * The result has length a.length + b.length, with a's elements first and then b's, in a new
     * array whose component type is c.
     */
    public static <T> T[] concat(T[] a, T[] b, Class<T> c) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] out = (T[]) Array.newInstance(c, a.length + b.length);
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
    
    /**
     * Always a new list, even when b is empty, so the inputs are never modified.
     */
    public static <T> ArrayList<T> concat(List<? extends T> a, List<? extends T> b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        out.addAll(a);
        out.addAll(b);
        return out;
    }

    /**
     * a fills positions 0 to a.length - 1 and b follows starting at a.length; {1, 2} and {3} give
     * {1, 2, 3}.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
    
    /**
     * Same two-copy layout as the byte overload, for ints.
     */
    public static int[] concat(int[] a, int[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Same two-copy layout, for longs.
     */
    public static long[] concat(long[] a, long[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        long[] out = new long[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
    
    /**
     * Same two-copy layout, for floats.
     */
    public static float[] concat(float[] a, float[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        float[] out = new float[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
    
    /**
     * Same two-copy layout, for doubles.
     */
    public static double[] concat(double[] a, double[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        double[] out = new double[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Remove an item from an array and return the array
     *  note: This is quite expensive for a large array 
     */
    public static <T> T[] remove(T item, T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        List<T> t = toArrayList(items);
        t.remove(item);
        return t.toArray((T[]) Array.newInstance(items.getClass().getComponentType(), 0));
    }

    /**
     * Returns a reversed copy of an array
     */
    public static <T> T[] reverse(T[] items, Class<T> claz) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (claz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] copy = clone(items, claz);
        int length = items.length;
        // Swapping only the first half is enough because each swap places two elements. For length
        // 5, mid is 2: indexes 0 and 4 swap, 1 and 3 swap, and 2 stays in the middle. An empty
        // array skips the loop.
        int mid = length / 2;
        for (int i = 0; i < mid; i++) {
            T tmp = copy[i];
            copy[i] = copy[length - 1 - i];
            copy[length - 1 - i] = tmp;
        }
        return copy;
    }

    /**
     * Reverse an array in place
     */
    public static void reverseInPlace(int[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        int length = items.length;
        int mid = length / 2;
        for (int i = 0; i < mid; i++) {
            int tmp = items[i];
            items[i] = items[length - 1 - i];
            items[length - 1 - i] = tmp;
        }
    }

    /**
     * The class argument is not consulted; the call goes straight to the one-argument flatten.
     */
    public static <T> ArrayList<T> flatten(Collection<?> items, Class<T> c) {
        return flatten(items);
    }

    /**
     * Nested collections are expanded recursively to any depth, in iteration order, while other
     * elements are added as they are. For example [1, [2, [3]], 4] becomes [1, 2, 3, 4]. The cast
     * to T is unchecked, so a wrong element type shows up only when the caller reads the element.
     */
    public static <T> ArrayList<T> flatten(Collection<?> items) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (Object item : items) {
            if (item instanceof Collection) {
                Collection<?> list = (Collection<?>) item;
                out.addAll(JSAArrayUtil.<T>flatten(list));
            }
            else {
                out.add((T) item);
            }
        }
        return out;
    }

    /**
     * Counts the elements for which JSAObjectUtil.equals reports a match with item, scanning the
     * whole collection.
     */
    public static <T> int count(T item, Collection<? extends T> items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        int out = 0;
        for (T item1 : items) {
            if (JSAObjectUtil.equals(item1, item)) {
                out++;
            }
        }
        return out;
    }
    
    /**
     * Array form of count, using the same JSAObjectUtil.equals test on every element.
     */
    public static <T> int count(T item, T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        int out = 0;
        for (T item1 : items) {
            if (JSAObjectUtil.equals(item1, item)) {
                out++;
            }
        }
        return out;
    }

    /**
     * The result is a new HashSet, so duplicates collapse and the input order is lost.
     */
    public static <T> HashSet<T> union(Collection<? extends T> s1, Collection<? extends T> s2) {
        if (s1 == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (s2 == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        HashSet<T> out = new HashSet<T>(s1);
        out.addAll(s2);
        return out;
    }

    /**
     * Each element of s1 is tested with s2.contains, so the cost depends on s2's type: it is fast
     * for a set and a linear scan for a list. Elements of s1 that s2 does not contain are left
     * out.
     */
    public static <T> HashSet<T> intersection(Collection<? extends T> s1, Collection<? extends T> s2) {
        if (s1 == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (s2 == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        HashSet<T> out = new HashSet<T>();
        for (T entry : s1) {
            if (s2.contains(entry)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Elements of s1 with every element of s2 taken out; neither input is modified because the
     * work is done on a new HashSet.
     */
    public static <T> HashSet<T> difference(Collection<? extends T> s1, Collection<? extends T> s2) {
        if (s1 == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (s2 == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        HashSet<T> out = new HashSet<T>(s1);
        out.removeAll(s2);
        return out;
    }

    /**
     * The two cases differ in ownership. When size is at least the list's size a new ArrayList
     * copy is returned. Otherwise the result is a subList view backed by items, so changing either
     * one is visible in the other. A negative size makes subList throw IndexOutOfBoundsException.
     */
    public static <T> List<T> trim(List<T> items, int size) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        List<T> out;
        if (size >= items.size()) {
            out = new ArrayList<T>(items);
        }
        else {
            out = items.subList(0, size);
        }
        return out;
    }

    /**
     * Always returns a new array of component type c: a full clone when size is not below the
     * length, or the first size elements otherwise. A negative size throws
     * NegativeArraySizeException from Array.newInstance.
     */
    public static <T> T[] trim(T[] items, int size, Class<T> c) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] out;
        if (size >= items.length) {
            out = clone(items, c);
        }
        else {
            out = (T[])Array.newInstance(c, size);
            System.arraycopy(items, 0, out, 0, size);
        }
        return out;
    }
    
    /**
     * Overwrites existing positions of destination with a run of source elements; it never grows
     * destination. Invalid start positions or a non-positive length make it return without doing
     * anything.
     */
    public static <T> void set(List<T> source, int sourceIndex, List<T> destination, int destinationIndex, int length) {
        if (source == null) { 
            throw new IllegalArgumentException("source cannot be null");
        }
        if (destination == null) { 
            throw new IllegalArgumentException("destination cannot be null");
        }
        if (sourceIndex < 0 || sourceIndex >= source.size() 
                || destinationIndex < 0 || length <= 0 ) return;
        // The upper bound stops at the end of source, so a length running past it is shortened.
        // With source size 5, sourceIndex 3 and length 4, only i = 3 and 4 are visited.
        for (int i = sourceIndex; i < Math.min(source.size(), sourceIndex + length); i++) {
            int destinationIndex2 = destinationIndex + i - sourceIndex;
            // Target positions past the end of destination are skipped rather than appended. With
            // destination size 4 and destinationIndex 3, i = 3 writes position 3 and i = 4 would
            // target position 4, so it is skipped.
            if (destinationIndex2 >= destination.size()) continue;
            destination.set(destinationIndex2, source.get(i));
        }
    }

    /**
     * Inserts numberToInsert copies of the same item starting at index and returns the same list
     * after changing it. An index greater than the list size makes List.add throw
     * IndexOutOfBoundsException.
     */
    public static <T> List<T> add(List<T> list, T item, int index, int numberToInsert) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (index < 0) {
            throw new IllegalArgumentException("invalid start index: " + index);
        }
        if (numberToInsert <= 0) {
            throw new IllegalArgumentException("invalid count:" + numberToInsert);
        }
        for (int i = 0; i < numberToInsert; i++) {
            // Each insert goes one place further along, so the copies sit next to each other and
            // the elements that were at index and after move right by numberToInsert.
            list.add(index + i, item);
        }
        return list;
    }

    /**
     * Cuts the list into consecutive chunks of size elements, the last one possibly shorter: a
     * list of 7 with size 3 gives index ranges [0,3), [3,6) and [6,7). Each chunk is a subList
     * view backed by the input, and an empty list gives no chunks.
     */
    public static <T> ArrayList<List<? extends T>> split(List<? extends T> list, int size) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<List<? extends T>> out = new ArrayList<List<? extends T>>();
        for (int index = 0; index < list.size(); index += size) {
            out.add(list.subList(index, Math.min(index + size, list.size())));
        }
        return out;
    }

    /**
     * Rebuilds items in the order given by orderedItems. Each entry of orderedItems is repeated as
     * many times as it occurs in items. Elements missing from orderedItems are dropped, and a
     * value listed twice in orderedItems is emitted twice over. For example items [b, a, b, c]
     * with order [a, b] give [a, b, b].
     */
    public static <T> ArrayList<T> orderByAppearance(List<? extends T> items, List<? extends T> orderedItems) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (orderedItems == null) {
            throw new IllegalArgumentException("ordered items cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (T item : orderedItems) {
            // count scans all of items for each ordered entry, so the cost grows with the product
            // of the two sizes.
            int count = count(item, items);
            for (int i = 0; i < count; i++) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Array form of the reordering; the same counting rule applies.
     */
    public static <T> T[] orderByAppearance(T[] items, T[] orderedItems) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (orderedItems == null) {
            throw new IllegalArgumentException("ordered items cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (T item : orderedItems) {
            int count = count(item, items);
            for (int i = 0; i < count; i++) {
                out.add(item);
            }
        }
        // The result's component type comes from orderedItems, since every emitted element is
        // taken from that array.
        return out.toArray((T[]) Array.newInstance(orderedItems.getClass().getComponentType(), 0));
    }

    /**
     * Copies the half-open range start to end into a new array of type c. For example start 1 and
     * end 3 give 2 elements, and start equal to end gives an empty array.
     */
    public static <T> T[] subList(T[] list, int start, int end, Class<T> c) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        // Bounds must satisfy 0 <= start <= end <= length; anything else throws
        // IllegalArgumentException before anything is allocated.
        if (start < 0 || start > list.length || start > end || end > list.length) {
            throw new IllegalArgumentException("invalid selection, start: " 
                + start + ", end: " + end + ", length: " + list.length);
        }
        int newLength = end-start;
        T[] out = (T[])Array.newInstance(c, newLength);
        System.arraycopy(list, start, out, 0, newLength);
        return out;
    }

    @Deprecated
    public static <T> ArrayList<T> subList(List<? extends T> list, int start, int end) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (start < 0 || start > list.size() || start > end || end > list.size()) {
            throw new IllegalArgumentException("invalid selection, start: " + start + ", end: " + end + ", length: " + list.size());
        }
        ArrayList<T> out = new ArrayList<T>(end-start);
        for (int i = start; i < end; i++) {
            out.add(list.get(i));
        }
        return out;
    }
    
    /**
     * A LinkedHashSet drops repeats and keeps the first-seen order: [a, b, a, c] gives [a, b, c].
     * Equality is decided by the elements' equals and hashCode. The input is not modified.
     */
    public static <T> ArrayList<T> removeDuplicates(Collection<? extends T> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        Set<? extends T> set = new LinkedHashSet<T>(items);
        ArrayList<T> out = new ArrayList<T>(set);
        return out;
    }
    
    /**
     * Keeps the first occurrence of each value.
     */
    public static void removeDuplicatesInPlace(Collection<?> items) {
        removeDuplicatesInPlace(items, true);
    }
    
    /**
     * The flag chooses which copy survives: true keeps the first occurrence and false keeps the
     * last. Both variants remove through the collection's iterator, so the collection must support
     * Iterator.remove.
     */
    public static void removeDuplicatesInPlace(Collection<?> items, boolean keepFirstUniqueFoundSeq) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        if (keepFirstUniqueFoundSeq) {
            removeDuplicatesInPlaceKeepFirstUnique(items);            
        }
        else {
            removeDuplicatesInPlaceKeepLastUnique(items);            
        }
    }
    
    /**
     * One pass keeps a record of values already seen and removes any later repeat: [a, b, a, c, b]
     * becomes [a, b, c].
     */
    private static void removeDuplicatesInPlaceKeepFirstUnique(Collection<?> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        Set<Object> noDup = new LinkedHashSet<Object>();
        Iterator<?> itr = items.iterator();
        while (itr.hasNext()) {
            Object item = itr.next();
            if (noDup.contains(item)) {
                itr.remove();
            }
            // Adding a value that is already in the set leaves the set unchanged, so this runs for
            // every item without a separate branch.
            noDup.add(item);
        }
    }
    
    /**
     * Two passes. The first counts each value and the second removes an occurrence while more
     * copies of it lie ahead, so only the last copy of each value stays. Relative order among kept
     * items follows their last positions.
     */
    private static void removeDuplicatesInPlaceKeepLastUnique(Collection<?> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        // For [a, b, a, c, b] this map ends as a = 2, b = 2, c = 1.
        Map<Object, Integer> counts = new HashMap<Object, Integer>();
        for (Object item : items) {
            int existingCount = 0;
            if (counts.containsKey(item)) {
                existingCount = counts.get(item);
            }
            counts.put(item, existingCount + 1);
        }
        Iterator<?> itr = items.iterator();
        while (itr.hasNext()) {
            Object item = itr.next();
            // The count is how many copies of this value are at or after the current position.
            // Continuing the example: the first a has 2 and is removed, the first b has 2 and is
            // removed, then a, c and b each have 1 and stay, giving [a, c, b].
            int count = counts.get(item);
            if (count > 1) {
                itr.remove();
            }
            // Decrementing after each visit, whether the item was removed or kept, keeps the count
            // equal to the copies still ahead.
            count--;
            counts.put(item, count);
        }
    }

    /**
     * Returns a new list of the elements for which the callback answers true, in array order; the
     * input is unchanged.
     */
    public static <T> ArrayList<T> filter(T[] items, FilterFunction<T> filter) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (T item : items) {
            if (filter.filter(item)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Same as the array form, following the collection's iteration order.
     */
    public static <T> ArrayList<T> filter(Collection<? extends T> items, FilterFunction<T> filter) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (T item : items) {
            if (filter.filter(item)) {
                out.add(item);
            }
        }
        return out;
    }
    
    /**
     * Works the opposite way round to the copying filters: elements that the callback rejects are
     * removed from the caller's collection through its iterator, and accepted ones stay. The
     * collection must support Iterator.remove.
     */
    public static <T> void filterInPlace(Collection<? extends T> items, FilterFunction<T> filter) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        Iterator<? extends T> itr = items.iterator();
        while(itr.hasNext()) {
            if (filter.filter(itr.next())) continue;
            itr.remove();
        }
    }

    /**
     * Collects the accepted elements in a list first, because the result length is unknown until
     * the scan ends, then converts that list to an array of c.
     */
    public static <T> T[] filterArray(T[] items, FilterFunction<T> filter, Class<T> c) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        List<T> out = new ArrayList<T>();
        for (T item : items) {
            if (filter.filter(item)) {
                out.add(item);
            }
        }
        return JSAArrayUtil.toArray(out, c);
    }

    /**
     * Combines map and filter: each element is passed through the callback and only non-null
     * results are kept. For example mapping "1", "x", "3" with a parser that returns null on
     * failure gives [1, 3].
     */
    public static <S, T> ArrayList<T> filter(S[] items, MapFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (S item : items) {
            T newItem = map.map(item);
            if (newItem == null) continue;
            out.add(newItem);
        }
        return out;
    }
    
    /**
     * Collection form of map-and-drop-null, in iteration order.
     */
    public static <S, T> ArrayList<T> filter(Collection<? extends S> items, MapFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (S item : items) {
           T newItem = map.map(item);
            if (newItem == null) continue;
            out.add(newItem);
        }
        return out;
    }

    /**
     * Unlike the map-based filter, null results are kept, so the output always has one entry per
     * input element.
     */
    public static <S, T> ArrayList<T> map(S[] items, MapFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (S item : items) {
            out.add(map.map(item));
        }
        return out;
    }

    /**
     * One output per element in iteration order, nulls included.
     */
    public static <S, T> ArrayList<T> map(Collection<? extends S> items, MapFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (S item : items) {
            out.add(map.map(item));
        }
        return out;
    }
    
    /**
     * The array is created at the input length and filled position by position. Results that are
     * not instances of c make the store throw ArrayStoreException.
     */
    public static <S, T> T[] mapToArray(S[] items, MapFunction<S, T> map, Class<T> c) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] out = (T[])Array.newInstance(c, items.length);
        for (int i = 0; i < items.length; i++) {
            out[i] = map.map(items[i]);
        }
        return out;
    }

    /**
     * The array is sized from size() before iterating, so the collection must not change during
     * the call.
     */
    public static <S, T> T[] mapToArray(Collection<? extends S> items, MapFunction<S, T> map, Class<T> c) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] out = (T[])Array.newInstance(c, items.size());
        int index = 0;
        for (S item : items) {
            out[index++] = map.map(item);
        }
        return out;
    }
    
    /**
     * Each Integer returned by the callback is unboxed into the result, so a null result throws
     * NullPointerException.
     */
    public static <S> int[] mapPrimitiveInt(S[] items, MapFunction<S, Integer> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        int[] out = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = map.map(items[i]);
        }
        return out;
    }
    
    /**
     * Sized from size() first and filled in iteration order; a null result from the callback
     * throws NullPointerException.
     */
    public static <S> int[] mapPrimitiveInt(Collection<? extends S> items, MapFunction<S, Integer> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        int[] out = new int[items.size()];
        int index = 0;
        for (S item : items) {
            out[index++] = map.map(item);
        }
        return out;
    }   
    
    /**
     * Each Long result is unboxed, so a null result throws NullPointerException.
     */
    public static <S> long[] mapPrimitiveLong(S[] items, MapFunction<S, Long> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        long[] out = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = map.map(items[i]);
        }
        return out;
    }
    
    /**
     * Sized from size() first and filled in iteration order; a null result throws
     * NullPointerException.
     */
    public static <S> long[] mapPrimitiveLong(Collection<? extends S> items, MapFunction<S, Long> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        long[] out = new long[items.size()];
        int index = 0;
        for (S item : items) {
            out[index++] = map.map(item);
        }
        return out;
    }   
    
    /**
     * Each Boolean result is unboxed, so a null result throws NullPointerException.
     */
    public static <S> boolean[] mapPrimitiveBoolean(S[] items, MapFunction<S, Boolean> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        boolean[] out = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = map.map(items[i]);
        }
        return out;
    }
    
    /**
     * Sized from size() first and filled in iteration order; a null result throws
     * NullPointerException.
     */
    public static <S> boolean[] mapPrimitiveBoolean(Collection<? extends S> items, MapFunction<S, Boolean> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        boolean[] out = new boolean[items.size()];
        int index = 0;
        for (S item : items) {
            out[index++] = map.map(item);
        }
        return out;
    }   
    
    /**
     * The callback receives each element together with its array position, starting at 0.
     */
    public static <S, T> ArrayList<T> map(S[] items, MapIndexedFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        for (int i = 0; i < items.length; i++) {
            out.add(map.map(items[i], i));
        }
        return out;
    }

    /**
     * To hand out positions, a non-List collection is first copied into an ArrayList, so the index
     * is the element's place in iteration order. A List is read directly with get, which may be
     * slow for lists without fast random access.
     */
    public static <S, T> ArrayList<T> map(Collection<? extends S> items, MapIndexedFunction<S, T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>();
        List<S> indexable;
        if (items instanceof List) {
            indexable = (List<S>)items;
        }
        else {
            indexable = new ArrayList<S>(items);
        }
        for (int i = 0; i < indexable.size(); i++) {
            out.add(map.map(indexable.get(i), i));
        }
        return out;
    }

    /**
     * Returns the first element the callback accepts, or null when none does. A null result can
     * therefore also mean that a null element matched.
     */
    public static <T> T find(T[] items, FindFunction<T> find) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (find == null) {
            throw new IllegalArgumentException("find cannot be null");
        }
        for (T item : items) {
            if (find.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * First accepted element in iteration order, or null.
     */
    public static <T> T find(Collection<? extends T> items, FindFunction<T> find) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (find == null) {
            throw new IllegalArgumentException("find cannot be null");
        }
        for (T item : items) {
            if (find.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the position of the first element the callback accepts, or -1; the callback decides
     * what counts as a match.
     */
    public static <T> int indexOf(T[] items, IndexOfFunction<T> indexFunction) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (indexFunction == null) {
            throw new IllegalArgumentException("index function cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (indexFunction.matches(items[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions are counted in iteration order; a non-List collection is copied into an ArrayList
     * so the same indexed loop works.
     */
    public static <T> int indexOf(Collection<? extends T> items, IndexOfFunction<T> indexFunction) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (indexFunction == null) {
            throw new IllegalArgumentException("index function cannot be null");
        }
        List<T> indexable;
        if (items instanceof List) {
            indexable = (List<T>)items;
        }
        else {
            indexable = new ArrayList<T>(items);
        }
        for (int i = 0; i < indexable.size(); i++) {
            if (indexFunction.matches(indexable.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calls the callback once for each index from 0 to size - 1 and collects the results in order;
     * size 0 gives an empty list.
     */
    public static <T> ArrayList<T> generate(int size, GenerationFunction<T> gen) {
        if (size < 0) {
            throw new NegativeArraySizeException(Integer.toString(size));
        }
        if (gen == null) {
            throw new IllegalArgumentException("generation cannot be null");
        }
        ArrayList<T> out = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            out.add(gen.generate(i));
        }
        return out;
    }

    /**
     * Accepts null and treats it as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Accepts null and treats it as empty.
     */
    public static boolean isEmpty(Object[] objects) {
        return objects == null || objects.length == 0;
    }

    /**
     * Walks both lists together up to the shorter length and stops at the first index where the
     * elements differ by equals. [1, 2, 3] and [1, 2, 4] give [1, 2]. The result is a subList view
     * of a, so it shares storage with a.
     */
    public static <T> List<? extends T> getLongestCommonPrefix(List<? extends T> a, List<? extends T> b) {
        int minLength = Math.min(a.size(), b.size());
        for (int i = 0; i < minLength; i++) {
            boolean different = false;
            if (!a.get(i).equals(b.get(i))) {
                different = true;
            }
            if (different) {
                return a.subList(0, i);
            }
        }
        // Reached when no difference was found, so the whole shorter length is common and the
        // result covers all of a up to that length.
        return a.subList(0, minLength);
    }
    
    /**
     * Per-element conversion callback used by join, map, mapToArray, the mapPrimitive methods and
     * the map-and-drop-null filter.
     */
    public static interface MapFunction<S, T> {
        public T map(S object);
    }
    
    /**
     * Conversion callback that also receives the element's zero-based position.
     */
    public static interface MapIndexedFunction<S, T> {
        public T map(S object, int index);
    }
      
    /**
     * Predicate for filter, filterArray and filterInPlace; true keeps the element.
     */
    public static interface FilterFunction<T> {
        public boolean filter(T item);
    }
    
    /**
     * Predicate for find; the first element that matches is returned.
     */
    public static interface FindFunction<T> {
        public boolean matches(T item);
    }
    
    /**
     * Predicate for the callback form of indexOf; the position of the first match is returned.
     */
    public static interface IndexOfFunction<T> {
        public boolean matches(T item);
    }

    /**
     * Produces the element for a given index when generate builds a list.
     */
    public static interface GenerationFunction<T> {
        public T generate(int index);
    }

}
