/*
 * Shows the releases for one genre, whose tag code it reads from the host activity's intent, and
 * fetches them with an async server task. The task swaps a loading view, the list and an error
 * layout with a retry button. Results are kept in mReleaseResultItems, and mListCreated and
 * mErrorResId outlive view recreation, so a rebuilt view reuses cached data or the last error
 * instead of fetching again. Tapping a row opens the release screen. Buying picks a package
 * directly or through a dialog, fills the basket with that item alone and attempts the purchase.
 * As a pager page it supplies a title and logs a page view on selection.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIGenreReleaseListAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * List of releases for a particular genre.
 *
 */
public class SDIShopGenreReleaseListFragment extends SDIBaseDaggerListFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle,
        ViewPager.OnPageChangeListener, SDIGenreReleaseListAdapter.OnBuyClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener {

    private SDIGenreReleaseListAdapter mAdapter;
    /**
     * Holds the latest fetch result; the adapter only ever gets cloned copies, so clearing or
     * refilling this list never changes rows already displayed.
     */
    private final List<SDIReleaseShopItem> mReleaseResultItems = Collections.synchronizedList(new ArrayList<SDIReleaseShopItem>());
    private View mLoadingRelativeLayout;
    private LinearLayout mReleasesErrorLayout;
    private String mTagCode = "";
    /**
     * Becomes true after the first fetch finishes, including a failed one, which stops
     * onActivityCreated from fetching again on a recreated view.
     */
    private boolean mListCreated = false;
    /**
     * -1 means no error; otherwise it holds the string resource shown in the error layout.
     */
    private int mErrorResId = -1;
    /**
     * Set by onBuyClicked and read by getPurchasablePackages and onPackageSelected, so a buy click
     * must come before either of them.
     */
    private SDIReleaseShopItem mCurrentPurchaseItem;
    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugging()) JSALogUtil.currentMethod();
        // The list's empty view doubles as the error layout that holds the error text and the
        // retry button.
        if (getView() != null) {
            mLoadingRelativeLayout = getView().findViewById(R.id.loading_layout);
            getListView().setEmptyView(getView().findViewById(R.id.empty_release_list));
            mReleasesErrorLayout = (LinearLayout) getListView().getEmptyView();
        }
        // The host activity must carry an EXTRA_GENRE_TAG_CODE string; a missing intent or a
        // missing extra throws IllegalArgumentException.
        if (getActivity().getIntent() == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }
        mTagCode = getActivity().getIntent().getStringExtra("EXTRA_GENRE_TAG_CODE");
        if (mTagCode == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }
        getListView().setFastScrollEnabled(true);

        // The first time, the adapter starts empty and the task fills it; on a recreated view it
        // starts with a copy of the cached results.
        mAdapter = new SDIGenreReleaseListAdapter(getActivity(), R.layout.genre_release_row, mListCreated == false ? new ArrayList<SDIReleaseShopItem>() : JSAArrayUtil.clone(mReleaseResultItems, true), this);
        getListView().setAdapter(mAdapter);
        getListView().setRecyclerListener(mAdapter);
        mAdapter.setFadeOnceOnly(true);

        // A rebuilt view whose last fetch failed gets the saved error shown again; one whose fetch
        // succeeded already has its rows from the adapter.
        if (mListCreated == false) {
            new RetrieveReleaseGenreList(mTagCode).execute();
        }
        else if (mErrorResId != -1) {
            populateEmptyLayoutForReleases(mErrorResId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_genre_releaselist_fragment, container, false);
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
        // position indexes the cached list directly, which holds the same items in the same order
        // as the adapter's copy.
        SDIShopItem item = mReleaseResultItems.get(position);
        activityExtras.mReleaseSdiId = item.getReleaseSdiId();
        activityExtras.mReleaseTitle = item.getReleaseTitle();
        activityExtras.mReleaseVersion = item.getReleaseVersion();
        activityExtras.mReleaseCoverUrl = item.getImageUrl();
        activityExtras.mReleaseArtistName = item.getArtistName();
        activityExtras.mReleaseArtistSdiId = item.getArtistSdiId();
        SDIShopReleaseActivity.startActivity(getActivity(), activityExtras, "up_home_finish");
    }

    /**
     * Hides the list and shows the error layout with the given message. The retry button is wired
     * and shown for every message except the no-results one. Pressing retry hides the error views,
     * shows the loading view and starts a new fetch with the same tag code.
     */
    private void populateEmptyLayoutForReleases(Integer aResId) {
        mReleasesErrorLayout.setVisibility(View.VISIBLE);
        if (isAdded()) {
            getListView().setVisibility(View.GONE);
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }
        final TextView errorTextView = (TextView) mReleasesErrorLayout.findViewById(R.id.error_textview);
        errorTextView.setText(aResId);
        errorTextView.setVisibility(View.VISIBLE);
        if (aResId != R.string.sorry_your_search_returned_no_results) {
            final Button retryButton = (Button) mReleasesErrorLayout.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mReleasesErrorLayout.setVisibility(View.GONE);
                    mLoadingRelativeLayout.setVisibility(View.VISIBLE);
                    new RetrieveReleaseGenreList(mTagCode).execute();
                    errorTextView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                }
            });
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the genre's releases. A null result means the request failed and an empty one means
     * no matches.
     */
    private class RetrieveReleaseGenreList extends SDIServerJobUtil.GetGenreReleaseResultsAsyncTask {

        public RetrieveReleaseGenreList(String aTagCode) {
            super(SDIShopGenreReleaseListFragment.this.getActivity(), aTagCode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mLoadingRelativeLayout != null) {
                mLoadingRelativeLayout.setVisibility(View.VISIBLE);
            }
            if (getListView() != null) {
                getListView().setVisibility(View.GONE);
            }
            if (mReleasesErrorLayout != null) {
                mReleasesErrorLayout.setVisibility(View.GONE);
            }
            // Clears any earlier error so a retry that succeeds takes the data path in
            // onPostExecute.
            mErrorResId = -1;
        }

        @Override
        protected void onPostExecute(List<? extends SDIShopItem> aReleaseResultItems) {
            super.onPostExecute(aReleaseResultItems);
            // Marking the list as created even on failure lets a recreated view show the saved
            // error instead of refetching.
            mListCreated = true;
            mReleasesErrorLayout.setVisibility(View.GONE);
            mReleaseResultItems.clear();
            // A null result still clears the cache. For example, a failed retry after an earlier
            // success leaves mReleaseResultItems empty and sets mErrorResId to
            // connectivity_lost_try_again.
            mReleaseResultItems.addAll(aReleaseResultItems != null ? (List<? extends SDIReleaseShopItem>) aReleaseResultItems : new ArrayList<SDIReleaseShopItem>());
            if (aReleaseResultItems == null) {
                mErrorResId = R.string.connectivity_lost_try_again;
            }
            else if (aReleaseResultItems.isEmpty()) {
                mErrorResId = R.string.sorry_your_search_returned_no_results;
            }
            // The adapter is updated only on success; any error leaves its old rows in place and
            // shows the error layout instead.
            if (mErrorResId == -1) {
                mAdapter.setData(JSAArrayUtil.clone(mReleaseResultItems, true));
                mAdapter.notifyDataSetChanged();
            }
            else {
                populateEmptyLayoutForReleases(mErrorResId);
            }
            if (mLoadingRelativeLayout != null) {
                mLoadingRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the buy in analytics. The package choice needs the purchasable packages for the item
     * just stored in mCurrentPurchaseItem.
     */
    @Override
    public void onBuyClicked(SDIReleaseShopItem aBuyShopItem) {
        mCurrentPurchaseItem = aBuyShopItem;
        SDIAnalyticsUtil.trackEventBuyRelease("Genre album results");
        //only display package selection if there is more than one package
        //otherwise just buy the only package
        if (getPurchasablePackages().size() == 1) {
            // With exactly one purchasable package, the dialog is skipped and the item's first
            // package is bought.
            onPackageSelected(mCurrentPurchaseItem.getPackages().get(0).getSdiId());
        }
        else {
            SDIShopPackageSelectionDialogFragment dialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
            // The dialog reports back through the FragmentListener methods this fragment
            // implements, which read mCurrentPurchaseItem.
            dialogFragment.setListener(this);
            dialogFragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    @Override
    public List<? extends SDIPackage> getPurchasablePackages() {
        return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
    }

    @Override
    public void onPackageSelected(long aSelectedPackageSdiId) {
        // Get the cart
        SDIBasketModel model = SDIUiApplication.getApplicationModel().getBasketModel();
        // Clearing first leaves the basket holding only this item with the chosen package when the
        // purchase is attempted.
        model.clearBasket();
        model.addToBasket(mCurrentPurchaseItem, aSelectedPackageSdiId);
        SDIUiShopHelper.attemptPurchase(this);
    }

    @Override
    public void onPackageSelectionDialogDismissed() {

    }

    private void logPageView() {
        final String url = "Shop genre releases";
        SDIApplication.getAnalyticsTracker().trackPageView(url);
    }

    @Override
    public String getTitle(Context aContext) {
        return aContext.getString(R.string.albums_caps);
    }

    @Override
    public void onPageSelected(int i) {
        // The page index is ignored, so a page view is logged whenever the pager reports any page
        // as selected.
        logPageView();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
