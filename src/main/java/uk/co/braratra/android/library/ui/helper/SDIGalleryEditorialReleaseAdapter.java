/*
 * Feeds a Gallery with square release tiles that show a title, an artist, a price and a cover
 * image loaded at mImageSize pixels, with any chart number hidden. getView tells the base adapter
 * when a reused tile is being recycled, before rebinding it. inflateRow gives each new tile square
 * Gallery layout params. The position-based updateRow delegates to the base and then sets the
 * tile's view id to its position. The release-based updateRow fills the text, the placeholder and
 * the fade flag, and starts the image load.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * An adapter for use in an {@link android.widget.Gallery} that shows {@link SDIShopRelease} objects.
 * This sets the release title, artist, price and cover image, and hides the chart number.
 *
 */
public class SDIGalleryEditorialReleaseAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIShopRelease, SDIGalleryEditorialReleaseAdapter.RowWrapper> {

    // -----------------------------------------
    // Member Variables
    // -----------------------------------------

    protected final List<ColorDrawable> mTemporaryColorDrawables;
    /**
     * Width and height, in pixels, of every tile and of the cover image requested from the loader.
     */
    protected final int mImageSize;

    // -----------------------------------------
    // Constructor
    // -----------------------------------------

    public SDIGalleryEditorialReleaseAdapter(final Context context, final List<? extends SDIShopRelease> editorialReleases, final int imageSize) {
        super(RowWrapper.class, context, R.layout.square_item_layout, editorialReleases);
        mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
        mImageSize = imageSize;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        // Both branches build the view through the base getView; only a reused view is first
        // passed to onRowRecycled.
        if (convertView == null) {
            view = super.getView(position, convertView, parent);
        } else {
            // The cast assumes the reused view's tag holds its RowWrapper; any other tag type
            // throws ClassCastException.
            onRowRecycled((RowWrapper) convertView.getTag());
            view = super.getView(position, convertView, parent);
        }
        return (view);
    }

    @Override
    protected View inflateRow(final int position, final ViewGroup parent) {
        final View row = super.inflateRow(position, parent);
        // Each new tile is sized mImageSize by mImageSize inside the Gallery, so a value of 200
        // gives a 200x200 cell whatever the layout itself declares.
        row.setLayoutParams(new Gallery.LayoutParams(mImageSize, mImageSize));;
        return (row);
    }

    @Override
    protected void updateRow(final RowWrapper row, final int position) {
        super.updateRow(row, position);
        // After the base update, the tile's view id equals its adapter position, so the tile at
        // position 3 carries id 3.
        row.getRow().setId(position);
    }

    @Override
    protected void updateRow(final RowWrapper row, final SDIShopRelease release) {
        // hide the chart number
        if (row.mChartNumberTextView != null) {
            // The null check covers layouts without number_textview, where findViewById returned
            // null.
            row.mChartNumberTextView.setVisibility(View.GONE);
        }

        // grab the sdiId and cover image url for later
        final long sdiId = release.getSdiId();
        final String coverUrl = release.getCoverUrl();

        // set the release title, artist, and price
        if (release.getTitle() != null) {
            row.mTitleTextView.setText(release.getTitle());
        }
        if (release.getArtistName() != null) {
            row.mArtistNextView.setText(release.getArtistName());
        }
        if (release.getFormattedDisplayPrice() != null) {
            row.mPriceTextView.setText(release.getFormattedDisplayPrice());
        }

        // grab the cover image view and set the placeholder image
        final SDIVolleyNetworkImageView imageView = row.getImageView();
        // The placeholder comes from the current theme, is resolved again on every bind, and shows
        // until the cover arrives.
        int resourceId = JSAResourceUtil.resolveThemeAttribute(getContext(), R.attr.sdi_application_player_background_large).resourceId;
        imageView.setDefaultImageResId(resourceId);

        // used to only fade in the first time
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiId));

        // load it all
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, coverUrl, 0, sdiId, false, mImageSize, mImageSize);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Structs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mArtistNextView;
        private final TextView mPriceTextView;
        private final TextView mChartNumberTextView;
        private final ImageView mImageView;

        public RowWrapper(final View row) {
            super(row);
            mTitleTextView = (TextView) row.findViewById(R.id.top_textview);
            mArtistNextView = (TextView) row.findViewById(R.id.bottom_textview);
            mPriceTextView = (TextView) row.findViewById(R.id.price_textview);
            mChartNumberTextView = (TextView)row.findViewById(R.id.number_textview);
            mImageView = findImageView(row);
        }

        @Override
        protected ImageView findImageView(final View row) {
            // Uses getRow() rather than the row argument, so it relies on super(row) having stored
            // the row; the cover is fitted and centred inside the tile.
            ImageView imageView = (ImageView) getRow().findViewById(R.id.cover_imageview);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return (imageView);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // The cast requires cover_imageview in the layout to be an SDIVolleyNetworkImageView.
            return ((SDIVolleyNetworkImageView) mImageView);
        }

    }

}
