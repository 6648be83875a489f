/*
 * Wraps one JSAJob in an Observable that, on each subscription, validates the parameters, runs the
 * job synchronously on the subscribing thread, and emits its single result followed by completion.
 * The job can check for cancellation through a stoppable process that reports stopped once the
 * subscriber unsubscribes. Validation and execution failures go to onError unless the subscriber
 * has already unsubscribed.
 */
package nz.co.jallavia.android.observable;

import nz.co.meldavia.android.background.JSAJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import rx.Observable;
import rx.Subscriber;

/**
 * @param <J> Job
 * @param <P> Parameter
 * @param <T> Result
 */
public class JRXJobObservable<J extends JSAJob<P, T>, P, T> extends Observable<T> {

  protected JRXJobObservable(OnSubscribe<T> state) {
    super(state);
  }

  public static <J extends JSAJob<P, T>, P, T> JRXJobObservable<J, P, T> create(
      final J job) {
    // Null parameters still go through assertParams, so a job that rejects null fails here with
    // onError.
    return create(job, null);
  }

  public static <J extends JSAJob<P, T>, P, T> JRXJobObservable<J, P, T> create(
      final J job, final P params) {
    return new JRXJobObservable<J, P, T>(new OnSubscribe<T>() {

      @Override
      public void call(final Subscriber<? super T> subscriber) {
        if (subscriber.isUnsubscribed()) {
          return;
        }
        final JSAStoppableProcess process = new JSAStoppableProcess() {
          @Override
          public boolean isStopped() {
            return subscriber.isUnsubscribed();
          }
        };
        try {
          // Validation runs inside the try, so an exception it throws reaches the subscriber the
          // same way as an execution failure.
          job.assertParams(params);
          T result = job.execute(params, process);
          // A result produced after unsubscribing is discarded; no further check is made between
          // onNext and onCompleted.
          if (subscriber.isUnsubscribed()) {
            return;
          }
          subscriber.onNext(result);
          subscriber.onCompleted();
        }
        catch (Exception e) {
          if (subscriber.isUnsubscribed()) {
            return;
          }
          subscriber.onError(e);
        }

      }
    });
  }

}
