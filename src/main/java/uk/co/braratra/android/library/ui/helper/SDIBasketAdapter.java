/*
 * Shows basket items as non-clickable list rows with title and version, artist, price, package and
 * a cover image. The parent array adapter calls updateRow for each row. updateRow writes the four
 * text views cached by RowWrapper, then loads the cover through updateRowCoverImage at the
 * preferred list item height.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public class SDIBasketAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIBasket.SDIBasketItem, SDIBasketAdapter.RowWrapper> {

    /**
     * One buffer is shared by every updateRow call and emptied at the start of each, so the title
     * text is built without a new builder per row.
     */
    private final StringBuilder mBuilder = new StringBuilder();
    
    private final int mListImageSize;

    public SDIBasketAdapter(Context context, List<SDIBasket.SDIBasketItem> data) {
        this(context, R.layout.shop_basket_item_row, data);
    }

    public SDIBasketAdapter(Context context, int resource, List<SDIBasket.SDIBasketItem> data) {
        super(RowWrapper.class, context, resource, data);
        // The preferred list item height is read once and used as both width and height of every
        // cover request.
        mListImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(RowWrapper rowWrapper, SDIBasket.SDIBasketItem data) {
        // title
        mBuilder.delete(0, mBuilder.length()).append(SDIHtmlUtil.unescapeHtml4(data.getTitle()));
        // The version is appended in brackets only when non-empty: title "Live" with version
        // "Acoustic" gives "Live (Acoustic)", and a null or empty version leaves just "Live".
        if(!TextUtils.isEmpty(data.getVersion())) {
            mBuilder.append(" (").append(SDIHtmlUtil.unescapeHtml4(data.getVersion())).append(")");
        }
        rowWrapper.mTitleTextView.setText(mBuilder);

        // artist, price and package
        rowWrapper.mArtistNameTextView.setText(SDIHtmlUtil.unescapeHtml4(data.getArtistName()));
        rowWrapper.mPriceTextView.setText(data.getFormattedItemPrice());
        rowWrapper.mPackageTextView.setText(data.getPackageDescription());

        // cover update
        updateRowCoverImage(rowWrapper, data);
    }

    @Override public boolean areAllItemsEnabled(){
        return true;
    }

    @Override public boolean isEnabled(int position) {
        // Every position reports disabled, so list rows cannot be clicked or selected.
        return false;
    }

    /**
     * Updates the row cover image for the given row.
     *
     * @param rowWrapper        the row for which the cover image will be updated.
     * @param basketItem        the basket item to update this row with
     */
    private void updateRowCoverImage(RowWrapper rowWrapper, SDIBasket.SDIBasketItem basketItem) {
        final String url = basketItem.getCoverUrl();
        final long sdiId = basketItem.getReleaseSdiId();

        final SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();

        // update default image
        imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);
        // The placeholder comes from the theme's album placeholder attribute. Fade-in is skipped
        // only when fade-once mode is on and this release's sdiid has already faded.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiId));

        // render image
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, url, 0, sdiId, false, mListImageSize, mListImageSize);
    }

    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        private final TextView mArtistNameTextView;
        private final TextView mTitleTextView;
        private final TextView mPriceTextView;
        private final TextView mPackageTextView;
        private final ImageView mImageView;

        /**
         * All five views are looked up once here, and updateRow reads the fields directly, so each
         * id must exist in the row layout or the text writes fail.
         */
        public RowWrapper(View row) {
            super(row);
            mArtistNameTextView = (TextView) mRow.findViewById(R.id.artist_textview);
            mTitleTextView = (TextView) mRow.findViewById(R.id.title_textview);
            mPriceTextView = (TextView) mRow.findViewById(R.id.purchase_price_textview);
            mPackageTextView = (TextView) mRow.findViewById(R.id.package_textview);
            mImageView = (ImageView) mRow.findViewById(R.id.release_cover_imageview);
        }

        @Override protected ImageView findImageView(View row) {
            return mImageView;
        }

        @Override protected SDIVolleyNetworkImageView getImageView() {
            // The release_cover_imageview view must be an SDIVolleyNetworkImageView for this cast
            // to succeed.
            return (SDIVolleyNetworkImageView) mImageView;
        }
    }
}
