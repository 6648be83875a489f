/*
 * Turns an upstream error into one fallback value followed by completion, while values and normal
 * completion pass straight through. The subscriber built in call keeps a done flag so only the
 * first terminal signal reaches the child. On error it reports the throwable to the RxJavaPlugins
 * error handler, unsubscribes from upstream, emits mValue and completes. If any of those steps
 * throws, the child gets a CompositeException of both throwables instead.
 */
package nz.co.jallavia.android.operators;

import java.util.Arrays;

import rx.Observable;
import rx.Producer;
import rx.Subscriber;
import rx.exceptions.CompositeException;
import rx.exceptions.Exceptions;
import rx.plugins.RxJavaPlugins;

public final class OperatorOnErrorReturnValue<T>  implements Observable.Operator<T, T> {

    final T mValue;

    public OperatorOnErrorReturnValue(T value) {
        mValue = value;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {

        final Subscriber<T> subscriber = new Subscriber<T>() {

            private boolean mDone = false;

            @Override
            public void onNext(T value) {

                if (mDone) {
                    return;
                }

                child.onNext(value);
            }

            @Override
            public void onError(Throwable e) {

                if (mDone) {
                    // A signal arriving after termination is dropped, but fatal errors are still
                    // rethrown rather than swallowed.
                    Exceptions.throwIfFatal(e);
                    return;
                }

                mDone = true;

                try {
                    RxJavaPlugins.getInstance().getErrorHandler().handleError(e);
                    // Upstream is cut off before the fallback goes out, so no further upstream
                    // signals follow it.
                    unsubscribe();
                    child.onNext(mValue);
                } catch (Throwable e2) {
                    // The return skips onCompleted, so a child that got this error never also sees
                    // completion.
                    child.onError(new CompositeException(Arrays.asList(e, e2)));
                    return;
                }

                child.onCompleted();
            }

            @Override
            public void onCompleted() {

                if (mDone) {
                    return;
                }

                mDone = true;

                child.onCompleted();
            }

            @Override
            public void setProducer(final Producer producer) {
                child.setProducer(new Producer() {
                    @Override public void request(long n) {
                        producer.request(n);
                    }
                });
            }
        };

        // Adding to the child ties this subscriber to its lifetime: unsubscribing the child also
        // unsubscribes upstream.
        child.add(subscriber);

        return subscriber;
    }
}
