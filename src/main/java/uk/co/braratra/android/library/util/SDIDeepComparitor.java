package uk.co.braratra.android.library.util;

/**
 * Equality over an object's full contents, kept separate from equals().
 */
public interface SDIDeepComparitor {

	/**
	 * @param input the object to compare against
	 * @return true if input is equal to this instance
	 */
	public boolean deepEquals(Object input);
}
