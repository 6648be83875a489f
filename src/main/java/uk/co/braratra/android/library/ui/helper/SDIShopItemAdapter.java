/*
 * Binds shop items to square tiles in a list, grid or gallery, and opens the release screen when a
 * release or preview-track tile is clicked. The base adapter inflates each row through inflateRow,
 * which sizes the row for its container. It then calls updateRow, which sets the cover or artist
 * image, the title and by-line, the price and the chart number. The by-line is built in one
 * StringBuilder that every row reuses, so its fixed prefix is kept and only the text after it is
 * replaced. The adapter also acts as the item click listener of its AdapterView and may finish the
 * hosting activity on a click.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Shop Item Adapter
 *
 * A list of shop items (releases, tracks and artists) with their images, titles and prices.
 * Clicking a release or preview track opens the release screen.
 */
public class SDIShopItemAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIShopItem, SDIShopItemAdapter.RowWrapper> implements AdapterView.OnItemClickListener {

    /**
     * Subtracted from the gallery tile's width and height in inflateRow, leaving a gap between
     * neighbouring tiles.
     */
    public static final int MARGIN_PIXELS = 4;

    /**
     * Supplies the activity that onItemClick starts the release screen from and may finish.
     */
    private Fragment mFragment;
    private boolean mFinishOnItemClick;

    /**
     * Tile size for gallery rows; inflateRow falls back to mImageSizeInPixels when this is zero or
     * less.
     */
    private int mGallerySize;

    /**
     * -1 keeps the layout's own height for list rows; any other value replaces that height.
     */
    private int mRowHeight = -1;

    /**
     * Requested width and height of each fetched image, and the fallback gallery tile size.
     */
    private int mImageSizeInPixels;
    /**
     * Holds the localized by string plus a space, followed by the artist name of the row being
     * bound; it is cut back to the prefix on every bind.
     */
    private StringBuilder mBottomBuilder;
    /**
     * Length of the prefix alone, so any text beyond it is the current row's artist name.
     */
    private int mBottomPresetLength;

    /**
     * @param context                       Used to inflate views
     * @param items                         Data
     * @param imageSizeInPixels             Used for Volley fetches.
     * @param listActionBarContainerFragment Used to open the release view from
     * @param finishOnItemClick             Used to finish the fragment's activity when an item is clicked. false otherwise.
     */
    public SDIShopItemAdapter(Context context, List<? extends SDIShopItem> items, int imageSizeInPixels, Fragment listActionBarContainerFragment, boolean finishOnItemClick) {
        // A row height of -1 leaves list rows at the layout's height.
        this(context, items, imageSizeInPixels, listActionBarContainerFragment, finishOnItemClick, -1);
    }

    public SDIShopItemAdapter(Context context, List<? extends SDIShopItem> items, int imageSizeInPixels, Fragment listActionBarContainerFragment, boolean finishOnItemClick, int rowHeight) {
        // The image size doubles as the gallery tile size.
        this(context, items, imageSizeInPixels, imageSizeInPixels, listActionBarContainerFragment, finishOnItemClick, rowHeight);
    }

    public SDIShopItemAdapter(Context context, List<? extends SDIShopItem> items, int imageSizeInPixels, int gallerySize, Fragment listActionBarContainerFragment, boolean finishOnItemClick, int rowHeight) {
        // Every row is inflated from the square item layout.
        super(RowWrapper.class, context, R.layout.square_item_layout, items);
        mBottomBuilder = new StringBuilder(context.getString(R.string.by))
                .append(" ");
        // Recorded after the prefix is built, so loadTopAndBottomText can cut the builder back to
        // exactly the prefix.
        mBottomPresetLength = mBottomBuilder.length();
        mFragment = listActionBarContainerFragment;
        mFinishOnItemClick = finishOnItemClick;
        mImageSizeInPixels = imageSizeInPixels;
        mGallerySize = gallerySize;

        mRowHeight = rowHeight;
    }

    @Override
    protected View inflateRow(int position, ViewGroup parent) {
        View row = super.inflateRow(position, parent);
        // The row's view id becomes its adapter position.
        row.setId(position);

        // List rows take the fixed height only when one was given, while gallery rows are always
        // sized square; for example, with a gallery size of 0 and an image size of 200, a gallery
        // tile is 196 by 196 pixels.
        if (row.getLayoutParams() instanceof AbsListView.LayoutParams &&
                mRowHeight != -1) {
            row.getLayoutParams().height = mRowHeight;
        } else if(row.getLayoutParams() instanceof Gallery.LayoutParams) {
            row.getLayoutParams().width = (mGallerySize > 0 ? mGallerySize : mImageSizeInPixels) - MARGIN_PIXELS;
            row.getLayoutParams().height = (mGallerySize > 0 ? mGallerySize : mImageSizeInPixels) - MARGIN_PIXELS;
        }

        return row;
    }

    @Override
    protected void updateRow(RowWrapper rowWrapper, SDIShopItem item) {
        // Sets the image first, then the two text lines, the price and the chart number.
        updateRowUpdateImage(rowWrapper, item);
        loadTopAndBottomText(rowWrapper, item);

        // Items that implement SDIPurchasableItem show their display price, and all other items
        // fall back to their formatted price.
        SDIPurchasableItem purchasableItem = item instanceof SDIPurchasableItem ? (SDIPurchasableItem) item : null;
        String priceForDisplay = purchasableItem != null ? purchasableItem.getFormattedDisplayPrice() : item.getFormattedPrice();
        rowWrapper.getPriceTextView().setText(priceForDisplay);
        // An empty or null chart number hides the number view.
        if (!TextUtils.isEmpty(item.getChartNumber())) {
            rowWrapper.getChartNumberTextView().setText(item.getChartNumber());
        } else {
            rowWrapper.getChartNumberTextView().setVisibility(View.GONE);
        }
    }

    /**
     * Picks the image source, placeholder and fade key by item type, then starts the load at
     * mImageSizeInPixels.
     */
    private void updateRowUpdateImage(RowWrapper rowWrapper, SDIShopItem item) {
        int type = item.getType();

        String url;
        final long identifier;
        SDIVolleyNetworkImageView imageView = rowWrapper.getImageView();
        // Type 2, marked as artist, loads a square artist image keyed by the artist id, with the
        // default artist drawable as placeholder. Every other type loads the release cover keyed
        // by the release id, with the theme's large player background as placeholder.
        if (type == 2) { // artist
            url = item.getArtistImageUrl();
            imageView.setDefaultImageResId(R.drawable.ic_artist_list_default);
            identifier = item.getArtistSdiId();
            boolean fadeIn = true;
            // The image fades in unless fade-once-only is on and this id has already faded, so a
            // rebound row shows its image at once.
            if (getFadeOnceOnly()) {
                if (hasFadedOnce(identifier)) {
                    fadeIn = false;
                }
            }
            imageView.setFadeIn(fadeIn);
            SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, url, 0, identifier, mImageSizeInPixels);
        } else {
            url = item.getImageUrl();
            // The placeholder is resolved from a theme attribute, so it follows the current theme.
            TypedValue attribute = JSAResourceUtil.resolveThemeAttribute(getContext(), R.attr.sdi_application_player_background_large);
            imageView.setDefaultImageResId(attribute.resourceId);
            identifier = item.getReleaseSdiId();
            boolean fadeIn = true;
            if (getFadeOnceOnly()) {
                if (hasFadedOnce(identifier)) {
                    fadeIn = false;
                }
            }
            imageView.setFadeIn(fadeIn);
            SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, url, 0, identifier, false, mImageSizeInPixels, mImageSizeInPixels);
        }
    }


    /**
     * Optionally empties the adapter, then appends each item in order; a null list leaves the
     * adapter as the optional clear left it.
     */
    public void setData(List<? extends SDIShopItem> datas, boolean clear) {
        if (clear) {
            clear();
        }

        if (datas == null) {
            return;
        }

        for (SDIShopItem data : datas) {
            add(data);
        }
    }

    /**
     * Fills the title and the by-line from the item type, and centres the title vertically when
     * there is no by-line.
     */
    private void loadTopAndBottomText(RowWrapper rowWrapper, SDIShopItem item) {
        String top = null;
        // Cuts the shared builder back to its prefix, dropping the previous row's artist.
        mBottomBuilder.delete(mBottomPresetLength, mBottomBuilder.length());

        boolean displayBottom = false;
        // Tracks use the track title and releases of both types use the release title, and both
        // add the artist to the by-line. Artists put their name in the title only. Other types
        // leave the title null and the by-line empty, and a null field leaves its part unset.
        switch (item.getType()) {
            case SDIShopItem.SDI_ITEM_TYPE_CHART_TRACK: // track
                if (item.getTrackTitle() != null) {
                    top = item.getTrackTitle();
                }

                if (item.getArtistName() != null) {
                    mBottomBuilder.append(item.getArtistName());
                }
                break;
            case SDIShopItem.SDI_ITEM_TYPE_CHART_RELEASE: // release
            case SDIShopItem.SDIITEM_TYPE_NEW_RELEASE:
                if (item.getReleaseTitle() != null) {
                    top = item.getReleaseTitle();
                }
                if (item.getArtistName() != null) {
                    mBottomBuilder.append(item.getArtistName());
                }
                break;
            case SDIShopItem.SDI_ITEM_TYPE_CHART_ARTIST: // artist
                if (item.getArtistName() != null) {
                    top = item.getArtistName();
                }
                break;
        }

        // text will fill more than the presetlength if there exists content
        displayBottom = mBottomBuilder.length() > mBottomPresetLength;

        // Artist tiles never show a by-line.
        if(item.getType() == SDIShopItem.SDI_ITEM_TYPE_CHART_ARTIST) {
            displayBottom = false;
        }

        rowWrapper.getTopTextView().setText(top);
        // The view is given the builder itself. It is hidden when only the prefix is present, for
        // example for a track whose artist name is null.
        rowWrapper.getBottomTextView().setText(mBottomBuilder);
        rowWrapper.getBottomTextView().setVisibility(displayBottom ? View.VISIBLE : View.GONE);

        // With no bottom line the title is centred vertically; otherwise the rule is cleared, so a
        // recycled row does not keep it when it shows an item that has a bottom line.
        if(!displayBottom) {
            ((RelativeLayout.LayoutParams)rowWrapper.getTopTextView().getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            ((RelativeLayout.LayoutParams)rowWrapper.getTopTextView().getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
        }
    }


    /**
     * Releases and preview tracks open the release screen, after the host activity is finished
     * when mFinishOnItemClick is set. Artist items only finish the activity, and other items do
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int positionClicked, long id) {
        SDIShopItem data = getItem(positionClicked);
        if (data instanceof SDIReleaseShopItem) {
            if (mFinishOnItemClick) {
                mFragment.getActivity().finish();
            }
            showReleaseFragment(data, mFragment);
        } else if (data instanceof SDIPreviewTrackShopItem) {
            if (mFinishOnItemClick) {
                mFragment.getActivity().finish();
            }
            showReleaseFragment(data, mFragment);
        } else if (data.getType() == SDIShopItem.SDI_ITEM_TYPE_CHART_ARTIST) { // artist
            if (mFinishOnItemClick) {
                mFragment.getActivity().finish();
            }
        }
    }

    /**
     * Starts the release activity for the item from the fragment's activity, passing the
     * up_home_finish string as the third argument.
     */
    public static void showReleaseFragment(SDIShopItem release, Fragment fragment) {
        SDIShopReleaseActivity.startActivity(fragment.getActivity(), release, "up_home_finish");
    }

    /**
     * Maps the three entity type constants to their chart item types; any other value yields 3.
     */
    public static int getShopItemTypeForEntityType(int entityType) {
        switch (entityType) {
            case SDIConstants.ENTITY_TYPE_TRACK:
                return SDIShopItem.SDI_ITEM_TYPE_CHART_TRACK;
            case SDIConstants.ENTITY_TYPE_RELEASE:
                return SDIShopItem.SDI_ITEM_TYPE_CHART_RELEASE;
            case SDIConstants.ENTITY_TYPE_ARTIST:
                return SDIShopItem.SDI_ITEM_TYPE_CHART_ARTIST;
        }
        return 3;
    }

    /**
     * Holds the views of one square tile. The image view is found once in the constructor, and
     * each text view is looked up on first use and then cached.
     */
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        private ImageView imageView;

        private TextView chartNumberTextView;
        private TextView priceTextView;
        private TextView bottomTextView;
        private TextView topTextView;

        public RowWrapper(View row) {
            super(row);
            imageView = findImageView(row);
        }

        @Override
        protected ImageView findImageView(View row) {
            // Searches the stored row field rather than the argument.
            return (ImageView) mRow.findViewById(R.id.cover_imageview);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return (SDIVolleyNetworkImageView) imageView;
        }

        public TextView getTopTextView() {
            if (topTextView == null) {
                topTextView = (TextView) mRow.findViewById(R.id.top_textview);
            }
            return topTextView;
        }

        public TextView getBottomTextView() {
            if (bottomTextView == null) {
                bottomTextView = (TextView) mRow.findViewById(R.id.bottom_textview);
            }
            return bottomTextView;
        }

        public TextView getPriceTextView() {
            if (priceTextView == null) {
                priceTextView = (TextView) mRow.findViewById(R.id.price_textview);
            }
            return priceTextView;
        }

        public TextView getChartNumberTextView() {
            if (chartNumberTextView == null) {
                chartNumberTextView = (TextView) mRow.findViewById(R.id.number_textview);
            }
            return chartNumberTextView;
        }

    }
}
