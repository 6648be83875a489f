/*
 * Shows releases as list rows or grid tiles, each with a cover, a title, the artist or release
 * year, purchase text, a buy button and a purchase progress bar. updateRow binds one row and, when
 * a release's display price is blank or "N/A", starts fetchPriceForRelease. That method loads
 * release information on a worker thread and writes the price back through a Handler on the
 * binding thread before refreshing the list. Buy clicks go to the RowClickListener, and
 * setCurrentPurchaseSdiId marks which release shows the progress bar. The two date formats and the
 * Calendar are shared by every call to getReleaseYear.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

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
 * Release List ImageFadeInArrayAdapter
 * <p/>
 * A list of releases. Fetches price info when it is missing.
 */
public class SDIShopReleaseListAdapter<T extends SDIShopRelease> extends SDIImageFadeUtil.ImageFadeInArrayAdapter<T, SDIShopReleaseListAdapter.RowWrapper> {

    public enum LayoutMode {
        LIST, GRID
    }

    /**
     * Parses dates that end in a numeric zone offset, such as +0000.
     */
    private final DateFormat mLongDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * Parses dates that end in a literal Z; because the pattern parses no offset, the time is read
     * in the format's default time zone.
     */
    private final DateFormat mShortDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Reused for every year lookup instead of a new instance per row.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    private final LayoutMode mLayoutMode;

    private final boolean mIsLayoutModeList;
    private final boolean mIsLayoutModeGrid;

    /**
     * Tile width in grid mode, also used as the grid row height and the image size; the list
     * constructors pass 0.
     */
    private final int mGridColumnWidthPixels;
    /**
     * Size for image fetches: the preferred list item height in list mode, or the column width in
     * grid mode.
     */
    private final int mImageSizePixels;
    /**
     * The same size in dips, used to choose the placeholder drawable in grid mode.
     */
    private final int mImageSizeDips;
    private final RowClickListener<T> mRowClickListener;

    /**
     * When true, the second line shows the release year instead of the artist name.
     */
    private final boolean mSwapOutArtistForRelease;

    /**
     * Id of the release whose progress bar is shown; it starts at 0 until setCurrentPurchaseSdiId
     * is called.
     */
    private long mCurrentPurchaseSdiId;
    /**
     * Positions whose price has already been requested, so each position is fetched at most once.
     */
    private Set<Integer> mServerRequestSentSet;

    public SDIShopReleaseListAdapter(Context context,
                                     List<? extends T> data,
                                     RowClickListener<T> rowClickListener) {
        this(context, data, rowClickListener, false);
    }

    public SDIShopReleaseListAdapter(Context context,
                                     List<? extends T> data,
                                     RowClickListener<T> rowClickListener,
                                     boolean swapArtistForReleaseYear) {
        this(context, data, rowClickListener, LayoutMode.LIST, 0, swapArtistForReleaseYear);
    }

    public SDIShopReleaseListAdapter(Context context,
                                     List<? extends T> data,
                                     RowClickListener<T> rowClickListener,
                                     LayoutMode layoutMode,
                                     int gridColumnWidthPixels) {
        this(context, data, rowClickListener, layoutMode, gridColumnWidthPixels, false);
    }

    private SDIShopReleaseListAdapter(Context context,
                                      List<? extends T> data,
                                      RowClickListener<T> rowClickListener,
                                      LayoutMode layoutMode,
                                      int gridColumnWidthPixels,
                                      boolean swapArtistForReleaseYear) {
        super(RowWrapper.class, context, layoutMode == LayoutMode.LIST ?
                R.layout.generic_item_row :
                R.layout.shop_home_grid_row, data);

        // A null listener is rejected because buy clicks call it without a check.
        if (rowClickListener == null) {
            throw new IllegalArgumentException();
        }
        this.mGridColumnWidthPixels = gridColumnWidthPixels;
        this.mRowClickListener = rowClickListener;
        this.mLayoutMode = layoutMode;
        this.mSwapOutArtistForRelease = swapArtistForReleaseYear;

        mIsLayoutModeList = mLayoutMode == LayoutMode.LIST;
        mIsLayoutModeGrid = mLayoutMode == LayoutMode.GRID;

        mImageSizePixels = mIsLayoutModeList ?
                JSADimensionUtil.getListPreferredItemHeight(context) :
                mGridColumnWidthPixels;

        mImageSizeDips = (int) JSADimensionUtil.getDipsForPixels(mImageSizePixels, context);
        // Sized from the initial data, so the data list must be non-null here.
        mServerRequestSentSet = new HashSet<>(data.size());
    }

    @Override
    protected void updateRow(final RowWrapper rowWrapper, final T item) {
        // A null title leaves the view's current text in place.
        if (item.getTitle() != null) {
            rowWrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(item.getTitle()));
        }
        if (!mSwapOutArtistForRelease) {
            rowWrapper.mArtistTextView.setText(SDIHtmlUtil.unescapeHtml4(item.getArtistName()));
        } else {
            // getReleaseYear may return null when the date does not parse.
            rowWrapper.mArtistTextView.setText(getReleaseYear(item));
        }
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), rowWrapper, item);

        updateRowUpdateImage(rowWrapper, item);
        if (mIsLayoutModeGrid) {
            // Grid rows get the column width as their height.
            rowWrapper.getRow().getLayoutParams().height = mGridColumnWidthPixels;
        }

        String price = item.getFormattedDisplayPrice();

        // A blank or "N/A" price triggers a one-time fetch for the item's position, but a null
        // price does not.
        if (price != null && (price.trim().length() == 0 || price.equals("N/A"))) {
            fetchPriceForRelease(getPosition(item));
        }

        if (rowWrapper.mBuyButton != null) {
            rowWrapper.mBuyButton.setVisibility(item.isPurchasable() ? View.VISIBLE : View.GONE);
        }

        if (rowWrapper.mBuyButton != null) {
            // A new listener is set on each bind, so a recycled button acts on the item it now
            // shows.
            rowWrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRowClickListener.onBuyClick(item);
                }
            });
        }

        if (rowWrapper.mPurchaseProgressBar != null) {
            // Compares the item against the id set through setCurrentPurchaseSdiId.
            boolean purchasing = mCurrentPurchaseSdiId == item.getSdiId();
            rowWrapper.mPurchaseProgressBar.setVisibility(purchasing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Shows a theme placeholder sized for the row, then loads the cover at mImageSizePixels, using
     * the release id as the fade key.
     */
    private void updateRowUpdateImage(RowWrapper rowWrapper, T release) {
        String url = release.getCoverUrl();
        final long identifier = release.getSdiId();

        int checkSize;
        int drawableSize;

        // List rows always use the small placeholder. Grid tiles choose by size in dips: up to 64
        // gets small, up to 128 gets medium, and anything larger gets large, so a 100-dip tile
        // gets the medium one.
        if (mIsLayoutModeList) {
            drawableSize = R.attr.sdi_application_player_background_small;
            checkSize = mImageSizeDips;
        } else {
            checkSize = mImageSizeDips;
            int drawableSizeAttribute = R.attr.sdi_application_player_background_small;
            if (checkSize <= 64) {
                drawableSize = drawableSizeAttribute;
            } else if (checkSize <= 128) {
                drawableSize = R.attr.sdi_application_player_background_medium;
            } else {
                drawableSize = R.attr.sdi_application_player_background_large;
            }
        }

        SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();
        TypedValue attribute = JSAResourceUtil.resolveThemeAttribute(getContext(), drawableSize);
        imageView.setImageResource(attribute.resourceId);
        boolean limit = getFadeOnceOnly();
        // Fades in unless fade-once-only is on and this release has faded before.
        boolean fadeIn = !limit || !hasFadedOnce(identifier);
        imageView.setFadeIn(fadeIn);

        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, url, 0, identifier, false, mImageSizePixels, mImageSizePixels);
    }

    /**
     * Chooses the format by length: a date with a literal Z is 20 characters and uses the short
     * format, while one ending in a four-digit offset such as +0000 is 24 characters and uses the
     * long format. The year comes from the shared Calendar in its time zone, and an unparsable
     * date gives null.
     */
    private String getReleaseYear(T release) {
        try {
            DateFormat format = release.getReleaseDate().length() > 20 ? mLongDateformat : mShortDateformat;
            mCalendar.setTime(format.parse(release.getReleaseDate()));
            return Integer.toString(mCalendar.get(Calendar.YEAR));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only stores the id; rows show the change when they are next bound.
     */
    public void setCurrentPurchaseSdiId(long currentPurchaseSdiId) {
        mCurrentPurchaseSdiId = currentPurchaseSdiId;
    }

    /**
     * Requests a release's price once per position, then writes the price, retail price and
     * currency into the item at that position when the reply arrives.
     */
    private void fetchPriceForRelease(final int position) {
        if (mServerRequestSentSet.contains(position)) {
            return;
        }
        mServerRequestSentSet.add(position);
        // The id is read now so the reply can be matched against the item later.
        final long sdiId = getItem(position).getSdiId();

        // The handler is created on the calling thread, so the price is written and the list
        // refreshed there; the position and id are checked again because the list may have
        // changed in the meantime.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The reply is dropped if the position is gone or now holds another release.
                if (position < getCount() && getItem(position).getSdiId() == sdiId) {
                    getItem(position).setPrice(((SDIXmlUtil.XMLRelease) msg.obj).getPrice());
                    getItem(position).setRetailPrice(((SDIXmlUtil.XMLRelease) msg.obj).getRetailPrice());
                    getItem(position).setCurrencyCode(((SDIXmlUtil.XMLRelease) msg.obj).getCurrencyCode());
                    notifyDataSetChanged();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread and uses the id read on the calling thread.
                Handler uiThreadHandler = SDIApplication.getApplication().getUiThreadHandler();
                SDIGetReleaseInformationJob getReleaseInfo = new SDIGetReleaseInformationJob(getContext());
                Bundle bundle = SDIGetReleaseInformationJob.buildBundle(sdiId);
                // Runs the job synchronously on this worker thread; nothing is sent when it
                // returns no release.
                SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(getReleaseInfo, getContext(), bundle, uiThreadHandler, null);
                if (result.mRelease != null) {
                    handler.sendMessage(handler.obtainMessage(0, result.mRelease));
                }
            }
        }.start();
    }

    /**
     * Callbacks for row actions; onBuyClick receives the item whose buy button was pressed.
     */
    public interface RowClickListener<T> {

        void onRowClick(T release, View clickedView);

        void onBuyClick(T release);
    }

    @JSAKeep
    public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {

        TextView mNumberTextView;

        TextView mTitleTextView;

        TextView mArtistTextView;

        SDIVolleyNetworkImageView mImageView;

        Button mBuyButton;

        ProgressBar mPurchaseProgressBar;

        @JSAKeep
        public RowWrapper(View row) {
            super(row);
            ButterKnife.bind(this, row);
            // The number view is always hidden when the layout has one.
            if (mNumberTextView != null) {
                mNumberTextView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ImageView findImageView(View row) {
            return mImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return mImageView;
        }

        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }
}
