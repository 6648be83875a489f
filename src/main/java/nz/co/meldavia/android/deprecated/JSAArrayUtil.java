package nz.co.meldavia.android.deprecated;

import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAFilterUtil;

@SuppressWarnings("unused")
@Deprecated
public class JSAArrayUtil {
    /**
     * A simple method to find the minimum value in a collection of numbers. Null values in the collection are
     * filtered out of the process.
     *
     * @param numbers a list of numbers from which to find the minimum value. IllegalArgumentException is thrown
     *                if this value is null or of length 0 (after filtering null values)
     *
     * @return the lowest value in the collection.
     */
    @Deprecated
    public static <T extends Number> Number min(List<? extends T> numbers) {

        if (numbers == null) throw new IllegalArgumentException("numbers cannot be null");

        numbers = nz.co.meldavia.android.util.JSAArrayUtil.filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        if (numbers.size() == 0) throw new IllegalArgumentException("numbers cannot have zero length");

        // Null entries were removed above, so the first element is a valid starting value.
        Number min = numbers.get(0);

        for (int i = 1; i < numbers.size(); i++) {

            // Written as "not >=" so a NaN candidate replaces the current minimum; a NaN later in
            // the list is then only replaced if a following value also fails the comparison. For
            // [3, 1, 2] the result is 1, returned as the original Integer.
            if (!(numbers.get(i).doubleValue() >= min.doubleValue())) {
                min = numbers.get(i);
            }
        }

        return min;
    }

    /**
     * A simple method to find the maximum value in a collection of numbers. Null values in the collection are
     * filtered out of the process.
     *
     * @param numbers a list of numbers from which to find the maximum value. IllegalArgumentException is thrown
     *                if this value is null or is of length 0 (after filtering null values)
     *
     * @return the highest value in the collection.
     */
    @Deprecated
    public static <T extends Number> Number max(List<T> numbers) {

        if (numbers == null) throw new IllegalArgumentException("numbers cannot be null");

        numbers = nz.co.meldavia.android.util.JSAArrayUtil.filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        if (numbers.size() == 0) throw new IllegalArgumentException("numbers cannot have zero length");

        Number max = numbers.get(0);

        for (int i = 1; i < numbers.size(); i++) {

            // Mirrors min: "not <=" lets NaN replace the current maximum. The original element
            // type is returned, not a double.
            if (!(numbers.get(i).doubleValue() <= max.doubleValue())) {
                max = numbers.get(i);
            }
        }

        return max;
    }

    /**
     * A simple method to return the sum total of all the elements in a collection of numbers. Null values in the
     * collection are ignored.
     *
     * @param numbers a list of numbers from which to sum the elements. IllegalArgumentException is thrown if
     *                this value is null.
     *
     * @return the sum of all the values in the collection.
     */
    @Deprecated
    public static <T extends Number> Number sum(Collection<? extends T> numbers) {

        if (numbers == null) throw new IllegalArgumentException("numbers cannot be null");

        Collection nonNullNumbers = nz.co.meldavia.android.util.JSAArrayUtil.filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        // Returns Integer 0 for an empty or all-null collection, while any other input returns a
        // Double, e.g. [1, 2, null] gives 3.0.
        if (nonNullNumbers.size() == 0) return 0;

        double sum = 0;

        for (Object d : nonNullNumbers) {
            // Summing as double may lose precision for long values above 2^53.
            sum += ((Number)d).doubleValue();
        }

        return sum;
    }

    /**
     * An extension on {@link #sum(Collection)} that first applies a mapping function from <S, T> on a collection and
     * then returns the final sum.
     *
     * @param values a collection of values to map
     * @param mapFunction the function to use to map all values in the <code>values</code> collection
     * @return the sum of all the values in the mapped collection.
     */
    @Deprecated
    public static <S> Number sum(Collection<? extends S> values, nz.co.meldavia.android.util.JSAArrayUtil.MapFunction<S, ? extends Number> mapFunction) {

        // Mapped values that come out null are ignored by the inner sum.
        return sum(nz.co.meldavia.android.util.JSAArrayUtil.map(values, mapFunction));
    }
}
