package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Helper class which encapsulates throttled dispatching based on a time limit.
 * Ensures that dispatches happen at most once per given number of milliseconds;
 * dispatches requested in between are aggregated into a single delayed dispatch.
 * 
 */
public abstract class JSAThrottledDispatcher
{
	/**
	 * A convenience dispatcher given a Runnable to run when
	 * dispatched.
	 * 
	 * <pre>
	 * RunnableDispatcher dispatcher = new RunnableDispatcher(runnable, 25);
	 * dispatcher.dispatch();
	 * </pre>
	 */
	public static class RunnableDispatcher
		extends JSAThrottledDispatcher
	{
		private final Runnable mRunnable;

		public RunnableDispatcher(Handler handler, Runnable dispatch, long maxDispatchFrequency)
		{
			super(handler, maxDispatchFrequency);
			mRunnable = dispatch;
		}

		public RunnableDispatcher(Runnable dispatch, long maxDispatchFrequency)
		{
			super(maxDispatchFrequency);
			mRunnable = dispatch;
		}

		@Override
		protected final void onDispatch()
		{
			mRunnable.run();
		}
	}

	private final Handler mHandler;
	private final long mMaxDispatchFrequency; // milliseconds
	/**
	 * -1 lets the very first dispatch run at once, since any uptime is at least zero.
	 */
	private long mEarliestNextDispatchTime = -1; // offset since boot in ms
	private final Runnable mInFlightRunnable;
	private boolean mDispatchInFlight;
	private boolean mStopped;

	public JSAThrottledDispatcher(long maxDispatchFrequency)
	{
		this(new Handler(), maxDispatchFrequency);
	}

	public JSAThrottledDispatcher(Handler handler, long maxDispatchFrequency)
	{
		mHandler = handler;
		mMaxDispatchFrequency = maxDispatchFrequency;
		mInFlightRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// take the time first so the next dispatch time is measured from now
				long currentTimeMillis = SystemClock.uptimeMillis();

				// The same monitor as innerDispatch, so a request arriving now sees the flag
				// cleared and the new earliest time together.
				synchronized(JSAThrottledDispatcher.this)
				{
					mEarliestNextDispatchTime = currentTimeMillis + mMaxDispatchFrequency;
					mDispatchInFlight = false;
				}

				// Called outside the lock so a slow onDispatch does not block other threads using
				// this dispatcher.
				onDispatch();
			}
		};
	}

	public void dispatch()
	{
		// All throttling decisions are made on the handler thread, so onDispatch always runs
		// there.
		JSAThreadUtil.runOnThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				innerDispatch();
			}
		});
	}

	private void innerDispatch()
	{
		boolean dispatch = false;
		long currentTimeMillis = SystemClock.uptimeMillis();
		synchronized(JSAThrottledDispatcher.this)
		{
			if(mStopped)
				return;
			if(mDispatchInFlight)
				return; // once dispatched, don't reset the time, the dispatch is in flight (aggregate dispatches in this time)
			// For example, with a frequency of 25 ms and a dispatch at 100, a request at 110 is
			// scheduled for 125, and one at 130 runs at once.
			if(currentTimeMillis >= mEarliestNextDispatchTime)
			{
				// dispatch now and update the next dispatch time
				mEarliestNextDispatchTime = currentTimeMillis + mMaxDispatchFrequency;
				dispatch = true;
			}
			else // schedule the dispatch for the earliest allowed time
			{
				mHandler.postAtTime(mInFlightRunnable, mEarliestNextDispatchTime);
				mDispatchInFlight = true;
			}
		}

		if(dispatch)
			onDispatch();
	}

	public void clear()
	{
		assertHandlerThread();
		stop();
		// Stopping then restarting drops any pending dispatch but leaves the earliest next
		// dispatch time as it was.
		restart();
	}

	public void restart()
	{
		assertHandlerThread();
		synchronized(JSAThrottledDispatcher.this)
		{
			mStopped = false;
		}
	}

	public void stop()
	{
		assertHandlerThread();
		synchronized(JSAThrottledDispatcher.this)
		{
			mStopped = true;
			if(mDispatchInFlight)
			{
				// The pending runnable is removed so a stop really drops the merged dispatch;
				// without this the scheduled run would still fire.
				mHandler.removeCallbacks(mInFlightRunnable);
				mDispatchInFlight = false;
			}
		}
	}

	private void assertHandlerThread()
	{
		if(mHandler.getLooper().getThread() != Thread.currentThread())
			throw new RuntimeException(
					"throttled limited dispatcher expected handler thread: " + mHandler.getLooper().getThread().getName() + ", was: "
							+ Thread.currentThread().getName());
	}

	/**
	 * Called on the handler thread when a dispatch should occur
	 */
	protected abstract void onDispatch();
}
