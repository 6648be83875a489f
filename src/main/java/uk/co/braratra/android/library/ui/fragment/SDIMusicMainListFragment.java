/*
 * Base for list screens that show a cursor-backed RecyclerView of music library tracks, leaving
 * the adapter, loader ID, loader, empty-state text and page-view logging to subclasses.
 * onActivityCreated wires the list, fast scroller and swipe-to-refresh, starts a cursor loader and
 * sets up a broadcast handler; onStart and onStop switch that handler and the model listener on
 * and off. Model events and broadcasts funnel into two paths: notifyAdapterDataSetChanged redraws
 * rows from the current cursor, while notifyLoaderContentChanged copies sort and filter settings
 * into the loader and asks it to requery. Every UI update goes through updateView, which does
 * nothing until the fragment is attached and its views are initialised.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;
import uk.co.braratra.android.library.ui.widget.FastScrollerTouchListener;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Base class for any fragments that contain listings based around a recycler view
 */
public abstract class SDIMusicMainListFragment extends SDIActionModeRecyclerCursorBaseFragment implements JSABroadcastReceiver, LoaderManager.LoaderCallbacks<Cursor>, JSAOnEventListener<JSAPropertyChangeEvent>, ViewPager.OnPageChangeListener, SDISimpleFragmentPagerAdapter.FragmentTitle, SDIPlaylistHelper.PlaylistDialogListener, SwipeRefreshLayout.OnRefreshListener {


    /* Defines */
    public interface FragmentListener {

    }


    /* Members */
    private JSABroadcastHandler mBroadcastHandler;
    /**
     * Set true only at the end of onActivityCreated; the update methods check it, so calls made
     * during setup, such as from onCreateLoader, do nothing.
     */
    private boolean mViewsInitialised;
    private LinearLayoutManager mRecyclerViewLayoutManager;
    private JSACustomCursorRecyclerAdapter mAdapter;
    /**
     * The loader returned by initLoader in onActivityCreated; it is null until then, which
     * notifyLoaderContentChanged and isLoaderNotifyRequired treat as nothing to do.
     */
    private MusicMainCursorLoader mLoader;
    /**
     * True from onCreateLoader until onLoadFinished for this fragment's loader ID; while true it
     * keeps the empty layout hidden.
     */
    private boolean mLoaderLoading;

    /* Views (bound by SDIMusicMainListFragment_ViewBinding) */
    protected RecyclerView mRecyclerView;
    protected VerticalRecyclerViewFastScroller mFastScroller;
    protected SDISimpleSectionTitleIndicator mSectionTitleIndicator;
    protected SDISwipeRefreshLayout mSwipeRefreshLayout;
    protected View mEmptyLayout;
    protected TextView mErrorTextView;
    protected Button mRetryButton;

    /* Injected resources */
    @Inject
    protected SDIApplicationModel mModel;
    @Inject
    protected SDIDownloadQueue mDownloadQueue;
    @Inject
    protected SDIDbHelper mDbHelper;
    @Inject
    protected SDIPlayerServiceLauncher mPlayerServiceLauncher;

    /* Listeners */
    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        // Forwards scroll deltas to the fast scroller's own listener so its handle follows the
        // list.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Inform scroller
            mFastScroller.getOnScrollListener().onScrolled(mRecyclerView, dx, dy);
        }

    };


    /**
     * Must be called with the inflated root view before onActivityCreated, since binding fills the
     * view fields that onActivityCreated uses without null checks.
     */
    protected void onCreateView(View view) {

        // Bind
        ButterKnife.bind(this, view);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // First create the adapter
        mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        // The adapter is built and attached before the superclass call, so getAdapter already
        // returns it while the base class sets itself up.
        mAdapter = buildAdapter();
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);

        // Connect scroller
        mFastScroller.setRecyclerView(mRecyclerView);
        mFastScroller.setSectionIndicator(mSectionTitleIndicator);
        mRecyclerView.setOnScrollListener(mFastScroller.getOnScrollListener());
        mFastScroller.setOnTouchListener(new FastScrollerTouchListener(mFastScroller));

        // Load superclass
        super.onActivityCreated(savedInstanceState);

        // Initialise empty view
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mEmptyLayout.setLayoutParams(layoutParams);

        // Initialise locker loader
        mLoader = (MusicMainCursorLoader) getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);

        // Configure broadcast handler
        if (mBroadcastHandler == null) {
            mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
            mBroadcastHandler.addAction("track_cache_state_updated");
            mBroadcastHandler.addAction("release_cache_state_updated");
            mBroadcastHandler.addAction("network_state_changed");
            mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
            mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
        }

        // Swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Re-evaluated on every scroll, so pull-to-refresh is allowed only when SDIUiUtil
                // judges that the list position permits it.
                mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isPullToRefreshPermitted(mRecyclerView, mRecyclerViewLayoutManager, true));
            }
        });
        SDIUiUtil.configureSwipeToRefresh(mSwipeRefreshLayout);

        // Flag views created
        mViewsInitialised = true;
    }


    @Override
    public void onStart() {

        // Superclass
        super.onStart();

        // Pass in broadcast handler
        mBroadcastHandler.startHandling();

        // Register for model updates
        mModel.registerListener(this);

        // Stop logging and check to see if we missed any broadcasts
        if (SDIApplication.getApplication().stopBridgeLogging(mBroadcastHandler).size() == 0 && !isLoaderNotifyRequired()) {
            // Nothing was logged while stopped and the loader matches the model, so only row
            // contents such as playing or download state may be stale, and a rebind is enough.
            notifyAdapterDataSetChanged();
        } else {
            // A logged broadcast or out-of-date loader settings need a full requery; for example,
            // the sort type was changed while this fragment was stopped.
            notifyLoaderContentChanged();
        }

        // Update the view
        updateView();
    }


    @Override
    public void onResume() {

        // Superclass
        super.onResume();

        // Update layout
        mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isPullToRefreshPermitted(mRecyclerView, mRecyclerViewLayoutManager, true));
    }


    /**
     * Mirrors onStart in reverse: the handler stops and is handed to the application's bridge
     * logging, which onStart later stops and inspects for broadcasts received in between.
     */
    @Override
    public void onStop() {

        // Superclass
        super.onStop();

        // Stop broadcast handler
        mBroadcastHandler.stopHandling();

        // Unregister for model updates
        mModel.unregisterListener(this);

        // resume logging
        SDIApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }


    /**
     * Logging is stopped here too, because onStop restarts it and the fragment is going away; the
     * null check covers a fragment destroyed before onActivityCreated created the handler.
     */
    @Override
    public void onDestroy() {

        // Super call
        super.onDestroy();

        // Stop logging for the broadcast handler
        if (mBroadcastHandler != null) {
            SDIApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        }
    }


    /////////////////////////
    // UI ROUTINES
    /////////////////////////
    protected void updateView() {

        // Check
        if (!isAdded()) {
            return;
        }

        // Are views created
        if (!mViewsInitialised) {
            return;
        }

        // Update layout sections
        updateViewLoadingLayout();
        // Each of these re-checks attachment and view setup itself, so the two protected ones can
        // also be called alone by subclasses.
        updateViewEmptyLayout();
        updateRecyclerView();
    }


    private void updateRecyclerView() {

        // Are we attached
        if (!isAdded()) {
            return;
        }

        // Are views created
        if (!mViewsInitialised) {
            return;
        }

        // Only sort type 20 shows the fast scroller section title indicator
        int sortType = mModel.getYourMusicModel().getSortType();
        // Checked on every updateView, so switching away from A-to-Z removes the indicator and
        // switching back restores the one bound from the layout.
        if (sortType == SDIConstants.SHARED_SORT_TYPE_ATOZ) {

            // Show section title indicators
            mFastScroller.setSectionIndicator(mSectionTitleIndicator);

        } else {

            // Hide section title indicators
            mFastScroller.setSectionIndicator(null);

        }
    }


    /**
     * Drives the refresh spinner from the locker sync flag alone, so a local cursor reload does
     * not show it.
     */
    protected void updateViewLoadingLayout() {

        // Are we attached
        if (!isAdded()) {
            return;
        }

        // Are views created
        if (!mViewsInitialised) {
            return;
        }

        // Turn on swipe refresh layout ?
        mSwipeRefreshLayout.setRefreshing(isSyncingLocker());
    }


    protected void updateViewEmptyLayout() {

        // Are we attached
        if (!isAdded()) {
            return;
        }

        // Are views created
        if (!mViewsInitialised) {
            return;
        }

        // Empty layout
        if (mEmptyLayout == null) {
            return;
        }

        // Determine if tracks exist
        boolean tracksExists = (mAdapter != null && mAdapter.getItemCount() != 0);
        // Example: zero adapter items, no locker sync and no pending load gives VISIBLE; the same
        // empty list while the loader is running gives GONE, so the empty state does not flash
        // before the first query returns.
        boolean loading = isSyncingLocker() || mLoaderLoading;

        // Show empty layout
        int emptyLayoutVisibility;
        if (!tracksExists && !loading) {
            emptyLayoutVisibility = View.VISIBLE;
        } else {
            emptyLayoutVisibility = View.GONE;
        }
        mEmptyLayout.setVisibility(emptyLayoutVisibility);
        mErrorTextView.setText(getEmptyText());
        // The error text takes the empty layout's visibility, and the retry button is always
        // hidden in this class.
        mErrorTextView.setVisibility(mEmptyLayout.getVisibility());

        // Retry button
        mRetryButton.setVisibility(View.GONE);

    }


    /**
     * Both the spinner and the empty layout read this locker-model track-sync flag as their
     * loading state.
     */
    protected boolean isSyncingLocker() {
        return mModel.getLockerModel().isSyncingLockerTracks();
    }


    protected JSABroadcastHandler getBroadcastHandler() {
        return mBroadcastHandler;
    }


    protected abstract String getEmptyText();


    /**
     * Picks the message from the two filters: on-device-only with local music gives the local
     * message, on-device-only without local music gives the brand-specific message with app_brand
     * substituted, and anything else, including on-device-only off, gives the generic
     * empty-library message.
     */
    protected String getTextForEmptyLocker(SDIApplicationModel model) {

        // Determine what was being shown
        boolean showOnDeviceOnly = model.getYourMusicModel().isShowOnDeviceOnly();
        boolean showLocalMusic = model.getPreferencesModel().getShowLocalMusic();
        boolean showLocalOnly = showOnDeviceOnly && showLocalMusic;
        boolean show7digitalOnly = showOnDeviceOnly && !showLocalMusic;

        // Formulate text to be displayed
        if (showLocalOnly) {
            return getString(R.string.no_music_stored_on_device);
        } else if (show7digitalOnly) {
            return String.format(getString(R.string.no_7digital_music_stored_on_device), getString(R.string.app_brand));
        } else {
            return getString(R.string.no_tracks_in_your_music_library);
        }

    }


    /////////////////////////////
    // Playlist Dialog Listener
    /////////////////////////////
    @Override
    public void onTracksAddedToPlaylist() {
        // Either playlist outcome ends the multi-select action mode, since the selected tracks
        // have been handled.
        finishActionMode();
    }


    @Override
    public void onPlaylistCreated() {
        finishActionMode();
    }


    /////////////////////////
    // LOADER
    /////////////////////////
    protected MusicMainCursorLoader getLoader() {
        return mLoader;
    }


    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        // Validate loader ID
        int loaderOfId = getLoaderId();
        // Returns null for any other ID, so this fragment only builds the loader it asked for in
        // onActivityCreated.
        if (loaderId != loaderOfId) {
            return null;
        }

        // Ensure up to date
        int sortType = mModel.getYourMusicModel().getSortType();
        // Current model settings are read here and passed on, so the loader the subclass builds
        // can start in step with the model, which isLoaderNotifyRequired later compares against.
        boolean showLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();
        boolean showOnDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();

        // We are loading
        mLoaderLoading = true;

        // Update
        updateView();

        // Create custom loader
        return onCreateLoader(mDbHelper.getReadableDatabase(), sortType, showLocalMusic, showOnDeviceOnly);
    }


    protected abstract int getLoaderId();


    /**
     * Subclasses build the actual query against the injected helper's readable database.
     */
    protected abstract MusicMainCursorLoader onCreateLoader(SQLiteDatabase dbInstance, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly);


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Validate loader ID
        int loaderOfId = getLoaderId();
        // Results from loaders with other IDs are ignored and leave mLoaderLoading unchanged.
        if (loader.getId() != loaderOfId) {
            return;
        }

        // Loading has finished
        mLoaderLoading = false;

        // Update (subclasses hand the cursor to the adapter)
        updateView();
    }


    ///////////////////////////////////
    // BROADCAST HANDLER
    ///////////////////////////////////
    @Override
    public void onReceiveBroadcast(String action, Intent intent) {

        // SYNC_FINISHED
        if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {

            // Notify loader data set has changed
            notifyLoaderContentChanged();

            // PAGE_PROCESSED
        } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {

            // Notify loader data set has changed
            notifyLoaderContentChanged();

            // NETWORK_STATE_CHANGE
        } else if (action.equals("network_state_changed")) {

            // Adapter has potential to change
            notifyAdapterDataSetChanged();

            // TRACK_CACHE_STATE_UPDATED
        } else if (action.equals("track_cache_state_updated")) {

            // Notify loader data set has changed
            notifyLoaderContentChanged();
        }
    }


    //////////////////////////
    // MODEL LISTENER
    //////////////////////////
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Currently playing track
        if (event.equals("current_track_item")) {
            // Playback, download-queue and storage events affect only how rows look, so the
            // adapter rebinds; the sort and filter events below change which rows exist and need a
            // requery.
            notifyAdapterDataSetChanged();

            // Download queue
        } else if (event.equals("download_queue_tracks")) {
            notifyAdapterDataSetChanged();

            // Sort type
        } else if (event.equals("sort_type")) {
            notifyLoaderContentChanged();

            // Show on device
        } else if (event.equals("show_on_device_only")) {
            notifyLoaderContentChanged();

            // Show local music
        } else if (event.equals("show_local_music")) {
            notifyLoaderContentChanged();

            // Storage details
        } else if (event.equals("storage_folder_state")) {
            notifyAdapterDataSetChanged();

        } else if (event.equals("updating")) {
            // An updating event only reruns updateView, touching neither the adapter nor the
            // loader.
            updateView();

        }
    }


    /////////////////////////////
    // ADAPTER
    /////////////////////////////
    protected void notifyAdapterDataSetChanged() {
        // The adapter is null before onActivityCreated builds it, so early events are dropped.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected JSACustomCursorRecyclerAdapter getAdapter() {
        // Return adapter
        return mAdapter;
    }


    protected RecyclerView getRecyclerView() {
        return mRecyclerView;
    }


    protected abstract JSACustomCursorRecyclerAdapter buildAdapter();


    /////////////////////////////
    // LOADER
    /////////////////////////////
    protected boolean isLoaderNotifyRequired() {

        // Validate
        if (mLoader == null) {
            // Without a loader there is nothing to resync, so onStart falls back to a rebind when
            // no broadcast was logged.
            return false;
        }

        // Retrieve data set conditions
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
        int sortType = yourMusicModel.getSortType();
        boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();
        // Example: a loader built with A-to-Z sort while the model now holds another sort type
        // gives true; so does a missing adapter or an adapter with no cursor yet, even when all
        // settings match.
        JSACustomCursorRecyclerAdapter adapter = getAdapter();

        // Check conditions
        return (mLoader.getSortType() != sortType
                || mLoader.isShowLocalMusic() != showLocalMusic
                || mLoader.isShowOnDeviceOnly() != showOnDeviceOnly
                || adapter == null
                || adapter.getCursor() == null);
    }


    /**
     * Each model or broadcast path that changes which rows match ends here; mLoaderLoading is not
     * set on this path, since onContentChanged does not go through onCreateLoader, so the empty
     * layout stays hidden only if a locker sync is running.
     */
    protected void notifyLoaderContentChanged() {

        // Cursor loader
        if (mLoader == null) {
            return;
        }

        // Retrieve data set conditions
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
        int sortType = yourMusicModel.getSortType();
        boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

        // Apply settings
        mLoader.setSortType(sortType);
        mLoader.setShowLocalMusic(showLocalMusic);
        mLoader.setShowOnDeviceOnly(showOnDeviceOnly);

        // Notify
        mLoader.onContentChanged();

        // Update views
        updateView();

    }


    /////////////////////////////
    // PAGE CHANGE LISTENER
    /////////////////////////////
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }


    @Override
    public void onPageScrollStateChanged(int i) {

    }


    @Override
    public void onPageSelected(int i) {
        // Selecting this page in a ViewPager logs a view through the subclass; scroll callbacks
        // are ignored.
        logPageView();
    }


    protected abstract void logPageView();


    /**
     * Cursor loader that remembers the sort type and the two filter flags it was built for, so the
     * fragment can compare them with the model and push new values before a requery.
     */
    public abstract static class MusicMainCursorLoader extends JSASQLiteDatabaseCursorLoader.CloneableCursorLoader {

        private boolean mShowOnDeviceOnly;
        private boolean mShowLocalMusic;
        private int mSortType;


        /**
         * The flags are stored without calling updateSelection; only the setters rebuild the
         * selection and its arguments.
         */
        protected MusicMainCursorLoader(Context context, SQLiteDatabase db, String sortOrder, String[] projection, int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
            super(context, sortOrder, projection, db);

            // Store values
            mShowOnDeviceOnly = showOnDeviceOnly;
            mShowLocalMusic = showLocalMusic;
            mSortType = sortType;
        }


        protected int getSortType() {
            return mSortType;
        }


        /**
         * Returns early when the value is the same, so repeated notifyLoaderContentChanged calls
         * do not rebuild the selection.
         */
        protected void setSortType(int sortType) {

            // Check
            if (sortType == mSortType) {
                return;
            }

            // Store new sort type
            mSortType = sortType;

            // Our selection has changed
            updateSelection();
        }


        protected boolean isShowLocalMusic() {
            return mShowLocalMusic;
        }


        protected void setShowLocalMusic(boolean showLocalMusic) {

            // Check
            if (showLocalMusic == mShowLocalMusic) {
                return;
            }

            // Store show local
            mShowLocalMusic = showLocalMusic;

            // Our selection has changed
            updateSelection();
        }


        protected boolean isShowOnDeviceOnly() {
            return mShowOnDeviceOnly;
        }


        protected void setShowOnDeviceOnly(boolean showOnDeviceOnly) {

            // Check
            if (showOnDeviceOnly == mShowOnDeviceOnly) {
                return;
            }

            // Store show on device-only
            mShowOnDeviceOnly = showOnDeviceOnly;

            // Our selection has changed
            updateSelection();
        }


        /**
         * Runs after the new field value is stored, so buildSelection and buildSelectionArgs can
         * read it; on the notifyLoaderContentChanged path both are set before onContentChanged
         * starts the requery.
         */
        private void updateSelection() {

            // Build new selection and arguments
            String selection = buildSelection();
            String[] selectionArgs = buildSelectionArgs();

            // Update loader
            setSelection(selection);
            setSelectionArgs(selectionArgs);
        }


        protected abstract String buildSelection();


        protected abstract String[] buildSelectionArgs();
    }


}
