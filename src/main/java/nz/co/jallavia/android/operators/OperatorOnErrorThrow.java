/*
 * Replaces an upstream error with the throwable returned by mThrowFunction, passing values and
 * completion through unchanged. The error is first reported to the RxJavaPlugins error handler. If
 * either step throws, the child instead receives a CompositeException holding the original error
 * and the thrown one.
 */
package nz.co.jallavia.android.operators;

import java.util.Arrays;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.CompositeException;
import rx.functions.Func1;
import rx.plugins.RxJavaPlugins;

public final class OperatorOnErrorThrow<T> implements Observable.Operator<T, T> {

    final Func1<Throwable, ? extends Throwable> mThrowFunction;

    public OperatorOnErrorThrow(Func1<Throwable, ? extends Throwable> throwFunction) {
        mThrowFunction = throwFunction;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {
        // Building on the child shares its subscription list, so unsubscribing the child also
        // stops upstream.
        return new Subscriber<T>(child) {

            @Override
            public void onNext(T o) {
                child.onNext(o);
            }

            @Override
            public void onError(Throwable e) {
                try {
                    RxJavaPlugins.getInstance().getErrorHandler().handleError(e);
                    Throwable ex = mThrowFunction.call(e);
                    child.onError(ex);
                } catch (Throwable thrownException) {
                    child.onError(new CompositeException(Arrays.asList(e, thrownException)));
                }
            }

            @Override
            public void onCompleted() {
                child.onCompleted();
            }
        };
    }
}
