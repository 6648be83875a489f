/*
 * Grid screen that lists shop releases for a set of editorial section keys, which are grouped as a
 * list of lists and flattened before each use. The keys and titles come from setEditorialData or
 * from the argument Bundle, and are written to saved state under the same names. onCreateView
 * binds the views and onActivityCreated builds the adapter and the grid. onResume registers with
 * the application model, starts one refresh service per key, reloads releases and sets visibility.
 * After that, model property-change events drive reloads until onPause unregisters. Row clicks
 * open the release screen for the clicked release.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

@SuppressWarnings("unchecked")
public class SDIShopEditorialGridFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, JSAOnEventListener<JSAPropertyChangeEvent>, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIResettableListFragment, SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle {

    public interface FragmentConfigurator {
    }

    // views
    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;
    @BindView(R.id.loading_layout) View mLoadingLayout;
    /**
     * Also holds the error text and retry button that showErrorState fills in.
     */
    @BindView(R.id.empty_release_list) View mErrorLayout;

    // Dependencies
    @Inject SDIApplicationModel mModel;

    // data
    private List<List<String>> editorialKeys;
    private String title;
    private String pageView;
    private String titleAnalytics;

    /**
     * reloadReleases clears and refills this instance in place instead of replacing it, then
     * notifies the adapter that received it in onActivityCreated.
     */
    private List<SDIShopRelease> releases = new ArrayList<>();

    /**
     * Used both as the grid span count and by the inset lookup to find the first and last rows.
     */
    private int columnCount = 2;
    private SDIShopReleaseCardAdapter<SDIShopRelease> adapter;

    // state
    private long selectedId;
    /**
     * Set at the end of onActivityCreated so that updateViewState does nothing until the adapter
     * and views are in place.
     */
    private boolean activityCreated;

    /**
     * Only null keys are rejected, and the other three values may be null. readArguments in
     * onCreateView overwrites all four fields if the arguments hold the required keys.
     */
    public void setEditorialData(final List<List<String>> keys, final String title, final String pageView, final String titleAnalytics) {
        if (keys == null) {
            throw new IllegalArgumentException();
        }
        editorialKeys = keys;
        this.title = title;
        this.pageView = pageView;
        this.titleAnalytics = titleAnalytics;
    }

    /**
     * Reads only when editorial_keys, title and title_analytics are all present; page_view is
     * optional and becomes null when missing. Returns true when the fields were overwritten, but
     * no caller uses the result.
     */
    protected boolean readArguments(final Bundle arguments) {
        boolean result = false;
        if (arguments != null && (arguments.containsKey("editorial_keys")) && arguments.containsKey("title_analytics") && arguments.containsKey("title")) {
            result = true;
            editorialKeys = (List<List<String>>) arguments.getSerializable("editorial_keys");
            title = arguments.getString("title");
            pageView = arguments.getString("page_view");
            titleAnalytics = arguments.getString("title_analytics");
        }

        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Values from the arguments win over those passed to setEditorialData.
        readArguments(getArguments());

        final View layout = inflater.inflate(R.layout.shop_release_recyler_grid_fragment, container, false);
        ButterKnife.bind(this, layout);

        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // set title
        getActivity().setTitle(title);

        // retain instance
        setRetainInstance(true);

        // instantiate adapter
        adapter = new SDIShopReleaseCardAdapter<>(getActivity(), releases, this, SDIRuntimeConfig.SpanConfig.LARGE);

        // set using recycler grid
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        // Insets are computed per item position each time the decoration asks.
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {

            @Override
            public Rect getInsets(final int position) {
                // Example with 2 columns and 6 items: positions 0 and 1 get a top of 2*space, and
                // positions below 6-2=4 get a bottom of space, so items 4 and 5 get 2*space.
                final int space = (int) getResources().getDimension(R.dimen.shop_home_grid_spacing);

                // first and last rows get double spacing on their outer edge
                return new Rect(
                        space, // left
                        ((position < columnCount) ? 2 : 1) * space, // top
                        space, // right
                        ((position < ((adapter).getItemCount()) - columnCount) ? 1 : 2) * space // bottom
                );
            }
        }));
        mRecyclerView.setAdapter(adapter);
        // The adapter receives selectedId only here; later calls to setSelectedId change just the
        // field.
        adapter.setCurrentPurchaseSdiId(selectedId);

        // add listener
        adapter.setOnListItemClickListener(this);

        // update view state
        mErrorLayout.setVisibility(View.GONE);
        // Fills in the error text and the retry button while the error layout stays GONE.
        // updateViewState decides later whether it shows.
        showErrorState();

        // state
        activityCreated = true;
    }

    /**
     * If any release can be shown, only the list is visible. Otherwise loading shows while any key
     * is being requested or some key has never been requested. The error shows only once every key
     * has been requested and none is still in flight.
     */
    private void updateViewState() {
        if (isAdded() && activityCreated && editorialKeys != null) {
            final SDIShopHomeModel model = mModel.getShopHomeModel();

            final boolean hasDisplayableShopHomeEditorial = model.getSectionReleases(JSAArrayUtil.toArray(JSAArrayUtil.flatten(editorialKeys, String.class), String.class)).size() != 0;
            boolean returnedLatestEditorial = true;
            // An AND over all keys, so it stays true when there are no keys, which leads to the
            // error state when nothing is displayable.
            for (final String key : (List<String>) JSAArrayUtil.flatten(editorialKeys, String.class)) {
                returnedLatestEditorial = returnedLatestEditorial && model.hasRequestedSectionReleases(key);
            }
            boolean isRetrievingKey = false;
            // An OR over all keys, so it stays false when there are no keys.
            for (final String key : (List<String>) JSAArrayUtil.flatten(editorialKeys, String.class)) {
                isRetrievingKey = isRetrievingKey || model.isRequestingSectionReleases(key);
            }

            mRecyclerView.setVisibility((hasDisplayableShopHomeEditorial) ? View.VISIBLE : View.GONE);
            mLoadingLayout.setVisibility((hasDisplayableShopHomeEditorial) ? View.GONE : (isRetrievingKey || returnedLatestEditorial == false) ? View.VISIBLE : View.GONE);
            mErrorLayout.setVisibility((hasDisplayableShopHomeEditorial == false && isRetrievingKey == false && returnedLatestEditorial) ? View.VISIBLE : View.GONE);
        }
    }

    private void showErrorState() {
        final TextView errorText = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.network_error_please_reconnect_and_try_again);

        final Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                refreshEditorials();
            }
        });
    }

    /**
     * Starts one service per flattened key, so a key listed twice is started twice. The
     * application context keeps the start independent of the activity.
     */
    private void refreshEditorials() {
        if (editorialKeys != null) {
            for (final String key : (List<String>) JSAArrayUtil.flatten(editorialKeys, String.class)) {
                SDIApplicationJobLauncher.UpdateEditorialListIntentService.startService(getActivity().getApplicationContext(), key);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Covers a save that happens before onCreateView has read the arguments.
        if (editorialKeys == null) {
            readArguments(getArguments());
        }

        if (editorialKeys != null) {
            // The cast throws ClassCastException if the list implementation is not Serializable.
            outState.putSerializable("editorial_keys", (Serializable) editorialKeys);
            outState.putString("title", title);
            outState.putString("page_view", pageView);
            outState.putString("title_analytics", titleAnalytics);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so model events reach this fragment only while
        // it is resumed.
        mModel.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.registerListener(this);

        // Order: start network refreshes, show whatever releases the model already holds, then set
        // visibility from the request state.
        refreshEditorials();
        reloadReleases();
        updateViewState();
    }

    @Override
    public void onPageSelected(final int position) {
        // Every page selection is tracked, whatever the position.
        trackPageView();
    }

    public void trackPageView() {
        if (pageView != null) {
            SDIApplication.getAnalyticsTracker().trackPageView(pageView);
        }
    }

    @Override
    public void onPageScrolled(final int i, final float v, final int i1) {
    }

    @Override
    public void onPageScrollStateChanged(final int i) {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the shop helper handles the result, the selection is cleared to -1.
        if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {
            setSelectedId(-1);
        }
    }

    private void reloadReleases() {
        if (editorialKeys != null) {
            // The local list shadows the field, and a null result from the model leaves the grid
            // empty.
            final List<? extends SDIShopRelease> releases = mModel.getShopHomeModel().getSectionReleases(JSAArrayUtil.toArray(JSAArrayUtil.flatten(editorialKeys, String.class), String.class));

            // adapter exists only after onActivityCreated, and this runs from onResume and
            // onEvent, which both come later.
            if (isAdded()) {
                this.releases.clear();
                if (releases != null) {
                    this.releases.addAll(releases);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onListItemClick(final View view, final int position) {
        // The view holder is null when that position is not laid out, and onRowClick then skips
        // the view-holder branch.
        onRowClick(adapter.getItem(position), mRecyclerView.findViewHolderForAdapterPosition(position));
    }

    public void onRowClick(final SDIShopRelease release, final RecyclerView.ViewHolder viewHolder) {
        // core event
        handleReleaseSelected(release);

        if (JSADeviceUtil.isLollipopOrLater() && viewHolder instanceof SDIShopReleaseCardAdapter.ViewHolder) {
            final SDIShopReleaseCardAdapter.ViewHolder holder = (SDIShopReleaseCardAdapter.ViewHolder) viewHolder;

            final View imageView = ((SDIShopReleaseCardAdapter.ViewHolder) viewHolder).getImageView();
            final View purchaseButtonLayout = ((SDIShopReleaseCardAdapter.ViewHolder) viewHolder).getBuyButton();
            final View title = holder.getTitleTextView();
            final View artist = holder.getArtistTextView();
        }

        SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
    }

    private void handleReleaseSelected(final SDIShopRelease release) {
    }

    @Override
    public void onBuyClick(final SDIShopRelease release) {
    }

    @Override
    public String getTitle(final Context context) {
        // A pager may ask for the title before onCreateView, so the arguments are read on demand;
        // an empty string is returned when there is no title.
        if (title == null) {
            readArguments(getArguments());
        }

        return (title != null) ? title : "";
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event) {
        // retrieving? update view state
        if (event.equals("requesting_section_releases_changed")) {
            updateViewState();
        }

        // A releases change triggers a reload only when the event's value is one of this
        // fragment's keys.
        if (event.equals("section_releases_changed") && editorialKeys != null && ((List<String>) JSAArrayUtil.flatten(editorialKeys, String.class)).contains(event.getValue())) {
            reloadReleases();
            updateViewState();
        }
    }

    private void setSelectedId(final long id) {
        selectedId = id;
    }
}
