/*
 * Helpers for collections of WeakReference search, remove and unwrap by walking the iterator.
 * Along the way they prune any reference whose referent has been collected, so each call can
 * shrink the collection and needs an iterator that supports remove. Matching uses the referent's
 * equals, so a null target never matches.
 */
package nz.co.meldavia.android.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JSAWeakUtil {
        /**
         * Stops at the first match, so cleared references after it stay until a later call.
         */
        public static <T> boolean contains(Collection<WeakReference<T>> collection, T itemToLookForInCollection) {
                for (Iterator<WeakReference<T>> iterator = collection.iterator(); iterator.hasNext(); ) {
                        WeakReference<T> reference = iterator.next();
                        T referenceItem = reference.get();

                        if (referenceItem == null) {
                                iterator.remove();
                        } else {
                                if (referenceItem.equals(itemToLookForInCollection))
                                        return true;
                        }

                }

                return false;
        }

        /**
         * Drops only the first reference whose referent equals the item.
         */
        public static <T> boolean remove(Collection<WeakReference<T>> collection, T itemToRemove) {
                for (Iterator<WeakReference<T>> iterator = collection.iterator(); iterator.hasNext(); ) {
                        WeakReference<T> reference = iterator.next();
                        T referenceItem = reference.get();

                        if (referenceItem == null) {
                                iterator.remove();
                        } else {
                                if (referenceItem.equals(itemToRemove)) {
                                        iterator.remove();
                                        return true;
                                }
                        }
                }

                return false;
        }

        /**
         * Returns strong references to the live referents in list order, which keeps them from
         * being collected while the result is held.
         */
        public static <T> ArrayList<T> strip(List<WeakReference<T>> list) {
                ArrayList<T> stripped = new ArrayList<T>();

                for (Iterator<WeakReference<T>> iterator = list.iterator(); iterator.hasNext(); ) {
                        WeakReference<T> reference = iterator.next();
                        T referenceItem = reference.get();
                        if (referenceItem == null) {
                                iterator.remove();
                        } else {
                                stripped.add(referenceItem);
                        }
                }

                return stripped;
        }
}
