/*
 * Binds recommended release items to generic item rows: title and artist are HTML-unescaped, the
 * cover loads as a square at the list's preferred item height, and the buy button is shown and
 * tinted by purchasability, release and sale state. When an item's formatted price is blank or
 * "N/A", a background thread fetches release information for that position. A handler then copies
 * the result into the item and refreshes the list. Tapping buy marks the item as buy-selected,
 * shows the row's progress bar and forwards the item to the AdapterListener. RowWrapper looks up
 * each child view once and caches it.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIRecommendedReleaseListAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIReleaseRecommendedItem, SDIRecommendedReleaseListAdapter.RowWrapper> {

	/**
	 * Positions for which a price fetch has been started. Entries are only ever added, so each
	 * position triggers at most one request for the adapter's lifetime, including after setData
	 * replaces the items.
	 */
	private final Set<Integer> mServerRequestSentSet;
    /**
     * Pixel size used as both width and height when loading covers, read once from the theme's
     * preferred list item height.
     */
    private final int listImageSize;
	/**
	 * Receives buy taps; the click handler calls it without a null check, so pass a non-null
	 * listener whenever buy buttons can be shown.
	 */
	private AdapterListener mListener;

	public interface AdapterListener {
		void onPurchaseTrack(SDIReleaseRecommendedItem track);
	}

    public interface OnRowItemClickListener{
        void onRowItemClick(SDIReleaseRecommendedItem item);
    }

	public SDIRecommendedReleaseListAdapter(Context context, List<SDIReleaseRecommendedItem> items, AdapterListener listener) {
		super(RowWrapper.class, context, R.layout.generic_item_row, items);

		mListener = listener;
        listImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
		// The initial item count is only a capacity hint; positions beyond it can still be added.
		mServerRequestSentSet = new HashSet<Integer>(items.size());
	}

	@Override
	protected void updateRow(RowWrapper wrapper, SDIReleaseRecommendedItem release) {
		// A null title or artist becomes empty text, so a recycled row never keeps the previous
		// item's text.
		wrapper.getTitleTextView().setText(release.getTitle() != null ? SDIHtmlUtil.unescapeHtml4(release.getTitle()) : "");
        wrapper.getArtistTextView().setText(release.getArtistName() != null ? SDIHtmlUtil.unescapeHtml4(release.getArtistName()) : "");
		
		updateRowUpdateImage(wrapper, release);

        // Get price information
        String formattedPrice = release.getFormattedDisplayPrice();

        // Update all the UI elements that are present
        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), wrapper, release);
        // Reads the cached field rather than the lazy getter, so this block only runs once the
        // button has been looked up, for example by getBuyReleaseButton or getBuyButton.
        if(wrapper.buyReleaseButton != null){
            wrapper.buyReleaseButton.setVisibility(release.isPurchasable() ? View.VISIBLE : View.GONE);
            int buyButtonBackground;
            // Priority order: an unreleased item is orange even if on sale, a released item on
            // sale is red, anything else gets the default shop button.
            if(!release.isReleased()){
                buyButtonBackground = R.drawable.shop_orange_button;
            }else if(release.getOnSale()){
                buyButtonBackground = R.drawable.shop_red_button;
            }else{
                buyButtonBackground = R.drawable.shop_button;
            }
            wrapper.buyReleaseButton.setBackgroundResource(buyButtonBackground);
        }

        // fetch price if it is blank or not available
        if(formattedPrice != null && (formattedPrice.trim().length() == 0 || formattedPrice.equals("N/A"))){
            // getPosition maps the item back to its index, and the fetch is deduplicated by that
            // index.
            fetchPriceForRelease(getPosition(release));
        }

		// The listener is set again on every bind so that a recycled row's button acts on the item
		// now bound to it.
		setBuyReleaseButtonOnClickListener(wrapper, release);
		
		// Show or hide the buy progress bar
		wrapper.getPurchaseProgressBar().setVisibility(release.isBuySelected() ? View.VISIBLE : View.GONE);
	}
	
	private void updateRowUpdateImage(RowWrapper wrapper, SDIReleaseRecommendedItem release) {
        String imageUrl = release.getImageUrl();
        long releaseSdiId = release.getSdiId();
        SDIVolleyNetworkImageView imageView = wrapper.getImageView();
        // The placeholder is resolved from a theme attribute on every bind, so it follows the
        // current context's theme.
        imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);
        // Fades in unless fade-once is enabled and this release id has already faded, so scrolling
        // back does not replay the animation.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(releaseSdiId));
        // The same size is used for the requested width and height, giving a square image.
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageUrl, 0, releaseSdiId, false, listImageSize, listImageSize);
	}
	
	private void updateBuyReleaseButton(RowWrapper wrapper, SDIReleaseRecommendedItem release) {
		// While a purchase is in progress, the button text is left unchanged.
		if (release.isBuySelected()) {
			return;
		}
		
		// Get the text for the button
		int buyResId = release.isDisplayPriceFree() ? R.string.get : R.string.buy;
		
		wrapper.getBuyReleaseButton().setText(buyResId);
	}

	private void updatePriceTextView(RowWrapper wrapper, SDIReleaseRecommendedItem release) {
		String formattedPrice = release.getFormattedDisplayPrice();
		boolean free = release.isDisplayPriceFree();
		boolean purchasable = release.isPurchasable();

		// Get the price to display
		String displayPrice = free ? getContext().getString(R.string.free) : formattedPrice != null ? formattedPrice : "";
		wrapper.getPriceTextView().setText(displayPrice);
		
		// Style the price text from resource
		int priceTextColorRes = !purchasable ? uk.co.braratra.android.library.R.color.sdi_na_price : free ? uk.co.braratra.android.library.R.color.sdi_free : uk.co.braratra.android.library.R.attr.sdi_application_text_price_color;
		wrapper.getPriceTextView().setTextColor(getContext().getResources().getColor(priceTextColorRes));
		wrapper.getPriceTextView().setTypeface(purchasable ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		wrapper.getPriceTextView().setVisibility(formattedPrice != null ? View.VISIBLE : View.GONE);
	}
	
	private void setBuyReleaseButtonOnClickListener(final RowWrapper wrapper, final SDIReleaseRecommendedItem release) {
		wrapper.getBuyReleaseButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDIAnalyticsUtil.trackEventBuyRelease("You might also like");
				// The flag is stored on the item rather than the row, so updateRow restores the
				// progress state after the row is rebound.
				release.setBuySelected(true);
				wrapper.getPurchaseProgressBar().setVisibility(View.VISIBLE);
				mListener.onPurchaseTrack(release);
			}
		});
	}

	/**
	 * Replaces every item with the given list; a null list leaves the adapter empty.
	 */
	public void setData(List<SDIReleaseRecommendedItem> releases) {
		clear();
		if (releases == null) {
			return;
		}
		
		for (SDIReleaseRecommendedItem track : releases) {
			add(track);
		}
	}
	
	private void fetchPriceForRelease(final int position){
        // The position is recorded before the thread starts, so a rebind while the request is
        // running does not start a second one.
        if(mServerRequestSentSet.contains(position)){
            return;
        }
        mServerRequestSentSet.add(position);
        // The id is captured now so the handler can check later that the position still holds the
        // same release.
        final long releaseId = getItem(position).getSdiId();

        // Create the handler for processing the returned result.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The list may have changed while the request ran; results for a position that
                // no longer holds the requested release are dropped.
                if(position < getCount() && getItem(position).getSdiId() == releaseId){
                    // Copies the fetched release fields into the existing item;
                    // notifyDataSetChanged then rebinds rows so updateRow shows the new price.
                    SDIPurchasableItem.Helper.transfer((SDIXmlUtil.XMLRelease) msg.obj, getItem(position));
                    notifyDataSetChanged();
                }
            }
        };

        // Request the release information from the server
        new Thread(){
            @Override
            public void run() {
                // Uses the id read on the calling thread.
                SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(
                        new SDIGetReleaseInformationJob(getContext()),
                        getContext(),
                        SDIGetReleaseInformationJob.buildBundle(releaseId),
                        SDIApplication.getApplication().getUiThreadHandler(), null
                );

                // When no release comes back, nothing is posted and the position stays in the sent
                // set, so it is not retried.
                if(result.mRelease != null){
                    handler.sendMessage(handler.obtainMessage(0, result.mRelease));
                }
            }
        }.start();
	}

    /**
     * Each getter runs findViewById on first use and caches the result; the image view alone is
     * looked up eagerly in the constructor.
     */
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {

        private TextView titleTextView;
        private TextView artistTextView;
        private TextView durationTextView = null;
        private TextView priceTextView;
        private Button buyReleaseButton;
        private ProgressBar purchaseProgressBar;
        private LinearLayout buyLinearLayout;

        private ImageView imageView;

        public RowWrapper(View row) {
            super(row);

            // findImageView reads mRow, which must already be set by the superclass constructor
            // when this line runs.
            imageView = findImageView(row);
        }

        @Override
        protected ImageView findImageView(View row) {
            return (ImageView) mRow.findViewById(R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // The cast requires the layout's release_icon view to be an SDIVolleyNetworkImageView.
            return (SDIVolleyNetworkImageView) imageView;
        }

        public TextView getTitleTextView() {
            if (titleTextView == null) {
                titleTextView = (TextView) getRow().findViewById(R.id.primary_textview);
            }

            return titleTextView;
        }

        public TextView getArtistTextView() {
            if (artistTextView == null) {
                artistTextView = (TextView) getRow().findViewById(R.id.secondary_textview);
            }

            return artistTextView;
        }

        public TextView getDurationTextView() {
            if (durationTextView == null) {
                durationTextView = (TextView) getRow().findViewById(R.id.track_duration_textview);
            }

            return durationTextView;
        }

        public TextView getPriceTextView() {
            if (priceTextView == null) {
                priceTextView = (TextView) getRow().findViewById(R.id.price_textview);
            }

            return priceTextView;
        }

        public Button getBuyReleaseButton() {
            if (buyReleaseButton == null) {
                buyReleaseButton = (Button) getRow().findViewById(R.id.buy_item_button);
            }

            return buyReleaseButton;
        }

        public ProgressBar getPurchaseProgressBar(){
            if(purchaseProgressBar == null){
                purchaseProgressBar = (ProgressBar) getRow().findViewById(R.id.buy_progress_small);
            }
            return purchaseProgressBar;
        }

        public ViewGroup getBuyLayout(){
            if(buyLinearLayout == null){
                buyLinearLayout = (LinearLayout) getRow().findViewById(R.id.buy_layout);
            }

            return buyLinearLayout;
        }

        /**
         * Satisfies PurchasableRowWrapper by returning the same cached button, so the shared row
         * utility and this adapter work on one view.
         */
        @Override
        public TextView getBuyButton() {
            return getBuyReleaseButton();
        }
    }
}
