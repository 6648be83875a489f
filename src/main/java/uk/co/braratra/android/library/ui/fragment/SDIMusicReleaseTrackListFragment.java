/*
 * Shows the tracks of one release in a list, under a header with the release's cover, title and
 * artist, and lets the user play, queue, download, delete or shop for each track.
 * onActivityCreated reads the release and artist ids from the launching intent, binds the player
 * service, registers three broadcast receivers and starts LoadReleaseInfoAsyncTask, whose
 * onPostExecute creates the cursor loader that fills the adapter. Taps and long-presses copy the
 * row into the mChosenTrack fields, which menu handlers, the shop task and the playlist dialog
 * read later. Download, locker and player events restart that loader through onContentChanged.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistListActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIPreferences;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTrackAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIUpdateDownloadTracksAsyncTask;

/**
 * Acts as its own loader callbacks, player listener, service binding interface and playlist dialog
 * click listener, so each of those callbacks runs on this instance and shares the fields below.
 */
public class SDIMusicReleaseTrackListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SDIServiceBindingInterface, SDIPlayerServiceListener, DialogInterface.OnClickListener {

    /**
     * Item ids for the per-track context menu; applyMenuChoice switches on them, so each must stay
     * distinct from the others.
     */
    private static final int			PLAY_TRACK_MENU_ID	        	= 6;
    private static final int			ADD_TO_PLAYLIST					= 8;
    private static final int			DOWNLOAD_TRACK_MENU_ID			= 11;
    private static final int			QUEUE_TRACK_MENU_ID				= 14;
    private static final int			DELETE_TRACK_MENU_ID			= 18;
    private static final int			SHOP_FOR_ARTIST_MENU_ID			= 20;

    /**
     * Adapter over the loader's cursor; onListItemClick and populateTracksMenu read rows from its
     * cursor by column position, so the query's column order must match those positions.
     */
    private SDITrackListTrackAdapter	mAdapter			            = null;
    private SharedPreferences			mSettings						= null;
    private FragmentActivity			mFragmentActivity				= null;
    private ImageView					mReleaseCoverImageView			= null;
    private TextView					mReleaseTitleTextview			= null;
    private TextView					mArtistNameTextview				= null;
    private TextView					mShopForArtistTextview			= null;
    private ImageButton					mDownloadButton					= null;
    private SDIRelease     				mRelease						= null;
    /**
     * Local release id from the intent extra sdirelease; -1 means none was supplied, in which case
     * LoadReleaseInfoAsyncTask throws.
     */
    private long							releaseId						= -1;
    /**
     * Resolved lazily from the release by LoadReleaseInfoAsyncTask, NavigateToArtistAsyncTask or
     * the shop-for-artist link, whichever runs first; stays -1 until then.
     */
    private long						artistSdiId						= -1;
    /**
     * Local artist id from the intent extra sdiartist; when it is not -1 the track list is
     * narrowed to this artist through loader id 1, and NavigateToArtistAsyncTask caches a resolved
     * id here.
     */
    private long						artistId						= -1;
    /**
     * Passed unchanged from the intent to the adapter; defaults to 0 when the extra is absent.
     */
    private int							hasMultipleArtistsFlag			= 0;
    /**
     * List handed to the adapter at construction; LoadReleaseInfoAsyncTask calls
     * notifyDataSetChanged only when it is non-empty.
     */
    private List<Long>					mDownloadTracks					= new ArrayList<Long>();

    // Player service
    private SDIPlayerService				mPlayerService					= null;
    /**
     * Set by doBindPlayerService as soon as bindService is called, before the connection arrives,
     * so doUnbindPlayerService still unbinds even if onServiceConnected never ran.
     */
    boolean							isBoundToPlayerService			= false;

    // Locker service
    private SDILockerUpdateService			mLockerUpdateService			= null;
    /**
     * Set when a bind is requested and again on connection, cleared on unbind or disconnect; it
     * keeps doUnbindLockerUpdateService from calling unbindService twice.
     */
    boolean									isBoundToLockerUpdateService	= false;

    // Receivers
    private BroadcastReceiver				mLockerUpdateReceiver			= null;
    private BroadcastReceiver				mDownloadUpdateReceiver			= null;
    private BroadcastReceiver				mUnmountReceiver				= null;

    // Dialogs
    private ProgressDialog		      		savingPlaylistDialog			= null;

    // Track chosen
    private String							mLastPlayQueueName				= null;
    /**
     * Together with the fields below, a snapshot of the last tapped or long-pressed row. Menu
     * handlers, ShopForArtistAsyncTask and the playlist dialog read these after the cursor may
     * have moved, so they must be set before those run.
     */
    private long							mChosenTrackId					= -1;
    private int								mChosenTrackType				= 0;
    private long							mChosenTrackSdiId				= -1;
    private String							mChosenTrackTitle				= null;
    private String							mChosenTrackVersion				= null;
    /**
     * A value of 0 marks a track with no download; the play-versus-download branches in
     * onListItemClick, populateTracksMenu and applyMenuChoice all test it against 0.
     */
    private long							mChosenTrackDownloadDate		= 0;

    // Loader
    private Loader<Cursor> mLoader;

    // Progress UI controls small
    private ProgressBar						syncProgressBar;
    /**
     * Both are found in the banner layout even on Honeycomb and later, where the banner is hidden;
     * the locker receiver and service connection swap them, one visible while the other is hidden.
     */
    private ImageButton						syncImageButton;

    // Layouts
    private RelativeLayout					mBannerLayout;
    private RelativeLayout					mLoadingRelativeLayout;

    // Download control
    private boolean							isDownloading					= false;



    // *********************************************************************************************************************************************
    // Activity lifecycle
    // *********************************************************************************************************************************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();

        // Get the data passed in to the intent
        releaseId = mFragmentActivity.getIntent().getLongExtra("sdirelease", -1);
        artistId = mFragmentActivity.getIntent().getLongExtra("sdiartist", -1);
        hasMultipleArtistsFlag = mFragmentActivity.getIntent().getIntExtra("hasmultipleartistsflag", 0);

        // The adapter starts with no cursor; it gets one only when onLoadFinished runs for the
        // loader that LoadReleaseInfoAsyncTask creates later.
        mAdapter = new SDITrackListTrackAdapter(this.getActivity(), this, null, mDownloadTracks, hasMultipleArtistsFlag);
        getListView().setAdapter(mAdapter);
        // Long-presses on rows now reach onCreateContextMenu.
        registerForContextMenu(getListView());

        // Bind to the player service early.
        this.doBindPlayerService();

        // These lookups need the layout inflated in onCreateView; everything below, including the
        // click listeners and the async tasks, uses these fields.
        mReleaseCoverImageView = (ImageView) this.getView().findViewById(R.id.release_cover_imageview);
        mReleaseTitleTextview = (TextView) this.getView().findViewById(R.id.release_title_textview);
        mArtistNameTextview = (TextView) this.getView().findViewById(R.id.artist_name_textview);
        mShopForArtistTextview = (TextView) this.getView().findViewById(R.id.shop_for_artist_textview);
        mDownloadButton = (ImageButton) this.getView().findViewById(R.id.download_button);
        mLoadingRelativeLayout = (RelativeLayout) this.getView().findViewById(R.id.loading_layout);
        mBannerLayout = (RelativeLayout) this.getView().findViewById(R.id.banner_layout);

        // From Honeycomb the action bar takes the banner's role: the banner is hidden and title
        // and up navigation go to the action bar, whose home item onOptionsItemSelected handles.
        // Older versions wire the banner's own buttons instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBannerLayout.setVisibility(View.GONE);

            syncProgressBar = (ProgressBar) mBannerLayout.findViewById(R.id.progress_small);
            syncImageButton = (ImageButton) mBannerLayout.findViewById(R.id.sync_imagebutton);

            getActivity().setTitle(R.string.your_music);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            setupBannerComponents();
        }

        // Title and name extras are shown at once, before the database reads finish;
        // LoadReleaseInfoAsyncTask later overwrites both. Html.fromHtml renders any markup or
        // entities in them.
        String releaseTitle = mFragmentActivity.getIntent().getStringExtra("title");
        String artistName = mFragmentActivity.getIntent().getStringExtra("name");

        if (null != releaseTitle) {
            mReleaseTitleTextview.setText(Html.fromHtml(releaseTitle));
        }

        if (null != artistName) {
            mArtistNameTextview.setText(Html.fromHtml(artistName));
        }

        // Tapping the artist name resolves the artist off the main thread and opens that artist's
        // release list.
        mArtistNameTextview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new NavigateToArtistAsyncTask().execute();
            }
        });

        mShopForArtistTextview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logs an analytics event with the release id, the shown title and artist, and the
                // stored country setting, which reads as an empty string when unset.
                Map<String, String> flurryEventParameters = new HashMap<String, String>();
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(releaseId));
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", mReleaseTitleTextview.getText().toString());
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", mArtistNameTextview.getText().toString());
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
                FlurryAgent.onEvent("FLURRY_EVENT_CODE_TRACK_LIST_SHOP_FOR_ARTIST_CLICKED", flurryEventParameters);

                // The artist sdi id is resolved lazily when the link is tapped before the release
                // info has loaded. The release is read here too if it has not loaded yet.
                if (-1 == artistSdiId) {
                    artistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(releaseId, mFragmentActivity);
                }

                // Uses the loaded release if LoadReleaseInfoAsyncTask has finished, otherwise
                // reads it by id on the main thread; its release type is handed to the shop
                // launcher.
                SDIRelease release = (null != mRelease) ? mRelease : SDIRelease.getById(releaseId);
                SDIScreenSizeHelper.startShopForArtistActivity(SDIApplication.getApplication().getApplicationContext(), artistSdiId, release.getReleaseType(), mSettings, mArtistNameTextview.getText().toString());
            }
        });

        // Assigned after the click listeners are built; they read mSettings only when clicked, by
        // which time it is set.
        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();

        // Each register method builds its receiver only while the field is null, so repeat calls
        // never register twice; onDestroy unregisters them from the same application context.
        registerExternalStorageListener();
        registerDownloadListener();
        registerLockerUpdatesListener();

        // Loads the release, the artist name and the download list in the background; its
        // onPostExecute starts the cursor loader.
        new LoadReleaseInfoAsyncTask().execute();

        // The empty view stays hidden while loading; onLoadFinished shows it when the cursor is
        // null or has no rows.
        if (null != getListView().getEmptyView() ) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.music_untabbed_track_list_fragment, container, false);
    }



    /**
     * Releases what onActivityCreated and onResume acquired: the dialog, the player listener, both
     * service bindings and the three receivers. Each receiver field is nulled after unregistering
     * so a repeated call skips it instead of unregistering twice.
     */
    @Override
    public void onDestroy() {
        // Kill the playlist dialog
        if (null != savingPlaylistDialog) {
            savingPlaylistDialog.dismiss();
        }

        if (null != mPlayerService) {
            mPlayerService.removePlayerServiceListener(this);
        }

        // Both unbind methods check their bound flag first, so calling them when nothing is bound
        // does nothing.
        this.doUnbindPlayerService();
        this.doUnbindLockerUpdateService();

        if (null != mLockerUpdateReceiver)
        {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mLockerUpdateReceiver);
            mLockerUpdateReceiver = null;
        }

        if (null != mDownloadUpdateReceiver)
        {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mDownloadUpdateReceiver);
            mDownloadUpdateReceiver = null;
        }

        if (null != mUnmountReceiver)
        {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }

        super.onDestroy();
    }



    @Override
    public void onPause() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            onDestroy();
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

        // If the locker service is already bound, the spinner is shown when it is syncing;
        // otherwise a bind is attempted, and onServiceConnected updates the spinner if the service
        // is running.
        if (null != mLockerUpdateService) {
            if (mLockerUpdateService.isUpdating())
            {
                syncProgressBar.setVisibility(View.VISIBLE);
                syncImageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            this.doBindLockerUpdateService();
        }

        SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", mFragmentActivity);

        // Refreshed on every resume so the button matches isDownloading and the release's
        // downloaded flag.
        this.updateDownloadButton();
    }



    /**
     * Acts only on request code 0, which the settings item uses, with result -2: it reloads the
     * list, stops and unbinds the locker service, unbinds the player, and finishes with -2 when no
     * access token is stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == -2)
        {
            mLoader.onContentChanged();

            if (null != mLockerUpdateService) {
                mLockerUpdateService.stopSelf();
                this.syncProgressBar.setVisibility(View.INVISIBLE);
                this.syncImageButton.setVisibility(View.VISIBLE);
                this.doUnbindLockerUpdateService();
            }

            if (null != mPlayerService) {
                this.doUnbindPlayerService();
            }

            if (null == mSettings) {
                mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
            }

            // A missing token reads as the empty string, so the length check catches both absent
            // and blank values.
            String accessToken = mSettings.getString("ACCESS_TOKEN", "");

            if (null == accessToken || 0 == accessToken.length()) {
                mFragmentActivity.setResult(-2);
                mFragmentActivity.finish();
            }
        }
    }



    /**
     * Copies the row into the mChosenTrack fields, then branches: a downloaded track already
     * current in the player resumes and opens the player; another downloaded track is queued with
     * the release; an undownloaded track is added to the download queue unless a download record
     * exists, in which case the activity finishes with -3.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mAdapter.getCursor().moveToPosition(position);

        mChosenTrackId = mAdapter.getCursor().getLong(0);
        mChosenTrackSdiId = mAdapter.getCursor().getLong(1);
        mChosenTrackTitle = mAdapter.getCursor().getString(2);
        mChosenTrackVersion = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("version"));
        mChosenTrackDownloadDate = mAdapter.getCursor().getLong(7);

        if (0 != mChosenTrackDownloadDate) {
            // With no bound player service, a tap on a downloaded track does nothing.
            if (null != mPlayerService) {
                if (mPlayerService.getCurrentTrackId() == mAdapter.getCursor().getLong(0)){
                    if (!mPlayerService.isPlaying()) {
                        mPlayerService.startPlayer(false);
                    }
                    SDIMusicPlayerActivity.startActivityForResultClearTop(this);
                    // Restarts the query so the rows are rebuilt after the player change.
                    mLoader.onContentChanged();
                } else {
                    // The queueing itself is left to the async task, which gets the release id,
                    // the service and the chosen track id.
                    new SDIQueueAllSongsForPlayFromReleaseAsyncTask(releaseId, mPlayerService, this, true, mChosenTrackId, false).execute();
                }
            }
        } else {
            // Looks up an existing download record by sdi id; null means the track has none yet.
            SDIDownloadTrack dt = SDIDownloadTrack.getDownloadTrackForSdiId(mChosenTrackSdiId);

            if (null == dt) {
                // Queue the track for download and make sure the download service runs.
                SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, false, SDIApplication.getApplication().getDbHelper().getWritableDatabase());
                Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class);
                SDIApplication.getApplication().getApplicationContext().startService(i);
            } else {
                mFragmentActivity.setResult(-3);
                mFragmentActivity.finish();
            }
        }
    }



    // *********************************************************************************************************************************************
    // Menus
    // *********************************************************************************************************************************************
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_music_simple_menu, menu);
    }



    /**
     * Shuffle is shown only when at least one row has a nonzero downloaddate. On the first such
     * row the cursor jumps to the last row, so the following moveToNext puts it after the last and
     * ends the scan early.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.shuffle).setVisible(false);

        // This moves the adapter's shared cursor; onListItemClick and populateTracksMenu
        // reposition it themselves before reading, so the position left here does not matter to
        // them.
        if (null != mAdapter.getCursor() && mAdapter.getCursor().moveToFirst()) {
            while (!mAdapter.getCursor().isAfterLast()) {
                if (mAdapter.getCursor().getLong(mAdapter.getCursor().getColumnIndex("downloaddate")) != 0) {
                    menu.findItem(R.id.shuffle).setVisible(true);
                    mAdapter.getCursor().moveToLast();
                }
                mAdapter.getCursor().moveToNext();
            }
        }

        // Download-all is disabled once the loaded release has downloaded flag 1; before the
        // release loads it stays enabled.
        if(mRelease != null && mRelease.getIsDownloadedFlag() == 1){
            menu.findItem(R.id.download_all).setEnabled(false);
        } else {
            menu.findItem(R.id.download_all).setEnabled(true);
        }
    }



    /**
     * Returns true for each item it recognises and false otherwise, so unrecognised items are left
     * to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.settings)
        {
            Intent i = new Intent(mFragmentActivity, SDIPreferences.class);
            startActivityForResult(i, 0);
        }
        else if (item.getItemId() == R.id.sync)
        {
            // No sync runs here: the activity finishes with result -4, the same as the banner sync
            // button.
            mFragmentActivity.setResult(-4);
            mFragmentActivity.finish();
        }
        else if (item.getItemId() == R.id.shop)
        {
            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);

            Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // HOME_RUNNING defaults to true, so the extra is added unless the preference was
            // stored as false.
            if (mSettings.getBoolean("HOME_RUNNING", true)) {
                i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
            }
            startActivity(i);
        }
        else if (item.getItemId() == R.id.download_all)
        {
            new SDIQueueAllSongsForDownloadFromTracksAsyncTask(mAdapter, mFragmentActivity).execute();
        }
        else if (item.getItemId() == R.id.playlists)
        {
            // Started with request code 4; onActivityResult acts only on request 0, so this result
            // is not handled here.
            startActivityForResult(new Intent(mFragmentActivity, SDIMusicPlaylistListActivity.class), 4);
        } else if (item.getItemId() == R.id.downloads ) {
            startActivity(new Intent(mFragmentActivity, SDIDownloadTrackListActivity.class));
        } else if (item.getItemId() == R.id.shuffle) {
            // Shuffle is turned on in the service first, then the whole release is queued with -1
            // in place of a chosen track.
            if (null != mPlayerService) {
                mPlayerService.setShuffle(true);
                new SDIQueueAllSongsForPlayFromReleaseAsyncTask(releaseId, mPlayerService, this, true, -1, true).execute();
            }
        } else if (item.getItemId() == R.id.player) {
            SDIMusicPlayerActivity.startActivityForResultClearTop(this);
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else {
            handled = false;
        }

        return handled;
    }



    // *********************************************************************************************************************************************
    // Context Menu
    // *********************************************************************************************************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        populateTracksMenu(menu, v, acmi);
    }



    private void populateTracksMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi)
    {
        // Update the chosen track so all menu options work on the same item.
        mAdapter.getCursor().moveToPosition(acmi.position);

        // Reads the same positions as onListItemClick, plus column 5 as the track type that delete
        // and shop use, and column 11 for the version.
        mChosenTrackId = mAdapter.getCursor().getLong(0);
        mChosenTrackSdiId = mAdapter.getCursor().getLong(1);
        mChosenTrackTitle = mAdapter.getCursor().getString(2);
        mChosenTrackVersion = mAdapter.getCursor().getString(11);
        mChosenTrackDownloadDate = mAdapter.getCursor().getLong(7);
        mChosenTrackType = mAdapter.getCursor().getInt(5);

        menu.setHeaderTitle(mChosenTrackTitle);

        // Downloaded tracks get play, playlist, queue and remove items; others get download and
        // queue. Shop-for-artist is added in both cases.
        if (0 != mChosenTrackDownloadDate) {
            menu.add(Menu.NONE, PLAY_TRACK_MENU_ID, Menu.NONE, R.string.play);
            menu.add(Menu.NONE, ADD_TO_PLAYLIST, Menu.NONE, R.string.add_to_playlist);
            menu.add(Menu.NONE, QUEUE_TRACK_MENU_ID, Menu.NONE, R.string.add_to_play_queue);
            menu.add(Menu.NONE, DELETE_TRACK_MENU_ID, Menu.NONE, R.string.remove_from_phone);
        } else {
            menu.add(Menu.NONE, DOWNLOAD_TRACK_MENU_ID, Menu.NONE, R.string.download);
            menu.add(Menu.NONE, QUEUE_TRACK_MENU_ID, Menu.NONE, R.string.add_to_play_queue);
        }
        menu.add(Menu.NONE, SHOP_FOR_ARTIST_MENU_ID, Menu.NONE, R.string.shop_for_artist);
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Falls back to the superclass only for ids that applyMenuChoice does not know.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }



    /**
     * Acts on the mChosenTrack fields set by populateTracksMenu rather than on the menu info, so
     * it relies on the context menu having been built for the same row.
     */
    private boolean applyMenuChoice(MenuItem item) {
        boolean handled;
        // Opened before the switch even for choices that do not use it; only the queue and
        // download cases pass it on.
        SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getWritableDatabase();

        switch (item.getItemId()) {
            case PLAY_TRACK_MENU_ID:
                new SDIQueueAllSongsForPlayFromReleaseAsyncTask(releaseId, mPlayerService, this, true, mChosenTrackId, true).execute();
                handled = true;
                break;
            case QUEUE_TRACK_MENU_ID:
                // A downloaded track goes straight to the player queue; an undownloaded one goes
                // to the download queue with true as the flag, unlike the plain download choice,
                // which passes false and also starts the download service.
                if (0 != mChosenTrackDownloadDate) {
                    queueTrack(mChosenTrackId);
                } else {
                    SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, true, db);
                }
                mLoader.onContentChanged();
                handled = true;
                break;
            case ADD_TO_PLAYLIST:
                // The dialog reports its choice back to onClick in this class, which reads
                // mChosenTrackId.
                SDIPlaylistHelper.showSelectPlaylistsDialog(mFragmentActivity, this);
                handled = true;
                break;
            case DOWNLOAD_TRACK_MENU_ID:
                SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, false, db);
                SDIApplication.getApplication().getApplicationContext().startService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class));
                handled = true;
                break;
            case DELETE_TRACK_MENU_ID:
                // The download button is made visible at once, before the delete task runs.
                mDownloadButton.setVisibility(View.VISIBLE);
                new SDIDeleteTrackAsyncTask(mFragmentActivity, mChosenTrackTitle, mChosenTrackId, mChosenTrackSdiId, mChosenTrackType).execute();
                handled = true;
                break;
            case SHOP_FOR_ARTIST_MENU_ID:
                new ShopForArtistAsyncTask().execute();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }



    /**
     * Wires the pre-Honeycomb banner: title and logo return to the music main screen with
     * CLEAR_TOP, sync finishes with -4, shop opens the shop home and player opens the player
     * screen. It needs mBannerLayout and the inflated view, so it runs after the lookups in
     * onActivityCreated.
     */
    private void setupBannerComponents() {
        TextView title = (TextView)getView().findViewById(R.id.banner_title_textview);
        title.setText(getString(R.string.your_music));
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        ImageView bannerIcon = (ImageView)getView().findViewById(R.id.brand_logo_small_imageview);
        bannerIcon.setImageResource(R.drawable.banner_logo_small);
        bannerIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        syncProgressBar = (ProgressBar) mBannerLayout.findViewById(R.id.progress_small);
        syncImageButton = (ImageButton) mBannerLayout.findViewById(R.id.sync_imagebutton);
        syncImageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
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
                // With a bound service and an empty queue only a toast appears. With no service it
                // binds and opens the player anyway; with an idle service and no current track
                // (-1) it loads a track before opening the player.
                if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()){
                    Toast.makeText(mFragmentActivity, R.string.no_music_queued, Toast.LENGTH_LONG).show();

                }
                else {
                    // If the player service isn't running, make sure it is, then load up a random or the last track.
                    if (null == mPlayerService ) {
                        doBindPlayerService();
                    }
                    else if(!mPlayerService.isPlaying() && -1 == mPlayerService.getCurrentTrackId())
                    {
                        SDIPlayerService.loadUpLastOrRandomTrack(mFragmentActivity, mPlayerService);
                    }
                    SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicReleaseTrackListFragment.this);
                }
            }
        });
    }



    // *********************************************************************************************************************************************
    // Cursor methods
    // *********************************************************************************************************************************************
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows both the activity's indeterminate progress and the loading layout; onLoadFinished
        // hides both.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        if(null != mLoadingRelativeLayout) {
            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        }

        // Loader id 0 queries by release only; any other id, which in this class is 1 from
        // LoadReleaseInfoAsyncTask, adds the artist id as a second argument. The argument order
        // must match the placeholders in the query strings.
        if(id == 0)
        {
            String select = SDITrack.getTracksForReleaseQueryString();
            return new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, new String[]{String.valueOf(releaseId)}, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
        }
        else
        {
            String select = SDITrack.getTracksByArtistForReleaseQueryString();
            return new JSASQLiteDatabaseCursorLoader(mFragmentActivity, select, new String[]{String.valueOf(releaseId), String.valueOf(artistId)}, SDIApplication.getApplication().getDbHelper().getReadableDatabase());
        }
    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment is detached are ignored.
        if(isAdded()){
            if(null != data)
            {
                mAdapter.changeCursor(data);
            }

            // A null cursor leaves the old one in the adapter but still shows the empty view.
            if(null == data || data.getCount() == 0) {
                if (null != getListView().getEmptyView()) {
                    getListView().getEmptyView().setVisibility(View.VISIBLE);
                }
            }

            mFragmentActivity.setProgressBarIndeterminateVisibility(false);
            if (null != mLoadingRelativeLayout) {
                mLoadingRelativeLayout.setVisibility(View.GONE);
            }
        }
    }



    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter keeps no reference once the loader releases it.
        mAdapter.changeCursor(null);
    }



    // *********************************************************************************************************************************************
    // Player service
    // *********************************************************************************************************************************************
    void doBindPlayerService() {
        // Start the service to run it independent of the activity
        mFragmentActivity.startService(new Intent(mFragmentActivity, SDIPlayerService.class));

        // Bind so we can get to it quickly
        mFragmentActivity.bindService(new Intent(mFragmentActivity, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        // The flag is set at request time, not on connection.
        isBoundToPlayerService = true;
    }



    /**
     * Removes the listener before unbinding so the service stops calling back into this fragment.
     */
    void doUnbindPlayerService() {
        if (isBoundToPlayerService) {

            if (null != mPlayerService) {
                mPlayerService.removePlayerServiceListener(this);
            }

            mFragmentActivity.unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }



    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast relies on the player service returning its LocalBinder within the same
            // process.
            mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
            mPlayerService.addPlayerServiceListener(SDIMusicReleaseTrackListFragment.this);

            // Catches up on state missed before binding: a playing current track calls
            // trackPlaying, which reloads the list, and a one-shot path goes to
            // trackPlayingUnknown, which does nothing here.
            if (-1 != mPlayerService.getCurrentTrackId() && mPlayerService.isPlaying()) {
                trackPlaying(mPlayerService.getCurrentTrackId());
            }

            if (null != mPlayerService.getmOneShotPath()) {
                trackPlayingUnknown(mPlayerService.getmOneShotPath());
            }
        }



        public void onServiceDisconnected(ComponentName className) {
            mPlayerService = null;
        }
    };



    @Override
    public void added() {
    }



    /**
     * Set by the download button and cleared by a queue-modified broadcast; updateDownloadButton
     * reads it to disable the button while set.
     */
    public boolean isDownloading() {
        return isDownloading;
    }



    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }



    @Override
    public SDIPlayerService getmPlayerService() {
        return mPlayerService;
    }



    @Override
    public void playerPositionUpdatedManually() {

    }



    @Override
    public void playerShuttingDown() {

    }



    @Override
    public void playerStopped() {

    }



    @Override
    public void trackPlayingUnknown(String path) {

    }



    /**
     * Ignores the id and reloads the whole list; mLoader is null until LoadReleaseInfoAsyncTask
     * creates it, so calls before then are skipped.
     */
    @Override
    public void trackPlaying(long trackId) {
        if (mLoader != null) {
            mLoader.onContentChanged();
        }
    }



    // *********************************************************************************************************************************************
    // Locker update service
    // *********************************************************************************************************************************************
    private ServiceConnection lockerUpdateServiceConnection = new ServiceConnection() {
        // Shows the sync spinner as soon as a running, syncing service attaches.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLockerUpdateService = ((SDILockerUpdateService.LocalBinder) service).getService();
            isBoundToLockerUpdateService = true;

            if (mLockerUpdateService.isUpdating()) {
                syncProgressBar.setVisibility(View.VISIBLE);
                syncImageButton.setVisibility(View.INVISIBLE);
            }
        }



        // A lost service resets the controls to idle and clears the bound flag, so a later
        // doUnbindLockerUpdateService does nothing.
        public void onServiceDisconnected(ComponentName className) {
            syncProgressBar.setVisibility(View.INVISIBLE);
            syncImageButton.setVisibility(View.VISIBLE);
            mLockerUpdateService = null;
            isBoundToLockerUpdateService = false;
        }
    };



    /**
     * The flag is set before the bind so doUnbindLockerUpdateService will unbind even if no
     * connection has arrived.
     */
    void doBindLockerUpdateService() {
        isBoundToLockerUpdateService = true;

        // Bind without auto-creating; only attaches if the service is already running
        mFragmentActivity.bindService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDILockerUpdateService.class), lockerUpdateServiceConnection, 0);
    }



    void doUnbindLockerUpdateService() {
        if (isBoundToLockerUpdateService) {
            mFragmentActivity.unbindService(lockerUpdateServiceConnection);
            isBoundToLockerUpdateService = false;
        }
    }



    // *********************************************************************************************************************************************
    // Methods called by menu items
    // *********************************************************************************************************************************************
    public void queueTrack(long trackId) {
        // Does nothing when the player service is not bound; the one track is passed as a
        // one-element array.
        if (null != mPlayerService) {
            mPlayerService.addTracksToQueue(new long[]{ trackId });
        }
    }



    // *********************************************************************************************************************************************
    // Data operations
    // *********************************************************************************************************************************************
    class NavigateToArtistAsyncTask extends AsyncTask<Void, Void, Intent>{


        @Override
        protected Intent doInBackground(Void... params) {
            // Names the worker thread so it can be told apart from other background work.
            Thread.currentThread().setName("SDIMusicReleaseTrackListFragment NavigateToArtistAsyncTask");
            Intent i = new Intent(mFragmentActivity, SDIMusicReleaseListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // If no artist id was passed in, it is resolved through the release's artist sdi id,
            // and the release type selects the artist type (0 or 1). The resolved value is cached
            // in artistId. The release is read here too if LoadReleaseInfoAsyncTask has not
            // finished.
            if (-1 == artistId) {
                artistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(releaseId, mFragmentActivity);

                SDIRelease release = (null != mRelease) ? mRelease : SDIRelease.getById(releaseId);
                if (release.getReleaseType() == 0) {
                    artistId = SDIArtist.getIdForSdiIdAndType(artistSdiId, 0);
                } else {
                    artistId	= SDIArtist.getIdForSdiIdAndType(artistSdiId, 1);
                }
            }

            i.putExtra("sdiartist", artistId);

            return i;
        }


        @Override
        protected void onPostExecute(Intent result) {
            // Skips the launch if the host activity is already finishing.
            if (null != result && !mFragmentActivity.isFinishing()) {
                startActivity(result);
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Builds the shop intent for the long-pressed track. For type 0 it resolves the track's
     * release and then its artist sdi id, returning null, so nothing launches, when either stays
     * -1; for other types it opens a store search with the release's artist name as query.
     */
    class ShopForArtistAsyncTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            Intent i;

            Thread.currentThread().setName("ShopForArtistAsyncTask");
            long mChosenReleaseId = -1;
            long mChosenArtistSdiId = -1;

            SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);

            if (mChosenTrackType == 0)
            {
                i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (-1 != mChosenTrackId)
                {
                    mChosenReleaseId = SDITrack.getById(mChosenTrackId).getReleaseId();
                }

                if (-1 != mChosenReleaseId)
                {
                    mChosenArtistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(mChosenReleaseId, mFragmentActivity);
                }

                // The artist is looked up twice by sdi id with type 0, once for the analytics
                // event and once for the name extra.
                if (-1 != mChosenArtistSdiId) {
                    Map<String, String> flurryEventParameters = new HashMap<String, String>();
                    flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", SDIArtist.getBySdiIdAndType(mChosenArtistSdiId, 0).getName());
                    flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
                    FlurryAgent.onEvent("FLURRY_EVENT_CODE_YOUR_MUSIC_SHOP_FOR_ARTIST_LONG_PRESS", flurryEventParameters);
                    i.putExtra("ARTIST_SDIID_EXTRA", mChosenArtistSdiId);
                    i.putExtra("ARTIST_NAME_EXTRA", SDIArtist.getBySdiIdAndType(mChosenArtistSdiId, 0).getName());

                    if (mSettings.getBoolean("HOME_RUNNING", true))
                    {
                        i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                    }
                } else {
                    i = null;
                }
            } else {
                i = new Intent(mFragmentActivity, SDIShopSearchActivity.class);
                i.putExtra("QUERY_TYPE_KEY", "QUERY_TYPE_STORE");
                // This local releaseId shadows the fragment's field and holds the chosen track's
                // release, not the listed one.
                long releaseId = SDITrack.getById(mChosenTrackId).getReleaseId();
                i.putExtra("query", SDIReleaseArtist.getArtistNameForReleaseId(releaseId, mFragmentActivity));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_SEARCH);

                if (mSettings.getBoolean("HOME_RUNNING", true))
                {
                    i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
                }
            }

            return i;
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);

            if (null != result) {
                startActivity(result);
            }
        }

    }

    /**
     * Reads release data off the main thread and applies it in onPostExecute, which must run for
     * the loader to exist at all; mRelease is written on the worker thread and read by later
     * handlers.
     */
    class LoadReleaseInfoAsyncTask extends AsyncTask<Void, Void, Void> {

        String mArtistName = "";
        Bitmap coverBitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicReleaseTrackListFragment LoadReleaseInfoAsyncTask");
            // Refreshes the adapter's set of tracks with download records before the list is
            // loaded.
            mAdapter.setDownloadTracks(SDIDownloadTrack.getDownloadTrackSdiIds());

            // With an artist id the name comes from that artist; otherwise from the release's
            // artist link. With no release id the task throws.
            if (-1 != releaseId && -1 != artistId )
            {
                mRelease = SDIRelease.getById(releaseId);
                mArtistName = SDIArtist.getById(artistId).getName();
            }
            else if (-1 != releaseId)
            {
                mRelease = SDIRelease.getById(releaseId);
                mArtistName = SDIReleaseArtist.getArtistNameForReleaseId(releaseId, mFragmentActivity);
            }
            else {
                throw new IllegalStateException("Cannot list tracks with neither artist nor release supplied.");
            }

            if (-1 == artistSdiId) {
                artistSdiId = SDIReleaseArtist.getArtistSdiidForReleaseId(releaseId, mFragmentActivity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // All view updates are skipped if the fragment was detached while the task ran.
            if (isAdded()) {
                mArtistNameTextview.setText(Html.fromHtml(mArtistName));
                mReleaseTitleTextview.setText(Html.fromHtml(mRelease.getTitle()));

                mReleaseCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.cover_proxy_list));

                // The shop link is hidden when the artist sdi id equals the various-artists
                // constant.
                if (artistSdiId == SDIConstants.VARIOUS_ARTISTS_SDI_ID) {
                    mShopForArtistTextview.setVisibility(View.GONE);
                }

                String url = mRelease.getImage();
                // The cover size comes from SDICoverHelper given 1 and 120; release type 1 passes
                // a null url to the image loader instead of one rewritten for that size.
                int size = SDICoverHelper.getImageSizeDips(1, 120);

                if (mRelease.getReleaseType() == 1) {
                    url = null;
                } else {
                    url = SDICoverHelper.getUrlSwappedForImageSize(url, size);
                }

                SDIApplication.getApplication().getImageLoader().displayImage(url, mReleaseCoverImageView, mRelease.getSdiId(), mRelease.getReleaseType(), size, 1);

                // The loader is created only once; id 1 filters by artist and id 0 by release
                // alone, matching onCreateLoader.
                if (null == mLoader) {
                    if (-1 != releaseId && -1 != artistId) {
                        // Create Loader
                        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(1, null, SDIMusicReleaseTrackListFragment.this);
                    }
                    else if (-1 != releaseId)
                    {
                        // Create Loader
                        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(0, null, SDIMusicReleaseTrackListFragment.this);
                    }
                }
                if (0 != mDownloadTracks.size()) {
                    mAdapter.notifyDataSetChanged();
                }

                // Hides the download button once the release has downloaded flag 1.
                if (null != mRelease) {
                    if (mRelease.getIsDownloadedFlag() == 1) {
                        mDownloadButton.setVisibility(View.GONE);
                    }
                }
            }

            super.onPostExecute(result);
        }
    }



    // *********************************************************************************************************************************************
    // Dialogs
    // *********************************************************************************************************************************************
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON_POSITIVE opens the new-playlist dialog for the chosen track; any other which
        // value is passed unchanged to the append task along with that track.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SDIPlaylistHelper.showSaveNewPlaylistDialog(mFragmentActivity, mLastPlayQueueName, -1, savingPlaylistDialog, new long[]{ mChosenTrackId }, null);
        }
        else
        {
            new SDIAppendToPlaylistAsyncTask(which, mFragmentActivity, savingPlaylistDialog,new long[] { mChosenTrackId }).execute();
        }

        dialog.dismiss();
    }



    // *********************************************************************************************************************************************
    // Service messengers
    // *********************************************************************************************************************************************
    public void registerDownloadListener() {
        // Maps download broadcasts to refreshes: each handled action except release-downloaded
        // reruns SDIUpdateDownloadTracksAsyncTask, and complete, stop and queue-modified also
        // restart the loader.
        if (null == mDownloadUpdateReceiver) {
            mDownloadUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STARTED")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
                        if(mRelease != null){
                            if(mRelease.getIsDownloadedFlag() == 1){
                                mDownloadButton.setVisibility(View.GONE);
                            }
                        }
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                    }else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_RELEASE_DOWNLOADED"))
                    {
                        // Acts only when the broadcast's sdiid matches this release, and sets the
                        // flag locally so later checks see the release as downloaded.
                        if(mRelease != null && intent.getLongExtra("sdiid", -1) == mRelease.getSdiId()){
                            mRelease.setIsDownloadedFlag(1);
                            mDownloadButton.setVisibility(View.GONE);
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE")) {
                        if (mRelease != null) {
                            if(mRelease.getIsDownloadedFlag() == 1){
                                mDownloadButton.setVisibility(View.GONE);
                            }
                        }
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STOP")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED")) {
                        new SDIUpdateDownloadTracksAsyncTask(mAdapter).execute();
                        // Clears the flag set when the download button was pressed.
                        setDownloading(false);

                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STARTED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_STOP");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");

            SDIApplication.getApplication().getApplicationContext().registerReceiver(mDownloadUpdateReceiver, iFilter);
        }
    }



    /**
     * Finishes the activity with result -6 when external storage is ejected. The file data scheme
     * is needed for media broadcasts, which carry a file URI, to match the filter; MEDIA_MOUNTED
     * broadcasts arrive but are ignored.
     */
    public void registerExternalStorageListener() {
        if (null == mUnmountReceiver) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                        mFragmentActivity.setResult(-6);
                        mFragmentActivity.finish();
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");

            SDIApplication.getApplication().getApplicationContext().registerReceiver(mUnmountReceiver, iFilter);
        }
    }



    /**
     * Follows locker sync: started shows the spinner, failed or finished hides it, and finished or
     * each processed page reloads the list.
     */
    public void registerLockerUpdatesListener() {
        if (null == mLockerUpdateReceiver) {
            mLockerUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FAILED")) {
                        syncProgressBar.setVisibility(View.INVISIBLE);
                        syncImageButton.setVisibility(View.VISIBLE);
                    } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
                        syncProgressBar.setVisibility(View.INVISIBLE);
                        syncImageButton.setVisibility(View.VISIBLE);

                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    } else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {
                        if (mLoader != null) {
                            mLoader.onContentChanged();
                        }
                    }else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED")) {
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

            SDIApplication.getApplication().getApplicationContext().registerReceiver(mLockerUpdateReceiver, iFilter);
        }
    }



    // *********************************************************************************************************************************************
    // Utility methods
    // *********************************************************************************************************************************************
    private void updateDownloadButton() {
        if(mRelease != null && mRelease.getIsDownloadedFlag() == 1) {
            mDownloadButton.setVisibility(View.GONE);
        } else {
            mDownloadButton.setVisibility(View.VISIBLE);

            if (isDownloading) {
                mDownloadButton.setBackgroundResource(R.drawable.play_all_button_pressed_bg);
                mDownloadButton.setOnClickListener(null);
            } else {
                mDownloadButton.setBackgroundResource(R.drawable.play_all_button_normal_bg);
                mDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDownloading(true);
                        updateDownloadButton();
                        new SDIQueueAllSongsForDownloadFromTracksAsyncTask(mAdapter, mFragmentActivity).execute();
                    }
                });
            }
        }
    }
}
