/*
 * Wraps each downstream subscriber so that every notification is checked against the predicate on
 * the bound object before it is passed on. The first failed check clears the bound object and
 * unsubscribes. The bound reference is a field of the operator, not of each wrapper. Once it is
 * cleared, every subscriber this operator creates afterwards drops all of its notifications.
 */
package rx.android.app;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.android.internal.Assertions;
import rx.functions.Func1;

/**
 * Passes notifications on, on the main thread, only while the predicate holds for the bound
 * object; the first one that fails drops the object and unsubscribes.
 */
final class OperatorConditionalBinding<T, R> implements Observable.Operator<T, T> {

  private static final String LOG_TAG = "ConditionalBinding";

  private R boundRef;
  private final Func1<? super R, Boolean> predicate;

  OperatorConditionalBinding(R bound, Func1<? super R, Boolean> predicate) {
    boundRef = bound;
    this.predicate = predicate;
  }

  @Override
  public Subscriber<? super T> call(final Subscriber<? super T> child) {
    // Passing child to the constructor shares its subscription list, so unsubscribe() below also
    // unsubscribes the child.
    return new Subscriber<T>(child) {

      @Override
      public void onCompleted() {
        Assertions.assertUiThread();
        if (shouldForwardNotification()) {
          child.onCompleted();
        } else {
          handleLostBinding("onCompleted");
        }
      }

      @Override
      public void onError(Throwable e) {
        Assertions.assertUiThread();
        if (shouldForwardNotification()) {
          child.onError(e);
        } else {
          handleLostBinding("onError");
        }
      }

      @Override
      public void onNext(T t) {
        Assertions.assertUiThread();
        if (shouldForwardNotification()) {
          child.onNext(t);
        } else {
          handleLostBinding("onNext");
        }
      }

      private boolean shouldForwardNotification() {
        // The null test comes first, so the predicate never sees null.
        return boundRef != null && predicate.call(boundRef);
      }

      private void handleLostBinding(String context) {
        Log.d(LOG_TAG, "bound object has become invalid; skipping " + context);
        boundRef = null;
        unsubscribe();
      }
    };
  }
}
