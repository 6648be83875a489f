package nz.co.jallavia.android.pool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.util.JSAObjectUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * A pool for RxJava subscriptions. Use this to manage the lifecycle of Activities,
 * Fragments, etc. Always call unsubscribe during the appropriate lifecycle phase,
 * and it will unsubscribe the subscriptions of non-terminated observables.
 * Any interactions with this class are thread safe.
 *
 * TODO:
 * Indexes come from an int counter that is only ever incremented and never reset,
 * so it could in theory overflow after Integer.MAX_VALUE subscriptions.
 *
 */
public final class JRXSubscriptionPool {

    /**
     * Holds only live subscriptions. Entries remove themselves when the observable terminates or
     * is unsubscribed.
     */
    private final Map<Integer, Subscription> mIndexMap = new HashMap<>();

    private int mNextIndex;

    /**
     * Subscribes to an observable and does nothing with what is emitted. Pools its
     * subscription for later unsubscription. onError throws OnErrorNotImplementedException.
     *
     * @param observable
     * @return the subscription, pooled
     */
    public synchronized Subscription subscribe(Observable<?> observable) {
        return subscribe(observable, new Action1<Object>() {
            @Override
            public void call(Object o) {

            }
        });
    }

    /**
     * Subscribes to an observable and does something with what is emitted. Pools its
     * subscription for later unsubscription. onError throws OnErrorNotImplementedException.
     *
     * @param observable
     * @param onNext
     * @param <T>
     * @return the subscription, pooled
     */
    public synchronized <T> Subscription subscribe(Observable<T> observable, Action1<? super T> onNext) {
        return subscribe(observable, onNext, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                // Thrown inside the subscriber's onError, so an error not handled here surfaces
                // instead of being lost.
                throw new OnErrorNotImplementedException(e);
            }
        });
    }

    /**
     * Subscribes to an observable and does something with what is emitted. Also does something
     * when the observable signals an error is occurred. Pools its subscription for later unsubscription.
     * Nothing happens on a complete signal.
     *
     * @param observable
     * @param onNext
     * @param onError
     * @param <T>
     * @return the subscription, pooled
     */
    public synchronized <T> Subscription subscribe(Observable<T> observable, Action1<? super T> onNext, Action1<Throwable> onError) {
        return subscribe(observable, onNext, onError, new Action0() {
            @Override
            public void call() {

            }
        });
    }

    /**
     * Subscribes to an observable and does something with what is emitted. Does something when
     * the observable signals it is finished successfully. Does something when the observable
     * signals an error occurred. Pools its subscription for later unsubscription.
     *
     * @param observable
     * @param onNext
     * @param onError
     * @param onCompleted
     * @param <T>
     * @return the subscription, pooled
     */
    public synchronized <T> Subscription subscribe(Observable<T> observable, final Action1<? super T> onNext, final Action1<Throwable> onError, final Action0 onCompleted) {

        Observer<T> observer = new Observer<T>() {
            @Override public void onCompleted() { onCompleted.call(); }
            @Override public void onError(Throwable e) { onError.call(e); }
            @Override public void onNext(T o) { onNext.call(o); }
        };

        return subscribe(observable, observer);
    }

    /**
     * Subscribes an observer to an observable. Pools its subscription for later unsubscription.
     *
     * @param observable
     * @param observer
     * @param <T>
     * @return the subscription, pooled
     */
    public synchronized <T> Subscription subscribe(Observable<T> observable, Observer<? super T> observer) {

        // the subscription is added to the pool and removed again when it terminates or is
        // unsubscribed. if it terminates after it is constructed but before it would be added
        // to the map, it is not added at all, otherwise it would never be removed.

        final int index = mNextIndex;
        mNextIndex++;

        // Set by the terminate hook. It is read below to avoid pooling a subscription that has
        // already finished.
        final JSAObjectUtil.ObjectWrapper<Boolean> terminated = new JSAObjectUtil.ObjectWrapper<>(false);

        Action0 doOnTerminate = new Action0() {
            @Override public void call() {
                // Locks the pool because the hook can run on another thread. The calling thread
                // already holds this monitor if termination happens synchronously inside
                // subscribe.
                synchronized (JRXSubscriptionPool.this) {
                    mIndexMap.remove(index);
                    terminated.setObject(true);
                }
            }
        };

        // The unsubscribe hook covers cancellation and the terminate hook covers completion or
        // error. Removing an index twice has no effect.
        Subscription subscription = observable.doOnUnsubscribe(doOnTerminate)
                .doOnTerminate(doOnTerminate)
                .subscribe(observer);

        // A source that completes synchronously has already run the hook. Putting it into the map
        // now would leave an entry that is never removed.
        if (!terminated.getObject()) { // not terminated yet, so pool it
            mIndexMap.put(index, subscription);
        }

        return subscription;
    }

    /**
     * Unsubscribes all subscriptions in the pool.
     */
    public synchronized void unsubscribe() {

        // copy first, unsubscribing removes entries from the map

        Collection<Subscription> subscriptions = new ArrayList<>(mIndexMap.values());

        for (Subscription s : subscriptions) {
            s.unsubscribe();
        }

        // Clears any entries that unsubscribing did not remove.
        mIndexMap.clear();
    }

    /**
     * Returns the current count of subscriptions in this pool. This will always be zero after
     * unsubscribe is called, because the pool is cleared in that scenario.
     *
     * @return current count
     */
    public synchronized int getSubscriptionCount() {
        // Counts only subscriptions that have not terminated yet.
        return mIndexMap.size();
    }
}
