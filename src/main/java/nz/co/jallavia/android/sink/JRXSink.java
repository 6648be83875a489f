package nz.co.jallavia.android.sink;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;
import rx.subscriptions.Subscriptions;

/**
 * Shares the result of an observable between all subscribers of the same request.
 * Thread safe.
 *
 * + Requests are kept in a hash map, so equal requests share the same cached entry.
 *
 * + The source observable built for a request is subscribed to once, on the io scheduler,
 * and its results are replayed to every feeder subscribed to that request.
 *
 * + A source error removes the request from the cache.
 *
 * + A completed source stays in the cache for the cache duration, or is removed
 * immediately if the cache duration is zero.
 *
 * + When all feeders unsubscribe before the source completes, the request is removed
 * after the unsubscription buffer, or immediately if the buffer is zero.
 *
 */
public abstract class JRXSink<R, V> {

    private static final String TAG = "JRXSink";
    private static final boolean DEBUG = false;

    /**
     * Guarded by mLock wherever it is written.
     */
    private final Map<R, RequestInfo> mRequestCache = new HashMap<>();

    // worker that runs the scheduled cache removals
    private final Scheduler.Worker mBackgroundWorker = Schedulers.io().createWorker();
    private final Object mLock = new Object();

    private final long mCacheDurationMillis;
    private final long mUnsubscriptionBufferMillis;

    public JRXSink(long cacheDurationMillis, long unsubscriptionBufferMillis) {

        if (cacheDurationMillis < 0) {
            throw new IllegalArgumentException("cache duration must be non-negative");
        }

        if (unsubscriptionBufferMillis < 0) {
            throw new IllegalArgumentException("unsubscription buffer must be non-negative");
        }

        mCacheDurationMillis = cacheDurationMillis;
        mUnsubscriptionBufferMillis = unsubscriptionBufferMillis;
    }

    public JRXSink() {
        // Defaults to a 500 ms cache duration and a 500 ms unsubscription buffer.
        this(500, 500);
    }

    /**
     * Get an observable for a request with sink defaults.
     * @param request
     * @return observable for the request
     */
    public Observable<V> getObservable(final R request) {
        return getObservable(request, true, true);
    }

    /**
     * Get an observable for a request with custom settings.
     *
     * @param request the request
     * @param useCache whether to reuse the cached entry for the request, if there is one
     * @param storeResult whether to store a newly built request in the cache, replacing
     *                    any existing entry for it
     * @return observable for the request
     */
    public Observable<V> getObservable(final R request, boolean useCache, boolean storeResult) {

        RequestInfo info;

        synchronized (mLock) {

            RequestInfo cachedInfo = mRequestCache.get(request);

            // When useCache is false, a new entry is always built, even if one is already cached.
            info = useCache ? cachedInfo : null;

            if (info == null) {

                Observable<V> newObservable = buildObservable(request);

                info = new RequestInfo(request, newObservable);

                // Evicting the old entry unsubscribes its lifeline, which stops its source for any
                // feeders still attached to it.
                if (cachedInfo != null && storeResult) {
                    // only remove the old entry when the new one replaces it
                    cachedInfo.removeFromCache(RemovalContext.OVERWRITTEN);
                }

                // When storeResult is false, the new entry is never cached. removeFromCache then
                // ignores it, so its lifeline stays attached until the source terminates.
                if (storeResult) {
                    mRequestCache.put(request, info);
                }
            }
        }

        final RequestInfo requestInfo = info;

        // Feeders only ever subscribe to the replay. The first one attaches the lifeline, which
        // subscribes to the source.
        return requestInfo.mReplay.doOnSubscribe(new Action0() {
            @Override public void call() {
                requestInfo.onFeederSubscribe();
            }
        }).doOnUnsubscribe(new Action0() {
            @Override public void call() {
                requestInfo.onFeederUnsubscribe();
            }
        });
    }

    /**
     * Clear all requests in the sink cache, pending or completed.
     */
    public void clearCache() {

        Collection<RequestInfo> infos;

        synchronized (mLock) {
            infos = new ArrayList<>(mRequestCache.values());
        }

        // Runs outside the lock. Each removal takes the lock itself and skips entries that have
        // already been replaced.
        for (RequestInfo i : infos) {
            i.removeFromCache(RemovalContext.CLEAR_CACHE);
        }
    }

    /**
     * Clear the request from the cache, if it exists, pending or completed.
     *
     * @param request the request for the cache item to clear
     */
    public void clearCacheRequest(R request) {

        RequestInfo info = mRequestCache.get(request);

        if (info == null) return;

        info.removeFromCache(RemovalContext.CLEAR_CACHE_REQUEST);
    }

    /**
     * Returns the size of the sink cache, including observables still pending a result.
     *
     * @return overall size
     */
    public int getCacheSize() {
        return mRequestCache.size();
    }

    protected abstract Observable<V> buildObservable(R request);

    private enum RemovalContext {

        OVERWRITTEN("overwritten by a new request"),
        UNSUBSCRIPTION_BUFFER_TIMEOUT("the unsubscription buffer timeout was reached with no feeders attached"),
        CACHE_TIMEOUT("the cache timeout was reached"),
        SOURCE_COMPLETED_NO_CACHE_TIMEOUT("the source observable completed and should not be cached"),
        NO_FEEDERS_SUBSCRIBED_NO_BUFFER_TIMEOUT("all feeders unsubscribed and no unsubscription buffer timeout is desired"),
        SOURCE_ERROR("the source observable encountered an error"),
        CLEAR_CACHE_REQUEST("the request was individually removed from outside the sink"),
        CLEAR_CACHE("the request was removed from outside the sink when clearing the the sink cache");

        private final String mDescription;

        private RemovalContext(String description) {
            mDescription = description;
        }
    }

    private final class RequestInfo {

        private final R mRequest;
        private final Observable<V> mSource;
        private final ReplaySubject<V> mReplay;

        /**
         * Guarded by mLock. Drives both lifeline attachment and the buffered removal.
         */
        private int mFeederSubscriptionCount; // the number of subscribers OUTSIDE the sink interested in the result
        private boolean mSourceCompleted; // whether the source successfully finished
        private Subscription mLifeline;
        private Subscription mCacheRemovalOnCacheTimeoutWork;
        private Subscription mCacheRemovalOnUnsubscriptionBufferTimeoutWork;

        public RequestInfo(R request, Observable<V> source) {

            mRequest = request;
            mSource = source;

            // a replay subject that only stores the results for the feeders. the source is
            // subscribed to when the first feeder subscribes

            mReplay = ReplaySubject.create();
        }

        public void onFeederSubscribe() {

            synchronized (mLock) {

                mFeederSubscriptionCount++;

                if (JRXSink.DEBUG) Log.d(JRXSink.TAG, "request " + mRequest + " feeder subscribed. count " + mFeederSubscriptionCount);

                // The lifeline is attached at most once per entry. Later feeders only get the
                // replayed results.
                if (mLifeline == null) {
                    attachLifeline();
                } else if (JRXSink.DEBUG) {
                    Log.d(JRXSink.TAG, "request " + mRequest + " lifeline already attached");
                }

                if (mCacheRemovalOnUnsubscriptionBufferTimeoutWork != null) {
                    // a feeder is back, cancel the pending removal
                    mCacheRemovalOnUnsubscriptionBufferTimeoutWork.unsubscribe();
                    mCacheRemovalOnUnsubscriptionBufferTimeoutWork = null;
                }
            }
        }

        public void onFeederUnsubscribe() {
            synchronized (mLock) {

                mFeederSubscriptionCount--;

                if (JRXSink.DEBUG) Log.d(JRXSink.TAG, "request " + mRequest +" feeder unsubscribed. count " + mFeederSubscriptionCount);
                
                if (mFeederSubscriptionCount != 0) {
                    // at least 1 other receiver, lifeline is fine as is
                    return;
                }
            }

            // Read outside the lock. It is set on the source's thread when the source completes.
            if (mSourceCompleted) {
                // source is finished, its removal is already handled on completion
                return;
            }

            // With a buffer of 0, the entry is removed as soon as the count drops to 0. For
            // example, with 500 ms, a feeder that resubscribes within 500 ms keeps the entry.
            if (JRXSink.this.mUnsubscriptionBufferMillis == 0) {
                // no unsubscription buffer has been placed around this source so remove immediately
                removeFromCache(RemovalContext.NO_FEEDERS_SUBSCRIBED_NO_BUFFER_TIMEOUT);
            } else {
                scheduleCacheRemovalOnUnsubscriptionBufferTimeout();
            }
        }

        private void attachLifeline() {

            if (mLifeline != null) {
                throw new IllegalStateException("lifeline already attached");
            }

            if (JRXSink.DEBUG) Log.d(JRXSink.TAG, "request " + mRequest + " is attaching lifeline to the source");

            // this is a dummy subscriber which uses its subscription to keep underlying source alive
            ReplaySubject<V> replay = mReplay;
            // The lifeline subscribes to the replay before the source is connected to it, so the
            // replay always has a subscriber holding its results.
            mLifeline = replay.subscribe(new Subscriber<V>() {
                @Override
                public void onCompleted() {
                    // do nothing
                }

                @Override
                public void onError(Throwable e) {
                    // Errors are already handled by doOnError on the source. This only stops the
                    // subscriber's default error behaviour.
                    Log.w(JRXSink.TAG, "sink lifeline received error. ignoring");
                }

                @Override
                public void onNext(V v) {

                }
            });

            // the actual subscription of the result, held in the lifeline so removal stops the source
            mLifeline = Subscriptions.from(mLifeline, mSource.doOnError(new Action1<Throwable>() {
                @Override public void call(Throwable e) {
                    if (JRXSink.DEBUG) Log.d(JRXSink.TAG, "request " + mRequest + " source signaled error");
                    removeFromCache(RemovalContext.SOURCE_ERROR);
                }
            }).doOnCompleted(new Action0() {
                @Override public void call() {

                    mSourceCompleted = true;

                    if (JRXSink.DEBUG) Log.d(JRXSink.TAG, "request " + mRequest + " source signaled complete");

                    if (JRXSink.this.mCacheDurationMillis == 0) {
                        // no cache timeout has been placed around this source so remove immediately
                        removeFromCache(RemovalContext.SOURCE_COMPLETED_NO_CACHE_TIMEOUT);
                    } else {
                        // keep the result cached for the cache duration
                        scheduleCacheRemovalOnCacheTimeout();
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe(replay));
        }

        public void removeFromCache(RemovalContext context) {

            synchronized (mLock) {

                // Compares identity. An entry that has been overwritten, or not stored, never
                // removes the entry now cached under its key.
                if (!this.equals(mRequestCache.get(mRequest))) {
                    // this request is no longer the cached one for its key, leave it alone
                    return;
                }

                if (DEBUG) Log.d(TAG, "request " + mRequest + " is being removed. reason: " + context.mDescription);

                mRequestCache.remove(mRequest);

                // Unsubscribing the lifeline also stops the source. It stays set, so a feeder that
                // subscribes to this entry later gets only what the replay holds.
                if (mLifeline != null) {
                    mLifeline.unsubscribe();
                }

                if (mCacheRemovalOnCacheTimeoutWork != null) {
                    mCacheRemovalOnCacheTimeoutWork.unsubscribe();
                    mCacheRemovalOnCacheTimeoutWork = null;
                }

                if (mCacheRemovalOnUnsubscriptionBufferTimeoutWork != null) {
                    mCacheRemovalOnUnsubscriptionBufferTimeoutWork.unsubscribe();
                    mCacheRemovalOnUnsubscriptionBufferTimeoutWork = null;
                }
            }
        }

        private void scheduleCacheRemovalOnUnsubscriptionBufferTimeout() {

            final RequestInfo info = this;

            mCacheRemovalOnUnsubscriptionBufferTimeoutWork = mBackgroundWorker.schedule(new Action0() {
                @Override public void call() {

                    synchronized (mLock) {

                        // a new feeder may have subscribed while this work was pending

                        if (info.mFeederSubscriptionCount != 0) {
                            // there is now another feeder, we can leave the items in the cache for a while
                            return;
                        }

                        info.removeFromCache(RemovalContext.UNSUBSCRIPTION_BUFFER_TIMEOUT);
                    }
                }
            }, mUnsubscriptionBufferMillis, TimeUnit.MILLISECONDS);
        }

        private void scheduleCacheRemovalOnCacheTimeout() {

            final RequestInfo info = this;

            // Runs mCacheDurationMillis after the source completes. For example, with 500 ms, an
            // equal request within that time reuses the stored result.
            mCacheRemovalOnCacheTimeoutWork = mBackgroundWorker.schedule(new Action0() {
                @Override public void call() {
                    info.removeFromCache(RemovalContext.CACHE_TIMEOUT);
                }
            }, mCacheDurationMillis, TimeUnit.MILLISECONDS);
        }
    }
}
