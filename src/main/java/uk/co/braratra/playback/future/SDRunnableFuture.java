/*
 * Runs an Executor once, on whichever thread calls run, and exposes its outcome as an SDFuture.
 * The outcome is a result (which may be null), an exception or cancellation. It is written under
 * mLock together with a snapshot of the waiting callbacks, which are then called outside the lock.
 * Calls to onDone made after completion run their callback at once, and queries throw
 * IllegalStateException until the future is done.
 */
package uk.co.braratra.playback.future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Single;
import rx.SingleSubscriber;

import uk.co.braratra.playback.future.single.SDFutureCancelledException;

public class SDRunnableFuture<R, E extends Exception> implements Runnable, SDFuture<R, E> {

    /**
     * Callbacks waiting for completion; guarded by mLock and emptied when the future finishes or
     * is cancelled, so each registered callback runs once.
     */
    private final List<SDFuture.Callback<? super R, ? super E>> mCallbacks = new ArrayList<>();
    /**
     * Lets run proceed only once, even when two threads call it at the same time.
     */
    private final AtomicBoolean mRun = new AtomicBoolean();
    private final Object mLock = new Object();
    private final Executor<R, E> mExecutor;

    /**
     * Success needs its own flag because a successful result may be null, so mResult alone cannot
     * tell success from not done.
     */
    private volatile boolean mResultReceived;
    private volatile boolean mCancelled;
    private volatile E mException;
    private volatile R mResult;

    public SDRunnableFuture(Executor<R, E> executor) {
        mExecutor = executor;
    }

    @Override
    public final void run() {
        if (!mRun.compareAndSet(false, true)) {
            throw new IllegalStateException("future already run");
        }
        boolean success = true;
        R result = null;
        E exception = null;
        try {
            // Runs without holding mLock, and runs even if cancel was already called; cancellation
            // neither stops nor skips the executor.
            result = mExecutor.execute();
        } catch(RuntimeException runtime) {
            // A RuntimeException escapes run and leaves the future not done, and since mRun is
            // already set, run cannot be tried again.
            throw runtime;
        } catch(Exception exc) {
            success = false;
            //noinspection unchecked
            exception = (E)exc;
        }
        final List<Callback<? super R, ? super E>> callbacks;
        synchronized(mLock) {
            // If cancel took the lock first, the future stays cancelled and this outcome is
            // discarded; cancel has already notified the callbacks.
            if (mCancelled) {
                return;
            }
            if (success) {
                mResultReceived = true;
                mResult = result;
            } else {
                mException = exception;
            }
            // Callbacks are copied and cleared under the lock and called after it, so callback
            // code runs without mLock held and no callback is called twice.
            callbacks = new ArrayList<>(mCallbacks.size());
            callbacks.addAll(mCallbacks);
            mCallbacks.clear();
        }
        for (final Callback<? super R, ? super E> callback : callbacks) {
            callback.onDone(this);
        }
    }

    @Override
    public boolean isDone() {
        return mCancelled || mResultReceived || mException != null;
    }

    @Override
    public SDRunnableFuture<R, E> cancel() {
        final List<Callback<? super R, ? super E>> callbacks;
        synchronized(mLock) {
            // Already finished or cancelled: nothing changes and no callback fires again.
            if (isDone()) {
                return this;
            }
            mCancelled = true;
            callbacks = new ArrayList<>(mCallbacks.size());
            callbacks.addAll(mCallbacks);
            mCallbacks.clear();
        }
        for (final Callback<? super R, ? super E> callback : callbacks) {
            callback.onDone(this);
        }
        return this;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isSuccess() throws IllegalStateException {
        synchronized(mLock) {
            if (!isDone()) {
                throw new IllegalStateException("future not done");
            }
            // A cancelled future counts as done and reports false here.
            return mResultReceived;
        }
    }

    @Override
    public boolean isException() throws IllegalStateException {
        synchronized(mLock) {
            if (!isDone()) {
                throw new IllegalStateException("future not done");
            }
            return mException != null;
        }
    }

    @Override
    public R getResult() throws IllegalStateException {
        synchronized(mLock) {
            // The nested isSuccess also takes mLock, which is reentrant; a future that is not done
            // throws there with its own message.
            if (!isSuccess()) {
                throw new IllegalStateException("future not successful");
            }
            return mResult;
        }
    }

    @Override
    public E getException() throws IllegalStateException {
        synchronized(mLock) {
            if (!isDone()) {
                throw new IllegalStateException("future not done");
            }
            // Done without an exception covers both success and cancellation.
            if (mException == null) {
                throw new IllegalStateException("future done without exception");
            }
            return mException;
        }
    }

    @Override
    public SDRunnableFuture<R, E> onDone(Callback<? super R, ? super E> callback) {
        final boolean done;
        synchronized(mLock) {
            // Checking for completion and adding the callback under one lock means completion
            // cannot slip between the two and leave the callback unrun; an already done future
            // calls it at once on this thread, outside the lock.
            done = isDone();
            if (!done) {
                mCallbacks.add(callback);
            }
        }
        if (done) {
            callback.onDone(this);
        }
        return this;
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
        return Single.create(new Single.OnSubscribe<R>() {
            @Override
            public void call(final SingleSubscriber<? super R> singleSubscriber) {
                onDone(new Callback<R, E>() {
                    @Override
                    public void onDone(SDFuture<? extends R, ? extends E> resultFuture) {
                        // Cancellation is checked before getException, which throws for a
                        // cancelled future because no exception was stored.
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
     * Supplies the work for run: its return value becomes the result, and a checked exception it
     * throws becomes the future's exception.
     */
    public interface Executor<R, E extends Exception> {

        R execute() throws E;

    }

}
