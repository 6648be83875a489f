/*
 * Shows artists from a database cursor as list rows, each with a name, an album count and a square
 * artist image. The parent cursor adapter calls updateRow for each row. updateRow reads the
 * cursor's current position, picks text colours from playability and availability, and hands image
 * loading to updateRowUpdateImage, which honours the parent's fade-once setting. RowWrapper holds
 * the row views, and the binding class for that holder fills them in.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

public class SDIArtistAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDIArtistAdapter.RowWrapper> {

    private final int mRowHeight;

    public SDIArtistAdapter(Context context, Cursor cursor) {
        super(RowWrapper.class, context, cursor, R.layout.music_generic_item_row);
        // Row height is read once and reused as the pixel size of every artist image request.
        mRowHeight = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override protected void updateRow(RowWrapper rowWrapper, Cursor cursor) {

        final int availableColI = cursor.getColumnIndex("available_sdirelease_count");
        // A missing count column gives index -1, which counts as available; only a present count
        // of exactly 0 marks the artist's tracks as unavailable.
        final boolean isArtistTracksUnavailable = availableColI != -1 && cursor.getInt(availableColI) == 0;
        final SDIArtist.CacheState cacheState = SDIArtist.CacheState.parse(
                cursor.getString(cursor.getColumnIndex("sdiartist_cachestate")),
                SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED
        );
        final int type = cursor.getInt(cursor.getColumnIndex("artisttype"));
        final boolean isPlayable = SDIPlayableUtil.isArtistPlayable(getContext(), type, cacheState);

        // get appropriate colour
        final int primaryColor = getContext().getResources().getColor(isPlayable ? !isArtistTracksUnavailable ?
                R.color.music_item_row_primary :
                uk.co.braratra.android.library.R.color.sdi_release_unavailable_text :
                uk.co.braratra.android.library.R.color.sdi_release_unavailable_text
        );
        final int secondaryColor = getContext().getResources().getColor(isPlayable ? !isArtistTracksUnavailable ?
                R.color.music_item_row_secondary :
                uk.co.braratra.android.library.R.color.sdi_release_unavailable_text :
                uk.co.braratra.android.library.R.color.sdi_release_unavailable_text
        );

        rowWrapper.mPrimaryTextView.setTextColor(primaryColor);
        rowWrapper.mSecondaryTextView.setTextColor(secondaryColor);

        // update primary
        final String name = cursor.getString(1);
        // The name is read from column index 1 by position, not by column name; a null name shows
        // as empty text.
        rowWrapper.mPrimaryTextView.setText(name != null ? SDIHtmlUtil.unescapeHtml4(name) : "");

        // update secondary
        final int releaseCount = cursor.getInt(cursor.getColumnIndex("sdirelease_count"));
        rowWrapper.mSecondaryTextView.setVisibility(releaseCount == 0 ? View.GONE : View.VISIBLE);
        // The singular label is used only for exactly 1: a count of 1 gives "1 " plus the album
        // string, and 3 gives "3 " plus the albums string.
        final String textSecondary = releaseCount + " " + getContext().getString(releaseCount == 1 ? R.string.album : R.string.albums);
        rowWrapper.mSecondaryTextView.setText(textSecondary);

        // update image
        updateRowUpdateImage(rowWrapper, cursor);
    }

    private void updateRowUpdateImage(RowWrapper rowWrapper, Cursor cursor) {
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        final int type = cursor.getInt(cursor.getColumnIndex("artisttype"));
        final long sdiId = cursor.getLong(cursor.getColumnIndex("sdiid"));

        final SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();

        // update fade in
        imageView.setDefaultImageResId(R.drawable.ic_artist_list_default);
        // Fade-in stays on unless fade-once mode is enabled and this sdiid is already recorded as
        // faded, in which case the image appears without a fade.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiId));

        // render image
        SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, url, type, sdiId, mRowHeight);
    }

    @JSAKeep
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        @BindView(R.id.primary_textview) protected TextView mPrimaryTextView;
        @BindView(R.id.secondary_textview) protected TextView mSecondaryTextView;
        @BindView(R.id.download_button) protected View mDowloadButton;
        @BindView(R.id.now_playing_icon) protected View mNowPlayingIcon;
        @BindView(R.id.release_icon) protected SDIVolleyNetworkImageView mImageView;

        @JSAKeep public RowWrapper(View row) {
            super(row);
            // Binding fills the five annotated fields through the binding class; it must run
            // before the two visibility calls below, which would otherwise dereference null
            // fields.
            ButterKnife.bind(this, row);
            mDowloadButton.setVisibility(View.GONE);
            mNowPlayingIcon.setVisibility(View.GONE);
        }

        @Override protected ImageView findImageView(View row) {
            // Both image accessors return the bound release_icon view, so the parent's fade
            // handling and this adapter's loader act on the same view.
            return mImageView;
        }

        @Override protected SDIVolleyNetworkImageView getImageView() {
            return mImageView;
        }
    }
}
