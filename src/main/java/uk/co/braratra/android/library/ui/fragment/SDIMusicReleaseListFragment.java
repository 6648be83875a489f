/*
 * Lists one artist's releases from the local database and lets the user play, queue, download or
 * add a release to a playlist. The artist id comes from the host activity's "sdiartist" extra. A
 * cursor loader fills the list while LoadArtistAsyncTask loads the artist record, and whichever
 * finishes with the artist present fills the header views. The fragment starts and binds the
 * player service and binds to the locker update service without auto-create. It listens for
 * download, locker and storage broadcasts that reload the list or toggle the sync indicator, and
 * several outcomes end the host activity with a negative result code.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistListActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseTrackListActivity;
import uk.co.braratra.android.library.ui.SDIPreferences;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistXLargeActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.SDIReleaseAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromReleasesAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;

/**
 * Acts as its own loader callbacks, so the release query can use the artistId field. It is also
 * the click listener of the playlist chooser dialog, so a chosen playlist can be filled from
 * mChosenReleaseId.
 */
public class SDIMusicReleaseListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
        , DialogInterface.OnClickListener {

    /**
     * Set from a background thread by LoadArtistAsyncTask and null until that task ends, or when
     * the lookup returns null; each reader in this class checks it for null first.
     */
    private SDIArtist mArtist;

    /**
     * Context menu item ids. populateReleasesMenu adds items with these values and applyMenuChoice
     * switches on them, so each must stay distinct from the others.
     */
    private static final int PLAY_ALL_FOR_RELEASE = 16;
    private static final int ADD_TO_PLAYLIST = 18;
    private static final int DOWNLOAD_ALL_FOR_RELEASE_MENU_ID = 10;
    private static final int QUEUE_ALL_FOR_RELEASE = 17;
    /**
     * Entity type stored on the SDIMusicItem that is sent to the release activity on extra-large
     * screens.
     */
    static final int RELEASE = 1;

    private ImageView mArtistImageView;
    private Button mShopForArtistButton;
    private ImageView mDropShadowImageView;
    /**
     * Looked up in configureViews and set to the artist name only when the current layout contains
     * it.
     */
    private TextView mArtistNameTextView;

    private RelativeLayout mBannerLayout;
    /**
     * Looked up in both branches of onActivityCreated, including when the banner is hidden, so the
     * locker receiver and service callbacks can always toggle it with the progress bar.
     */
    private ImageButton syncImageButton;
    private ProgressBar syncProgressBar;
    private RelativeLayout mLoadingRelativeLayout;

    private SDIPlayerService mPlayerService;

    /**
     * Read for the HOME_RUNNING and ACCESS_TOKEN values; assigned at the end of onActivityCreated.
     */
    private SharedPreferences mSettings;
    private SDIReleaseAdapter mAdapter;


    /**
     * Guards doBindPlayerService and doUnbindPlayerService, so the fragment binds at most once and
     * unbinds only a connection it made.
     */
    boolean isBoundToPlayerService = false;

    private SDILockerUpdateService mLockerUpdateService = null;
    /**
     * Set true as soon as a bind is requested, not only on connection, so onPause and
     * onDestroyView also unbind a request that is still pending.
     */
    boolean isBoundToLockerUpdateService = false;

    /**
     * Each receiver is created once by its register method, then unregistered and set back to null
     * in onDestroy; null means not registered.
     */
    private BroadcastReceiver mLockerUpdateReceiver = null;
    private BroadcastReceiver mDownloadUpdateReceiver = null;
    private BroadcastReceiver mUnmountReceiver = null;

    private ProgressDialog savingPlaylistDialog = null;
    /**
     * Assigned by initLoader in onActivityCreated, after the receivers are registered, so the
     * receivers check it for null before use.
     */
    private Loader<Cursor> mLoader;
    private FragmentActivity mFragmentActivity;

    private String mLastPlayQueueName = null;
    /**
     * Stays -1 when the host intent has no "sdiartist" extra; the loader query and the artist
     * lookup then run with -1.
     */
    private long artistId = -1L;
    /**
     * Written by populateReleasesMenu when a context menu opens. applyMenuChoice and the playlist
     * dialog's onClick read it, so they act on the last row that was long-pressed.
     */
    private long mChosenReleaseId = -1L;

    boolean mLoadingReleases = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();

        // artistId must be read before initLoader below, because onCreateLoader binds it as the
        // query argument.
        Bundle extras = mFragmentActivity.getIntent().getExtras();
        if (extras != null) {
            artistId = extras.getLong("sdiartist", -1);
        }

        // The adapter starts with no cursor and must exist before initLoader, because the loader
        // callbacks call changeCursor on it.
        mAdapter = new SDIReleaseAdapter(mFragmentActivity, null);
        getListView().setAdapter(mAdapter);
        registerForContextMenu(getListView());

        if (!isBoundToPlayerService) {
            doBindPlayerService();
        }

        mBannerLayout = (RelativeLayout) getView().findViewById(R.id.banner_layout);

        // On Honeycomb and later the in-layout banner is hidden and the title goes to the action
        // bar in onPrepareOptionsMenu. Older versions wire the banner's buttons instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBannerLayout.setVisibility(View.GONE);
            syncProgressBar = (ProgressBar) mBannerLayout.findViewById(R.id.progress_small);
            syncImageButton = (ImageButton) mBannerLayout.findViewById(R.id.sync_imagebutton);
        } else {
            setupBannerComponents();
        }

        // Found before initLoader because onCreateLoader shows this layout and onLoadFinished
        // hides it again.
        mLoadingRelativeLayout = (RelativeLayout) this.getView().findViewById(R.id.loading_layout);
        // These receivers are registered before mLoader is assigned on the next lines, which is
        // why their handlers null-check mLoader.
        registerExternalStorageListener();
        registerDownloadListener();
        registerLockerUpdatesListener();
        // Loader id 0. If a loader with this id already exists, the LoaderManager reuses it and
        // delivers its last cursor instead of starting a new query.
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(0, null, this);
        // Loads the artist off the UI thread; its onPostExecute then fills the header views.
        new LoadArtistAsyncTask().execute();

        // The empty view stays hidden during the first load, and onLoadFinished shows it only when
        // no rows come back.
        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }
        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_releaselist_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }
        // The receivers were registered on the application context, so they are unregistered on
        // that same context. Nulling each one lets onDestroy run again from onPause or onResume
        // without unregistering twice.
        if (mUnmountReceiver != null) {
            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .unregisterReceiver(mUnmountReceiver);

            mUnmountReceiver = null;
        }
        if (mLockerUpdateReceiver != null) {
            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .unregisterReceiver(mLockerUpdateReceiver);
            mLockerUpdateReceiver = null;
        }

        if (mDownloadUpdateReceiver != null) {
            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .unregisterReceiver(mDownloadUpdateReceiver);
            mDownloadUpdateReceiver = null;
        }
    }


    @Override
    public void onPause() {
        // When external storage is not mounted, onDestroy is run here, which dismisses the dialog
        // and unregisters all three receivers.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            onDestroy();
        }
        // The locker service is unbound on every pause and a bind is requested again in onResume,
        // so the sync indicator is refreshed from isUpdating each time the fragment returns.
        if (isBoundToLockerUpdateService) {
            doUnbindLockerUpdateService();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        SDIHelper.checkForTokenAndFinish(mFragmentActivity);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            onDestroy();
        }

        // If the service is connected and syncing, the progress bar replaces the sync button. If
        // it is not connected, a bind is requested, and lockerUpdateServiceConnection makes the
        // same check once a connection arrives.
        if (mLockerUpdateService != null) {
            if (mLockerUpdateService.isUpdating()) {
                syncProgressBar.setVisibility(View.VISIBLE);
                syncImageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (!isBoundToLockerUpdateService) {
                doBindLockerUpdateService();
            }
        }

        SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", mFragmentActivity);
    }


    @Override
    public void onDestroyView() {
        // Both services are unbound together with the view. Their flags make each call do nothing
        // if that service is already unbound.
        doUnbindPlayerService();
        doUnbindLockerUpdateService();
        super.onDestroyView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A -2 result from a release screen (request 2) or from settings (request 0) reloads the
        // list and stops any locker update that is running. If the stored ACCESS_TOKEN is then
        // missing or empty, the host activity also ends with -2.
        if ((requestCode == 2 || requestCode == 0) && resultCode == -2) {
            mLoader.onContentChanged();

            if (mLockerUpdateService != null) {
                // The sync indicator is reset here directly, without waiting for a locker
                // broadcast.
                mLockerUpdateService.stopSelf();
                syncProgressBar.setVisibility(View.INVISIBLE);
                syncImageButton.setVisibility(View.VISIBLE);
            }

            if (mSettings == null) {
                mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
            }
            String accessToken = mSettings.getString("ACCESS_TOKEN", "");
            if (accessToken == null || accessToken.length() == 0) {
                mFragmentActivity.setResult(-2);
                mFragmentActivity.finish();
            }
        } else if (resultCode == -3) {
            mFragmentActivity.setResult(-3);
            mFragmentActivity.finish();
        } else if (resultCode == -4) {
            mFragmentActivity.setResult(-4);
            mFragmentActivity.finish();
        } else if (resultCode == -6) {
            mFragmentActivity.setResult(-6);
            mFragmentActivity.finish();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_music_simple_menu, menu);

        // mArtist may still be loading when the menu is built; in that case download_all stays
        // enabled.
        if (mArtist != null) {
            if (mArtist.getIsDownloadedFlag() == 1) {
                menu.findItem(R.id.download_all).setEnabled(false);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is shown, so shuffle shows only while the artist has at least
        // one downloaded track. A null or zero-length array hides it.
        long[] ltracks = SDITrackArtist.getAllDownloadedTrackIdsByArtist(artistId);

        if (ltracks == null || (ltracks != null && ltracks.length == 0)) {
            menu.findItem(R.id.shuffle).setVisible(false);
        } else {
            menu.findItem(R.id.shuffle).setVisible(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.your_music));

            Configuration config = SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration();
            // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits. For example, size bits
            // equal to SCREENLAYOUT_SIZE_LARGE give the title "your_music | artist", built from
            // those string resources; normal screens get only the first part.
            int size =
                    config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                sb.append(" | ");
                sb.append(getString(R.string.artist));
            }

            getActivity().setTitle(sb.toString());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true for every listed id, even shuffle when the player service is not yet
        // connected and nothing happens. Unknown ids go to super.
        boolean handled = true;
        if (item.getItemId() == R.id.settings) {
            Intent i = new Intent(mFragmentActivity, SDIPreferences.class);
            // Request code 0 lets onActivityResult treat a -2 result from settings the same way as
            // one from a release screen.
            startActivityForResult(i, 0);
        } else if (item.getItemId() == R.id.sync) {
            // The fragment starts no sync itself; it ends the host activity with -4, as the
            // banner's sync button does.
            mFragmentActivity.setResult(-4);
            mFragmentActivity.finish();

        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.shop) {
            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
            Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // HOME_RUNNING defaults to true, so the switching-back extra is added unless the
            // preference is stored as false.
            if (mSettings.getBoolean("HOME_RUNNING", true)) {
                i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
            }
            startActivity(i);
        } else if (item.getItemId() == R.id.player) {
            SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicReleaseListFragment.this);
        } else if (item.getItemId() == R.id.download_all) {
            SDIQueueAllSongsForDownloadFromReleasesAsyncTask task = new SDIQueueAllSongsForDownloadFromReleasesAsyncTask(mAdapter, mFragmentActivity);
            task.execute();
        } else if (item.getItemId() == R.id.playlists) {
            Intent intent = new Intent(mFragmentActivity, SDIMusicPlaylistListActivity.class);
            // Request code 4 does not match the -2 branch of onActivityResult, so only -3, -4 and
            // -6 results from the playlists screen have an effect.
            startActivityForResult(intent, 4);
        } else if (item.getItemId() == R.id.downloads) {
            startActivity(new Intent(mFragmentActivity, SDIDownloadTrackListActivity.class));
        } else if (item.getItemId() == R.id.shuffle) {

            // Shuffle mode is set on the player before the task queues the artist's tracks.
            if (mPlayerService != null) {
                mPlayerService.setShuffle(true);
                SDIQueueAllSongsForPlayFromArtistAsyncTask
                        task = new SDIQueueAllSongsForPlayFromArtistAsyncTask(artistId, mPlayerService, this, true);
                task.execute();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // ListView context menus supply AdapterContextMenuInfo, and its position picks the row the
        // menu describes.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        populateReleasesMenu(menu, v, acmi);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // applyMenuChoice returns false for ids it does not know, so those choices fall through to
        // super.
        return applyMenuChoice(item) ||
                super.onContextItemSelected(item);
    }


    private void populateReleasesMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi) {
        // Moves the adapter's shared cursor to the long-pressed row. The id stored here is what
        // the later menu and dialog choices act on.
        mAdapter.getCursor().moveToPosition(acmi.position);
        mChosenReleaseId = mAdapter.getCursor().getLong(mAdapter.getCursor().getColumnIndex("_id"));
        menu.setHeaderTitle(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("title")));

        // A release whose flag is 1 offers play and add-to-playlist. Any other value offers
        // download instead. Queue all is added in both cases.
        if (1 == mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndex("isdownloadedflag"))) {
            menu.add(0, PLAY_ALL_FOR_RELEASE, 0, R.string.play_all);
            menu.add(0, ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
        } else {
            menu.add(0, DOWNLOAD_ALL_FOR_RELEASE_MENU_ID, 0, R.string.download);
        }
        menu.add(0, QUEUE_ALL_FOR_RELEASE, 0, R.string.queue_all);
    }


    private boolean applyMenuChoice(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case PLAY_ALL_FOR_RELEASE: {
                // Play and queue build the same task for the chosen release and differ only in the
                // flag and id arguments passed.
                SDIQueueAllSongsForPlayFromReleaseAsyncTask queueAllAsyncTask =
                        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mChosenReleaseId, mPlayerService, this, true, -1L, true);
                queueAllAsyncTask.execute();

                handled = true;
                break;
            }
            case QUEUE_ALL_FOR_RELEASE: {
                SDIQueueAllSongsForPlayFromReleaseAsyncTask queueAllAsyncTask =
                        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mChosenReleaseId, mPlayerService, this, false, -1, false);
                queueAllAsyncTask.execute();

                handled = true;
                break;
            }
            case DOWNLOAD_ALL_FOR_RELEASE_MENU_ID: {
                // Download needs only the release id and the activity, not the player service.
                SDIQueueAllSongsForDownloadFromReleaseAsyncTask queueAllAsyncTask = new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(mChosenReleaseId, mFragmentActivity);
                queueAllAsyncTask.execute();

                handled = true;
                break;
            }
            case ADD_TO_PLAYLIST: {
                // The dialog reports back through this fragment's onClick, which appends the
                // tracks of mChosenReleaseId to the picked playlist.
                SDIPlaylistHelper.showSelectPlaylistsDialog(mFragmentActivity, this);
                handled = true;
                break;
            }
        }
        return handled;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mArtist == null) {
            return;
        }
        Cursor cursor = mAdapter.getCursor();
        // Moves the same shared cursor that populateReleasesMenu uses; every value below is read
        // from the tapped row.
        cursor.moveToPosition(position);
        Intent i;
        Configuration config = SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration();
        int size =
                config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only XLARGE screens open the combined release activity, with the whole row packed into
        // one SDIMusicItem. All other sizes open the track list and get single extras. Both
        // branches read mArtist, so a tap that comes before LoadArtistAsyncTask has set it is
        // ignored.
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            i = new Intent(mFragmentActivity, SDIMusicReleaseActivity.class);
            SDIMusicItem item = new SDIMusicItem();
            item.setEntityType(RELEASE);
            item.setArtistId(artistId);
            item.setArtistSdiId(mArtist.getSdiId());
            item.setArtistName(mArtist.getName());
            item.setReleaseId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setReleaseTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setReleaseImageUrl(cursor.getString(cursor.getColumnIndex("image")));
            item.setReleaseSdiId(cursor.getLong(cursor.getColumnIndex("sdiid")));
            item.setFileType(cursor.getInt(cursor.getColumnIndex("releasetype")));
            boolean isDownloaded = cursor.getInt(cursor.getColumnIndex("isdownloadedflag")) == 1;
            item.setDownloaded(isDownloaded);
            item.setReleaseDate(cursor.getString(cursor.getColumnIndex("releaseddate")));
            i.putExtra("sdirelease", item);
        } else {
            i = new Intent(mFragmentActivity, SDIMusicReleaseTrackListActivity.class);
            // Columns 4 and 6 are read by position, unlike the named lookups, so these two extras
            // depend on the column order of SDIRelease's releases query.
            i.putExtra("sdirelease", cursor.getLong(4));
            i.putExtra("sdiartist", artistId);
            i.putExtra("name", mArtist.getName());
            i.putExtra("title", cursor.getString(cursor.getColumnIndex("title")));
            i.putExtra("hasmultipleartistsflag", cursor.getInt(6));
        }
        // Request code 2 lets onActivityResult reload the list when the release screen returns -2.
        startActivityForResult(i, 2);
    }


    /**
     * Runs only before Honeycomb. It wires the in-layout banner: the title opens the artist's shop
     * page, the logo returns to the main screen, and there are sync, shop and player buttons.
     */
    private void setupBannerComponents() {
        TextView title = (TextView) getView().findViewById(R.id.banner_title_textview);
        title.setText(getString(R.string.your_music));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until LoadArtistAsyncTask has set mArtist, since the shop page needs the
                // artist's sdi id and name.
                if (mArtist == null) {
                    return;
                }
                SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
                Intent i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("ARTIST_SDIID_EXTRA", mArtist.getSdiId());
                i.putExtra("ARTIST_NAME_EXTRA", mArtist.getName());
                if (mSettings.getBoolean("HOME_RUNNING", true)) {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }
                startActivity(i);
            }
        });
        ImageView bannerIcon = (ImageView) getView().findViewById(R.id.brand_logo_small_imageview);
        bannerIcon.setImageResource(R.drawable.banner_logo_small);
        bannerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        syncProgressBar = (ProgressBar) mBannerLayout.findViewById(R.id.progress_small);
        syncImageButton = (ImageButton) mBannerLayout.findViewById(R.id.sync_imagebutton);
        syncImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the sync menu item: the host activity gets -4 and finishes.
                mFragmentActivity.setResult(-4);
                mFragmentActivity.finish();

            }
        });

        ImageButton shopImageButton = (ImageButton) mBannerLayout.findViewById(R.id.shop_imagebutton);
        shopImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
                Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mSettings.getBoolean("HOME_RUNNING", true)) {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }
                startActivity(i);
            }
        });

        ImageButton playerImageButton = (ImageButton) mBannerLayout.findViewById(R.id.player_imagebutton);
        playerImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A connected service with an empty queue only shows a toast. With no service, a
                // bind is requested and the player opens at once. With a connected idle service
                // and no current track (-1L), the last or a random track is loaded first. In every
                // case except the toast, the player screen opens.
                if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
                    Toast.makeText(mFragmentActivity, R.string.no_music_queued, Toast.LENGTH_LONG).show();
                } else {
                    if (mPlayerService == null) {
                        doBindPlayerService();
                    } else if (!mPlayerService.isPlaying()) {
                        if (-1L == mPlayerService.getCurrentTrackId()) {
                            SDIPlayerService.loadUpLastOrRandomTrack(mFragmentActivity, mPlayerService);
                        }
                    }
                    SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicReleaseListFragment.this);
                }
            }
        });
    }


    /**
     * Called from onLoadFinished and from LoadArtistAsyncTask.onPostExecute, each time only with
     * mArtist set, so whichever finishes last fills the header; it may run twice. The null checks
     * let layouts without a given view skip that part.
     */
    private void configureViews() {
        if (getView() != null) {
            mArtistImageView = (ImageView) getView().findViewById(R.id.artist_imageview);
            mDropShadowImageView = (ImageView) getView().findViewById(R.id.drop_shadow_imageview);
            mShopForArtistButton = (Button) getView().findViewById(R.id.shop_for_artist_button);

            mArtistNameTextView = (TextView) getView().findViewById(R.id.artistname_textview);
            if (mArtistNameTextView != null) {
                mArtistNameTextView.setText(mArtist.getName());
            }

            if (mShopForArtistButton != null) {
                mShopForArtistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), SDIShopArtistXLargeActivity.class);
                        i.putExtra("ARTIST_NAME_EXTRA", mArtist.getName());
                        i.putExtra("ARTIST_SDIID_EXTRA", mArtist.getSdiId());
                        getActivity().startActivity(i);

                    }
                });
            }

            if (mDropShadowImageView != null && mArtistImageView != null) {
                // The artist URL is rewritten for size 300, and that size is also passed to the
                // image loader. The image is requested only when both the image view and its drop
                // shadow view exist.
                String url = SDICoverHelper.getUrlSwappedForImageSize(mArtist.getUrl(), 300);
                SDIApplication
                        .getApplication()
                        .getImageLoader()
                        .displayImage(url, mArtistImageView, mArtist.get_id(), mArtist.getArtistType(),
                                300, 2);
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows both busy indicators before the query runs; onLoadFinished hides them again.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        if (mLoadingRelativeLayout != null) {
            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        }

        // artistId is the query's single bind argument. When no extra was given, it is bound as
        // -1.
        String select = SDIRelease.getReleasesForArtistQueryString();
        JSASQLiteDatabaseCursorLoader loader =
                new JSASQLiteDatabaseCursorLoader(mFragmentActivity,
                        select,
                        new String[]{String.valueOf(artistId)},
                        SDIApplication.getApplication().getDbHelper().getReadableDatabase());
        return loader;

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips results delivered while the fragment is not attached to an activity.
        if (isAdded()) {
            // A null cursor leaves the adapter's previous cursor in place, but the empty view
            // below is still shown.
            if (data != null) {
                mAdapter.changeCursor(data);
            }

            if (mArtist != null) {
                configureViews();
            }

            if (data == null || data.getCount() == 0) {
                if (getListView().getEmptyView() != null) {
                    getListView().getEmptyView().setVisibility(View.VISIBLE);
                }
            }

            mFragmentActivity.setProgressBarIndeterminateVisibility(false);
            if (mLoadingRelativeLayout != null) {
                mLoadingRelativeLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader resets, so the adapter stops using one the loader
        // may release.
        mAdapter.changeCursor(null);
    }


    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the player service's LocalBinder. mPlayerService stays null
            // until this runs, which is why callers check it.
            mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mPlayerService = null;
        }
    };

    void doBindPlayerService() {
        if (!isBoundToPlayerService) {
            // The service is started as well as bound, so it keeps running after this fragment
            // unbinds.
            mFragmentActivity.startService(new Intent(mFragmentActivity, SDIPlayerService.class));
            mFragmentActivity.bindService(new Intent(mFragmentActivity, SDIPlayerService.class),
                    mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            isBoundToPlayerService = true;
        }
    }


    void doUnbindPlayerService() {
        if (isBoundToPlayerService) {
            mFragmentActivity.unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }


    private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Also sets the bound flag and shows the progress bar if a sync is already under way
            // when the connection arrives.
            mLockerUpdateService =
                    ((SDILockerUpdateService.LocalBinder) service).getService();
            isBoundToLockerUpdateService = true;
            if (mLockerUpdateService.isUpdating()) {
                syncProgressBar.setVisibility(View.VISIBLE);
                syncImageButton.setVisibility(View.INVISIBLE);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Resets the sync indicator and clears the flag when the connection is lost, so the
            // next onResume requests a new bind.
            syncProgressBar.setVisibility(View.INVISIBLE);
            syncImageButton.setVisibility(View.VISIBLE);
            mLockerUpdateService = null;
            isBoundToLockerUpdateService = false;
        }
    };


    // binds without auto-create: only attaches if the locker update service is already running
    void doBindLockerUpdateService() {
        isBoundToLockerUpdateService = true;
        mFragmentActivity.bindService(
                new Intent(SDIApplication
                        .getApplication()
                        .getApplicationContext(),
                        SDILockerUpdateService.class),
                lockerUpdateServiceConnection, 0);

    }


    void doUnbindLockerUpdateService() {
        if (isBoundToLockerUpdateService) {
            mFragmentActivity.unbindService(lockerUpdateServiceConnection);
            isBoundToLockerUpdateService = false;
        }
    }


    public void onClick(DialogInterface dialog, int which) {
        // The positive button creates a new playlist named by mLastPlayQueueName. Any other which
        // value is handed to the task as the playlist choice. Both paths append the tracks of
        // mChosenReleaseId.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask
                    task = new SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, mChosenReleaseId);
            task.execute();
        } else {
            SDIGetReleaseTracksToAppendToPlaylistAsyncTask task = new SDIGetReleaseTracksToAppendToPlaylistAsyncTask(mFragmentActivity, which, -1, savingPlaylistDialog, mChosenReleaseId);
            task.execute();
        }
        dialog.dismiss();
    }

    public void registerDownloadListener() {
        if (mDownloadUpdateReceiver == null) {
            mDownloadUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // All four download actions reload the list the same way, so each release's
                    // downloaded flag, and the context menu built from it, stays current.
                    // onContentChanged forces a new query when the loader is started.
                    String action = intent.getAction();

                    if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STARTED")) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if ((action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE"))) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED")) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    }
                }
            };

            // Only these four actions reach onReceive, so no other action needs a branch there.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STARTED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");

            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .registerReceiver(mDownloadUpdateReceiver, iFilter);
        }
    }


    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only eject ends the host activity, with -6; mounted events are received but
                    // ignored.
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                        mFragmentActivity.setResult(-6);
                        mFragmentActivity.finish();
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file URI in their data, so without the "file" scheme this
            // filter would match none of them.
            iFilter.addDataScheme("file");

            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .registerReceiver(mUnmountReceiver, iFilter);
        }
    }


    public void registerLockerUpdatesListener() {
        if (mLockerUpdateReceiver == null) {
            mLockerUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Failed and finished restore the sync button. Finished, and each processed
                    // page, reload the list so new releases appear during a sync. The STARED
                    // action shows the progress bar.
                    if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FAILED")) {
                        syncProgressBar.setVisibility(View.INVISIBLE);
                        syncImageButton.setVisibility(View.VISIBLE);
                    } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
                        syncProgressBar.setVisibility(View.INVISIBLE);
                        syncImageButton.setVisibility(View.VISIBLE);
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if ((action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED"))) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED")) {
                        syncProgressBar.setVisibility(View.VISIBLE);
                        syncImageButton.setVisibility(View.INVISIBLE);
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FAILED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED");

            SDIApplication
                    .getApplication()
                    .getApplicationContext()
                    .registerReceiver(mLockerUpdateReceiver, iFilter);
        }
    }

    /**
     * Loads the artist record for artistId in the background, then fills the header views on the
     * UI thread.
     */
    class LoadArtistAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("LoadReleasesAsyncTask");
            // Runs off the UI thread. If the lookup returns null, mArtist stays null and
            // onPostExecute skips the header.
            mArtist = SDIArtist.getById(artistId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, where configureViews may safely touch views.
            if (mArtist != null) {
                configureViews();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
