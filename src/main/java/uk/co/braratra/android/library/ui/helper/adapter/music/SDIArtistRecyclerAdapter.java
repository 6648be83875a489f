/*
 * Binds artist rows from a cursor into a recycler list and supplies alphabetical sections for fast
 * scrolling. The base adapter inflates the shared row layout into RowWrapper holders and hands
 * each cursor row to updateRow. updateRow sets the name and album count, greys artists that are
 * unplayable or have no available releases, loads the artist image, marks selection and wires
 * clicks to the stored listener. getSectionForPosition reads the sort name at a position to pick
 * one of 27 section labels: '#' followed by A to Z.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.ButterKnife;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

/**
 * Adapter for {@link uk.co.braratra.android.library.eo.SDIArtist} rows.
 *
 * Usage notes:
 * - needs a {@link uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener.OnItemClickListener} to be set
 *
 * @see SDIArtistRecyclerAdapter.RowWrapper
 */
public class SDIArtistRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIArtistRecyclerAdapter.RowWrapper> implements SectionIndexer {

	/**
	 * Holds one row's views, filled by ButterKnife.bind. Both image accessors return the same
	 * bound view, which the fade-in base class and updateRowImage then act on.
	 */
	@JSAKeep
	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInViewHolder {

		protected TextView                 mPrimaryTextView;
		protected TextView                 mSecondaryTextView;
		protected View                     mDowloadButton;
		protected View                     mNowPlayingIcon;
		protected SDIVolleyNetworkImageView mImageView;

		@JSAKeep
		public RowWrapper(View row) {
			super(row);
			ButterKnife.bind(this, row);
			mDowloadButton.setVisibility(View.GONE); // not used in this list
			mNowPlayingIcon.setVisibility(View.GONE); // not used in this list
		}

		@Override
		protected ImageView findImageView(View row) {
			return mImageView;
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			return mImageView;
		}
	}

	/**
	 * List preferred item height in pixels, reused as the square size requested for artist images.
	 */
	private final int                                   mRowHeight;
	/**
	 * Holds 27 section labels: index 0 is '#' and indexes 1 to 26 are A to Z, so 'A' sits at 1 and
	 * 'Z' at 26.
	 */
	private final String[]                              mSections;
	private       SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
	/**
	 * Optional; when it is null, updateRow leaves the row's activated state as it was from its
	 * previous binding.
	 */
	private       uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate mSelectionDelegate;

	/**
	 * Constructor.
	 *
	 * @param context the context.
	 * @param cursor  to bind to.
	 */
	public SDIArtistRecyclerAdapter(Context context, Cursor cursor) {
		super(RowWrapper.class, context, cursor, R.layout.music_generic_item_row);
		this.mRowHeight = JSADimensionUtil.getListPreferredItemHeight(getContext());

		// alphabet
		mSections = new String[27];
		String tempAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < mSections.length; i++) {
			// Shifted by one because index 0 is taken by '#'; for i = 1 this reads charAt(0),
			// which is 'A'.
			char character = (i == 0) ? '#' : tempAlpha.charAt(i - 1);
			mSections[i] = String.valueOf(character);
		}
	}

	public void setOnItemClickListener(SDIRecyclerItemClickListener.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setSelectionDelegate(uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate selectionDelegate) {
		mSelectionDelegate = selectionDelegate;
	}

	@Override
	protected void updateRow(final RowWrapper holder, Cursor cursor) {

		// establish greying
		final int sdiReleaseCountColumnIndex = cursor.getColumnIndex("available_sdirelease_count");
		// A missing count column counts as available. Only a present count of 0 greys the row; for
		// example, 0 available releases gives grey text even when the artist is playable.
		boolean unavailable = (sdiReleaseCountColumnIndex != -1 && cursor.getInt(sdiReleaseCountColumnIndex) == 0);

		// cache state - check if it's playable
		int cacheStateColumnIndex = cursor.getColumnIndex("sdiartist_cachestate");
		String value = cursor.getString(cacheStateColumnIndex);
		SDIArtist.CacheState cacheState = SDIArtist.CacheState.parse(value, SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		int artistTypeColumnIndex = cursor.getColumnIndex("artisttype");
		int artistType = cursor.getInt(artistTypeColumnIndex);
		boolean playable = SDIPlayableUtil.isArtistPlayable(getContext(), artistType, cacheState);

		// update row colours based on unavailability
		final int primaryTextColor = getContext().getResources().getColor((!playable || unavailable) ? uk.co.braratra.android.library.R.color.sdi_release_unavailable_text : R.color.music_item_row_primary);
		final int secondaryTextColor = getContext().getResources().getColor((!playable || unavailable) ? uk.co.braratra.android.library.R.color.sdi_release_unavailable_text : R.color.music_item_row_secondary);
		holder.mPrimaryTextView.setTextColor(primaryTextColor);
		holder.mSecondaryTextView.setTextColor(secondaryTextColor);

		// name, read from column 1
		String name = cursor.getString(1);
		holder.mPrimaryTextView.setText(name != null ? SDIHtmlUtil.unescapeHtml4(name) : "");

		// release count
		final int sdiReleaseCountIndex = cursor.getColumnIndex("sdirelease_count");
		int numReleases = cursor.getInt(sdiReleaseCountIndex);
		// Zero releases hides the second line, though its text is still set below. A count of 1
		// reads "1 " plus the album string, and a count of 3 reads "3 " plus the albums string.
		holder.mSecondaryTextView.setVisibility(numReleases == 0 ? View.GONE : View.VISIBLE);
		String releaseText = numReleases + " " + (numReleases == 1 ? getContext().getString(R.string.album) : getContext().getString(R.string.albums));
		holder.mSecondaryTextView.setText(releaseText);

		// art
		updateRowImage(holder, cursor);

		// other items
		final int adapterPosition = cursor.getPosition();

		// selection highlighting
		if (mSelectionDelegate != null) {
			holder.getRow().setActivated(mSelectionDelegate.isItemSelected(adapterPosition));
		}

		// New listeners are set on every bind, replacing those from the row this holder showed
		// before. Each one reports adapterPosition, the cursor position read at bind time, not the
		// position at click time.
		holder.getRow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnItemClickListener.onItemClick(v, adapterPosition);
			}
		});
		holder.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return mOnItemClickListener.onItemLongClick(v, adapterPosition);
			}
		});
	}

	/**
	 * Reads the url, artist type and sdiid from the cursor's current row, so the cursor must
	 * already be on the row being bound. Fade-in stays on unless fading once only is enabled and
	 * this sdiid has already faded; for example, fade-once on with an id that has faded gives no
	 * fade.
	 */
	public void updateRowImage(RowWrapper holder, Cursor cursor) {

		// read columns
		final String url = cursor.getString(cursor.getColumnIndex("url"));
		final int type = cursor.getInt(cursor.getColumnIndex("artisttype"));
		final long localId = cursor.getLong(cursor.getColumnIndex("sdiid"));

		// configure imageview in wrapper
		final SDIVolleyNetworkImageView imageView = holder.getImageView();
		imageView.setDefaultImageResId(R.drawable.ic_artist_list_default);
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(localId));

		// update image
		SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, url, type, localId, mRowHeight);
	}

	// provides sections for fast scroll -------------------------------------------

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Clamps past-the-end positions to the last row. With an empty adapter this gives -1,
		// which the empty check below catches.
		position = position >= getItemCount() ? getItemCount() - 1 : position;
		// Moves the adapter's own cursor, which stays at this position after the call returns.
		getCursor().moveToPosition(position);
		final int sortColumnIndex = getCursor().getColumnIndex("sort_name");
		// Without a sort_name column, every position maps to section 0, which is '#'.
		if (sortColumnIndex == -1) {
			return 0;
		}
		if (getCursor().getPosition() == -1) { // cursor is empty
			return 0;
		}

		String sortValue = getCursor().getString(sortColumnIndex);
		if (TextUtils.isEmpty(sortValue)) {
			return 0;
		}

		// Compares the upper-cased first character with each label. For example, "blue" gives 'B'
		// and section 2, while a name starting with a digit or any character outside A to Z
		// matches nothing and falls to section 0.
		for (int i = 0; i < mSections.length; i++) {
			char targetChar = sortValue.toUpperCase().charAt(0);
			char sectionChar = mSections[i].charAt(0);
			if (targetChar == sectionChar) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getPositionForSection(int i) {
		return 0;
	}

}
