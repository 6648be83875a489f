/*
 * Recycler adapter that binds SDIChartRelease items into generic rows with title, artist, chart
 * number, cover image and a buy button. updateRow fills each row: it unescapes the text, collapses
 * the number column when there is no number, picks the button background and typeface, loads the
 * cover, and wires the click to the AdapterListener. mCurrentPurchaseSdiId is shared state. The
 * release whose id matches it shows a progress spinner, and that only changes when a row is bound
 * again.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAFontCache;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

public class SDIChartReleaseRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartRelease, SDIChartReleaseRecyclerAdapter.ViewHolder> {

    /**
     * Size in pixels of the square cover image, read once from the theme's preferred list item
     * height.
     */
    private final int mImageSize;
    private final AdapterListener mListener;
    /**
     * Set by JDHInjectUtil.inject at the end of the constructor. updatePriceTextView reads it only
     * for released items that are on sale.
     */
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    /**
     * Id of the release being bought. It is 0 until setCurrentPurchaseSdiId is called.
     */
    private long mCurrentPurchaseSdiId;

    public SDIChartReleaseRecyclerAdapter(final Context pContext, final List<SDIChartRelease> pReleases, final AdapterListener pAdapterListener) {
        super(ViewHolder.class, pContext, R.layout.generic_item_row, pReleases);
        // getContext is usable here because the super call has already stored the context.
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
        mListener = pAdapterListener;
        // inject dependencies with Dagger
        JDHInjectUtil.inject(pContext, this);
    }

    @Override
    protected void updateRow(final ViewHolder pViewHolder, final int pPosition) {

        final SDIChartRelease release = getItem(pPosition);

        // purchasable row text updates
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), pViewHolder, release);

        // A null title or artist shows as an empty string; any other value is HTML-unescaped
        // before display.
        pViewHolder.mTitleTextView.setText(release.getTitle() != null ? SDIHtmlUtil.unescapeHtml4(release.getTitle()) : "");
        pViewHolder.mArtistTextView.setText(release.getArtistName() != null ? SDIHtmlUtil.unescapeHtml4(release.getArtistName()) : "");

        final String chartNumber = release.getChartNumber() != null ? SDIHtmlUtil.unescapeHtml4(release.getChartNumber()) : "";
        pViewHolder.mChartNumberTextView.setText(chartNumber);
        // Without a chart number the column shrinks to 8dp wide and 1px high, for example 16px
        // wide at density 2.0. With a number the holder's original params are put back, because a
        // recycled holder may have been shrunk by an earlier bind.
        if (TextUtils.isEmpty(chartNumber)) {
            // show a narrower number
            final int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getContext().getResources().getDisplayMetrics()));
            pViewHolder.mChartNumberTextView.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
        } else {
            pViewHolder.mChartNumberTextView.setLayoutParams(pViewHolder.mChartNumberLayoutParams);
        }

        updatePriceTextView(pViewHolder, release);

        // Sets the placeholder and loads the cover, then wires the buy click and sets the spinner
        // to VISIBLE only when this release's id equals mCurrentPurchaseSdiId.
        updateRowUpdateImage(pViewHolder, release);

        // set up onclick for the buy button
        setBuyReleaseButtonOnClickListener(pViewHolder, release);

        // show/hide purchase spinner
        pViewHolder.mBuyProgressBar.setVisibility(mCurrentPurchaseSdiId == release.getSdiId() ? View.VISIBLE : View.GONE);

    }

    /**
     * Sets the theme's album placeholder as the view's default image, then asks the loader for the
     * cover URL keyed by the release id at mImageSize square.
     */
    private void updateRowUpdateImage(final ViewHolder pViewHolder, final SDIChartRelease pRelease) {

        final String imageUrlString = pRelease.getCoverUrl();
        final long sdiId = pRelease.getSdiId();

        final SDIVolleyNetworkImageView imageView = pViewHolder.getImageView();

        // set image load placeholder if we need it
        int imageResource = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
        imageView.setDefaultImageResId(imageResource);

        // load the image
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageUrlString, 0, sdiId, false, mImageSize, mImageSize);

    }

    /**
     * Purchasable releases get Roboto Medium, taken from the application's font cache when it
     * implements JSAFontCache and otherwise read from assets on every bind. All other releases use
     * the default typeface.
     */
    private void updatePriceTextView(final ViewHolder pViewHolder, final SDIChartRelease pRelease) {
        final Typeface tf;

        if (pRelease.isPurchasable()) {

            // load roboto medium for price textview
            final Context app = SDIApplication.getApplication();
            tf = app instanceof JSAFontCache ? ((JSAFontCache) app).getTypeFace(app, "Roboto-Medium.ttf") : Typeface.createFromAsset(app.getAssets(), "Roboto-Medium.ttf");

        } else {
            tf = Typeface.DEFAULT;
        }

        int buttonBackground = R.drawable.shop_button;

        // Unreleased wins over on sale: an unreleased item on sale is orange. A released item on
        // sale turns red only when the runtime config considers sale prices; otherwise it keeps
        // the plain shop button.
        if (!pRelease.isReleased()) {
            // orange background
            buttonBackground = R.drawable.shop_orange_button;

        } else if (pRelease.getOnSale() && mRuntimeConfig.isSalePriceConsidered()) {
            buttonBackground = R.drawable.shop_red_button;

        }

        // set onsale button colour
        pViewHolder.mBuyButton.setBackgroundResource(buttonBackground);

        // set typeface
        pViewHolder.mBuyButton.setTypeface(tf);
    }

    /**
     * A new listener is set on each bind and captures that bind's release, so a recycled button
     * buys the current row's item. Clicks log the fixed "Top albums" label before calling the
     * listener.
     */
    private void setBuyReleaseButtonOnClickListener(final ViewHolder pViewHolder, final SDIChartRelease pRelease) {
        pViewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // buy buttonGA event
                SDIAnalyticsUtil.trackEventBuyRelease("Top albums");
                // delegate buy item to the listener
                mListener.onPurchaseRelease(pRelease);
            }
        });
    }

    /**
     * Only stores the id; visible rows change their spinner the next time updateRow binds them.
     */
    public void setCurrentPurchaseSdiId(final long pCurrentPurchaseSdiId) {
        mCurrentPurchaseSdiId = pCurrentPurchaseSdiId;
    }

    /**
     * Looks up the row's views once per holder and implements PurchasableRowWrapper, so
     * SDIShopItemRowUtil can reach the buy button.
     */
    @JSAKeep
    public static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mChartNumberTextView;
        private final ViewGroup.LayoutParams mChartNumberLayoutParams;
        private final TextView mArtistTextView;
        private final Button mBuyButton;
        private final ProgressBar mBuyProgressBar;

        @JSAKeep
        public ViewHolder(final View pRow) {
            super(pRow);

            mTitleTextView = (TextView) getRow().findViewById(R.id.primary_textview);
            mChartNumberTextView = (TextView) getRow().findViewById(R.id.number_textview);
            // Taken before any bind changes them, so updateRow can restore the layout's own size
            // for rows that have a chart number.
            mChartNumberLayoutParams = mChartNumberTextView.getLayoutParams();
            mArtistTextView = (TextView) getRow().findViewById(R.id.secondary_textview);
            mBuyButton = (Button) getRow().findViewById(R.id.buy_item_button);
            mBuyProgressBar = (ProgressBar) getRow().findViewById(R.id.buy_progress_small);

        }

        /**
         * Supplies the release_icon view to the image-fade superclass.
         */
        @Override
        protected ImageView findImageView(final View pRow) {
            return (ImageView) mRow.findViewById(R.id.release_icon);
        }

        /**
         * Narrows the type so updateRowUpdateImage can use the loader's view; the cast fails if
         * release_icon is not an SDIVolleyNetworkImageView.
         */
        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return (SDIVolleyNetworkImageView) super.getImageView();
        }

        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }

    /**
     * Receives the release whose buy button was tapped.
     */
    public interface AdapterListener {
        public void onPurchaseRelease(SDIChartRelease pRelease);
    }
}
