package nz.co.jallavia.android.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.observables.BlockingObservable;

/**
 * Utility class for common functions related to blocking {@link rx.Observable} instances.
 * 
 * <p>
 * Collection of {@link rx.observables.BlockingObservable} useful functions.
 * </p>
 * 
 */
public class JRXBlockingUtil {

	/**
	 * Collects the {@link rx.Observable} events into a {@link java.util.List} and returns the {@link java.util.List}.
	 * 
	 * @param observable an {@link rx.Observable} to convert into a list
	 * @param <T> the type of object returned by the {@link rx.Observable}
	 * @return the {@link rx.Observable}'s events as a {@link java.util.List}
	 * @throws Throwable if an error occurs within the {@link rx.Observable} propagate
	 */
	public static <T> List<T> blockToList(Observable<? extends T> observable) throws Throwable {
		// Blocks the calling thread until the observable completes; an onError is rethrown from
		// the iterator, so no partial list is returned.
		BlockingObservable<? extends T> blocking = BlockingObservable.from(observable);
		final Iterator<? extends T> iterator = blocking.toIterable().iterator();

		// An observable that completes without emitting yields an empty list, never null.
		final List<T> list = new ArrayList<T>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list;
	}

	/**
	 * Will block until the {@code observable} completes and gracefully swallow all the {@link rx.Observable}'s events.
	 * 
	 * @param observable an {@link rx.Observable} to block on
	 * @param <T> the type of object returned by the {@link rx.Observable}
	 * @throws Throwable if an error occurs within the {@link rx.Observable} propagate
	 */
	public static <T> void blockToCompletion(Observable<? extends T> observable) throws Throwable {
		// Same blocking and error behaviour as blockToList, but items are dropped rather than
		// kept.
		BlockingObservable<? extends T> blocking = BlockingObservable.from(observable);
		// Iterating to the end is what forces the wait for completion; the empty body is intended.
		for (T ignored : blocking.toIterable()) {
		}
	}
}
