/*
 * Feeds a list of shop releases into grid cards, each showing a title, either the artist name or
 * the release year, a price text that takes no space for unpurchasable items, and a cover image
 * whose minimum size is the display width divided by a span size. Span sizes per position come
 * from the span configuration, with FEATURED giving the first few positions a wider primary span.
 * When a bound release has a blank or "N/A" price, a background thread fetches its information
 * once per position. A handler on the binding thread then copies the returned prices onto that
 * release and refreshes every row.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImagePackage;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Class responsible for providing card based adapter for SDIShopReleases.
 *
 * @param <T> - The type of the shop release
 */
public class SDIShopReleaseCardAdapter<T extends SDIShopRelease> extends SDIAbsCardAdapter<T, SDIShopReleaseCardAdapter.ViewHolder> {

    public static final int VIEW_TYPE_SPACER = 1;
    /**
     * A timestamp with a four-digit zone offset such as +0100 is 24 characters long and parses
     * with this pattern.
     */
    private final DateFormat mLongDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * A timestamp ending in a literal Z is 20 characters long and parses here, with the Z matched
     * as text and the time read in the default zone.
     */
    private final DateFormat mShortDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Shared by every getReleaseYear call, which sets its time and reads back the year.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private final RowClickListener<T> mRowClickListener;
    private final boolean mSwapOutArtistForRelease;
    private final SDIRuntimeConfig.SpanConfig mSpanConfig;
    /**
     * Positions for which a price fetch has been started; entries are only added, so each position
     * is fetched at most once for the adapter's lifetime, even if the fetch returns nothing.
     */
    private Set<Integer> mServerRequestSentSet;
    /**
     * Passed to every image update as the minimum cover size; set once in the constructor.
     */
    private int mMinImageSize;
    private long mCurrentPurchaseSdiId;
    boolean priceValid;

    /**
     * Interface for classes implementing a row click listener.
     */
    public static interface RowClickListener<T> {

        public abstract void onBuyClick(final T release);

        public abstract void onRowClick(final T release, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    public SDIShopReleaseCardAdapter(final Context context,
                                     final List<? extends T> releases,
                                     final int rowLayoutResId,
                                     final RowClickListener<T> rowClickListener) {
        // Defaults to LARGE spans and shows the artist name rather than the year.
        this(context, releases, rowLayoutResId, rowClickListener, SDIRuntimeConfig.SpanConfig.LARGE);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    public SDIShopReleaseCardAdapter(final Context context,
                                     final List<? extends T> releases,
                                     final RowClickListener<T> rowClickListener,
                                     final boolean swapOutArtistForRelease) {
        // Uses the standard release card row layout with LARGE spans.
        this(context, releases, R.layout.shop_release_card_row, rowClickListener, SDIRuntimeConfig.SpanConfig.LARGE, swapOutArtistForRelease);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    public SDIShopReleaseCardAdapter(final Context context,
                                     final List<? extends T> releases,
                                     final RowClickListener<T> rowClickListener,
                                     final SDIRuntimeConfig.SpanConfig spanConfig) {
        this(context, releases, R.layout.shop_release_card_row, rowClickListener, spanConfig, false);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    public SDIShopReleaseCardAdapter(final Context context,
                                     final List<? extends T> releases,
                                     final RowClickListener<T> rowClickListener,
                                     final SDIRuntimeConfig.SpanConfig spanConfig,
                                     final boolean swapOutArtistForRelease) {
        this(context, releases, R.layout.shop_release_card_row, rowClickListener, spanConfig, swapOutArtistForRelease);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    public SDIShopReleaseCardAdapter(final Context context,
                                     final List<? extends T> releases,
                                     final int rowLayoutResId,
                                     final RowClickListener<T> rowClickListener,
                                     final SDIRuntimeConfig.SpanConfig spanConfig) {
        this(context, releases, rowLayoutResId, rowClickListener, spanConfig, false);
    }

    /**
     * Create a new instance of the SDIShopReleaseCardAdapter.
     */
    private SDIShopReleaseCardAdapter(final Context context,
                                      final List<? extends T> releases,
                                      final int rowLayoutResId,
                                      final RowClickListener<T> rowClickListener,
                                      final SDIRuntimeConfig.SpanConfig spanConfig,
                                      final boolean swapOutArtistForRelease) {
        super(ViewHolder.class, context, rowLayoutResId, releases);
        mRowClickListener = rowClickListener;
        mSwapOutArtistForRelease = swapOutArtistForRelease;
        mSpanConfig = spanConfig;

        // Sized to the release count, so releases must not be null. The next statement divides the
        // display width by the small span size for SMALL or TINY and the large one otherwise; for
        // example, a 1080 pixel wide display with a large span of 2 gives a minimum image size of
        // 540.
        mServerRequestSentSet = new HashSet<Integer>(releases.size());

        /** Calculate the min image size for this adapter. */
        mMinImageSize = (int) ((float) JSADimensionUtil.getDefaultDisplayWidth(context) / (float) (mSpanConfig == SDIRuntimeConfig.SpanConfig.SMALL || mSpanConfig == SDIRuntimeConfig.SpanConfig.TINY ? getContext().getResources().getInteger(R.integer.card_span_size_small) : getContext().getResources().getInteger(R.integer.card_span_size_large)));

    }

    @Override
    protected void updateRow(final ViewHolder holder, final int position) {
        // Out-of-range positions yield null from getItem, and the row is then left as it was.
        final T release = getItem(position);
        if (release == null) {
            return;
        }

        // Set the release title.
        if (release.getTitle() != null) {
            // With a null title the recycled holder keeps whatever text it showed before.
            holder.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(release.getTitle()));
        }

        // Set release artist.
        if (!mSwapOutArtistForRelease) {
            holder.mArtistTextView.setText(SDIHtmlUtil.unescapeHtml4(release.getArtistName()));
        } else {
            // The year comes from parsing the release date, which must not be null.
            holder.mArtistTextView.setText(getReleaseYear(release));
        }

        // Both branches pick the same colour, so the text colour does not depend on the swap flag.
        holder.mArtistTextView.setTextColor(
                getContext().getResources().getColor(mSwapOutArtistForRelease ? R.color.white_87 : R.color.white_87)
        );

        // The holder is passed as a purchasable row wrapper, exposing its price text through
        // getBuyButton.
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), holder, release);

        // Update the release image.
        updateRowUpdateImage(SDIAbsCardAdapter.Type.RELEASE, holder, release.getCoverUrl(), release.getSdiId(), mMinImageSize);

        final String displayPrice = release.getFormattedDisplayPrice();

        if (holder.mBuyButton != null) {
            // The price text takes no layout space when the release cannot be bought.
            holder.mBuyButton.setVisibility(release.isPurchasable() ? View.VISIBLE : View.GONE);
        }

        // Fetch the price if it is blank or unavailable.
        boolean priceValid = true;
        // A null price counts as valid and triggers no fetch; only exactly "N/A" or a blank
        // string, such as two spaces that trim to length 0, does.
        if (displayPrice != null && (displayPrice.trim().length() == 0 || displayPrice.equals("N/A"))) {
            priceValid = false;
        }

        if (!priceValid) {
            // Called on every bind of such a row, but the position set stops repeat requests.
            fetchPriceForRelease(position);
        }

    }

    @Override
    public int getSpanSize(final int position) {

        switch (mSpanConfig) {
            case TINY:
                return getContext().getResources().getInteger(R.integer.card_span_size_tiny);
            case SMALL:
                return getContext().getResources().getInteger(R.integer.card_span_size_small);
            case LARGE:
                return getContext().getResources().getInteger(R.integer.card_span_size_large);
            case FEATURED:

                // Featured span size resolution.
                final int total = getContext().getResources().getInteger(R.integer.card_span_size_total);
                final int primary = getContext().getResources().getInteger(R.integer.card_span_size_featured_primary);
                final int secondary = getContext().getResources().getInteger(R.integer.card_span_size_featured_secondary);

                // The first total / primary positions, using integer division, get the primary
                // span. For example, with total 6 and primary 3, positions 0 and 1 get span 3 and
                // every later position gets the secondary span.
                if (position < (total / primary)) {
                    return primary;
                }

                return secondary;

            // Custom span size could not be found.
            default:
                // Reached only for span constants not listed above.
                return 1;
        }

    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public T getItem(int position) {
        // Turns an out-of-range position into null so callers such as updateRow can skip the row.
        try {
            return super.getItem(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private String getReleaseYear(final T release) {
        // Dates longer than 20 characters are taken to carry a numeric offset and use the long
        // pattern; 20 or fewer use the literal-Z pattern.
        final DateFormat dateFormat = (release.getReleaseDate().length() > 20 ? mLongDateformat : mShortDateformat);
        try {
            mCalendar.setTime(dateFormat.parse(release.getReleaseDate()));
        } catch (final ParseException e) {
            // On a parse failure the shared calendar keeps its previous time, so the year returned
            // is that of the last successful parse, or the current year if none has succeeded.
            e.printStackTrace();
        }
        return Integer.toString(mCalendar.get(Calendar.YEAR));
    }

    public void setCurrentPurchaseSdiId(final long currentPurchaseId) {
        mCurrentPurchaseSdiId = currentPurchaseId;
    }

    private void fetchPriceForRelease(final int position) {

        // Checked by position, not release id, so if the list changes, a different release at an
        // already requested position is not fetched.
        if (mServerRequestSentSet.contains(position)) {
            return;
        }

        // Remember that a request was sent for this position.
        mServerRequestSentSet.add(position);
        // Captured now so the reply updates the release that was asked about.
        final T release = getItem(position);

        // Created on the calling thread, which must have a Looper; messages, and so the release
        // updates and notifyDataSetChanged, run on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                // The list may have changed while the request ran, so the price is written onto
                // the release that was requested rather than the one now at this position.
                if (release != null) {
                    // message.obj is the release information the thread posts below.
                    release.setPrice(((SDIXmlUtil.XMLRelease) message.obj).getPrice());
                    release.setRetailPrice(((SDIXmlUtil.XMLRelease) message.obj).getRetailPrice());
                    release.setCurrencyCode(((SDIXmlUtil.XMLRelease) message.obj).getCurrencyCode());
                    // Rebinds every row; the position set prevents a second fetch for this row
                    // whatever price it now shows.
                    notifyDataSetChanged();
                }
            }
        };
        // The job runs synchronously on this new thread, keeping network work off the binding
        // thread.
        final Thread thread = new Thread() {
            @Override
            public void run() {

                // Execute the Server Job.
                final long releaseId = release.getSdiId();
                final Handler uiHandler = SDIApplication.getApplication().getUiThreadHandler();
                final SDIGetReleaseInformationJob job = new SDIGetReleaseInformationJob(getContext());
                final Bundle arguments = SDIGetReleaseInformationJob.buildBundle(releaseId);
                // Blocks until the job finishes; the application's UI handler is passed to the job
                // helper along with the arguments built from the release id.
                final SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(job, getContext(), arguments, uiHandler, null);

                // Nothing is posted when no release came back, and since the position stays
                // recorded, the price is not requested again.
                if (result.mRelease != null) {
                    handler.sendMessage(handler.obtainMessage(0, result.mRelease));
                }
            }
        };
        thread.start();
    }

    /**
     * View holder for a release card.
     */
    @JSAKeep
    public static class ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper, SDICardViewHolder {

        protected TextView mTitleTextView;

        protected TextView mArtistTextView;

        protected TextView mBuyButton;

        protected NetworkImageView mReleaseImageView;

        /**
         * One image package per holder, created from the holder's context and returned by
         * getNetworkImagePackage.
         */
        private NetworkImagePackage mNetworkImagePackage;

        public View itemView;

        @JSAKeep
        public ViewHolder(final Context context, final View itemView) {
            super(context, itemView);

            this.itemView = itemView;
            // Binding fills the view fields, so it must run before the image view is used on the
            // next line, which would otherwise be null.
            ButterKnife.bind(this, itemView);
            mReleaseImageView.setFadeIn(true);
            mNetworkImagePackage = new NetworkImagePackage(getContext());
        }

        @Override
        public TextView getBuyButton() {
            // Returns the price text view, which is what the buy-button field is bound to.
            return mBuyButton;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public TextView getArtistTextView() {
            return mArtistTextView;
        }

        @Override
        public NetworkImageView getImageView() {
            return mReleaseImageView;
        }

        @Override
        public View getItemView() { return itemView; }

        @Override
        public NetworkImagePackage getNetworkImagePackage() {
            return mNetworkImagePackage;
        }
    }

}
