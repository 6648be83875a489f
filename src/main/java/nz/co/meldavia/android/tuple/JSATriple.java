/*
 * Adds a third value to the pair and folds it into equality, hash and text, so two triples match
 * only when all three values do.
 */
package nz.co.meldavia.android.tuple;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * An immutable triple of values.
 */
public class JSATriple<A, B, C> extends JSATuple<A, B> {

    private static final long serialVersionUID = 1L;

    protected final C mC;

    public JSATriple(A a, B b, C c) {
        super(a, b);
        mC = c;
    }

    public C getC() {
        return mC;
    }

    @Override
    public boolean equals(Object other) {
        // super.equals already requires other to be of exactly this class, so the cast cannot
        // fail.
        return super.equals(other) && JSAObjectUtil.equals(mC, ((JSATriple<?, ?, ?>) other).mC);
    }

    @Override
    public int hashCode() {
        // Extends the pair's hash the same way: with a pair hash of 10 and a third hash of 3, the
        // result is 31 * 10 + 3 = 313.
        return 31 * super.hashCode() + JSAHashUtil.safeHashCode(mC);
    }

    @Override
    public String toString() {
        return "(" + mA + ", " + mB + ", " + mC + ")";
    }
}
