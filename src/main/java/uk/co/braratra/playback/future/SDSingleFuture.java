/*
 * Adapts an rx Single to SDFuture by recording what it emits into an SDImmediateFuture, which then
 * answers every query, callback and mapping. Nothing happens until one of the subscribe overloads
 * is called, once. The given subscriber hears the value or error first, and the inner future is
 * completed afterwards, with errors turned into E by the ExceptionConstructor. Cancelling cancels
 * the inner future and unsubscribes, and any unsubscribe of the subscription also cancels the
 * inner future.
 */
package uk.co.braratra.playback.future;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action0;
import rx.functions.Action1;

import uk.co.braratra.playback.future.single.SDFutureCancelledException;

public class SDSingleFuture<R, E extends Exception> implements SDFuture<R, E> {

    private final ExceptionConstructor<E> mExceptionConstructor;
    /**
     * Holds the outcome; it is filled only by the subscriber set up in subscribe, or cancelled,
     * and is never read from mSingle directly.
     */
    private final SDImmediateFuture<R, E> mFuture;
    private final Single<R> mSingle;

    public SDSingleFuture(Single<R> single, ExceptionConstructor<E> exceptionConstructor) {
        mFuture = new SDImmediateFuture<>();
        mSingle = single;
        mExceptionConstructor = exceptionConstructor;
    }

    /**
     * Null until subscribe has been called; used to refuse a second subscribe and to unsubscribe
     * on cancel.
     */
    private volatile Subscription mSubscription;

    public SDSingleFuture<R, E> subscribe() {
        return subscribe(new SingleSubscriber<R>() {
            @Override
            public void onSuccess(R result) {

            }

            @Override
            public void onError(Throwable error) {
                // Throwing here still lets the finally block in subscribe record the error in the
                // future before the exception spreads.
                throw new OnErrorNotImplementedException(error);
            }
        });
    }

    public SDSingleFuture<R, E> subscribe(final Action1<? super R> onSuccess, final Action1<Throwable> onError) {
        return subscribe(new SingleSubscriber<R>() {
            @Override
            public void onSuccess(R result) {
                onSuccess.call(result);
            }

            @Override
            public void onError(Throwable error) {
                onError.call(error);
            }
        });
    }

    public SDSingleFuture<R, E> subscribe(final SingleSubscriber<? super R> subscriber) {
        // Each SDSingleFuture subscribes to mSingle at most once; a second subscribe throws
        // IllegalStateException.
        if (mSubscription != null) {
            throw new IllegalStateException("future already subscribed");
        }
        mSubscription = mSingle
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        mFuture.cancel();
                    }
                })
                .subscribe(new SingleSubscriber<R>() {
                    @Override
                    public void onSuccess(R result) {
                        // The caller's subscriber runs first, and the finally block records the
                        // result even if it throws, so onDone callbacks and single() subscribers
                        // still complete.
                        try {
                            subscriber.onSuccess(result);
                        } finally {
                            mFuture.setResult(result);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        try {
                            subscriber.onError(error);
                        } finally {
                            // Every Throwable, not only Exceptions, is passed to
                            // mExceptionConstructor to produce the E stored in the future.
                            mFuture.setException(mExceptionConstructor.newInstance(error));
                        }
                    }
                });
        return this;
    }

    @Override
    public boolean isDone() {
        return mFuture.isDone();
    }

    @Override
    public SDSingleFuture<R, E> cancel() {
        // The future is cancelled before unsubscribing; if subscribe was never called, only the
        // future is cancelled.
        mFuture.cancel();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        return this;
    }

    @Override
    public boolean isCancelled() {
        return mFuture.isCancelled();
    }

    @Override
    public boolean isSuccess() throws IllegalStateException {
        return mFuture.isSuccess();
    }

    @Override
    public boolean isException() throws IllegalStateException {
        return mFuture.isException();
    }

    @Override
    public R getResult() throws IllegalStateException {
        return mFuture.getResult();
    }

    @Override
    public E getException() throws IllegalStateException {
        return mFuture.getException();
    }

    @Override
    public SDFuture<R, E> onDone(Callback<? super R, ? super E> callback) {
        // Callbacks attach to the inner future, so they fire only after the subscriber passed to
        // subscribe has been called.
        return mFuture.onDone(callback);
    }

    @Override
    public <TargetResult, TargetException extends Exception> SDFuture<TargetResult, TargetException> map(SDMappedFuture.Map<? super R, ? extends TargetResult, ? super E, ? extends TargetException> map) {
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public <TargetResult> SDFuture<TargetResult, E> mapResult(SDMappedFuture.ResultMap<? super R, ? extends TargetResult, E> map) {
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public <TargetException extends Exception> SDFuture<R, TargetException> mapException(SDMappedFuture.ExceptionMap<R, ? super E, ? extends TargetException> map) {
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public Single<R> single() {
        // Waits on the inner future instead of subscribing to mSingle, so this Single emits only
        // after subscribe has been called or the future has been cancelled.
        return Single.create(new Single.OnSubscribe<R>() {
            @Override
            public void call(final SingleSubscriber<? super R> singleSubscriber) {
                onDone(new Callback<R, E>() {
                    @Override
                    public void onDone(SDFuture<? extends R, ? extends E> resultFuture) {
                        if (resultFuture.isSuccess()) {
                            singleSubscriber.onSuccess(resultFuture.getResult());
                        } else if (resultFuture.isCancelled()) {
                            singleSubscriber.onError(new SDFutureCancelledException());
                        } else {
                            singleSubscriber.onError(resultFuture.getException());
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the Single's error into the future's exception type E; subscribe calls it once per
     * error.
     */
    public interface ExceptionConstructor<Except extends Exception> {

        Except newInstance(Throwable throwable);

    }

}
