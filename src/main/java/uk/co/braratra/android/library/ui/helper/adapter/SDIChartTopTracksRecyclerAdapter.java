/*
 * Recycler adapter that shows SDIChartTrack items in shop track rows with title and version, chart
 * number, a buy button or an album-only label, and a purchase spinner. updateRow builds the text
 * and styles the button. It wires the click to analytics under the caller's title and then to
 * AdapterListener, and shows the spinner on the row whose id equals mCurrentPurchaseSdiId. Each
 * holder hides the row's play progress and download views once, when it is created.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.JSAFontCache;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * Basic chart track recycler adapter, suitable for reuse.
 */
public class SDIChartTopTracksRecyclerAdapter extends JSACustomArrayRecyclerAdapter<SDIChartTrack, SDIChartTopTracksRecyclerAdapter.ViewHolder> {

    private final Fragment mFragment;
    private final String mAnalyticsTitle;
    private final AdapterListener mAdapterListener;
    /**
     * When true, a track with no chart number shows its 1-based list position instead of a blank.
     */
    private final boolean mUsePositionAsChartNumber;
    /**
     * Id of the track being bought. It is 0 until setCurrentPurchaseSdiId is called.
     */
    private long mCurrentPurchaseSdiId;

    public SDIChartTopTracksRecyclerAdapter(final Fragment pFragment, final List<SDIChartTrack> pTracks, final String pAnalyticsTitle, final AdapterListener pAdapterListener) {
        // Chart numbers fall back to blank, not to list position.
        this(pFragment, pTracks, pAnalyticsTitle, pAdapterListener, false);
    }

    public SDIChartTopTracksRecyclerAdapter(final Fragment pFragment, final List<SDIChartTrack> pTracks, final String pAnalyticsTitle, final AdapterListener pAdapterListener, final boolean pUsePositionAsChartNumber) {
        // The context comes from the fragment's current activity, so the fragment should be
        // attached when the adapter is built.
        super(ViewHolder.class, pFragment.getActivity(), R.layout.shop_release_track_row, pTracks);
        mFragment = pFragment;
        mAnalyticsTitle = pAnalyticsTitle;
        mAdapterListener = pAdapterListener;
        mUsePositionAsChartNumber = pUsePositionAsChartNumber;
    }

    @Override
    protected void updateRow(ViewHolder pViewHolder, int pPosition) {

        final SDIChartTrack track = getItem(pPosition);

        // purchasable row text updates
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), pViewHolder, track);

        final String title = track.getTitle();
        final String trackVersion = track.getTrackVersion();
        // The version is added in parentheses only when non-null and non-empty, so "Song" with
        // version "Remix" becomes "Song (Remix)". The combined string is unescaped as one piece,
        // and a null title gives "" even when a version exists.
        pViewHolder.mTitleTextView.setText(
                SDIHtmlUtil.unescapeHtml4(title != null
                        ? title + (trackVersion != null && trackVersion.length() != 0 ? " (" + trackVersion + ")" : "")
                        : ""));

        // The track's own number wins, even when empty. Otherwise, with position fallback on,
        // position 0 shows "1", and with it off the number is blank.
        final String chartNumber = track.getChartNumber() != null
                ? SDIHtmlUtil.unescapeHtml4(track.getChartNumber())
                : mUsePositionAsChartNumber ? Integer.toString(pPosition + 1) : "";

        pViewHolder.mChartNumberTextView.setText(chartNumber);

        updatePriceTextView(pViewHolder, track);

        // set up onclick for the buy button
        setBuyButtonOnClickListener(pViewHolder, track);

        // show purchasing spinner when we know we are purchasing this item
        pViewHolder.mPurchaseProgressBar.setVisibility(mCurrentPurchaseSdiId == track.getSdiId() ? View.VISIBLE : View.GONE);

    }

    /**
     * Roboto Medium is used for purchasable tracks, otherwise the default typeface. The background
     * is orange when unreleased, red when released and on sale with no runtime config check, and
     * plain otherwise.
     */
    private void updatePriceTextView(final ViewHolder pViewHolder, final SDIChartTrack pTrack) {
        final Typeface tf;

        if (pTrack.isPurchasable()) {
            // load roboto medium for price textview
            final Context app = SDIApplication.getApplication();
            tf = app instanceof JSAFontCache ? ((JSAFontCache) app).getTypeFace(app, "Roboto-Medium.ttf") : Typeface.createFromAsset(app.getAssets(), "Roboto-Medium.ttf");
        } else {
            tf = Typeface.DEFAULT;
        }

        // set typeface
        pViewHolder.mBuyButton.setTypeface(tf);

        // set onsale button colour
        pViewHolder.getBuyButton().setBackgroundResource(!pTrack.isReleased()
                ? R.drawable.shop_orange_button
                : pTrack.getOnSale() ? R.drawable.shop_red_button : R.drawable.shop_button);

        // Each branch sets both views because holders are reused. The INVISIBLE buy button keeps
        // its space in the row, while the GONE label frees its space.
        if (!SDIPurchasableItem.Helper.isPurchasable(pTrack)) {
            pViewHolder.mAlbumOnlyTextView.setVisibility(View.VISIBLE);
            pViewHolder.mBuyButton.setVisibility(View.INVISIBLE);
        } else {
            pViewHolder.mBuyButton.setVisibility(View.VISIBLE);
            pViewHolder.mAlbumOnlyTextView.setVisibility(View.GONE);
        }

    }

    /**
     * A fresh listener on each bind captures this track, so a recycled button never buys an
     * earlier row's item.
     */
    private void setBuyButtonOnClickListener(final ViewHolder pViewHolder, final SDIChartTrack pTrack) {
        pViewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // buy button GA event
                SDIAnalyticsUtil.trackEventBuyTrack(mAnalyticsTitle);
                // delegate buy item to the listener
                mAdapterListener.onPurchaseItem(pTrack);
            }
        });

    }

    /**
     * Only stores the id; rows update their spinner when they are next bound.
     */
    public void setCurrentPurchaseSdiId(final long pCurrentPurchaseSdiId) {
        mCurrentPurchaseSdiId = pCurrentPurchaseSdiId;
    }

    /**
     * The fields are package-private so the binding class in this package can assign them.
     */
    @JSAKeep
    protected static class ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

        // views are bound by the generated view binding
        TextView mTitleTextView;
        TextView mChartNumberTextView;
        Button mBuyButton;
        TextView mAlbumOnlyTextView;
        ProgressBar mPurchaseProgressBar;
        ProgressBar mPlayProgressBar;
        SDIDownloadButton mDownloadButton;

        @JSAKeep
        public ViewHolder(final View pRow) {
            super(pRow);

            // Must run before the setVisibility calls below, which would throw
            // NullPointerException on unbound fields.
            ButterKnife.bind(this, pRow);

            // we don't need these in this view
            mPlayProgressBar.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);

        }

        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }

    /**
     * Receives the track whose buy button was tapped.
     */
    public interface AdapterListener {
        public void onPurchaseItem(SDIChartTrack pTrack);
    }
}
