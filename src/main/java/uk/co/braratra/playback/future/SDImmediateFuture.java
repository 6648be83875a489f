/*
 * Implements a future that is completed by hand: setResult, setException or cancel moves it into
 * one final state, and follow copies that state from another future. Callbacks registered with
 * onDone before completion are queued under mLock. The call that completes the future then takes
 * them out and runs each once. Callbacks registered after completion run at once on the caller's
 * thread, and the queries throw IllegalStateException until the future is done.
 */
package uk.co.braratra.playback.future;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.SingleSubscriber;

import uk.co.braratra.playback.future.single.SDFutureCancelledException;

public class SDImmediateFuture<R, E extends Exception> implements SDFuture<R, E>
{
	//////////
	// Fields

	private volatile boolean mCancelled;
	/**
	 * A separate flag is needed because a successful result may be null, so mResult alone cannot
	 * tell success from not yet done; setResult() with no argument relies on this.
	 */
	private volatile boolean mResultReceived;
	private volatile R mResult;
	/**
	 * Non-null only after setException. isDone and isException read completion directly from this
	 * field, so setException needs a non-null exception.
	 */
	private volatile E mException;

	private final List<Callback<? super R, ? super E>> mCallbacks;
	private final Object mLock;

	//////////
	// Construction

	public SDImmediateFuture()
	{
		mCallbacks = new ArrayList<>();
		mLock = new Object();
	}

	//////////
	// From SDFuture

	@Override
	public boolean isDone()
	{
		// Reads the volatile fields without the lock. No done state is ever reset once set, so a
		// true answer stays true.
		return mCancelled || mResultReceived || mException != null;
	}

	@NonNull
	@Override
	public SDImmediateFuture<R, E> cancel()
	{
		// cancel our future
		final List<Callback> callbackCopies;
		// The lock covers the state change and taking out the callbacks. Callbacks run only after
		// it is released, so no callback code runs while mLock is held.
		synchronized(mLock)
		{
			if(isDone())
				return this;

			// set flag and retrieve all callbacks
			mCancelled = true;
			callbackCopies = new ArrayList<>(mCallbacks.size());
			callbackCopies.addAll(mCallbacks);
			mCallbacks.clear();
		}

		// run callbacks
		for(final Callback callback : callbackCopies)
			callback.onDone(this);

		return this;
	}

	@Override
	public boolean isCancelled()
	{
		return mCancelled;
	}

	@Override
	public boolean isSuccess() throws IllegalStateException
	{
		synchronized(mLock)
		{
			if(!isDone())
				throw new IllegalStateException("future not done");

			return mResultReceived;
		}
	}

	@Override
	public boolean isException() throws IllegalStateException
	{
		synchronized(mLock)
		{
			if(!isDone())
				throw new IllegalStateException("future not done");

			return mException != null;
		}
	}

	@Nullable
	@Override
	public R getResult() throws IllegalStateException
	{
		synchronized(mLock)
		{
			// isSuccess throws while the future is not done; after that, a cancelled or failed
			// future gives false, and this method throws instead.
			if(!isSuccess())
				throw new IllegalStateException("future not successful");

			return mResult;
		}
	}

	@Override
	public E getException() throws IllegalStateException
	{
		synchronized(mLock)
		{
			if(!isDone())
				throw new IllegalStateException("future not done");
			else if(mException == null)
				throw new IllegalStateException("future done without exception");

			return mException;
		}
	}

	@NonNull
	@Override
	public SDImmediateFuture<R, E> onDone(@NonNull final Callback<? super R, ? super E> callback)
	{
		// run callback or add to list
		final boolean isDone;
		synchronized(mLock)
		{
			// Checking and adding under the same lock used for completion means a callback is
			// either queued before the list is drained or sees isDone as true, so it is never
			// missed.
			isDone = isDone();
			if(!isDone)
				mCallbacks.add(callback);
		}

		// run callback immediately if already done
		if(isDone)
			callback.onDone(this);

		return this;
	}

	@NonNull
	@Override
	public <TargetResult, TargetException extends Exception> SDFuture<TargetResult, TargetException> map(@NonNull final SDMappedFuture.Map<? super R, ? extends TargetResult, ? super E, ? extends TargetException> map)
	{
		return new SDMappedFuture<>(this, map);
	}

	@NonNull
	@Override
	public <TargetResult> SDFuture<TargetResult, E> mapResult(@NonNull final SDMappedFuture.ResultMap<? super R, ? extends TargetResult, E> map)
	{
		return new SDMappedFuture<>(this, map);
	}

	@NonNull
	@Override
	public <TargetException extends Exception> SDFuture<R, TargetException> mapException(@NonNull final SDMappedFuture.ExceptionMap<R, ? super E, ? extends TargetException> map)
	{
		return new SDMappedFuture<>(this, map);
	}

	@Override
	public Single<R> single()
	{
		return Single.create(new Single.OnSubscribe<R>()
		{
			@Override
			public void call(final SingleSubscriber<? super R> subscriber)
			{
				onDone(new Callback<R, E>()
				{
					@Override
					public void onDone(@NonNull final SDFuture<? extends R, ? extends E> future)
					{
						if(future.isSuccess())
							subscriber.onSuccess(future.getResult());
						else if(future.isCancelled())
							subscriber.onError(new SDFutureCancelledException());
						else
							subscriber.onError(future.getException());
					}
				});
			}
		});
	}

	//////////
	// Public Methods

	@NonNull
	public SDImmediateFuture<R, E> setResult()
	{
		return setResult(null);
	}

	@NonNull
	public SDImmediateFuture<R, E> setResult(@Nullable final R result)
	{
		// set our result values
		final List<Callback> callbackCopies;
		// Completing a cancelled future is silently ignored, but completing one that already
		// succeeded or failed throws IllegalStateException. For example, cancel followed by
		// setResult(x) leaves the future cancelled and runs no callbacks.
		synchronized(mLock)
		{
			// if we're cancelled, don't do anything
			if(mCancelled)
				return this;

			// ensure we're not done
			if(isDone())
				throw new IllegalStateException("future already done");

			// set result values and retrieve all callbacks
			mResultReceived = true;
			mResult = result;
			callbackCopies = new ArrayList<>(mCallbacks.size());
			callbackCopies.addAll(mCallbacks);
			mCallbacks.clear();
		}

		// run callbacks
		for(final Callback callback : callbackCopies)
			callback.onDone(this);

		return this;
	}

	@NonNull
	public SDImmediateFuture<R, E> setException(@NonNull final E exception)
	{
		// set our exception values
		final List<Callback> callbackCopies;
		synchronized(mLock)
		{
			// if we're cancelled, don't do anything
			if(mCancelled)
				return this;

			if(isDone())
				throw new IllegalStateException("future already done");

			// set exception values and retrieve all callbacks
			mException = exception;
			callbackCopies = new ArrayList<>(mCallbacks.size());
			callbackCopies.addAll(mCallbacks);
			mCallbacks.clear();
		}

		// run callbacks
		for(final Callback callback : callbackCopies)
			callback.onDone(this);

		return this;
	}

	@NonNull
	public SDImmediateFuture<R, E> follow(@NonNull final SDFuture<? extends R, ? extends E> future)
	{
		// follow the specified future
		future.onDone(new Callback<R, E>()
		{
			// Cancellation is checked first because a cancelled source has isSuccess false and no
			// exception. This future must not be completed by other means while following, since a
			// second completion throws unless this future was cancelled.
			@Override
			public void onDone(@NonNull final SDFuture<? extends R, ? extends E> source)
			{
				// set our result or exception
				if(source.isCancelled())
					cancel();
				else if(source.isSuccess())
					setResult(source.getResult());
				else
					setException(source.getException());
			}
		});
		return this;
	}

	//////////
	// Public Static Classes

	public static final class Named<R, E extends Exception> extends SDImmediateFuture<R, E>
	{
		//////////
		// Fields

		private final String mName;

		//////////
		// Constructor

		public Named(@NonNull final String name)
		{
			// toString returns this name, so converting the future to a string shows the name.
			mName = name;
		}

		//////////
		// From Object

		@Override
		public String toString()
		{
			return mName;
		}
	}
}
