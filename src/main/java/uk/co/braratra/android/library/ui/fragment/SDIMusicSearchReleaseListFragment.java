/*
 * Shows the album results of a search as a selectable list on top of the shared search list
 * fragment, which owns the loader, the adapter and the load state; the loader's selection comes
 * from SDIRelease.buildSearchQuery. A tap that does not change the selection opens the release's
 * track list. Action-mode preparation and clicks go through SDIActionModeReleaseUtil, with the
 * hosting activity as listener when it implements FragmentListener. Release cache and
 * local-deletion broadcasts re-run the query.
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
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.SDIMusicReleaseTrackListActivity;
import uk.co.braratra.android.library.ui.helper.SDIReleaseAdapter;
import uk.co.braratra.android.library.util.SDIActionModeReleaseUtil;

public class SDIMusicSearchReleaseListFragment extends SDIMusicSearchListFragment {

    public interface FragmentListener extends SDIActionModeReleaseUtil.ActionModeReleaseListener {
    }

    /**
     * Null unless the hosting activity implements FragmentListener; the util receives whichever it
     * is.
     */
    private FragmentListener listener;

    @Override
    protected CursorAdapter getCursorAdapter() {
        return this.getReleaseAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_search_releaselist_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The base call comes first because it creates the adapter and broadcast handler used
        // below.
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugLoggingEnabled()) JSALogUtil.logMethodCall();

        super.setRetainInstance(true);

        if (this.getActivity() instanceof FragmentListener) {
            this.listener = (FragmentListener) this.getActivity();
        }

        this.getListView().setRecyclerListener(this.getReleaseAdapter());
        this.getReleaseAdapter().setSearchMode(true);

        this.getBroadcastHandler().addAction("release_cache_state_updated");
        this.getBroadcastHandler().addAction("local_releases_deleted");
    }

    @Override
    protected boolean toggleItem(final ListView l, final View view, final int position, final long id) {
        // The base decides first whether the tap changes the selection; only a tap that changed
        // nothing opens the track list.
        boolean itemToggled = super.toggleItem(l, view, position, id);

        if (!itemToggled) {
            Cursor cursor = this.getReleaseAdapter().getCursor();
            // The cursor is moved to the tapped row, and the columns below are read by position
            // rather than by name, so the release query must keep that column order.
            cursor.moveToPosition(position);

            long sdiReleaseId = this.getReleaseAdapter().getCursor().getLong(3);
            String sdiReleaseName = cursor.getString(1);
            String sdiReleaseCoverImageUrl = cursor.getString(0);

            // SDIRelease.fromCursor reads from the cursor while it is still on the tapped row.
            SDIMusicReleaseTrackListActivity.start(this, sdiReleaseId, sdiReleaseCoverImageUrl, -1L, sdiReleaseName, SDIRelease.fromCursor(cursor));
        }

        // Returns true only when the tap opened the track list.
        return !itemToggled;
    }

    // JSABroadcastReceiver

    @Override
    public void onBroadcastReceived(String intent, Intent intentData) {
        // The base handles network and track broadcasts first; either release action then re-runs
        // the query.
        super.onBroadcastReceived(intent, intentData);
        if (intent.equals("release_cache_state_updated")) {
            this.restartLoader();
        }
        else if (intent.equals("local_releases_deleted")) {
            this.restartLoader();
        }
    }

    // titles

    @Override
    public String getTitle(Context context) {
        String title = context.getString(R.string.albums_caps);
        return title;
    }

    @Override
    protected CharSequence getActionModeTitle() {
        return this.getString(R.string.albums);
    }

    @Override
    protected CharSequence formatSubtitle(int selectedCount) {
        // With 2 rows checked, the plural form for 2 is chosen and filled with 2.
        return this.getResources().getQuantityString(R.plurals.d_items_selected, selectedCount, selectedCount);
    }

    @Override
    protected BaseAdapter getAdapter() {
        return this.getReleaseAdapter();
    }

    @Override
    protected int[] getMenuResIds() {
        return new int[] { R.menu.music_action_mode_menu };
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean executeStatement = super.onPrepareActionMode(mode, menu);

        // we all good yo?

        if (!this.isAdded()) {
            // When detached, the util is skipped and only the base result is returned.
            return executeStatement;
        }

        // execute it
        SDIActionModeReleaseUtil.CursorActionModeReleaseListView adapter = new SDIActionModeReleaseUtil.CursorActionModeReleaseListView(this.getListView());
        boolean utilExecuteStatement = SDIActionModeReleaseUtil.prepareActionMode(this.getActivity(), mode, menu, adapter);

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

        SDIActionModeReleaseUtil.CursorActionModeReleaseListView adapter = new SDIActionModeReleaseUtil.CursorActionModeReleaseListView(this.getListView());
        boolean utilExecuteStatement = SDIActionModeReleaseUtil.handleActionItemClicked(this.getActivity(), mode, item, adapter, this.listener);

        // The util goes first; super.onActionItemClicked runs only when the util returns false.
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
        return new SDIReleaseAdapter(this.getActivity(), null);
    }

    protected SDIReleaseAdapter getReleaseAdapter() {
        // Must go through super.getCursorAdapter, because this class's getCursorAdapter calls here
        // and would otherwise recurse. The cast holds because createAdapter makes an
        // SDIReleaseAdapter.
        return (SDIReleaseAdapter) super.getCursorAdapter();
    }

    // SimpleCursorLoader

    private static class SimpleCursorLoader extends SearchCursorLoader {
        protected SimpleCursorLoader(Context context, SQLiteDatabase db) {
            super(context, db);
        }

        @Override
        protected JSATuple<String, String[]> buildQuery(String query, boolean showOnDeviceOnly, boolean showLocalMusic) {
            // The tuple's first element becomes the loader's selection and its second the
            // selection arguments.
            JSATuple<String, String[]> projection = SDIRelease.buildSearchQuery(query, showOnDeviceOnly, showLocalMusic);
            return projection;
        }
    }
}
