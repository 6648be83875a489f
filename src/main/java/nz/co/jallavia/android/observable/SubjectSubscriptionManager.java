/*
 * Tracks the live subscribers of a subject-like observable: call wraps each incoming Subscriber in
 * a SubjectObserver and adds it, and that subscriber's unsubscription removes it again. An emitter
 * walks observers() and forwards values to each one. The list is copy-on-write, so a walk sees a
 * snapshot, and subscribes or unsubscribes during an emission don't disturb it.
 */
package nz.co.jallavia.android.observable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.internal.operators.NotificationLite;
import rx.subscriptions.Subscriptions;

/**
 * Keeps the subscribers of a hot observable, after RxJava's package-private subject manager: a
 * subscriber is added on subscribe and removed on unsubscribe. get() is the latest
 * NotificationLite value; this manager is given none, so it stays null.
 */
final class SubjectSubscriptionManager<T> extends AtomicReference<Object> implements Observable.OnSubscribe<T> {

  final NotificationLite<T> nl = NotificationLite.instance();

  /**
   * For a subscriber that arrives after termination; the preference observable never
   * terminates, so it is only set.
   */
  Action1<SubjectObserver<T>> onTerminated = Actions.empty();

  private final CopyOnWriteArrayList<SubjectObserver<T>> mObservers = new CopyOnWriteArrayList<SubjectObserver<T>>();

  @Override
  public void call(final Subscriber<? super T> child) {
    final SubjectObserver<T> observer = new SubjectObserver<T>(child);
    // The removal hook is added first; if the child is already unsubscribed, RxJava runs the hook
    // at once, and the check below then keeps the observer out of the list.
    child.add(Subscriptions.create(new Action0() {
      @Override
      public void call() {
        mObservers.remove(observer);
      }
    }));
    if (!child.isUnsubscribed()) {
      mObservers.add(observer);
    }
  }

  /**
   * Exposed only as an Iterable, so callers can walk the list but cannot add to it.
   */
  Iterable<SubjectObserver<T>> observers() {
    return mObservers;
  }

  static final class SubjectObserver<T> implements Observer<T> {
    private final Subscriber<? super T> mActual;
    private boolean mFirst = true;

    SubjectObserver(Subscriber<? super T> actual) {
      mActual = actual;
    }

    @Override
    public void onNext(T t) {
      mActual.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
      mActual.onError(e);
    }

    @Override
    public void onCompleted() {
      mActual.onCompleted();
    }

    /** Delivers the given NotificationLite value once, if it is not null. */
    synchronized void emitFirst(Object n, NotificationLite<T> nl) {
      if (mFirst && n != null) {
        nl.accept(mActual, n);
      }
      // The flag clears even when n is null, so a null first value uses up the one delivery.
      mFirst = false;
    }
  }
}
