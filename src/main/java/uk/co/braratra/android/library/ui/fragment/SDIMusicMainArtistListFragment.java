/*
 * Shows the library's artists in a list fed by a SQLite cursor loader, and offers per-artist
 * actions: open releases, play, queue, download, add to a playlist or shop. Loader ids 8 to 11
 * each choose an artist query ordering; the sort dialog, the local-music preference check in
 * onResume and the locker broadcast receiver all rebuild the loader by destroying the four ids and
 * starting one again. The context menu stores the long-pressed artist in the mChosenArtist fields,
 * which applyMenuChoice, onClick and ShopForArtistAsyncTask read later. A bound player service and
 * two broadcast receivers are set up in onActivityCreated and released in onDestroy.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Vector;

import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDIArtistAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetArtistTracksToAppendToNewPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetArtistTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;

/**
 * Lists the artists in the user's music library.
 */
public class SDIMusicMainArtistListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener {

    /** The m fragment activity. */
    private FragmentActivity mFragmentActivity;

    /** The m adapter. */
    private SDIArtistAdapter mAdapter;

    /**
     * Menu item ids that applyMenuChoice switches on; populateArtistsMenu adds items with these
     * ids, so each value must stay distinct from the others.
     */
    private static final int DOWNLOAD_ALL_FOR_ARTIST_MENU_ID = 9;
    private static final int PLAY_ALL_FOR_ARTIST = 14;
    private static final int QUEUE_ALL_FOR_ARTIST = 15;
    private static final int ADD_ARTIST_TO_PLAYLIST = 16;
    private static final int SHOP_FOR_ARTIST_MENU_ID = 20;

    /** The m settings. */
    private SharedPreferences mSettings;

    /** The artists sort type. */
    private String artistsSortType = "ARTISTS_SORT_TYPE_PURCHASE_DATE";

    /** The m shared preferences. */
    private SharedPreferences mSharedPreferences;

    /** The loading layout. */
    private RelativeLayout mLoadingRelativeLayout;

    /** The m loader. */
    private Loader<Cursor> mLoader;

    /** The is bound to player service. */
    boolean isBoundToPlayerService = false;

    /** The is bound to locker update service. */
    boolean isBoundToLockerUpdateService = false;

    /** The m player service. */
    private SDIPlayerService mPlayerService;

    /** The m locker update receiver. */
    private BroadcastReceiver mLockerUpdateReceiver = null;

    /** The m download update receiver. */
    private BroadcastReceiver mDownloadUpdateReceiver = null;

    /** The m chosen artist id. */
    private long mChosenArtistId = -1;
    /**
     * Together with mChosenArtistId, these hold the cursor row last long-pressed (columns 2, 1 and
     * 5), filled by populateArtistsMenu and read after the menu closes, because the cursor may
     * have moved or been swapped by then.
     */
    private long mChosenArtistSdiId = -1;
    private String mChosenArtistName = null;
    private int mChosenArtistType = 0;

    /** The saving playlist dialog. */
    private ProgressDialog savingPlaylistDialog = null;

    /** The m last play queue name. */
    private String mLastPlayQueueName = null;

    /** The queueing songs for download dialog. */
    private ProgressDialog queueingSongsForDownloadDialog = null;

    /**
     * Starts false and is compared with the "show_local_music_preference" value; a difference
     * means the loaders must be rebuilt with the new flag passed to the artist queries.
     */
    private boolean mShowLocalMusic = false;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter starts with no cursor; onLoadFinished supplies one. The empty view is hidden
        // so it does not flash before the first load completes.
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();
        mAdapter = new SDIArtistAdapter(mFragmentActivity, null);
        this.getListView().setAdapter(mAdapter);
        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
        mSharedPreferences = SDIApplication.getApplication().getPublicSharedPreferences();
        registerForContextMenu(getListView());
        doBindPlayerService();
        registerDownloadListener();
        registerLockerUpdatesListener();
        if (this.getListView().getEmptyView() != null) {
            this.getListView().getEmptyView().setVisibility(View.GONE);
        }
        // Looked up before initLoader, because onCreateLoader, which initLoader can call straight
        // away, makes this layout visible while the query runs.
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
        setHasOptionsMenu(true);
        getListView().setFastScrollEnabled(true);
        // SDIHelper.getSortType gives the loader id for the stored artist sort, and onCreateLoader
        // turns that id into one of four queries.
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIArtist.class, mSettings), null, this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_main_artistlist_fragment, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Opens a Flurry analytics session tied to the fragment's start/stop; onStop ends the same
        // session.
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers were registered on the application context, so they must be unregistered on
        // that same context; clearing the fields keeps the register methods usable again and
        // prevents a second unregister.
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }
        // doUnbindPlayerService only calls unbindService when the binder was delivered, so a bind
        // still pending at this point is left as is.
        if (mPlayerService != null) doUnbindPlayerService();
        if (mLockerUpdateReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mLockerUpdateReceiver);
            mLockerUpdateReceiver = null;
        }
        if (mDownloadUpdateReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mDownloadUpdateReceiver);
            mDownloadUpdateReceiver = null;
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // The preference may have changed in a settings screen while paused. Only when it differs
        // are the loaders destroyed and recreated; initLoader alone would reuse an existing loader
        // with the old flag.
        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
        if (showLocalmusic != mShowLocalMusic) {
            mShowLocalMusic = showLocalmusic;
            mFragmentActivity.getSupportLoaderManager().destroyLoader(8);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(10);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(11);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(9);
            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIArtist.class, mSettings), null, this);
        }
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 with result code -2 makes the current loader re-run its query via
        // onContentChanged; other results leave the list as it is.
        if (requestCode == 0) {
            if (resultCode == -2) {
                mLoader.onContentChanged();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final Intent i = new Intent(mFragmentActivity, SDIMusicReleaseListActivity.class);
        // The cursor is moved to the clicked row so that column 0, the artist row id, can be
        // passed to the release list as "sdiartist".
        mAdapter.getCursor().moveToPosition(position);
        i.putExtra("sdiartist", mAdapter.getCursor().getLong(0));
        startActivityForResult(i, 1);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The menu is cleared and re-inflated on every prepare so that titles and visibility
        // reflect the current state. The cast assumes the host activity is SDIMusicMainActivity.
        menu.clear();
        MenuInflater inflater = mFragmentActivity.getMenuInflater();
        inflater.inflate(R.menu.my_music_menu, menu);
        if (((SDIMusicMainActivity) mFragmentActivity).getPlayerBar() != null) {
            if (((SDIMusicMainActivity) mFragmentActivity).getPlayerBar().getVisibility() == View.VISIBLE) {
                menu.findItem(R.id.shop_player_bar)
                        .setTitle(R.string.hide_player_bar);
            } else {
                menu.findItem(R.id.shop_player_bar)
                        .setTitle(R.string.show_player_bar);

            }
        }
        // Shuffle is hidden only when a cursor is loaded and has zero rows; before the first load
        // (null cursor) it stays visible.
        if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() == 0) {
            menu.findItem(R.id.shuffle)
                    .setVisible(false);
        } else {
            menu.findItem(R.id.shuffle)
                    .setVisible(true);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.sort) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
            builder.setTitle(getResources().getString(R.string.sort_by));
            Vector<String> items = new Vector<String>();
            // Copied into a Vector so indexOf can find the label matching the current sort and
            // preselect it; if no label matches, index stays -1 and no item is checked.
            for (int x = 0; x < SDIHelper.getSortDialogItems(mFragmentActivity).length; x++) {
                items.add(SDIHelper.getSortDialogItems(mFragmentActivity)[x]);
            }

            int index = -1;

            if (artistsSortType.equals("ARTISTS_SORT_TYPE_ATOZ")) {
                index = items.indexOf(getResources().getString(R.string.atoz));
            } else if (artistsSortType.equals("ARTISTS_SORT_TYPE_PURCHASE_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_purchased));
            } else if (artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded));
            } else if (artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE_NAME")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded_a_z));
            }


            builder.setSingleChoiceItems(SDIHelper.getSortDialogItems(mFragmentActivity), index, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int item) {
                    SharedPreferences.Editor settingsEditor = null;
                    // The chosen label is mapped to a loader id: A to Z gives 8, recently
                    // purchased 9, recently downloaded 10, recently downloaded A to Z 11. For
                    // example, picking the A to Z label sets id 8 and stores
                    // "ARTISTS_SORT_TYPE_ATOZ". An unmatched label leaves id 0, for which
                    // onCreateLoader returns null.
                    String orderBy = SDIHelper.getSortDialogItems(mFragmentActivity)[item];
                    int selectedArtistSortType = 0;
                    if (orderBy.equals(getString(R.string.atoz))) {
                        artistsSortType = "ARTISTS_SORT_TYPE_ATOZ";
                        selectedArtistSortType = 8;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded))) {
                        artistsSortType = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE";
                        selectedArtistSortType = 10;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded_a_z))) {
                        artistsSortType = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE_NAME";
                        selectedArtistSortType = 11;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_purchased))) {
                        selectedArtistSortType = 9;
                        artistsSortType = "ARTISTS_SORT_TYPE_PURCHASE_DATE";
                    }
                    // All four ids are destroyed before initLoader so no loader for a previous
                    // ordering keeps delivering cursors to this fragment, and so the chosen id is
                    // created fresh instead of reused.
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(8);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(10);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(11);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(9);
                    mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(selectedArtistSortType, null, SDIMusicMainArtistListFragment.this);

                    // The sort type is saved under "ARTISTS_SORT" so it can be read again the next
                    // time the fragment starts.
                    if (mSettings != null) {
                        settingsEditor = mSettings.edit();
                        settingsEditor.putString("ARTISTS_SORT", artistsSortType);
                        settingsEditor.commit();
                    }
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The cast relies on the menu having been registered for the ListView in
        // onActivityCreated, which supplies AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        populateArtistsMenu(menu, v, acmi);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    /**
     * Populate artists menu.
     *
     * @param menu the menu
     * @param view the view
     * @param acmi the acmi
     */
    private void populateArtistsMenu(final ContextMenu menu, final View view, final AdapterView.AdapterContextMenuInfo acmi) {
        // The chosen artist's fields are copied now because the actions run later from
        // applyMenuChoice or a dialog callback. Column order assumed: 0 row id, 1 name, 2 sdi id,
        // 5 type.
        mAdapter.getCursor().moveToPosition(acmi.position);
        mChosenArtistId = mAdapter.getCursor().getLong(0);
        mChosenArtistSdiId = mAdapter.getCursor().getLong(2);
        mChosenArtistType = mAdapter.getCursor().getInt(5);
        mChosenArtistName = mAdapter.getCursor().getString(1);
        menu.setHeaderTitle(mChosenArtistName);
        // A row flagged as downloaded (value 1) offers Play and Add to playlist; any other value
        // offers Download instead. Add to play queue and Shop are added in both cases.
        if (1 == mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndex("isdownloadedflag"))) {
            menu.add(0, PLAY_ALL_FOR_ARTIST, 0, R.string.play);
            menu.add(0, ADD_ARTIST_TO_PLAYLIST, 0, R.string.add_to_playlist);
        } else {
            menu.add(0, DOWNLOAD_ALL_FOR_ARTIST_MENU_ID, 0, R.string.download);
        }
        menu.add(0, QUEUE_ALL_FOR_ARTIST, 0, R.string.add_to_play_queue);
        menu.add(0, SHOP_FOR_ARTIST_MENU_ID, 0, R.string.shop_for_artist);
    }

    /**
     * Apply menu choice.
     *
     * @param item the item
     * @return true, if successful
     */
    private boolean applyMenuChoice(final MenuItem item) {
        // Each action runs as an AsyncTask using the artist stored by populateArtistsMenu. Play
        // and Queue share one task class, and the boolean picks between playing now and appending
        // to the queue. mPlayerService is null until onServiceConnected has run.
        switch (item.getItemId()) {
            case DOWNLOAD_ALL_FOR_ARTIST_MENU_ID:
                new SDIQueueAllSongsForDownloadFromArtistAsyncTask(mChosenArtistId, mFragmentActivity, queueingSongsForDownloadDialog).execute();
                return (true);
            case PLAY_ALL_FOR_ARTIST:
                new SDIQueueAllSongsForPlayFromArtistAsyncTask(mChosenArtistId, mPlayerService, this, true).execute();
                return (true);
            case QUEUE_ALL_FOR_ARTIST:
                new SDIQueueAllSongsForPlayFromArtistAsyncTask(mChosenArtistId, mPlayerService, this, false).execute();
                return (true);
            case ADD_ARTIST_TO_PLAYLIST:
                // The playlist dialog gets this fragment as its click listener, so the user's
                // choice comes back through onClick below.
                SDIPlaylistHelper.showSelectPlaylistsDialog(mFragmentActivity, this);
                return (true);
            case SHOP_FOR_ARTIST_MENU_ID:
                // navigate to the shop for the chosen artist
                new ShopForArtistAsyncTask().execute();
                return true;
        }

        // Returning false lets onContextItemSelected hand unknown items to the superclass.
        return false;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The positive button means the artist's tracks go into a new playlist named
        // mLastPlayQueueName; any other value of which is passed on to the task as the selected
        // existing playlist.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            new SDIGetArtistTracksToAppendToNewPlaylistAsyncTask(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, mChosenArtistId).execute();
        } else {
            new SDIGetArtistTracksToAppendToPlaylistAsyncTask(mFragmentActivity, which, -1, savingPlaylistDialog, mChosenArtistId).execute();
        }
        dialog.dismiss();
    }

    /**
     * Populate empty layout.
     *
     * @param result the result
     */
    private void populateEmptyLayout(final int result) {
        // The empty view is expected to be a LinearLayout holding error_textview and retry_button.
        // The retry button is made visible only for messages other than the empty-library one.
        LinearLayout mErrorLayout = (LinearLayout) getListView().getEmptyView();
        TextView t = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        Button b = (Button) mErrorLayout.findViewById(R.id.retry_button);
        t.setText(result);
        t.setVisibility(View.VISIBLE);
        if (result != R.string.no_tracks_in_your_music_library) {
            b.setVisibility(View.VISIBLE);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The title-bar spinner and the loading layout are shown as each query starts;
        // onLoadFinished hides them again.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        if (mLoadingRelativeLayout != null) mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        JSASQLiteDatabaseCursorLoader loader;
        String select;
        // Ids 8 to 11 each build a different artist query string with the current local-music
        // flag, run on the app's readable database; any other id yields no loader.
        switch (id) {
            case 8:
                select = SDIArtist.getAllArtistsNameByNameQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 9:
                select = SDIArtist.getAllArtistsNameByPurchaseDateQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 10:
                select = SDIArtist.getAllArtistsNameByDownloadDateQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 11:
                select = SDIArtist.getAllArtistsNameByDownloadDateNameQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursor and empty-view updates are skipped when the fragment is no longer attached, since
        // getListView would fail. A null cursor leaves the previous one in the adapter.
        if (isAdded()) {
            if (data != null) mAdapter.changeCursor(data);
            if ((data == null || data.getCount() == 0) && getListView().getEmptyView() != null) {
                populateEmptyLayout(R.string.no_tracks_in_your_music_library);
            }
            // The title-bar spinner stays on while SDIMusicMainActivity reports a locker update in
            // progress, so it keeps signalling the ongoing sync; any other host activity always
            // clears it.
            if (!(mFragmentActivity instanceof SDIMusicMainActivity) ||
                    (mFragmentActivity instanceof SDIMusicMainActivity && !((SDIMusicMainActivity) mFragmentActivity).ismLockerUpdating())) {
                mFragmentActivity.setProgressBarIndeterminateVisibility(false);
                if (mLoadingRelativeLayout != null) mLoadingRelativeLayout.setVisibility(View.GONE);
            }
        }
        // Runs whether or not the fragment is attached, so the loading overlay never stays up
        // after a load.
        if (mLoadingRelativeLayout != null) mLoadingRelativeLayout.setVisibility(View.GONE);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to close, so the adapter never reads a closed
        // cursor.
        mAdapter.changeCursor(null);
    }

    /**
     * Do bind player service.
     */
    void doBindPlayerService() {
        // The service is started before it is bound, so it keeps running after this fragment
        // unbinds. Both calls use the application context, so the binding is not tied to the
        // activity.
        SDIApplication.getApplication().getApplicationContext().startService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class));
        SDIApplication.getApplication().getApplicationContext().bindService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as bindService is called; mPlayerService itself is filled in
        // asynchronously by mPlayerServiceConnection.
        isBoundToPlayerService = true;
    }

    /**
     * Do unbind player service.
     */
    void doUnbindPlayerService() {
        if (isBoundToPlayerService) {
            if (mPlayerService != null) SDIApplication.getApplication().getApplicationContext().unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }

    /**
     * Register download listener.
     */
    public void registerDownloadListener() {
        // The null check keeps one receiver per fragment, so repeated calls do not register
        // duplicates.
        if (mDownloadUpdateReceiver == null) {
            mDownloadUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    // Both download actions make the current loader re-run its query, so the
                    // downloaded flags and download-date orderings are refreshed.
                    if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
                        mLoader.onContentChanged();
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE")) {
                        mLoader.onContentChanged();
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mDownloadUpdateReceiver, iFilter);
        }
    }

    /**
     * Register locker updates listener.
     */
    public void registerLockerUpdatesListener() {
        if (mLockerUpdateReceiver == null) {
            mLockerUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    // On each processed locker page or when the locker finishes, the local-music
                    // preference is checked again. A change rebuilds all loaders with the stored
                    // sort type; otherwise the current loader simply re-queries to pick up new
                    // artists.
                    if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED") || action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
                        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
                        if (showLocalmusic != mShowLocalMusic) {
                            mShowLocalMusic = showLocalmusic;
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(8);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(10);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(11);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(9);
                            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIArtist.class, mSettings), null, SDIMusicMainArtistListFragment.this);
                        } else {
                            mLoader.onContentChanged();
                        }
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mLockerUpdateReceiver, iFilter);
        }
    }

    /** The Class ShopForArtistAsyncTask. */
    class ShopForArtistAsyncTask extends AsyncTask<Void, Void, Intent> {

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Intent doInBackground(Void... params) {
            Thread.currentThread()
                    .setName("ShopForArtistAsyncTask");
            // Sets the current affinity to the shop before navigating there.
            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
            // Type 0 artists open their shop page by sdi id, and only if that id is known (not
            // -1). Any other type falls back to a store search using the artist's name.
            if (mChosenArtistType == 0) {
                Intent i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (-1 != mChosenArtistSdiId) {
                    i.putExtra("ARTIST_SDIID_EXTRA", mChosenArtistSdiId);
                    // The display name is looked up again via getBySdiIdAndType with type 0
                    // instead of using mChosenArtistName.
                    i.putExtra("ARTIST_NAME_EXTRA", SDIArtist.getBySdiIdAndType(mChosenArtistSdiId, 0).getName());
                    // When "HOME_RUNNING" is true, or missing (the default is true), the shop
                    // activity is told it is switching back to the shop.
                    if (mSettings.getBoolean("HOME_RUNNING", true)) {
                        i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                    }
                    startActivity(i);
                }
            } else {//start shopping intent by search query
                Intent i = new Intent(mFragmentActivity, SDIShopSearchActivity.class);
                i.putExtra("QUERY_TYPE_KEY", "QUERY_TYPE_STORE");
                i.putExtra("query", mChosenArtistName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_SEARCH with "query" set to the artist name and QUERY_TYPE_STORE runs the
                // search against the store.
                i.setAction(Intent.ACTION_SEARCH);
                if (mSettings.getBoolean("HOME_RUNNING", true)) {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }
                startActivity(i);
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);
            if (result != null) startActivity(result);
        }

    }

    /** The player service connection. */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mPlayerService = null;
        }
    };

}
