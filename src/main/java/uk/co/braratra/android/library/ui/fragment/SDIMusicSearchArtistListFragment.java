/*
 * Shows the artist results of a search as a selectable list on top of the shared search list
 * fragment, which owns the loader, the adapter and the load state. The artist loader only supplies
 * the selection built by SDIArtist.buildSearchQuery, while the base fragment decides when it runs.
 * A tap that does not change the action-mode selection opens the artist's release list.
 * Action-mode menu preparation and clicks go through SDIActionModeArtistUtil, with the hosting
 * activity as listener when it implements FragmentListener. Artist cache and local-deletion
 * broadcasts re-run the query.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.helper.SDIArtistAdapter;
import uk.co.braratra.android.library.util.SDIActionModeArtistUtil;

public class SDIMusicSearchArtistListFragment extends SDIMusicSearchListFragment {

    public interface FragmentListener extends SDIActionModeArtistUtil.ActionModeArtistListener {
    }

    /**
     * Set only when the hosting activity implements FragmentListener; otherwise it stays null, and
     * null is what the action-mode util receives.
     */
    private FragmentListener listener;

    @Override
    protected CursorAdapter getCursorAdapter() {
        // Returns the same object the base fragment holds, typed through getArtistAdapter; it is
        // null until the base onActivityCreated has created it.
        return this.getArtistAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_search_artistlist_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        if (SDIApplication.isDebugLoggingEnabled()) JSALogUtil.logMethodCall();

        // The base call must come first, because it creates the adapter and the broadcast handler
        // that the lines below use.
        super.onActivityCreated(savedInstanceState);
        super.setRetainInstance(true);

        if (this.getActivity() instanceof FragmentListener) {
            this.listener = (FragmentListener) this.getActivity();
        }

        // The adapter doubles as the list's recycler listener, so it hears when row views are
        // recycled.
        this.getListView().setRecyclerListener(this.getArtistAdapter());
        this.getArtistAdapter().setSearchMode(true);

        // These actions join the base's network action before onStart registers the handler; both
        // lead to restartLoader in onBroadcastReceived.
        this.getBroadcastHandler().addAction("artist_cache_state_updated");
        this.getBroadcastHandler().addAction("local_artists_deleted");
    }

    @Override
    public boolean toggleItem(final ListView l, final View view, final int position, final long id) {
        // The base decides first whether the tap changes the action-mode selection; only when it
        // did not does the tap navigate.
        boolean itemToggled = super.toggleItem(l, view, position, id);

        if (!itemToggled) {
            Cursor cursor = this.getArtistAdapter().getCursor();
            // The cursor is moved to the tapped row so the reads below take that artist; columns
            // are looked up by name, so their order in the query does not matter.
            cursor.moveToPosition(position);

            long sdiArtistId = cursor.getLong(cursor.getColumnIndex("_id"));
            long sdiArtistArtistId = cursor.getLong(cursor.getColumnIndex("sdiid"));
            String sdiArtistName = cursor.getString(cursor.getColumnIndex("name"));

            // start the intent

            Intent launchReleaseListIntent = new Intent(this.getActivity(), SDIMusicReleaseListActivity.class);
            launchReleaseListIntent.putExtra("sdiartist", sdiArtistId);
            launchReleaseListIntent.putExtra("sdiid", sdiArtistArtistId);
            launchReleaseListIntent.putExtra("name", sdiArtistName);

            this.startActivityForResult(launchReleaseListIntent, 1);
        }

        // Returns true only when the tap opened the release list, and false when it changed the
        // selection.
        return !itemToggled;
    }

    // JSABroadcastReceiver

    @Override
    public void onBroadcastReceived(String intent, Intent intentData) {
        // The base handles network and track broadcasts first; either artist action then re-runs
        // the query with the current text and filters.
        super.onBroadcastReceived(intent, intentData);
        if (intent.equals("artist_cache_state_updated")) {
            this.restartLoader();
        }
        else if (intent.equals("local_artists_deleted")) {
            this.restartLoader();
        }
    }

    // titles

    @Override
    public String getTitle(Context context) {
        String title = context.getString(R.string.artists_caps);
        return title;
    }

    @Override
    protected CharSequence getActionModeTitle() {
        return this.getString(R.string.artists);
    }

    @Override
    protected CharSequence formatSubtitle(int selectedCount) {
        // selectedCount is both the plural quantity and the format argument, so with 3 rows
        // checked the form for 3 is chosen and filled with 3.
        return this.getResources().getQuantityString(R.plurals.d_items_selected, selectedCount, selectedCount);
    }

    @Override
    protected BaseAdapter getAdapter() {
        return this.getArtistAdapter();
    }

    @Override
    protected int[] getMenuResIds() {
        return new int[] { R.menu.music_action_mode_menu };
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The base result is kept so that true is returned when either the base or the util
        // reports a menu change.
        boolean executeStatement = super.onPrepareActionMode(mode, menu);

        // we all good yo?

        if (!this.isAdded()) {
            // With no attached activity the util is not called, and only the base result is
            // returned.
            return executeStatement;
        }


        // execute it
        SDIActionModeArtistUtil.CursorActionModeArtistListView adapter = new SDIActionModeArtistUtil.CursorActionModeArtistListView(this.getListView(), true);
        boolean utilExecuteStatement = SDIActionModeArtistUtil.prepareActionMode(this.getActivity(), mode, menu, adapter);

        // return values

        return utilExecuteStatement || executeStatement;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean executeStatement = false;

        // anything to do?

        if (this.getCheckedCount() == 0 || !this.isAdded()) {
            // With nothing checked, or when detached, no action runs and false is returned.
            return executeStatement;
        }

        SDIActionModeArtistUtil.CursorActionModeArtistListView adapter = new SDIActionModeArtistUtil.CursorActionModeArtistListView(this.getListView(), true);
        boolean utilExecuteStatement = SDIActionModeArtistUtil.handleActionItemClicked(this.getActivity(), mode, item, adapter, this.listener);

        // The util gets first chance at the item; super.onActionItemClicked runs only when the
        // util returns false, because || short-circuits.
        boolean superExecuteStatement = utilExecuteStatement || super.onActionItemClicked(mode, item);
        return executeStatement || superExecuteStatement;
    }

    // SDIMusicSearchListFragment

    @Override
    protected SearchCursorLoader createCursorLoader(Context context, SQLiteDatabase db) {
        return new SimpleCursorLoader(context, db);
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new SDIArtistAdapter(this.getActivity(), null);
    }

    protected SDIArtistAdapter getArtistAdapter() {
        // Must go through super.getCursorAdapter: this class's getCursorAdapter calls this method,
        // so using the override would recurse without end. The cast holds because createAdapter
        // returns an SDIArtistAdapter.
        return (SDIArtistAdapter) super.getCursorAdapter();
    }

    // SimpleCursorLoader

    private static class SimpleCursorLoader extends SearchCursorLoader {
        /**
         * Keeps no state of its own; the base SearchCursorLoader stores the query and flags and
         * calls buildQuery whenever one of them changes.
         */
        protected SimpleCursorLoader(Context context, SQLiteDatabase db) {
            super(context, db);
        }

        @Override
        protected JSATuple<String, String[]> buildQuery(String query, boolean showOnDeviceOnly, boolean showLocalMusic) {
            JSATuple<String, String[]> projection = SDIArtist.buildSearchQuery(query, showOnDeviceOnly, showLocalMusic);
            return projection;
        }
    }
}
