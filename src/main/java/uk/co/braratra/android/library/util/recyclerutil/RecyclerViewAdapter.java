/*
 * Base adapter declaring the selection and reorder operations that its subclasses implement.
 */
package uk.co.braratra.android.library.util.recyclerutil;

import android.support.v7.widget.RecyclerView;

/**
 * A recycler adapter whose rows can be selected and reordered.
 *
 * @param <T>  The item type.
 * @param <VH> The view holder type.
 */
public abstract class RecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * An empty default, so a subclass overrides it only if it binds rows here.
	 */
	@Override
	public void onBindViewHolder(VH holder, int position) {
	}

	public abstract void toggleSelection(int pos);

	public abstract void setSelected(int pos);

	public abstract void clearSelection(int pos);

	public abstract void clearSelections();

	public abstract void swapPositions(int fromPosition, int toPosition);
}
