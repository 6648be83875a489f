/*
 * Declares a future whose outcome is a result of type R (possibly null), an exception of type E,
 * or cancellation. It also declares onDone callbacks, mappings into new futures and conversion to
 * an RxJava Single.
 */
package uk.co.braratra.playback.future;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import rx.Single;

public interface SDFuture<R, E extends Exception>
{
	//////////
	// Methods

	boolean isDone();

	@NonNull
	SDFuture<R, E> cancel();

	boolean isCancelled();

	/**
	 * SDImmediateFuture throws IllegalStateException here until the future is done, and returns
	 * false once it is cancelled, so callers check isCancelled before treating false as a failure.
	 */
	boolean isSuccess() throws IllegalStateException;

	boolean isException() throws IllegalStateException;

	@Nullable
	R getResult() throws IllegalStateException;

	E getException() throws IllegalStateException;

	@NonNull
	SDFuture<R, E> onDone(@NonNull final Callback<? super R, ? super E> callback);

	@NonNull
	<TargetResult, TargetException extends Exception> SDFuture<TargetResult, TargetException> map(@NonNull final SDMappedFuture.Map<? super R, ? extends TargetResult, ? super E, ? extends TargetException> map);

	@NonNull
	<TargetResult> SDFuture<TargetResult, E> mapResult(@NonNull final SDMappedFuture.ResultMap<? super R, ? extends TargetResult, E> map);

	@NonNull
	<TargetException extends Exception> SDFuture<R, TargetException>  mapException(@NonNull final SDMappedFuture.ExceptionMap<R, ? super E, ? extends TargetException> map);

	Single<R> single();

	//////////
	// Public Interfaces

	interface Callback<R, Except extends Exception>
	{
		void onDone(@NonNull final SDFuture<? extends R, ? extends Except> future);
	}
}
