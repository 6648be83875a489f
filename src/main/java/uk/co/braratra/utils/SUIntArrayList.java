/*
 * Keeps ints in an array plus a live count, mSize. All inserts go through addAll, which grows the
 * array and shifts values. Every index check uses mSize, not the array length.
 */
package uk.co.braratra.utils;

import java.util.Arrays;
import java.util.Random;

/**
 * A growable list of primitive ints.
 * <p/>
 * A list built from an array uses that array as its storage until it has to grow, so sorting or
 * shuffling such a list changes the given array.
 */
public class SUIntArrayList {

    private static final Random sRandom = new Random();

    private int[] mValues;
    private int mSize;

    /**
     * An empty list with room for capacity values.
     */
    public SUIntArrayList(final int capacity) {
        // Capacity only sizes the array; the size stays zero, and even a capacity of zero grows on
        // the first add.
        mValues = new int[capacity];
    }

    /**
     * A list over the given values.
     */
    public SUIntArrayList(final int[] values) {
        mValues = values;
        mSize = values.length;
    }

    public int size() {
        return mSize;
    }

    public int get(final int index) {
        checkIndex(index, mSize);
        return mValues[index];
    }

    public void set(final int index, final int value) {
        checkIndex(index, mSize);
        mValues[index] = value;
    }

    public void add(final int value) {
        add(mSize, value);
    }

    public void add(final int index, final int value) {
        addAll(new int[] { value }, index);
    }

    /**
     * Inserts values at index, moving the values at and after index up.
     */
    public void addAll(final int[] values, final int index) {
        // The limit is mSize + 1 because inserting at index mSize appends.
        checkIndex(index, mSize + 1);
        if (mSize + values.length > mValues.length) {
            // Grows to double or to exactly what is needed, whichever is larger. With 4 full
            // slots, adding 1 value gives max(5, 8) = 8, and adding 10 values gives max(14, 8) =
            // 14.
            mValues = Arrays.copyOf(mValues, Math.max(mSize + values.length, mValues.length * 2));
        }
        // The tail is moved up before the new values are copied into the gap; arraycopy copes with
        // the overlap.
        System.arraycopy(mValues, index, mValues, index + values.length, mSize - index);
        System.arraycopy(values, 0, mValues, index, values.length);
        mSize += values.length;
    }

    /**
     * Removes the value at index, moving the values after it down.
     *
     * @return the removed value.
     */
    public int remove(final int index) {
        checkIndex(index, mSize);
        final int value = mValues[index];
        // The last live slot keeps a stale copy after the shift; it falls past mSize and is never
        // read.
        System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
        mSize--;
        return value;
    }

    /**
     * @return the index of the first occurrence of value, or -1.
     */
    public int indexOf(final int value) {
        for (int i = 0; i < mSize; i++) {
            if (mValues[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void sort() {
        Arrays.sort(mValues, 0, mSize);
    }

    public void shuffle() {
        shuffleRange(0, mSize);
    }

    /**
     * Shuffles the values from fromIndex (inclusive) to toIndex (exclusive).
     */
    public void shuffleRange(final int fromIndex, final int toIndex) {
        // Together these require 0 <= fromIndex <= toIndex <= mSize; an empty range leaves the
        // list unchanged.
        checkIndex(fromIndex, toIndex + 1);
        checkIndex(toIndex, mSize + 1);
        for (int i = toIndex - 1; i > fromIndex; i--) {
            // j is drawn from fromIndex to i inclusive, the Fisher-Yates step, so each order of
            // the range is equally likely.
            final int j = fromIndex + sRandom.nextInt(i - fromIndex + 1);
            final int value = mValues[i];
            mValues[i] = mValues[j];
            mValues[j] = value;
        }
    }

    /**
     * @return a copy of the values.
     */
    public int[] toArray() {
        return Arrays.copyOf(mValues, mSize);
    }

    private static void checkIndex(final int index, final int limit) {
        if (index < 0 || index >= limit) {
            throw new IndexOutOfBoundsException("index: " + index + ", limit: " + limit);
        }
    }

}
