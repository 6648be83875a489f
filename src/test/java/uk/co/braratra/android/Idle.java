/*
 * Polls a condition while idling Robolectric's main looper, so callbacks that background threads
 * post get delivered between checks.
 */
package uk.co.braratra.android;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's background work (jobs, stand-in requests) finishes. */
public final class Idle {

    private Idle() {
    }

    /** Idles the main looper until the condition holds, for at most timeoutMillis; returns the last answer. */
    public static boolean until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The condition is always checked at least once, even with a zero timeout, and later
        // checks come about 50 ms apart, each after an idle.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
