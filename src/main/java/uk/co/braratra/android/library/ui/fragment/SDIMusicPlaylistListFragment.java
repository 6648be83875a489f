package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.SDIPreferences;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayAsyncTask;

public class SDIMusicPlaylistListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SDIPlaylist>> {

    private static final int PLAY_MENU_ID   = 11;
    private static final int DELETE_MENU_ID = 12;
    private static final int RENAME_MENU_ID = 13;

    // player
    private SDIPlayerService mPlayerService = null;

    // playlists
    private ArrayList<SDIPlaylist> mPlaylists = new ArrayList<SDIPlaylist>();

    private SDIPlaylistsAdapter mAdapter = null;

    // dialog
    private ProgressDialog savingPlaylistDialog = null;

    // save playlist
    private String mLastPlayQueueName = null;
    private RelativeLayout mLoadingRelativeLayout;
    private RelativeLayout mBannerLayout;
    private FragmentActivity mFragmentActivity;
    private SDIPlaylist mChosenPlaylist;
    private Loader<List<SDIPlaylist>> mLoader;

    // preferences
    private SharedPreferences mSettings;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragmentActivity = getActivity();

        mAdapter = new SDIPlaylistsAdapter(mFragmentActivity, R.layout.playlist_row, mPlaylists);
        getListView().setAdapter(mAdapter);

        // apply context menu
        registerForContextMenu(getListView());

        // set up the player service
        mPlayerService = SDIApplication.getApplication().getPlayerService();

        // set up the title bar progress spinner feedback
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

        // initialise the loader to load playlist data
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(0, null, this);

        // set up the banner
        mBannerLayout = (RelativeLayout) getView().findViewById(R.id.banner_layout);
        // The banner is only built below API 11; on newer versions the action bar covers the same
        // actions, so the banner is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBannerLayout.setVisibility(View.GONE);
        } else {
            setupBannerComponents();
        }

        // holds the options (action bar) menu
        setHasOptionsMenu(true);

        // get the user settings
        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_playlist_listview_fragment, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        // clean up the dialog
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check that a fresh token has been obtained and saved
        SDIHelper.checkForTokenAndFinish(mFragmentActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Indexes mPlaylists, which the adapter was built on; this holds only if setData keeps the
        // loaded rows in that same list.
        SDIPlaylist item = mPlaylists.get(position);

        // -10 marks the current play queue entry
        if (item.get_id() == SDIConstants.CURRENT_PLAY_QUEUE_PLAYLIST_ID) {
            Intent i = new Intent(mFragmentActivity, SDIMusicPlayQueueActivity.class);
            startActivity(i);

        } else {

            Intent i = new Intent(mFragmentActivity, SDIMusicPlaylistViewActivity.class);
            i.putExtra("EXTRA_PLAYLIST_ID", item.get_id());
            i.putExtra("EXTRA_PLAYLIST_NAME", item.getName());
            startActivity(i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlistlist_menu, menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Shuffle is hidden when the library has no tracks, since there would be nothing to queue.
        if (SDITrack.getTrackCount() == 0) {
            menu.findItem(R.id.shuffle).setVisible(false);
        } else {
            menu.findItem(R.id.shuffle).setVisible(true);
        }

        // API 11 and above have an action bar, so the title goes there; older versions use the
        // banner layout instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Add a title to the action bar
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            // set title
            StringBuilder sb = new StringBuilder();

            // Large and extra-large screens show a combined section title, such as "Your music |
            // Playlists"; smaller screens show only the playlists title.
            int screenSize = SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                sb.append(getString(R.string.your_music));
                sb.append(" | ");
                sb.append(getString(R.string.playlists));
            } else {
                sb.append(getString(R.string.playlists));
            }

            getActivity().setTitle(sb.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.add_playlist) {
            Map<String, String> flurryEventParameters = new HashMap<String, String>();
            flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
            FlurryAgent.onEvent("FLURRY_EVENT_CODE_ADD_PLAYLIST", flurryEventParameters);
            // The -1 and empty id array mean a new playlist is created with no tracks; the loader
            // is passed so the list can refresh after saving.
            SDIPlaylistHelper.showSaveNewPlaylistDialog(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, new long[0], mLoader);
        } else if (item.getItemId() == R.id.shuffle) {
            if (mPlayerService == null) {
                // Without the player service the shuffle item is still treated as handled, so the
                // event is not passed on.
                return true;
            }
            // Shuffle is switched on before the whole library is queued, so the queue starts in
            // shuffle mode.
            mPlayerService.setShuffle(true);
            new SDIQueueAllSongsForPlayAsyncTask(getActivity(), mPlayerService).execute();
        } else if (item.getItemId() == R.id.player) {
            SDIMusicPlayerActivity.startActivityClearTop(getActivity());
        } else if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (item.getItemId() == R.id.shop) {
            // Update current affinity before switching Activities
            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
            Intent si = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
            si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // HOME_RUNNING defaults to true, so the extra is added unless the setting was stored
            // as false.
            if (mSettings.getBoolean("HOME_RUNNING", true)) {
                si.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
            }
            startActivity(si);
        } else if (item.getItemId() == R.id.your_music) {
            Intent ymi = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
            ymi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ymi);
        } else if (item.getItemId() == R.id.settings) {
            Intent i = new Intent(mFragmentActivity, SDIPreferences.class);
            startActivityForResult(i, 0);
        } else if (item.getItemId() == R.id.downloads) {
            startActivity(new Intent(getActivity(), SDIDownloadTrackListActivity.class));
        } else {
            result = false;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        populateContextMenu(menu, v, acmi);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    /**
     * Populates the context menu with information relative to the chosen item
     */
    private void populateContextMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi) {
        // The current and most recent play queues are stored at the start of the Playlist list,
        // so we don't want to create a Context Menu for those items.
        // 
        // So, only if the item in the list is > 1, create a Context Menu 
        int position = acmi.position;
        // Positions 0 and 1 always hold the two synthetic queue entries the loader prepends (ids
        // -10 and -20), so only index 2 and above are real stored playlists that can be played,
        // deleted or renamed.
        if (position > 1) {
            // The chosen playlist is kept in a field because the context-item callback and the
            // background tasks that follow read it later; each new long-press overwrites it.
            mChosenPlaylist = mPlaylists.get(position);
            menu.setHeaderTitle(mChosenPlaylist.getName());
            menu.add(0, PLAY_MENU_ID, 0, R.string.play);
            menu.add(0, DELETE_MENU_ID, 0, R.string.delete);
            menu.add(0, RENAME_MENU_ID, 0, R.string.rename);
        }
    }

    /**
     * Used to apply the chosen menu choice. 
     */
    private boolean applyMenuChoice(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case PLAY_MENU_ID:
                new PlayPlaylistTrackAsyncTask().execute();
                break;

            case DELETE_MENU_ID:
                new DeletePlaylistAsyncTask().execute();
                break;

            case RENAME_MENU_ID:
                showRenamePlaylistDialog(-1);
                break;

            default:
                result = false;
                break;
        }

        return result;

    }

    /**
     * Launch a dialog that will allow the user to rename a playlist.
     * @param errorResId The resource id of an already created error message. -1 means no error
     */
    private void showRenamePlaylistDialog(int errorResId) {

        // insert custom layout into the alert dialog
        // get the view that the user interacts with
        LayoutInflater li = LayoutInflater.from(mFragmentActivity);
        View dialogView = li.inflate(R.layout.save_playqueue, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setView(dialogView);

        TextView errorTextView = (TextView) dialogView.findViewById(R.id.error_textview);
        final EditText playlistNameEditText = (EditText) dialogView.findViewById(R.id.playlist_name_edittext);

        //
        // set up common dialog items
        //

        // handle user interaction
        // if there is something currently in the text box, don't override it
        if (playlistNameEditText.getText().toString() != null && playlistNameEditText.getText().toString().trim().length() == 0) {

            // pre-populate with the name of the chosen Playlist, unless this is a recall of
            // the RenamePlaylistDialog
            if (-1 == errorResId) {
                // A first opening (errorResId -1) starts from the playlist's current name.
                playlistNameEditText.setText(mChosenPlaylist.getName());
            } else {
                // When coming back to this Dialog after an error, we want to pre-populate the field
                // with whatever the user last had in 
                playlistNameEditText.setText(mLastPlayQueueName);
            }
        }

        // first time in the dialog, so no error message. All other times, display an Error message
        if (-1 != errorResId) {
            errorTextView.setText(errorResId);
        } else {
            errorTextView.setText("");
        }

        // setup dialog buttons
        builder.setTitle(R.string.rename_playlist);
        builder.setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // store the Play Queue name for later user
                mLastPlayQueueName = playlistNameEditText.getText().toString().trim();
                // An empty or blank name reopens the dialog with an error; the entered text is
                // kept in mLastPlayQueueName so the reopened dialog can show it.
                if (mLastPlayQueueName == null || mLastPlayQueueName.length() == 0) {
                    showRenamePlaylistDialog(R.string.playlist_requires_a_name);
                } else {
                    // change the name of the Playlist, and update it in the database
                    mChosenPlaylist.setName(mLastPlayQueueName);
                    new UpdatePlaylistAsyncTask().execute();
                }
                // The current dialog is dismissed in both branches; on error a fresh dialog has
                // already been shown in its place.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets up the banner at the top of the screen.
     * This is mainly to support older versions of Android, which don't include an ActionBar.
     */
    private void setupBannerComponents() {
        // set up the action bar home button callback
        ImageView bannerLogoImageView = (ImageView) mBannerLayout.findViewById(R.id.brand_logo_small_imageview);
        bannerLogoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        TextView title = (TextView) getView().findViewById(R.id.banner_title_textview);
        title.setText(R.string.playlists);

        ImageView bannerIcon = (ImageView) getView().findViewById(R.id.brand_logo_small_imageview);
        bannerIcon.setImageResource(R.drawable.banner_logo_small);

        ImageButton syncImageButton = (ImageButton) mBannerLayout.findViewById(R.id.sync_imagebutton);
        syncImageButton.setBackgroundResource(R.drawable.library_button);
        syncImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // We need to work out if a SDIMusicMainActivity was in the stack, or whether we simply want to return to the existing stack.
                boolean shouldStartMainActivity = true;
                ComponentName callingActivity = mFragmentActivity.getCallingActivity();
                // getCallingActivity is non-null only when this activity was started for a result,
                // so plain launches always start the main activity.
                if (callingActivity != null) {
                    if (mFragmentActivity.getCallingActivity().getClassName().equals(SDIMusicMainActivity.class.getName())) {
                        // we were called by the SDIMusicMainActivity, so simply return to it
                        shouldStartMainActivity = false;
                    }
                }

                // The activity is finished first; when the main activity was the caller, finishing
                // alone returns to it.
                mFragmentActivity.finish();

                if (shouldStartMainActivity) {
                    Intent intent = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 3);
                }
            }
        });

        ImageButton shopImageButton = (ImageButton) mBannerLayout.findViewById(R.id.shop_imagebutton);
        shopImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Update current affinity before switching Activities
                SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
                Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mSettings.getBoolean("HOME_RUNNING", true)) {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }
                startActivity(i);
            }
        });

        getListView().setDivider(getResources().getDrawable(R.drawable.list_item_divider));

        ImageButton playerImageButton = (ImageButton) mBannerLayout.findViewById(R.id.player_imagebutton);
        playerImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A null player service skips the empty-queue check and still opens the player
                // screen.
                if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
                    Toast.makeText(mFragmentActivity, R.string.no_music_queued, Toast.LENGTH_LONG).show();
                } else {
                    if (mPlayerService != null) {
                        // An idle player with no current track (id -1) is first given the last or
                        // a random track, so the player screen has something to show.
                        if ((!mPlayerService.isPlaying() || !mPlayerService.isPlaying()) && -1 == mPlayerService.getCurrentTrackId()) {
                            SDIPlayerService.loadUpLastOrRandomTrack(mFragmentActivity, mPlayerService);
                        }
                    }

                    SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicPlaylistListFragment.this);
                }
            }
        });
    }

    @Override
    public Loader<List<SDIPlaylist>> onCreateLoader(int i, Bundle bundle) {
        // Set the ProgressBar to visible
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        if (mLoadingRelativeLayout != null) {
            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        }
        return new PlaylistListLoader(mFragmentActivity);
    }

    @Override
    public void onLoadFinished(Loader<List<SDIPlaylist>> loader, List<SDIPlaylist> data) {
        // update the stored playlists, notifying the adapter of the change
        mAdapter.setData(data);

        // hide the ProgressBar
        mFragmentActivity.setProgressBarIndeterminateVisibility(false);
        if (mLoadingRelativeLayout != null) {
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SDIPlaylist>> loader) {
        // Clear the data in the adapter
        mAdapter.setData(null);
    }

    /*
    * Loads the playlists on a background thread so as to not lock up the main thread.
    * This Loader wrapper class does the work of getting and returning the list of Playlists from the database.
    */
    public static class PlaylistListLoader extends AsyncTaskLoader<List<SDIPlaylist>> {

        Activity activity;

        public PlaylistListLoader(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public List<SDIPlaylist> loadInBackground() {

            ArrayList<SDIPlaylist> storedPlaylists = new ArrayList<SDIPlaylist>();

            // need to add in the current Play Queue to the top of the list

            // Add the current Play Queue
            SDIPlaylist current = new SDIPlaylist();
            // The id -10 is the marker onListItemClick checks to open the play queue screen
            // instead of a stored playlist.
            current.set_id(SDIConstants.CURRENT_PLAY_QUEUE_PLAYLIST_ID);
            // Add the most recent Play Queue
            SDIPlaylist recent = new SDIPlaylist();
            // The id -20 entry is not matched anywhere in this class, so clicking it opens the
            // playlist view with id -20.
            recent.set_id(SDIConstants.RECENTLY_DOWNLOADED_PLAYLIST_ID);
            // The insertion order matters: the context menu skips exactly the first two positions,
            // so these two entries must stay first and stay two.
            storedPlaylists.add(current);
            storedPlaylists.add(recent);

            // show all stored Playlists
            ArrayList<SDIPlaylist> stored = SDIPlaylist.getAllPlaylists();
            // A null result from storage still yields a list with the two queue entries, never an
            // empty or null list.
            if (stored != null) {
                storedPlaylists.addAll(stored);
            }

            return storedPlaylists;
        }

        /**
         * Called when there is new data to deliver to the client. The 
         * super class will take care of delivering it; 
         * all we have to do is ensure that we adhere to the contract for this method.
         */
        @Override
        public void deliverResult(List<SDIPlaylist> data) {
            // Note that there is nothing extra added in this implementation
            super.deliverResult(data);
        }

        /**
         * Handles a request to start the Loader. <p/> This will cause creation of a task that loads the playlists and executes it on a thread
         */
        @Override
        protected void onStartLoading() {
            // Always reload the content of the Loader
            super.onStartLoading();
            // Loading is forced on every start, so returning to the screen always re-reads the
            // database instead of reusing a cached result.
            forceLoad();
        }
    }

    /**
     * Plays the chosen Playlist by handing its tracks to the player service.
     */
    class PlayPlaylistTrackAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Show the ProgressBar to indicate load status
            mFragmentActivity.setProgressBarIndeterminateVisibility(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicPlaylistListFragment PlayPlaylistTrackAsyncTask");

            if (mPlayerService != null) {
                // The track lookup runs only when the player service exists; a null track result
                // starts nothing, but onPostExecute still finishes and opens the player.
                Vector<SDIPlaylistTrack> tracks = SDIPlaylistTrack.getPlaylistTracksByPlaylistId(mChosenPlaylist.get_id());
                if (tracks != null) {
                    mPlayerService.createAndStartPlaylist(tracks);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // make the ProgressBar invisible after load
            mFragmentActivity.setProgressBarIndeterminateVisibility(false);

            // switch into the player and finish this activity
            mFragmentActivity.finish();
            SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicPlaylistListFragment.this);
        }
    }

    /**
     * Deletes the Playlist and its tracks from the local database.
     */
    class DeletePlaylistAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Show the ProgressBar to indicate load status
            mFragmentActivity.setProgressBarIndeterminateVisibility(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Thread.currentThread().setName("SDIMusicPlaylistListFragment DeletePlaylistAsyncTask");
            SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getWritableDatabase();
            // The playlist row and its track rows are removed with separate calls on the same
            // writable database, not inside a transaction here.
            SDIPlaylist.delete(mChosenPlaylist.get_id(), db);
            SDIPlaylistTrack.deletePlaylistTracksForPlaylistId(mChosenPlaylist.get_id(), db);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // make the ProgressBar invisible after load
            mFragmentActivity.setProgressBarIndeterminateVisibility(false);

            // delay updating the Loader until all data has been changed
            mLoader.onContentChanged();
        }
    }

    /**
     * Updates the Playlist in the local database.
     * Called when the user renames a Playlist.
     */
    class UpdatePlaylistAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Show the ProgressBar to indicate load status
            mFragmentActivity.setProgressBarIndeterminateVisibility(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicPlaylistListFragment UpdatePlaylistAsyncTask");
            // The new name was already set on mChosenPlaylist by the dialog before this task
            // started, so this only writes it back.
            mChosenPlaylist.update(SDIApplication.getApplication().getDbHelper().getWritableDatabase());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // make the ProgressBar invisible after load
            mFragmentActivity.setProgressBarIndeterminateVisibility(false);

            // delay updating the Loader until all data has been changed
            mLoader.onContentChanged();
        }
    }
}
