package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A simple ticker that ticks at a regular interval.
 * <p>
 * To use this class, you will need to extend this class and implement the
 * {@link #tick()} method.
 * <p>
 * The following ticker will tick 1000 times at a regular interval of 1 second/
 * <pre>
 *     JSATickerRunnable ticker = new JSATickerRunnable(1000, false, 1000) {
 *        {@literal @}Override
 *        public void tick() {
 *           // Do something
 *        }
 *     };
 *     
 *     ticker.start();
 * </pre>
 */
public abstract class JSATickerRunnable
        implements Runnable {

    //////////////////////////////////////////////////////////
    // Private fields
    //////////////////////////////////////////////////////////

    protected final Handler mHandler;
    /**
     * Set only by start and cleared only by stop; run ignores callbacks that are still queued
     * after stop.
     */
    protected boolean mRunning;
    protected long mTickIntervalMillis;
    /**
     * Counts ticks since the last start; stop resets it to 0, so a restart begins counting again.
     */
    protected int mTickCount;
    /**
     * -1 means no limit; the constructor rejects values below -1. A value of 0 makes start stop at
     * once without ticking.
     */
    protected int mMaxTickCount;
    protected boolean mTickOnStart;

    //////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////

    /**
     * Instantiates a new base ticker.
     * 
     * @param interval the interval
     */
    public JSATickerRunnable(long interval) {
        this(interval, false);
    }

    /**
     * Instantiates a new base ticker.
     * 
     * @param interval the interval
     * @param tickOnStart the tick on start
     */
    public JSATickerRunnable(long interval,
                             boolean tickOnStart) {
        // A Handler made with no arguments binds to the Looper of the constructing thread, so
        // these constructors need a thread that has a Looper.
        this(new Handler(), interval, tickOnStart);
    }

    /**
     * Instantiates a new base ticker.
     * 
     * @param interval the interval
     * @param tickOnStart the tick on start
     * @param maxTickCount the max tick count
     */
    public JSATickerRunnable(long interval,
                             boolean tickOnStart,
                             int maxTickCount) {
        this(new Handler(), interval, tickOnStart, maxTickCount);
    }

    /**
     * Instantiates a new base ticker.
     * 
     * @param handler the handler
     * @param interval the interval
     */
    public JSATickerRunnable(Handler handler,
                             long interval) {
        this(handler, interval, false);
    }

    /**
     * Instantiates a new base ticker.
     * 
     * @param handler the handler
     * @param interval the interval
     * @param tickOnStart the tick on start
     */
    public JSATickerRunnable(Handler handler,
                             long interval,
                             boolean tickOnStart) {
        this(handler, interval, tickOnStart, -1);
    }

    /**
     * Instantiates a new base ticker.
     * 
     * @param handler the handler
     * @param interval the interval
     * @param tickOnStart the tick on start
     * @param maxTickCount the max tick count
     */
    public JSATickerRunnable(Handler handler,
                             long interval,
                             boolean tickOnStart,
                             int maxTickCount) {
        // An interval of 0 is allowed and reposts straight away, ticking as fast as the handler
        // loop can run.
        if (handler == null || interval < 0) {
            throw new IllegalArgumentException();
        }
        if (maxTickCount < -1) {
            throw new IllegalArgumentException();
        }
        mHandler = handler;
        mTickIntervalMillis = interval;
        mTickOnStart = tickOnStart;
        this.mMaxTickCount = maxTickCount;
    }

    //////////////////////////////////////////////////////////
    // Instance methods
    //////////////////////////////////////////////////////////

    /**
     * Inner tick method. Override or add code to end of run method to perform
     * additional actions on each tick.
     */
    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        // The count goes up before tick, so inside tick getTickCount is 1 on the first tick.
        mTickCount++;
        tick(this);
        if (!mRunning) {
            return;
        }
        // With a maximum of 3, ticks 1 and 2 repost; after tick 3, count 3 >= 3 and the ticker
        // stops.
        if (shouldTickOnTickCount()) {
            postToRunAfterInterval();
        } else {
            stop();
        }
    }

    /**
     * Posts the runnable to the handler for the next tick.
     */
    protected void postToRunAfterInterval() {
        // Each delay is measured from when the tick finishes, so time spent in tick pushes later
        // ticks back and the error adds up.
        long now = SystemClock.uptimeMillis();
        long next = now + mTickIntervalMillis;
        // postAtTime uses the uptime clock, which pauses during deep sleep, so ticks do not fire
        // while the device sleeps.
        mHandler.postAtTime(this, next);
    }

    /**
     * Ticks.
     *
     * @param ticker the ticker
     */
    public void tick(JSATickerRunnable ticker) {
        tick();
    }

    /**
     * Starts the ticker.
     */
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        // Handles a maximum of 0: the ticker starts and stops again without ever ticking.
        if (!shouldTickOnTickCount()) {
            stop();
            return;
        }
        if (mTickOnStart) {
            // The first tick runs straight away on the caller's thread, not on the handler's
            // thread.
            run();
        } else {
            postToRunAfterInterval();
        }
    }

    /**
     * Stops the ticker.
     */
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        // Removes any pending tick so a stopped ticker does not fire again; stop called from
        // inside tick also takes effect.
        mHandler.removeCallbacks(this);
        mTickCount = 0;
    }

    /**
     * Checks if the ticker is running.
     *
     * @return true if we are running and false otherwise
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Checks if we should tick based upon the number of times we have ticked
     * and a user set maximum tick count (-1 means no maximum).
     *
     * @return true, if we should tick
     */
    private boolean shouldTickOnTickCount() {
        if (mMaxTickCount == -1) {
            return true;
        }
        // Ticking is allowed while the count is below the maximum.
        return mTickCount >= mMaxTickCount ? false : true;
    }

    /**
     * Sets the tick interval.
     * 
     * @param intervalMillis the new tick interval
     */
    public void setTickInterval(int intervalMillis) {
        // The new interval is used from the next repost; a tick already queued keeps its old time.
        mTickIntervalMillis = intervalMillis;
    }

    /**
     * Sets the tick on start.
     * 
     * @param tickOnStart true, to tick on start and false otherwise
     */
    public void setTickOnStart(boolean tickOnStart) {
        mTickOnStart = tickOnStart;
    }

    /**
     * Gets the tick interval.
     *
     * @return the tick interval
     */
    public long getTickInterval() {
        return mTickIntervalMillis;
    }

    /**
     * Gets the tick on start.
     *
     * @return true, if we tick on start and false otherwise
     */
    public boolean getTickOnStart() {
        return mTickOnStart;
    }

    /**
     * Gets the number of times we have ticked.
     *
     * @return the tick count
     */
    public int getTickCount() {
        return mTickCount;
    }

    /**
     * A simple, slave ticker that allows us to have a class that 'ticks' at
     * every tick.
     */
    public static class SimpleTicker
            extends JSATickerRunnable {

        /**
         * Required not to be null; each constructor checks this after super, since super must come
         * first.
         */
        private final OnTickListener mListener;

        public SimpleTicker(long interval,
                            OnTickListener listener) {
            super(interval);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        public SimpleTicker(long interval,
                            boolean tickOnStart,
                            OnTickListener listener) {
            super(interval, tickOnStart);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        public SimpleTicker(long interval,
                            boolean tickOnStart,
                            int maxTicks,
                            OnTickListener listener) {
            super(interval, tickOnStart, maxTicks);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        public SimpleTicker(Handler handler,
                            long interval,
                            OnTickListener listener) {
            super(handler, interval);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        public SimpleTicker(Handler handler,
                            long interval,
                            boolean tickOnStart,
                            OnTickListener listener) {
            super(handler, interval, tickOnStart);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        public SimpleTicker(Handler handler,
                            long interval,
                            boolean tickOnStart,
                            int maxTicks,
                            OnTickListener listener) {
            super(handler, interval, tickOnStart, maxTicks);
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.mListener = listener;
        }

        @Override
        public void tick() {
            // Runs on the handler's thread, or for a tick-on-start, on the thread that called
            // start.
            mListener.onTick();
        }
    }

    //////////////////////////////////////////////////////////
    // Abstract methods
    //////////////////////////////////////////////////////////

    public abstract void tick();

    //////////////////////////////////////////////////////////
    // Interfaces
    //////////////////////////////////////////////////////////

    /**
     * A callback interface for the {@link SimpleTicker} that allows users to
     * handle ticks via this interface rather than extending the ticker and
     * implementing {@link #tick()}.
     * <pre>
     *
     *    public class MyEventHandler
     *            implements JSATickerRunnable.OnTickListener {
     *
     *        public void onTick() {
     *            // This code will get executed on every tick when you
     *            // use the SimpleTicker with this as the listener
     *        }
     *    }
     *
     * </pre>
     */
    public interface OnTickListener {

        /**
         * Called when we have ticked.
         */
        void onTick();
    }
}
