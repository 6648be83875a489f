/*
 * Binds a list of shop releases into RecyclerView rows, laid out either as a list or as a grid of
 * square cells. For each row, updateRow sets the title, the artist or release year, a themed
 * placeholder with the cover image, the buy button, and a progress bar shown only for the release
 * whose purchase is running. When an item's displayed price is blank or "N/A",
 * fetchPriceForRelease starts a thread that runs a release-information job. A Handler carries the
 * result back, writes the prices onto the item and refreshes every row. Presses on the buy button
 * go to the required RowClickListener.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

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
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIShopReleaseListRecyclerAdapter<T extends SDIShopRelease> extends JSACustomArrayRecyclerAdapter<T, SDIShopReleaseListRecyclerAdapter.ViewHolder> {

    /**
     * LIST uses generic_item_row with images at the list's preferred item height; GRID uses
     * shop_home_grid_row with square cells as wide as the column.
     */
    public static enum LayoutMode {
        LIST, GRID
    }

    private final RowClickListener<T> mRowClickListener;
    /**
     * When true, the secondary text shows the release year instead of the artist name.
     */
    private final boolean mSwapOutArtistForRelease;
    /**
     * Only meaningful in GRID mode; the list constructors pass 0.
     */
    private final int mGridColumnWidthPixels;
    private final int mImageSizePixels;
    private final int mImageSizeDips;
    private final LayoutMode mLayoutMode;

    private final boolean mIsLayoutModeList;
    private final boolean mIsLayoutModeGrid;

    // support objects

    private final DateFormat mLongDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * getReleaseYear picks between the two formats by string length: the long one reads a numeric
     * zone offset, while this one expects a literal Z.
     */
    private final DateFormat mShortDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Shared by every row and overwritten on each getReleaseYear call, so a date that fails to
     * parse yields the year the calendar last held.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Compared with each item's id in updateRow; the setter does not refresh rows, so a change
     * shows only when rows are rebound.
     */
    private long mCurrentPurchaseSdiId;
    boolean priceValid;
    /**
     * Positions whose price request has started. Entries are never removed, so each position is
     * requested at most once for the adapter's lifetime, even if a different item later occupies
     * it.
     */
    private Set<Integer> mServerRequestSentSet;

    /**
     * A null listener throws IllegalArgumentException. Any mode other than LIST gets the grid
     * layout. The image size in dips is kept only to choose a placeholder size.
     */
    private SDIShopReleaseListRecyclerAdapter(Context context, List<? extends T> list, RowClickListener<T> rowClickListener, LayoutMode layoutMode, int gridColumnWidthPixels, boolean swapOutArtistForRelease) {
        super(ViewHolder.class, context, (layoutMode == LayoutMode.LIST) ? R.layout.generic_item_row: R.layout.shop_home_grid_row, list);
        if (rowClickListener == null) {
            throw new IllegalArgumentException();
        }
        mGridColumnWidthPixels = gridColumnWidthPixels;
        mRowClickListener = rowClickListener;
        mLayoutMode = layoutMode;
        mSwapOutArtistForRelease = swapOutArtistForRelease;

        mIsLayoutModeList = mLayoutMode == LayoutMode.LIST;
        mIsLayoutModeGrid = mLayoutMode == LayoutMode.GRID;
        mImageSizePixels = mIsLayoutModeList ? JSADimensionUtil.getListPreferredItemHeight(context) : mGridColumnWidthPixels;
        mImageSizeDips = (int)JSADimensionUtil.getDipsForPixels(mImageSizePixels, context);

        mServerRequestSentSet = new HashSet<>(list.size());
    }

    /**
     * A list-mode adapter that shows the artist name.
     */
    public SDIShopReleaseListRecyclerAdapter(Context context, List<? extends T> list, RowClickListener<T> rowClickListener) {
        this(context, list, rowClickListener, LayoutMode.LIST, 0, false);
    }

    /**
     * A list-mode adapter that can show the release year in place of the artist.
     */
    public SDIShopReleaseListRecyclerAdapter(Context context, List<? extends T> list, RowClickListener<T> rowClickListener, boolean swapOutArtistForRelease) {
        this(context, list, rowClickListener, LayoutMode.LIST, 0,swapOutArtistForRelease);
    }

    /**
     * The mode and column width are caller-chosen and the artist name is shown.
     */
    public SDIShopReleaseListRecyclerAdapter(Context context, List<? extends T> list, RowClickListener<T> rowClickListener, LayoutMode layoutMode, int gridColumnWidthPixels) {
        this(context, list, rowClickListener, layoutMode, gridColumnWidthPixels, false);
    }

    // support methods

    @Override
    protected void updateRow(final ViewHolder viewHolder, final int position) {
        final T item = getItem(position);
        // A null title leaves whatever text the row view already holds.
        if (item.getTitle() != null) {
            viewHolder.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(item.getTitle()));
        }
        if (mSwapOutArtistForRelease) {
            viewHolder.mArtistTextView.setText(getReleaseYear(item));
        } else {
            viewHolder.mArtistTextView.setText(SDIHtmlUtil.unescapeHtml4(item.getArtistName()));
        }
        // Purchase-related row text is filled through the holder's PurchasableRowWrapper view.
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), viewHolder, item);
        updateRowUpdateImage(viewHolder, item);

        // set grid row to same height as image
        if (mIsLayoutModeGrid) {
            // The row height is set to the column width, so it matches the square image.
            viewHolder.getRow().getLayoutParams().height = mGridColumnWidthPixels;
        }

        // A null price counts as present. Only an all-whitespace string, such as "  ", which trims
        // to length 0, or exactly "N/A" starts a fetch.
        boolean noPrice = false;
        String formattedDisplayPrice = item.getFormattedDisplayPrice();
        if (formattedDisplayPrice != null) {
            noPrice = formattedDisplayPrice.trim().length() == 0 || formattedDisplayPrice.equals("N/A");
        }
        if (noPrice) {
            fetchPriceForRelease(position);
        }

        // click listeners
        if (viewHolder.mBuyButton != null) {
            // set button background
            viewHolder.mBuyButton.setVisibility(item.isPurchasable() ? View.VISIBLE : View.GONE);
            // Unreleased items get the orange button, released items on sale get the red one, and
            // all others get the default.
            viewHolder.mBuyButton.setBackgroundResource(!item.isReleased() ? R.drawable.shop_orange_button : item.getOnSale() ? R.drawable.shop_red_button : R.drawable.shop_button);
            // The listener captures the item bound now; rebinding the row replaces it.
            viewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SDIAnalyticsUtil.trackEventBuyRelease();
                    mRowClickListener.onBuyClick(item);
                }
            });
        }
        if (viewHolder.mPurchaseProgressBar != null) {
            boolean isProcessingPurchase = mCurrentPurchaseSdiId == item.getSdiId();
            viewHolder.mPurchaseProgressBar.setVisibility(isProcessingPurchase ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * In list mode the small placeholder is always used. In grid mode, 64 dips or less gives
     * small, 65 to 128 gives medium, and more gives large. For example, a 150 px column at density
     * 1.5 is 100 dips, so it gets medium.
     */
    private void updateRowUpdateImage(final ViewHolder viewHolder, final T item) {
        String coverURL = item.getCoverUrl();
        long sdiId = item.getSdiId();
        int drawableAttribute = R.attr.sdi_application_player_background_small;
        if (!mIsLayoutModeList) {
            if (mImageSizeDips > 64) {
                if (mImageSizeDips <= 128) {
                    drawableAttribute = R.attr.sdi_application_player_background_medium;
                } else {
                    drawableAttribute = R.attr.sdi_application_player_background_large;
                }
            }
        }
        SDIVolleyNetworkImageView imageView = viewHolder.getImageView();
        // The placeholder is set first, so the row shows the themed background rather than a
        // recycled image while the cover loads at mImageSizePixels square.
        imageView.setImageResource(JSAResourceUtil.resolveThemeAttribute(getContext(), drawableAttribute).resourceId);
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, coverURL, 0, sdiId, false, mImageSizePixels, mImageSizePixels);
    }

    private String getReleaseYear(final T release) {
        String releaseDate = release.getReleaseDate();
        // A date ending in a literal Z is 20 characters and uses the short format; a numeric
        // offset such as +0100 makes it 24 and selects the long one.
        DateFormat dateFormat = releaseDate.length() > 20 ? mLongDateformat : mShortDateformat;
        try {
            mCalendar.setTime(dateFormat.parse(release.getReleaseDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.toString(mCalendar.get(Calendar.YEAR));
    }

    public void setCurrentPurchaseSdiId(long currentPurchaseSdiId) {
        mCurrentPurchaseSdiId = currentPurchaseSdiId;
    }

    private void fetchPriceForRelease(final int position) {
        // The position is recorded before the request starts, so rebinding while it runs does not
        // start a second request.
        if (mServerRequestSentSet.contains(position)) {
            return;
        }
        mServerRequestSentSet.add(position);
        final T item = getItem(position);
        final long sdiId = item.getSdiId();
        // The Handler uses the looper of the thread that creates it, here the one calling
        // updateRow. The background thread's message is therefore handled there.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The list may have shrunk while the request ran. The price is written onto the
                // item that was at the position when the request started.
                if (position < getItemCount()) {
                    item.setPrice(((SDIXmlUtil.XMLRelease) msg.obj).getPrice());
                    item.setRetailPrice(((SDIXmlUtil.XMLRelease) msg.obj).getRetailPrice());
                    item.setCurrencyCode(((SDIXmlUtil.XMLRelease) msg.obj).getCurrencyCode());
                    // This rebinds all rows. Since the position is already recorded, a price that
                    // is still blank does not start another fetch.
                    notifyDataSetChanged();
                }
            }
        };

        // A new thread is started for each position that needs a price.
        Thread fetchPrice = new Thread() {

            @Override
            public void run() {
                // Runs off the UI thread and uses the id read on the UI thread when the request
                // started.
                Handler uiThreadHandler = SDIApplication.getApplication().getUiThreadHandler();
                SDIGetReleaseInformationJob backgroundJob = new SDIGetReleaseInformationJob(getContext());
                Bundle bundle = SDIGetReleaseInformationJob.buildBundle(sdiId);
                SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(backgroundJob, getContext(), bundle, uiThreadHandler, null);
                // A null release is dropped silently, and because the position stays recorded, it
                // is never retried.
                if (result.mRelease != null) {
                    handler.sendMessage(handler.obtainMessage(0, result.mRelease));
                }
            }

        };

        fetchPrice.start();
    }

    // inner classes

    @JSAKeep
    public static class ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

        /**
         * Assigned by the view binding class in the same package, which is why these fields are
         * not private.
         */
        TextView mTitleTextView;
        TextView mArtistTextView;
        TextView mNumberTextView;
        SDIVolleyNetworkImageView mReleaseImageView;

        // purchase
        Button mBuyButton;
        ProgressBar mPurchaseProgressBar;

        @JSAKeep
        public ViewHolder(View view) {
            // The number view is hidden for every row once the views are bound.
            super(view);
            ButterKnife.bind(this, view);
            mNumberTextView.setVisibility(View.GONE);
        }

        /**
         * Used by updateRowUpdateImage to set the placeholder and load the cover.
         */
        protected SDIVolleyNetworkImageView getImageView() {
            return mReleaseImageView;
        }

        /**
         * Exposes the buy button to SDIShopItemRowUtil through PurchasableRowWrapper.
         */
        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }

    /**
     * onBuyClick receives the item bound to the row whose buy button was pressed.
     */
    public static interface RowClickListener<T> {
        void onRowClick(T release, View view);
        void onBuyClick(T item);
    }

}
