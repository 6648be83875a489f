package rx.android;

import android.os.Looper;

import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/** Subscriptions for working with Android. */
public final class AndroidSubscriptions {
  
  /**
   * Static methods only. Even reflective instantiation fails here.
   */
  private AndroidSubscriptions() {
    throw new AssertionError("No instances");
  }

  /**
   * Creates a subscription that runs the given action on the main thread when unsubscribed.
   *
   * @param action
   *     action to invoke
   */
  public static Subscription unsubscribeInUiThread(final Action0 action) {
    return Subscriptions.create(new Action0() {

      /** {@inheritDoc} */
      @Override
      public void call() {
        // On the main thread the action runs at once. Anywhere else it is posted to a main-thread
        // worker.
        if (Looper.getMainLooper() == Looper.myLooper()) {
          action.call();
        } else {
          final Scheduler.Worker worker = AndroidSchedulers.mainThread().createWorker();
          worker.schedule(new Action0() {
            
            /** {@inheritDoc} */
            @Override
            public void call() {
              action.call();
              // The worker is released after its single run.
              worker.unsubscribe();
            }
          });
        }
      }
    });
  }

}
