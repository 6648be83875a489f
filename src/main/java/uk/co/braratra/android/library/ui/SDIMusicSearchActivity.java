/*
 * Runs one search query against artist, release and track result lists. These lists are either
 * pages of a ViewPager, when the layout has one, or fixed fragments found by id. A query arrives
 * as an ACTION_SEARCH intent, at creation or later through onNewIntent. handleSearchQuery then
 * updates the header or title, stores the query and calls performSearch on each list fragment it
 * can find. The fragments call back to ask for delete confirmations or add-to dialogs. A confirmed
 * delete returns through onDialogEvent, matched by request code, and starts an
 * SDIDeleteTracksAsyncTask. While the pager is in use, leaving a page after a drag ends any action
 * mode on the page that was left.
 */
package uk.co.braratra.android.library.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.JSAViewPager;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIActionModeFragment;
import uk.co.braratra.android.library.ui.core.SDIActionModeListFragment;
import uk.co.braratra.android.library.ui.core.SDIActivity;
import uk.co.braratra.android.library.ui.core.SDIFragmentActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicSearchArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicSearchReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicSearchTrackListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDISearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * This class represents the global search paradigm in the application. This activity also handles search queries that are fired from withing
 * the application as well as from external broadcasts.
 */
public class SDIMusicSearchActivity extends SDIFragmentActivity implements JSADialog.DialogFragmentEventListener, SDIMusicSearchArtistListFragment.FragmentListener,
        SDIMusicSearchReleaseListFragment.FragmentListener, SDIMusicSearchTrackListFragment.FragmentListener, SDISearchActivity {

    /**
     * Null when the layout has no pager; that null selects the single-screen branches throughout
     * this class.
     */
    private ViewPager viewPager;
    /**
     * Only looked up in setupPager, so it stays null in the layout without a pager and the header
     * update is skipped.
     */
    private TextView headerTextView;

    /**
     * A data holder for the TitlePageIndicator.
     */
    private SDISimpleFragmentPagerAdapter pagerAdapter;

    /**
     * The query string that was used to obtain the listed search results.
     */
    private String query = "";

    /**
     * A reference to the previous position.
     * <p/>
     * used to call {@link SDIActionModeFragment#finishActionMode()}
     */
    private int previousPosition = -1;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SDIApplication.isLoggingEnabled()) {
            JSALogUtil.logCurrentMethod();
        }

        setContentView(R.layout.music_search_lists_layout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The landscape lock applies only to tablets that also report Honeycomb or later.
        final boolean isTablet = JSADeviceUtil.isTablet(getActivityContext()) && JSADeviceUtil.hasHoneycomb();
        if(isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }


        // Both checks read the same field: the pager layout gets its pages set up, and the layout
        // without a pager gets a page view tracked instead.
        if (viewPager != null) {
            setupPager(savedInstanceState);
        }

        if (viewPager == null) {
            SDIApplication.getAnalyticsTracker().trackPageView("Your music search results");
        }

        Intent startIntent = getIntent();

        // search here (very first incoming Intent)
        if (startIntent != null && startIntent.getAction() != null && startIntent.getAction().equals(Intent.ACTION_SEARCH)) {
            // The query is stored even if empty, but a search only runs for a non-empty query;
            // onNewIntent reads the query from the intent again.
            query = startIntent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query)) {
                onNewIntent(startIntent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent localIntent) {
        // The partner code extra may be absent, and it is passed on as read, including null.
        final String partnerCode = localIntent.getStringExtra("uk.co.braratra.android.intent.extra.PARTNER_CODE");
        SDIShopHelper.updatePartnerCode(SDIApplication.getApplicationModel().getShopConfig(), partnerCode);

        // Overwrites the stored query with the intent's value before the search runs.
        query = localIntent.getStringExtra(SearchManager.QUERY);
        handleSearchQuery(query);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after the superclass resume, on every return to the foreground.
        SDIHelper.onActivityResumed(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getSupportMenuInflater();
        // Two menu resources are inflated into the same menu, search first and then view on
        // device.
        menuInflater.inflate(R.menu.menu_application_wide_search, menu);
        menuInflater.inflate(R.menu.menu_application_wide_view_on_device, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @return The current search query.
     */
    @Override
    public String getQuery() {
        return query;
    }

    /**
     * Sets up the TitlePageIndicator and the Fragments contained in the ViewPager it controls.
     *
     * @param savedInstanceState {@link com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)}
     */
    private void setupPager(final Bundle savedInstanceState) {
        headerTextView = (TextView) findViewById(R.id.fragment_header_textview);
        final TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

        // Build a list of fragments we wish to display, setup the pager's data holder and set it on
        // the pager.
        final List<String> fragmentList = new ArrayList<String>();
        // The list order fixes the page indices: 0 artist, 1 release, 2 track. The update methods
        // and onPageSelected rely on these indices.
        fragmentList.add(SDIMusicSearchArtistListFragment.class.getName());
        fragmentList.add(SDIMusicSearchReleaseListFragment.class.getName());
        fragmentList.add(SDIMusicSearchTrackListFragment.class.getName());

        pagerAdapter = new SDISimpleFragmentPagerAdapter(getApplicationContext(), getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        titlePageIndicator.setViewPager(viewPager);
        // Set after the indicator is attached to the pager, and built from this activity, the
        // adapter and the indicator.
        viewPager.setOnPageChangeListener(new JSAViewPager.OnPageChangeListenerProxy(this, pagerAdapter, titlePageIndicator));

        // default search page
        int defaultFragmentIndex = 1;

        if (savedInstanceState != null) {
            defaultFragmentIndex = savedInstanceState.getInt("index", defaultFragmentIndex);
        }

        // setCurrentItem only fires a page change when the item differs. When the pager is already
        // on the default page, that fragment's onPageSelected is called directly so it still sees
        // its selection. For example, a new pager on page 0 with default 1 goes through
        // setCurrentItem(1). The fragment must implement OnPageChangeListener for the cast.
        if (viewPager.getCurrentItem() != defaultFragmentIndex) {
            viewPager.setCurrentItem(defaultFragmentIndex);
        } else {
            final Fragment fragment = pagerAdapter.getFragment(defaultFragmentIndex);
            ((ViewPager.OnPageChangeListener) fragment).onPageSelected(defaultFragmentIndex);
        }

    }

    /**
     * Handles a new incoming search query and updates all ListFragments accordingly.
     *
     * @param query The query text to search for.
     */
    @Override
    public void handleSearchQuery(String query) {
        // The header exists only in the pager layout; it shows the localized "search" string, a
        // colon and the query.
        if (headerTextView != null) {
            headerTextView.setText(getString(R.string.search) + ": " + query);
        }

        hideKeyboard();
        closeSearchView();
        logQuery(getApplicationContext(), query);
        // Stored before the refresh because the update methods read this field rather than the
        // parameter.
        this.query = query;
        SDIAnalyticsUtil.logSearchQuery(query);

        if (viewPager == null) {
            // Without a pager there is no header, so the action bar title shows the query instead.
            getSupportActionBar().setTitle(this.query);
        }

        refreshSearchFragments();
    }

    /**
     * Refreshes all fragments using the recently obtained search query
     */
    private void refreshSearchFragments() {
        // Each update finds its fragment on its own, so a missing fragment only skips that one
        // list.
        updateTrackFragment();
        updateReleaseFragment();
        updateArtistFragment();
        SDIAnalyticsUtil.logSearchRefresh(query);
    }

    /**
     * Updates the track fragment with the last search performed.
     */
    private void updateTrackFragment() {
        SDISearchFragment fragment = null;

        // Page 2 of the pager is tried first, and then the fragment with the track id from the
        // layout without a pager.
        if (pagerAdapter != null)
            fragment = (SDISearchFragment) pagerAdapter.getFragment(2);

        if (fragment == null)
            fragment = (SDISearchFragment) getSupportFragmentManager().findFragmentById(R.id.track_fragment);

        // No search runs when neither lookup finds a fragment.
        if (fragment != null) {
            fragment.performSearch(query);
        }
    }

    /**
     * Updates the release fragment with the last search performed.
     */
    private void updateReleaseFragment() {
        SDISearchFragment fragment = null;

        if (pagerAdapter != null)
            fragment = (SDISearchFragment) pagerAdapter.getFragment(1);

        if (fragment == null)
            fragment = (SDISearchFragment) getSupportFragmentManager().findFragmentById(R.id.release_fragment);

        if (fragment != null) {
            fragment.performSearch(query);
        }
    }

    /**
     * Updates the artist fragment with the last search performed.
     */
    private void updateArtistFragment() {
        SDISearchFragment fragment = null;

        if (pagerAdapter != null)
            fragment = (SDISearchFragment) pagerAdapter.getFragment(0);

        if (fragment == null)
            fragment = (SDISearchFragment) getSupportFragmentManager().findFragmentById(R.id.artist_fragment);

        if (fragment != null) {
            fragment.performSearch(query);
        }
    }

    /**
     * Hook for logging a search query; currently does nothing.
     *
     * @param applicationContext The application {@link Context}.
     * @param query              The query that was searched for.
     */
    private void logQuery(Context applicationContext, String query) {
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchTrackListFragment} are fired
     */
    @Override
    public void onDeleteTracks(final long[] trackIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(this, R.string.delete, R.string.cancel);
        // Request code 1 and the track ids in the extras come back to onDialogEvent when the user
        // answers. The plural message is chosen by the number of ids.
        JSATextDialog.DialogFragment.newInstance(getString(R.string.remove_from_phone),
                getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_track, trackIds.length),
                configurator)
                .setRequestCode(1)
                .setExtras(new SDIDeleteTracksAsyncTask.DeleteTrackDetails(trackIds))
                .show(this);
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchReleaseListFragment} are fired
     */
    @Override
    public void onDeleteReleases(final long[] releaseIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(this, R.string.delete, R.string.cancel);
        // Request code 2 marks a release delete; onDialogEvent casts the extras to
        // DeleteReleaseDetails for this code.
        JSATextDialog.DialogFragment.newInstance(getString(R.string.remove_from_phone),
                getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_album, releaseIds.length),
                configurator)
                .setRequestCode(2)
                .setExtras(new SDIDeleteTracksAsyncTask.DeleteReleaseDetails(releaseIds))
                .show(this);
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchArtistListFragment} are fired
     */
    @Override
    public void onDeleteArtists(final long[] artistIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(this, R.string.delete, R.string.cancel);
        // Request code 3 marks an artist delete; onDialogEvent casts the extras to
        // DeleteArtistDetails for this code.
        JSATextDialog.DialogFragment.newInstance(getString(R.string.remove_from_phone),
                getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_artist, artistIds.length),
                configurator)
                .setRequestCode(3)
                .setExtras(new SDIDeleteTracksAsyncTask.DeleteArtistDetails(artistIds))
                .show(this);
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchTrackListFragment} are fired
     */
    @Override
    public void onAddTracksTo(final long[] trackIds, final boolean isLocked) {
        // The dialog gets the current page fragment's tag (or the track fragment's without a
        // pager) so its result can be sent back to that fragment.
        final Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : getSupportFragmentManager().findFragmentById(R.id.track_fragment);

        // The dialog is only shown when a target fragment was found, because its tag is what the
        // dialog is given.
        if (fragment != null) {
            SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(trackIds, isLocked), fragment.getTag()).show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
        }
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchReleaseListFragment} are fired
     */
    @Override
    public void onAddReleasesTo(final long[] releaseIds, final boolean isLocked) {
        // With a pager this is the fragment on the current page, not necessarily the release page;
        // without one it is the release fragment by id.
        final Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : getSupportFragmentManager().findFragmentById(R.id.release_fragment);

        if (fragment != null) {
            SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(releaseIds, isLocked), fragment.getTag()).show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
        }
    }

    /**
     * Fired when the callback methods in {@link SDIMusicSearchArtistListFragment} are fired
     */
    @Override
    public void onAddArtistsTo(final long[] artistIds, final boolean isLocked) {
        // Same choice of target as the other add-to callbacks, falling back to the artist fragment
        // by id.
        final Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : getSupportFragmentManager().findFragmentById(R.id.artist_fragment);

        if (fragment != null) {
            SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ArtistConfig(artistIds, isLocked), fragment.getTag()).show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
        }
    }

    @Override
    public void onDialogEvent(final int requestCode, final Serializable requestExtras, final JSADialog.DialogEvent event) {
        // Any event type other than "cancel" counts as a confirmation. The request code decides
        // which details type the extras are cast to, so each code must match the extras set when
        // its dialog was built.
        if (requestCode == 1) {
            if (!event.getType().equals("cancel")) {
                final SDIDeleteTracksAsyncTask.DeleteTrackDetails deleteTrackDetails = (SDIDeleteTracksAsyncTask.DeleteTrackDetails) requestExtras;
                final SDIDeleteTracksAsyncTask task = new SDIDeleteTracksAsyncTask(this, deleteTrackDetails);
                // Deletion runs in the async task built from this activity and the ids carried
                // through the dialog.
                task.execute();
            }
        } else if (requestCode == 2) {
            if (!event.getType().equals("cancel")) {
                final SDIDeleteTracksAsyncTask.DeleteReleaseDetails deleteReleaseDetails = (SDIDeleteTracksAsyncTask.DeleteReleaseDetails) requestExtras;
                final SDIDeleteTracksAsyncTask task = new SDIDeleteTracksAsyncTask(this, deleteReleaseDetails);
                task.execute();
            }
        } else if (requestCode == 3) {
            if (!event.getType().equals("cancel")) {
                final SDIDeleteTracksAsyncTask.DeleteArtistDetails deleteArtistDetails = (SDIDeleteTracksAsyncTask.DeleteArtistDetails) requestExtras;
                final SDIDeleteTracksAsyncTask task = new SDIDeleteTracksAsyncTask(this, deleteArtistDetails);
                task.execute();
            }
        }
    }

    @Override
    public SDIActivity.Affinity getAffinity() {
        // Places this screen in the music affinity group.
        return SDIActivity.Affinity.AFFINITY_MUSIC;
    }

    /**
     * @return The current search query.
     */
    @Override
    public String getSearchTitle() {
        return query;
    }

    /**
     * Remembers the current page when the user starts dragging the pager.
     */
    @Override
    public void onPageScrollStateChanged(final int position) {
        super.onPageScrollStateChanged(position);
        // The parameter holds the scroll state, and 1 is ViewPager.SCROLL_STATE_DRAGGING. The page
        // under the finger is recorded before any new page is selected.
        if (position == 1) {
            previousPosition = viewPager.getCurrentItem();
        }
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);

        // finish an ActionMode if one is active
        if (previousPosition != -1 && previousPosition != position) {
            final Fragment fragment = pagerAdapter.getFragment(previousPosition);
            // The list type is checked before the plain fragment type; a fragment of any other
            // type is left alone.
            if(fragment instanceof SDIActionModeListFragment) {
                ((SDIActionModeListFragment) fragment).finishActionMode();
            } else if(fragment instanceof SDIActionModeFragment) {
                ((SDIActionModeFragment) fragment).finishActionMode();
            }
        }
    }
}
