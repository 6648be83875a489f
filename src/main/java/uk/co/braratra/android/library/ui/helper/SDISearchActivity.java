package uk.co.braratra.android.library.ui.helper;

/**
 * Common interface that all search activities implement.
 */
public interface SDISearchActivity {

	/**
	 * Gets the query string
	 */
	public String getQuery();

	/**
	 * Gets the page size
	 */
	public int getPageSize();

}
