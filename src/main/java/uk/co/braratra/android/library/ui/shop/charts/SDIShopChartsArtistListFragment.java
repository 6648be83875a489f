/*
 * Shows a paged list of top chart artists as a ViewPager page and opens an artist's details when a
 * row is tapped. onActivityCreated wraps a plain artist adapter over mChartArtists in the inner
 * endless adapter. When more rows are needed, that adapter's cacheInBackground runs an update job
 * for the next page of 20 and refills its cache from the database, then appendCachedData swaps the
 * cache into the list. Outcomes are tracked in mFragmentState, and each state change refreshes the
 * error layout on the UI thread.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.SDIEndlessRecycler;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartArtistRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIShopChartsArtistListFragment extends SDIBaseDaggerFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener {
    private View mErrorLayout;
    private List<SDIChartArtist> mChartArtists;
    private SDIChartArtistRecyclerAdapter mChartArtistAdapter;
    /**
     * Starts as IDLE and is changed only through setFragmentState, which skips repeats and redraws
     * the error layout.
     */
    private FragmentState mFragmentState;
    private ChartArtistEndlessAdapter mChartArtistEndlessAdapter;
    /**
     * Set at the end of onActivityCreated; updateView and updateViewErrorLayout return early until
     * then, so state changes that arrive earlier touch no views.
     */
    private boolean mViewsInitialised;
    @Inject SDIApplicationModel mModel;
    @Inject SCMServerUtil.OauthConsumer mConsumer;
    @Inject SDIDbHelper mDbHelper;
    @Inject Serializer mSerializer;
    @Inject RequestQueue mQueue;
    protected RecyclerView mRecyclerView;

    public SDIShopChartsArtistListFragment() {
        mChartArtists = new ArrayList<SDIChartArtist>();
        mFragmentState = FragmentState.IDLE;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = layoutInflater.inflate(R.layout.shop_charts_releaselist_fragment, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        mErrorLayout = getView().findViewById(R.id.error_layout);
        // The adapter is handed mChartArtists, the same list that onStart clears and
        // onListItemClick reads by position.
        mChartArtistAdapter = new SDIChartArtistRecyclerAdapter(this, mChartArtists);
        mChartArtistAdapter.setOnListItemClickListener(this);
        mChartArtistEndlessAdapter = new ChartArtistEndlessAdapter(getActivity(), mChartArtistAdapter, mDbHelper, mModel, mConsumer, mSerializer, mQueue);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
        // The endless wrapper, not the artist adapter, becomes the RecyclerView's adapter, so it
        // can show the shop_loading row and drive page loads.
        mRecyclerView.setAdapter(mChartArtistEndlessAdapter);
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        final long chartRefreshExpiry = mModel
                .getPreferencesModel()
                .getCacheExpiryDate("cache_chart_artists_date", 1, -1);
        // When the chart cache lookup yields -1, the list is emptied, both adapters are notified,
        // and the endless adapter restarts appending from an IDLE state.
        if(chartRefreshExpiry == -1) {
            setFragmentState(FragmentState.IDLE);
            mChartArtists.clear();
            mChartArtistAdapter.notifyDataSetChanged();
            mChartArtistEndlessAdapter.notifyDataSetChanged();
            mChartArtistEndlessAdapter.restartAppending();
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
        // Only when the shop helper returns true is the endless adapter told, through onDataReady,
        // that its data is ready.
        final boolean result = SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, SDIShopChartsArtistListFragment.this);
        if(!result) {
            return;
        }
        mChartArtistEndlessAdapter.onDataReady();
    }

    private void updateView() {
        if(!isAdded() || !mViewsInitialised) {
            return;
        }
        // Only the ERROR state shows the error layout; IDLE, LOADING and both LOADED states hide
        // it.
        if(mFragmentState.equals(FragmentState.ERROR)) {
            updateViewErrorLayout(true);
        } else {
            updateViewErrorLayout(false);
        }
    }

    /**
     * Posts updateView to the UI thread, because setFragmentState is also called from
     * cacheInBackground.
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
     * Shows or hides the layout, its message and the retry button together; the text and click
     * listener are set again on every call, replacing the previous listener.
     */
    private void updateViewErrorLayout(final boolean error) {
        if(!isAdded() || !mViewsInitialised) {
            return;
        }
        mErrorLayout.setVisibility(error ? View.VISIBLE : View.GONE);
        final TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        errorTextView.setText(R.string.connectivity_lost_try_again);
        errorTextView.setVisibility(error ? View.VISIBLE : View.GONE);
        final Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets the state to IDLE and restarts appending, so the next load begins
                // from the current item count, and the error layout is hidden at once.
                setFragmentState(FragmentState.IDLE);
                mChartArtistEndlessAdapter.restartAppending();
                updateView();
            }
        });
    }

    // JSACustomArrayRecyclerAdapter.OnListItemClickListener

    @Override
    public void onListItemClick(final View view, int position) {
        // position indexes mChartArtists directly, so it must follow the order of the list the
        // adapter shows.
        final SDIChartArtist chartArtist = mChartArtists.get(position);
        SDIShopArtistDetailsActivity.startActivity(getActivity(), chartArtist.getArtistSdiId(), chartArtist.getArtistName(), chartArtist.getArtistImageUrl(), null);
    }

    // SDISimpleFragmentPagerAdapter.FragmentTitle

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.artists_caps);
    }

    /**
     * Rejects a null state with IllegalArgumentException and ignores a state equal to the current
     * one, so redraws happen only on real changes.
     */
    private void setFragmentState(final FragmentState state) {
        if(state == null) {
            throw new IllegalArgumentException();
        }
        if(state.equals(mFragmentState)) {
            return;
        }
        mFragmentState = state;
        updateViewOnUiThread();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records an analytics page view each time this page is selected; the other two pager
        // callbacks do nothing.
        SDIApplication
                .getAnalyticsTracker()
                .trackPageView("Shop top artists");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Endless wrapper that holds the loading logic. cacheInBackground rebuilds mCachedChartArtists
     * from the database and reports whether more pages remain, and appendCachedData replaces the
     * wrapped adapter's whole contents with that cache.
     */
    private class ChartArtistEndlessAdapter extends SDIEndlessRecycler {
        private final SDIDbHelper mDbHelper;
        private final SDIApplicationModel mModel;
        private final SCMServerUtil.OauthConsumer mConsumer;
        private final Serializer mSerializer;
        private final RequestQueue mQueue;
        private final JSACustomArrayRecyclerAdapter mWrappedAdapter;
        private final List<SDIChartArtist> mCachedChartArtists;

        public ChartArtistEndlessAdapter(Context context, JSACustomArrayRecyclerAdapter wrappedAdapter, SDIDbHelper dbHelper, SDIApplicationModel model, SCMServerUtil.OauthConsumer consumer, Serializer serializer, RequestQueue queue) {
            super(context, wrappedAdapter, R.layout.shop_loading, true);
            mCachedChartArtists = new ArrayList<SDIChartArtist>();
            mWrappedAdapter = wrappedAdapter;
            mDbHelper = dbHelper;
            mModel = model;
            mConsumer = consumer;
            mSerializer = serializer;
            mQueue = queue;
        }

        /* SDIEndlessRecycler */

        @Override
        protected void appendCachedData() {
            // The wrapped list is cleared before the cache is added, because the cache is rebuilt
            // as a whole on each load; adding without clearing would repeat the earlier rows.
            updateView();
            mWrappedAdapter.clear();
            mWrappedAdapter.addAll(mCachedChartArtists);
            mWrappedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindLoadingViewHolder(holder, position);
        }

        @Override
        public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
            return new LoadingViewHolder(view);
        }

        private synchronized int getAdapterItemCount() {
            return mWrappedAdapter.getItemCount();
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // pages hold 20 chart artists each
            final int nextPage = (getAdapterItemCount() / 20) + 1;
            SDIAnalyticsUtil.trackEventChartsTopArtistsScrollPage(nextPage);
            // Only the first page switches to LOADING; later pages keep the current state.
            if(nextPage == 1) {
                setFragmentState(FragmentState.LOADING);
            }
            SDIUpdateChartArtistsJob.Result result = null;
            try {
                // Exceptions from the job are logged and leave result null, which counts as a
                // failure below.
                result = SDIUpdateChartArtistsJob.execute(getActivity(), mModel, mDbHelper, mSerializer, mConsumer, mQueue, nextPage);
            } catch(Exception error) {
                JSALogUtil.e("error updating chart artists", error);
            }
            final boolean updateError = result == null || SDIUpdateChartArtistsJob.ResultCode.isFailure(result.getResultCode());
            // a failed update with result code 202 clears the cache and keeps appending
            final boolean hasMorePages                  = updateError && result != null && result.getResultCode() == 202;
            if(hasMorePages) {
                mCachedChartArtists.clear();
                return true;
            }
            // the update failed
            else if(updateError) {
                // attempt to load some cache data
                if(nextPage == 1) {
                    mCachedChartArtists.clear();
                    final ArrayList<SDIChartArtist> chartArtists = SDIChartArtist.getAllChartArtists(db);
                    if(!JSAArrayUtil.isEmpty(chartArtists)) {
                        mCachedChartArtists.addAll(chartArtists);
                    }
                    // A failure on page 1 falls back to every stored artist and ends in ERROR only
                    // when the database has none; in either case false stops further pages.
                    setFragmentState(mCachedChartArtists.size() == 0 ? FragmentState.ERROR : FragmentState.LOADED_DATABASE);
                } // non-first page failed, stop appending
                return false;
            } else {
                // A successful page marks LOADED_NETWORK and rebuilds the cache by passing
                // nextPage * 20 to getChartArtists, which is 60 for page 3.
                setFragmentState(FragmentState.LOADED_NETWORK);
                mCachedChartArtists.clear();
                mCachedChartArtists.addAll(SDIChartArtist.getChartArtists(db, nextPage * 20));
                final int totalResults = mModel.getPreferencesModel().getChartArtistCount();
                // Appending continues while the cache is smaller than the stored chart artist
                // count: 60 cached of 100 returns true, and 100 of 100 returns false.
                return mCachedChartArtists.size() >= totalResults ? false : true;
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {

            public LoadingViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * IDLE is the reset state used by the constructor, onStart and retry; only ERROR shows the
     * error layout.
     */
    private enum FragmentState {
        IDLE,
        LOADING,
        LOADED_NETWORK,
        LOADED_DATABASE,
        ERROR
    }
}
