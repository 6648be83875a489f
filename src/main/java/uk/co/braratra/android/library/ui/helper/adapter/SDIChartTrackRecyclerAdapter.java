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

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAFontCache;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * A recycler adapter which displays {@link SDIChartTrack}s.
 */
public class SDIChartTrackRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartTrack, SDIChartTrackRecyclerAdapter.RowHolder> {

    /**
     * A listener for when the purchase buttons are pressed on each track row.
     */
    public interface AdapterListener {
        /**
         * Fired when a purchase button is pressed for a chart track.
         */
        void onPurchaseTrack(SDIChartTrack track);
    }

    private final Fragment mFragment;
    private final int m8DipsAsPixels;
    private final int mImageSize;
    private final boolean mSwapOutArtistForRelease;
    private final boolean mShowCover;
    private final String mAnalyticsTitle;
    private final AdapterListener mListener;
    /**
     * Id of the track whose purchase is in progress. It starts at 0, which matches any item whose
     * sdi id is 0.
     */
    private long mCurrentPurchaseSdiId;

    /**
     * @param fragment a Fragment to use as a context
     * @param items the items to display in this RecyclerView
     * @param analyticsTitle the analytics title which is used for tracking purposes
     */
    public SDIChartTrackRecyclerAdapter(Fragment fragment, List<SDIChartTrack> items, String analyticsTitle, AdapterListener listener) {
        // Defaults to showing covers and showing the artist name rather than the release title.
        this(fragment, items, true, false, analyticsTitle, listener);
    }

    /**
     *
     * @param fragment a Fragment to use as a context
     * @param items the items to display in this RecyclerView
     * @param shouldShowReleaseCoverImages if the cover image should be shown with each track
     * @param shouldSwapArtistForReleaseName if the artist name should be swapped for release
     * @param analyticsTitle the analytics title which is used for tracking purposes
     * @param listener notified when a track's buy button is pressed
     */
    public SDIChartTrackRecyclerAdapter(Fragment fragment, List<SDIChartTrack> items, boolean shouldShowReleaseCoverImages, boolean shouldSwapArtistForReleaseName, String analyticsTitle, AdapterListener listener) {
        // The layout is fixed to generic_item_row, and the fragment must be attached for
        // getActivity.
        super(RowHolder.class, fragment.getActivity(), R.layout.generic_item_row, items);
        this.mFragment = fragment;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
        m8DipsAsPixels = JSADimensionUtil.getPixelsForDips(8, getContext());
        this.mSwapOutArtistForRelease = shouldSwapArtistForReleaseName;
        this.mShowCover = shouldShowReleaseCoverImages;
        this.mAnalyticsTitle = analyticsTitle;
        this.mListener = listener;
    }

    @Override protected void updateRow(RowHolder rowWrapper, int position) {
        // Items are read by position, so the position must be within the current item list.
        SDIChartTrack item = getItem(position);

        // Update price
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), rowWrapper, item);

        // Update main TextView
        String numberString  = "";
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
            rowWrapper.mArtistTextView.setText(item.getArtistName() != null ? SDIHtmlUtil.unescapeHtml4(item.getArtistName()) : "");
        } else {
            rowWrapper.mArtistTextView.setText(item.getReleaseTitle() != null ? SDIHtmlUtil.unescapeHtml4(item.getReleaseTitle()) : "");
        }

        // Update chart number TextView
        if (item.getChartNumber() != null)
            numberString = SDIHtmlUtil.unescapeHtml4(item.getChartNumber());
        rowWrapper.mChartNumberTextView.setText(numberString);
        // Unlike the list adapter, an empty number hides the view, and it is shown again for rows
        // that have one.
        rowWrapper.mChartNumberTextView.setVisibility(TextUtils.isEmpty(numberString) ? View.GONE : View.VISIBLE);

        // Updates current price text
        updatePriceTextView(rowWrapper, item);

        // Set click listener
        setBuyButtonOnClickListener(rowWrapper, item);

        // Show purchase button spinner for a purchase in progress
        boolean isPurchasing = mCurrentPurchaseSdiId == item.getSdiId();
        rowWrapper.mPurchaseProgressBar.setVisibility(isPurchasing ? View.VISIBLE : View.GONE);

        // Does the user want to show images?
        if (mShowCover && item.getCoverUrl() != null) {
            updateRowUpdateImage(rowWrapper, item);
        } else {
            // No cover: the URL is cleared, so the previous cover is neither kept nor loaded again.
            rowWrapper.getImageView().setImageUrl(null, null, 0, 0);
        }
    }

    /**
     * Updates the row image.
     */
    private void updateRowUpdateImage(RowHolder rowWrapper, SDIChartTrack item) {

        String imageUrl = item.getCoverUrl();

        SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();
        imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);
        // Fades every time unless fade-once-only is on, in which case only items not yet faded
        // fade in.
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
    private void updatePriceTextView(RowHolder rowWrapper, SDIChartTrack releaseSdi) {
        Typeface typeface;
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

        // A track that cannot be bought alone shows the album-only label. The buy button becomes
        // INVISIBLE rather than GONE, so its space is kept and the row layout does not shift.
        if (!SDIPurchasableItem.Helper.isPurchasable(releaseSdi)) {
            rowWrapper.mAlbumOnlyTextView.setVisibility(View.VISIBLE);
            rowWrapper.mBuyButton.setVisibility(View.INVISIBLE);
        } else {
            rowWrapper.mBuyButton.setVisibility(View.VISIBLE);
            rowWrapper.mAlbumOnlyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the on click listener for the buttons
     */
    private void setBuyButtonOnClickListener(RowHolder rowWrapper, final SDIChartTrack item) {
        rowWrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Track
                SDIAnalyticsUtil.trackEventBuyTrack(mAnalyticsTitle);
                // The listener is not null-checked, so a null listener throws on click.
                mListener.onPurchaseTrack(item);
            }
        });
    }

    /**
     * Set the identifier for the current purchase
     */
    public void setCurrentPurchaseSdiId(long sdiId) {
        // Takes effect only after the rows are rebound.
        this.mCurrentPurchaseSdiId = sdiId;
    }

    /**
     * A viewmanager which holds the views for our template and a {@link uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInViewHolder}.
     */
    @JSAKeep protected static class RowHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

        TextView mTitleTextView;
        TextView mChartNumberTextView;
        TextView mArtistTextView;
        Button mBuyButton;
        TextView mAlbumOnlyTextView;
        ProgressBar mPurchaseProgressBar;

        @JSAKeep public RowHolder(View row) {
            super(row);
            ButterKnife.bind(this, row);
            // Runs after bind(), because the fields are null until ButterKnife assigns them.
            mTitleTextView.setMaxLines(2);
        }

        @Override protected ImageView findImageView(View row) {
            return (ImageView) row.findViewById(R.id.release_icon);
        }

        @Override protected SDIVolleyNetworkImageView getImageView() {
            // Assumes the release_icon view is a SDIVolleyNetworkImageView.
            return (SDIVolleyNetworkImageView) super.getImageView();
        }

        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }
}
