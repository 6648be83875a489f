/*
 * Connects the search fragment to the current query and to the delete flow. getQuery reads the
 * query from the current intent, which onNewIntent keeps up to date. onDialogEvent turns a
 * confirmed delete dialog into an SDIDeleteTracksAsyncTask whose detail type matches the dialog
 * id.
 */
package uk.co.braratra.android.library.ui.music;

import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import java.io.Serializable;

import nz.co.meldavia.android.widget.dialog.JSADialog;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicSearchFragment;

/**
 * The searchable activity of your music. The search fragment is declared in the layout and brings
 * its own toolbar and search view; the query comes in as {@link SearchManager#QUERY}. The
 * fragment's delete dialogs (ids 1 tracks, 2 releases, 3 artists) report back here.
 */
public class SDIMusicSearchActivity extends SDIBaseActivity implements SDIMusicSearchFragment.FragmentListener,
        JSADialog.DialogFragmentEventListener, SDISnackable {

    /**
     * A search submitted from the fragment's search view comes back here; the fragment has already
     * run it, so only the intent is kept for {@link #getQuery()}.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent, and getQuery would
        // return the old query.
        setIntent(intent);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_search_layout;
    }

    @Override
    public String getQuery() {
        // Returns null when the intent carries no query extra.
        return getIntent().getStringExtra(SearchManager.QUERY);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }

    @Override
    public void onDialogEvent(final int id, final Serializable data, final JSADialog.DialogEvent dialogEvent) {
        // Only a positive event deletes; any other event ends here.
        if (!dialogEvent.isPositive()) {
            return;
        }
        // The cast must match the id: data of another type under that id throws
        // ClassCastException.
        if (id == 1) {
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteTrackDetails) data).execute();
        } else if (id == 2) {
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteReleaseDetails) data).execute();
        } else if (id == 3) {
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteArtistDetails) data).execute();
        }
    }
}
