package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

import java.util.List;

/**
 * A list adapter whose {@link #getItemViewType(int)} returns view type ids (for example layout resource ids) instead
 * of indices, so that adapters can be merged: the merging adapter turns the ids into indices of its own.
 */
public interface JSAViewTypeIndexedAdapter extends ListAdapter {

    /**
     * @return every view type id that {@link #getItemViewType(int)} may return
     */
    List<Integer> getItemViewTypeIds();
}
