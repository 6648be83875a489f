/*
 * Pairs a non-null value with an integer priority and picks the value with the highest priority
 * from a set. The constants rank levels from main at 0 up to dynamic at 5.
 */
package nz.co.braranex.android.util;

import java.util.Set;

public class JDHPrioritisedObject<T> {
	
	public static final int MAIN_MODULE_PRIORITY = 0;
	
	public static final int THIRD_PRODUCT_FLAVOR_MODULE_PRIORITY = 1;
	public static final int SECOND_PRODUCT_FLAVOR_MODULE_PRIORITY = 2;
	public static final int PRODUCT_FLAVOR_MODULE_PRIORITY = 3;
	public static final int BUILD_TYPE_MODULE_PRIORITY = 4;
	
	public static final int DYNAMIC_MODULE_PRIORITY = 5;
	
	private final int mPriority;
	private final T mObject;
	
	public JDHPrioritisedObject(int priority, T object) {
		if(object == null) {
			throw new NullPointerException("object cannot be null");
		}
		mPriority = priority;
		mObject = object;
	}
	
	/**
	 * Returns null for an empty set. Equal priorities are not skipped, so among ties the entry
	 * iterated last wins; for priorities 3, 5, 5, the second 5 seen is returned.
	 */
	public static <T> T getHighestPriorityObject(Set<JDHPrioritisedObject<T>> objects) {
		int size = objects.size();
		if(size == 0) {
			return null;
		}
		// Starting at Integer.MIN_VALUE means the first entry always replaces the initial null, so
		// a non-empty set never yields null.
		int priority = Integer.MIN_VALUE;
		T topObject = null;
		for(JDHPrioritisedObject<T> prioritisedObject : objects) {
			if(prioritisedObject.mPriority < priority) {
				continue;
			}
			topObject = prioritisedObject.mObject;
			priority = prioritisedObject.mPriority;
		}
		return topObject;
	}
	
}
