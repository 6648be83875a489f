/*
 * Binds chart tracks into list rows and starts a purchase from each row's buy button. For each
 * row, updateRow fills in the title (with any track version), the artist or release title, and the
 * chart number. It also sets the buy button's typeface, shows a spinner when the track matches
 * mCurrentPurchaseSdiId, and loads the cover. A buy click reports the track to the purchase
 * listener and logs an analytics event. It then either opens a package-choice dialog targeted at
 * the fragment or clears the basket, adds the track and attempts the purchase.
 * setCurrentPurchaseSdiId only changes what later calls to updateRow show.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAFontCache;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopSelectPackageDialogFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPurchaseUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * An adapter for binding {@link SDIChartTrack}s.
 */
public class SDIChartTrackListAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIChartTrack, SDIChartTrackListAdapter.RowWrapper> {

    /**
     * Tag under which the package-choice dialog is shown in the fragment's FragmentManager.
     */
    private static final String SELECT_PACKAGE_DIALOG = "SELECT_PACKAGE_DIALOG";
    private final Fragment mFragment;
    /**
     * 8dp converted to pixels; used as the chart number column width when a track has no chart
     * number.
     */
    private final int m8DipsAsPixels;
    /**
     * The theme's preferred list item height, used as both width and height when loading cover
     * images.
     */
    private final int mImageSize;
    private final boolean mSwapOutArtistForRelease;
    private final boolean mShowCover;
    private final String mAnalyticsTitle;
    private final SDIPurchaseUtil.OnCurrentPurchaseListener mOnCurrentPurchaseListener;
    /**
     * Sdi id of the track being purchased; it starts at 0, so before any call to the setter only
     * an item whose id is 0 shows the spinner.
     */
    private long mCurrentPurchaseSdiId;

    public SDIChartTrackListAdapter(Fragment fragment, int layoutResId, List<SDIChartTrack> items, String analyticsTitle, SDIPurchaseUtil.OnCurrentPurchaseListener onCurrentPurchaseListener) {
        // Defaults to showing covers and showing the artist name rather than the release title.
        this(fragment, layoutResId, items, true, false, analyticsTitle, onCurrentPurchaseListener);
    }

    public SDIChartTrackListAdapter(Fragment fragment, int layoutResId, List<SDIChartTrack> items, boolean showCover, boolean swapOutArtistForRelease, String analyticsTitle, SDIPurchaseUtil.OnCurrentPurchaseListener onCurrentPurchaseListener) {
        // The context comes from fragment.getActivity(), so the fragment must be attached to an
        // activity when the adapter is built.
        super(RowWrapper.class, fragment.getActivity(), layoutResId, items);
        this.mFragment = fragment;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
        m8DipsAsPixels = JSADimensionUtil.getPixelsForDips(8, getContext());
        this.mSwapOutArtistForRelease = swapOutArtistForRelease;
        this.mShowCover = showCover;
        this.mAnalyticsTitle = analyticsTitle;
        this.mOnCurrentPurchaseListener = onCurrentPurchaseListener;
    }

    @Override protected void updateRow(RowWrapper rowWrapper, final SDIChartTrack item) {

        // Update price
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), rowWrapper, item);

        // Update main TextView
        String numberString  = "";
        // Example: title "Song" with version "Remix" gives "Song (Remix)". A null title gives ""
        // and the version is dropped; an empty version adds nothing.
        String primaryString = item.getTitle();
        String trackVersion  = item.getTrackVersion();
        if (primaryString == null) {
            primaryString = "";
        } else if (trackVersion != null && trackVersion.length() != 0) {
            primaryString += " (" + trackVersion + ")";
        }
        rowWrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(primaryString));

        // Update the secondary TextView
        if (! mSwapOutArtistForRelease) {
            // A null artist name or release title shows as an empty string rather than being
            // passed to the unescape helper.
            rowWrapper.mArtistTextView.setText(item.getArtistName() != null ? SDIHtmlUtil.unescapeHtml4(item.getArtistName()) : "");
        } else {
            rowWrapper.mArtistTextView.setText(item.getReleaseTitle() != null ? SDIHtmlUtil.unescapeHtml4(item.getReleaseTitle()) : "");
        }

        // Update chart number TextView
        if (item.getChartNumber() != null)
            numberString = SDIHtmlUtil.unescapeHtml4(item.getChartNumber());
        rowWrapper.mChartNumberTextView.setText(numberString);
        if (TextUtils.isEmpty(numberString)) {
            // Only the empty case changes the layout width, narrowing the column to 8dp.
            rowWrapper.mChartNumberTextView.getLayoutParams().width = m8DipsAsPixels;
        }

        // Updates current price text
        updatePriceTextView(rowWrapper, item);

        // Set click listener
        setBuyButtonOnClickListener(rowWrapper, item);

        // Show purchase button spinner for a purchase in progress
        boolean isPurchasing = mCurrentPurchaseSdiId == item.getSdiId();
        // The spinner is visible only on the row whose item's sdi id equals the stored current
        // purchase id.
        rowWrapper.mPurchaseProgressBar.setVisibility(isPurchasing ? View.VISIBLE : View.GONE);

        // Does the user want to show images?
        if (mShowCover && item.getCoverUrl() != null) {
            // The cover is loaded only when covers are enabled and the item has a cover URL.
            updateRowUpdateImage(rowWrapper, item);
        }
    }

    /**
     * Updates the row image.
     */
    private void updateRowUpdateImage(RowWrapper rowWrapper, SDIChartTrack item) {

        String imageUrl = item.getCoverUrl();

        SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();
        // The album placeholder is resolved from the current theme and shown as the default image.
        imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), R.attr.sdi_application_image_placeholder_album).resourceId);
        // Fades in always unless fade-once mode is on; in that mode it fades only if this sdi id
        // has not faded before.
        imageView.setFadeIn(! getFadeOnceOnly() || ! hasFadedOnce(item.getSdiId()));
        SDIVolleyImageLoaderUtil.loadTrackImage(
                imageView,
                imageUrl,
                mImageSize,
                mImageSize
        );
    }

    /**
     * Updates the price TextView.
     *
     */
    private void updatePriceTextView(RowWrapper rowWrapper, SDIChartTrack releaseSdi) {
        Typeface typeface;
        // Purchasable tracks get Roboto Medium, taken from the application's font cache when it
        // implements JSAFontCache and otherwise loaded from assets on every bind; others get the
        // default typeface.
        if (releaseSdi.isPurchasable()) {
            final Context application = SDIApplication.getApplication();
            if (application instanceof JSAFontCache) {
                typeface = ((JSAFontCache)application).getTypeFace(application, "Roboto-Medium.ttf");
            } else {
                typeface = Typeface.createFromAsset(application.getAssets(), "Roboto-Medium.ttf");
            }
        } else {
            typeface = Typeface.DEFAULT;
        }
        rowWrapper.mBuyButton.setTypeface(typeface);
    }

    /**
     * Set the on click listener for the buttons
     */
    private void setBuyButtonOnClickListener(RowWrapper rowWrapper, final SDIChartTrack item) {
        // A new listener is set on each bind and captures that bind's item, so a reused row acts
        // on the track it currently shows.
        rowWrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the current purchase
                if (mOnCurrentPurchaseListener != null) {
                    // The listener is told of the purchase before any package choice, so this
                    // happens even when the dialog is shown afterwards.
                    mOnCurrentPurchaseListener.setCurrentPurchaseSdiId(item.getSdiId());
                }

                // Track
                SDIAnalyticsUtil.trackEventBuyTrack(mAnalyticsTitle);

                // Stays null when there are no packages, or when the HD filter leaves none; the
                // track is then added to the basket without a package.
                Long packageSdiId = null;
                if (item != null && !JSAArrayUtil.isEmpty(item.getPackages())) {
                    // Work out what options
                    List<SDIPackage> packages;
                    // In HD-only mode only high-quality packages count when deciding between a
                    // direct buy and the dialog.
                    if (SDIApplication.getRuntimeConfig().isHdOnly()) {
                        packages = SDIPackage.Util.getHighQualityPackages(item.getPackages());
                    } else {
                        packages = new ArrayList<>(item.getPackages());
                    }

                    // If there's only one package, buy it, otherwise give user choice
                    int packageSize = packages.size();
                    if (packageSize == 1) {
                        packageSdiId = packages.get(0).getSdiId();
                    } else if (packageSize > 1) {
                        // With several packages, the dialog gets the whole item rather than the
                        // filtered list. Its result goes to the fragment with the chart track
                        // request code, and the return skips the basket step.
                        SDIShopSelectPackageDialogFragment selectPackageDialog = SDIShopSelectPackageDialogFragment.newInstance(
                                item,
                                getContext().getString(uk.co.braratra.android.R.string.purchase_options)
                        );
                        selectPackageDialog.setTargetFragment(mFragment, SDIConstants.CHART_TRACK_PACKAGE_REQUESTCODE);
                        selectPackageDialog.show(SDIChartTrackListAdapter.this.mFragment.getFragmentManager(), SELECT_PACKAGE_DIALOG);
                        return;
                    }
                }

                // Add the track to the basket and then attempt the purchase
                SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
                // Clearing first leaves this single track, with its chosen package if any, as the
                // basket's only content before the purchase attempt.
                basketModel.clearBasket();
                basketModel.addToBasket(item, packageSdiId);
                SDIUiShopHelper.attemptPurchase(mFragment);
            }
        });
    }

    /**
     * Set the identifier for the current purchase
     */
    public void setCurrentPurchaseSdiId(long sdiId) {
        // Rows pick up the new id only when they are next bound through updateRow.
        this.mCurrentPurchaseSdiId = sdiId;
    }

    /**
     * A viewmanager which holds the views for our template and a {@link SDIImageFadeUtil.ImageFadeInRowWrapper}.
     */
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mChartNumberTextView;
        private final TextView mArtistTextView;
        private final Button mBuyButton;
        private final ProgressBar mPurchaseProgressBar;
        private final ImageView mImageView;

        /**
         * All child views are looked up once, when the row is created, and reused on every bind.
         */
        public RowWrapper(View row) {
            super(row);
            this.mTitleTextView = (TextView) mRow.findViewById(uk.co.braratra.android.R.id.primary_textview);
            this.mChartNumberTextView = (TextView) mRow.findViewById(uk.co.braratra.android.R.id.number_textview);
            this.mArtistTextView = (TextView) mRow.findViewById(uk.co.braratra.android.R.id.secondary_textview);
            this.mBuyButton = (Button) getRow().findViewById(uk.co.braratra.android.R.id.buy_item_button);
            this.mPurchaseProgressBar = (ProgressBar) getRow().findViewById(uk.co.braratra.android.R.id.buy_progress_small);
            this.mImageView = (ImageView) getRow().findViewById(uk.co.braratra.android.R.id.release_icon);
        }

        /**
         * Ignores the row argument and returns the icon already found in the constructor.
         */
        @Override protected ImageView findImageView(View row) {
            return mImageView;
        }

        @Override protected SDIVolleyNetworkImageView getImageView() {
            // Casts the release_icon view, so that view must be an SDIVolleyNetworkImageView or
            // the cast throws.
            return (SDIVolleyNetworkImageView)mImageView;
        }

        @Override public Button getBuyButton() {
            return mBuyButton;
        }
    }
}
