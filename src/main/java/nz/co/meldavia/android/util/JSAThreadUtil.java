package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Android thread utility methods.
 * 
 */
public abstract class JSAThreadUtil
{

	/**
	 * Simulates a binary lock, which only needs lock states and can
	 * be unlocked by any thread.  The inherit locking mechanism from
	 * Java uses the principle of locking an object which can only be
	 * unlocked by the locking thread itself.
	 * 
	 */
	public static class BinaryLock
	{
		/**
		 * Guarded by this object's monitor; every access is in a synchronized method.
		 */
		private boolean mLocked;

		/**
		 * Marks this binary lock as locked.
		 * 
		 * <p>This locking thread does not have to be the one that
		 * unlocks the lock.  Any other thread can unlock this binary lock.
		 * 
		 * @exception IllegalStateException if the lock is already locked.
		 */
		public synchronized void lock()
		{
			// This lock is not reentrant; locking twice throws even from the same thread.
			if(mLocked)
				throw new IllegalStateException("binary lock already locked");
			mLocked = true;
		}

		/**
		 * Marks this binary lock as unlocked, and wakes any
		 * threads waiting in <code>waitOnLock</code>.
		 * 
		 * @exception IllegalStateException if the lock is not locked.
		 */
		public synchronized void unlock()
		{
			if(!mLocked)
				throw new IllegalStateException("binary lock not locked");
			mLocked = false;
			notifyAll();
		}

		/**
		 * Unlocks this binary lock only if it is locked.
		 * Otherwise the call to this method is ignored and no exception
		 * is thrown.
		 */
		public synchronized void unlockIfLocked()
		{
			if(!mLocked)
				return;
			// Runs with the monitor held, so no other thread can unlock between the check and the
			// unlock.
			unlock();
		}

		/**
		 * Returns true if this binary lock is locked.
		 */
		public synchronized boolean isLocked()
		{
			return mLocked;
		}

		/**
		 * Blocks the calling thread indefinitely until the lock is unlocked.
		 * 
		 * <p>This method throws <code>InterruptedException</code> if any
		 * other threads calls <code>Thread.interrupt()</code> on it <b>while</b>
		 * it is waiting.
		 * 
		 * @exception InterruptedException if any thread interrupts a <b>waiting</b>
		 * thread.
		 */
		public synchronized void waitOnLock()
				throws InterruptedException
		{
			// The loop rechecks the flag after each wake, so a spurious wakeup or an unlock
			// followed by a relock keeps waiting.
			while(mLocked)
				wait();
		}

		/**
		 * Waits until the lock is unlocked or the specified timeout has passed.
		 * 
		 * <p>If the thread is interrupted while waiting, this method throws
		 * <code>InterruptedException</code>.
		 * 
		 * @param timeout the number of milliseconds to wait
		 * @exception IllegalArgumentException if timeout is negative
		 * @exception InterruptedException if any thread interrupts a <b>waiting</b>
		 * thread
		 */
		public synchronized void waitOnLock(long timeout)
				throws InterruptedException
		{
			if(timeout < 0)
				throw new IllegalArgumentException("negative wait time: " + timeout);

			long startTime = System.currentTimeMillis();
			long endTime = startTime;
			// A timeout of 0 returns at once rather than waiting forever as Object.wait(0) would.
			while(mLocked && endTime - startTime < timeout)
			{
				// Waits only for the time left, e.g. with timeout 100 and 30 ms gone it waits 70
				// ms. The loop is never entered with 0 ms left, so this is never wait(0).
				wait(timeout - (endTime - startTime));
				endTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Checks that the current thread is the ui thread.
	 * 
	 * @exception IllegalStateException if the current thread is not the ui thread
	 */
	public static void assertUiThread()
	{
		Thread currentThread = Thread.currentThread();
		Thread uiThread = Looper.getMainLooper().getThread();
		if(currentThread != uiThread)
		{
			// if the thread checking fails then we throw exception:
			throw new IllegalStateException("expected ui thread but was " + currentThread.getName());
		}
	}

	/**
	 * Runs the runnable immediately if currently on the UI thread, otherwise
	 * it is posted on the handler for the UI thread.
	 * 
	 * @param runnable to run
	 */
	public static void runOnUiThread(Runnable runnable)
	{
		Thread uiThread = Looper.getMainLooper().getThread();
		if(Thread.currentThread() != uiThread)
		{
			Handler uiHandler = new Handler(Looper.getMainLooper());
			// A new main-looper Handler is made each call; the post is queued and this method
			// returns before the runnable runs.
			uiHandler.post(runnable);
			return;
		}
		runnable.run();
	}

	/**
	 * Posts a runnable on a handler for the UI thread, to run after a delay.
	 * 
	 * @param runnable to run
	 * @param dispatchOffset offset of the dispatch in mills from now
	 */
	public static void runOnUiThread(Runnable runnable, long dispatchOffset)
	{
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.postDelayed(runnable, dispatchOffset);
	}

	/**
	 * Runs the runnable immediately if currently on the specific thread associated with the handler, otherwise
	 * it is posted on the handler specified.
	 * 
	 * @param runnable to run
	 */
	public static void runOnThread(Handler handler, Runnable runnable)
	{
		// Running directly on the handler's own thread avoids a post and keeps the call
		// synchronous there.
		if(handler.getLooper().getThread() == Thread.currentThread())
			runnable.run();
		else
			handler.post(runnable);
	}

	/**
	 * Runs the runnable immediately if currently on the specific thread associated with the handler, otherwise
	 * it is posted on the handler specified and the calling thread waits until it has run.
	 * 
	 * @param runnable to run
	 * @exception InterruptedException if the method blocks and is interrupted
	 */
	public static void waitUntilRunOnThread(Handler handler, final Runnable runnable)
			throws InterruptedException
	{
		// Running directly here also avoids waiting on a post that could only run on this same
		// thread.
		if(handler.getLooper().getThread() == Thread.currentThread())
		{
			runnable.run();
			return;
		}

		final BinaryLock lock = new BinaryLock();
		// The lock is taken before posting so the posted unlock cannot happen before the lock.
		lock.lock();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				// If the runnable throws, unlock is skipped and the caller waits forever.
				lock.unlock();
			}
		});
		lock.waitOnLock();
	}

	public static boolean isUiThread()
	{
		Thread currentThread = Thread.currentThread();
		Thread uiThread = Looper.getMainLooper().getThread();
		return currentThread == uiThread;
	}

	/**
	 * Posts a runnable with a token on a handler, to run now.
	 */
	public static boolean postRunnable(Handler handler, Runnable runnable, Object o)
	{
		// Posting at the current uptime gives the same timing as post() but carries the token, so
		// the post can later be removed by token.
		return handler.postAtTime(runnable, o, SystemClock.uptimeMillis());
	}

	/**
	 * Posts a runnable with a token on a handler, to run after a delay in milliseconds.
	 */
	public static boolean postRunnable(Handler handler, Runnable runnable, Object o, long delay)
	{
		return handler.postAtTime(runnable, o, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * Posts a runnable with a token on a handler, to run at the given uptime in milliseconds.
	 */
	public static boolean postRunnableAtTime(Handler handler, Runnable runnable, Object o, long time)
	{
		return handler.postAtTime(runnable, o, time);
	}
}
