/*
 * Shows the signed-in user's wishlist in a list and lets them buy or delete entries. Once the
 * activity exists, onActivityCreated wires the adapter and, if the model has a user email, starts
 * a loader that reads the products from the local database in the background. onLoadFinished
 * copies them into mWishlistProducts, the list the adapter shares, and the first result starts a
 * service that updates the local wishlist. Property-change events from the application model
 * restart the loader, drop items bought this session, or reload once an update ends. updateView
 * chooses between the loading and the empty/error layout from mLoaderRunning, mHasLoadedOnce and
 * the model's updating flag.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.joda.time.DateTime;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIToolbarActionModeBaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIWishlistProductAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;

public class SDIMusicWishlistListFragment extends SDIToolbarActionModeBaseFragment implements LoaderManager.LoaderCallbacks<List<SDIWishlistProduct>>, JSAOnEventListener<JSAPropertyChangeEvent>, SDIWishlistProductAdapter.AdapterListener, SDIShopPackageSelectionDialogFragment.FragmentListener {

	//region Static Fields

	public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

	// id of the wishlist loader
	private static final int WISHLIST_LOADER_ID = 50;

	//endregion Static Fields

	//region Constructors

	public SDIMusicWishlistListFragment() {
	}

	public static SDIMusicWishlistListFragment newInstance() {
		final SDIMusicWishlistListFragment fragment = new SDIMusicWishlistListFragment();
		final Bundle args = new Bundle();
		return fragment;
	}

	//endregion Constructors

	//region Fields

	private SDIWishlistProduct mCurrentPurchaseItem;
	/**
	 * The adapter holds this same list, so it is only cleared, refilled or trimmed in place and
	 * never reassigned; a new list would leave the adapter showing the old one.
	 */
	private List<SDIWishlistProduct> mWishlistProducts = new ArrayList<>();
	/**
	 * Message shown in the empty layout; the text is hidden when this is not positive, and the
	 * retry button sets it to -1.
	 */
	private int mErrorMessageResId = R.string.no_items_in_wishlist;

	@Inject
	SDIApplicationModel mModel;
	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	private SDIWishlistProductAdapter mWishlistAdapter;
	/**
	 * Stays null until initLoader runs, that is until the model has a user email; the retry button
	 * and the "updating" event only reload when it is set.
	 */
	private Loader<List<SDIWishlistProduct>> mLoader;
	private SDIBaseNavigationDrawerFragment.DrawerFragmentListener mDrawerFragmentListener;

	/**
	 * Set at the end of onActivityCreated; updateView, populateEmptyLayout and
	 * updateOnItemsPurchased do nothing until then because the adapter and empty view are not yet
	 * wired.
	 */
	private boolean mViewsInitialised;
	/**
	 * While false, an empty list shows the loading layout, not the error, and the next finished
	 * load starts the wishlist update service; initLoader resets it.
	 */
	private boolean mHasLoadedOnce;
	/**
	 * True from onCreateLoader until onLoadFinished or onLoaderReset.
	 */
	private boolean mLoaderRunning;

	@BindView(android.R.id.list)
	protected ListView mListView;
	@BindView(R.id.loading_layout)
	protected View mLoadingLayout;
	@BindView(R.id.empty_release_list)
	protected View mErrorLayout;

	//endregion Fields

	//region Fragment Life Cycle

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance and its fields (loaded list, purchase item, loader) outlive activity
		// re-creation; only the views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.music_wishlist_fragment, container, false);
		ButterKnife.bind(this, rootView);
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	if(SDIApplication.isDebugging())JSALogUtil.currentMethod();
		// Throws ClassCastException if the host activity does not implement
		// DrawerFragmentListener.
		mDrawerFragmentListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener)getActivity();
		// Model events reach onEvent from here until onDestroy.
		mModel.registerListener(this);
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.your_wishlist);
		}
		mDrawerFragmentListener.syncDrawerState();
		mWishlistAdapter = new SDIWishlistProductAdapter(this, mWishlistProducts, this);
		mListView.setAdapter(mWishlistAdapter);
		mListView.setRecyclerListener(mWishlistAdapter);
		// Re-applies a retained purchase item now that the adapter exists, since
		// updatePurchaseItem skips the adapter while it is null.
		updatePurchaseItem(mCurrentPurchaseItem);
		mWishlistAdapter.setFadeOnceOnly(true);
		mListView.setEmptyView(mErrorLayout);
		// Without a user email no loader starts here; the "user_email" event starts it later.
		if (mModel.getUserEmail() != null) initLoader();
		mViewsInitialised = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		SDIApplication.getAnalyticsTracker().trackPageView("Wish list");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mModel.unregisterListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {
			updatePurchaseItem(null);
		}
		SDIUiApplication.getApplicationModel().getBasketModel().getBasket();
	}

	//endregion Fragment Life Cycle

	//region Private Methods

	private void initLoader() {
		mHasLoadedOnce = false;
		// destroyLoader comes first because initLoader alone would reuse a loader with this id and
		// its old result; destroying it forces a new WishlistListLoader that reads the current
		// user's email.
		getActivity().getSupportLoaderManager().destroyLoader(
			WISHLIST_LOADER_ID
		);
		mLoader = getActivity().getSupportLoaderManager().initLoader(
			WISHLIST_LOADER_ID,
			null,
			this
		);
	}

	//endregion Private Methods

	//region AdapterListener Implementation

	@Override
	public void onPurchaseItem(final SDIWishlistProduct wishlistProduct) {
		updatePurchaseItem(wishlistProduct);
		// getPurchasablePackages reads mCurrentPurchaseItem, so the item is recorded first; with
		// exactly one purchasable package the dialog is skipped and the product's first package is
		// used.
		if (getPurchasablePackages().size() == 1) {
			onPackageSelected(((SDIPackage) wishlistProduct.getPackages().get(0)).getSdiId());
		} else {
			// For zero or several packages the dialog is shown; it asks this fragment for packages
			// and answers through onPackageSelected or onPackageSelectionDialogDismissed.
			final SDIShopPackageSelectionDialogFragment dialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
			dialogFragment.setListener(this);
			dialogFragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
		}
	}

	/**
	 * Records the item and marks it in the adapter by its track id for a track, its release id
	 * otherwise, or -1 for none; before the adapter exists only the field is set.
	 */
	private void updatePurchaseItem(final SDIWishlistProduct wishlistProduct) {
		mCurrentPurchaseItem = wishlistProduct;

		if (mWishlistAdapter != null) {
			final long purchaseSdiId;
			if (mCurrentPurchaseItem != null) {
				purchaseSdiId = mCurrentPurchaseItem.isTrack() ? wishlistProduct.getTrackSdiId() : wishlistProduct.getReleaseSdiId();
			} else {
				purchaseSdiId = -1;
			}
			mWishlistAdapter.setCurrentPurchaseSdiId(purchaseSdiId);
			mWishlistAdapter.notifyDataSetChanged();
		}
	}

	//endregion AdapterListener Implementation

	//region PackageDialogFragmentListener Implementation

	@Override
	public List<? extends SDIPackage> getPurchasablePackages() {
		return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
	}

	@Override
	public void onPackageSelected(final long packageSdiId) {
		final SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
		// Clearing first means the purchase holds only this wishlist item with the chosen package.
		basketModel.clearBasket();
		basketModel.addToBasket(mCurrentPurchaseItem, packageSdiId);
		SDIUiShopHelper.attemptPurchase(this);
	}

	@Override
	public void onPackageSelectionDialogDismissed() {
		updatePurchaseItem(null);
	}

	//endregion PackageDialogFragmentListener Implementation

	//region Private Methods

	private void updateOnItemsPurchased() {
		// After session purchases change, removes the bought entries; if nothing is left, the host
		// activity finishes.
		if (!isAdded() || !mViewsInitialised) return;
		deleteSessionPurchasedItems();
		if (mWishlistProducts.isEmpty()) {
			getActivity().finish();
		}
	}

	private void updateView() {
		if (!isAdded() || !mViewsInitialised) return;
		final boolean emptyAdapter = mWishlistProducts.isEmpty();
		final boolean modelUpdating = mModel.getWishlistModel().isUpdating();
		// Examples: empty list, model updating → loading shown, error hidden; empty list, not
		// updating, loader done, loaded once → loading hidden, error shown; non-empty list → both
		// hidden.
		final boolean getLoadingVisible = (modelUpdating || mLoaderRunning || !mHasLoadedOnce) && emptyAdapter;
		final boolean getErrorVisible = !getLoadingVisible && emptyAdapter;
		System.out.println("getErrorVisible == "+getErrorVisible);
		mLoadingLayout.setVisibility(getLoadingVisible ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(getErrorVisible ? View.VISIBLE : View.GONE);
		populateEmptyLayout(mErrorMessageResId);
	}

	private void populateEmptyLayout(final int errorMessageResId) {
		if (!isAdded() || !mViewsInitialised) return;
		final TextView errorTextView = (TextView)mErrorLayout.findViewById(R.id.error_textview);
		// Visibility follows the field while the text comes from the parameter; updateView passes
		// the field, so both match there.
		final int textVisibility = mErrorMessageResId > 0 ? View.VISIBLE : View.GONE;
		errorTextView.setVisibility(textVisibility);
		if (mErrorMessageResId > 0) errorTextView.setText(errorMessageResId);
		// Retry only shows for the connectivity-lost message.
		final boolean getRetryVisible = errorMessageResId == R.string.connectivity_lost_try_again;
		final Button retryButton = (Button)mErrorLayout.findViewById(R.id.retry_button);
		retryButton.setVisibility(getRetryVisible ? View.VISIBLE : View.GONE);
		// Each call replaces the previous click listener.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// -1 hides the message text on the next refresh, and onContentChanged makes the
				// loader read the database again.
				mErrorMessageResId = -1;
				if (mLoader != null) {
					mLoader.onContentChanged();
				}
			}
		});
	}

	@Override
	protected boolean onItemClick(AbsListView adapterView, View view, int position, long id) {
		// If the parent class already handled the click, nothing is opened and false is returned.
		if (super.onItemClick(adapterView, view, position, id)) {
			return false; // was already handled
		}
		final SDIWishlistProduct wishlistProduct = (SDIWishlistProduct) adapterView.getItemAtPosition(position);
		if(wishlistProduct == null) return true;
		// CLEAR_TOP closes activities above an existing release screen in the task instead of
		// stacking another.
		SDIShopReleaseActivity.startActivity(getActivity(), Intent.FLAG_ACTIVITY_CLEAR_TOP, wishlistProduct, "up_home_finish");
		return true;
	}

	@Override
	protected CharSequence getActionModeTitle() {
		return String.valueOf(getCheckedItemCountCompat());
	}

	//endregion Private Methods

	//region OnActionItemClickListener Implementation

	@Override
	public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
		// With nothing checked no action is taken, delete included, and false is returned.
		if (getCheckedItemCountCompat() == 0) {
			return false;
		}

		switch (menuItem.getItemId()) {
			case R.id.delete: {
				// The array can hold positions whose value is false, which deleteItems skips.
				final SparseBooleanArray selectedPositions = mListView.getCheckedItemPositions();
				deleteItems(selectedPositions);
				actionMode.finish();
				return true;
			}
			default: {
				return super.onActionItemClicked(actionMode, menuItem);
			}
		}
	}

	//endregion OnActionItemClickListener Implementation

	//region Private Methods

	private void deleteSessionPurchasedItems() {
		final List<SDIWishlistProduct> wishlistProducts = new ArrayList<SDIWishlistProduct>();
		final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
		for(final SDIWishlistProduct wishlistProduct : mWishlistProducts) {
			// A track id of -1 means the entry is a release, so its release id is checked instead.
			final long sdiId = wishlistProduct.getTrackSdiId() != -1 ? wishlistProduct.getTrackSdiId() : wishlistProduct.getReleaseSdiId();
			if(shopHomeModel.isSessionPurchased(sdiId)) {
				wishlistProducts.add(wishlistProduct);
			}
		}
		// Returns early so no removal service starts with an empty list.
		if(wishlistProducts.isEmpty()) {
			return;
		}
		deleteItems(wishlistProducts);
	}

	private void deleteItems(final SparseBooleanArray selectedPositions) {
		final List<SDIWishlistProduct> itemsToDelete = new ArrayList<>();
		// Example: {2:true, 5:false} deletes only the product at position 2; all products are
		// collected before anything is removed, so positions do not shift mid-loop.
		for (int i = 0; i < selectedPositions.size(); i++) {
			final int position = selectedPositions.keyAt(i);
			final boolean isSelected = selectedPositions.get(position);
			final SDIWishlistProduct wishlistProduct = (SDIWishlistProduct)mListView.getItemAtPosition(position);
			if (isSelected) itemsToDelete.add(wishlistProduct);
		}
		deleteItems(itemsToDelete);
	}

	private void deleteItems(final List<SDIWishlistProduct> itemsToDelete) {
		// Entries leave the shared list and screen at once; the same list is then passed to a
		// background service that removes them from the database, with no reload here.
		mWishlistProducts.removeAll(itemsToDelete);
		mWishlistAdapter.notifyDataSetChanged();
		SDIDatabaseJobLauncher.RemoveProductsFromWishlistIntentService.startProductService(getActivity(), itemsToDelete);
	}

	//endregion Private Methods

	//region LoaderManager.LoaderCallbacks Implementation

	@Override
	public Loader<List<SDIWishlistProduct>> onCreateLoader(final int id, final Bundle bundle) {
		// Returns null for any other id or when detached; otherwise marks the loader running and
		// shows the loading layout before loading starts.
		if (!isAdded() || id != WISHLIST_LOADER_ID) return null;
		mLoaderRunning = true;
		updateView();
		return new WishlistListLoader(getActivity(), mModel, mDbHelper);
	}

	@Override
	public void onLoadFinished(final Loader<List<SDIWishlistProduct>> loader, final List<SDIWishlistProduct> wishlistProducts) {
		// Results for another id, or those arriving after detach, are ignored.
		if (!isAdded() || loader.getId() != WISHLIST_LOADER_ID) return;
		mWishlistProducts.clear();
		if (wishlistProducts != null) {
			mWishlistProducts.addAll(wishlistProducts);
		}
		mWishlistAdapter.notifyDataSetChanged();
		mLoaderRunning = false;
		updateView();
		// Only the first result after initLoader starts the update service, so later reloads, such
		// as those after an "updating" event, don't start it again.
		if (!mHasLoadedOnce) {
			SDIDatabaseJobLauncher.UpdateLocalWishlistIntentService.startService(getActivity().getApplicationContext());
		}
		mHasLoadedOnce = true;
	}

	@Override
	public void onLoaderReset(final Loader<List<SDIWishlistProduct>> listLoader) {
		// The list is emptied and the running flag cleared, so the view shows the loading or error
		// layout.
		mWishlistProducts.clear();
		mWishlistAdapter.notifyDataSetChanged();
		mLoaderRunning = false;
		updateView();
	}

	//endregion LoaderManager.LoaderCallbacks Implementation

	//region OnEventListener Implementation

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		final SDIWishlistModel wishlistModel = mModel.getWishlistModel();
		// "user_email" restarts the loader for the new user; "updating" reloads from the database
		// once the model stops updating, and refreshes the view in either case so the loading
		// layout follows the model's flag.
		if (event.equals("user_email")) {
			initLoader();
		} else if (event.equals("session_purchased_sdi_ids")) {
			updateOnItemsPurchased();
		} else if (event.equals("updating")) {
			if (!wishlistModel.isUpdating() && mLoader != null) {
				mLoader.onContentChanged();
			}
			updateView();
		}
	}

	//endregion OnEventListener Implementation

	//region SDIToolbarActionModeBaseFragment Implementation

	@Override
	protected BaseAdapter getAdapter() {
		return mWishlistAdapter;
	}

	@Override
	protected AbsListView getAbsListView() {
		return mListView;
	}

	@Override
	protected int[] getActionModeMenuResourceIds() {
		// This menu supplies the delete item handled in onActionItemClicked.
		return new int[]{R.menu.wishlist_action_mode_menu};
	}

	//endregion SDIToolbarActionModeBaseFragment Implementation

	//region Inner Classes

	public static class WishlistListLoader extends AsyncTaskLoader<List<SDIWishlistProduct>> {

		/**
		 * The user email is read from the model in loadInBackground, at each load rather than at
		 * construction.
		 */
		private final SDIApplicationModel mModel;
		private final SDIDbHelper mDbHelper;

		public WishlistListLoader(final Activity activity, final SDIApplicationModel model, final SDIDbHelper dbHelper) {
			super(activity);
			mModel = model;
			mDbHelper = dbHelper;
		}

		@Override
		public List<SDIWishlistProduct> loadInBackground() {
			final List<SDIWishlistProduct> wishlistProducts = SDIWishlistProduct.getAllWishlistProducts(
				mDbHelper.getReadableDatabase(),
				mModel.getUserEmail()
			);
			for (final SDIWishlistProduct wishlistProduct : wishlistProducts) {
				// Each loaded product's last-update timestamp is set to the same fixed, long-past
				// instant.
				wishlistProduct.setLastUpdateTimestamp(new DateTime(1900, 1, 1, 1, 1).getMillis());
			}
			return wishlistProducts;
		}

		@Override
		public void deliverResult(final List<SDIWishlistProduct> myItems) {
			super.deliverResult(myItems);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// forceLoad on every start makes the loader re-read the database instead of only
			// delivering an earlier result.
			forceLoad();
		}
	}

	//endregion Inner Classes
}
