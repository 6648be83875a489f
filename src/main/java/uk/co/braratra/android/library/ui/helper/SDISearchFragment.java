/*
 * Declares one callback that hands a search query to the implementer.
 */
package uk.co.braratra.android.library.ui.helper;

public interface SDISearchFragment {
    public void performSearch(String query);
}
