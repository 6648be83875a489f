package uk.co.braratra.android.library.service.playerservice;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A countdown timer that calls back on an {@link OnTimerListener} when the
 * countdown expires and when it is reset.
 *
 */
public class SDICountdownTimer {

    // MEMBERS /////////////////////////////////////////////////////////////////////////////////////

    /** listener */
    private OnTimerListener mTimerListener;
    /** true if should keep alive forever (ignore timer) */
    private boolean mKeepAliveForever;
    /** until when should stay alive */
    private long mKeepAliveUntilUptimeMillis;
    /** alive state */
    private boolean mAlive;
    /** so the timers can be removed */
    private final Handler mHandler;
    /** used when shutting down */
    private final ShutdownRunnable mShutdownRunnable;

    // INTERFACES //////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener being notified of start up and shut down.
     *
     */
    public interface OnTimerListener {

        /** called to start up the service */
        void onStartup();
        /** called to shut down the service */
        void onShutdown();

    }

    // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new timer.
     *
     * @param keepAlive         length for the timer to start consist time
     * @param timerListener     listener to notify when timers expire or are reset
     */
    public SDICountdownTimer(long keepAlive, OnTimerListener timerListener) {
        // The handler is bound to the calling thread's looper, so this constructor must run on a
        // thread that has one, and the shutdown callback runs on that thread.
        this(new Handler(), keepAlive, timerListener);
    }

    /**
     * Constructs a new timer using the specified handler.
     *
     * @param handler           handler to host runnables
     * @param keepAlive         length for the timer to start consist time
     * @param timerListener     listener to notify when timers expire or are reset
     */
    public SDICountdownTimer(Handler handler, long keepAlive, OnTimerListener timerListener) {
        mHandler = handler;
        mTimerListener = timerListener;
        mShutdownRunnable = new ShutdownRunnable();

        // Starting the first countdown here fires onStartup immediately if a listener was given,
        // before the constructor returns.
        keepAliveFor(keepAlive);
    }

    // PUBLIC //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets a new timer listener.
     *
     * @param timerListener     new timer listener
     */
    public void setTimerListener(OnTimerListener timerListener) {
        // Swapping the listener does not replay onStartup, and a null listener stops both
        // callbacks. With a null listener the timer also never leaves the alive state.
        mTimerListener = timerListener;
    }

    /**
     * Keep alive forever. Only when {@link #cancelKeepAliveForever(long)} is called
     * will the alive stop.
     */
    public synchronized void keepAliveForever() {
        mKeepAliveForever = true;
        // Any pending shutdown is removed, so an expiry already scheduled will not fire while
        // keeping alive forever.
        updateTimerRunnables();
    }

    /**
     * Stops keeping alive forever and keeps alive for the specified number of milliseconds.
     *
     * @param keepAlive         milliseconds
     */
    public synchronized void cancelKeepAliveForever(long keepAlive) {
        mKeepAliveForever = false;
        // The deadline only moves later unless overwritten, so a longer earlier deadline still
        // holds after cancelling forever mode.
        keepAliveFor(keepAlive);
    }

    /**
     * Checks whether or not the timer is configured to keep alive forever.
     *
     * @return true if keeping alive forever
     */
    public boolean isKeepAliveForever() {
        return mKeepAliveForever;
    }

    /**
     * Keep alive for a specified number of milliseconds. Using this a countdown can be restarted after the
     * shutdown has been fired.
     *
     * @param millis            milliseconds
     */
    public synchronized void keepAliveFor(long millis) {
        keepAliveFor(millis, false);
    }

    /**
     * Keep alive for a specified number of milliseconds. Using this a countdown can be restarted after the shutdown
     * has been fired.
     *
     * @param millis        milliseconds
     * @param overwrite     true if keep alive time should be overwritten
     */
    public synchronized void keepAliveFor(long millis, boolean overwrite) {

        // Zero is accepted and schedules a shutdown just after the current uptime.
        if (millis < 0) {
            throw new IllegalArgumentException("keep alive value must be positive: " + millis);
        }

        // Uptime is used because Handler.postAtTime works on the same clock. A very large millis
        // value can overflow to a negative deadline.
        long keepAliveUntilUptimeMillis = SystemClock.uptimeMillis() + millis;
        keepAliveUntil(keepAliveUntilUptimeMillis, overwrite);
    }

    /**
     * Keep alive until the uptime millis value specified.
     *
     * @param uptimeMillis          uptime millis
     */
    public synchronized void keepAliveUntil(long uptimeMillis) {

        keepAliveUntil(uptimeMillis, false);
    }

    /**
     * Keep alive until the specified uptime millis.
     *
     * @param uptimeMillis          uptime millis
     * @param overwrite             true if overwriting
     */
    public synchronized void keepAliveUntil(long uptimeMillis, boolean overwrite) {

        // validate if limit should not be overwritten
        if (!overwrite) {
            // Without overwrite the deadline can only be extended, never shortened. For example,
            // with the deadline at 5000 and a request for 3000, the deadline stays at 5000.
            mKeepAliveUntilUptimeMillis = Math.max(mKeepAliveUntilUptimeMillis, uptimeMillis);

        // otherwise just set
        } else {
            // Overwrite allows shortening, or moving the deadline into the past so the shutdown
            // fires on the next handler pass.
            mKeepAliveUntilUptimeMillis = uptimeMillis;
        }

        // set up keep alive until
        updateTimerRunnables();
    }

    /**
     * Returns the uptime milliseconds until this keep alive.
     *
     * @return uptime millis
     */
    public long getKeepAliveUntilUptimeMillis() {
        return mKeepAliveUntilUptimeMillis;
    }

    // PRIVATE /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Updates all runnables in the queue.
     */
    private synchronized void updateTimerRunnables() {
        // At most one shutdown is queued at a time; each update replaces the previous one.
        mHandler.removeCallbacks(mShutdownRunnable);

        // start up if necessary
        if (!mAlive && mTimerListener != null) {
            // onStartup runs only on a transition from not alive, so repeated keep-alive calls do
            // not restart the service.
            mTimerListener.onStartup();
        }

        mAlive = true;

        // will be kept alive forever - no need to update runnables
        if (mKeepAliveForever) {
            return;
        }

        // Posting one millisecond past the deadline lets the uptime >= deadline check in the
        // runnable pass when it runs on time.
        mHandler.postAtTime(mShutdownRunnable, mKeepAliveUntilUptimeMillis + 1);
    }

    /**
     * Called when the shutdown timer fires.
     *
     */
    private final class ShutdownRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (SDICountdownTimer.this) {
                long uptimeMillis = SystemClock.uptimeMillis();

                // only shut down if timer has been validated
                if (uptimeMillis >= mKeepAliveUntilUptimeMillis) {

                    if (mTimerListener != null) {
                        mTimerListener.onShutdown();
                        // The alive state is cleared only when a listener received onShutdown, so
                        // the next keep-alive call can fire onStartup again.
                        mAlive = false;
                    }
                }
            }
        }

    }

}
