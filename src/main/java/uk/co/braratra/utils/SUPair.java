/*
 * Holds two values in public final fields, set once by the constructor.
 */
package uk.co.braratra.utils;

/**
 * An immutable pair of values.
 */
public class SUPair<F, S> {

    public final F first;
    public final S second;

    public SUPair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

}
