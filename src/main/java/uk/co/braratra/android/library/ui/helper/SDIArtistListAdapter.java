/*
 * Shows a list of items as artist rows, either as a list or as a grid of square cells, each with
 * the artist name and image. The layout mode fixed in the constructor decides the row layout and
 * the image request size. It also decides how inflateRow reshapes a new row and whether getBitmap
 * rescales a loaded bitmap. The parent array adapter calls inflateRow and updateRow, and setData
 * replaces the whole item list.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIItem;
import uk.co.braratra.android.library.imageloader.SDIDownloadImageJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public class SDIArtistListAdapter<T extends SDIItem> extends SDIImageFadeUtil.ImageFadeInArrayAdapter<T, SDIArtistListAdapter.RowWrapper> {

    /**
     * Multiplier on the grid column width used for scaled bitmaps; at 1 the width is unchanged.
     */
    private static final double GRID_IMAGE_SCALED_WIDTH = 1;

    private final int mImageSize;
    private final int mGridColumnWidthPixels;

    private final LayoutMode mLayoutMode;
    private final boolean mIsXlarge;
    private final boolean mIsLayoutModeList;
    private final boolean mIsLayoutModeGrid;

    public SDIArtistListAdapter(Context context, int resource, List<T> data) {
        // Defaults to list mode; the column width of 0 then goes unused, since list mode sizes
        // images from the preferred list item height.
        this(context, resource, data, LayoutMode.LIST, 0);
    }

    public SDIArtistListAdapter(Context context, int resource, List<T> data, LayoutMode layoutMode, int gridColumnWidthPixels) {
        // In list mode the caller's layout resource is used; grid mode ignores it and always
        // inflates the grid row layout.
        super(RowWrapper.class, context, layoutMode == LayoutMode.LIST ? resource : R.layout.shop_artist_grid_row, data);
        mGridColumnWidthPixels = gridColumnWidthPixels;
        mLayoutMode = layoutMode;
        mIsXlarge = JSADeviceUtil.isXlarge(getContext());
        mIsLayoutModeList = mLayoutMode == LayoutMode.LIST;
        mIsLayoutModeGrid = mLayoutMode == LayoutMode.GRID;
        // List rows request images at the preferred item height, and grid cells at the column
        // width, so grid images match the square cell set in inflateRow.
        mImageSize = mIsLayoutModeList ? JSADimensionUtil.getListPreferredItemHeight(context) : mGridColumnWidthPixels;
    }

    @Override protected View inflateRow(int position, ViewGroup parent) {
        final View row = super.inflateRow(position, parent);
        // List rows are returned untouched. Grid rows hide the release title and price views when
        // the layout has them, and take a height equal to the column width: 240 px wide columns
        // give 240 px tall cells.
        if(!mIsLayoutModeGrid) { return row; }
        final View releaseTitle = row.findViewById(R.id.release_title_textview);
        if(releaseTitle != null) { releaseTitle.setVisibility(View.GONE); }
        final View price = row.findViewById(R.id.price_textview);
        if(price != null) { price.setVisibility(View.GONE); }
        row.getLayoutParams().height = mGridColumnWidthPixels;
        return row;
    }

    @Override protected void updateRow(RowWrapper rowWrapper, T data) {
        // set text
        if (data.getArtistName() != null) {
            rowWrapper.getArtistTextView().setText(SDIHtmlUtil.unescapeHtml4(data.getArtistName()));
        }

        // update image
        updateRowUpdateImage(rowWrapper, data);
    }

    private void updateRowUpdateImage(RowWrapper rowWrapper, T data) {
        final String url = data.getArtistImageUrl();
        final long sdiId = data.getArtistSdiId();

        final SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();
        imageView.setDefaultImageResId((!mIsXlarge && !mIsLayoutModeGrid) ? R.drawable.ic_artist_list_default : R.drawable.ic_artist_list_default);

        // update fade in
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiId));

        // render image
        SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, url, 0, sdiId, mImageSize);
    }

    @Override public Bitmap getBitmap(SDIDownloadImageJob.JobItem jobItem, Object key, SDIDownloadImageJob.Result result) throws Exception {
        // Decoding is delegated to a new SDIImageLoader.ImageLoadHandler on each call; any
        // exception from it propagates to the caller.
        Bitmap bitmap = new SDIImageLoader.ImageLoadHandler(getContext(), null).getBitmap(jobItem, key, result);
        // Outside list mode a non-null bitmap is resized to two pixels narrower than the column
        // width and as tall as it, so a 200 px column gives 198 by 200. A null bitmap is returned
        // as is.
        if (!mIsLayoutModeList && bitmap != null) {
            int bitmapWidth = (int) (mGridColumnWidthPixels * GRID_IMAGE_SCALED_WIDTH);
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth - 2, bitmapWidth, true);
        }
        return bitmap;
    }

    public void setData(List<T> data) {
        // The old items are always cleared first, so a null list leaves the adapter empty rather
        // than unchanged.
        clear();
        if (data == null) { return; }
        for (T item : data) {
            add(item);
        }
    }

    public enum LayoutMode { LIST, GRID }

    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        private ImageView imageView;
        private TextView artistTextView;
        private TextView mReleaseTitleTextView;
        private TextView mPriceTextView;

        public RowWrapper(View row) {
            super(row);
            // The image view is found once when the holder is created; the text views below are
            // looked up on first use and cached in their fields.
            imageView = findImageView(row);
        }

        @Override protected ImageView findImageView(View row) {
            return (ImageView) mRow.findViewById(R.id.release_icon);
        }

        @Override protected SDIVolleyNetworkImageView getImageView() {
            // The release_icon view must be an SDIVolleyNetworkImageView, or this cast fails.
            return (SDIVolleyNetworkImageView) imageView;
        }

        public TextView getArtistTextView() {
            if (artistTextView == null) {
                artistTextView = (TextView)getRow().findViewById(R.id.secondary_textview);
            }
            return artistTextView;
        }

        public TextView getReleaseTitleTextView() {
            if (mReleaseTitleTextView == null) {
                mReleaseTitleTextView = (TextView) getRow().findViewById(R.id.release_title_textview);
            }
            return mReleaseTitleTextView;
        }

        public TextView getPriceTextView() {
            if (mPriceTextView == null) {
                mPriceTextView = (TextView) getRow().findViewById(R.id.price_textview);
            }
            return mPriceTextView;
        }
    }
}
