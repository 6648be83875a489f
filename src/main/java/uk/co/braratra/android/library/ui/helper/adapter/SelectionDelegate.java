/*
 * Lets a caller ask whether the item at a list position is selected.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

public interface SelectionDelegate {

	public boolean isItemSelected(int position);
}
