/*
 * Binds a list of shop releases into grid or list rows. Each bind fills the title, a secondary
 * line (the artist name, or the release year when swapping is on) and the price styling. It shows
 * a size-matched placeholder before loading the cover, wires the buy button and shows a progress
 * bar on the row whose sdi id matches the current purchase id. A blank or "N/A" price starts a
 * one-time background fetch for that position. The result is written onto the release on the
 * handler's thread, and notifyDataSetChanged then re-binds the rows with the new price.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * A home view grid adapter for showing artists releases.
 */
public class SDIShopReleaseRecyclerGridAdapter<T extends SDIShopRelease> extends JSACustomArrayRecyclerAdapter<T, SDIShopReleaseRecyclerGridAdapter.ViewHolder> {

    /**
     * Callbacks supplied by the owner; the constructor rejects a null listener, so updateRow calls
     * it without checking.
     */
    public interface RowClickListener<T> {

        public void onRowClick(T release, View view);
        public void onBuyClick(T release);
    }

    public enum LayoutMode {
        LIST,
        GRID
    }

    /**
     * Caches each row's views once, so binding does no lookups; the class itself is handed to the
     * super constructor.
     */
    @JSAKeep
    protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.OldPurchasableRowWrapper {

        private final TextView mTitleTextView;
        private final TextView mArtistTextView;
        private final TextView mPriceTextView;
        private final Button mBuyButton;
        private final View mPurchaseProgressBar;

        @JSAKeep
        public ViewHolder(View row) {
            super(row);
            mTitleTextView = (TextView) getRow().findViewById(R.id.primary_textview);
            mArtistTextView = (TextView) getRow().findViewById(R.id.secondary_textview);
            mPriceTextView = (TextView) getRow().findViewById(R.id.price_textview);
            // The buy button and progress bar may be absent from the layout, so findViewById can
            // leave them null and updateRow checks both before use.
            mBuyButton = (Button) getRow().findViewById(R.id.buy_item_button);
            mPurchaseProgressBar = getRow().findViewById(R.id.buy_progress);
        }

        @Override
        protected ImageView findImageView(View row)
        {
            return (ImageView) row.findViewById(R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView()
        {
            // Narrows the type for loadReleaseImage; this cast fails if the layout's release_icon
            // view is another ImageView type.
            return (SDIVolleyNetworkImageView) super.getImageView();
        }

        @Override
        public TextView getPriceTextView() {
            return mPriceTextView;
        }

        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }

    /**
     * getReleaseYear picks between these by string length: "2015-03-01T00:00:00Z" has 20
     * characters and uses the short pattern with a literal Z, while "2015-03-01T00:00:00+0000" has
     * 24 and uses the long pattern with a numeric zone offset.
     */
    private final DateFormat mLongDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private final DateFormat mShortDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Reused for every year lookup; if a parse fails it keeps its previous time, so the year of
     * the last successful parse (or the year at construction) is returned.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    private final boolean mSwapOutArtistForRelease;
    /**
     * Zero until setCurrentPurchaseSdiId is called; each bind compares it with the row's sdi id to
     * show or hide the progress bar.
     */
    private long mCurrentPurchaseSdiId;

    /**
     * Image view size in pixels.
     */
    private final int mImageSizePixels;

    /**
     * Image view size in dips.
     */
    private final int mImageSizeDips;

    /**
     * Zero means rows keep their layout height; the value also fixes the requested image size.
     */
    private final int mGridColumnWidthPixels;

    /**
     * Set of row positions for which price requests have been sent.
     */
    private Set<Integer> mServerRequestSentSet;

    private final RowClickListener<T> mRowClickListener;

    /**
     * All public constructors delegate here, each passing a column width and the swap flag.
     */
    private SDIShopReleaseRecyclerGridAdapter(Context context, List<? extends T> releaseList, RowClickListener<T> clickListener, int columnWidthPixels, boolean swapOutArtistForRelease) {
        // Call super constructor
        super(ViewHolder.class, context, R.layout.shop_home_grid_row, releaseList);

        // Check the argument
        if(clickListener == null) {
            // Refused here so that buy clicks never reach a null listener.
            throw new IllegalArgumentException();
        }

        // Save the click listener and other properties
        mGridColumnWidthPixels = columnWidthPixels;
        mRowClickListener = clickListener;
        mSwapOutArtistForRelease = swapOutArtistForRelease;

        // Store the image size
        mImageSizePixels = mGridColumnWidthPixels;
        // The dip value only selects the placeholder tier; with a column width of 0 it is 0,
        // giving the small placeholder.
        mImageSizeDips = (int) JSADimensionUtil.getDipsForPixels(mImageSizePixels, context);

        // Create the server request sent set
        mServerRequestSentSet = new HashSet<>(releaseList.size());
    }

    /**
     * Column width 0: rows are not forced square and the image size is 0.
     */
    public SDIShopReleaseRecyclerGridAdapter(Context context, List<? extends T> releaseList, RowClickListener<T> clickListener) {
        this(context, releaseList, clickListener, 0, false);
    }

    public SDIShopReleaseRecyclerGridAdapter(Context context, List<? extends T> releaseList, RowClickListener<T> clickListener, boolean swapOutArtistForRelease) {
        this(context, releaseList, clickListener, 0, swapOutArtistForRelease);
    }

    public SDIShopReleaseRecyclerGridAdapter(Context context, List<? extends T> releaseList, RowClickListener<T> clickListener, int columnWidthPixels) {
        this(context, releaseList, clickListener, columnWidthPixels, false);
    }

    @Override
    protected void updateRow(ViewHolder viewHolder, int position) {
        // Get the release this row refers to
        final T release = getItem(position);

        // Setup the title
        if(release.getTitle() != null) {
            // A null title leaves whatever text the recycled row held before.
            viewHolder.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(release.getTitle()));
        }

        // Setup the secondary text view
        if(!mSwapOutArtistForRelease) {
            viewHolder.mArtistTextView.setText(SDIHtmlUtil.unescapeHtml4(release.getArtistName()));
        } else {
            // In swap mode the release date replaces the artist name, shown in grey instead of
            // white.
            final String releaseYear = getReleaseYear(release);
            viewHolder.mArtistTextView.setText(releaseYear);
        }

        // Set the secondary text view colour
        viewHolder.mArtistTextView.setTextColor(getContext().getResources().getColor(mSwapOutArtistForRelease ? uk.co.braratra.android.library.R.color.sdi_top_tracks_number_grey : uk.co.braratra.android.library.R.color.sdi_white));

        // Setup the purchasable row text
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), viewHolder, release);

        // Setup the image view
        updateRowUpdateImage(viewHolder, release);

        // Setup the price text view and buy button
        // Set the grid columns height to equal widths
        if(mGridColumnWidthPixels > 0) {
            // Height is set equal to the column width, so every cell is square.
            viewHolder.getRow().getLayoutParams().height = mGridColumnWidthPixels;
        }

        // Set the text color of the price text view
        updatePriceTextView(viewHolder, release);
        // Read after styling; it decides below whether a server fetch is needed.
        String priceText = release.getFormattedDisplayPrice();

        // Show or hide buy button
        if(viewHolder.mBuyButton != null) {
            viewHolder.mBuyButton.setVisibility(release.isPurchasable() ? View.VISIBLE : View.GONE);
        }

        // If it's blank or not available, load it from the server
        final boolean priceTextViewIsEmpty = priceText != null && (priceText.trim().length() == 0 || priceText.equals("N/A"));
        if(priceTextViewIsEmpty) {
            fetchPriceForRelease(position);
        }

        // Add the buy click listener
        if(viewHolder.mBuyButton != null) {
            viewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The release is captured for this bind; when the row is rebound a new
                    // listener replaces this one.
                    mRowClickListener.onBuyClick(release);
                }
            });
        }

        // Set up the purchase item progress bar
        if(viewHolder.mPurchaseProgressBar != null) {
            // Determine if this item is currently purchasing
            final boolean currentPurchasingIsThisItem = mCurrentPurchaseSdiId == release.getSdiId();

            // Purchase progress bar
            viewHolder.mPurchaseProgressBar.setVisibility(currentPurchasingIsThisItem ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Picks a placeholder by image size: up to 64 dips is small, up to 128 is medium, above that
     * is large, so 100 dips gets the medium one. The placeholder is set before the load so a
     * recycled row does not keep showing the previous cover.
     */
    private void updateRowUpdateImage(ViewHolder viewHolder, T release) {
        final String coverArtUrl = release.getCoverUrl();
        final long sdiId = release.getSdiId();

        int defaultThemeAttributeId;
        if (mImageSizeDips <= 64) {
            defaultThemeAttributeId = R.attr.sdi_application_player_background_small;
        } else if (mImageSizeDips <= 128) {
            defaultThemeAttributeId = R.attr.sdi_application_player_background_medium;
        } else {
            defaultThemeAttributeId = R.attr.sdi_application_player_background_large;
        }

        // Resolves the tier's theme attribute to its drawable resource id for the current theme.
        TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(getContext(), defaultThemeAttributeId);

        final SDIVolleyNetworkImageView imageView = viewHolder.getImageView();
        imageView.setImageResource(typedValue.resourceId);

        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, coverArtUrl, 0, sdiId, false, mImageSizePixels, mImageSizePixels);
    }

    /**
     * A release that is not purchasable gets the N/A colour even when its price is free; only
     * purchasable releases are bold.
     */
    private void updatePriceTextView(ViewHolder viewHolder, T release) {
        final boolean isFree = release.isDisplayPriceFree();
        final boolean isPurchasable = release.isPurchasable();

        // Fetch and set the text color
        int color;
        if(!isPurchasable) {
            color = uk.co.braratra.android.library.R.color.sdi_na_price;
        }
        else if(isFree) {
            color = uk.co.braratra.android.library.R.color.sdi_free;
        } else {
            color = uk.co.braratra.android.library.R.color.sdi_white;
        }

        // Set the text color
        viewHolder.mPriceTextView.setTextColor(getContext().getResources().getColor(color));

        // Set the typeface
        viewHolder.mPriceTextView.setTypeface(isPurchasable ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Returns the year as text; the format choice depends only on the date string's length, not on
     * its content.
     */
    private String getReleaseYear(T release) {
        final DateFormat dateFormat = (release.getReleaseDate().length() > 20) ? mLongDateformat : mShortDateformat;

        try {
            mCalendar.setTime(dateFormat.parse(release.getReleaseDate()));
        } catch(ParseException e) {
            e.printStackTrace();
        }

        return Integer.toString(mCalendar.get(Calendar.YEAR));
    }

    /**
     * Takes effect only when rows are next bound, as updateRow reads it then.
     */
    public void setCurrentPurchaseSdiId(long sdiId) {
        mCurrentPurchaseSdiId = sdiId;
    }

    /**
     * Positions, not release ids, are remembered and the set is never cleared, so each position
     * triggers at most one request while this adapter lives.
     */
    private void fetchPriceForRelease(final int position) {
        // Check we haven't already sent a request for this
        if(mServerRequestSentSet.contains(position)) {
            return;
        } else {
            mServerRequestSentSet.add(position);
        }
        final T release = getItem(position);

        // Create the handler
        final Handler handler = new Handler() {
            // The handler runs on the looper of the thread that created it, the one that called
            // updateRow. It writes onto the release captured when the request was made, and skips
            // the update if the list has since shrunk below this position.
            @Override
            public void handleMessage(Message msg) {
                // Check the index is still valid
                if(position < getItemCount()) {
                    // Set the value
                    release.setPrice(((SDIXmlUtil.XMLRelease) msg.obj).getPrice());
                    // msg.obj is the XMLRelease sent from the worker thread below.
                    release.setRetailPrice(((SDIXmlUtil.XMLRelease) msg.obj).getRetailPrice());
                    release.setCurrencyCode(((SDIXmlUtil.XMLRelease) msg.obj).getCurrencyCode());

                    // Notify the data set has changed
                    notifyDataSetChanged();
                }
            }
        };

        // Create the thread
        final Thread thread = new Thread() {
            // Runs off the UI thread and asks for the release the price is written onto.
            public void run() {
                // Fetch the sdi ID
                final long sdiId = release.getSdiId();

                // Create the get release information job
                final Handler uiThreadHandler = SDIApplication.getApplication().getUiThreadHandler();
                // The job runs synchronously on this worker thread through the helper, which is
                // also given the application's UI-thread handler.
                final SDIGetReleaseInformationJob job = new SDIGetReleaseInformationJob(getContext());
                final Bundle bundle = SDIGetReleaseInformationJob.buildBundle(sdiId);
                // The sdi id was read from the captured release, so the result belongs to that
                // release even if the list changed meanwhile.
                final SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(job, getContext(), bundle, uiThreadHandler, null);

                // Send this to the handler if there were no errors
                if(result.mRelease != null) {
                    // When no release is returned, no message is sent; the position stays in the
                    // sent set, so it is not fetched again.
                    handler.sendMessage(handler.obtainMessage(0, result.mRelease));
                }
            }
        };

        // Run the thread
        thread.start();
    }
}
