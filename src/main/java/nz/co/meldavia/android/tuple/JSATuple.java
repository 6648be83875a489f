/*
 * Holds two values fixed at construction and defines value equality over them, requiring both
 * objects to have the same runtime class so that a pair never equals a triple.
 */
package nz.co.meldavia.android.tuple;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * An immutable pair of values. Serializable as long as its values are.
 */
public class JSATuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final A mA;
    protected final B mB;

    public JSATuple(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }

    @Override
    public boolean equals(Object other) {
        // The exact class check keeps equals symmetric across subclasses: a pair and a triple with
        // the same first two values are unequal in both directions.
        if (!(other instanceof JSATuple) || other.getClass() != getClass()) {
            return false;
        }
        final JSATuple<?, ?> tuple = (JSATuple<?, ?>) other;
        return JSAObjectUtil.equals(mA, tuple.mA) && JSAObjectUtil.equals(mB, tuple.mB);
    }

    @Override
    public int hashCode() {
        // With safe hashes of 2 and 5 the result is 31 * 2 + 5 = 67, so (a, b) and (b, a) usually
        // hash differently.
        return 31 * JSAHashUtil.safeHashCode(mA) + JSAHashUtil.safeHashCode(mB);
    }

    @Override
    public String toString() {
        return "(" + mA + ", " + mB + ")";
    }
}
