/*
 * Presents another SDFuture through a Map that converts its result, its exception or both, without
 * copying the source's state. Completion and cancellation are read straight from the source, while
 * every success, exception and value query goes through the map, which is handed the source future
 * itself. Callbacks are registered on the source but receive this wrapper, so they see converted
 * values. map, mapResult and mapException wrap this future again, so each query in a chain walks
 * back through every map to the original source. The three abstract map kinds each compute their
 * converted value on first query and keep it in the map instance.
 */
package uk.co.braratra.playback.future;

import rx.Single;
import rx.SingleSubscriber;

import uk.co.braratra.playback.future.single.SDFutureCancelledException;

public class SDMappedFuture<SourceResult, TargetResult, SourceException extends Exception, TargetException extends Exception> implements SDFuture<TargetResult, TargetException> {

    private final SDFuture<SourceResult, SourceException> mFuture;
    /**
     * Decides success, exception and the reported values; it is given the whole source future on
     * each query rather than a value, so it may consult any of the source's state.
     */
    private final Map<? super SourceResult, ? extends TargetResult, ? super SourceException, ? extends TargetException> mMap;

    public SDMappedFuture(SDFuture<SourceResult, SourceException> future, Map<? super SourceResult, ? extends TargetResult, ? super SourceException, ? extends TargetException> map) {
        mFuture = future;
        mMap = map;
    }

    @Override
    public boolean isDone() {
        return mFuture.isDone();
    }

    @Override
    public SDMappedFuture<SourceResult, TargetResult, SourceException, TargetException> cancel() {
        // Cancellation goes to the source, and isDone and isCancelled here read the source, so the
        // source and every wrapper chained on it report cancelled together.
        mFuture.cancel();
        return this;
    }

    @Override
    public boolean isCancelled() {
        return mFuture.isCancelled();
    }

    @Override
    public boolean isSuccess() throws IllegalStateException {
        return mMap.isSuccess(mFuture);
    }

    @Override
    public boolean isException() throws IllegalStateException {
        return mMap.isException(mFuture);
    }

    @Override
    public TargetResult getResult() throws IllegalStateException {
        return mMap.getResult(mFuture);
    }

    @Override
    public TargetException getException() throws IllegalStateException {
        return mMap.getException(mFuture);
    }

    @Override
    public SDMappedFuture<SourceResult, TargetResult, SourceException, TargetException> onDone(final Callback<? super TargetResult, ? super TargetException> callback) {
        // The source future passed to this inner callback is ignored and this wrapper is passed on
        // instead, so the caller's queries run through mMap.
        mFuture.onDone(new Callback<SourceResult, SourceException>() {
            @Override
            public void onDone(SDFuture<? extends SourceResult, ? extends SourceException> future) {
                callback.onDone(SDMappedFuture.this);
            }
        });
        return this;
    }

    @Override
    public <MapResult, MapException extends Exception> SDFuture<MapResult, MapException> map(Map<? super TargetResult, ? extends MapResult, ? super TargetException, ? extends MapException> map) {
        // The new wrapper's source is this wrapper, so its queries pass through this wrapper's map
        // first and then the new one.
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public <MapResult> SDFuture<MapResult, TargetException> mapResult(ResultMap<? super TargetResult, ? extends MapResult, TargetException> map) {
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public <MapException extends Exception> SDFuture<TargetResult, MapException> mapException(ExceptionMap<TargetResult, ? super TargetException, ? extends MapException> map) {
        return new SDMappedFuture<>(this, map);
    }

    @Override
    public Single<TargetResult> single() {
        // Each subscription registers its own callback on this future, and the Single emits once
        // this future is done.
        return Single.create(new Single.OnSubscribe<TargetResult>() {
            @Override
            public void call(final SingleSubscriber<? super TargetResult> singleSubscriber) {
                onDone(new Callback<TargetResult, TargetException>() {
                    @Override
                    public void onDone(SDFuture<? extends TargetResult, ? extends TargetException> resultFuture) {
                        // Success is tested first and cancellation before getException, so a
                        // cancelled future is reported as SDFutureCancelledException rather than
                        // through getException.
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
     * Converts a whole source future rather than single values: each method receives the source
     * and answers as the mapped future would. SDMappedFuture calls these from its isSuccess,
     * isException, getResult and getException.
     */
    public interface Map<SourceResult, TargetResult, SourceException extends Exception, TargetException extends Exception> {

        boolean isSuccess(SDFuture<? extends SourceResult, ? extends SourceException> future) throws IllegalStateException;

        boolean isException(SDFuture<? extends SourceResult, ? extends SourceException> future) throws IllegalStateException;

        TargetResult getResult(SDFuture<? extends SourceResult, ? extends SourceException> future) throws IllegalStateException;

        TargetException getException(SDFuture<? extends SourceResult, ? extends SourceException> future) throws IllegalStateException;

    }

    /**
     * Maps only the result; success state, exception state and the exception itself pass through
     * unchanged, which is why source and target share the exception type Except. The cache lives
     * in this instance, so an instance given to two futures returns the first future's result for
     * both.
     */
    public static abstract class ResultMap<SourceResult, TargetResult, Except extends Exception> implements Map<SourceResult, TargetResult, Except, Except> {

        private boolean mCached;
        private TargetResult mCachedResult;

        @Override
        public final boolean isSuccess(SDFuture<? extends SourceResult, ? extends Except> future) throws IllegalStateException {
            return future.isSuccess();
        }

        @Override
        public final boolean isException(SDFuture<? extends SourceResult, ? extends Except> future) throws IllegalStateException {
            return future.isException();
        }

        @Override
        public final TargetResult getResult(SDFuture<? extends SourceResult, ? extends Except> future) throws IllegalStateException {
            return getCachedResult(future);
        }

        /**
         * Runs the mapping at most once per map instance, so the result stays stable across calls
         * and the mapping function is not re-run. It is synchronized so two threads cannot both
         * compute it. If the source getResult throws, nothing is cached and a later call tries
         * again.
         */
        private synchronized TargetResult getCachedResult(SDFuture<? extends SourceResult, ? extends Except> future) {
            if (mCached) {
                return mCachedResult;
            } else {
                mCachedResult = getResult(future.getResult());
                mCached = true;
                return mCachedResult;
            }
        }

        /**
         * Converts the source's successful value; getCachedResult calls it only while nothing is
         * cached yet.
         */
        public abstract TargetResult getResult(SourceResult result);

        @Override
        public final Except getException(SDFuture<? extends SourceResult, ? extends Except> future) throws IllegalStateException {
            return future.getException();
        }

    }

    /**
     * Mirror of ResultMap for the exception side: result and state pass through, and the converted
     * exception is computed once and kept in this instance.
     */
    public static abstract class ExceptionMap<Result, SourceException extends Exception, TargetException extends Exception> implements Map<Result, Result, SourceException, TargetException> {

        private boolean mCached;
        private TargetException mCachedException;

        @Override
        public final boolean isSuccess(SDFuture<? extends Result, ? extends SourceException> future) throws IllegalStateException {
            return future.isSuccess();
        }

        @Override
        public final boolean isException(SDFuture<? extends Result, ? extends SourceException> future) throws IllegalStateException {
            return future.isException();
        }

        @Override
        public final Result getResult(SDFuture<? extends Result, ? extends SourceException> future) throws IllegalStateException {
            return future.getResult();
        }

        @Override
        public final TargetException getException(SDFuture<? extends Result, ? extends SourceException> future) throws IllegalStateException {
            return getCachedException(future);
        }

        /**
         * As in getCachedResult, nothing is cached if the source getException or the conversion
         * throws, so a later call tries again.
         */
        private synchronized TargetException getCachedException(SDFuture<? extends Result, ? extends SourceException> future) {
            if (mCached) {
                return mCachedException;
            } else {
                mCachedException = getException(future.getException());
                mCached = true;
                return mCachedException;
            }
        }

        /**
         * Converts the source's exception; the success state and result are not affected.
         */
        public abstract TargetException getException(SourceException exception);

    }

    public static abstract class OnExceptionMap<Result, Except extends Exception> implements Map<Result, Result, Except, Except> {

        private boolean mCached;
        private SDFuture<Result, Except> mCachedFuture;

        @Override
        public final boolean isSuccess(SDFuture<? extends Result, ? extends Except> future) throws IllegalStateException {
            return getCachedFuture(future).isSuccess();
        }

        @Override
        public final boolean isException(SDFuture<? extends Result, ? extends Except> future) throws IllegalStateException {
            return getCachedFuture(future).isException();
        }

        @Override
        public final Result getResult(SDFuture<? extends Result, ? extends Except> future) throws IllegalStateException {
            return getCachedFuture(future).getResult();
        }

        @Override
        public final Except getException(SDFuture<? extends Result, ? extends Except> future) throws IllegalStateException {
            return getCachedFuture(future).getException();
        }

        /**
         * Built once under the lock and then kept, so later queries see the same snapshot and
         * onException runs at most once per instance.
         */
        private synchronized SDFuture<Result, Except> getCachedFuture(SDFuture<? extends Result, ? extends Except> future) {
            if (mCached) {
                return mCachedFuture;
            } else {
                final SDImmediateFuture<Result, Except> newFuture = new SDImmediateFuture<>();
                // Cancellation is tested first and carried over; a source that is neither
                // cancelled nor successful is treated as failed and its exception is handed to
                // onException.
                if (future.isCancelled()) {
                    newFuture.cancel();
                } else if (future.isSuccess()) {
                    newFuture.setResult(future.getResult());
                } else {
                    try {
                        // Any exception onException throws, runtime ones included, becomes the
                        // cached future's exception, so the mapped future then reports
                        // isException.
                        newFuture.setResult(onException(future.getException()));
                    } catch(Exception exception) {
                        //noinspection unchecked
                        newFuture.setException((Except) exception);
                    }
                }
                // The flag is set only after newFuture is fully resolved and while the lock is
                // held, so no caller sees a future that is still being built.
                mCached = true;
                mCachedFuture = newFuture;
                return newFuture;
            }
        }

        /**
         * Returns the recovered result for the source's exception, or throws to keep the future
         * failed.
         */
        public abstract Result onException(Except exception) throws Except;

    }

}
