package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlTrack;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * Binds store search results (artists, releases and tracks) to generic_item_row rows, shows a buy
 * button on purchasable items and fetches a missing price at most once per position.
 */
public class SDIStoreSearchResultRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDISearchResult, SDIStoreSearchResultRecyclerAdapter.ViewHolder> {

	private final String mSearchType;
	private OnBuyClickListener mBuyOnClickListener;
	/**
	 * Positions whose price request has already been started. Entries are removed only when a
	 * request is cancelled on recycle, so each position otherwise requests at most once.
	 */
	private final Set<Integer> mServerRequestSentSet;
	private final int listImageSize;
	private long mCurrentPurchaseSdiId;

	public SDIStoreSearchResultRecyclerAdapter(Context context, List<? extends SDISearchResult> data, String searchType, OnBuyClickListener onBuyClickListener) {
		super(ViewHolder.class, context, R.layout.generic_item_row, data);
		mSearchType = searchType;
		// Artwork is requested at the theme's preferred list item height, so thumbnails match the
		// row height.
		listImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
		mServerRequestSentSet = new HashSet<>(data.size());
		mBuyOnClickListener = onBuyClickListener;
	}

	@Override
	protected void updateRow(final ViewHolder viewHolder, final int position) {
		SDISearchResult datum = getItem(position);
		// -- Setup primary text view. If the track search result has an associated version then append it to the track title.
		String primaryText = datum.getTitle();
		String version = datum.getVersion();
		// A null title shows as empty and gets no version suffix. For example, title "Song" with
		// version "Live" shows as "Song (Live)".
		if (primaryText == null) {
			primaryText = "";
		} else if (version != null && version.length() != 0) {
			primaryText += " (" + version + ")";
		}

		viewHolder.mPrimaryTextView.setText(SDIHtmlUtil.unescapeHtml4(primaryText));

		// -- Setup secondary text view
		if (datum.getSubtitle() != null) {
			viewHolder.mSecondaryTextView.setText(SDIHtmlUtil.unescapeHtml4(datum.getSubtitle()));
		}

		// -- Load the associated icon.
		updateRowUpdateImage(viewHolder, datum);

		// hide secondary text view if it's an artist search result
		viewHolder.mSecondaryTextView.setVisibility(datum.getEntityType() != SDISearchResult.SearchResultType.ARTIST ? View.VISIBLE : View.GONE);

		// -- Check if we are dealing with a purchasable search result.
		SDIPurchasableSearchResult purchasableSearchResult = datum instanceof SDIPurchasableSearchResult ? (SDIPurchasableSearchResult) datum : null;
		boolean isPurchasable = purchasableSearchResult != null && purchasableSearchResult.isPurchasable();
		boolean isTrack = datum.getEntityType() == SDISearchResult.SearchResultType.TRACK;

		// -- Tracks that can't be bought on their own are marked as album only.
		viewHolder.mAlbumOnlyTextView.setVisibility(isTrack && !isPurchasable ? View.VISIBLE : View.GONE);

		// -- Show the buy button for purchasable items; non-purchasable tracks keep its space.
		viewHolder.mBuyButton.setVisibility(isPurchasable ? View.VISIBLE : isTrack ? View.INVISIBLE : View.GONE);

		// Button background is orange when the item is not yet released, red when it is released
		// and on sale, and plain otherwise.
		if (purchasableSearchResult != null && isPurchasable) {
			// -- Show package information and, where required, the price for the item.
			SDIShopItemRowUtil.updatePurchasableRowText(getContext(), viewHolder, purchasableSearchResult);

			// -- Read the display price
			String price = purchasableSearchResult.getFormattedDisplayPrice();

			// -- Update how the buy button looks based upon if the product is released or not (eg pre order release or an already released product).
			viewHolder.mBuyButton.setBackgroundResource(!purchasableSearchResult.isReleased() ? R.drawable.shop_orange_button : purchasableSearchResult.getOnSale() ? R.drawable.shop_red_button : R.drawable.shop_button);

			// If price has not been set in search results then get it from server
			if (price != null && price.trim().length() == 0) {
				// Only a non-null blank price starts a request; a null price is left as it is.
				fetchPriceForRelease(viewHolder, position, purchasableSearchResult);
			}

			// -- Setup a click action.
			setBuyReleaseButtonOnClickListener(viewHolder, purchasableSearchResult);
		}
	}

	/**
	 * Picks a placeholder and image per entity type. Tracks show their release's artwork under the
	 * release id. A track with no release loads nothing, so the view keeps its previous image.
	 */
	private void updateRowUpdateImage(ViewHolder viewHolder, SDISearchResult datum) {
		SDIVolleyNetworkImageView imageView = viewHolder.getImageView();
		switch (datum.getEntityType()) {
			case ARTIST:
				long artistSdiId = datum.getSdiId();
				String artistUrl = null;
				imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_artist).resourceId);
				if (datum.getImageUrl() != null || !mSearchType.equals("QUERY_TYPE_MY_MUSIC")) {
					artistUrl = datum.getImageUrl();
				}
				// In fade-once mode, ids that have already faded in are shown without fading
				// again.
				imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(artistSdiId));
				SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, artistUrl, datum.getSourceType(), artistSdiId, listImageSize);
				break;
			case TRACK:
				SDIRawXmlTrack rawTrack = ((SDITrackSearchResult) datum).getRawTrack();
				if (rawTrack.getRelease() != null) {
					loadReleaseOrTrackImage(imageView, uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album, rawTrack.getRelease().getImageUrl(), rawTrack.getRelease().getId(), 0);
				}
				break;
			case RELEASE:
				loadReleaseOrTrackImage(imageView, uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album, datum.getImageUrl(), datum.getSdiId(), datum.getSourceType());
				break;
		}
	}

	/**
	 * Shared by tracks and releases. The image is requested square, at listImageSize on both
	 * sides.
	 */
	private void loadReleaseOrTrackImage(SDIVolleyNetworkImageView imageView, int attr, String url, long sdiId, int sourceType) {
		String imageUrl = null;
		imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), attr).resourceId);
		if (url != null || !mSearchType.equals("QUERY_TYPE_MY_MUSIC")) {
			imageUrl = url;
		}
		imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiId));
		SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageUrl, sourceType, sdiId, false, listImageSize, listImageSize);
	}

	/**
	 * Sets the buy button click listener
	 *
	 * @param viewHolder View holder
	 * @param item       Search result
	 */
	private void setBuyReleaseButtonOnClickListener(ViewHolder viewHolder, final SDIPurchasableSearchResult item) {
		// Only set on purchasable rows. Other rows hide the button (GONE or INVISIBLE), so a
		// listener left from recycling can't receive clicks.
		viewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null listener makes the click do nothing.
				if (mBuyOnClickListener != null) {
					mBuyOnClickListener.onBuyClicked(item);
				}
			}
		});
	}

	/**
	 * Returns search type
	 *
	 * @return Search type
	 */
	public String getSearchType() {
		return mSearchType;
	}

	/** Interface class to report when buy button is clicked. */
	public interface OnBuyClickListener {
		/**
		 * Called when buy button is clicked
		 *
		 * @param item Search result
		 */
		void onBuyClicked(SDIPurchasableSearchResult item);
	}

	/**
	 * Called to fetch release price.
	 *
	 *
	 * @param viewHolder     ViewHolder of the item
	 * @param position       Position of item in the list
	 * @param purchasableItem item from the list that needs the price
	 */
	private void fetchPriceForRelease(final ViewHolder viewHolder, final int position, final SDIPurchasableItem purchasableItem) {
		// If request was already made then do nothing
		if (mServerRequestSentSet.contains(position)) {
			return;
		}
		// Don't do request for this position again
		mServerRequestSentSet.add(position);

		// Only items that accept the fetched values can be updated
		if (!(purchasableItem instanceof SDIPurchasableItem.Setter)) {
			// The position is already marked, so an item that is not a Setter is never retried.
			return;
		}
		final SDIPurchasableItem.Setter setter = (SDIPurchasableItem.Setter) purchasableItem;

		// Get the search result item so we can get release Id
		SDISearchResult item = getItem(position);

		// Get packaged data to send to server
		long releaseId = item instanceof SDIReleaseSearchResult ? item.getSdiId() : ((SDITrackSearchResult) item).getRawTrack().getRelease().getId();
		Bundle bundle = SDIGetReleaseInformationJob.buildBundle(releaseId);

		// Build and watch observable
		Observable<SDIGetReleaseInformationJob.Result> observable = JRXBackgroundJobObservable.create(getContext(), new SDIGetReleaseInformationJob(getContext()), new JRXBackgroundJobObservable.BundleOnExecute(bundle))
				.subscribeOn(Schedulers.io())
				.doOnNext(new Action1<SDIGetReleaseInformationJob.Result>() {
					@Override
					public void call(SDIGetReleaseInformationJob.Result result) {
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());

		// Subscribe and refresh the row once the release information arrives
		Subscription subscription = observable.subscribe(new Subscriber<SDIGetReleaseInformationJob.Result>() {
			@Override
			public void onCompleted() {
				// Rebinds the row so updateRow reads the price that onNext wrote. The position is
				// the one captured when the request started.
				notifyItemChanged(position);
			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(SDIGetReleaseInformationJob.Result result) {
				// Runs on the main thread because of observeOn. A null result or release leaves
				// the item unchanged.
				if (result != null && result.mRelease != null) {
					SDIPurchasableItem.Helper.transfer(result.mRelease, setter);
				}
			}
		});
		// Kept on the holder so onViewRecycled can cancel it.
		viewHolder.setPriceSubscription(subscription);
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		// Unsubscribing on recycle stops onCompleted from notifying. A cancelled request's
		// position is removed from mServerRequestSentSet, so the price is fetched again on rebind.
		Subscription subscription = holder.getPriceSubscription();
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
			mServerRequestSentSet.remove(holder.getLayoutPosition());
		}
		holder.setPriceSubscription(null);
	}

	/**
	 * Kept, with its constructor, from code shrinking; the base adapter receives this class
	 * object.
	 */
	@JSAKeep
	protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

		protected TextView mAlbumOnlyTextView;
		protected Button mBuyButton;
		protected ViewGroup mBuyLayout;
		protected View mNumberTextView;
		protected TextView mPrimaryTextView;
		protected TextView mSecondaryTextView;
		protected ImageView mReleaseImageView;
		private Subscription mPriceSubscription;

		@JSAKeep
		public ViewHolder(View v) {
			super(v);
			// Fills the fields from the row layout. mReleaseImageView is optional and may be null.
			ButterKnife.bind(this, v);
			// The shared row layout has a number column, which is always hidden here.
			mNumberTextView.setVisibility(View.GONE);
		}

		@Override
		protected ImageView findImageView(View root) {
			return (ImageView) root.findViewById(R.id.release_icon);
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			// Assumes release_icon is an SDIVolleyNetworkImageView; any other view type throws
			// ClassCastException.
			return (SDIVolleyNetworkImageView) mReleaseImageView;
		}

		/**
		 * The price is shown as the buy button's text.
		 */
		public TextView getPriceTextView() {
			return mBuyButton;
		}

		@Override
		public Button getBuyButton() {
			return mBuyButton;
		}

		public Subscription getPriceSubscription() {
			return mPriceSubscription;
		}

		public void setPriceSubscription(Subscription priceSubscription) {
			mPriceSubscription = priceSubscription;
		}
	}

	public void setCurrentPurchaseSdiId(long currentPurchaseSdiId) {
		mCurrentPurchaseSdiId = currentPurchaseSdiId;
	}
}
