package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers, including a map whose key equality comes from a caller-supplied function rather
 * than from the keys themselves.
 */
public class JSAMapUtil {
	/**
	 * Implementations must keep the usual contract: keys that are equal must give the same
	 * hashCode, or lookups and union will miss duplicates.
	 */
	public interface ProxyHashFunction <K> {
		boolean equals( K lhs, K rhs );

		int hashCode( K key );
	}

	public interface MapValueFunction <S, T> {
		T getValue( S key );
	}

	public interface MapKeyFunction <S, T> {
		S getKey( T value );
	}

	/**
	 * Merge two sets together using a custom aggregation method for determining what a unique value
	 * is.
	 * 
	 * @param s1 The first set.
	 * @param s2 The second set.
	 * @param function {@link ProxyHashFunction}
	 * @return The union of the two sets, using the custom aggregation method to determine what the
	 *         unique values are.
	 */
	public static <T> Collection<T> union( final Collection<? extends T> s1,
			final Collection<? extends T> s2, final ProxyHashFunction<T> function ) {
		if( s1 == null ) {
			throw new IllegalArgumentException("s1 cannot be null");
		} else if( s2 == null ) {
			throw new IllegalArgumentException("s2 cannot be null");
		} else if( function == null ) {
			throw new IllegalArgumentException("function cannot be null");
		}
		// Duplicates collapse by the function's equality. When two keys match, the first one put
		// stays as the key, so for matching items s1 wins over s2.
		ProxyHashMap<T, Object> map = new ProxyHashMap<T, Object>(function);
		for( T t : s1 ) {
			map.put(t, null);
		}
		for( T t : s2 ) {
			map.put(t, null);
		}
		return map.keyCollection();
	}

	/**
	 * Convert to a {@link HashMap}
	 * 
	 * @param map The map to convert
	 * @return @ref map if it is already a {@link HashMap}, otherwise a new map with the same values
	 *         as @ref map.
	 */
	public static <S, T> HashMap<S, T> toHashMap( final Map<S, T> map ) {
		if( map == null ) {
			return null;
		}
		// The same instance comes back uncast-copied, so changes to the result also change the
		// argument.
		if( map instanceof HashMap ) {
			return (HashMap<S, T>) map;
		}
		return new HashMap<S, T>(map);
	}

	/**
	 * Map a list of keys to a new {@link Map}
	 * 
	 * @param keys The list to convert
	 */
	public static <S, T> HashMap<S, T> mapKeys( final Collection<? extends S> keys,
			final MapValueFunction<S, T> function ) {
		if( keys == null ) {
			throw new IllegalArgumentException("keys cannot be null");
		} else if( function == null ) {
			throw new IllegalArgumentException("function cannot be null");
		}
		HashMap<S, T> result = new HashMap<S, T>();
		for( S key : keys ) {
			// A later key equal to an earlier one overwrites its value.
			result.put(key, function.getValue(key));
		}
		return result;
	}

	/**
	 * Map a list of values to a new {@link Map}
	 * 
	 * @param values The list to convert
	 */
	public static <S, T> HashMap<S, T> mapValues( final Collection<? extends T> values,
			final MapKeyFunction<S, T> function ) {
		if( values == null ) {
			throw new IllegalArgumentException("values cannot be null");
		} else if( function == null ) {
			throw new IllegalArgumentException("function cannot be null");
		}
		HashMap<S, T> result = new HashMap<S, T>();
		for( T value : values ) {
			// When two values give the same key, the last one in iteration order wins.
			result.put(function.getKey(value), value);
		}
		return result;
	}

	/**
	 * Wraps a key so HashMap uses the proxy function for hashing and equality.
	 */
	private static final class ProxyHashItem <K> {
		private final ProxyHashFunction<K> mFunction;
		private final K mKey;

		public ProxyHashItem( final ProxyHashFunction<K> function, final K key ) {
			mFunction = function;
			mKey = key;
		}

		@Override
		public int hashCode() {
			return mFunction.hashCode(mKey);
		}

		@Override
		public boolean equals( Object o ) {
			if( o == null ) {
				return false;
			}
			// Assumes the other object is also a ProxyHashItem; anything else throws
			// ClassCastException.
			ProxyHashItem<K> other = (ProxyHashItem<K>) o;
			return mFunction.equals(mKey, other.mKey);
		}
	}

	/**
	 * Map backed by a {@link HashMap} that uses a {@link ProxyHashFunction} implementation to manage
	 * the keys.
	 */
	public static class ProxyHashMap <K, V> {
		private final HashMap<ProxyHashItem<K>, V> mBackingMap;
		private final ProxyHashFunction<K> mFunction;

		public ProxyHashMap( final ProxyHashFunction<K> function ) {
			if( function == null ) {
				throw new IllegalArgumentException();
			}
			mBackingMap = new HashMap<ProxyHashItem<K>, V>();
			mFunction = function;
		}

		public boolean containsKey( K key ) {
			return mBackingMap.containsKey(new ProxyHashItem<K>(mFunction, key));
		}

		public V get( K key ) {
			return mBackingMap.get(new ProxyHashItem<K>(mFunction, key));
		}

		public V put( K key, V value ) {
			return mBackingMap.put(new ProxyHashItem<K>(mFunction, key), value);
		}

		/**
		 * @return {@link Collection} of all of the keys in the map.
		 */
		public Collection<K> keyCollection() {
			return JSAArrayUtil
					.map(mBackingMap.keySet(), new JSAArrayUtil.MapFunction<ProxyHashItem<K>, K>() {
						@Override
						public K map( ProxyHashItem<K> t ) {
							return t.mKey;
						}
					});
		}
	}

	/**
	 * {@link LinkedHashMap} extension that will limit the number of elements in the map
	 */
	public static class FixedLengthMap <K, V> extends LinkedHashMap<K, V> {
		protected int mMaxCapacity;
		private static final long serialVersionUID = 5483099022617807900L;

		public FixedLengthMap( int capacity ) {
			// Initial capacity 0 with the default load factor; false keeps insertion order, true
			// in the other constructors gives least-recently-accessed eviction.
			super(0, 0.75f, false);
			mMaxCapacity = capacity;
		}

		public FixedLengthMap( int capacity, boolean accessOrder ) {
			super(0, 0.75f, accessOrder);
			mMaxCapacity = capacity;
		}

		public FixedLengthMap( int capacity, Map<K, V> output ) {
			super(0, 0.75f, false);
			if( output == null ) {
				throw new IllegalArgumentException();
			}
			mMaxCapacity = capacity;
			// A source larger than the capacity keeps only its last entries in iteration order.
			putAll(output);
		}

		public FixedLengthMap( int capacity, boolean accessOrder, Map<K, V> output ) {
			super(0, 0.75f, accessOrder);
			if( output == null ) {
				throw new IllegalArgumentException();
			}
			mMaxCapacity = capacity;
			putAll(output);
		}

		@Override
		protected boolean removeEldestEntry( Map.Entry<K, V> eldest ) {
			// Called after each insert, so the map holds at most mMaxCapacity entries; a capacity
			// of 0 or less removes every new entry right away.
			return size() > mMaxCapacity;
		}
	}
}
