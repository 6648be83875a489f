/*
 * Shows a list of releases recommended for one release, whose id comes from the host activity's
 * intent, and lets the user open a release or buy one. A background job loads the list; its result
 * either fills the adapter or shows an error layout, with a retry button for everything except an
 * empty result. listCreated, errorResId and the cached item list outlive a recreated view, so
 * onActivityCreated reuses them instead of fetching again. Buying goes through
 * mCurrentPurchaseItem: onPurchaseTrack sets it, and the package dialog's callbacks,
 * getPurchasablePackages and onPackageSelected, read it, so it must be set before the dialog calls
 * back.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetRecommendedReleasesJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIRecommendedReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;

public class SDIShopRecommendedReleaseListFragment extends SDIBaseDaggerListFragment implements SDIRecommendedReleaseListAdapter.AdapterListener,
SDIShopPackageSelectionDialogFragment.FragmentListener {

    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

    /**
     * Left package-private so the inject adapter in this package can assign the field directly.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIRuntimeConfig    mRuntimeConfig;
    private SDIRecommendedReleaseListAdapter mAdapter;

    /**
     * Replaced by the job's result when loading ends, so after the first load this holds whatever
     * list the job returned, including null.
     */
    private List<SDIReleaseRecommendedItem> mReleaseRecommendedItems = Collections.synchronizedList(new ArrayList<SDIReleaseRecommendedItem>());
    /**
     * Stays -1 when the intent has no release id extra; the value is passed unchanged to the job
     * bundle.
     */
    private long                            releaseSdiId             = -1;

    boolean mReleaseItemFetchComplete = false;
    private View mLoadingRelativeLayout;
    private LinearLayout mReleasesErrorLayout;
    private SDIReleaseRecommendedItem mCurrentPurchaseItem;
    /**
     * Set once the background load finishes, whatever its result, so later view re-creation skips
     * the fetch.
     */
    private boolean listCreated = false;
    /**
     * -1 means no error is stored; otherwise it holds the string resource shown on the error
     * layout, which is shown again when the view is recreated.
     */
    private int errorResId = -1;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugging()) JSALogUtil.currentMethod();

        mLoadingRelativeLayout = getView().findViewById(R.id.loading_layout);
        getListView().setEmptyView(getView().findViewById(R.id.empty_release_list));
        // The empty view is reused as the error layout, so the view with id empty_release_list in
        // the layout must be a LinearLayout.
        mReleasesErrorLayout = (LinearLayout) getListView().getEmptyView();

        if (getActivity().getIntent() != null) {
            releaseSdiId = getActivity().getIntent().getLongExtra("EXTRA_RELEASE_SDIID", -1);
        }
        getListView().setFastScrollEnabled(true);
        // Before the first load the adapter starts empty and is filled by the task; after it, the
        // adapter gets a clone of the cached items, so the adapter and the cache hold separate
        // lists.
        mAdapter = new SDIRecommendedReleaseListAdapter(getActivity(), !listCreated ? new ArrayList() : JSAArrayUtil.clone(mReleaseRecommendedItems, true), this);
        getListView().setAdapter(mAdapter);
        getListView().setRecyclerListener(mAdapter);

        mAdapter.setFadeOnceOnly(true);

        // A first creation starts the fetch; a later one either replays the stored error or relies
        // on the cached items already given to the adapter.
        if(!listCreated) {
            final RetrieveReleaseRecommendedList task = new RetrieveReleaseRecommendedList(getActivity(), SDIGetRecommendedReleasesJob.buildBundle(releaseSdiId));
            task.execute();
        } else if(errorResId != -1) {
            populateEmptyLayoutForReleases(errorResId);
        }
    }


    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_recommended_releaselist_fragment, container, false);
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {

        // The item comes from the list view at the tapped position, and its fields become the
        // extras for the release screen.
        final SDIReleaseRecommendedItem item = (SDIReleaseRecommendedItem) l.getItemAtPosition(position);

        SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
        extras.mReleaseTitle = item.getTitle();
        extras.mReleaseVersion = item.getVersion();
        extras.mReleaseArtistSdiId = item.getArtistSdiId();
        extras.mReleaseArtistName = item.getArtistName();
        extras.mReleaseCoverUrl = item.getImageUrl();
        extras.mReleaseSdiId = item.getSdiId();

        SDIShopReleaseActivity.startActivity(getActivity(), extras, "up_home_finish");

    }

    /**
     * The chosen item is stored before anything else, because both paths below read it through
     * getPurchasablePackages or onPackageSelected.
     */
    @Override public void onPurchaseTrack(SDIReleaseRecommendedItem releaseItem) {
        mCurrentPurchaseItem = releaseItem;
        final List<? extends SDIPackage> packages = getPurchasablePackages();
        // Exactly one purchasable package skips the dialog, and the item's first package is used;
        // zero or several packages open the selection dialog.
        if (packages.size() == 1) {
            onPackageSelected(mCurrentPurchaseItem.getPackages().get(0).getSdiId());
        } else {
            // Show a package selection dialog.
            final SDIShopPackageSelectionDialogFragment dialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
            // The dialog calls back into this fragment through its FragmentListener methods.
            dialogFragment.setListener(this);
            dialogFragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    @Override public List<? extends SDIPackage> getPurchasablePackages() {
        // The result depends on mCurrentPurchaseItem, so it reflects the item most recently passed
        // to onPurchaseTrack, filtered against the runtime config.
        return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);

    }

    @Override public void onPackageSelected(long packageSdiId) {
        // Clear the basket and add our single package.
        SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
        // The basket is emptied first, so the purchase covers only this single package.
        basketModel.clearBasket();
        basketModel.addToBasket(mCurrentPurchaseItem, packageSdiId);

        // Attempt to purchase.
        SDIUiShopHelper.attemptPurchase(this);
    }

    @Override public void onPackageSelectionDialogDismissed() {
        // Closing the dialog without a choice still resets the buy state on every item.
        hideBuyProgresses();
    }

    private void populateEmptyLayoutForReleases(Integer errorResId) {
        mReleasesErrorLayout.setVisibility(View.VISIBLE);
        // The list view is touched only while the fragment is attached, because this also runs
        // from the background task's completion.
        if(isAdded()) {
            getListView().setVisibility(View.GONE);
        }
        if(isAdded()) {
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }
        final TextView errorTextView = ((TextView) mReleasesErrorLayout.findViewById(R.id.error_textview));
        errorTextView.setText(errorResId);
        errorTextView.setVisibility(View.VISIBLE);

        // No results is not a failure, so that message gets no retry button; for example,
        // connectivity_lost_try_again shows one.
        if (errorResId != R.string.sorry_your_search_returned_no_results) {
            final Button retryButton = ((Button) mReleasesErrorLayout.findViewById(R.id.retry_button));

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Retry swaps the error layout for the loading layout and runs the same job
                    // again with the same release id.
                    mReleasesErrorLayout.setVisibility(View.GONE);
                    mLoadingRelativeLayout.setVisibility(View.VISIBLE);

                    final RetrieveReleaseRecommendedList task = new RetrieveReleaseRecommendedList(getActivity(), SDIGetRecommendedReleasesJob.buildBundle(releaseSdiId));
                    task.execute();
                    errorTextView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                }
            });
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Buy flags are cleared only when the shop helper reports that it handled this result.
        if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {
            hideBuyProgresses();
        }
    }

    private void hideBuyProgresses() {
        // Every cached item loses its buy flag, and the adapter is told to redraw.
        for(SDIReleaseRecommendedItem item : mReleaseRecommendedItems) {
            item.setBuySelected(false);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
         * Loads the recommended releases in the background without freezing the UI.
         */
        private class RetrieveReleaseRecommendedList extends JSABackgroundJobAsyncTask<List<SDIReleaseRecommendedItem>> {

            /**
             * Public constructor - setting the job extras.
             *
             * @param jobBundle
             *         the extras required for this job.
             */
            public RetrieveReleaseRecommendedList(Context context, Bundle jobBundle) {
                // Each task wraps a new recommended-releases job that runs with the given bundle.
                super(new SDIGetRecommendedReleasesJob(), context, jobBundle);
            }

            @Override protected void onPostExecute(List<SDIReleaseRecommendedItem> sdiReleaseItems) {
                super.onPostExecute(sdiReleaseItems);

                // The result is cached and the load marked done before anything is checked, so a
                // null result also counts as a finished load.
                mReleaseRecommendedItems = sdiReleaseItems;
                listCreated = true;

                // 0 means no error message is needed; any other value is a string resource for the
                // error layout.
                int resultStringId = 0;
                mReleasesErrorLayout.setVisibility(View.GONE);
                // Null means the job failed and shows the connectivity message; an empty list
                // shows the no-results message. In both cases the analytics call at the end also
                // runs, so an empty list sends (false, false) and then (true, false).
                if (mReleaseRecommendedItems != null) {
                    if (mReleaseRecommendedItems.size() == 0) {
                        SDIAnalyticsUtil.trackEventShopReleaseYouMightAlsoLikePressed(false, false);
                        resultStringId = R.string.sorry_your_search_returned_no_results;
                    } else {
                        SDIAnalyticsUtil.trackEventShopReleaseYouMightAlsoLikePressed(false, true);

                        // The adapter gets a clone, so later changes to the cached list do not
                        // reach it directly.
                        mAdapter.setData(JSAArrayUtil.clone(mReleaseRecommendedItems, true));
                        mAdapter.notifyDataSetChanged();

                    }
                } else {
                    resultStringId = R.string.connectivity_lost_try_again;
                }

                if (resultStringId != 0) {
                    // Stored so a recreated view shows the same error without fetching again.
                    errorResId = resultStringId;
                    populateEmptyLayoutForReleases(resultStringId);
                    SDIAnalyticsUtil.trackEventShopReleaseYouMightAlsoLikePressed(true, false);
                }

                if (mLoadingRelativeLayout != null) {
                    mLoadingRelativeLayout.setVisibility(View.GONE);
                }
            }

        }


}
