/*
 * Shows the releases in the user's music library as a list backed by a cursor loader whose id also
 * names the sort order (4 A to Z, 5 purchase date, 6 download date, 7 download date then name).
 * onActivityCreated gives the adapter no cursor, registers two broadcast receivers and starts the
 * loader picked from saved settings, and onLoadFinished hands each new cursor to the adapter. The
 * sort dialog, the local-music check in onResume and locker broadcasts with a changed preference
 * all rebuild the list by destroying the four loader ids and starting one again. Other download
 * and locker broadcasts, and one activity result, only tell the current loader its content
 * changed. A long press stores the pressed release's id and type in fields that the context menu
 * actions, the playlist dialog callback and the shop task read later, so the context menu has to
 * be built before any of them runs.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseTrackListActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDIReleaseAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;

/*
displays the list of releases in the user's music library
displays sort options
deals with displays context menu
deals with creating ALBUMS_SORT dialog
deals with adding releases to playlists
 */
public class SDIMusicMainReleaseListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener {

    /**
     * Context menu item ids; applyMenuChoice switches on them, so each needs a value distinct from
     * the others.
     */
    private static final int ADD_RELEASE_TO_PLAYLIST = 19;
    private static final int PLAY_ALL_FOR_RELEASE = 17;
    private static final int QUEUE_ALL_FOR_RELEASE = 18;
    private static final int DOWNLOAD_ALL_FOR_RELEASE_MENU_ID = 10;
    private static final int SHOP_FOR_ARTIST_MENU_ID = 20;

    /**
     * Gets cursors only through onLoadFinished and onLoaderReset; other methods read its cursor by
     * fixed column indexes, which match the release queries built in onCreateLoader.
     */
    private SDIReleaseAdapter mAdapter;
    private FragmentActivity mFragmentActivity;
    private RelativeLayout mLoadingRelativeLayout;

    /**
     * Private settings hold the sort choice and HOME_RUNNING, while the public settings below hold
     * show_local_music_preference.
     */
    private SharedPreferences mSettings;
    private SharedPreferences mSharedPreferences;
    /**
     * Decides which radio item the sort dialog preselects; the dialog's click handler updates it
     * and saves it under ALBUMS_SORT.
     */
    private String albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";

    boolean isBoundToLockerUpdateService = false;
    private BroadcastReceiver mLockerUpdateReceiver = null;
    private BroadcastReceiver mDownloadUpdateReceiver = null;
    /**
     * The loader for the current sort id, replaced on every rebuild; receivers and
     * onActivityResult call onContentChanged on it to force a requery.
     */
    private Loader<Cursor> mLoader;

    /**
     * Set by populateReleasesMenu on each long press and read by the menu actions, the playlist
     * dialog callback and ShopForArtistAsyncTask.
     */
    private long mChosenReleaseId = -1; //-1 means no release chosen
    private long mChosenArtistSdiId = -1;
    /**
     * ShopForArtistAsyncTask opens the artist's shop page when this is 0 and runs a store search
     * by artist name for any other value.
     */
    private int mChosenReleaseType = 0;

    /**
     * Passed to both playlist tasks and dismissed in onDestroy when it is not null.
     */
    private ProgressDialog savingPlaylistDialog = null;

    /**
     * Used as the name when the playlist dialog's positive button asks for a new playlist.
     */
    private String mLastPlayQueueName = null;
    /**
     * The local-music flag the current loader's query was built with. It starts false, so if the
     * preference is true the first onResume finds them different and rebuilds the loader.
     */
    private boolean mShowLocalMusic = false;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached because loader callbacks, receivers and the async task all need the activity.
        mFragmentActivity = getActivity();

        //set up cursor adapter
        //note cursor is null
        mAdapter = new SDIReleaseAdapter(mFragmentActivity, null);
        // Rows map one to one onto cursor positions, which onListItemClick and
        // populateReleasesMenu rely on.
        getListView().setAdapter(mAdapter);

        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
        mSharedPreferences = SDIApplication.getApplication().getPublicSharedPreferences();

        // Long presses on rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        //refresh the list when downloads finish
        registerDownloadListener();

        //register a listener to fire a rebuild when a locker update completes	
        registerLockerUpdatesListener();

        //hide the list's empty view by default
        if (getListView().getEmptyView() != null) {
            // Stays hidden until onLoadFinished finds no rows and fills in the message.
            getListView().getEmptyView().setVisibility(View.GONE);
        }

        // Loading overlay shown in onCreateLoader and hidden in onLoadFinished; callers check it
        // for null before use.
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

        //listen for menu stuff
        setHasOptionsMenu(true);

        getListView().setFastScrollEnabled(true);
        // The id comes from the saved sort setting and must be one of 4 to 7, since onCreateLoader
        // returns null for any other id.
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIRelease.class, mSettings), null, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.music_main_releaselist_fragment, container, false);
    }

    @Override
    public void onStart() { //needed for Flurry
        super.onStart();
        // Starts the analytics session that onStop ends.
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy() {
        // Dismissed so the progress dialog does not outlive the activity window.
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }

        if (mLockerUpdateReceiver != null) {
            // Both receivers were registered on the application context, so they are unregistered
            // there. Nulling each field stops a second unregister, which would throw
            // IllegalArgumentException.
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mLockerUpdateReceiver);
            mLockerUpdateReceiver = null;
        }

        if (mDownloadUpdateReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mDownloadUpdateReceiver);
            mDownloadUpdateReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks music as the current area; ShopForArtistAsyncTask switches it to shop before
        // leaving.
        SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", mFragmentActivity);

        //this needs to be here because local music can affect number of releases displayed.
        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
        // Each query string includes the local-music flag, so a changed preference needs a new
        // loader rather than a requery. Example: the preference is turned on in settings, so on
        // return true differs from false and the loader is rebuilt.
        if (showLocalmusic != mShowLocalMusic) {
            mShowLocalMusic = showLocalmusic;

            //re-creates the loader, destroying the loaders of every sort type
            mFragmentActivity.getSupportLoaderManager().destroyLoader(4);
            // The loader of the old flag has to go first, because initLoader with an id that
            // already exists would reuse the old loader and its stale query.
            mFragmentActivity.getSupportLoaderManager().destroyLoader(6);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(7);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(5);
            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIRelease.class, mSettings), null, this);
        }

        // Cleared so a choice from an earlier visit is not reused; the next long press sets both
        // again.
        mChosenReleaseId = -1; //reset this field when coming back to the releaselist..
        mChosenArtistSdiId = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    ////////////////////////////Listener Menu Stuff///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only request code 0 is handled, and only for result -2; onContentChanged makes the
        // loader run its query again.
        switch (requestCode) {
            case 0: {
                if (resultCode == -2) { // refresh required
                    mLoader.onContentChanged();
                }
            }
        }
    }

    ////////////////////////////Rest///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) { // Gets user selection and opens the release's track list
        final Intent i = new Intent(mFragmentActivity, SDIMusicReleaseTrackListActivity.class);

        final Cursor c = mAdapter.getCursor();
        // The cursor is positioned on the clicked row before columns 0 and 1 are read as the title
        // and name extras.
        c.moveToPosition(position);

        i.putExtra("sdirelease", mAdapter.getCursor().getLong(3));  //3 is release id
        i.putExtra("name", c.getString(1));
        i.putExtra("title", c.getString(0));

        // Column 10 is compared against the various-artists id, and the flag extra is only added
        // when they match.
        if (mAdapter.getCursor().getLong(10) == SDIConstants.VARIOUS_ARTISTS_SDI_ID) { //release has multiple artists
            i.putExtra("hasmultipleartistsflag", 1);

        }

        // Starts the track list with request code 2.
        startActivityForResult(i, 2);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Cleared and inflated again on every call so the player bar title matches its current
        // visibility.
        menu.clear();

        //get the user's menu options and inflate the UI
        final MenuInflater inflater = mFragmentActivity.getMenuInflater();

        inflater.inflate(R.menu.my_music_menu, menu);

        // The cast assumes the host is SDIMusicMainActivity; any other host would throw
        // ClassCastException here.
        if (((SDIMusicMainActivity) mFragmentActivity).getPlayerBar() != null) {
            if (((SDIMusicMainActivity) mFragmentActivity).getPlayerBar().getVisibility() == View.VISIBLE) {
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
            } else {
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
            }
        }

        // Shuffle is hidden only when a loaded cursor has no rows; while the cursor is still null
        // the item stays visible.
        if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() == 0) {
            menu.findItem(R.id.shuffle).setVisible(false);
        } else {
            menu.findItem(R.id.shuffle).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort) { //menu sort user choice

            /////////////SORT///////////////////
            final AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
            builder.setTitle(getResources().getString(R.string.sort_by));

            final Vector<String> items = new Vector<String>();

            // Labels are copied into a Vector so indexOf can find the current choice's position.
            for (int x = 0; x < SDIHelper.getSortDialogItems(mFragmentActivity).length; x++) {
                items.add(SDIHelper.getSortDialogItems(mFragmentActivity)[x]);
            }

            //set up default based on previous sort choice

            int index = -1;
            // Maps the saved sort key to its label's position; an unknown key leaves index at -1,
            // so no item is checked.
            if (albumsSortType.equals("ALBUMS_SORT_TYPE_ATOZ")) {
                index = items.indexOf(getResources().getString(R.string.atoz));
            } else if (albumsSortType.equals("ALBUMS_SORT_TYPE_PURCHASE_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_purchased));
            } else if (albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded));
            } else if (albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE_NAME")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded_a_z));
            }

            builder.setSingleChoiceItems(SDIHelper.getSortDialogItems(mFragmentActivity), index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    String orderBy = SDIHelper.getSortDialogItems(mFragmentActivity)[item];
                    // Stays 0 when the label matches none of the four, and onCreateLoader gives no
                    // loader for id 0.
                    int selectedAlbumSortType = 0;

                    //the sort type doubles as the loader id
                    if (orderBy.equals(getString(R.string.atoz))) {
                        albumsSortType = "ALBUMS_SORT_TYPE_ATOZ";
                        selectedAlbumSortType = 4;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded))) {
                        albumsSortType = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE";
                        selectedAlbumSortType = 6;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded_a_z))) {
                        albumsSortType = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE_NAME";
                        selectedAlbumSortType = 7;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_purchased))) {
                        albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
                        selectedAlbumSortType = 5;
                    }

                    //re-creates the loader, destroying the loaders of every sort type
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(4);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(6);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(7);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(5);

                    // Creates a fresh loader under the chosen id. Example: picking recently
                    // downloaded A to Z sets id 7, and onCreateLoader builds the download date and
                    // name query.
                    mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(selectedAlbumSortType, null, SDIMusicMainReleaseListFragment.this);

                    // commit writes the new key synchronously before the dialog closes.
                    if (mSettings != null) {
                        SharedPreferences.Editor settingsEditor = mSettings.edit();

                        settingsEditor.putString("ALBUMS_SORT", albumsSortType);
                        settingsEditor.commit();
                    }
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            /////////////SORT///////////////////

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    ////////////////////////////Context menu with no submenus///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu was registered on the list view, whose adapter views
        // supply AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        populateReleasesMenu(menu, v, acmi);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids that applyMenuChoice does not handle fall through to the superclass.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private void populateReleasesMenu(ContextMenu menu, final View view, final AdapterView.AdapterContextMenuInfo acmi) {
        //this is called every time the menu is created

        mAdapter.getCursor().moveToPosition(acmi.position);
        // The menu item itself carries no row, so the release id (column 3) and type (column 5)
        // are kept in fields for whichever action is chosen.
        mChosenReleaseId = mAdapter.getCursor().getLong(3); //3 is release id
        mChosenReleaseType = mAdapter.getCursor().getInt(5); //5 is release type

        //set the menu header to be the name of the album
        menu.setHeaderTitle(mAdapter.getCursor().getString(0));

        //if downloaded currently then give a playable option rather than the download now option
        if (1 == mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndex("isdownloadedflag"))) {

            // Downloaded releases offer play and add to playlist, others only download; queue and
            // shop for artist are added in both cases.
            menu.add(0, PLAY_ALL_FOR_RELEASE, 0, R.string.play);
            menu.add(0, ADD_RELEASE_TO_PLAYLIST, 0, R.string.add_to_playlist);

        } else {
            menu.add(0, DOWNLOAD_ALL_FOR_RELEASE_MENU_ID, 0, R.string.download);
        }
        menu.add(0, QUEUE_ALL_FOR_RELEASE, 0, R.string.add_to_play_queue);

        menu.add(0, SHOP_FOR_ARTIST_MENU_ID, 0, R.string.shop_for_artist);

    }

    private boolean applyMenuChoice(MenuItem item) {

        final int menuItemIndex = item.getItemId();

        boolean result = true;
        // Returns true for the five menu ids and false for any other id, which
        // onContextItemSelected then passes on.
        switch (menuItemIndex) {
            ////////////////////////////Listener Menu Stuff///////////////////////////////////////////////////////////////////////////////////
            case DOWNLOAD_ALL_FOR_RELEASE_MENU_ID:

                // Queues every song of the chosen release for download in the background.
                new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(mChosenReleaseId, mFragmentActivity).execute();
                break;

            case QUEUE_ALL_FOR_RELEASE:

                // Same task as PLAY_ALL_FOR_RELEASE, but with both boolean arguments false instead
                // of true.
                new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mChosenReleaseId, SDIApplication.getApplication().getPlayerService(), this, false, 0, false).execute();
                break;


            case PLAY_ALL_FOR_RELEASE:

                new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mChosenReleaseId, SDIApplication.getApplication().getPlayerService(), this, true, 0, true).execute();
                break;

            case ADD_RELEASE_TO_PLAYLIST:

                // This fragment is the dialog's click listener, so the choice comes back through
                // onClick below.
                SDIPlaylistHelper.showSelectPlaylistsDialog(mFragmentActivity, this);
                break;

            case SHOP_FOR_ARTIST_MENU_ID: {
                // The artist lookups run off the main thread; the task starts the resulting
                // activity itself.
                new ShopForArtistAsyncTask().execute();
                break;
            }
            default:
                result = false;
                break;
        }

        return result;

    }

    ////////////////////////////CallBacks///////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loading indicators are shown each time a loader is created and hidden again in
        // onLoadFinished.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        if (mLoadingRelativeLayout != null) {
            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        }
        JSASQLiteDatabaseCursorLoader loader;
        String select;
        // The id picks the sort query; each query builder also gets mShowLocalMusic, which is why
        // changing that flag needs a new loader.
        switch (id) {
            case 4: //a to z
                select = SDIRelease.getAllReleasesTitleArtistNameByTitleQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select,
                        null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 5: //purchase date
                select = SDIRelease.getAllReleasesTitleArtistNameByPurchaseDateQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select,
                        null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 6: //download date
                select = SDIRelease.getAllReleasesTitleArtistNameByDownloadDateQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select,
                        null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 7: //download date and name
                select = SDIRelease.getAllReleasesTitleArtistNameByDownloadDateNameQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select,
                        null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            default:
                // No loader for any id outside 4 to 7.
                loader = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The callback can arrive after the fragment is detached, when getListView would fail, so
        // the list is only touched while it is added.
        if (isAdded()) {
            if (data != null) {
                // A null result leaves the previous cursor in place.
                mAdapter.changeCursor(data);
            }


            // The no-tracks message is shown only when the layout provides an empty view.
            if (data == null || data.getCount() == 0) {
                //check for non-null empty view before setting
                if (getListView().getEmptyView() != null) {
                    populateEmptyLayout(R.string.no_tracks_in_your_music_library);
                }
            }

            //hide the loading view if there is no locker update happening
            if (!(mFragmentActivity instanceof SDIMusicMainActivity) || (mFragmentActivity instanceof SDIMusicMainActivity && !((SDIMusicMainActivity) mFragmentActivity).ismLockerUpdating())) {
                // The spinner clears only when the host is not the main activity or no locker
                // update is running there.
                mFragmentActivity.setProgressBarIndeterminateVisibility(false);
                if (mLoadingRelativeLayout != null) {
                    mLoadingRelativeLayout.setVisibility(View.GONE);
                }

            }
        }

        // This runs outside the isAdded check, so the overlay is hidden even when the block above
        // was skipped.
        if (mLoadingRelativeLayout != null) {
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it does not read a cursor the loader is releasing.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button creates a new playlist named mLastPlayQueueName; any other which
        // value goes unchanged to the append task. Both tasks use the release from the last long
        // press.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            //A new playlist is to be created..
            new SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, mChosenReleaseId).execute();
        } else {
            new SDIGetReleaseTracksToAppendToPlaylistAsyncTask(mFragmentActivity, which, -1, savingPlaylistDialog, mChosenReleaseId).execute();
        }

        dialog.dismiss();
    }

    ////////////////////////////General Helper Methods///////////////////////////////////////////////////////////////////////////////////

    private void populateEmptyLayout(int result) {
        // Assumes the empty view is a LinearLayout that contains error_textview and retry_button.
        LinearLayout mErrorLayout = (LinearLayout) getListView().getEmptyView();
        TextView t = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        Button b = (Button) mErrorLayout.findViewById(R.id.retry_button);
        t.setText(result);
        t.setVisibility(View.VISIBLE);

        // The retry button appears only for messages other than no tracks, so the only current
        // caller leaves it hidden.
        if (result != R.string.no_tracks_in_your_music_library) {
            b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the shop intent in doInBackground from mChosenReleaseId and mChosenReleaseType,
     * stores the looked-up artist id in mChosenArtistSdiId, and starts the intent in onPostExecute
     * on the main thread.
     */
    class ShopForArtistAsyncTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {

            // Names the pool thread so it can be spotted in thread dumps.
            Thread.currentThread().setName("ShopForArtistAsyncTask");

            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);

            Intent i;
            if (mChosenReleaseType == 0) {

                i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
                // NEW_TASK is set on the intent before it is filled in.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mChosenArtistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(mChosenReleaseId, mFragmentActivity);
                // -1 means no artist was found for the release; the intent becomes null and
                // onPostExecute starts nothing.
                if (-1 != mChosenArtistSdiId) {
                    i.putExtra("ARTIST_SDIID_EXTRA", mChosenArtistSdiId);
                    i.putExtra("ARTIST_NAME_EXTRA",
                            SDIArtist.getBySdiIdAndType(mChosenArtistSdiId,
                                    0).getName());

                    // HOME_RUNNING defaults to true, so the extra is added unless the setting is
                    // saved as false.
                    if (mSettings.getBoolean("HOME_RUNNING", true)) {
                        i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                    }

                } else {
                    i = null;
                }
            } else {
                //search the store for the artist's name
                i = new Intent(mFragmentActivity, SDIShopSearchActivity.class);
                i.putExtra("QUERY_TYPE_KEY", "QUERY_TYPE_STORE");
                i.putExtra("query", SDIReleaseArtist.getArtistNameForReleaseId(mChosenReleaseId,
                        mFragmentActivity));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_SEARCH with the query extra is the platform's standard search intent
                // form.
                i.setAction(Intent.ACTION_SEARCH);


                if (mSettings.getBoolean("HOME_RUNNING", true)) {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }

            }
            return i;
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);

            // Null means no artist was found, so nothing is started.
            if (result != null) {
                startActivity(result);
            }
        }

    }

    //listen for downloads coming from another threads /////////////////////////////////////////////////////////////////////////////////////////////

    public void registerDownloadListener() {
        // The null check stops a second registration; onDestroy unregisters the receiver and
        // clears the field.
        if (mDownloadUpdateReceiver == null) {
            mDownloadUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // Both download actions have the same effect, a requery of the current loader
                    // so download flags and menu options update.
                    if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
                        //use the loader
                        mLoader.onContentChanged();
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE")) {
                        //use the loader
                        mLoader.onContentChanged();
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            // Registered on the application context, which onDestroy must also use when
            // unregistering.
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mDownloadUpdateReceiver, iFilter);
        }
    }

    //listen for locker updates coming from another threads /////////////////////////////////////////////////////////////////////////////////////////////

    public void registerLockerUpdatesListener() {
        // The null check stops a second registration, as in registerDownloadListener.
        if (mLockerUpdateReceiver == null) {
            mLockerUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // Fires after each processed locker page as well as at the end, so the list
                    // grows during an update.
                    if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED") || action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
                        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
                        // A changed local-music preference needs a new query, so the loader is
                        // rebuilt; otherwise a requery is enough.
                        if (showLocalmusic != mShowLocalMusic) {
                            //re-creates the loader, destroying the loaders of every sort type
                            mShowLocalMusic = showLocalmusic;
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(4);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(6);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(7);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(5);
                            // Uses the saved sort setting to choose the new loader id.
                            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDIRelease.class, mSettings), null, SDIMusicMainReleaseListFragment.this);

                        } else {
                            // Same query, fresh rows from the updated database.
                            mLoader.onContentChanged();
                        }

                    }

                }
            };

            IntentFilter iFilter = new IntentFilter();
            // The filter lists the same two actions that onReceive checks.
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mLockerUpdateReceiver, iFilter);
        }
    }

}
