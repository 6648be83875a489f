/*
 * Base fragment for shop search screens: it runs a search, shows the results, and starts the
 * purchase flow. `startSearch` shows progress and clears old results, then subscribes to the
 * subclass's observable on an IO thread. Results arrive on the main thread, where each one is
 * turned into typed artist, release or track lists for the abstract setters. Completion or error
 * hides progress and calls `onSearchCompleted`. For a purchase, `onBuyClicked` stores the item and
 * either buys at once or opens a package dialog that calls back into this fragment. The event bus
 * is registered only between `onStart` and `onStop`, so purchase-complete events are handled only
 * while the fragment is started.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlSearchResult;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public abstract class SDIBaseStoreSearchFragment extends SDIBaseDaggerFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, SDIStoreSearchResultRecyclerAdapter.OnBuyClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener {
	/**
	 * Fragment-manager tag under which the package selection dialog is shown.
	 */
	public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";
	protected String mSearchQuery;

	protected Subscription mSearchSubscription;

	@BindView(R.id.progress_bar)
	ProgressBar mProgressBar;

	@BindView(android.R.id.list)
	RecyclerView mRecyclerView;

	@BindView(uk.co.braratra.android.library.R.id.toolbar)
	Toolbar mToolbar;

	@BindView(android.R.id.empty)
	View mEmpty;

	@Inject
	SDIApplicationModel mModel;

	@Inject
	SDIAnalyticsUtil.AnalyticsTracker mTracker;

	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	@Inject
	EventBus mEventBus;
	/**
	 * Set by `onBuyClicked` and read later by `getPurchasablePackages` and `onPackageSelected`, so
	 * those callbacks need a buy click to have happened first.
	 */
	private SDIPurchasableSearchResult mCurrentPurchaseItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance outlives activity recreation, so the subscription, query and
		// current purchase item survive while the bound views are recreated.
		setRetainInstance(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Casts the host to AppCompatActivity, which throws ClassCastException for any other host;
		// the bound toolbar becomes the action bar with an up arrow.
		super.onViewCreated(view, savedInstanceState);

		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unregister in `onStop`, so `onEventMainThread` fires only while the
		// fragment is started.
		mEventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		mEventBus.unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The retained fragment outlives its views, so a search still running is cancelled here
		// and its callbacks no longer reach views the binder has released; it is not restarted
		// afterwards.
		if (mSearchSubscription != null && !mSearchSubscription.isUnsubscribed()) {
			mSearchSubscription.unsubscribe();
		}
	}

	protected abstract void clearSearchResults();

	/**
	 * The progress bar is shown before results are cleared, so the list is hidden while it empties
	 * and while the new search runs.
	 */
	protected void startSearch(String query) {
		mSearchQuery = query;

		setProgressVisible(true);

		clearSearchResults();

		SDIAnalyticsUtil.trackEventSearch(mSearchQuery);

		// Work is subscribed on the IO scheduler and observed on the main thread, so every
		// callback below may touch views; the subscription is kept so `onDestroyView` can cancel
		// it.
		mSearchSubscription = constructSearchObservables(mSearchQuery)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<SDISearchShopJob.Result>() {
					@Override
					public void onCompleted() {
						setProgressVisible(false);

						onSearchCompleted();
					}

					@Override
					public void onError(Throwable e) {
						// The error is only logged, and the same end steps as completion follow,
						// so the subclass gets `onSearchCompleted` either way.
						e.printStackTrace();

						setProgressVisible(false);

						onSearchCompleted();
					}

					@Override
					public void onNext(SDISearchShopJob.Result result) {
						// Each emitted result is handled on its own; a result that is not SUCCESS,
						// or has an empty result array, is dropped without clearing or updating
						// anything.
						if (result.getResultCode() == SDISearchShopJob.ResultCode.SUCCESS &&
								!JSAArrayUtil.isEmpty(result.getResponse().getSearchResults())) {

							// Search type decides which wrapper is built from each raw result and
							// which setter receives the list; any other type falls through with no
							// effect.
							switch (result.getSearchType()) {
								case RELEASE:

									// The server's total item count goes along with the mapped
									// list, with one SDIReleaseSearchResult built from each raw
									// result's release.
									setReleaseItems(result.getResponse().getTotalItemCount(),
											JSAArrayUtil.map(result.getResponse().getSearchResults(), new JSAArrayUtil.MapFunction<SDIRawXmlSearchResult, SDIReleaseSearchResult>() {
												@Override
												public SDIReleaseSearchResult map(SDIRawXmlSearchResult object) {
													return new SDIReleaseSearchResult(object.getRelease());
												}
											}));
									break;

								case ARTIST:

									setArtistItems(result.getResponse().getTotalItemCount(),
											JSAArrayUtil.map(result.getResponse().getSearchResults(), new JSAArrayUtil.MapFunction<SDIRawXmlSearchResult, SDIArtistSearchResult>() {
												@Override
												public SDIArtistSearchResult map(SDIRawXmlSearchResult object) {
													return new SDIArtistSearchResult(object.getArtist());
												}
											}));
									break;

								case TRACK:

									setTrackItems(result.getResponse().getTotalItemCount(),
											JSAArrayUtil.map(result.getResponse().getSearchResults(), new JSAArrayUtil.MapFunction<SDIRawXmlSearchResult, SDITrackSearchResult>() {
												@Override
												public SDITrackSearchResult map(SDIRawXmlSearchResult object) {
													return new SDITrackSearchResult(object.getTrack());
												}
											}));
									break;
							}
						}
					}
				});
	}

	/**
	 * The returned observable is subscribed on the IO scheduler, so it may block, and it may emit
	 * one result per search type.
	 */
	protected abstract Observable<SDISearchShopJob.Result> constructSearchObservables(String term);

	protected abstract void onSearchCompleted();

	/**
	 * true hides the list (INVISIBLE keeps its layout space) and shows the bar; false shows the
	 * list and removes the bar (GONE). The empty view is hidden in both cases, so a subclass that
	 * shows it must do so after this call.
	 */
	protected void setProgressVisible(boolean visible) {
		mRecyclerView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		mEmpty.setVisibility(View.GONE);
	}

	protected abstract void setArtistItems(int totalItemCount, List<SDIArtistSearchResult> artistSearchResults);
	protected abstract void setReleaseItems(int totalItemCount, List<SDIReleaseSearchResult> releaseSearchResults);
	protected abstract void setTrackItems(int totalItemCount, List<SDITrackSearchResult> trackSearchResults);

	/**
	 * Opens the artist screen with the result's id, title and image URL and a true flag.
	 */
	protected void onArtistResultClicked(SDIArtistSearchResult artistSearchResult) {
		SDIUiShopUtil.startShopArtistActivity(getActivity(), artistSearchResult.getSdiId(), artistSearchResult.getTitle(), artistSearchResult.getImageUrl(), true);
	}

	/**
	 * The release's own fields come from the result, but the artist id and name come from the raw
	 * release's artist.
	 */
	protected void onReleaseResultClicked(SDIReleaseSearchResult releaseSearchResult) {
		SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
		activityExtras.mReleaseTitle = releaseSearchResult.getTitle();
		activityExtras.mReleaseVersion = releaseSearchResult.getVersion();
		activityExtras.mReleaseArtistSdiId = releaseSearchResult.getRawRelease().getArtist().getId();
		activityExtras.mReleaseArtistName = releaseSearchResult.getRawRelease().getArtist().getName();
		activityExtras.mReleaseCoverUrl = releaseSearchResult.getImageUrl();
		activityExtras.mReleaseSdiId = releaseSearchResult.getSdiId();

		SDIShopReleaseActivity.startActivity(getActivity(), activityExtras, "up_home_finish");
	}

	/**
	 * A track result opens the release that contains it, taking every release and artist field
	 * from the raw track; `mTrackSdiId` is the only extra that differs from the release path.
	 */
	protected void onTrackResultClicked(SDITrackSearchResult trackSearchResult) {
		SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
		activityExtras.mReleaseSdiId = trackSearchResult.getRawTrack().getRelease().getId();
		activityExtras.mReleaseTitle = trackSearchResult.getRawTrack().getRelease().getTitle();
		activityExtras.mReleaseVersion = trackSearchResult.getRawTrack().getRelease().getVersion();
		activityExtras.mReleaseCoverUrl = trackSearchResult.getRawTrack().getRelease().getImageUrl();
		activityExtras.mReleaseArtistName = trackSearchResult.getRawTrack().getArtist().getName();
		activityExtras.mReleaseArtistSdiId = trackSearchResult.getRawTrack().getArtist().getId();
		activityExtras.mTrackSdiId = trackSearchResult.getSdiId();

		SDIShopReleaseActivity.startActivity(getActivity(), activityExtras, "up_home_finish");
	}

	/**
	 * Called by the result adapter's buy button; stores the item for the later dialog callbacks
	 * before anything else reads it.
	 */
	@Override
	public void onBuyClicked(SDIPurchasableSearchResult purchasableSearchResult) {
		mCurrentPurchaseItem = purchasableSearchResult;

		// Analytics label depends on entity type; any other type records no buy event.
		switch (mCurrentPurchaseItem.getEntityType()) {
			case RELEASE:

				SDIAnalyticsUtil.trackEventBuyRelease("Album search results");
				break;

			case TRACK:

				SDIAnalyticsUtil.trackEventBuyTrack("Track search results");
				break;
		}

		// Exactly one purchasable package skips the dialog and buys the item's first package at
		// once. Zero or several packages open the selection dialog instead.
		if (getPurchasablePackages().size() == 1) {
			onPackageSelected(mCurrentPurchaseItem.getPackages().get(0).getSdiId());
		} else {
			// The fragment is the dialog's listener, and `getPurchasablePackages` and
			// `onPackageSelected` below implement that listener interface.
			SDIShopPackageSelectionDialogFragment shopPackageSelectionDialog = SDIShopPackageSelectionDialogFragment.newInstance();
			shopPackageSelectionDialog.setListener(this);
			shopPackageSelectionDialog.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
		}
	}

	@Override
	public List<? extends SDIPackage> getPurchasablePackages() {
		// Filters the current item's packages against the runtime config, so it depends on
		// `mCurrentPurchaseItem` having been set.
		return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
	}

	@Override
	public void onPackageSelected(long sdiPackageId) {
		// The basket is cleared first, so it holds only this item with the chosen package when the
		// purchase is attempted.
		SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
		basketModel.clearBasket();
		basketModel.addToBasket(mCurrentPurchaseItem, sdiPackageId);

		SDIUiShopHelper.attemptPurchase(this);
	}

	/**
	 * Dismissal does nothing; `mCurrentPurchaseItem` keeps the last item until the next buy click.
	 */
	@Override
	public void onPackageSelectionDialogDismissed() {

	}

	@JSAKeep
	public void onEventMainThread(final SDIConstants.ItemsPurchasedBusEvent itemsPurchasedBusEvent) {
		SDIDialogUtil.showPurchaseCompleteDialog(getActivity());
	}

	/**
	 * Draws the theme's list divider under each child the callback accepts, and reserves the
	 * divider's height under every item.
	 */
	@JSAKeep
	public static class SearchDividerDecorator extends RecyclerView.ItemDecoration {
		/**
		 * Reads only the theme's listDivider attribute, so the drawable is at index 0.
		 */
		private static final int[] ATTRS = {
				android.R.attr.listDivider
		};

		public interface DecoratorCallback {
			boolean shouldDrawDivider(int position);
		}

		private Drawable mDivider;
		private DecoratorCallback mDecoratorCallback;

		public SearchDividerDecorator(Context context, DecoratorCallback decoratorCallback) {
			// The TypedArray is recycled once the drawable is read.
			TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
			mDivider = typedArray.getDrawable(0);
			typedArray.recycle();
			mDecoratorCallback = decoratorCallback;
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView view, RecyclerView.State state) {
			super.onDraw(canvas, view, state);

			// Dividers span the RecyclerView's width inside its left and right padding.
			int left = view.getPaddingLeft();
			int right = view.getWidth() - view.getPaddingRight();

			int childCount = view.getChildCount();
			for (int index = 0; index < childCount; ++index) {
				View child = view.getChildAt(index);

				// The callback gets the child's adapter position, not its index among the visible
				// children.
				if (mDecoratorCallback.shouldDrawDivider(view.getChildPosition(child))) {
					if (child == null) {
						return;
					}

					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Example: child bottom 200, bottom margin 8 and intrinsic height 2 give a
					// divider drawn from 208 to 210.
					int top = child.getBottom() + params.bottomMargin;
					int bottom = top + mDivider.getIntrinsicHeight();

					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(canvas);
				}
			}
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			// Space is reserved below every item, even one whose divider the callback skips, so
			// row spacing stays even.
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		}
	}
}
