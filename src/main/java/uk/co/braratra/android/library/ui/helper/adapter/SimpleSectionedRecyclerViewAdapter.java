/*
 * Wraps another RecyclerView adapter and inserts header rows before chosen item positions. For
 * each header, setSections records both its position in the base list and its shifted position in
 * the combined list. Every later call uses those records to map between the two numbering schemes.
 * Base view types are shifted up by one so that type 0 is left for headers. A data observer on the
 * base adapter passes its change events on, with their positions translated into the combined
 * list.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Comparator;

public abstract class SimpleSectionedRecyclerViewAdapter<W extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int SECTION_TYPE = 0;

	/**
	 * When false, the adapter reports zero rows, which hides the headers as well as the items. It
	 * is recomputed on each base-adapter change as whether the base adapter holds any items.
	 */
	private boolean mValid = true;
	private RecyclerView.Adapter mBaseAdapter;
	private final Context mContext;
	/**
	 * Keyed by combined-list position, so a header is found directly by position, and valueAt
	 * order follows ascending position.
	 */
	private SparseArray<Section> mSections = new SparseArray<>();

	public SimpleSectionedRecyclerViewAdapter(Context context, RecyclerView.Adapter recyclerBaseAdapter) {
		mBaseAdapter = recyclerBaseAdapter;
		mContext = context;
		mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeChanged(positionToSectionedPosition(positionStart), itemCount);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount);
			}
		});
	}

	protected abstract RecyclerView.ViewHolder onCreateSectionViewHolder(ViewGroup viewGroup);

	protected abstract void onBindSectionViewHolder(W holder, int sectionedPosition);

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == SECTION_TYPE) {
			return onCreateSectionViewHolder(parent);
		}
		// Removes the plus-one shift added in getItemViewType to recover the base adapter's own
		// type.
		return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (isSectionHeaderPosition(position)) {
			onBindSectionViewHolder((W) viewHolder, position);
		} else {
			mBaseAdapter.onBindViewHolder(viewHolder, sectionedPositionToPosition(position));
		}
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeaderPosition(position)
				? SECTION_TYPE
				: mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
	}

	public void setSections(Section[] sections) {
		mSections.clear();

		// Sorts the caller's array in place by first position, and the offset loop below depends
		// on this order.
		Arrays.sort(sections, new Comparator<Section>() {
			@Override
			public int compare(Section section, Section object) {
				return (section.firstPosition == object.firstPosition)
						? 0
						: ((section.firstPosition < object.firstPosition) ? -1 : 1);
			}
		});

		int offset = 0; // offset positions for the headers we're adding
		for (Section section : sections) {
			// Each earlier header pushes this one down by one row. For example, sections at 0 and
			// 3 land at 0 and 4.
			section.sectionedPosition = section.firstPosition + offset;
			mSections.append(section.sectionedPosition, section);
			++offset;
		}

		notifyDataSetChanged();
	}

	public int positionToSectionedPosition(int position) {
		int offset = 0;
		// Counts the headers whose first position is at or before this item. With headers at 0 and
		// 3, item 3 gets an offset of 2 and maps to 5.
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).firstPosition > position) {
				break;
			}
			++offset;
		}
		return position + offset;
	}

	public int sectionedPositionToPosition(int sectionedPosition) {
		if (isSectionHeaderPosition(sectionedPosition)) {
			return RecyclerView.NO_POSITION;
		}

		int offset = 0;
		// Subtracts one for each header at or above this row. With headers at 0 and 4, row 5 maps
		// back to item 3.
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			--offset;
		}
		return sectionedPosition + offset;
	}

	public boolean isSectionHeaderPosition(int position) {
		return mSections.get(position) != null;
	}

	public Section getSection(int position) {
		return mSections.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Header ids count down from Integer.MAX_VALUE by section index, so the first header gets
		// Integer.MAX_VALUE.
		return isSectionHeaderPosition(position)
				? Integer.MAX_VALUE - mSections.indexOfKey(position)
				: mBaseAdapter.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemCount() {
		return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
	}

	public static class Section {
		int firstPosition;
		int sectionedPosition;
		int title;

		public Section(int firstPosition, int title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}

		public int getTitle() {
			return title;
		}
	}
}
