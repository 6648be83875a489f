package nz.co.jallavia.android.util;

import java.util.List;

import nz.co.jallavia.android.operators.OperatorOnErrorReturnValue;
import nz.co.jallavia.android.operators.OperatorOnErrorThrow;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * General utility functions related to manipulating {@link rx.Observable} instances.
 * 
 * <p>
 * Useful functions for working with instances of the {@link rx.Observable} class.
 * </p>
 * 
 */
public class JRXObservableUtil {

	/**
	 * Run the {@code throwable} {@link rx.functions.Func1} when the {@code observable}s
	 * {@link rx.Observer#onError(Throwable)} is called and use the {@link rx.functions.Func1}'s result as the
	 * {@link Throwable} to propagate.
	 * 
	 * @param observable the {@link rx.Observable} to attach to
	 * @param throwable the {@link rx.functions.Func1} to run when {@link rx.Observer#onError(Throwable)} is called
	 * @param <T> type of payloads observed by the {@link rx.Observable}
	 * @return a copy of the {@link rx.Observable} with the additional, throwing behaviour attached
	 */
	public static <T> Observable<T> onErrorThrow(Observable<T> observable, Func1<Throwable, Throwable> throwable) {
		// The operator is applied on subscription, so the function runs once per failing
		// subscription, not once for the returned observable.
		return observable.lift(new OperatorOnErrorThrow<T>(throwable));
	}

	/**
	 * Return an alternative value when the originating {@link rx.Observable} reports an error.
	 * 
	 * <p>
	 * Translates any {@link Throwable} passed into {@link rx.Observer#onError(Throwable)} into a fallback
	 * value, which subscribers receive instead of the error.
	 * </p>
	 */
	public static <T> Observable<T> onErrorReturnValue(Observable<T> observable, T value){
		// The same fallback instance is handed to every subscriber that sees an error; a mutable
		// value would be shared between them.
		return observable.lift(new OperatorOnErrorReturnValue<T>(value));
	}

	/**
	 * Each time the {@code observable} emits an item, that item will be added to {@code list}.
	 * 
	 * @param observable the {@link rx.Observable} to attach to
	 * @param list the object to add emitted objects to
	 * @param <T> the type of object returned by the {@code observable}
	 * @return the {@code observable} with the list-filling action attached
	 */
	public static <T> Observable<T> fillList(Observable<T> observable, final List<T> list) {
		// The list is filled only while someone subscribes; each subscription appends again, so
		// resubscribing duplicates entries.
		return observable.doOnNext(new Action1<T>() {
			@Override
			public void call(T t) {
				// Called on whatever thread emits, so a list shared across threads needs outside
				// synchronisation.
				list.add(t);
			}
		});
	}

}
