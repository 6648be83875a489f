/*
 * Binds release rows from a cursor into a recycler list and supplies alphabetical sections for
 * fast scrolling. For each row, updateRow fills the title and artist lines and greys releases that
 * are unavailable or not playable. It then loads the cover image through updateRowImage, marks
 * selection and wires clicks to the stored listener. getSectionForPosition maps a position to one
 * of 27 labels, '#' followed by A to Z, using the first character of the release title.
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
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

/**
 * Display {@link SDIRelease} in a row.
 *
 * Requires:
 * - the cursor include at least sdirelease, sdiartist and image data.
 * - an implementation of {@link uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener.OnItemClickListener}
 *
 * @see SDIReleaseRecyclerAdapter.RowWrapper
 */
public class SDIReleaseRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIReleaseRecyclerAdapter.RowWrapper> implements SectionIndexer {

	/**
	 * Holds one row's views after ButterKnife.bind. Both image accessors return the same bound
	 * release view, which the fade-in base class and updateRowImage use.
	 */
	@JSAKeep
	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInViewHolder {

		protected TextView mReleaseTextView;
		protected TextView mArtistTextView;
		protected View mDownloadButton;
		protected View mNowPlayingIcon;
		protected SDIVolleyNetworkImageView mReleaseImageView;

		@JSAKeep
		public RowWrapper(View itemView) {
			super(itemView);
			ButterKnife.bind(this,itemView);
			mDownloadButton.setVisibility(View.GONE); // not used in this list
			mNowPlayingIcon.setVisibility(View.GONE); // not used in this list
		}

		@Override
		protected ImageView findImageView(View row) {
			return mReleaseImageView;
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			return mReleaseImageView;
		}
	}

	/** Cached release image size in pixels. */
	private final int                                   mImageSize;

	/** Data used to show section headers. */
	private final String[]                              mSections;

	/** Developer provided on item click listener. */
	private       uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;

	/** Allows developer to highlight selected items, and query "selected" state. */
	private       uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate                   mSelectionDelegate;

	/**
	 * Constructor.
	 *
	 * @param context the context.
	 * @param cursor  to bind to.
	 */
	public SDIReleaseRecyclerAdapter(Context context, Cursor cursor) {
		super(RowWrapper.class, context, cursor, R.layout.music_generic_item_row);
		// The list item height is requested as both the width and the height of each release
		// image.
		this.mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());

		// alphabet
		mSections = new String[27];
		String tempAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < mSections.length; i++) {
			// Index 0 holds '#' and the alphabet is shifted by one, so i = 1 gives 'A' and i = 26
			// gives 'Z'.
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

	// populates rows ------------------------------------------------------------------

	@Override
	protected void updateRow(final RowWrapper holder, Cursor cursor) {

		// artist name
		String artistName = null;
		final int artistNameColumnIndex = cursor.getColumnIndex("name");
		// A missing name column yields null rather than failing on the cursor read.
		String localArtistName = (artistNameColumnIndex != -1) ? cursor.getString(artistNameColumnIndex) : null;
		// Various artists takes precedence over the stored name. If neither applies, artistName
		// stays null and the artist line is hidden below.
		if (SDIRelease.hasVariousArtists(cursor)) {
			artistName = getContext().getString(R.string.various_artists);
		} else if (localArtistName != null) {
			artistName = SDIHtmlUtil.unescapeHtml4(localArtistName);
		}

		// establish greying
		int sdiReleaseAvailableIndex = cursor.getColumnIndex("sdirelease_available");
		// A missing sdirelease_available column leaves localAvailable false, which greys the row.
		// Only a present non-zero value, such as 1, counts as available.
		boolean localAvailable = (sdiReleaseAvailableIndex != -1 && cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0);

		// cache state - check if it's playable
		int cacheStateColumnIndex = cursor.getColumnIndex("sdirelease_cachestate");
		String value = cursor.getString(cacheStateColumnIndex);
		SDIRelease.CacheState cacheState = SDIRelease.CacheState.parse(value, SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);

		// release date - check if it's playable
		int releaseDateColumnIndex = cursor.getColumnIndex("releaseddate");
		String dateValue = cursor.getString(releaseDateColumnIndex);
		boolean released = SDIRelease.isReleased(dateValue);

		// release type - check if it's playable
		int releaseTypeColumnIndex = cursor.getColumnIndex("releasetype");
		int releaseType = cursor.getInt(releaseTypeColumnIndex);

		// Text is greyed when this is false or when the release is unavailable; both lines then
		// share the same grey colour.
		boolean playable = SDIPlayableUtil.isReleasePlayable(getContext(), releaseType, released, cacheState);

		// update row colours based on unavailability
		final int primaryTextColor = getContext().getResources().getColor((!localAvailable || !playable) ? uk.co.braratra.android.library.R.color.sdi_release_unavailable_text : R.color.music_item_row_primary);
		final int secondaryTextColor = getContext().getResources().getColor((!localAvailable || !playable) ? uk.co.braratra.android.library.R.color.sdi_release_unavailable_text : R.color.music_item_row_secondary);
		holder.mReleaseTextView.setTextColor(primaryTextColor);
		holder.mArtistTextView.setTextColor(secondaryTextColor);

		// release name
		final String globalName = cursor.getString(cursor.getColumnIndex("title"));
		// Titles are HTML-unescaped, and a null title shows as empty text.
		holder.mReleaseTextView.setText(globalName != null ? SDIHtmlUtil.unescapeHtml4(globalName) : "");

		// artist name
		if (holder.mArtistTextView != null) {
			holder.mArtistTextView.setText(artistName);
			// Hidden when no artist name was found, for example when there is no name column and
			// the release is not various artists.
			holder.mArtistTextView.setVisibility(artistName == null ? View.GONE : View.VISIBLE);
		}

		// if we aren't displaying images, finish
		if (holder.getImageView() == null) {
			// Returning here also skips the selection highlight and the click handlers set below.
			return;
		}

		// art
		updateRowImage(holder, cursor);
		updateRowImage(holder, cursor);

		// other items
		final int adapterPosition = cursor.getPosition();

		// selection highlighting
		if (mSelectionDelegate != null) {
			// This is only touched when a delegate is set; otherwise the activated state left from
			// the row's previous binding remains.
			holder.getRow().setActivated(mSelectionDelegate.isItemSelected(adapterPosition));
		}

		// item click listeners
		holder.getRow().setOnClickListener(new View.OnClickListener() {
			// Each bind installs new handlers that replace the earlier ones. They report
			// adapterPosition, the cursor position read at bind time.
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
	 * Reads the image list, release type and id from the cursor's current row, taking the id from
	 * column 4 by index. The cursor must therefore already be on the row being bound.
	 */
	public void updateRowImage(RowWrapper holder, Cursor cursor) {

		// read columns
		final String imageList = cursor.getString(cursor.getColumnIndex("image"));
		final int type = cursor.getInt(cursor.getColumnIndex("releasetype"));
		final long localId = cursor.getLong(4);

		// placeholder image resource
		final int placeholderImageResource = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;

		// configure imageview in wrapper
		final SDIVolleyNetworkImageView imageView = holder.getImageView();
		if (imageView == null) {
			return;
		}
		imageView.setDefaultImageResId(placeholderImageResource);
		// Fade-in stays on unless fading once only is enabled and this id has already faded; for
		// example, fade-once on with an id that has faded gives no fade.
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(localId));

		// update image
		SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageList, type, localId, true, mImageSize, mImageSize);

	}

	// provides sections for fast scroll -------------------------------------------

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Past-the-end positions clamp to the last row. An empty adapter gives -1, and
		// moveToPosition(-1) leaves the cursor before the first row, so the check below returns 0.
		position = position >= getItemCount() ? getItemCount() - 1 : position;
		// Moves the adapter's own cursor, which stays at this position after the call returns.
		getCursor().moveToPosition(position);
		if (getCursor().getPosition() == -1) { // cursor is empty
			return 0;
		}

		// Sections use the title's first character, so a title such as "The blue" goes under 'T',
		// section 20.
		final int sortColumnIndex = getCursor().getColumnIndex("title");
		String sortValue = getCursor().getString(sortColumnIndex);
		if (TextUtils.isEmpty(sortValue)) {
			return 0;
		}

		// A first character outside A to Z after upper-casing, such as a digit, matches nothing
		// and falls to section 0, which is '#'.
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
