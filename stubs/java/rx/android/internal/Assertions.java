/*
 * Stand-in for rx.android.internal.Assertions of rxandroid 0.24 (the build takes rxandroid 1.2.1, which no
 * longer has it): the UI-thread check the vendored rx.android.app classes call.
 */
package rx.android.internal;

import android.os.Looper;

public final class Assertions {

    private Assertions() {
    }

    public static void assertUiThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Observers must subscribe from the main UI thread, but was " + Thread.currentThread());
        }
    }
}
