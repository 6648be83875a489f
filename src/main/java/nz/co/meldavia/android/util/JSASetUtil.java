package nz.co.meldavia.android.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Utilities for sets.
 * 
 */
public class JSASetUtil
{
	/**
	 * 
	 * A set that can only be filled up to a certain length before items are removed
	 * 
	 */
	public static class FixedLengthSet<E>
		extends LinkedHashSet<E>
	{
		private static final long serialVersionUID = -2452932917670243595L;
		protected final int mMaxCapacity;

		public FixedLengthSet(int maxCapacity)
		{
			mMaxCapacity = maxCapacity;
		}

		/**
		 * If this item does not exist, it is added; if the set then exceeds its
		 * maximum capacity, the first item in the set is removed.
		 *
		 * @return True if the item does not yet exist in the set
		 */
		@Override
		public boolean add(E e)
		{
			// An element that is already present is not moved or refreshed, so the order stays by
			// first insertion.
			if(super.add(e) == false)
				return false;
			// The size can go at most one over the limit after a single add, so removing one
			// element brings it back. With capacity 0 every add removes the item it just added and
			// still returns true.
			if(size() <= mMaxCapacity)
				return true;
			Iterator<E> iterator = iterator();
			if(iterator.hasNext())
				remove(iterator.next());
			return true;
		}
	}
}
