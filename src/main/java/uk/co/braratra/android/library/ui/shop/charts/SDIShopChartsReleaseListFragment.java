/*
 * Shows a scrolling list of chart releases for sale and lets the user start a purchase from a row.
 * The release adapter is wrapped by an inner endless adapter that fetches pages from the server on
 * a background thread, keeps every fetched release in its own cache and then copies that cache
 * into the release adapter. Fetch results move a small state machine, and the error layout with
 * its retry button is shown only in the ERROR state. The purchase flow goes from
 * onPurchaseRelease, through either a direct buy or a package selection dialog, to
 * onPackageSelected, and the chosen release is held in mCurrentPurchaseRelease until a shop result
 * or a dialog dismissal clears it. onActivityCreated builds both adapters, so it has to run before
 * onStart, which uses them.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartReleasesJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIEndlessRecycler;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * Acts as its own pager title provider, page change listener, adapter listener, row click listener
 * and package dialog listener, so all of these callbacks share the fields below.
 */
public class SDIShopChartsReleaseListFragment extends SDIBaseDaggerFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener, SDIChartReleaseRecyclerAdapter.AdapterListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener {

    /**
     * Only ERROR changes what is on screen; the other states are kept so that setFragmentState can
     * skip repeated transitions.
     */
    private enum FragmentState {
        IDLE,
        LOADING,
        LOADED_NETWORK,
        LOADED_DATABASE,
        ERROR
    }

    /** Constants **/
    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

    // Dependencies
    @Inject SDIApplicationModel mModel;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;


    // bind(s)
    protected RecyclerView mRecyclerView;

    // View(s)
    private View mErrorLayout;

    // Data (private)
    private SDIChartReleaseRecyclerAdapter mChartReleaseAdapter;
    /**
     * Created in onActivityCreated, so it is null before then.
     */
    private ChartReleaseEndlessAdapter mChartReleaseEndlessAdapter;
    /**
     * This same list is passed to the release adapter, and onListItemClick reads rows from it by
     * position.
     */
    private List<SDIChartRelease> mChartReleases = new ArrayList<>();

    // State
    private FragmentState mFragmentState = FragmentState.IDLE;
    /**
     * The release being bought, or null; getPurchasablePackages and onPackageSelected both read
     * it.
     */
    private SDIChartRelease mCurrentPurchaseRelease;
    /**
     * Set at the end of onActivityCreated; the view update methods do nothing until it is true.
     */
    private boolean mViewsInitialised;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.shop_charts_releaselist_fragment, container, false);
        // Fills mRecyclerView from the inflated view, and onActivityCreated needs it to be set.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if(SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mErrorLayout = getView().findViewById(R.id.error_layout);

        // instantiate the wrapped adapter
        mChartReleaseAdapter = new SDIChartReleaseRecyclerAdapter(getActivity(), mChartReleases, this);
        mChartReleaseAdapter.setOnListItemClickListener(this);

        // endless adapter wraps the main recycler adapter
        mChartReleaseEndlessAdapter = new ChartReleaseEndlessAdapter(getActivity(), mChartReleaseAdapter);
        // Reapplies a purchase release that may have been set before the adapters existed, so the
        // highlighted row matches it.
        updatePurchaseRelease(mCurrentPurchaseRelease);

        // setup the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The RecyclerView gets the endless wrapper, not the release adapter, so the wrapper can
        // add its loading row and trigger page fetches.
        mRecyclerView.setAdapter(mChartReleaseEndlessAdapter);

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {

        super.onStart();

        // determine whether we need to refresh our data
        final SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        // A result of -1L, the same value as the last argument, is treated as the signal to reload
        // the charts from scratch.
        final long chartReleasesCacheDateMillis = preferencesModel.getCacheExpiryDate("cache_chart_releases_date", 1, -1L);
        if(chartReleasesCacheDateMillis == -1L) {

            setFragmentState(FragmentState.IDLE);

            // request new data
            mChartReleases.clear();
            // The endless cache must be emptied as well, because cacheInBackground appends to it
            // and stops paging once its size reaches the server total; stale entries would end
            // loading early or repeat rows.
            mChartReleaseEndlessAdapter.mCachedChartReleases.clear();
            mChartReleaseAdapter.notifyDataSetChanged();

            // restart endless appending, which will execute the API call for top releases
            mChartReleaseEndlessAdapter.notifyDataSetChanged();
            // With the adapter now empty, the next fetch computes page 1, which also sets the
            // LOADING state.
            mChartReleaseEndlessAdapter.restartAppending();

            // update the view, make sure we're showing the correct elements
            updateView();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // maybe our fragment state has changed since idle?
        updateView();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // returns whether the shop Intent was handled
        if(SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {

            // reset current purchasing release
            updatePurchaseRelease(null);
            // Tells the endless adapter to continue after the shop result has been handled, with
            // no purchase release highlighted.
            mChartReleaseEndlessAdapter.onDataReady();
        }
    }

    /**
     * Stores the release before calling getPurchasablePackages, because that method reads
     * mCurrentPurchaseRelease.
     */
    @Override public void onPurchaseRelease(SDIChartRelease chartRelease) {

        updatePurchaseRelease(chartRelease);

        // quick buy single package releases, or show dialog for multiple packages
        if(getPurchasablePackages().size() == 1) {
            // When exactly one package is purchasable, the dialog is skipped and the id of the
            // release's first package is passed on.
            onPackageSelected(chartRelease.getPackages().get(0).getSdiId());
        } else {

            // let the user choose a package
            final SDIShopPackageSelectionDialogFragment dialog = SDIShopPackageSelectionDialogFragment.newInstance();
            dialog.setListener(this);
            dialog.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    /**
     * Keeps the stored release, the highlighted row id and the list redraw in step; passing null
     * clears the highlight by sending -1L.
     */
    private void updatePurchaseRelease(SDIChartRelease chartRelease) {

        mCurrentPurchaseRelease = chartRelease;

        // Both adapters are checked for null because this method can run from callbacks before
        // onActivityCreated has created them.
        if(mChartReleaseAdapter != null) {
            mChartReleaseAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseRelease != null ? chartRelease.getSdiId() : -1L);
        }

        if(mChartReleaseEndlessAdapter != null) {
            mChartReleaseEndlessAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also called by the package selection dialog through its listener, so it gives a result only
     * while a purchase release is set.
     */
    @Override public List<? extends SDIPackage> getPurchasablePackages() {
        return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseRelease, mRuntimeConfig);
    }

    /**
     * The package id arrives from the direct path in onPurchaseRelease or from the dialog.
     */
    @Override public void onPackageSelected(long packageSdiId) {

        // add package to basket and attempt purchase
        final SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
        // The basket is emptied first, so the purchase covers only this release and package.
        basketModel.clearBasket();
        basketModel.addToBasket(mCurrentPurchaseRelease, packageSdiId);
        SDIUiShopHelper.attemptPurchase(this);
    }

    /**
     * Clears the highlighted row when the user leaves the dialog without choosing a package.
     */
    @Override
    public void onPackageSelectionDialogDismissed() {

        updatePurchaseRelease(null);
    }


    /**
     * Does nothing until the fragment is attached and its views exist, so the state can change
     * earlier without a crash.
     */
    private void updateView() {

        if(isAdded() && mViewsInitialised) {
            updateViewErrorLayout(mFragmentState.equals(FragmentState.ERROR));
        }
    }

    /**
     * setFragmentState is called from cacheInBackground, which runs off the main thread, so the
     * view work is posted to the UI thread.
     */
    private void updateViewOnUiThread() {

        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * A new click listener is attached on each call, replacing the previous one.
     */
    private void updateViewErrorLayout(boolean showErrorLayout) {

        if(isAdded() && mViewsInitialised) {

            mErrorLayout.setVisibility(showErrorLayout ? View.VISIBLE : View.GONE);
            final TextView errorTextView = (TextView)mErrorLayout.findViewById(R.id.error_textview);
            errorTextView.setText(R.string.connectivity_lost_try_again);
            errorTextView.setVisibility(showErrorLayout ? View.VISIBLE : View.GONE);

            final Button retryButton = (Button)mErrorLayout.findViewById(R.id.retry_button);
            retryButton.setVisibility(!showErrorLayout ? View.GONE : View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // restart the state and reload
                    setFragmentState(FragmentState.IDLE);
                    // Returning to IDLE first lets the next first-page fetch move to LOADING and
                    // hide the error layout.
                    mChartReleaseEndlessAdapter.restartAppending();
                    updateView();
                }
            });
        }
    }

    /** JSACustomArrayRecyclerAdapter.OnListItemClickListener **/

    @Override
    public void onListItemClick(View sender, int position) {

        // begin the release Activity
        final SDIChartRelease chartRelease = mChartReleases.get(position);
        // The position is used as an index into mChartReleases, the list the release adapter was
        // built with.
        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras(chartRelease);
        SDIShopReleaseActivity.startActivity(getActivity(), extras, "up_home_finish");
    }

    /** SDISimpleFragmentPagerAdapter.FragmentTitle **/

    @Override
    public String getTitle(Context context) {
        // Shopping list of releases for sale
        return context.getString(R.string.albums_caps);
    }

    /** State **/

    private void setFragmentState(FragmentState fragmentState) {

        // NULL check
        if(fragmentState == null) {
            // A null state is rejected at once, before it could be stored and cause a crash later
            // in updateView.
            throw new IllegalArgumentException();
        }

        // make sure we are in a new state
        if(fragmentState.equals(mFragmentState)) {
            // A repeated state returns early, so loading later pages in LOADED_NETWORK posts no
            // extra UI updates.
            return;
        }

        mFragmentState = fragmentState;

        // update the views
        updateViewOnUiThread();
    }

    /** ViewPager.OnPageChangeListener (for GA) **/

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // do nothing
    }

    @Override
    public void onPageSelected(int i) {
        // Any page selection in the pager is logged with the same fixed page name.
        SDIApplication.getAnalyticsTracker().trackPageView("Shop top albums");
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // do nothing
    }


    /** Adapter **/

    private class ChartReleaseEndlessAdapter extends SDIEndlessRecycler {

        /**
         * Holds every release fetched so far across all pages; its size is compared with the
         * server total to decide whether to fetch more.
         */
        private final List<SDIChartRelease> mCachedChartReleases;
        private final JSACustomArrayRecyclerAdapter mWrappedAdapter;

        /**
         * The loading row layout and the final true flag are passed to SDIEndlessRecycler.
         */
        public ChartReleaseEndlessAdapter(final Context context, final JSACustomArrayRecyclerAdapter wrappedAdapter) {
            super(context, wrappedAdapter, R.layout.shop_loading, true);
            mCachedChartReleases = new ArrayList<>();
            mWrappedAdapter = wrappedAdapter;
        }

        @Override
        protected void appendCachedData() {

            // Refreshes the error layout before the rows are replaced, since cacheInBackground may
            // have changed the state.
            updateView();
            // The release adapter is cleared and refilled from the whole cache, so after page 2 it
            // holds pages 1 and 2 together rather than only the new page.
            mWrappedAdapter.clear();
            mWrappedAdapter.addAll(mCachedChartReleases);
            mWrappedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onBindLoadingViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            super.onBindLoadingViewHolder(viewHolder, i);
        }

        /** ViewHolder creator **/

        @Override
        public RecyclerView.ViewHolder getLoadingViewHolder(View view) {

            // Wraps the inflated loading row; it needs no binding of its own.
            return new LoadingViewHolder(view);
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public LoadingViewHolder(View v) {
                super(v);
            }
        }

        /** Utility methods / Convenience **/

        private synchronized int getAdapterItemCount() {
            // The page number is based on how many rows the release adapter currently shows, not
            // on the cache size.
            return mWrappedAdapter.getItemCount();
        }

        /**
         * API-hitting task execution. Load Charts releases for this page. Should execute off the main (UI) thread.
         *
         */
        @Override
        protected boolean cacheInBackground() throws Exception {

            // work out what page we should load here, from cache count (20 releases per page)
            final int currentCount = getAdapterItemCount();
            // Integer division gives the next page: 0 rows gives page 1, 40 rows gives page 3, and
            // 45 rows also gives page 3.
            final int page = (currentCount / 20) + 1;
            SDIAnalyticsUtil.trackEventChartsTopAlbumsScrollPage(page);

            // fragment state
            if(page == 1) {
                // Only a first page load sets LOADING, so loading later pages leaves the current
                // state unchanged.
                setFragmentState(FragmentState.LOADING);
            }

            // get the page of results from API
            final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
            final String countryCode = preferencesModel.getCountryCode();
            final String shopId = preferencesModel.getShopId();
            // Runs the request synchronously, which is possible because this method runs on a
            // background thread.
            final SDIGetChartReleasesJob.Result chartReleasesJobResult = SDIGetChartReleasesJob.execute(getActivity(), countryCode, shopId, page);

            // if results ready
            if(chartReleasesJobResult.getResultCode() == 101) {

                // update fragment state
                setFragmentState(FragmentState.LOADED_NETWORK);

                // cache chart releases
                mCachedChartReleases.addAll(chartReleasesJobResult.getReleases());

                // keep appending while more releases remain
                return mCachedChartReleases.size() < chartReleasesJobResult.getTotalReleaseCount();

            } else {

                // if this is the first page being loaded, then we want to show an error
                if(page == 1) {
                    // Only a failed first page shows the error layout; a later failure just stops
                    // paging and leaves the rows already shown.
                    setFragmentState(FragmentState.ERROR);
                }

                // don't append any more data
                return false;
            }
        }
    }

}
