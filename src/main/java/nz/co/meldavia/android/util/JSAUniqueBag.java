/*
 * Hands out one integer id per distinct element, by equals and hashCode, from a counter that only
 * grows, so ids are never reused after remove or clear. In weak mode a WeakHashMap backs the bag,
 * whose entries drop once a key is collected and whose order is unspecified; otherwise a
 * LinkedHashMap keeps insertion order.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A collection whose elements are uniquely identified by ascending integers.
  */
public class JSAUniqueBag<T> {
        private final Map<T, Integer> mMap;
        private int mNextId;

        public JSAUniqueBag() {
                this(false);
        }

        public JSAUniqueBag(int initialCapacity) {
                this(false, initialCapacity);
        }

        public JSAUniqueBag(boolean weak) {
                mMap = weak ? new WeakHashMap< T, Integer>() : new LinkedHashMap<T, Integer>();
        }

        public JSAUniqueBag(boolean weak, int initialCapacity) {
                mMap = weak ? new WeakHashMap<T, Integer>(initialCapacity)
                        : new LinkedHashMap<T, Integer>(initialCapacity);
        }

        /**
         * A duplicate add returns the existing id without advancing the counter.
         */
        public int add(T object) {
                Integer id = mMap.get(object);
                if (id != null) {
                        return id;
                } else {
                        id = mNextId++;
                        mMap.put(object, id);
                        return id;
                }
        }

        /**
         * Returns the removed id, or -1 when the element was absent.
         */
        public int remove(T object) {
                Integer id = mMap.remove(object);
                if (id == null)
                        return -1;
                else
                        return id;
        }

        public void clear() {
                mMap.clear();
        }

        public Collection<T> getContents() {
                return mMap.keySet();
        }
}
