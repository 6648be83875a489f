/*
 * Offers three constructors that pass the context, the text and, optionally, duration, gravity and
 * x/y offsets unchanged to InnerShowToastRunnable; this class adds no state or behavior of its
 * own.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;

/**
 * A runnable that shows a toast, to be posted to the UI thread from any thread. Subclasses may change the toast
 * in {@link #build()}.
 */
public class JSAShowToastRunnable
        extends InnerShowToastRunnable {

    public JSAShowToastRunnable(Context context,
                                CharSequence text) {
        // Passes only the context and text; any duration or position the toast then uses is
        // decided by InnerShowToastRunnable.
        super(context, text);
    }

    public JSAShowToastRunnable(Context context,
                                CharSequence text,
                                int duration) {
        super(context, text, duration);
    }

    public JSAShowToastRunnable(Context context,
                                CharSequence text,
                                int duration,
                                int gravity,
                                int xOffset,
                                int yOffset) {
        super(context, text, duration, gravity, xOffset, yOffset);
    }
}
