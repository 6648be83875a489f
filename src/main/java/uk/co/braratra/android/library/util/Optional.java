/*
 * Wraps a value that may be null. A null value is represented by the shared EMPTY instance, and
 * orElse returns the fallback for it.
 */
package uk.co.braratra.android.library.util;

/**
 * A value that may be absent, for the observables that report an item or its absence.
 */
public final class Optional<T> {

	/**
	 * One instance serves every type; it holds null, so the unchecked cast in empty() cannot fail.
	 */
	private static final Optional<?> EMPTY = new Optional<Object>(null);

	private final T mValue;

	private Optional(T value) {
		mValue = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> empty() {
		return (Optional<T>)EMPTY;
	}

	public static <T> Optional<T> of(T value) {
		if (value == null) {
			// of rejects null; ofNullable is for values that may be absent.
			throw new NullPointerException("value cannot be null");
		}
		return new Optional<T>(value);
	}

	public static <T> Optional<T> ofNullable(T value) {
		return value == null ? Optional.<T>empty() : new Optional<T>(value);
	}

	public T orElse(T other) {
		return mValue != null ? mValue : other;
	}
}
