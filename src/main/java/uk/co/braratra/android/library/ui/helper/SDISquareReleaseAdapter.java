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

/**
 * A simple adapter that binds a square release cursor to its view.
 */
public class SDISquareReleaseAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDISquareReleaseAdapter.RowWrapper> {

	/* Row height. */
	private final int mColumnWidth;

	/* Requested image size. */
	private final int mImageSize;

	public SDISquareReleaseAdapter(Context context, Cursor cursor, int columnWidth, int imageSize) {
		// columnWidth is used as the row height to keep the tiles square; imageSize gives both the
		// width and height asked of the image loader.
		super(SDISquareReleaseAdapter.RowWrapper.class, context, cursor, R.layout.square_release_layout);
		/* Store. */
		mColumnWidth = columnWidth;
		mImageSize = imageSize;
	}

	/* (non-Javadoc)
	 * @see uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInCursorAdapter#updateRow(uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInRowWrapper, android.database.Cursor)
	 */
	@Override
	protected void updateRow(RowWrapper holder, Cursor cursor) {
		/* Set item height. */
		final ViewGroup.LayoutParams params = holder.getRow().getLayoutParams();
		// This is set on each bind because recycled rows keep their previous layout params.
		params.height = mColumnWidth;
		/* Fetch. */
		final int textColour = getContext().getResources().getColor(android.R.color.white);
		/* Fetch. */
		final String releaseTitle = cursor.getString(cursor.getColumnIndex("title"));
		// A null title becomes empty text so a reused row doesn't show a stale title; titles are
		// HTML-unescaped first.
		holder.mReleaseTextView.setText(releaseTitle != null
				? SDIHtmlUtil.unescapeHtml4(releaseTitle)
				: "");
		holder.mReleaseTextView.setTextColor(textColour);
		/* Update image. */
		updateRowUpdateImage(holder, cursor);
	}

	private void updateRowUpdateImage(RowWrapper holder, Cursor cursor) {
		/* Fetch. */
		final String url = cursor.getString(cursor.getColumnIndex("image"));
		final int type = cursor.getInt(cursor.getColumnIndex("releasetype"));
		// The id is read from column 4 by position, so the query projection must keep it at that
		// index; it decides both the fade-once state and the image request.
		final long id = cursor.getLong(4);
		/* Fetch image view. */
		final SDIVolleyNetworkImageView imageView = holder.getImageView();
		// Rows with no image view get no image loaded, though their text is already set.
		if (imageView == null) {
			return;
		}
		/* Set default image resource. */
		imageView.setDefaultImageResId(R.drawable.ic_artist_list_default);
		/* Set fading. */
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(id));
		/* Update image view. */
		SDIVolleyImageLoaderUtil.loadReleaseImage(
				imageView, // view
				url, // url
				type, // type
				id, // id
				true, // square?
				mImageSize, // width
				mImageSize); // height
	}

	/**
	 * A collection of widgets for each row in the adapter.
	 */
	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

		/* Lookups. */
		private final TextView mReleaseTextView;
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
			mReleaseTextView = (TextView) mRow.findViewById(R.id.release_title_textview);
			// The layout must provide artist_icon as an SDIVolleyNetworkImageView, because
			// getImageView casts it.
			mImageView = (ImageView) mRow.findViewById(R.id.artist_icon);
		}

		/* (non-Javadoc)
		 * @see uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInRowWrapper#findImageView(android.view.View)
		 */
		@Override
		protected ImageView findImageView(View row) {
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
