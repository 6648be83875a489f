/*
 * Shows shop releases for one or more editorial section keys as a list, a grid, or a grid header
 * above a list, and switches between those views, a loading view and a retry-on-error view.
 * Settings travel in fragment arguments written by configureBundle and read back by
 * configure(Bundle) in onCreateView. onActivityCreated builds the views and adapters. onResume
 * registers for model events, starts an update for every key and refreshes adapters and
 * visibility. Model events repeat that refresh, and buy clicks and purchase results mark a row
 * through the purchase id passed to each adapter.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * Acts as its own row, item-click, pager and model-event listener, so every click path ends in
 * onRowClick and every model change in onEvent.
 */
public class SDIShopEditorialListFragment extends SDIBaseDaggerFragment implements SDIShopReleaseListAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle, JSAOnEventListener<JSAPropertyChangeEvent>, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener
{
    /** The key for the editorial keys. */
    private static final String EDITORIAL_KEYS = "editorial_keys";

    /** The key for the view layout mode */
    private static final String LAYOUT_MODE = "layout_mode";

    /** The key for the page view. */
    private static final String PAGE_VIEW = "page_view";

    /** The key to obtain the analytics Title. */
    private static final String ANALYTICS_TITLE = "title_analytics";

    /**
     * Key for the string resource id of the title; 0 means no title.
     */
    private static final String TITLE_ID = "title_id";

    /**
     * Read from the arguments; decides the inflated layout, which view is primary and whether a
     * secondary grid exists.
     */
    private LayoutMode                 mLayoutMode;
    private View                       mLoadingLayout;
    private View                       mErrorLayout;
    private AbsListView                mPrimaryListView;
    /**
     * Backing list handed to the adapter; it is refilled in place, so the adapter keeps the same
     * reference.
     */
    private List<SDIShopRelease>       mPrimaryReleases = new ArrayList<SDIShopRelease>();
    private SDIShopReleaseListAdapter<SDIShopRelease>   mPrimaryAdapter;

    private AbsListView                mSecondaryListView;
    private List<SDIShopRelease>       mSecondaryReleases = new ArrayList<SDIShopRelease>();
    private SDIShopReleaseListAdapter<SDIShopRelease>   mSecondaryAdapter;

    /**
     * Number of grid columns, which is also how many leading releases move into the header grid in
     * GRID_THEN_LIST mode; 0 when there is no grid.
     */
    private int                        mSecondaryListViewColumnCount;
    /**
     * Set at the end of onActivityCreated; until then updateView does nothing.
     */
    private boolean                    mViewsInitialised;

    private String                     mPageView;
    @Inject
    SDIApplicationModel             mModel;

    /**
     * Sdi id of the release being bought, pushed to each adapter; it starts at 0 and is set to -1
     * once a shop purchase result has been handled.
     */
    private long                       mCurrentPurchaseSdiId;
    private String                     mAnalyticsTitle;
    private int                        mTitleId;
    /**
     * Groups of section keys; almost every use flattens them into one list of keys.
     */
    private List<List<String>> mEditorialKeys;
    /**
     * Wraps a single key as [[key]] so it takes the grouped-key path.
     */
    public static SDIShopEditorialListFragment newInstance(final String editorialKey, final int titleId, final LayoutMode layoutMode, final String pageView, final String analyticsTitle)
    {
        final ArrayList<List<String>> editorialKeys = new ArrayList<List<String>>();
        editorialKeys.add(new ArrayList<String>());
        editorialKeys.get(0).add(editorialKey);

        return newInstance(editorialKeys, titleId, layoutMode, pageView, analyticsTitle);
    }
    public static SDIShopEditorialListFragment newInstance(final List<List<String>> editorialKeys, final int titleId, final LayoutMode layoutMode, final String pageView, final String analyticsTitle)
    {
        final SDIShopEditorialListFragment fragment = new SDIShopEditorialListFragment();
        fragment.setArguments(configureBundle(editorialKeys, titleId, layoutMode, pageView, analyticsTitle));
        return fragment;
    }

    /**
     * Builds the arguments that configure(Bundle) reads; editorialKeys must not be null.
     */
    protected static Bundle configureBundle(final List<List<String>> editorialKeys, final int titleId, final LayoutMode layoutMode, final String pageView, final String analyticsTitle)
    {
        if (editorialKeys == null)
        {
            throw new IllegalArgumentException();
        }

        final Bundle bundle = new Bundle();
        // The cast requires the given list to be Serializable, as ArrayList is, or it throws
        // ClassCastException.
        bundle.putSerializable(EDITORIAL_KEYS, (Serializable) editorialKeys);
        bundle.putInt(TITLE_ID, titleId);
        // The enum is stored by name and rebuilt with LayoutMode.valueOf.
        bundle.putString(LAYOUT_MODE, layoutMode.toString());
        bundle.putString(PAGE_VIEW, pageView);
        bundle.putString(ANALYTICS_TITLE, analyticsTitle);
        return bundle;
    }

    /**
     * Sets the fields directly. If arguments are also present, configure(getArguments()) in
     * onCreateView overwrites these values.
     */
    public void configure(final List<List<String>> editorialKeys, final int titleId, final LayoutMode layoutMode, final String pageView, final String analyticsTitle)
    {
        if (editorialKeys == null) {
            throw new IllegalArgumentException();
        }

        mEditorialKeys = editorialKeys;
        mTitleId       = titleId;
        mLayoutMode    = layoutMode;
        mPageView      = pageView;
        mAnalyticsTitle = analyticsTitle;
    }

    /**
     * Returns false and changes no field when the bundle is null or lacks any required key;
     * PAGE_VIEW is optional and becomes null when missing.
     */
    protected boolean configure(final Bundle bundle)
    {
        if (bundle == null)
        {
            return false;
        }

        if (bundle.containsKey(EDITORIAL_KEYS) == false || bundle.containsKey(ANALYTICS_TITLE) == false || bundle.containsKey(LAYOUT_MODE) == false || bundle.containsKey(TITLE_ID) == false)
        {
            return false;
        }

        final List<List<String>> editorialKeys = (List<List<String>>) bundle.getSerializable(EDITORIAL_KEYS);

        mEditorialKeys           = editorialKeys;
        mTitleId                 = bundle.getInt(TITLE_ID);
        // valueOf throws IllegalArgumentException for a name that is not a LayoutMode constant.
        mLayoutMode              = LayoutMode.valueOf(bundle.getString(LAYOUT_MODE));
        mPageView                = bundle.getString(PAGE_VIEW);
        mAnalyticsTitle          = bundle.getString(ANALYTICS_TITLE);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reloads the arguments before the layout choice, since mLayoutMode decides which layout
        // is inflated.
        configure(getArguments());
        // GRID_ONLY uses the grid layout; LIST_ONLY and GRID_THEN_LIST share the list layout.
        final int layoutId = mLayoutMode == LayoutMode.GRID_ONLY ? R.layout.shop_release_grid_fragment
                                                                                : R.layout.shop_release_list_fragment;

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        final GridView gridView = (GridView) getView().findViewById(R.id.gridview);
        // Column count for a grid in the fragment's own layout, or 0 without one; in
        // GRID_THEN_LIST it is recomputed from the header grid.
        mSecondaryListViewColumnCount = gridView != null ? initialiseListViewColumnCount(gridView) : 0;
        final SDIShopReleaseListAdapter.LayoutMode layoutMode = mLayoutMode == LayoutMode.GRID_ONLY ? SDIShopReleaseListAdapter.LayoutMode.GRID : SDIShopReleaseListAdapter.LayoutMode.LIST;

        mPrimaryListView = mLayoutMode == LayoutMode.GRID_ONLY ? gridView : listView;

        final int displaySize = JSADimensionUtil.getDefaultDisplayWidth(getActivity().getApplicationContext());
        // Image size is the display width split over the columns: 1080 pixels over 3 columns gives
        // 360, and no columns gives 0.
        final int imageSize = mSecondaryListViewColumnCount != 0 ? displaySize / mSecondaryListViewColumnCount : 0;

        mPrimaryAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(), mPrimaryReleases, this, layoutMode, imageSize);
        // Passes on any purchase id that was set before the views existed.
        mPrimaryAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);

        if (mLayoutMode != LayoutMode.GRID_ONLY)
        {
            mPrimaryAdapter.setFadeOnceOnly(true);
        }
        // The adapter doubles as the recycler listener, and item clicks go to onItemClick.
        mPrimaryListView.setRecyclerListener(mPrimaryAdapter);
        mPrimaryListView.setOnItemClickListener(this);


        // when the grid then list layout is being used, set-up the gridview inside the listview.
        if (mLayoutMode == LayoutMode.GRID_THEN_LIST)
        {
            // Runs before the primary adapter is attached, as older ListView versions reject
            // addHeaderView after setAdapter.
            initialiseSecondaryListView(layoutMode);
        }

        JSAListUtil.setAdapter(mPrimaryListView, mPrimaryAdapter);

        mLoadingLayout = getView().findViewById(R.id.loading_layout);
        // The empty view is the error layout. It is read back from the list and hidden until
        // updateView decides to show it.
        mPrimaryListView.setEmptyView(getView().findViewById(R.id.empty_release_list));
        mErrorLayout   = mPrimaryListView.getEmptyView();
        mErrorLayout.setVisibility(View.GONE);

        // Reads mErrorLayout, so it must follow the assignments above.
        initialiseErrorLayout();

        mViewsInitialised = true;
    }

    /**
     * Called only for GRID_THEN_LIST, where the primary view is a ListView; the cast below would
     * fail for a grid.
     */
    protected void initialiseSecondaryListView(final SDIShopReleaseListAdapter.LayoutMode layoutMode)
    {
        final View headerView = inflatePrimaryListViewHeader(mPrimaryListView);
        mSecondaryListView = (AbsListView) headerView.findViewById(R.id.gridview);
        final ListView primaryListView = (ListView) mPrimaryListView;
        // Added as a non-selectable header, so the outer list does not treat the grid as a
        // clickable row.
        primaryListView.addHeaderView(headerView, null, false);

        // Replaces the count taken from the fragment's layout, so the header grid's columns decide
        // the split in updateListAdapters.
        mSecondaryListViewColumnCount = initialiseListViewColumnCount(mSecondaryListView);

        final int displaySize = JSADimensionUtil.getDefaultDisplayWidth(getActivity().getApplicationContext());
        final int imageSize = mSecondaryListViewColumnCount != 0 ? displaySize / mSecondaryListViewColumnCount : 0;

        mSecondaryAdapter = new SDIShopReleaseListAdapter<SDIShopRelease>(getActivity(), mSecondaryReleases, this, SDIShopReleaseListAdapter.LayoutMode.GRID, imageSize);
        JSAListUtil.setAdapter(mSecondaryListView, mSecondaryAdapter);
        // Not focusable, so the inner grid does not take focus from the enclosing list.
        mSecondaryListView.setFocusable(false);
        mSecondaryListView.setFocusableInTouchMode(false);
        mSecondaryListView.setRecyclerListener(mSecondaryAdapter);
        mSecondaryListView.setOnItemClickListener(this);
        mSecondaryAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);
    }

    protected View inflatePrimaryListViewHeader(final ViewGroup parent)
    {
        return getActivity().getLayoutInflater().inflate(R.layout.shop_release_list_header, parent, false);
    }

    /**
     * Columns are the screen width divided by the minimum row width, truncated: 1080 pixels with a
     * 300-pixel minimum gives 3. Only a GridView gets the count applied, but the count is returned
     * either way.
     */
    protected int initialiseListViewColumnCount(final AbsListView listView)
    {
        if (listView == null) { return 0; }

        // determine the number of columns that should appear in the grid view section
        final int minRowWidthInPixels = (int) getResources().getDimension(R.dimen.shop_home_grid_row_min_width);
        final int screenWidthInPixels = JSADimensionUtil.getDefaultDisplayWidth(getActivity().getApplicationContext());
        final int numberOfCells       = screenWidthInPixels / minRowWidthInPixels;

        if (listView instanceof GridView)
        {
            ((GridView)listView).setNumColumns(numberOfCells);
        }

        return numberOfCells;
    }

    /**
     * If the database holds releases, the list shows and loading and error hide. With none, the
     * error view shows only when every key has been requested and none is still requesting;
     * otherwise loading shows. Example: two keys, both requested, one still requesting and no
     * releases gives loading.
     */
    private void updateView()
    {
        // Skipped before the views exist or when detached, since it touches both the views and the
        // model.
        if (isAdded() == false || mViewsInitialised == false || mEditorialKeys == null) { return; }

        final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
        // Flattens the key groups into one array and asks for releases across all sections; any
        // release means there is content to show.
        final boolean havePopulatedDatabase = shopHomeModel.getSectionReleases(JSAArrayUtil.toArray(JSAArrayUtil.flatten(mEditorialKeys, String.class), String.class)).size() != 0;

        // Starts true so the AND across keys stays true only if every key has been requested; an
        // empty key list leaves it true.
        boolean allHaveBeenRequestedButResultsEmpty = true;
        // Starts false and ORs in each key that is still being requested.
        boolean anyHaveBeenRequestedAndAreLoadingFromNetworkAndResultsEmpty = false;
        {
            for (final String editorialKey : JSAArrayUtil.flatten(mEditorialKeys, String.class))
            {
                allHaveBeenRequestedButResultsEmpty = allHaveBeenRequestedButResultsEmpty && shopHomeModel.hasRequestedSectionReleases(editorialKey);
            }

            for (final String editorialKey : JSAArrayUtil.flatten(mEditorialKeys, String.class))
            {
                anyHaveBeenRequestedAndAreLoadingFromNetworkAndResultsEmpty = anyHaveBeenRequestedAndAreLoadingFromNetworkAndResultsEmpty || shopHomeModel.isRequestingSectionReleases(editorialKey);
            }
        }

        mPrimaryListView.setVisibility(havePopulatedDatabase                   ? View.VISIBLE : View.GONE);
        mLoadingLayout.setVisibility(havePopulatedDatabase || (anyHaveBeenRequestedAndAreLoadingFromNetworkAndResultsEmpty == false && allHaveBeenRequestedButResultsEmpty) ? View.GONE    : View.VISIBLE);
        mErrorLayout.setVisibility(!havePopulatedDatabase  && anyHaveBeenRequestedAndAreLoadingFromNetworkAndResultsEmpty == false && allHaveBeenRequestedButResultsEmpty          ? View.VISIBLE : View.GONE);
    }

    private void initialiseErrorLayout()
    {
        final TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(R.string.network_error_please_reconnect_and_try_again);

        final Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                startEditorialListNetworkRequest();
            }
        });
    }

    /**
     * Starts one update service per flattened key; with no keys set, nothing starts.
     */
    private void startEditorialListNetworkRequest()
    {
        if (mEditorialKeys == null) { return; }

        for (final String editorialKey : JSAArrayUtil.flatten(mEditorialKeys, String.class))
        {
            // start all the requests.
            SDIApplicationJobLauncher.UpdateEditorialListIntentService.startService(getActivity().getApplicationContext(), editorialKey);
        }
    }

    // ------------------------------------------
    // <editor-fold desc="Lifecycle">
    // ------------------------------------------
    @SuppressWarnings({ "ConstantConditions" })
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Loads from the arguments if the fields were never set, for example when the views were
        // never created.
        if (mEditorialKeys == null)
        {
            configure(getArguments());
        }
        // Writes the same keys as configureBundle, so configure(Bundle) can read the saved state
        // as well.
        if (mEditorialKeys != null && mLayoutMode != null)
        {
            outState.putSerializable(EDITORIAL_KEYS, (Serializable) mEditorialKeys);
            outState.putInt(TITLE_ID, mTitleId);
            outState.putString(LAYOUT_MODE, mLayoutMode.toString());
            outState.putString(PAGE_VIEW, mPageView);
            outState.putString(ANALYTICS_TITLE, mAnalyticsTitle);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with registration in onResume, so no model events reach the views while paused.
        mModel.unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered before the requests start so change events they raise reach onEvent; the
        // adapters and views are then refreshed from what the model already holds.
        mModel.registerListener(this);

        startEditorialListNetworkRequest();
        updateListAdapters();
        updateView();
    }

    // </editor-fold>

    // ------------------------------------------
    // <editor-fold desc="Logic">
    // ------------------------------------------
    public void logPageView()
    {
        // Without a page view name nothing is tracked.
        if (mPageView == null) { return; }
        SDIApplication.getAnalyticsTracker().trackPageView(mPageView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // the user could have just purchased a release.
        if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this))
        {
            // A handled shop result clears the marked purchase row by setting -1.
            setCurrentPurchaseSdiId(-1L);
        }
    }

    /**
     * Splits all releases for the keys between the adapters. In GRID_THEN_LIST with 3 columns and
     * 10 releases, the grid gets releases 0 to 2 and the list 3 to 9; with 2 releases the grid
     * gets both and the list is empty. Other modes put everything in the primary list.
     */
    private void updateListAdapters()
    {
        if (mEditorialKeys == null || mLayoutMode == null) { return; }

        List<SDIShopRelease> primaryCollection = null;
        List<SDIShopRelease> secondaryCollection = null;

        final List<SDIShopRelease> allCollection = (List<SDIShopRelease>) mModel.getShopHomeModel().getSectionReleases(JSAArrayUtil.toArray(JSAArrayUtil.flatten(mEditorialKeys, String.class), String.class));

        // Checked after the model read but before any adapter is touched.
        if (isAdded() == false) { return; }

        // subList returns views of the model's list; they are copied into the backing lists below.
        primaryCollection = mLayoutMode != LayoutMode.GRID_THEN_LIST ? allCollection : allCollection.size() > mSecondaryListViewColumnCount ? allCollection.subList(mSecondaryListViewColumnCount, allCollection.size()) : null;
        secondaryCollection = mLayoutMode == LayoutMode.GRID_THEN_LIST ? allCollection.subList(0, Math.min(mSecondaryListViewColumnCount, allCollection.size())) : null;

        mPrimaryReleases.clear();
        if (primaryCollection != null)
        {
            mPrimaryReleases.addAll(primaryCollection);
        }
        mPrimaryAdapter.notifyDataSetChanged();

        // Only GRID_THEN_LIST creates a secondary adapter.
        if (mSecondaryAdapter == null) { return; }

        mSecondaryReleases.clear();
        if (secondaryCollection != null)
        {
            mSecondaryReleases.addAll(secondaryCollection);
        }
        mSecondaryAdapter.notifyDataSetChanged();
    }
    // </editor-fold>

    // ------------------------------------------
    // <editor-fold desc="Events">
    // ------------------------------------------
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Item clicks from either view share the row-click path.
        onRowClick((SDIShopRelease) parent.getItemAtPosition(position), view);
    }

    @Override
    public void onRowClick(final SDIShopRelease release, final View view)
    {
        logItemClickEvent(release);
        SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
    }

    @Override
    public void onBuyClick(final SDIShopRelease release)
    {
        SDIShopReleaseUtil.onBuyItemClick(this, release, mAnalyticsTitle);

        // the client must set this value before proceeding further.
        // the value must be reset after the purchase completes.
        // the row must be uniquely identifiable.
        setCurrentPurchaseSdiId(release.getSdiId());

        // now update the list adapters.
        mPrimaryAdapter.notifyDataSetChanged();

        if (mSecondaryAdapter != null)
        {
            mSecondaryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle(final Context context)
    {
        // A title id of 0 is taken as not yet configured, so the arguments are read lazily; if it
        // is still 0 the title is empty.
        if (mTitleId == 0)
        {
            configure(getArguments());
        }

        return mTitleId != 0 ? context.getString(mTitleId) : "";
    }

    public List<List<String>> getEditorialKeys()
    {
        // Reads the arguments lazily so the keys are available even before onCreateView.
        if (mEditorialKeys == null)
        {
            configure(getArguments());
        }

        return mEditorialKeys == null ? null : mEditorialKeys;
    }

    public boolean containsEditorialKey(final String editorialKey)
    {
        final List<List<String>> editorialKeys = getEditorialKeys();
        if (editorialKeys == null) { return false; }
        // Matches against the flattened keys, so a key in any group counts.
        return JSAArrayUtil.flatten(editorialKeys, String.class).contains(editorialKey);
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event)
    {
        // A change in request state only alters visibility, so only the views are refreshed.
        if (event.equals("requesting_section_releases_changed"))
        {
            updateView();
        }

        if (event.equals("section_releases_changed"))
        {
            if (mEditorialKeys == null)
            {
                return;
            }

            // see if it applies to us.
            if (JSAArrayUtil.flatten(mEditorialKeys, String.class).contains(event.getValue()) == false) {  return; }

            updateListAdapters();
            updateView();
        }
    }

    @Override
    public void onPageScrolled(final int index, final float positionOffset, final int positionOffsetPixels)
    {
        // nothing to do.
    }

    @Override
    public void onPageSelected(final int index)
    {
        // Selecting this page in a ViewPager logs its page view.
        logPageView();
    }

    @Override
    public void onPageScrollStateChanged(final int status)
    {
        // nothing to do.
    }

    /**
     * Stores the id, hands it to each adapter and redraws them so the marked row updates.
     */
    private void setCurrentPurchaseSdiId(final long currentPurchaseSdiId)
    {
        mCurrentPurchaseSdiId = currentPurchaseSdiId;
        mPrimaryAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);
        mPrimaryAdapter.notifyDataSetChanged();

        if (mSecondaryAdapter != null)
        {
            mSecondaryAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);
        }

        if (mSecondaryAdapter != null)
        {
            mSecondaryAdapter.notifyDataSetChanged();
        }
    }

    private void logItemClickEvent(final SDIShopRelease item)
    {
        // nothing to do.
    }

    /**
     * GRID_THEN_LIST puts the first row's worth of releases in a grid header above a list of the
     * rest.
     */
    public static enum LayoutMode
    {
        LIST_ONLY,
        GRID_ONLY,
        GRID_THEN_LIST,
    }

    // </editor-fold>

    // ------------------------------------------
    // <editor-fold desc="Interfaces">
    // ------------------------------------------
    /**
     * Provides a callback which can be used to configure a fragment outside of standard lifecycle methods.
     */
    public static interface FragmentConfigurator
    {
        void configureFragment(final SDIShopEditorialListFragment fragment);
    }
    // </editor-fold>
}
