/*
 * Binds each cursor row to a grid cell that shows an artist name in white above a network-loaded
 * image. Each bind sets the cell height to the column width and reads the name from a fixed
 * column. It then reads the image url, type and id by column name and passes them to the image
 * loader at the requested size. Inherited fade logic fades the image in on every bind, or only on
 * an id's first bind when fade-once mode is on.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public class SDISquareArtistAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDISquareArtistAdapter.RowWrapper> {

	/* Row height. */
	private final int mColumnWidth;

	/* Requested image size. */
	private final int mImageSize;

	/**
	 * columnWidth becomes every cell's height; imageSize is passed unchanged to the image loader.
	 */
	public SDISquareArtistAdapter(Context context, Cursor cursor, int columnWidth, int imageSize) {
		super(SDISquareArtistAdapter.RowWrapper.class, context, cursor, R.layout.square_artist_layout);
		/* Store. */
		mColumnWidth = columnWidth;
		mImageSize = imageSize;
	}

	/* (non-Javadoc)
	 * @see uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInCursorAdapter#updateRow(uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInRowWrapper, android.database.Cursor)
	 */
	@Override
	protected void updateRow(SDISquareArtistAdapter.RowWrapper holder, Cursor cursor) {
		/* Set item height. */
		final ViewGroup.LayoutParams params = holder.getRow().getLayoutParams(); 
		// Height equals the column width, so a cell that fills its column's width is square.
		params.height = mColumnWidth;
		/* Fetch. */
		final String artistName;
		final int textColour = getContext().getResources().getColor(android.R.color.white);
		/* Fetch. */
		artistName = cursor.getString(1);
		// Column 1 is read by position, so the cursor must keep the name there; a null name shows
		// as empty text, otherwise HTML entities are unescaped, so &amp; becomes &.
		holder.mArtistTextView.setText(artistName != null
				? SDIHtmlUtil.unescapeHtml4(artistName)
				: "");
		holder.mArtistTextView.setTextColor(textColour);
		/* Update image. */
		updateRowUpdateImage(holder, cursor);
	}

	private void updateRowUpdateImage(SDISquareArtistAdapter.RowWrapper holder, Cursor cursor) {
		/* Fetch. */
		final String url = cursor.getString(cursor.getColumnIndex("url"));
		final int type = cursor.getInt(cursor.getColumnIndex("artisttype"));
		final long id = cursor.getLong(cursor.getColumnIndex("sdiid"));
		/* Set default image resource. */
		final SDIVolleyNetworkImageView imageView = holder.getImageView();
		// Placeholder until the image loads; fade is on unless fade-once mode is set and this id
		// has already faded.
		imageView.setDefaultImageResId(R.drawable.ic_artist_list_default);
		/* Set fading. */
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(id));
		/* Update image view. */
		SDIVolleyImageLoaderUtil.loadSquareArtistImage(
				getContext(),
				imageView,
				url,
				type,
				id,
				mImageSize);
	}

	/**
	 * A collection of widgets for each row in the adapter.
	 */
	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

		/* Lookups. */
		private final TextView mArtistTextView;
		private final ImageView mImageView;

		/**
		 * Create a new widget wrapper around this row.
		 * 
		 * @param row
		 *            The row in question.
		 */
		public RowWrapper(View row) {
			super(row);
			/* Set. */
			mArtistTextView = (TextView) mRow.findViewById(R.id.secondary_textview);
			// This view must be an SDIVolleyNetworkImageView, because getImageView casts it.
			mImageView = (ImageView) mRow.findViewById(R.id.artist_icon);
		}

		/* (non-Javadoc)
		 * @see uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInRowWrapper#findImageView(android.view.View)
		 */
		@Override
		protected ImageView findImageView(View row) {
			// Returns the view found in the constructor and ignores the row argument.
			return mImageView;
		}

		/* (non-Javadoc)
		 * @see uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInRowWrapper#getImageView()
		 */
		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			/* Cast. */
			return (SDIVolleyNetworkImageView) mImageView;
		}
	}
}
