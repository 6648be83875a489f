package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * Shows a merchandising list's releases, either as a list, a grid, or a header grid of one row
 * followed by a list.
 */
public class SDIShopMerchandisingListFragment extends SDIBaseFragment
    implements ViewPager.OnPageChangeListener,
               AdapterView.OnItemClickListener,
               SDIResettableListFragment,
               SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>,
               SDISimpleFragmentPagerAdapter.FragmentTitle
{
    @Inject
    SDIDataHub mDataHub;

    private AbsListView releaseView;
    private View loadingLayout, emptyView;
    private JRXSubscriptionPool subscriptions;
    private SDIShopReleaseListAdapter<SDIShopRelease> adapter, headerGridAdapter;
    private int columns;
    public enum LayoutMode { LIST_ONLY, GRID_ONLY, GRID_THEN_LIST }
    private String title;

    private List<SDIShopRelease> releases;
    private List<SDIShopRelease> headerReleases;
    /**
     * Holds the full loaded set; releases and headerReleases are the adapter-backed slices
     * refilled from it.
     */
    private final List<SDIShopRelease> loadedReleases;

    private SDIJsonMerchandisingList merchandisingList;
    public enum FragmentState { LOADING, LOADED, ERROR };
    private FragmentState state;
    private LayoutMode layoutMode;
    private long selectedId;
    private boolean viewsReady;

    private AbsListView headerGridView;

    /**
     * Constructor
     */
    public SDIShopMerchandisingListFragment()
    {
        super();

        this.subscriptions = new JRXSubscriptionPool();
        this.releases = new ArrayList<SDIShopRelease>();
        this.headerReleases = new ArrayList<SDIShopRelease>();
        this.loadedReleases = new ArrayList<SDIShopRelease>();
        // Fixed at GRID_THEN_LIST; nothing shown changes it.
        this.layoutMode = LayoutMode.GRID_THEN_LIST;
        this.state = FragmentState.LOADING;
    }

    /**
     * Restore the fragment's state
     *
     * @param args The arguments supplied when this fragment was instantiated
     */
    protected boolean restoreListFromBundle(Bundle args)
    {
        if (args != null) {

            if (args.containsKey("merchandising_list")) {
                // Only the list id is used for loading; its releases are shown again on resume.
                this.merchandisingList = (SDIJsonMerchandisingList) args.getSerializable("merchandising_list");
                return true;
            }

        }

        return false;
    }

    /**
     * Inflate layout for this fragment
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.restoreListFromBundle(getArguments());

        // Layout depends on layoutMode, so the mode must be set before the view is created.
        return inflater.inflate((this.layoutMode == LayoutMode.GRID_ONLY)
            ? R.layout.shop_release_grid_fragment
            : R.layout.shop_release_list_fragment,
            container,
            false);
    }

    /**
     * Initialise variables when activity is created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugging())
            JSALogUtil.currentMethod();

        // Retained across configuration changes, so fields such as loadedReleases survive activity
        // recreation.
        this.setRetainInstance(true);

        // inject daggers
        JDHInjectUtil.inject(getActivity(), this);

        // find the list and grid views
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        GridView gridView = (GridView) getView().findViewById(R.id.gridview);
        // Zero when the layout has no gridview; image size then falls back to zero.
        this.columns = (gridView != null) ? this.calculateColumns(gridView) : 0;

        // get layout mode
        SDIShopReleaseListAdapter.LayoutMode lMode = (this.layoutMode == LayoutMode.GRID_ONLY)
            ? SDIShopReleaseListAdapter.LayoutMode.GRID
            : SDIShopReleaseListAdapter.LayoutMode.LIST;
        // In list modes the main view must be a ListView, since setupHeaderGrid casts it to add a
        // header.
        this.releaseView = this.layoutMode != LayoutMode.GRID_ONLY ? listView : gridView;

        // calc dimensions
        int screenWidth     = JSADimensionUtil.getScreenWidth(SDIApplication.getApplication().getApplicationContext());
        int imageDimensions = (this.columns != 0) ? (screenWidth / this.columns) : 0;

        // construct adapter
        this.adapter = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(),
            this.releases,
            this,
            lMode,
            imageDimensions);

        // set show list selected (at all times)
        this.adapter.setCurrentPurchaseSdiId(this.selectedId);

        // add listener for clicks to view
        this.releaseView.setRecyclerListener(this.adapter);
        this.releaseView.setOnItemClickListener(this);

        // add the header grid above the list
        if (this.layoutMode == LayoutMode.GRID_THEN_LIST) {
            // Must run before the adapter is set on the list, as the header view is added first.
            this.setupHeaderGrid(lMode);
        }

        // set adapter
        JSAListUtil.setAdapter(this.releaseView, this.adapter);

        // show loading image
        this.loadingLayout = getView().findViewById(R.id.loading_layout);
        this.releaseView.setEmptyView(getView().findViewById(R.id.empty_release_list));

        // Read back from the list so updateViewVisibility and showError use the same view.
        this.emptyView = this.releaseView.getEmptyView();

        // make sure empty view is only shown on errors
        this.emptyView.setVisibility(View.GONE);
        // Only configures the error text and retry button; the empty view stays hidden until the
        // state is ERROR.
        this.showError();

        // Until this is true updateViewVisibility does nothing, so early callbacks cannot touch
        // null views.
        this.viewsReady = true;
    }

    protected void setupHeaderGrid(SDIShopReleaseListAdapter.LayoutMode lMode)
    {
        // inflate the header grid
        View viewHeader             = this.inflateHeader((ViewGroup)this.releaseView);

        this.headerGridView = (AbsListView) viewHeader.findViewById(R.id.gridview);
        ((ListView)this.releaseView).addHeaderView(viewHeader, null, false);

        // adjust image size within grid view
        this.columns              = this.calculateColumns(this.headerGridView);
        int screenWidth           = JSADimensionUtil.getScreenWidth(SDIApplication.getApplication().getApplicationContext());
        int imageDimensionsHeader = (this.columns != 0) ? (screenWidth / this.columns) : 0;

        this.headerGridAdapter  = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(),
            this.headerReleases,
            this,
            SDIShopReleaseListAdapter.LayoutMode.GRID,
            imageDimensionsHeader);

        // set adapter, and recycler
        JSAListUtil.setAdapter(this.headerGridView, this.headerGridAdapter);
        // Focus disabled so the header grid does not take focus away from the surrounding list.
        this.headerGridView.setFocusable(false);
        this.headerGridView.setFocusableInTouchMode(false);
        this.headerGridView.setRecyclerListener(this.headerGridAdapter);
        this.headerGridView.setOnItemClickListener(this);

        // set grid item selected
        this.headerGridAdapter.setCurrentPurchaseSdiId(this.selectedId);
    }

    /**
     * Inflates the header to be attached to the core list
     * @param parentView parent to attach to
     * @return header
     */
    protected View inflateHeader(ViewGroup parentView)
    {
        return getActivity().getLayoutInflater().inflate(R.layout.shop_release_list_header, parentView, false);
    }

    /**
     * Calculate the number of columns in a adapter (grid or list) view. Should be called once the
     * adapter view has been inflated.
     *
     * @param gridView gridView containing columns
     * @return the number of columns in that grid
     */
    protected int calculateColumns(AbsListView gridView)
    {
        if (gridView == null) { return 0; }

        int columns          = 0;
        float columnMinWidth = this.getResources().getDimension(R.dimen.shop_home_grid_row_min_width);
        int width            = JSADimensionUtil.getScreenWidth(SDIApplication.getApplication().getApplicationContext());
        // For example, a 1080 px wide screen and a 300 px minimum width give 3 columns; a minimum
        // width under 1 px would divide by zero.
        columns              = width / (int)columnMinWidth;

        // set columns
        if (gridView instanceof GridView) {
            ((GridView)gridView).setNumColumns(columns);
        }

        return columns;
    }

    private void updateViewVisibility()
    {
        // Does nothing until views exist, the fragment is attached and a list is known.
        if (!this.isAdded() || !this.viewsReady) { return; }
        if (this.merchandisingList == null) { return; }

        this.releaseView.setVisibility(this.state == FragmentState.LOADED ? View.VISIBLE : View.GONE);
        this.loadingLayout.setVisibility(this.state == FragmentState.LOADING ? View.VISIBLE : View.GONE);
        this.emptyView.setVisibility(this.state == FragmentState.ERROR ? View.VISIBLE : View.GONE);
        ((AppCompatActivity)this.getActivity()).setSupportProgressBarIndeterminateVisibility(this.state == FragmentState.LOADING);
    }

    /**
     * Sets up the error text and the retry button of the empty view
     */
    private void showError()
    {
        TextView error = (TextView) this.emptyView.findViewById(R.id.error_textview);
        error.setVisibility(View.VISIBLE);
        error.setText(R.string.network_error_please_reconnect_and_try_again);

        Button retryButton = (Button) this.emptyView.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                loadMerchandising();
            }
        });
    }

    private void loadMerchandising()
    {
        if(this.merchandisingList != null) {
            this.state = FragmentState.LOADING;
            this.updateViewVisibility();

            // Fetched on an rx scheduler and delivered on the Android main thread; the
            // subscription is held in the pool so onDestroy can cancel it.
            this.subscriptions.subscribe(this.mDataHub.getMerchandisingContent(this.merchandisingList.getUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()),
                new Action1<SDISectionData>()
                {
                    @Override
                    public void call(SDISectionData sectionData)
                    {
                        merchandisingList.setReleases(sectionData.getReleases());
                        onMerchandisingLoaded(merchandisingList);
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        state = FragmentState.ERROR;
                        updateViewVisibility();
                    }
                }
            );
        }
    }

    public void onMerchandisingLoaded(SDIJsonMerchandisingList merchandisingList)
    {
        this.title = merchandisingList.getTitle();

        this.loadedReleases.clear();
        // Replaces the whole set, so repeated loads do not accumulate releases.
        this.loadedReleases.addAll(merchandisingList.getReleases());
        this.state = FragmentState.LOADED;

        this.refreshAdapters();
        this.updateViewVisibility();
    }

    /**
     * Saves the merchandising list
     * @param outState bundle to save into
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.merchandisingList == null) {
            // Falls back to the arguments when no list was restored yet, so state can still be
            // saved.
            this.restoreListFromBundle(this.getArguments());
        }

        if (this.merchandisingList != null && this.layoutMode != null) {
            outState.putSerializable("merchandising_list", this.merchandisingList);
        }
    }

    /**
     * Fragment is now in the background (still active but not visible)
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Reloads the merchandising list into the adapters
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (this.merchandisingList != null) {
            // Shows the releases already fetched, or fetches them when none have loaded yet.
            if (this.state == FragmentState.LOADED) {
                this.onMerchandisingLoaded(this.merchandisingList);
            } else {
                this.loadMerchandising();
            }
        }
    }

    /**
     * Fragment has been destroyed, so drop any pending subscriptions
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels pending loads so callbacks do not reach a destroyed fragment.
        this.subscriptions.unsubscribe();
    }

    /**
     * Clears the selected release when the shop helper handles the result.
     * @param requestCode request code of the finished activity
     * @param resultCode result code of the finished activity
     * @param data result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this)) {
            // -1 clears the highlighted release in both adapters.
            this.setSelectedId(-1);
        }
    }

    /**
     * Update release data with current values. In grid-then-list mode the first row of releases
     * goes to the header grid and the rest to the main list; otherwise all releases go to the
     * main list.
     */
    private void refreshAdapters()
    {
        if (this.merchandisingList == null || this.layoutMode == null || !this.isAdded()) { return; }

        // split out the lists
        List<SDIShopRelease> mainReleaseList   = (this.layoutMode != LayoutMode.GRID_THEN_LIST)
            ? this.loadedReleases
            : (this.loadedReleases.size() > this.columns)
            ? this.loadedReleases.subList(this.columns,
                this.loadedReleases.size()) : null;

        // subList views are copied into the adapter lists below, so later changes to
        // loadedReleases do not affect them.
        List<SDIShopRelease> topReleaseList    = (this.layoutMode == LayoutMode.GRID_THEN_LIST)
            ? this.loadedReleases.subList(0, Math.min(this.columns, this.loadedReleases.size()))
            : null;

        // map releases
        this.releases.clear();
        if (mainReleaseList != null) {
            this.releases.addAll(mainReleaseList);
        }

        // notify change
        this.adapter.notifyDataSetChanged();

        // add top releases & notify
        if(this.headerGridAdapter != null) {
            this.headerReleases.clear();
            if (topReleaseList != null) {
                this.headerReleases.addAll(topReleaseList);
            }

            this.headerGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When a row within the view is clicked then open up new view: release activity
     * @param adapterView The adapterView where the click happened
     * @param view The view that was clicked within the adapterView
     * @param position The position of the view in the adapter
     * @param id The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        final SDIShopRelease release = (SDIShopRelease) adapterView.getItemAtPosition(position);
        this.onRowClick(release, view);
    }

    public void onRowClick(SDIShopRelease release, View view)
    {
        this.trackRelease(release);
        SDIShopReleaseActivity.startActivity(this.getActivity(),
            new SDIShopReleaseActivity.ActivityExtras(release),
            "up_home_finish");
    }

    @Override
    public void onBuyClick(SDIShopRelease release)
    {
        // Assumes merchandisingList is set; a click before it is known would throw.
        SDIShopReleaseUtil.onBuyItemClick(this, release, this.merchandisingList.getTitle());
        this.setSelectedId(release.getSdiId());
        this.adapter.notifyDataSetChanged();

        if(this.headerGridAdapter != null) {
            this.headerGridAdapter.notifyDataSetChanged();
        }
    }

    private void trackRelease(SDIShopRelease release) {

    }
    /**
     * Gets the relevant/applicable title for the fragment. Used by a view pager & fragment state
     * adapters to set the text in a title strip.
     *
     * @param context caller context
     * @return the title of the fragment
     */
    @Override
    public String getTitle(Context context)
    {
        // The title may contain HTML markup; it is converted to plain text, and is empty until a
        // list has loaded.
        return (this.title != null) ? Html.fromHtml(this.title).toString() : "";
    }

    private void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
        this.adapter.setCurrentPurchaseSdiId(selectedId);
        this.adapter.notifyDataSetChanged();

        if (this.headerGridAdapter != null) {
            this.headerGridAdapter.setCurrentPurchaseSdiId(selectedId);
        }

        if(this.headerGridAdapter != null) {
            this.headerGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int position,
                               float positionOffset,
                               int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
