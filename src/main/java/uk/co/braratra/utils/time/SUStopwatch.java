/*
 * Uses System.nanoTime, which is not tied to wall-clock time, and truncates the elapsed
 * nanoseconds to whole milliseconds.
 */
package uk.co.braratra.utils.time;

/**
 * Measures the time passed since it was created.
 */
public class SUStopwatch {

    private final long mStartNanos = System.nanoTime();

    /**
     * @return the milliseconds since this stopwatch was created.
     */
    public long getRelativeTimeMillis() {
        return (System.nanoTime() - mStartNanos) / 1000000L;
    }

}
