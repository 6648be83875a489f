/*
 * Shows a paged list of chart tracks as a pager tab, loading pages from the server through an
 * inner endless-scrolling adapter that wraps the track adapter. cacheInBackground works out the
 * next page from the wrapped item count, runs the chart job and appends the result to a cache
 * list. appendCachedData then refills the wrapped adapter from that cache. Load progress is held
 * in mFragmentState, and setFragmentState pushes each change to the error layout on the UI thread.
 * A purchase runs from onPurchaseTrack through package choice to onPackageSelected, and
 * onActivityResult clears it.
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

import butterknife.BindView;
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
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartTracksJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIEndlessRecycler;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTrackRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopChartsTrackListFragment extends SDIBaseDaggerFragment implements
        SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener,
        SDIChartTrackRecyclerAdapter.AdapterListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener,
        SDIShopPackageSelectionDialogFragment.FragmentListener {

    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

    // View
    @BindView(android.R.id.list) protected RecyclerView mRecyclerView;
    private View mErrorLayout;
    /**
     * Set only at the end of onActivityCreated; until then updateView and updateViewErrorLayout do
     * nothing, so an early state change shows on a later update.
     */
    private boolean mViewsInitialised;

    // Data
    private List<SDIChartTrack> mChartTracks = new ArrayList<>();
    private FragmentState mFragmentState = FragmentState.IDLE;
    private SDIChartTrackRecyclerAdapter mChartTrackAdapter;
    private ChartTrackEndlessAdapter mChartTrackEndlessAdapter;
    /**
     * Track whose purchase is in progress, or null when there is none; its id is passed to the
     * adapter as the current purchase id.
     */
    private SDIChartTrack mCurrentPurchaseTrack;

    // Injected
    @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIApplicationModel mModel;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    /** Constructor */
    public SDIShopChartsTrackListFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.shop_charts_tracklist_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Retrieve views
        mErrorLayout = getView().findViewById(R.id.error_layout);
        // onListItemClick looks up clicked positions in mChartTracks, the list handed to the
        // adapter here.
        mChartTrackAdapter = new SDIChartTrackRecyclerAdapter(this, mChartTracks, "Top tracks", this);
        mChartTrackAdapter.setOnListItemClickListener(this);
        mChartTrackEndlessAdapter = new ChartTrackEndlessAdapter(getActivity(), mChartTrackAdapter, mDbHelper);
        // Re-applies a pending purchase to the newly built adapter; an earlier
        // updatePurchaseRelease call skipped the adapter because it was still null.
        updatePurchaseRelease(mCurrentPurchaseTrack);
        mChartTrackAdapter.setFadeOnceOnly(true);

        // Setup recycler view
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The recycler is given the endless adapter, not the track adapter, so the loading row and
        // paging come from the wrapper.
        mRecyclerView.setAdapter(mChartTrackEndlessAdapter);

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // refresh data from server when cache has expired
        final SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        // A result of -1 is treated as expired: the state is reset, both track lists are emptied
        // and appending restarts, so page 1 is fetched again.
        final long date = preferencesModel.getCacheExpiryDate("cache_chart_tracks_date_indexed", 1, -1);
        if(date == -1) {
            setFragmentState(FragmentState.IDLE);
            mChartTracks.clear();
            // The cache must be emptied too, or the next appendCachedData would put the old tracks
            // back into the wrapped adapter.
            mChartTrackEndlessAdapter.mCachedChartTracks.clear();
            mChartTrackAdapter.notifyDataSetChanged();
            mChartTrackEndlessAdapter.notifyDataSetChanged();
            mChartTrackEndlessAdapter.restartAppending();
            updateView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the shop helper does not report success, the pending purchase is left as it is.
        if(!SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {
            return;
        }

        updatePurchaseRelease(null);
        mChartTrackEndlessAdapter.onDataReady();
    }

    @Override
    public void onPurchaseTrack(SDIChartTrack chartTrack) {
        updatePurchaseRelease(chartTrack);
        // With exactly one purchasable package the purchase goes ahead without a dialog. With zero
        // or several packages, the selection dialog is shown and reports back through
        // onPackageSelected or onPackageSelectionDialogDismissed.
        if(getPurchasablePackages().size() == 1) {
            // only one package
            onPackageSelected(mCurrentPurchaseTrack.getPackages().get(0).getSdiId());
        } else {
            final SDIShopPackageSelectionDialogFragment shopPackageSelectionDialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
            shopPackageSelectionDialogFragment.setListener(this);
            shopPackageSelectionDialogFragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    /**
     * Passing null clears the pending purchase, and the adapter then receives -1 as the purchase
     * id. The null checks let this run before onActivityCreated has built the adapters.
     */
    private void updatePurchaseRelease(final SDIChartTrack chartTrack) {
        mCurrentPurchaseTrack = chartTrack;
        final long releaseSdiId = mCurrentPurchaseTrack != null ? mCurrentPurchaseTrack.getSdiId() : -1;
        if(mChartTrackAdapter != null) {
            mChartTrackAdapter.setCurrentPurchaseSdiId(releaseSdiId);
        }
        if(mChartTrackEndlessAdapter != null) {
            // The endless adapter is the one attached to the recycler, so it is the adapter told
            // to redraw.
            mChartTrackEndlessAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<? extends SDIPackage> getPurchasablePackages() {
        return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseTrack, mRuntimeConfig);
    }

    @Override
    public void onPackageSelected(long packageSdiId) {
        final SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
        // The basket is emptied first, so it holds only this track with the chosen package.
        basketModel.clearBasket();
        basketModel.addToBasket(mCurrentPurchaseTrack, packageSdiId);
        SDIUiShopHelper.attemptPurchase(this);
    }

    @Override
    public void onPackageSelectionDialogDismissed() {
        updatePurchaseRelease(null);
    }

    private void updateView() {
        if(!isAdded() || !mViewsInitialised) return;

        updateViewErrorLayout(mFragmentState.equals(FragmentState.ERROR));
    }

    private void updateViewOnUiThread() {
        // setFragmentState is called from cacheInBackground as well, so the view update is posted
        // to the UI thread.
        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    private void updateViewErrorLayout(final boolean show) {
        if(!isAdded() || !mViewsInitialised) return;

        // Only the ERROR state reaches here with show true; every other state hides the layout,
        // text and button.
        mErrorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        final TextView errorTextView = (TextView)mErrorLayout.findViewById(R.id.error_textview);
        errorTextView.setText(R.string.connectivity_lost_try_again);
        errorTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        final Button retryButton = (Button)mErrorLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // The listener is set again on every update. A retry returns to IDLE and restarts
        // appending, so page 1 is requested again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragmentState(FragmentState.IDLE);
                mChartTrackEndlessAdapter.restartAppending();
                updateView();
            }
        });

    }

    @Override
    public void onListItemClick(final View view, final int position) {
        // The position indexes mChartTracks directly, so it must match the row order the adapter
        // shows.
        final SDIChartTrack chartTrack = mChartTracks.get(position);
        final SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
        activityExtras.mReleaseSdiId = chartTrack.getReleaseSdiId();
        activityExtras.mReleaseTitle = chartTrack.getReleaseTitle();
        activityExtras.mReleaseVersion = chartTrack.getReleaseVersion();
        activityExtras.mReleaseCoverUrl = chartTrack.getCoverUrl();
        activityExtras.mReleaseArtistName = chartTrack.getArtistName();
        activityExtras.mReleaseArtistSdiId = chartTrack.getArtistSdiId();
        activityExtras.mTrackSdiId = chartTrack.getSdiId();
        SDIShopReleaseActivity.startActivity(getActivity(), activityExtras, "up_home_finish");
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.tracks_caps);
    }

    /**
     * Sets the current state of the fragment.
     *
     * @param state The fragment state.
     * @throws IllegalArgumentException if the state is null
     */
    private void setFragmentState(final FragmentState state) {
        // A null state is rejected before the comparison below, so mFragmentState is never null.
        if (state == null) {
            throw new IllegalArgumentException();
        }

        // Setting the same state again skips the UI update.
        if (state.equals(mFragmentState)) {
            return;
        }

        // set fragment state
        mFragmentState = state;
        // update UI
        updateViewOnUiThread();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        SDIApplication.getAnalyticsTracker().trackPageView("Shop top tracks");
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Endless-scrolling wrapper for the track adapter. cacheInBackground fetches one page into
     * mCachedChartTracks, and appendCachedData copies the whole cache into the wrapped adapter. As
     * an inner class it calls the fragment's setFragmentState, updateView and getActivity.
     */
    private class ChartTrackEndlessAdapter extends SDIEndlessRecycler {

        private final JSACustomArrayRecyclerAdapter<SDIChartTrack, ?> mWrappedAdapter;
        /**
         * Holds every page fetched so far; onStart clears it when the cache has expired.
         */
        private final List<SDIChartTrack> mCachedChartTracks = new ArrayList<>();
        private final SDIDbHelper mDbHelper;

        /**
         * Constructs a new ChartTrackEndlessAdapter
         * @param context  The context
         * @param wrapped – The Adapter to wrap and decorate.
         */
        public ChartTrackEndlessAdapter(final Context context, final JSACustomArrayRecyclerAdapter<SDIChartTrack, ?> wrapped, final SDIDbHelper dbHelper) {
            // shop_loading is the layout used for the loading row.
            super(context, wrapped, R.layout.shop_loading, true);
            mWrappedAdapter = wrapped;
            mDbHelper = dbHelper;
        }

        @Override
        protected void appendCachedData() {
            updateView();
            // The whole cache replaces the adapter contents rather than only the new page, so the
            // wrapped adapter always mirrors mCachedChartTracks.
            mWrappedAdapter.clear();
            mWrappedAdapter.addAll(mCachedChartTracks);
            mWrappedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onBindLoadingViewHolder(final RecyclerView.ViewHolder holder, int position) {
            super.onBindLoadingViewHolder(holder, position);
        }

        @Override
        public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
            return new LoadingViewHolder(view);
        }

        /**
         * Reads the wrapped adapter's item count while holding the lock on this endless adapter.
         */
        private synchronized int getAdapterItemCount() {
            return mWrappedAdapter.getItemCount();
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            final int adapterItemCount = getAdapterItemCount();
            // pages hold 20 tracks each
            final int pageNumber = (adapterItemCount  / 20) + 1;
            SDIAnalyticsUtil.trackEventChartsTopTracksScrollPage(pageNumber);

            // Only the first page switches the fragment to LOADING; later pages rely on the
            // loading row alone.
            if(pageNumber == 1) {
                // we are at the beginning so indicate loading to user
                setFragmentState(FragmentState.LOADING);
            }

            final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
            final String countryCode = preferencesModel.getCountryCode();
            final String shopId = preferencesModel.getShopId();
            final SDIGetChartTracksJob.Result result = SDIGetChartTracksJob.execute(getActivity(), countryCode, shopId, pageNumber);

            switch(result.getResultCode()) {
                // Result code 101 is the only success case. The method returns true while the
                // cache holds fewer tracks than the reported total. For example, 40 of 45 returns
                // true so another page is requested, while 45 of 45 returns false and appending
                // stops.
                case 101:
                    setFragmentState(FragmentState.LOADED_NETWORK);
                    mCachedChartTracks.addAll(result.getTracks());
                    return mCachedChartTracks.size() < result.getTotalTrackCount();

                default:
                    // A failure on a later page only stops appending, and the tracks already shown
                    // stay in place.
                    if(pageNumber == 1) {
                        // only fail on first page
                        setFragmentState(FragmentState.ERROR);
                    }
                    return false;
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {

            public LoadingViewHolder(View itemView) {
                super(itemView);
            }

        }
    }

    /**
     * Only ERROR changes what updateView shows; the other values just mark progress.
     */
    private enum FragmentState {
        IDLE, LOADING, LOADED_NETWORK, LOADED_DATABASE, ERROR
    }

}
