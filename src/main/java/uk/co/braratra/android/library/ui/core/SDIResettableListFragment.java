/*
 * Declares an empty marker interface; implementers gain no methods from it.
 */
package uk.co.braratra.android.library.ui.core;

public interface SDIResettableListFragment {}
