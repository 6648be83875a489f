/*
 * Wraps one background job in an RxJava Observable that runs the job synchronously on whatever
 * thread subscribes. An OnExecute strategy decides how the job is invoked and how a failure is
 * turned into a fallback result. The three nested strategies differ only in the bundle they pass
 * (a stored one or null) and in whether failures go through the job or pass through untouched.
 * Each subscription builds a main-looper Handler and a stoppable process whose stopped flag
 * follows the subscriber's unsubscribed state, and hands both to the strategy. Success emits one
 * item and completes; failure ends in onError with either an OnExecuteException or the raw
 * exception.
 */
package nz.co.jallavia.android.observable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import rx.Observable;
import rx.Subscriber;

@Deprecated
public class JRXBackgroundJobObservable<J extends JSABackgroundJob<T>, T> extends Observable<T> {

  /**
   * Protected so that instances come from the create factories, which supply the subscribe
   * behaviour.
   */
  protected JRXBackgroundJobObservable(OnSubscribe<T> state) {
    super(state);
  }

  public static <J extends JSABackgroundJob<T>, T> JRXBackgroundJobObservable<J, T> create(
      final Context context, final J job) {
    // SimpleOnExecute passes a null bundle to the job, both when running it and when handling its
    // failure.
    return create(context, job, new SimpleOnExecute<J, T>());
  }

  public static <J extends JSABackgroundJob<T>, T> JRXBackgroundJobObservable<J, T> create(
      final Context context, final J job, final OnExecute<J, T> onExecute) {
    return new JRXBackgroundJobObservable<J, T>(new OnSubscribe<T>() {

      @Override
      public void call(final Subscriber<? super T> subscriber) {
        // Skips the job entirely when the subscriber unsubscribed before the work started.
        if (subscriber.isUnsubscribed()) {
          return;
        }
        // Bound to the main looper so the job can post work to the UI thread even though this call
        // may run on a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Lets the job poll for cancellation: isStopped turns true once the subscriber
        // unsubscribes, and the same object is passed to handleException.
        final JSAStoppableProcess process = new JSAStoppableProcess() {
          @Override
          public boolean isStopped() {
            return subscriber.isUnsubscribed();
          }
        };
        try {
          T result = onExecute.execute(context, job, handler, process);
          if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(result);
          }
          // Checked again because the subscriber may unsubscribe inside onNext, in which case
          // onCompleted is not delivered.
          if (!subscriber.isUnsubscribed()) {
            subscriber.onCompleted();
          }
        }
        catch (Exception e) {
          // A failure after unsubscribing is dropped, and the strategy's handleException is not
          // called.
          if (subscriber.isUnsubscribed()) {
            return;
          }
          try {
            // The strategy may turn the failure into a fallback result, but the stream still ends
            // in an error; that result travels inside OnExecuteException for the subscriber to
            // read.
            T result = onExecute.handleException(
                context,
                job,
                e,
                handler,
                process);
            subscriber.onError(new OnExecuteException(job, e, result));
          }
          catch (PassThroughException pte) {
            // getCause is the exception the job threw, so the subscriber receives it unwrapped.
            subscriber.onError(pte.getCause());
          }
        }

      }
    });
  }

  /**
   * Strategy for invoking a job: execute may throw any exception, and handleException either
   * returns a fallback result or throws PassThroughException to deliver the original failure as
   * is.
   */
  public static interface OnExecute<J extends JSABackgroundJob<T>, T> {
    public T execute(
        final Context context,
        final J job,
        final Handler handler,
        final JSAStoppableProcess process)
        throws Exception;

    public T handleException(
        final Context context,
        final J job,
        final Exception e,
        final Handler handler,
        final JSAStoppableProcess process)
        throws PassThroughException;
  }

  /**
   * Forwards the bundle given at construction to every execute and handleException call on the
   * job.
   */
  public static class BundleOnExecute<J extends JSABackgroundJob<T>, T> implements OnExecute<J, T> {

    private final Bundle mBundle;

    public BundleOnExecute(Bundle bundle) {
      mBundle = bundle;
    }

    @Override
    public T execute(
        Context context,
        J job,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws Exception {
      return job.execute(
          context,
          mBundle,
          userUIHandler,
          stoppableProcess);
    }

    @Override
    public T handleException(
        Context context,
        J job,
        Exception e,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws PassThroughException {
      return job.handleException(
          context,
          mBundle,
          e,
          userUIHandler,
          stoppableProcess);
    }
  };

  /**
   * Same forwarding as BundleOnExecute but with a null bundle, so the job's own handleException
   * decides the fallback.
   */
  public static class SimpleOnExecute<J extends JSABackgroundJob<T>, T> implements OnExecute<J, T> {

    @Override
    public T execute(
        Context context,
        J job,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws Exception {
      return job.execute(
          context,
          null,
          userUIHandler,
          stoppableProcess);
    }

    @Override
    public T handleException(
        Context context,
        J job,
        Exception e,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws PassThroughException {
      return job.handleException(
          context,
          null,
          e,
          userUIHandler,
          stoppableProcess);
    }
  };

  /**
   * Runs the job with a null bundle and never asks it to handle failures, so every exception
   * reaches the subscriber unwrapped.
   */
  public static class SimplePassThroughExceptionOnExecute<J extends JSABackgroundJob<T>, T>
      implements OnExecute<J, T> {

    @Override
    public T execute(
        Context context,
        J job,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws Exception {
      return job.execute(
          context,
          null,
          userUIHandler,
          stoppableProcess);
    }

    @Override
    public T handleException(
        Context context,
        J job,
        Exception e,
        Handler userUIHandler,
        JSAStoppableProcess stoppableProcess)
        throws PassThroughException {
      throw new PassThroughException(e);
    }
  };

  /**
   * Unchecked so handleException can throw it; create unwraps it and delivers the wrapped
   * exception.
   */
  public static final class PassThroughException extends RuntimeException {

    private static final long serialVersionUID = -8379584338303307832L;

    public PassThroughException(Exception e) {
      super(e);
    }
  }

  /**
   * Error delivered when a strategy handled a failure; the constructor is private, so only create
   * builds it.
   */
  public static final class OnExecuteException extends Exception {

    private static final long serialVersionUID = -2799734199439717997L;
    /**
     * Transient, like mJob, so the serialized form keeps only the original exception.
     */
    private final transient Object mHandledResult;
    private final Exception mOriginal;
    private final transient JSABackgroundJob<?> mJob;

    private OnExecuteException(JSABackgroundJob<?> job, Exception original, Object handledResult) {
      mJob = job;
      mOriginal = original;
      mHandledResult = handledResult;
    }

    public Exception getOriginalException() {
      return mOriginal;
    }

    public Object getHandledResult() {
      return mHandledResult;
    }

    /**
     * Output is the class name, then the job class and handled result in brackets, then a newline
     * and the original exception's full stack trace, e.g. "...OnExecuteException[in some.Job,
     * handled result: null]" followed by the trace.
     */
    @Override
    public String toString() {
      StringWriter w = new StringWriter();
      mOriginal.printStackTrace(new PrintWriter(w));
      String orgException = w.toString();
      return getClass().getName()
          + "["
          + "in "
          + mJob.getClass().getName()
          + ", "
          + "handled result: "
          + mHandledResult
          + "]\n"
          + orgException;
    }
  }

}
