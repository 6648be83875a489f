/*
 * Runs a text search over the app's SQLite database through a support-library loader and shows the
 * rows in a cursor adapter that a subclass creates, together with a subclass loader that turns the
 * text and two filter flags into a selection. onActivityCreated builds the adapter, the loading
 * and empty views, the broadcast handler and the loader, then runs any search text the hosting
 * SDISearchActivity already holds and finally sets ready. onStart registers for model events and
 * broadcasts and re-runs the query if the text or flags moved while stopped; onStop unregisters. A
 * four-value load state, set by the loader callbacks, decides which layout is visible.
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
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.ui.core.SDIActionModeListFragment;
import uk.co.braratra.android.library.ui.helper.SDISearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public abstract class SDIMusicSearchListFragment extends SDIActionModeListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, JSABroadcastReceiver, JSAOnEventListener, SDIPlaylistHelper.PlaylistDialogListener, SDISearchFragment, SDISimpleFragmentPagerAdapter.FragmentTitle {

    /**
     * Fragment status
     */
    protected enum FragmentState {
        /**
         * Set before the first load and again by onLoaderReset; like LOADING, it shows the loading
         * layout.
         */
        UNINITIALISED,

        LOADING,

        LOADED,

        /**
         * Set when the loader delivers a null cursor; the adapter then keeps whatever cursor it
         * had before.
         */
        ERROR
    }

    // loading
    private FragmentState state = FragmentState.UNINITIALISED;

    // adapter
    private CursorAdapter adapter;
    /**
     * The cursor exactly as the loader delivered it, kept apart from the wrapped cursor the
     * adapter receives and exposed to subclasses through getCursorProxy.
     */
    private JSACursorProxy.CloneableCursorProxy cursorProxy;

    // loader
    private String searchText;
    /**
     * The same loader the LoaderManager owns; it stays null until onActivityCreated, and
     * restartLoader and hasSearchChanged treat null as nothing to do.
     */
    private SearchCursorLoader loader;

    // complex view
    private JSABroadcastHandler broadcastHandler;
    /**
     * Set last in onActivityCreated; until then the layout fields are null and
     * updateViewVisibility returns at once.
     */
    private boolean ready;
    private View loadingLayout;
    private View emptyLayout;

    @Override
    public void handleEvent(final JSAEvent e) {
        // Every event the model sends is taken to be a property-change event; any other type would
        // throw ClassCastException here.
        this.onEvent((JSAPropertyChangeEvent) e);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.onCursorLoaded(loader, cursor);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        if (SDIApplication.isDebugLoggingEnabled()) JSALogUtil.logMethodCall();

        super.onActivityCreated(savedInstanceState);

        this.adapter = this.createAdapter();
        this.getListView().setAdapter(this.adapter);

        this.loadingLayout = this.getView().findViewById(R.id.loading_layout);
        this.emptyLayout = (LinearLayout) this.getView().findViewById(R.id.empty_layout);
        // Registering the empty layout lets the ListView itself show it while the adapter has no
        // rows, in addition to the visibility set in updateViewVisibility.
        this.getListView().setEmptyView(this.emptyLayout);
        this.getListView().setFastScrollEnabled(true);

        this.broadcastHandler = new JSABroadcastHandler(this.getActivity(), this);
        this.broadcastHandler.addAction("network_state_changed");

        // The id is derived from the subclass, so the artist and release fragments in one activity
        // keep separate loaders; every loader callback checks against this same id.
        int searchLoaderId = JSALoaderUtil.getLoaderId(this.getClass());
        // initLoader calls onCreateLoader only when no loader with this id exists yet; the cast
        // means createCursorLoader must return a SearchCursorLoader.
        this.loader = (SearchCursorLoader) this.getActivity().getSupportLoaderManager().initLoader(searchLoaderId, null, this);

        // The hosting activity must be an SDISearchActivity; text it already holds is searched
        // here, once the loader exists.
        String search = ((SDISearchActivity) this.getActivity()).getSearchText();
        if (search != null) this.performSearch(search);

        this.ready = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.broadcastHandler.register();
        SDIApplication.getModel().addEventListener(this);

        // Preference changes and broadcasts go unseen while stopped, so the loader's stored query
        // is compared with the current text and flags; when nothing moved, the rows are only
        // redrawn.
        if (this.hasSearchChanged()) {
            this.restartLoader();
        }
        else {
            this.notifyDataChanged();
        }

        this.updateViewVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart, so a stopped fragment receives neither model events nor broadcasts.
        this.broadcastHandler.unregister();
        SDIApplication.getModel().removeEventListener(this);
    }

    protected abstract SearchCursorLoader createCursorLoader(Context context, SQLiteDatabase db);
    protected abstract CursorAdapter createAdapter();

    // LoaderManager.LoaderCallbacks

    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int searchLoaderId = JSALoaderUtil.getLoaderId(this.getClass());
        // Returning null tells the LoaderManager that this fragment makes no loader for any other
        // id.
        if (id != searchLoaderId) return null;

        this.state = FragmentState.LOADING;
        // On the first call, made from inside onActivityCreated, ready is still false, so this
        // update does nothing; onStart repeats it.
        this.updateViewVisibility();

        SQLiteDatabase db = SDIApplication.getInstance().getDatabaseHelper().getReadableDatabase();
        SearchCursorLoader searchLoader = this.createCursorLoader(this.getActivity(), db);

        return searchLoader;
    }

    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor unwrappedCursor) {
        int searchLoaderId = JSALoaderUtil.getLoaderId(this.getClass());

        // Cursors from other loaders are ignored. The delivered cursor must be a
        // CloneableCursorProxy, since it is cast before any null check; null passes the cast, sets
        // ERROR and leaves the adapter's previous cursor in place.
        if (cursorLoader.getId() != searchLoaderId) return;

        // cursorProxy
        this.cursorProxy = (JSACursorProxy.CloneableCursorProxy) unwrappedCursor;

        // cursor
        Cursor finalCursor = unwrappedCursor != null ? new JSACursorProxy.BackgroundCursorProxy(unwrappedCursor) : null;

        // adapter

        if (finalCursor != null) this.adapter.changeCursor(finalCursor);

        // state

        this.state = finalCursor != null ? FragmentState.LOADED : FragmentState.ERROR;

        // action bar
        this.invalidateOptionsMenu();

        // view visibility
        this.updateViewVisibility();
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        int searchLoaderId = JSALoaderUtil.getLoaderId(this.getClass());

        if (cursorLoader.getId() != searchLoaderId) return;

        this.state = FragmentState.UNINITIALISED;
        // changeCursor(null) closes the adapter's current cursor and empties the list, while
        // UNINITIALISED brings the loading layout back.
        this.adapter.changeCursor(null);
        this.updateViewVisibility();
    }

    // ui

    private void updateViewVisibility() {
        // Does nothing until the views exist and the fragment is attached. Traced: LOADING hides
        // the empty layout and shows loading; LOADED with no rows shows the empty layout with the
        // no-results text; ERROR shows it with its own text; LOADED with rows hides both.
        if (!this.isAdded() || !this.ready) return;

        // yo i loading?
        boolean showLoading = this.state == FragmentState.UNINITIALISED || this.state == FragmentState.LOADING;

        // yo i error?
        boolean showError = !showLoading && this.state == FragmentState.ERROR;

        // yo i empty?
        boolean showEmpty = !showLoading && this.adapter.isEmpty() && this.state == FragmentState.LOADED;

        this.loadingLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);

        // An error with no empty results passes 0 to showError, which keeps the layout's own text;
        // the empty-results message is used only when showEmpty is set.
        int emptyStringResId = 0;

        if (showEmpty) {
            emptyStringResId = R.string.sorry_your_search_returned_no_results;
        }

        this.emptyLayout.setVisibility((showError || showEmpty) ? View.VISIBLE : View.GONE);
        if (showError || showEmpty) this.showError(emptyStringResId);
    }

    private void showError(int e) {
        // The text view is made visible on every call, and a resource id of 0 leaves its current
        // text in place.
        TextView errorText = (TextView) this.emptyLayout.findViewById(R.id.error_textview);
        errorText.setVisibility(View.VISIBLE);
        if (e != 0) errorText.setText(e);
    }

    // SDISearchFragment

    public void performSearch(final String search) {
        // Stored first, so a search that arrives before onActivityCreated waits there;
        // restartLoader does nothing until the loader exists.
        this.searchText = search;
        this.restartLoader();
    }

    // Internal methods

    protected boolean hasSearchChanged() {
        // Nothing counts as changed before the loader exists. For example, a loader holding "abc"
        // against search text "abd" gives true even when both flags match.
        if (this.loader == null) return false;

        SDIApplicationModel applicationModel = SDIApplication.getModel();
        SDIPreferencesModel preferencesModel = applicationModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = applicationModel.getYourMusicModel();

        boolean showOnDeviceOnly = preferencesModel.isShowOnDeviceOnly();
        boolean showLocalMusic = yourMusicModel.isShowLocalMusic();

        boolean queryChanged = !JSAObjectUtil.areEqual(this.loader.getQuery(), this.searchText);
        boolean onDeviceOnlyChanged = this.loader.isOnDeviceOnly() != showOnDeviceOnly;
        boolean localMusicChanged = this.loader.isLocalMusic() != showLocalMusic;

        return queryChanged || onDeviceOnlyChanged || localMusicChanged;
    }

    protected void restartLoader() {
        // Searches made before onActivityCreated only store the text; the query runs from
        // onActivityCreated. Nothing runs until there is search text.
        if (this.loader == null || this.searchText == null) return;

        SDIApplicationModel applicationModel = SDIApplication.getModel();
        SDIPreferencesModel preferencesModel = applicationModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = applicationModel.getYourMusicModel();

        boolean showOnDeviceOnly = preferencesModel.isShowOnDeviceOnly();
        boolean showLocalMusic = yourMusicModel.isShowLocalMusic();

        // searchText is non-null here, because setQuery rejects null.
        this.loader.setQuery(this.searchText);
        // The query is set before the flags, so every rebuild these setters trigger sees a
        // non-null query; a setter given an unchanged value does not rebuild.
        this.loader.setOnDeviceOnly(showOnDeviceOnly);
        this.loader.setLocalMusic(showLocalMusic);
        this.loader.x();
    }

    protected void notifyDataChanged() {
        // Covers calls that arrive before onActivityCreated has created the adapter.
        if (this.adapter == null) return;

        this.adapter.notifyDataSetChanged();
    }

    protected void invalidateOptionsMenu() {
        // getSherlockActivity needs an attached activity, so a detached fragment skips the
        // action-bar refresh.
        if (!this.isAdded()) return;

        this.getSherlockActivity().supportInvalidateOptionsMenu();
    }

    protected CursorAdapter getCursorAdapter() {
        return this.adapter;
    }

    protected JSABroadcastHandler getBroadcastHandler() {
        return this.broadcastHandler;
    }

    protected JSACursorProxy.CloneableCursorProxy getCursorProxy() {
        return this.cursorProxy;
    }

    // SDIPlaylistHelper.PlaylistDialogListener

    @Override
    public void onPlaylistCreated() {
        this.finishActionMode();
    }

    @Override
    public void onTracksAddedToPlaylist() {
        this.finishActionMode();
    }

    // JSAOnEventListener

    public void onEvent(JSAPropertyChangeEvent e) {
        // current track item?
        if (e.equals("current_track_item")) {
            // The model listener is registered only between onStart and onStop, after the adapter
            // exists. Track, download and storage changes only redraw rows, while the two filter
            // flags change the selection and so re-run the query.
            this.adapter.notifyDataSetChanged();
        }

        // download queue?
        else if (e.equals("download_queue_tracks")) {
            this.notifyDataChanged();
        }

        // show on device?
        else if (e.equals("show_on_device_only")) {
            this.restartLoader();
        }

        // show local music?
        else if (e.equals("show_local_music")) {
            this.restartLoader();
        }

        // sdcard state changed
        else if (e.equals("external_storage_mounted")) {
            this.notifyDataChanged();
        }
    }

    // JSABroadcastReceiver

    @Override
    public void onBroadcastReceived(String intent, Intent intentData) {
        // network state changed
        if (intent.equals("network_state_changed")) {
            // A network change only redraws the rows; a track cache change re-runs the query.
            // Subclasses call this first and then handle their own actions.
            this.notifyDataChanged();
        }

        // track cache state updated
        else if (intent.equals("track_cache_state_updated")) {
            this.restartLoader();
        }
    }

    // OnPageChangeListener

    private void onPageSettled() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        this.onPageSettled();
    }

    // SearchCursorLoader

    protected static abstract class SearchCursorLoader extends JSASQLiteDatabaseCursorLoader.CloneableCursorLoader {
        /**
         * Holds the last text and flags given to the loader, which hasSearchChanged compares
         * against; the flags start false and the query starts null.
         */
        private String query;
        private boolean onDeviceOnly;
        private boolean localMusic;

        protected SearchCursorLoader(Context context, SQLiteDatabase db) {
            super(context, null, null, db);
        }

        protected abstract JSATuple<String, String[]> buildQuery(String query, boolean showOnDeviceOnly, boolean showLocalMusic);

        protected String getQuery() {
            return this.query;
        }

        protected void setQuery(String query) {
            // Null text is refused with IllegalArgumentException, and the first non-null text
            // always rebuilds, because equals against a null field returns false.
            if (query == null) throw new IllegalArgumentException();

            if (query.equals(this.query)) return;

            this.query = query;
            this.rebuildQuery();
        }

        protected boolean isOnDeviceOnly() {
            return this.onDeviceOnly;
        }

        protected void setOnDeviceOnly(boolean onDeviceOnly) {
            // An unchanged value returns early, so a restart with the same flags as before
            // rebuilds only for new text.
            if (onDeviceOnly == this.onDeviceOnly) return;

            this.onDeviceOnly = onDeviceOnly;
            this.rebuildQuery();
        }

        protected boolean isLocalMusic() {
            return this.localMusic;
        }

        protected void setLocalMusic(boolean localSdcard) {
            if (localSdcard == this.localMusic) return;

            this.localMusic = localSdcard;
            this.rebuildQuery();
        }

        private void rebuildQuery() {
            JSATuple<String, String[]> projection = this.buildQuery(this.query, this.onDeviceOnly, this.localMusic);
            // The first element of the tuple becomes the selection and the second its arguments;
            // the subclass's buildQuery decides both.
            this.setSelection(projection.getFirst());
            this.setSelectionArgs(projection.getSecond());
        }
    }
}
