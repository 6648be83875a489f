/*
 * Lists a genre's shop releases as rows, each with a title, an artist, a cover loaded at the
 * preferred list item height, and a buy button. The button is shown only for purchasable items and
 * is coloured by release state. updateRow sets the text, then hands off to updateRowUpdateImage,
 * which also fills the purchasable text through SDIShopItemRowUtil and installs the click handler.
 * Buy clicks go to the OnBuyClickListener passed at construction, carrying the row's current item.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

public class SDIGenreReleaseListAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIReleaseShopItem, SDIGenreReleaseListAdapter.RowWrapper> {

    public interface OnBuyClickListener {
        void onBuyClicked(SDIReleaseShopItem item);
    }

    /**
     * Field initializers run right after the super(...) call, so this reads the preferred list
     * item height once per adapter, after the base constructor has finished; the value serves as
     * both width and height of the cover request.
     */
    private int listImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    private OnBuyClickListener mBuyOnClickListener;

    public SDIGenreReleaseListAdapter(final Context context, int resourceId, final List<SDIReleaseShopItem> releaseList, final OnBuyClickListener onBuyClickListener) {
        super(RowWrapper.class, context, resourceId, releaseList);
        mBuyOnClickListener = onBuyClickListener;
    }

    @Override
    protected void updateRow(final RowWrapper row, final SDIReleaseShopItem releaseItem) {
        // A null title or artist skips setText, so the view keeps its existing text.
        if (releaseItem.getReleaseTitle() != null) {
            row.titleTextView.setText(SDIHtmlUtil.unescapeHtml4(releaseItem.getReleaseTitle()));
        }
        if (releaseItem.getArtistName() != null) {
            row.artistTextView.setText(SDIHtmlUtil.unescapeHtml4(releaseItem.getArtistName()));
        }
        updateRowUpdateImage(row, releaseItem);
    }

    private void updateRowUpdateImage(final RowWrapper row, final SDIReleaseShopItem releaseItem) {
        final String imageUrl = releaseItem.getImageUrl();
        final SDIVolleyNetworkImageView imageView = row.getImageView();

        int resourceId = JSAResourceUtil.resolveThemeAttribute(getContext(), R.attr.sdi_application_image_placeholder_album).resourceId;
        imageView.setDefaultImageResId(resourceId);

        final long releaseSdiId = releaseItem.getReleaseSdiId();
        // Fades in unless fade-once mode is on and this release id has already faded once.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(releaseSdiId));

        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageUrl, 0, releaseSdiId, false, listImageSize, listImageSize);

        final boolean isPurchasable = releaseItem.isPurchasable();
        row.mBuyButton.setVisibility(isPurchasable ? View.VISIBLE : View.GONE);

        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), row, releaseItem);

        releaseItem.getFormattedDisplayPrice();
        // These drawables come from the app's R, not the imported library R. Unreleased items get
        // orange even when they are on sale, released items on sale get red, and all others keep
        // the default shop_button.
        int buyButtonResId = uk.co.braratra.android.R.drawable.shop_button;
        if (!releaseItem.isReleased()) {
            buyButtonResId = uk.co.braratra.android.R.drawable.shop_orange_button;
        } else if(releaseItem.getOnSale()) {
            buyButtonResId = uk.co.braratra.android.R.drawable.shop_red_button;
        }
        row.mBuyButton.setBackgroundResource(buyButtonResId);
        setBuyReleaseButtonOnClickListener(row, releaseItem);
    }

    private void setBuyReleaseButtonOnClickListener(final RowWrapper row, final SDIReleaseShopItem releaseItem) {
        // Every bind replaces the previous listener with one that captures this item, so a reused
        // row reports the item it currently shows; with no listener set, clicks do nothing.
        row.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mBuyOnClickListener != null) {
                    mBuyOnClickListener.onBuyClicked((releaseItem));
                }
            }
        });
    }

    public void setData(List<SDIReleaseShopItem> releaseShopItems) {
        // Clears first, so a null list leaves the adapter empty; otherwise items are added one by
        // one in list order.
        clear();
        if (releaseShopItems == null) {
            return;
        }
        for(SDIReleaseShopItem item : releaseShopItems) {
            add(item);
        }
    }

    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {

        protected TextView titleTextView;
        protected TextView artistTextView;
        protected Button mBuyButton;
        protected ImageView imageView;

        public RowWrapper(final View row) {
            super(row);
            ButterKnife.bind(this, row);
            // Overwrites the imageView that ButterKnife just bound with a lookup of the same
            // release_icon id through mRow.
            imageView = findImageView(row);
        }

        @Override
        protected ImageView findImageView(final View row) {
            return (ImageView) mRow.findViewById(uk.co.braratra.android.R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return ((SDIVolleyNetworkImageView) imageView);
        }

        /**
         * Exposes the buy button, a TextView subtype, through the PurchasableRowWrapper interface
         * that SDIShopItemRowUtil.updatePurchasableRowText receives the row as.
         */
        @Override
        public TextView getBuyButton() {
            return mBuyButton;
        }
    }
}
