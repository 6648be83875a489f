/*
 * Dagger binding for SDIFailoverStreamableUtil, registered under its class name and members key as
 * a non-singleton; get builds each instance with the no-argument constructor and injects no
 * instance fields.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import dagger.internal.Binding;

public final class SDIFailoverStreamableUtil$$InjectAdapter extends Binding<SDIFailoverStreamableUtil> {



    public SDIFailoverStreamableUtil$$InjectAdapter() {
        super("uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil", "members/uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil", false, SDIFailoverStreamableUtil.class);
    }

    @Override
    public SDIFailoverStreamableUtil get() {
        SDIFailoverStreamableUtil result = new SDIFailoverStreamableUtil();
        return result;
    }

}
