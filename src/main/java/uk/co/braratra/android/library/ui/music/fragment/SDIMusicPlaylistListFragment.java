/*
 * Shows the playlist list page. An AsyncTaskLoader builds the rows from the database: a play-queue
 * row and a recently-downloaded row first, then the user's undeleted playlists. onLoadFinished
 * copies them into mPlaylists, which the adapter draws. Tapping a row opens the play-queue screen
 * or the playlist view, while the long-press menu on user rows plays, deletes, renames, downloads
 * or sends the chosen playlist through background tasks or an Rx subscription. Database
 * broadcasts, the sync-flag event, onStart and finished tasks all call onContentChanged on the one
 * loader to reload it, and every menu action reads mChosenPlaylist, which is set when the menu is
 * built.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.SDIUiUtil;

/**
 * Acts as its own loader callback, broadcast receiver, model event listener, pager listener and
 * click handler, so every refresh source works on the same loader and list.
 */
public class SDIMusicPlaylistListFragment extends SDIBaseDaggerFragment
    implements LoaderManager.LoaderCallbacks<List<SDIPlaylist>>,
               SDISimpleFragmentPagerAdapter.FragmentTitle,
               JSABroadcastReceiver,
               ViewPager.OnPageChangeListener,
               SDIPlaylistHelper.PlaylistDialogListener,
               JSAOnEventListener<JSAPropertyChangeEvent>,
               SwipeRefreshLayout.OnRefreshListener,
               AdapterView.OnItemClickListener,
               SDISnackable {

    public static final int VIEW_PAGER_POSITION = 3;

    /**
     * Filled by Dagger through SDIMusicPlaylistListFragment$$InjectAdapter rather than by this
     * class.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIDownloadQueue mDownloadQueue;
    @Inject SDIApplicationJobLauncher mJobLauncher;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIDataHub mDataHub;
    @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;

    /**
     * Backing list shared with mAdapter. onLoadFinished and onLoaderReset change it in place
     * instead of replacing it, so the adapter sees the changes after notifyDataSetChanged. Index 0
     * is the play-queue row and index 1 the recently-downloaded row.
     */
    private ArrayList<SDIPlaylist> mPlaylists = new ArrayList<SDIPlaylist>();

    /**
     * Set once onCreateView has inflated and bound the layout; updateView checks it before
     * touching any view.
     */
    private boolean mViewsInitialised;

    protected ListView mListView;

    ViewGroup mRootFragmentLayout;

    /**
     * The parent fragment, cast in onAttach. The delete action goes through it, so this fragment
     * must be nested in a parent that implements FragmentListener.
     */
    private FragmentListener mFragmentListener;

    private ProgressDialog savingPlaylistDialog = null;

    private JSABroadcastHandler mBroadcastHandler;

    protected SDISwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The playlist under the open context menu. It is set by populateContextMenu and read by every
     * menu action and by PlayPlaylistTrackAsyncTask.
     */
    private SDIPlaylist mChosenPlaylist;

    private String mLastPlayQueueName = null;

    private SDIPlaylistsAdapter mAdapter;
    private Loader<List<SDIPlaylist>> mLoader;
    /**
     * Replaced by each download request from the context menu.
     */
    private Subscriber<List<SDIPlayableDataPlaylistTrack>> mTracksSubscriber;

    public static SDIMusicPlaylistListFragment newInstance() {
        return new SDIMusicPlaylistListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the parent does not implement FragmentListener.
        // getParentFragment gives null when this fragment is not nested.
        mFragmentListener = (FragmentListener)getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.music_playlist_listview_fragment, container, false);

        ButterKnife.bind(this, v);

        mViewsInitialised = true;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) JSALogUtil.currentMethod();

        setHasOptionsMenu(true);

        // The adapter wraps mPlaylists itself, so later in-place changes to that list appear after
        // notifyDataSetChanged.
        mAdapter = new SDIPlaylistsAdapter(getActivity(), R.layout.playlist_row, mPlaylists);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Long-pressing a row opens the menu built in onCreateContextMenu and populateContextMenu.
        registerForContextMenu(mListView);

        mSwipeRefreshLayout = (SDISwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        SDIUiUtil.configureSwipeToRefresh(mSwipeRefreshLayout);
        // Checked once now and again on every scroll callback, so whether a pull is allowed
        // follows the list's current scroll position.
        mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isPullToRefreshPermitted(mListView, true));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mSwipeRefreshLayout.setPullPermitted(SDIUiUtil.isPullToRefreshPermitted(mListView, true));
            }
        });

        // The loader is registered on the activity's LoaderManager, so it outlives this fragment's
        // views. initLoader reuses an existing loader with this id and otherwise calls
        // onCreateLoader. The id comes from the class, so onCreateLoader and onLoadFinished can
        // match it.
        mLoader = getActivity().getSupportLoaderManager().initLoader(JSALoaderUtil.getLoaderId(getClass()), null, this);

        // The handler is created once per fragment instance and only restarted when the view is
        // recreated. onDestroyView stops it, so these broadcasts are handled only while the view
        // exists.
        if (mBroadcastHandler == null) {
            mBroadcastHandler = new JSABroadcastHandler(getActivity(), this, new String[] {
                "playlist_added_by_user_to_database",
                "playlist_renamed_by_user_in_database",
                "playlist_soft_deleted_by_user_in_database",
                "playlists_sync_completed"
            });
        }
        mBroadcastHandler.startHandling();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mLoader != null) {
            // Forces a reload on every start, so the list reflects changes made while the fragment
            // was stopped.
            mLoader.onContentChanged();
        }

        // Model events are received only between onStart and onStop; onEvent reacts to the
        // playlist-sync flag.
        mModel.registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        mModel.unregisterListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mBroadcastHandler != null) {
            mBroadcastHandler.stopHandling();
        }
    }

    @Override
    public void onDestroy() {
        // A dialog that is still showing is dismissed before teardown.
        if (savingPlaylistDialog != null) {
            savingPlaylistDialog.dismiss();
        }
        super.onDestroy();

    }

    ////// SDISnackable \\\\\\

    @Override
    public View getSnackBarRootView() {
        // Every snack bar in this class is anchored to the list view.
        return mListView;
    }

    ///// Update Methods \\\\\

    private void updateView() {
        // Returns early when the fragment is detached or its layout is not yet inflated.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // The spinner mirrors the model's sync flag, so it also shows for syncs that
        // pull-to-refresh did not start.
        mSwipeRefreshLayout.setRefreshing(mModel.isSyncPlaylistsRunning());
    }

    ///// Click handlers \\\\\

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isAdded()) {
            return;
        }

        // position indexes mPlaylists directly, which matches the rows because the adapter draws
        // that same list.
        SDIPlaylist playlist = mPlaylists.get(position);

        // Special handling for the current play queue playlist
        if (playlist.getId() == -10L) {
            // A row with id -10 opens the play-queue screen instead of a playlist view, and the
            // method stops there.
            Intent intent = new Intent(getActivity(), SDIMusicPlayQueueActivity.class);
            startActivity(intent);
            return;
        }

        // Every other row goes to the playlist view for that playlist.
        SDIMusicPlaylistViewActivity.startActivity(getActivity(), playlist, "Your music playlist details");
    }

    ///// Menu \\\\\

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlistlist_menu, menu);
        MenuItem localMusic = menu.findItem(R.id.local_music_item);
        // The local-music title is a format string filled in with the app brand string.
        localMusic.setTitle(getResources().getString(R.string.non_brand_music, getString(R.string.app_brand)));

        // Check states are read from the model whenever the menu is created; onLoadFinished
        // invalidates the menu, so they are re-read after every load.
        menu.findItem(R.id.offline_music_only_item).setChecked(mModel.getYourMusicModel().isShowOnDeviceOnly());
        menu.findItem(R.id.local_music_item).setChecked(mModel.getPreferencesModel().getShowLocalMusic());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_playlist) {
            // Passes this fragment's tag and an empty array of track ids to the new-playlist
            // dialog.
            SDIPlaylistHelper.showSaveNewPlaylistDialog(getActivity(), getTag(), new long[0]);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the ListView is registered for a context menu, and a
        // ListView supplies AdapterContextMenuInfo.
        populateContextMenu(menu, v, (AdapterView.AdapterContextMenuInfo)menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items this class does not recognise fall through to the superclass.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private void populateContextMenu(ContextMenu menu, View v, AdapterView.AdapterContextMenuInfo menuInfo) {
        final int position = menuInfo.position;

        // only show playlist options for user playlists; the first two
        // rows are the play queue and recently downloaded playlists
        if (position > 1) {
            // Rows 0 and 1 get no items, so no action can follow for them and mChosenPlaylist
            // keeps its previous value. For a user row, for example position 2, the playlist is
            // stored here for the action that follows.
            mChosenPlaylist = mPlaylists.get(position);
            menu.setHeaderTitle(mChosenPlaylist.getName());
            // The item ids 2040 to 2044 are plain numbers matched again in applyMenuChoice, so the
            // two places must agree. The send item exists only while the model reports file
            // transfer as available.
            menu.add(0, 2040, 0, R.string.play);
            menu.add(0, 2041, 0, R.string.delete);
            menu.add(0, 2042, 0, R.string.rename);
            menu.add(0, 2044, 0, R.string.download);
            if (mModel.isGearFileTransferAvailable()) {
                menu.add(0, 2043, 0, uk.co.braratra.android.library.R.string.send_to_gear);
            }
        }
    }

    private boolean applyMenuChoice(MenuItem item) {
        switch (item.getItemId()) {
            case 2040:
                SDIAnalyticsUtil.trackEventPlayLongPressPlaylist();
                // The track lookup runs off the main thread. The task reads mChosenPlaylist when
                // it runs, not when it is created.
                new PlayPlaylistTrackAsyncTask(getActivity()).execute();
                return true;
            case 2041:
                SDIAnalyticsUtil.trackEventDeleteLongPressPlaylist();
                // Deletion goes through the parent listener with the playlist's id and name;
                // onDeletePlaylist performs the actual soft delete.
                mFragmentListener.onShowConfirmDeletePlaylistDialog(mChosenPlaylist.getId(), mChosenPlaylist.getName());
                return true;
            case 2042:
                showRenamePlaylistDialog();
                return true;
            case 2043:
                // A second transfer is refused with a snack bar while the model reports that one
                // is in progress.
                if(!mModel.isGearPlaylistTransferInProgress()) {
                    new SendPlaylistToGearAsyncTask(getActivity(), mChosenPlaylist.getId()).execute();
                } else {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), getSnackBarRootView(), getString(uk.co.braratra.android.library.R.string.playlist_transfer_in_progress));
                }
                return true;
            case 2044:
                downloadAllTracksForPlaylist(mChosenPlaylist.getId());
                return true;
        }

        return false;
    }

    /**
     * Loads the playlist's tracks from the data hub on the io scheduler, delivers them on the main
     * thread, and queues each track that is not cached on the device.
     */
    private void downloadAllTracksForPlaylist(long playlistId) {
        SDIAnalyticsUtil.trackEventDownloadLongPressPlaylist();
        final Observable<List<SDIPlayableDataPlaylistTrack>> mObservable = mDataHub.getPlaylistTracks(playlistId,
            SDIApplication.getApplicationModel().getPreferencesModel(),
            SDIApplication.getApplicationModel().getYourMusicModel());
        mTracksSubscriber = new Subscriber<List<SDIPlayableDataPlaylistTrack>>() {
            @Override public void onCompleted() {}

            @Override public void onError(Throwable e) {
                // Only playlist database errors reach the user; any other error is dropped
                // silently.
                if (e instanceof SDIDatabaseHub.PlaylistDatabaseException) {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), getSnackBarRootView(), getString(R.string.unexpected_problem));
                }
            }

            @Override public void onNext(List<SDIPlayableDataPlaylistTrack> playlistTracks) {
                // Results that arrive after the fragment has detached are ignored, because
                // getActivity would then be null.
                if (!isAdded()) return;

                // The message is shown even when every track is already cached and nothing ends up
                // queued.
                SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), getSnackBarRootView(), getString(R.string.queueing_songs));

                for (SDIPlayableDataPlaylistTrack track : playlistTracks) {
                    if(!track.isCachedOnDevice()) {
                        downloadItem(track);
                    }
                }
            }
        };
        mObservable.subscribeOn(Schedulers.io())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(mTracksSubscriber);
    }

    private void downloadItem(SDIPlayableDataPlaylistTrack track) {
        // Both connection states are read once, so the downloadability check and the toast use the
        // same values.
        final boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        if (!track.isDownloadable(isNetworkConnected, isWifiConnected, mModel)) {
            SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), isNetworkConnected, isWifiConnected, mModel, 1);
        }

        mDownloadQueue.addTrackWithId(track.getLockerTrackId());
    }

    private void showRenamePlaylistDialog() {
        // The caller tag is what the dialog later uses to look this fragment up again for the
        // onPlaylistCreated callback.
        DialogFragment newFragment = RenamePlaylistDialogFragment.newInstance(getTag(), mChosenPlaylist);
        newFragment.show(getActivity().getSupportFragmentManager(), RenamePlaylistDialogFragment.TAG);
    }


    /// Loader Methods \\\\\


    @Override
    public Loader<List<SDIPlaylist>> onCreateLoader(int id, Bundle args) {
        // Returns null for any other id; only the class-derived id used in initLoader is served.
        if (id != JSALoaderUtil.getLoaderId(getClass())) {
            return null;
        }

        // The loader receives the activity rather than the fragment, matching its registration on
        // the activity's LoaderManager.
        return new PlaylistListLoader(getActivity(), mDbHelper, mModel);
    }

    @Override
    public void onLoadFinished(Loader<List<SDIPlaylist>> loader, List<SDIPlaylist> data) {
        // Results that arrive while the fragment is detached are dropped; the next onStart
        // requests a reload anyway.
        if (!isAdded()) {
            return;
        }

        if (loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
            return;
        }

        // Cleared and refilled in place because the adapter holds this same list; a null result
        // leaves the list empty.
        mPlaylists.clear();
        if (data != null) {
            mPlaylists.addAll(data);
        }

        mAdapter.notifyDataSetChanged();
        // Rebuilds the options menu so its check states are read again from the model.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<SDIPlaylist>> loader) {
        mPlaylists.clear();
        // Need to let the adapter know that the data is no longer set
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.equals("sync_playlists_running")) {
            // A reload is requested only when the sync flag is on, while the spinner is updated in
            // both cases.
            if (mModel.isSyncPlaylistsRunning()) {
                mLoader.onContentChanged();
            }
            updateView();
        }
    }

    @Override
    public void onRefresh() {
        SDIAnalyticsUtil.trackEventPlaylistPullToRefresh();
        // The sync runs in an intent service. The spinner follows the model's sync flag through
        // onEvent and updateView, not this call.
        mJobLauncher.syncPlaylistsInIntentService();
    }

    /////// Analytics \\\\\\\

    private void logPageView() {
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.trackPageView("Your music playlists");
        }
    }

    ////// SDISimpleFragmentPagerAdapter.FragmentTitle \\\\\

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.playlists);
    }

    /////// ViewPager.OnPageChangeListener \\\\\\\

    @Override
    public void onPageSelected(int position) {
        // A page view is logged on every page selection reported to this listener, whatever the
        // position.
        logPageView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    ///// Broadcasts \\\\\

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        // Every action registered in onActivityCreated is handled the same way: the action is
        // ignored and the list reloads.
        if (mLoader != null) {
            mLoader.onContentChanged();
        }
    }

    // SDIPlaylistHelper.PlaylistDialogListener

    @Override
    public void onPlaylistCreated() {
        // Also called by UpdatePlaylistAsyncTask after a rename, so that path also ends in a
        // reload.
        mLoader.onContentChanged();
    }

    @Override public void onTracksAddedToPlaylist() { }

    /////// Miscellaneous \\\\\\

    public void onDeletePlaylist(long playlistId) {
        // The soft delete runs on a background task, and its onPostExecute reloads the list
        // whether or not the delete succeeded.
        new DeletePlaylistAsyncTask(playlistId, mDatabasePlaylistJobLauncher).execute();
    }

    /**
     * An inner class, so onPostExecute can reach the fragment's activity, snack-bar root and
     * loader.
     */
    private class DeletePlaylistAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final long mPlaylistId;
        private final SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;

        private DeletePlaylistAsyncTask(long playlistId, SDIDatabasePlaylistJobLauncher databasePlaylistJobLauncher) {
            mPlaylistId = playlistId;
            mDatabasePlaylistJobLauncher = databasePlaylistJobLauncher;
        }

        @Override protected Boolean doInBackground(Void... params) {
            // Names the worker thread so it can be identified while the task runs.
            Thread.currentThread().setName("SDIMusicPlaylistListFragment DeletePlaylistAsyncTask");
            return mDatabasePlaylistJobLauncher.softDeletePlaylist(mPlaylistId);
        }

        @Override protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Only success is reported to the user; the reload below runs either way, so the list
            // matches the database.
            if (success) {
                SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), getSnackBarRootView(), getString(R.string.playlist_deleted));
            }
            mLoader.onContentChanged();
        }
    }

    /**
     * Static, so it holds no fragment reference and takes everything through its constructor; this
     * lets the static rename dialog start it.
     */
    static class UpdatePlaylistAsyncTask extends AsyncTask<Void, Void, Void> {

        private final AppCompatActivity mActivity;
        private final SDIDbHelper mDbHelper;
        private final SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
        private final SDIPlaylist mPlaylist;
        private final SDIPlaylistHelper.PlaylistDialogListener mListener;

        public UpdatePlaylistAsyncTask(AppCompatActivity activity, SDIDbHelper dbHelper, SDIDatabasePlaylistJobLauncher databasePlaylistJobLauncher, SDIPlaylist playlist, SDIPlaylistHelper.PlaylistDialogListener listener) {
            mActivity = activity;
            mPlaylist = playlist;
            mListener = listener;
            mDbHelper = dbHelper;
            mDatabasePlaylistJobLauncher = databasePlaylistJobLauncher;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicPlaylistListFragment UpdatePlaylistAsyncTask");
            // Writes the renamed playlist, then stamps its modification time, then broadcasts the
            // rename, so receivers reload only after the row has changed.
            mPlaylist.update(mDbHelper.getWritableDatabase());
            SDIApplication.getDatabasePlaylistJobLauncher().updatePlaylistLastModificationTimestamp(mPlaylist.getId(), Calendar.getInstance());
            // This action is one the list fragment registers for, so the list reloads through
            // onReceiveBroadcast as well as through the listener below.
            JSABroadcastSender.sendBroadcast(mActivity, "playlist_renamed_by_user_in_database");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The listener is null when the caller fragment was not found or does not implement
            // the interface.
            if (mListener != null) {
                mListener.onPlaylistCreated();
            }
        }
    }

    public static class RenamePlaylistDialogFragment extends DialogFragment {

        /**
         * Used as the fragment-manager tag when the dialog is shown.
         */
        public static final String TAG = RenamePlaylistDialogFragment.class.getName();

        private static final String EXTRA_PLAYLIST = "extra_playlist";
        private static final String EXTRA_CALLER_TAG = "extra_caller_tag";

        @Inject SDIDbHelper mDbHelper;
        @Inject SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;

        /**
         * Both values go into the arguments Bundle, which, unlike constructor parameters, survives
         * recreation of the dialog.
         */
        public static RenamePlaylistDialogFragment newInstance(String callerTag, SDIPlaylist playlist) {
            RenamePlaylistDialogFragment fragment = new RenamePlaylistDialogFragment();

            Bundle args = new Bundle();
            args.putString(EXTRA_CALLER_TAG, callerTag);
            args.putSerializable(EXTRA_PLAYLIST, playlist);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Fields are injected on attach, before the positive button passes them to the update
            // task.
            JDHInjectUtil.inject(activity, this);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The playlist read back from the arguments is the instance the rename changes and
            // then passes to the update task.
            final SDIPlaylist playlist = (SDIPlaylist)getArguments().getSerializable(EXTRA_PLAYLIST);

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.save_playqueue, null);

            final TextView errorTextView = (TextView)view.findViewById(R.id.error_textview);
            final EditText playlistNameEditText = (EditText)view.findViewById(R.id.playlist_name_edittext);
            playlistNameEditText.setText(playlist.getName());

            // Each button closes the dialog itself through performDismiss. The positive button
            // does so only after the name passes both checks, and otherwise leaves the error text
            // showing.
            SDIPlaylistHelper.NonDismissingDialog renamePlaylistDialog = new SDIPlaylistHelper.NonDismissingDialog(getActivity());
            renamePlaylistDialog.setView(view);
            renamePlaylistDialog.setTitle(R.string.rename_playlist);
            renamePlaylistDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((SDIPlaylistHelper.NonDismissingDialog)getDialog()).performDismiss();
                    }
                }
            );
            renamePlaylistDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rename),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        errorTextView.setText(null);
                        // Trimmed, so a name made only of spaces counts as empty, and a name such
                        // as "  Mix  " is saved as "Mix".
                        String playlistName = playlistNameEditText.getText().toString().trim();

                        if (TextUtils.isEmpty(playlistName)) {
                            errorTextView.setText(R.string.playlist_requires_a_name);
                        } else if (SDIPlaylist.getPlaylistForName(playlistName) != null) {
                            errorTextView.setText(R.string.playlist_already_exists_with_this_name);
                        } else {
                            ((SDIPlaylistHelper.NonDismissingDialog)getDialog()).performDismiss();
                            // The caller is found through the tag stored at creation and may be
                            // null if that fragment no longer exists.
                            Fragment targetFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString(EXTRA_CALLER_TAG));
                            playlist.setName(playlistName);
                            SDIAnalyticsUtil.trackEventPlaylistsRenameLongPress();
                            // instanceof is false for null, so a missing caller simply means no
                            // callback.
                            SDIPlaylistHelper.PlaylistDialogListener listener = targetFragment instanceof SDIPlaylistHelper.PlaylistDialogListener ? (SDIPlaylistHelper.PlaylistDialogListener)targetFragment : null;
                            new UpdatePlaylistAsyncTask((AppCompatActivity)getActivity(), mDbHelper, mDatabasePlaylistJobLauncher, playlist, listener).execute();
                        }
                    }
                }
            );

            return renamePlaylistDialog;
        }
    }

    /**
     * An inner class that reads the fragment's mChosenPlaylist and injected fields from the worker
     * thread.
     */
    private class PlayPlaylistTrackAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Context context;

        private PlayPlaylistTrackAsyncTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicPlaylistListFragment PlayPlaylistTrackAsyncTask");

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // mChosenPlaylist is read on the worker thread, so a new long-press made before the
            // task runs changes which playlist plays.
            List<Long> trackIds = SDIPlaylistTrack.getPlaylistTrackTrackIds(db, mChosenPlaylist.getId());
            SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(0, true, true);

            // An empty playlist returns before the player service launcher is called.
            if(trackIds.size() == 0)
                return null;

            // The boxed track ids are converted to a primitive long array for the launcher.
            mPlayerServiceLauncher.externalCreateQueueWithTracks(JSAArrayUtil.toPrimitiveLong(trackIds), queueParams);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Adds the user-facing result on top of the shared gear transfer task: a toast on success, an
     * error dialog otherwise.
     */
    private class SendPlaylistToGearAsyncTask extends SDIServiceJobUtil.SendPlaylistToGearAsyncTask {
        private SendPlaylistToGearAsyncTask(Context context, long playlistId) {
            super(context, playlistId);
        }

        @Override
        protected void onPostExecute(Boolean passed) {
            super.onPostExecute(passed);
            if(passed) {
                Toast.makeText(getActivity(), getString(uk.co.braratra.android.library.R.string.gear_playlist_transfer_success), Toast.LENGTH_LONG).show();
            } else {
                JSATextDialog.DialogFragment
                    .create(getString(R.string.sorry), getString(uk.co.braratra.android.library.R.string.gear_playlist_transfer_failed))
                    .show(getFragmentManager(), "playlistDialog");
            }
        }
    }

    /**
     * Builds the full row list on a background thread. It is static, so it holds the activity it
     * was given but no fragment.
     */
    public static class PlaylistListLoader extends AsyncTaskLoader<List<SDIPlaylist>> {
        private Activity mActivity;
        private final SDIDbHelper mDbHelper;
        private final SDIApplicationModel mModel;

        public PlaylistListLoader(Activity activity, SDIDbHelper dbHelper, SDIApplicationModel model) {
            super(activity);
            mActivity = activity;
            mDbHelper = dbHelper;
            mModel = model;
        }

        @Override
        public List<SDIPlaylist> loadInBackground() {
            ArrayList<SDIPlaylist> playlists = new ArrayList<SDIPlaylist>();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // Create playqueue and recent tracks playlists
            SDIPlaylist currentPlayqueuePlaylist = SDIPlaylist.newCurrentPlayQueuePlaylist(mActivity);
            // The play-queue row's count comes from the player model, not the database.
            currentPlayqueuePlaylist.setTrackCount(mModel.getPlayerModel().getCurrentPlayQueueCount());

            SDIPlaylist recentlyDownloadedPlaylist = SDIPlaylist.newRecentlyDownloadedPlaylist(mActivity);
            Cursor cursor = SDITrack.getRecentlyDownloadedTracksCursor(db, 50);
            // The recently-downloaded row's track count is the number of rows in this cursor.
            recentlyDownloadedPlaylist.setTrackCount(cursor.getCount());

            // Load up the users playlists
            ArrayList<SDIPlaylist> userPlaylists = SDIPlaylist.getAllCurrentUndeletedUserPlaylists(db);

            // Add to the primary list
            playlists.add(currentPlayqueuePlaylist);
            // Order matters: the two special rows always take indexes 0 and 1, which
            // populateContextMenu relies on when it skips positions below 2.
            playlists.add(recentlyDownloadedPlaylist);

            // Add the user playlists if we have them
            if (userPlaylists != null) {
                // A null result leaves only the two special rows.
                playlists.addAll(userPlaylists);
            }

            return playlists;
        }

        @Override
        public void deliverResult(List<SDIPlaylist> data) {
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Every start reloads, because the loader caches no result; onContentChanged on a
            // started loader also calls forceLoad.
            forceLoad();
        }
    }

    /**
     * Implemented by the parent fragment, which receives the chosen playlist's id and name when
     * delete is picked from the long-press menu.
     */
    public interface FragmentListener {
        void onShowConfirmDeletePlaylistDialog(long playlistId, String playlistName);
    }
}
