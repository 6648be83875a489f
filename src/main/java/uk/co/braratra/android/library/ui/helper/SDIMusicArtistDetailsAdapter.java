/*
 * Lists releases from a cursor, showing per row the release title, a subtitle of either the
 * various-artists string or the unescaped artist name, and the release cover. updateRow reads
 * availability, cache state, release date and release type to choose normal or unavailable text
 * colours, then hands image loading to updateRowUpdateImage. Image fading follows the base class's
 * fade-once setting keyed by release id. RowWrapper hides the download button and now-playing icon
 * when created.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

public class SDIMusicArtistDetailsAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDIMusicArtistDetailsAdapter.RowWrapper> {

	/**
	 * Set to the list preferred item height and used as both width and height of the requested
	 * cover image.
	 */
	private int mImageSize;

	public SDIMusicArtistDetailsAdapter(Context context, Cursor cursor) {
		this(context, cursor, R.layout.music_generic_item_row);
	}
	
	public SDIMusicArtistDetailsAdapter(Context context, Cursor cursor, int itemViewResource) {
		// The base class is given the row wrapper class, the layout and the "sdirelease_id" column
		// name.
		super(RowWrapper.class, context, cursor, itemViewResource, "sdirelease_id");
		mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
	}

	@Override
	public void updateRow(RowWrapper holder, Cursor cursor) {

		// The name column is optional; getColumnIndex gives -1 when it is absent, which leaves the
		// artist name null.
		int columnIndex = cursor.getColumnIndex("name");
		String artistName = columnIndex != -1 ? cursor.getString(columnIndex) : null;

		// either various artists, or an artist name.
		String subtitle;
		// The various-artists check takes priority over any artist name in the row.
		if(SDIRelease.hasVariousArtists(cursor)) {
			subtitle = getContext().getString(R.string.various_artists);
		}
		else if(artistName != null) {
			subtitle = SDIHtmlUtil.unescapeHtml4(artistName);
		}
		else {
			subtitle = null;
		}

		// sets the text colours.
		boolean available = cursor.getColumnIndex("sdirelease_available") != -1 && cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
		SDIRelease.CacheState cacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		boolean released = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));
		int type = cursor.getInt(cursor.getColumnIndex("releasetype"));
		boolean streamable = SDIPlayableUtil.isReleasePlayable(getContext(), type, released, cacheState);
		// Normal colours need both availability and playability; for example an available release
		// that is not playable gets the unavailable colour for both texts.
		int primaryTextColour = getContext().getResources().getColor(available && streamable ? R.color.music_item_row_primary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
		int secondaryTextColour = getContext().getResources().getColor(available && streamable ? R.color.music_item_row_secondary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);

		// update the text etc.
		holder.mReleaseTextView.setTextColor(primaryTextColour);
		holder.mArtistTextView.setTextColor(secondaryTextColour);

		String releaseTitle = cursor.getString(cursor.getColumnIndex("title"));
		holder.mReleaseTextView.setText(releaseTitle != null ? SDIHtmlUtil.unescapeHtml4(releaseTitle) : "");
		if(holder.mArtistTextView != null) {
			holder.mArtistTextView.setText(subtitle);
			// A null subtitle hides the secondary text view instead of leaving an empty line.
			holder.mArtistTextView.setVisibility( subtitle == null ? View.GONE : View.VISIBLE );
		}

		// Rows whose layout has no image view skip image loading.
		if(holder.getImageView() == null) {
			return;
		}
		
		updateRowUpdateImage(holder, cursor);
	}
	
	private void updateRowUpdateImage(RowWrapper holder, Cursor cursor) {

		// set image.
		String coverUrl = cursor.getString(cursor.getColumnIndex("image"));
		int releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
		// The release id is read by column position 4 rather than by name, so the cursor's column
		// order must keep it there.
		long releaseId = cursor.getLong(4);
		// The placeholder comes from the current theme attribute, so it follows whichever theme
		// the context uses.
		int defaultResId = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
		SDIVolleyNetworkImageView imageView = holder.getImageView();
		if(null == imageView) {
			return;
		}
		
		// set volley placeholder rather than library default.
		imageView.setDefaultImageResId(defaultResId);

		// continuable fade.
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(releaseId));		
		SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, coverUrl, releaseType, releaseId, true, mImageSize, mImageSize);
	}

	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {
		
		@BindView(R.id.primary_textview) protected TextView mReleaseTextView;
		@BindView(R.id.secondary_textview) protected TextView mArtistTextView;
		@BindView(R.id.download_button) protected View mDownloadButton;
		@BindView(R.id.release_icon) protected SDIVolleyNetworkImageView mReleaseImageView;
		@BindView(R.id.now_playing_icon) protected View mNowPlayingIcon;
		
		public RowWrapper(View view) {
			super(view);
			ButterKnife.bind(this, view);
			// Both views are hidden once at construction, and updateRow never shows them again.
			mDownloadButton.setVisibility(View.GONE);
			mNowPlayingIcon.setVisibility(View.GONE);
		}
		
		@Override
		protected ImageView findImageView(View view) {
			// Both image accessors return the same bound release image view.
			return mReleaseImageView;
		}
		
		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			return mReleaseImageView;
		}
	}
}
