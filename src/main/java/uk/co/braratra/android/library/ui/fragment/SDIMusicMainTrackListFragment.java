/*
 * Shows the user's music library as a list of tracks read from the local SQLite database by a
 * cursor loader, where the loader id (0 to 3) picks the sort order of the query. A tap plays a
 * downloaded track through the bound player service, or queues a missing one for download. A long
 * press captures the row into the mChosenTrack fields, and the context menu, the playlist dialog
 * and the shop task then act on those fields. Download and library-update broadcasts, player
 * callbacks and preference changes either reload the current loader or rebuild it with a new
 * query. onActivityCreated must run first, since it creates the adapter, reads both preference
 * stores, binds the service and starts the loader that later callbacks use; onDestroy unbinds and
 * unregisters.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTrackAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDITrackAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIUpdateDownloadTracksAsyncTask;

/**
 * The interfaces let this fragment receive cursor loads, player-service events and clicks from the
 * playlist chooser dialog, which is opened with this fragment as its listener.
 */
public class SDIMusicMainTrackListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SDIServiceBindingInterface, SDIPlayerServiceListener, DialogInterface.OnClickListener {

    /**
     * Context-menu item ids; applyMenuChoice switches on them, so each must stay distinct.
     */
    private static final int ADD_TRACK_TO_PLAYLIST = 6;
    private static final int DELETE_TRACK_MENU_ID = 11;
    private static final int DOWNLOAD_TRACK_MENU_ID = 7;
    private static final int PLAY_TRACK_MENU_ID = 5;
    private static final int QUEUE_TRACK_MENU_ID = 8;
    private static final int SHOP_FOR_ARTIST_MENU_ID = 20;

    /**
     * Private preferences hold the song sort setting and HOME_RUNNING; mSharedPreferences below
     * holds show_local_music_preference.
     */
    private SharedPreferences mSettings;
    private SharedPreferences mSharedPreferences;
    private SDITrackAdapter mAdapter;
    private FragmentActivity mFragmentActivity;
    private Loader<Cursor> mLoader;

    private RelativeLayout mLoadingRelativeLayout;

    /**
     * Starts at the purchase-date value and changes only through the sort dialog, where it picks
     * the preselected entry and is saved under SONGS_SORT.
     */
    private String songsSortType = "SONGS_SORT_TYPE_PURCHASE_DATE";

    /**
     * Shared with the adapter and handed to it at construction.
     */
    private List<Long> mDownloadTracks = new ArrayList<Long>();

    /**
     * Set as soon as binding is requested, before the connection arrives, so doUnbindPlayerService
     * can tell whether unbindService is needed.
     */
    boolean isBoundToPlayerService = false;
    boolean isBoundToLockerUpdateService = false;

    private SDIPlayerService mPlayerService;

    private BroadcastReceiver mLockerUpdateReceiver = null;
    private BroadcastReceiver mDownloadUpdateReceiver = null;

    /**
     * Row snapshot of the tapped or long-pressed track, filled from cursor columns 0 (id), 1 (sdi
     * id), 2 (title), version, 7 (download date) and 5 (type). applyMenuChoice, onClick and
     * ShopForArtistAsyncTask read these later, because a MenuItem does not carry the row.
     */
    private long mChosenTrackId = -1;
    private long mChosenTrackSdiId = -1;
    private String mChosenTrackTitle = null;
    private String mChosenTrackVersion = null;
    /**
     * Zero means the track has no download date, so it is treated as not downloaded.
     */
    private long mChosenTrackDownloadDate = 0;
    /**
     * Type 0 is the non-local kind, the only kind that may be removed from the phone or opened as
     * an artist page in the shop.
     */
    private int mChosenTrackType = 0;
    private ProgressDialog savingPlaylistDialog = null;
    private String mLastPlayQueueName = null;

    /**
     * Last applied value of show_local_music_preference. Each query string is built from it when
     * the loader is created, so a change forces the loaders to be rebuilt rather than just
     * reloaded.
     */
    private boolean mShowLocalMusic = false;

    /**
     * Registers this fragment as a player listener as soon as the binder arrives.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPlayerService = ((SDIPlayerService.LocalBinder)service).getService();
            mPlayerService.addPlayerServiceListener(SDIMusicMainTrackListFragment.this);
            // A reload is triggered only if a known track is actually playing, so the list can
            // reflect the current track.
            if (-1 != mPlayerService.getCurrentTrackId() && mPlayerService.isPlaying()) {
                trackPlaying(mPlayerService.getCurrentTrackId());
            }
            if (null != mPlayerService.getmOneShotPath()) {
                trackPlayingUnknown(mPlayerService.getmOneShotPath());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // With the service gone, queueTrack and list taps skip all player calls.
            mPlayerService = null;
        }
    };


    public SDIPlayerService getmPlayerService() {
        return mPlayerService;
    }

    /**
     * The order matters: the adapter, both preference stores and the loading layout must exist
     * before initLoader, because onCreateLoader shows the loading layout and onLoadFinished fills
     * the adapter.
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mFragmentActivity = getActivity();

        mAdapter = new SDITrackAdapter(mFragmentActivity, this, null, mDownloadTracks);
        getListView().setAdapter(mAdapter);

        mSettings =  SDIApplication.getApplication().getPrivateSharedPreferences();
        mSharedPreferences = SDIApplication.getApplication().getPublicSharedPreferences();

        registerForContextMenu(getListView());

        doBindPlayerService();

        registerDownloadListener();
        registerLockerUpdatesListener();

        // The empty view stays hidden until a load finishes with no rows, so the empty message
        // does not flash while loading.
        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }

        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

        setHasOptionsMenu(true);

        getListView().setFastScrollEnabled(true);

        // SDIHelper.getSortType picks the loader id, and onCreateLoader only builds a query for
        // ids 0 to 3.
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDITrack.class, mSettings), null, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_main_tracklist_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onEndSession in onStop, so each visible period forms one analytics session.
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy () {

        // Dismissing the dialog prevents a window leak once the fragment's activity goes away.
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }

        // mPlayerService is non-null only after onServiceConnected, so unbinding is skipped if the
        // connection never arrived.
        if (null != mPlayerService) {
            doUnbindPlayerService();
        }

        // The receivers were registered on the application context, so they are unregistered
        // there; otherwise they would keep firing into a destroyed fragment. The fields are
        // cleared so the register methods would create new receivers.
        if (null != mLockerUpdateReceiver) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mLockerUpdateReceiver);
            mLockerUpdateReceiver = null;
        }

        if (null != mDownloadUpdateReceiver) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mDownloadUpdateReceiver);
            mDownloadUpdateReceiver = null;
        }

        super.onDestroy();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume () {

        // Compares the stored preference with the last applied value. Example: the user turns on
        // local music in settings and comes back; true != false, so all four possible loader ids
        // are destroyed and the stored sort id is restarted with a query that includes local
        // tracks.
        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);

        if (showLocalmusic != mShowLocalMusic) {
            mShowLocalMusic = showLocalmusic;
            mFragmentActivity.getSupportLoaderManager().destroyLoader(0);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(2);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(3);
            mFragmentActivity.getSupportLoaderManager().destroyLoader(1);
            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDITrack.class, mSettings), null, this);
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 with result code -2 causes a reload; other results are ignored.
        if (requestCode == 0) {

            if (resultCode == -2) {
                mLoader.onContentChanged();
            }

        }

    }

    public void onListItemClick(ListView l, View v, int position, long id) {

        // Moves the shared adapter cursor to the tapped row before reading from it, leaving it at
        // that row afterwards.
        mAdapter.getCursor().moveToPosition(position);

        mChosenTrackId = mAdapter.getCursor().getLong(0);
        mChosenTrackSdiId = mAdapter.getCursor().getLong(1);
        mChosenTrackTitle = mAdapter.getCursor().getString(2);
        // Version is looked up by column name, while the other values use fixed column positions.
        mChosenTrackVersion = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("version"));

        mChosenTrackDownloadDate = mAdapter.getCursor().getLong(7);

        // If chosen track is on SDCard, attempt to play track
        if (0 != mChosenTrackDownloadDate && SDITrackHelper.isTrackOnSDCard(mFragmentActivity, mChosenTrackTitle, mChosenTrackId, mChosenTrackSdiId, mAdapter.getCursor().getInt(5))) {

            // If the service is not yet bound, the tap does nothing.
            if (null != mPlayerService) {
                // Tapping a track other than the current one reloads the whole list into the play
                // queue; tapping the current track just opens the player screen.
                if (mPlayerService.getCurrentTrackId() != mAdapter.getCursor().getLong(0)) {

                    // Load the track list into the play queue, starting at the chosen track
                    SDIHelper.loadUpTrackListTracks(mAdapter, mPlayerService, mFragmentActivity, mChosenTrackId);

                } else {
                    SDIMusicPlayerActivity.startActivityForResultClearTop(this);
                }
            }

        } else if(mAdapter.getCursor().getInt(5) == 0) {

            // Check if track is already queued for download
            SDIDownloadTrack dt = SDIDownloadTrack.getDownloadTrackForSdiId(mChosenTrackSdiId);
            // Already queued tracks open the download list instead of being queued again.
            if (null == dt) {

                SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, false, SDIApplication.getApplication().getDbHelper().getWritableDatabase());

                Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class);
                // Starts the download service so it works on the queue entry just added.
                SDIApplication.getApplication().getApplicationContext().startService(i);

            } else {
                // Launch into Downloading Track List

                Intent i = new Intent(mFragmentActivity, SDIDownloadTrackListActivity.class);
                startActivity(i);
            }

        }
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and inflated again on every prepare, so titles and visibility always
        // follow the current state.
        menu.clear();

        MenuInflater inflater = mFragmentActivity.getMenuInflater();
        inflater.inflate(R.menu.my_music_menu, menu);

        // Set title text for player bar toggle
        if (((SDIMusicMainActivity)mFragmentActivity).getPlayerBar() != null) {
            if (((SDIMusicMainActivity)mFragmentActivity).getPlayerBar().getVisibility() == View.VISIBLE) {
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
            } else {
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
            }
        }

        // Shuffle is hidden only when a cursor has loaded with zero rows; before the first load
        // the cursor is null and shuffle stays visible.
        if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() == 0) {
            menu.findItem(R.id.shuffle).setVisible(false);

        } else {
            menu.findItem(R.id.shuffle).setVisible(true);
        }


    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.sort) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
            builder.setTitle(getResources().getString(R.string.sort_by));

            Vector<String> items = new Vector<String>();
            // Stays -1 if the current sort label is not found among the dialog items, so no entry
            // is preselected.
            int index = -1;
            for (int x = 0; x < SDIHelper.getSortDialogItems(mFragmentActivity).length; x++) {
                items.add(SDIHelper.getSortDialogItems(mFragmentActivity)[x]);
            }

            if (songsSortType.equals("SONGS_SORT_TYPE_ATOZ")) {
                index = items.indexOf(getResources().getString(R.string.atoz));
            } else if (songsSortType.equals("SONGS_SORT_TYPE_PURCHASE_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_purchased));
            } else if (songsSortType.equals("SONGS_SORT_TYPE_DOWNLOAD_DATE")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded));
            } else if (songsSortType.equals("SONGS_SORT_TYPE_DOWNLOAD_DATE_NAME")) {
                index = items.indexOf(getResources().getString(R.string.recently_downloaded_a_z));
            }

            // The chosen label maps to a loader id matching onCreateLoader: A to Z is 0, recently
            // purchased is 1, recently downloaded is 2 and recently downloaded A to Z is 3.
            builder.setSingleChoiceItems(SDIHelper.getSortDialogItems(mFragmentActivity), index, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    String orderBy = SDIHelper.getSortDialogItems(mFragmentActivity)[item];
                    // If the label matches no known string, the id stays 0 (the A to Z query)
                    // while songsSortType keeps its old value.
                    int selectedSongsSortType = 0;

                    if (orderBy.equals(getString(R.string.atoz))) {
                        songsSortType = "SONGS_SORT_TYPE_ATOZ";
                        selectedSongsSortType = 0;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded))) {
                        songsSortType = "SONGS_SORT_TYPE_DOWNLOAD_DATE";
                        selectedSongsSortType = 2;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_downloaded_a_z))) {
                        songsSortType = "SONGS_SORT_TYPE_DOWNLOAD_DATE_NAME";
                        selectedSongsSortType = 3;
                    } else if (orderBy.equals(getResources().getString(R.string.recently_purchased))) {
                        songsSortType = "SONGS_SORT_TYPE_PURCHASE_DATE";
                        selectedSongsSortType = 1;
                    }

                    // The active loader could have any of the four ids, so all of them are
                    // destroyed before the chosen one is started; otherwise an old loader could
                    // still deliver cursors.
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(0);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(2);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(3);
                    mFragmentActivity.getSupportLoaderManager().destroyLoader(1);
                    mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(selectedSongsSortType, null, SDIMusicMainTrackListFragment.this);

                    // commit writes the new sort setting synchronously on the UI thread.
                    if (mSettings != null) {
                        SharedPreferences.Editor settingsEditor = mSettings.edit();
                        settingsEditor.putString("SONGS_SORT", songsSortType);
                        settingsEditor.commit();
                    }

                    // Closes the dialog as soon as a choice is made; the list has no confirm
                    // button.
                    dialog.cancel();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu items are added before the superclass runs its own handling.
        populateTracksMenu(menu, v, acmi);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Choices this fragment does not handle return false and fall back to the superclass.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    /**
     * Snapshots the long-pressed row at the moment the menu opens. Downloaded tracks get play, add
     * to playlist and queue, plus remove for type 0. Tracks without a download date get download
     * and queue. Every track gets shop for artist.
     */
    private void populateTracksMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi) {

        mAdapter.getCursor().moveToPosition(acmi.position);

        mChosenTrackId = mAdapter.getCursor().getLong(0);
        mChosenTrackSdiId = mAdapter.getCursor().getLong(1);
        mChosenTrackTitle = mAdapter.getCursor().getString(2);
        mChosenTrackVersion = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("version"));
        mChosenTrackDownloadDate = mAdapter.getCursor().getLong(7);

        mChosenTrackType = mAdapter.getCursor().getInt(5);

        menu.setHeaderTitle(mChosenTrackTitle);
        if (0 != mChosenTrackDownloadDate) {
            menu.add(0, PLAY_TRACK_MENU_ID, 0, R.string.play);
            menu.add(0, ADD_TRACK_TO_PLAYLIST, 0, R.string.add_to_playlist);
            menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);

            // Only non-local tracks can be removed from the phone
            if (mChosenTrackType == 0) {
                menu.add(0, DELETE_TRACK_MENU_ID, 0, R.string.remove_from_phone);
            }
        } else {
            menu.add(0, DOWNLOAD_TRACK_MENU_ID, 0, R.string.download);
            menu.add(0, QUEUE_TRACK_MENU_ID, 0, R.string.add_to_play_queue);
        }

        menu.add(0, SHOP_FOR_ARTIST_MENU_ID, 0, R.string.shop_for_artist);

    }

    private boolean applyMenuChoice(MenuItem item) {

        // The writable database is obtained before the switch, for the download queue calls that
        // need it.
        SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getWritableDatabase();

        switch (item.getItemId()) {
            case PLAY_TRACK_MENU_ID:
                SDIHelper.loadUpTrackListTracks(mAdapter, mPlayerService, mFragmentActivity, mChosenTrackId);
                return true;

            case ADD_TRACK_TO_PLAYLIST:
                // The chooser reports back through onClick below, with this fragment as its
                // listener.
                SDIPlaylistHelper.showSelectPlaylistsDialog(mFragmentActivity, this);
                return true;

            case DOWNLOAD_TRACK_MENU_ID:
                SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, false, db);
                SDIApplication.getApplication().getApplicationContext().startService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class));
                return true;

            case DELETE_TRACK_MENU_ID:

                SDIDeleteTrackAsyncTask deleteOp = new SDIDeleteTrackAsyncTask(mFragmentActivity, mChosenTrackTitle, mChosenTrackId, mChosenTrackSdiId, mChosenTrackType);
                // The delete task receives its own copy of the chosen values, so a later row
                // selection does not affect a running delete.
                deleteOp.execute();

                return true;

            case QUEUE_TRACK_MENU_ID:

                // A downloaded track goes into the player's queue; a missing one is added to the
                // download queue with the flag set to true. The list then reloads so the row shows
                // its new state.
                if (0 != mChosenTrackDownloadDate) {
                    queueTrack(mChosenTrackId);
                } else {
                    SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, true, db);
                }
                mLoader.onContentChanged();

                return true;

            case SHOP_FOR_ARTIST_MENU_ID:
                // The database lookups for the artist run off the UI thread, inside the task.
                new ShopForArtistAsyncTask().execute();
                return true;

            default:
                return false;

        }
    }

    /**
     * Positive opens the dialog to create a new playlist holding the chosen track. Any other value
     * of which is passed as the playlist choice to the append task.
     */
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            SDIPlaylistHelper.showSaveNewPlaylistDialog(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, new long [] {mChosenTrackId}, null);
        } else {
            // Using which to decide playlist to add to
            new SDIAppendToPlaylistAsyncTask(which, mFragmentActivity, savingPlaylistDialog, new long [] {mChosenTrackId}).execute();
        }

        dialog.dismiss();

    }

    /**
     * result is a string resource id. The retry button is shown for any message except the
     * empty-library one and is never hidden again here, so the empty-library message from
     * onLoadFinished shows text only.
     */
    private void populateEmptyLayout(int result) {
        LinearLayout mErrorLayout = (LinearLayout) getListView().getEmptyView();

        TextView t = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        Button b = (Button) mErrorLayout.findViewById(R.id.retry_button);

        t.setText(result);
        t.setVisibility(View.VISIBLE);

        if (result != R.string.no_tracks_in_your_music_library) {
            b.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starting the service before binding keeps it running after this fragment unbinds, so
     * playback survives the fragment.
     */
    void doBindPlayerService() {

        // Start service so it keeps running after unbinding
        SDIApplication.getApplication().getApplicationContext().startService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class));

        //Bind to the service
        SDIApplication.getApplication().getApplicationContext().bindService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        isBoundToPlayerService = true;
    }

    /**
     * The listener is removed before unbinding so the service stops calling back into this
     * fragment.
     */
    void doUnbindPlayerService() {
        if (isBoundToPlayerService ) {
            // Unregister our SDIPlayerServiceListener
            if (mPlayerService != null) {
                mPlayerService.removePlayerServiceListener(this);
            }
            SDIApplication.getApplication().getApplicationContext().unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }

    public void trackPlaying(long trackId) {
        // mLoader is null until onActivityCreated starts a loader, and a player callback may
        // arrive before that.
        if (null != mLoader) {
            mLoader.onContentChanged();
        }
    }

    public void playerPositionUpdatedManually() {
        // Do nothing
    }

    public void trackPlayingUnknown(String path) {
        // Do nothing
    }

    public void playerShuttingDown() {
        // Do nothing
    }

    public void playerStopped() {
        // Do nothing
    }

    public void added() {
        // Do nothing
    }

    public void queueTrack(long trackId) {
        // If the service is not bound, the track is silently not queued.
        if (null != mPlayerService) {
            mPlayerService.addTracksToQueue(new long[] {trackId});
        }
    }

    /**
     * Works out where to shop in the background and starts the activity on the UI thread in
     * onPostExecute. It reads the mChosenTrack fields when it runs, not when it was created.
     */
    class ShopForArtistAsyncTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {

            // Naming the thread makes this work easy to find in thread dumps.
            Thread.currentThread().setName("ShopForArtistAsyncTask");

            long mChosenReleaseId = -1;
            long mChosenArtistSdiId = -1;

            Intent i = null;

            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);

            // For type 0 the artist page needs the artist sdi id, found via track, then release,
            // then artist. If either lookup yields -1, the intent is dropped and nothing opens.
            if (mChosenTrackType == 0) {
                i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (-1 != mChosenTrackId) {
                    mChosenReleaseId = SDITrack.getById(mChosenTrackId).getReleaseId();
                }

                if (-1 != mChosenReleaseId) {
                    mChosenArtistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(mChosenReleaseId, mFragmentActivity);
                }

                if (-1 != mChosenArtistSdiId) {


                    Map <String, String> flurryEventParameters = new HashMap<String, String>();
                    flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", SDIArtist.getBySdiIdAndType(mChosenArtistSdiId, 0).getName());
                    // The country code falls back to an empty string when COUNTRY_SETTING is
                    // absent.
                    flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
                    FlurryAgent.onEvent("FLURRY_EVENT_CODE_YOUR_MUSIC_SHOP_FOR_ARTIST_LONG_PRESS", flurryEventParameters);

                    i.putExtra("ARTIST_SDIID_EXTRA", mChosenArtistSdiId);
                    i.putExtra("ARTIST_NAME_EXTRA", SDIArtist.getBySdiIdAndType(mChosenArtistSdiId, 0).getName());

                    // HOME_RUNNING defaults to true, so the switching-back extra is added unless
                    // the setting is explicitly false.
                    if (mSettings.getBoolean("HOME_RUNNING", true)) {
                        i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                    }


                } else {
                    i = null;
                }
            } else {
                i = new Intent(mFragmentActivity, SDIShopSearchActivity.class);
                i.putExtra("QUERY_TYPE_KEY", "QUERY_TYPE_STORE");
                long releaseId = SDITrack.getById(mChosenTrackId).getReleaseId();
                i.putExtra(SearchManager.QUERY, SDIReleaseArtist.getArtistNameForReleaseId(releaseId, mFragmentActivity));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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

            // A null intent, from a failed artist lookup, opens nothing.
            if (null != result) {
                startActivity(result);
            }
        }
    };

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The progress indicators are shown for every load; onLoadFinished hides them again.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);

        if (null != mLoadingRelativeLayout) {
            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        }

        JSASQLiteDatabaseCursorLoader loader = null;

        String select = null;
        // Each case uses the same database and loader class and differs only in ORDER of the query
        // and the local-music flag. An id outside 0 to 3 returns null.
        switch(id) {
            case 0:
                select = SDITrack.getAllTracksTitleArtistNameReleaseTitleByTitleQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 1:
                select = SDITrack.getAllTracksTitleArtistNameReleaseTitleByPurchaseDateDescQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 2:
                select = SDITrack.getAllTracksTitleArtistNameReleaseTitleByDownloadDateDescQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
            case 3:
                select = SDITrack.getAllTracksTitleArtistNameReleaseTitleByDownloadDateDescNameQueryString(mShowLocalMusic);
                loader = new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, null, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
                break;
        }


        return loader;

    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Once the fragment is detached, its list view and activity may be gone, so all view
        // updates are skipped.
        if (this.isAdded()) {
            // A null cursor keeps the previous one in the adapter, but the list is still treated
            // as empty below.
            if (null != data) {
                mAdapter.changeCursor(data);
            }

            if (data == null || data.getCount() == 0) {

                if (getListView().getEmptyView() != null) {
                    populateEmptyLayout(R.string.no_tracks_in_your_music_library);
                }
            }

            // The title-bar spinner is kept while the host SDIMusicMainActivity reports a library
            // update in progress; any other host always hides it.
            if (!(mFragmentActivity instanceof SDIMusicMainActivity) || (mFragmentActivity instanceof SDIMusicMainActivity && !((SDIMusicMainActivity)mFragmentActivity).ismLockerUpdating())) {
                mFragmentActivity.setProgressBarIndeterminateVisibility(false);

                if (mLoadingRelativeLayout != null) {
                    mLoadingRelativeLayout.setVisibility(View.GONE);
                }
            }

            // Update downloading state in case items need to be changed
            new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
        }

        // Runs even when the fragment is detached or a library update is running, so the loading
        // layout always disappears once a load finishes.
        if (null != mLoadingRelativeLayout) {
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    public void registerDownloadListener() {
        // The null check stops the same receiver being registered twice.
        if (null == mDownloadUpdateReceiver) {
            mDownloadUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    // A finished download only refreshes download state; a complete download or a
                    // queue change also reloads the cursor, since the track rows themselves
                    // change.
                    if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                        if (null != mLoader) mLoader.onContentChanged();
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                        if (null != mLoader) {
                            mLoader.onContentChanged();
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mDownloadUpdateReceiver, iFilter);
        }
    }

    public void registerLockerUpdatesListener() {
        // Each processed library page or finished update reloads the list. If the local-music
        // preference changed in the meantime, the loaders are rebuilt as in onResume, because a
        // plain reload would keep the old query.
        if (null == mLockerUpdateReceiver) {
            mLockerUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED") || action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
                        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
                        if (showLocalmusic != mShowLocalMusic) {
                            mShowLocalMusic = showLocalmusic;
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(0);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(2);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(3);
                            mFragmentActivity.getSupportLoaderManager().destroyLoader(1);
                            mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(SDIHelper.getSortType(SDITrack.class, mSettings), null, SDIMusicMainTrackListFragment.this);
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
}
