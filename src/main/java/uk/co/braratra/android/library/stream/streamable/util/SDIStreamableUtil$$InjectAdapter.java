/*
 * Dagger binding that supplies SDIStreamableUtil by calling its no-argument constructor; it does
 * no member injection of its own.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import dagger.internal.Binding;

/**
 * {@link Binding} for {@link SDIStreamableUtil}.
 */
public final class SDIStreamableUtil$$InjectAdapter extends Binding<SDIStreamableUtil>
{

    public SDIStreamableUtil$$InjectAdapter() {
        // The arguments are the provider key, the members key, false for not a singleton, and the
        // class the binding serves.
        super("uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil", "members/uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil", false, SDIStreamableUtil.class);
    }

    @Override public SDIStreamableUtil get() {
        SDIStreamableUtil result = new SDIStreamableUtil();
        return result;
    }

}
