/*
 * Runs a list of asynchronous steps one after another and exposes the whole sequence as one
 * SDFuture. The Builder collects PendingFuture steps, and execute starts the first one. Each
 * step's completion callback is wrapped with the builder's SDMessageHandler and starts the next
 * step on success. The first failure or cancellation ends the chain, and when the last step
 * succeeds its result becomes the chain's result. Every SDFuture query and callback delegates to
 * an internal SDImmediateFuture that holds this outcome.
 */
package uk.co.braratra.playback.future;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Single;
import rx.SingleSubscriber;

import uk.co.braratra.playback.callback.SDMessageHandlerFutureCallback;
import uk.co.braratra.playback.future.single.SDFutureCancelledException;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDChainedFuture<R, E extends Exception> implements SDFuture<R, E>
{
	//////////
	// Fields

	private final AtomicBoolean mExecuted;

	/**
	 * Holds the chain's outcome; every public SDFuture method reads or listens to it, so the chain
	 * counts as done exactly when this future is done.
	 */
	private final SDImmediateFuture<R, E> mChainedFuture;
	private final SDMessageHandler mHandler;

	/**
	 * A step is started only after the previous step has succeeded, so no step runs before execute
	 * is called.
	 */
	private final List<PendingFuture<R, ? extends E>> mPendingFutures;

	//////////
	// Construction

	private SDChainedFuture(@NonNull final Builder<R, E> builder)
	{
		// initialise fields
		mExecuted = new AtomicBoolean();
		mChainedFuture = new SDImmediateFuture<>();
		mHandler = builder.mHandler;
		// The list is copied, so steps added to the builder after build do not change this chain.
		mPendingFutures = new ArrayList<>(builder.mPendingFutures);
	}

	//////////
	// Public Methods

	@NonNull
	public SDChainedFuture<R, E> execute()
	{
		// ensure that we only execute once
		if(!mExecuted.compareAndSet(false, true))
			throw new IllegalStateException("chain already executed");

		// start with the first pending future and no previous result
		executePendingFuture(mHandler, new ArrayList<>(mPendingFutures), null);
		return this;
	}

	//////////
	// Private Methods

	private void executePendingFuture(@NonNull final SDMessageHandler handler, @NonNull final List<? extends PendingFuture<R, ? extends E>> pendingFutures, @Nullable final R result)
	{
		// if we don't have any pending futures left, then we should set the result
		final int length = pendingFutures.size();
		// This is reached only after every step has succeeded, since build rejects an empty list.
		// Here result holds the last step's result; earlier results are passed along but not
		// otherwise used. For steps A, B and C that succeed with a, b and c, the chain's result is
		// c.
		if(length == 0)
		{
			mChainedFuture.setResult(result);
			return;
		}

		// listen for the future to be done
		final PendingFuture<R, ? extends E> pendingFuture = pendingFutures.get(0);
		// A step takes no input, so it cannot see what the previous step produced.
		final SDFuture<? extends R, ? extends E> future = pendingFuture.execute();
		// On success the callback recurses with the list minus its head. For steps A, B and C, if
		// B fails with e, then e is set on the chain and C is never started.
		future.onDone(new SDMessageHandlerFutureCallback<R, E>(handler, new Callback<R, E>()
		{
			// Cancelling the chain only marks mChainedFuture. The step already running is not
			// cancelled here, but this check stops any later step from starting.
			@Override
			public void onDone(@NonNull final SDFuture<? extends R, ? extends E> future)
			{
				// ensure we haven't been cancelled
				if(SDChainedFuture.this.isCancelled())
					return;
				// Cancellation must be checked before isSuccess, because a cancelled
				// SDImmediateFuture reports isSuccess as false, and getException would then throw
				// IllegalStateException.
				if(future.isCancelled())
				{
					mChainedFuture.cancel();
					return;
				}

				// if we don't have a result, then we can finish here and return the exception
				if(!future.isSuccess())
					mChainedFuture.setException(future.getException());
				else
					executePendingFuture(handler, pendingFutures.subList(1, pendingFutures.size()), future.getResult());
			}
		}));
	}

	//////////
	// From SDFuture

	@Override
	public boolean isDone()
	{
		return mChainedFuture.isDone();
	}

	/**
	 * Cancelling a chain that is already done has no effect, because SDImmediateFuture.cancel
	 * ignores a future that has finished.
	 */
	@NonNull
	@Override
	public SDChainedFuture<R, E> cancel()
	{
		mChainedFuture.cancel();
		return this;
	}

	@Override
	public boolean isCancelled()
	{
		return mChainedFuture.isCancelled();
	}

	@Override
	public boolean isSuccess() throws IllegalStateException
	{
		return mChainedFuture.isSuccess();
	}

	@Override
	public boolean isException() throws IllegalStateException
	{
		return mChainedFuture.isException();
	}

	@Nullable
	@Override
	public R getResult() throws IllegalStateException
	{
		return mChainedFuture.getResult();
	}

	@Override
	public E getException() throws IllegalStateException
	{
		return mChainedFuture.getException();
	}

	@NonNull
	@Override
	public SDChainedFuture<R, E> onDone(@NonNull final Callback<? super R, ? super E> callback)
	{
		mChainedFuture.onDone(callback);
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
		// Each subscription registers a new onDone callback. Success maps to onSuccess,
		// cancellation to SDFutureCancelledException, and failure to the stored exception.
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
	// Public Interfaces

	public interface PendingFuture<R, E extends Exception>
	{
		/**
		 * Called when the chain reaches this step's position; it is never called for steps after a
		 * failure or cancellation.
		 */
		@NonNull
		SDFuture<? extends R, ? extends E> execute();
	}

	//////////
	// Public Static Classes

	public static class Builder<R, E extends Exception>
	{
		//////////
		// Fields

		private final List<PendingFuture<R, ? extends E>> mPendingFutures;
		private final SDMessageHandler mHandler;

		//////////
		// Construction

		public Builder(@NonNull final SDMessageHandler handler)
		{
			mPendingFutures = new ArrayList<>();
			mHandler = handler;
		}

		//////////
		// Public Methods

		public Builder<R, E> chain(@NonNull final PendingFuture<R, ? extends E> pendingFuture)
		{
			mPendingFutures.add(pendingFuture);
			return this;
		}

		public Builder<R, E> chain(@NonNull final List<? extends PendingFuture<R, ? extends E>> futureList)
		{
			mPendingFutures.addAll(futureList);
			return this;
		}

		/**
		 * Use this for a step whose result is itself a future. ChainPendingFuture waits for that
		 * inner future, so the next step starts only when the inner future completes.
		 */
		public Builder<R, E> chainResult(@NonNull final PendingFuture<SDFuture<R, ? extends E>, ? extends E> pendingFuture)
		{
			mPendingFutures.add(new ChainPendingFuture<>(pendingFuture));
			return this;
		}

		/**
		 * Throws IllegalArgumentException if no step was chained. This guarantee lets
		 * executePendingFuture treat an empty list as meaning all steps succeeded.
		 */
		@NonNull
		public SDChainedFuture<R, E> build()
		{
			// verify that we have something to build
			if(mPendingFutures.size() == 0)
				throw new IllegalArgumentException("must contain at least one pending future");

			// create future
			return new SDChainedFuture<>(this);
		}
	}

	//////////
	// Private Static Classes

	private static class ChainPendingFuture<R, E extends Exception> implements PendingFuture<R, E>
	{
		private final PendingFuture<SDFuture<R, ? extends E>, ? extends E> mPendingFuture;

		ChainPendingFuture(@NonNull final PendingFuture<SDFuture<R, ? extends E>, ? extends E> pendingFuture)
		{
			mPendingFuture = pendingFuture;
		}

		@NonNull
		@Override
		public SDFuture<? extends R, ? extends E> execute()
		{
			// perform the pending future
			final SDImmediateFuture<R, E> immediate = new SDImmediateFuture<>();
			// The outer step runs at once. Then immediate is cancelled if the outer or inner
			// future is cancelled, takes the outer or inner exception on failure, or otherwise
			// takes the inner result.
			final SDFuture<? extends SDFuture<R, ? extends E>, ? extends E> original = mPendingFuture.execute();
			original.onDone(new Callback<SDFuture<R, ? extends E>, E>()
			{
				@Override
				public void onDone(@NonNull final SDFuture<? extends SDFuture<R, ? extends E>, ? extends E> future)
				{
					// ensure we haven't been cancelled
					if(future.isCancelled())
					{
						immediate.cancel();
						return;
					}

					// get our result of the future to chain if we have one
					if(!future.isSuccess())
					{
						immediate.setException(original.getException());
						return;
					}

					// get the result of the result
					final SDFuture<R, ? extends E> result = original.getResult();
					// A successful outer step must yield a non-null inner future; otherwise
					// IllegalStateException is thrown from this callback.
					if(result == null)
						throw new IllegalStateException("chain result pending future must return a non-null future");

					// wait for our result to finish
					result.onDone(new Callback<R, E>()
					{
						@Override
						public void onDone(@NonNull final SDFuture<? extends R, ? extends E> future)
						{
							// propagate our result
							if(future.isCancelled())
								immediate.cancel();
							else if(!future.isSuccess())
								immediate.setException(future.getException());
							else
								immediate.setResult(future.getResult());
						}
					});
				}
			});

			// return our future which will be done when we have our result
			return immediate;
		}
	}
}
