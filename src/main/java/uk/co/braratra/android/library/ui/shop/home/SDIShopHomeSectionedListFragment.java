/*
 * Shows the shop home page as a vertical grid of sections, each with a header row followed by
 * release cards. The view model comes from the injected runtime config and supplies the sections
 * and the loading, error and content visibility flags. Each section gets one header-and-cards
 * adapter pair, cached in mHolders by section key, and these pairs are merged into one
 * RecyclerView adapter. updateView runs from onStart, from retry and from the view model's
 * UiListener callback, and it re-applies visibility and adds any new sections. Clicks are mapped
 * from merged positions back to their section and forwarded to the view model.
 */
package uk.co.braratra.android.library.ui.shop.home;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIHomeSectionHeaderAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;

public class SDIShopHomeSectionedListFragment extends SDIBaseDaggerFragment implements JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIHomeSectionHeaderAdapter.OnViewAllClickListener, SDIShopSectionViewModel.UiListener {

    /**
     * Argument key for the page-view string that onCreate passes to the view model.
     */
    private static final String PAGE_VIEW = "page_view";

    /**
     * Keyed by section key, and ordered by when each section was first seen, which sets the order
     * in which adapter pairs are merged.
     */
    private Map<String, Holder> mHolders = new LinkedHashMap<>();
    protected RecyclerView mRecyclerView;
    protected View mLoadingLayout;
    protected View mErrorLayout;
    protected TextView mErrorTextView;
    protected Button mErrorButton;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    /**
     * True only between onCreateView and onDestroyView, so updateView skips work while the bound
     * views are absent.
     */
    private boolean mViewsInitialised;
    private JSAMergeRecyclerAdapter mMergeAdapter;
    private SDIShopSectionViewModel mViewModel;

    /**
     * onCreate reads the page-view argument from getArguments, so a fragment created without this
     * factory has null arguments and fails there.
     */
    public static SDIShopHomeSectionedListFragment newInstance(final String pageView) {
        final SDIShopHomeSectionedListFragment fragment = new SDIShopHomeSectionedListFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(PAGE_VIEW, pageView);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = mRuntimeConfig.getShopSectionViewModel();
        // mRuntimeConfig must already be injected here. The host activity must implement
        // SDIShopSectionViewModel.Listener, or the cast throws ClassCastException.
        mViewModel.initialize(getArguments().getString(PAGE_VIEW), (SDIShopSectionViewModel.Listener)getActivity(), this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.shop_home_list_fragment, container, false);
        ButterKnife.bind(this, view);
        mViewsInitialised = true;
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        // The host activity must implement DrawerFragmentListener and extend AppCompatActivity, or
        // the casts here and below throw.
        final SDIBaseNavigationDrawerFragment.DrawerFragmentListener fragmentListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity();

        if (getView() == null) {
            // Returning here leaves mMergeAdapter null and the retry button without a listener.
            return;
        }

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.store);
        }

        fragmentListener.syncDrawerState();

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setItemAnimator(null);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.card_span_size_total));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // Reads mMergeAdapter when layout runs, not when the lookup is created, so the
                // adapter assigned further down is the one it uses.
                final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
                final int spanSize;
                if (localAdapter.mAdapter instanceof SDIRecyclerViewUtil.SpanSizeAdapter) {
                    spanSize = ((SDIRecyclerViewUtil.SpanSizeAdapter)localAdapter.mAdapter).getSpanSize(localAdapter.mLocalPosition);
                } else {
                    spanSize = 1;
                }
                // Clamps to the grid width. For example, with 4 total spans an adapter asking for
                // 6 gets 4, and adapters that are not SpanSizeAdapter get 1.
                return spanSize > layoutManager.getSpanCount() ? layoutManager.getSpanCount() : spanSize;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {
            @Override
            public Rect getInsets(final int position) {
                final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
                // Header rows get no spacing Rect, while every other row gets the same grid
                // spacing on all four sides.
                if (localAdapter.mAdapter instanceof SDIHomeSectionHeaderAdapter) {
                    return null;
                } else {
                    final int space = (int)getResources().getDimension(R.dimen.shop_home_grid_spacing);
                    return new Rect(space, space, space, space);
                }
            }
        }));

        mMergeAdapter = new JSAMergeRecyclerAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mMergeAdapter);

        mLoadingLayout = getView().findViewById(R.id.loading_layout);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(R.string.network_error_please_reconnect_and_try_again);
        mErrorButton.setVisibility(View.VISIBLE);
        mErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The view model is told to retry first, so the following updateView shows the
                // loading state it now reports.
                mViewModel.onRetrySelected();
                updateView();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mViewModel.onStart();
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        mViewModel.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view model is torn down with the view rather than with the fragment, so onCreate's
        // initialize is not repeated if a new view is created later.
        mViewModel.onDestroy();
        mViewsInitialised = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateView() {
        // Also guards the case where updateView arrives from the view model before the views exist
        // or after they are destroyed.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }
        mErrorLayout.setVisibility(mViewModel.getErrorVisible() ? View.VISIBLE : View.GONE);
        mLoadingLayout.setVisibility(mViewModel.getLoadingVisible() ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(mViewModel.getContentVisible() ? View.VISIBLE : View.GONE);
        // Each call can add sections that have appeared since the last call, and sections already
        // seen are left untouched.
        updateSectionHolders();
    }

    @Override
    public void onListItemClick(final View view, final int position) {
        final JSAMergeRecyclerAdapter.LocalAdapter adapter = mMergeAdapter.getAdapterOffsetForItem(position);
        // Every click listener registered by this class is on a card adapter, so the merged
        // position resolves to a SDIShopReleaseCardAdapter row.
        final SDIShopRelease item = ((SDIShopReleaseCardAdapter)adapter.mAdapter).getItem(adapter.mLocalPosition);

        for (Holder holder : mHolders.values()) {
             // Matches by adapter identity to find which section owns the clicked card.
             if (holder.getReleasesAdapter() == adapter.mAdapter) {
                 mViewModel.onReleaseSelected(item, holder.getSection());
             }
        }

    }

    @Override
    public void onViewAllClick(final View view, final int position, final String key, final String title, final String analyticsScreenName) {
        // Only the key and title reach the view model; the view, position and analytics screen
        // name are ignored.
        mViewModel.onViewAllSelected(key, title);
    }

    @Override
    public void clearData() {
        mMergeAdapter.clear();
        mMergeAdapter.notifyDataSetChanged();
        // Emptying mHolders makes the next updateSectionHolders build fresh adapters for every
        // section.
        mHolders.clear();
    }

    public void updateSectionHolders() {
        for (SDIShopSectionViewModel.Section section : mViewModel.getSections()) {
            updateSectionHolder(section);
        }
        updateMergeAdapter();
    }

    /**
     * Builds adapters only for a key not seen before. An existing holder keeps its card adapter
     * and the trimmed copy of the releases it was built with, even if the section's releases
     * change later.
     */
    public void updateSectionHolder(final SDIShopSectionViewModel.Section section) {
        final String key = section.getKey();
        Holder holder = mHolders.get(key);
        if (holder != null) {
            return;
        } else {
            final SDIHomeSectionHeaderAdapter headerAdapter = new SDIHomeSectionHeaderAdapter(
                    getActivity(),
                    section.getTitle(),
                    key,
                    section.getAnalyticsScreenName(),
                    this);
            final SDIShopReleaseCardAdapter releasesAdapter = new SDIShopReleaseCardAdapter(
                    getActivity(),
                    getReleasesForSection(section),
                    R.layout.shop_release_card_row,
                    null,
                    section.getSpanConfig());
            releasesAdapter.setOnListItemClickListener(this);
            getReleasesForSection(section);
            holder = new Holder(section, headerAdapter, releasesAdapter);
            mHolders.put(key, holder);
        }
    }

    /**
     * Trims a section's releases to a per-layout maximum read from resources. For example, with 10
     * releases and a limit of 6, subList(0, 6) is copied into a new list. A span config outside
     * the four listed cases gives a limit of 0 and an empty list.
     */
    private List<? extends SDIShopRelease> getReleasesForSection(final SDIShopSectionViewModel.Section section) {
        final List<? extends SDIShopRelease> releases = section.getReleases();
        final int maxItemCount;
        final SDIRuntimeConfig.SpanConfig config = section.getSpanConfig();
        switch (config) {
            case FEATURED:
                maxItemCount = getResources().getInteger(R.integer.card_adapter_item_count_featured);
                break;
            case LARGE:
                maxItemCount = getResources().getInteger(R.integer.card_adapter_item_count_large);
                break;
            case SMALL:
                maxItemCount = getResources().getInteger(R.integer.card_adapter_item_count_small);
                break;
            case TINY:
                maxItemCount = getResources().getInteger(R.integer.card_adapter_item_count_tiny);
                break;
            default:
                maxItemCount = 0;
                break;
        }
        final List<? extends SDIShopRelease> releasesForSection = releases.size() > maxItemCount ? releases.subList(0, maxItemCount) : releases;
        return new ArrayList<>(releasesForSection);
    }

    private void updateMergeAdapter() {
        if (!isAdded()) {
            return;
        }
        // Each shown section adds two sub-adapters, a header and a card list, so half this count
        // is the number of sections already merged.
        final int mergeCount = mMergeAdapter.getSubAdapterCount();

        int count = 0;
        // Counts sections whose current releases are non-empty, since only those are shown.
        for (Holder holder : mHolders.values()) {
            if (!JSAArrayUtil.isEmpty(holder.getReleases())) {
                count++;
            }
        }
        // For example, 2 non-empty sections against 2 merged sub-adapters (1 section) means one
        // pair is missing. The contains checks add only the adapters not already merged, which
        // avoids duplicates.
        if (count != (mergeCount / 2)) {
            final List<RecyclerView.Adapter> mergeAdapters = mMergeAdapter.getSubAdapters();
            for (Holder holder : mHolders.values()) {
                if (!JSAArrayUtil.isEmpty(holder.getReleases())) {
                    if (!mergeAdapters.contains(holder.getHeaderAdapter())) {
                        mMergeAdapter.addAdapter(holder.getHeaderAdapter());
                    }
                    if (!mergeAdapters.contains(holder.getReleasesAdapter())) {
                        mMergeAdapter.addAdapter(holder.getReleasesAdapter());
                    }
                }
            }
        }
    }

    /**
     * Ties a section to its header and card adapters. getReleases reads the section's current
     * releases, not the trimmed list held by the card adapter.
     */
    private static class Holder {

        private final SDIShopSectionViewModel.Section mSection;
        private final SDIHomeSectionHeaderAdapter mHeaderAdapter;
        private final SDIShopReleaseCardAdapter mAdapter;

        Holder(final SDIShopSectionViewModel.Section section, final SDIHomeSectionHeaderAdapter headerAdapter, final SDIShopReleaseCardAdapter adapter) {
            mSection = section;
            mHeaderAdapter = headerAdapter;
            mAdapter = adapter;
        }

        SDIShopSectionViewModel.Section getSection() {
            return mSection;
        }

        List<? extends SDIShopRelease> getReleases() {
            return mSection.getReleases();
        }

        SDIHomeSectionHeaderAdapter getHeaderAdapter() {
            return mHeaderAdapter;
        }

        SDIShopReleaseCardAdapter getReleasesAdapter() {
            return mAdapter;
        }
    }
}
