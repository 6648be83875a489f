/*
 * Shows the download queue and the recently downloaded tracks in one list, with a header above
 * each section, and offers pause, resume, clear-all and retry actions. Two loaders feed it: a
 * cursor loader for the queue and a playlist loader for the recent tracks. Their callbacks fill
 * the adapters, clear the two loading flags and call updateView, which swaps the loading layout
 * for the list. Between onStart and onStop it listens to model events and to queue and downloader
 * streams; it reloads on queue changes and redraws on download progress. onActivityCreated has to
 * run before the adapters, loaders and views exist.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSAMergeAdapter;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDIDownloadHeaderTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIDownloadRecentTrackAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.ui.helper.loader.PlaylistTrackListLoader;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * Fragment to show the current download list.
 */
public class SDIDownloadListFragment extends SDIActionModeBaseListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, SDIPlaylistHelper.PlaylistDialogListener, SDIActionModeTrackUtil.ActionModeTrackListener, SDIDownloadHeaderTrackAdapter.DownloadHeaderTrackAdaptorCallback

{

  /**
   * Injected fields are package-private so the inject adapter in this package can assign them
   * directly; onStart uses mModel, mDownloadQueue and mDownloader without null checks.
   */
  @Inject
  SDIApplicationModel         mModel;
  @Inject
  SDIDownloader               mDownloader;
  @Inject
  SDIDownloadQueue mDownloadQueue;
  @Inject
  SDIDbHelper                 mDbHelper;
  @Inject
  SDIStreamService mStreamService;

  /**
   * Set only when the host activity implements FragmentListener; otherwise it stays null.
   */
  private FragmentListener mFragmentListener;

  private View mLoadingLayout;
  private View mListView;

  private DownloadQueueLoaderCallbackManager  mDownloadQueueLoaderCallbackManager;
  private DownloadRecentLoaderCallbackManager mDownloadRecentLoaderCallbackManager;

  private SDIDownloadQueueTrackAdapter   mDownloadQueueAdapter;
  private SDIDownloadRecentTrackAdapter  mDownloadRecentAdapter;

  private Loader<Cursor>          mDownloadQueueLoader;
  private PlaylistTrackListLoader mDownloadRecentLoader;

  private JSAMergeAdapter mMergeAdapter;

  /**
   * Each flag is true from its loader's onCreateLoader until its onLoadFinished or onLoaderReset;
   * updateView shows the loading layout while either flag is true.
   */
  private boolean mIsDownloadQueueLoaderLoading;
  private boolean mIsDownloadRecentlyLoaderLoading;
  /**
   * Set at the end of onActivityCreated. updateView does nothing until then, because mListView and
   * mLoadingLayout are only assigned there.
   */
  private boolean mViewsInitialised;

  /**
   * Backing list for the recent section, given to mDownloadRecentAdapter and indexed by
   * onItemClick.
   */
  private List<SDIPlayableItem> mTracks;

  /**
   * Holds the stream subscriptions made in onStart so that onStop can drop them together.
   */
  private final JRXSubscriptionPool mSubscriptionPool = new JRXSubscriptionPool();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.download_track_list_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (SDIApplication.isDebugging()) { JSALogUtil.currentMethod(); }

    // The fragment instance is kept across configuration changes, and onActivityCreated still runs
    // for each new activity, rebuilding the adapters and loaders.
    setRetainInstance(true);
    setHasOptionsMenu(true);

    final FragmentActivity activity = getActivity();

    if (activity instanceof FragmentListener)
    {
      mFragmentListener = (FragmentListener) activity;
    }

    mListView = getListView();
    // Without a view the method stops before building any adapter or loader, leaving
    // mViewsInitialised false so that updateView stays inert.
    if (getView() == null) { return; }
    mLoadingLayout = getView().findViewById(R.id.loading_layout);

    // Add the headers and adapters
    mMergeAdapter = new JSAMergeAdapter();
    // The merge order fixes list positions: the queue header at 0, queue rows from 1, then the
    // recent header, then the recent rows; onItemClick depends on this layout.
    mMergeAdapter.addAdapter(new SDIDownloadHeaderTrackAdapter(getActivity(), SDIDownloadHeaderTrackAdapter.HeaderType.DOWNLOAD_QUEUE, this));
    // Starts without a cursor; the queue loader's onLoadFinished supplies one.
    mDownloadQueueAdapter = new SDIDownloadQueueTrackAdapter(activity, null);
    mMergeAdapter.addAdapter(mDownloadQueueAdapter);
    mMergeAdapter.addAdapter(new SDIDownloadHeaderTrackAdapter(getActivity(), SDIDownloadHeaderTrackAdapter.HeaderType.DOWNLOAD_RECENT, this));
    mTracks = new ArrayList<SDIPlayableItem>();
    mDownloadRecentAdapter = new SDIDownloadRecentTrackAdapter(activity, mTracks);
    mMergeAdapter.addAdapter(mDownloadRecentAdapter);
    getListView().setAdapter(mMergeAdapter);

    // Setup the loaders for downloads queue and recently downloaded playlist
    mDownloadQueueLoaderCallbackManager = new DownloadQueueLoaderCallbackManager();
    mDownloadRecentLoaderCallbackManager = new DownloadRecentLoaderCallbackManager();
    final LoaderManager loaderManager = getActivity().getSupportLoaderManager();
    // Ids 0 and 1 keep the two loaders apart in the activity's loader manager; initLoader reuses
    // an existing loader with the same id rather than creating a new one.
    mDownloadQueueLoader = loaderManager.initLoader(0, null, mDownloadQueueLoaderCallbackManager);
    mDownloadRecentLoader = (PlaylistTrackListLoader) loaderManager.initLoader(1, null, mDownloadRecentLoaderCallbackManager);

    mViewsInitialised = true;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    SDIApplication.getAnalyticsTracker().trackPageView("Downloads");

    SDIHelper.checkForTokenAndFinish(getActivity());

    // Update UI controls now (menu)
    getActivity().supportInvalidateOptionsMenu();

    // Register with model for events and update the loaders and UI
    mModel.registerListener(this);
    // Forcing both loaders refreshes data that may have changed while the fragment was stopped and
    // its listeners were removed.
    notifyLoaderContentChanged();
    updateView();

    // Subscribe to queue changes to ensure that we update the list
    mSubscriptionPool.subscribe(
      mDownloadQueue.observeTracks()
        .map(new Func1<Collection<? extends SDIDownloadTrack>, Integer>()
        {
          // Only the fact that the queue changed matters, so each emission becomes a placeholder.
          // The one-second buffer batches the placeholders, so the loaders are forced at most once
          // per second however often the queue changes, and onBackpressureDrop discards emissions
          // the consumer cannot take.
          @Override
          public Integer call(Collection<? extends SDIDownloadTrack> sdiDownloadTracks)
          {
            return 0;
          }
        })
        .onBackpressureDrop()
        .buffer(1, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread()),
      new Action1<List<Integer>>()
      {
        @Override
        public void call(List<Integer> integer)
        {
          // Runs on the main thread because of observeOn, so forceLoad is issued from the UI
          // thread.
          notifyLoaderContentChanged();
        }
      },
      new Action1<Throwable>()
      {
        @Override
        public void call(Throwable throwable)
        {
          // Errors are only printed. The stream has ended at this point, so queue changes stop
          // reloading the list until the next onStart subscribes again.
          throwable.printStackTrace();
        }
      });

    // Subscribe to downloader progress to have the queue adaptor update the progress bars
    mSubscriptionPool.subscribe(
      mDownloader.observeDownloadProgress()
        .map(new Func1<Set<? extends SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>,
          Integer>()
        {
          // Progress sets are reduced to placeholders and batched in the same way, so the progress
          // bars redraw at most once per second.
          @Override
          public Integer call(
            Set<? extends SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloadItemSDSizeInputStreamProgressItem)
          {
            return 0;
          }
        })
        .onBackpressureDrop()
        .buffer(1, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread()),
      new Action1<List<Integer>>()
      {
        @Override
        public void call(List<Integer> integer)
        {
          // Only redraws the existing rows; it does not force the loaders.
          notifyAdapterDataSetChanged();
        }
      },
      new Action1<Throwable>()
      {
        @Override
        public void call(Throwable throwable)
        {
          throwable.printStackTrace();
        }
      }
    );
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Remove from model
    mModel.unregisterListener(this);
    // Subscriptions are dropped here and made again in onStart, so the streams drive the list only
    // while the fragment is started.
    mSubscriptionPool.unsubscribe();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    mSubscriptionPool.unsubscribe();
  }

  private void updateView()
  {
    // isAdded guards against loader callbacks arriving after detach, and mViewsInitialised guards
    // against views that have not been looked up yet.
    if (isAdded() && mViewsInitialised)
    {

      // Example: if the queue has loaded but the recent tracks are still loading, isLoading is
      // true, so the list is hidden and the loading layout is shown until both finish.
      final boolean isLoading = mIsDownloadQueueLoaderLoading || mIsDownloadRecentlyLoaderLoading;
      getActivity().setProgressBarIndeterminateVisibility(isLoading ? Boolean.TRUE : Boolean.FALSE);
      mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
      mLoadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  protected boolean onItemClick(ListView l, View v, int position, long id)
  {
    // When the superclass handles the click, this returns false without touching the queue or
    // playback.
    if (super.onItemClick(l, v, position, id)) { return false; }

    final Cursor cursor = mDownloadQueueAdapter.getCursor();
    final int count = cursor != null ? cursor.getCount() : 0;
    // Positions are offset by the queue header, and for recent tracks also by the queue and recent header
    final int queuePosition = position - 1;
    final int recentPosition = position - 2 - count;
    if (cursor != null && queuePosition >= 0 && queuePosition < count)
    {
      cursor.moveToPosition(queuePosition);

      final long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
      final int downloadState = cursor.getInt(cursor.getColumnIndex("downloadstate"));
      // The state column marks failures with negative values: -1 for a failed response code, which
      // is retried, and -2 for no remaining licences, which removes the track.
      final boolean isFailedDueToResponseCode = downloadState == -1;
      final boolean isFailedDueToNoLicenses = downloadState == -2;

      if (isFailedDueToResponseCode)
      {
        // retry download
        SDIDatabaseJobLauncher.RestoreFailedDownloadsIntentService.startTrackService(getActivity(), trackId);
      }

      // Only response-code failures record a retry in analytics.
      if (isFailedDueToResponseCode)
      {
        SDIAnalyticsUtil.trackEventDownloadRetry();
      }

      if (isFailedDueToNoLicenses)
      {
        showNoLicensesDialog();
        deleteTracks(new long[]{ trackId }, false); // The dialog already tells the user, so delete without notifying
      }
    }

    else if (recentPosition >= 0 && recentPosition < mTracks.size())
    {
      // Tapping a recent track queues the whole recent list as a new play queue and starts playing
      // at the tapped track.
      final SDIQueueTracksForPlayAsyncTask.Builder bld = new SDIQueueTracksForPlayAsyncTask.Builder(mTracks);
      bld.setNewQueue(true);
      bld.setStartPlaying(true, mTracks.get(recentPosition));
      new SDIQueueTracksForPlayAsyncTask(getActivity(), bld).execute();
    }

    // Returns true for every click that reaches this point, including headers and rows that need
    // no action.
    return true;
  }

  private void showNoLicensesDialog()
  {
    // The dialog needs the fragment manager, so nothing is shown once the fragment is detached.
    if (!isAdded()) { return; }
    final SDINoRemainingDownloadsDialogFragment dialog = SDINoRemainingDownloadsDialogFragment.newInstance();
    dialog.show(getFragmentManager(), "NO_DOWNLOADS_DIALOG");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.downloads_menu, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    // Resume is shown only when the downloader is disabled, and pause only when it is downloading
    // and enabled, so at most one of the two is visible. Clear all needs a non-empty queue, and
    // retry needs a recorded failure.
    final boolean isDownloading = mDownloader.isDownloading();
    final boolean isPaused = !mDownloader.isEnabled();
    final boolean hasErrors = mDownloadQueue.containsFailures();

    // RESUME
    final MenuItem resumeMenuItem = menu.findItem(R.id.resume);
    // findItem returns null for an item that is not in the menu, so each lookup is checked.
    if (resumeMenuItem != null)
    {
      resumeMenuItem.setVisible(isPaused);
    }

    // PAUSE
    final MenuItem pauseMenuItem = menu.findItem(R.id.pause);
    if (pauseMenuItem != null)
    {
      pauseMenuItem.setVisible(isDownloading && !isPaused);
    }

    // CANCEL ALL
    final MenuItem cancelAllMenuItem = menu.findItem(R.id.clear_all);
    if (cancelAllMenuItem != null)
    {
      // The adapter is null when onActivityCreated stopped early, and the item is then hidden.
      cancelAllMenuItem.setVisible(mDownloadQueueAdapter != null && mDownloadQueueAdapter.getCount() != 0);
    }

    // RETRY FAILED
    final MenuItem retryFailedDownloadsMenuItem = menu.findItem(R.id.retry_failed_downloads);
    if (retryFailedDownloadsMenuItem != null)
    {
      retryFailedDownloadsMenuItem.setVisible(hasErrors);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // CLEAR ALL
    if (item.getItemId() == R.id.clear_all)
    {
      SDIAnalyticsUtil.trackEventDownloadCancel();
      // Clearing is handed to a service; this method changes no local state.
      SDIDatabaseJobLauncher.ClearDownloadQueueIntentService.startService(getActivity());
      return true;
    }

    // PAUSE
    else if (item.getItemId() == R.id.pause)
    {
      // Pause and resume only toggle the downloader's enabled flag, which onPrepareOptionsMenu
      // reads as the paused state.
      mDownloader.setEnabled(false);
      SDIAnalyticsUtil.trackEventDownloadPause();
      return true;
    }

    // RESUME
    else if (item.getItemId() == R.id.resume)
    {
      mDownloader.setEnabled(true);
      SDIAnalyticsUtil.trackEventDownloadResume();
      return true;
    }

    // RETRY FAILED
    else if (item.getItemId() == R.id.retry_failed_downloads)
    {
      // Only failures of user-started downloads are retried here.
      final SDIDownloadTrack.DownloadSource source = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;
      final SDIDownloadTrack.DownloadSource[] sources = new SDIDownloadTrack.DownloadSource[]{ source };
      SDIDatabaseJobLauncher.RestoreFailedDownloadsIntentService.startAllService(getActivity(), sources);
      SDIAnalyticsUtil.trackEventDownloadRetry();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Adding tracks to a playlist and creating a playlist both end the multi-selection.
   */
  @Override
  public void onTracksAddedToPlaylist()
  {
    finishActionMode();
  }

  @Override
  public void onPlaylistCreated()
  {
    finishActionMode();
  }

  @Override
  public void onEvent(JSAPropertyChangeEvent event)
  {
    // A change of current track redraws the rows and the menu; a change of download pause needs
    // only the menu.
    if (event.equals("current_track_item"))
    {
      notifyAdapterDataSetChanged();
      notifyInvalidateOptionsMenu();
    }

    // Update menu if pause download has changed.
    else if (event.equals("download_paused"))
    {
      notifyInvalidateOptionsMenu();
    }
  }

  @Override
  public void deleteTracks(final long[] trackIds)
  {
    // The single-argument form always notifies the user; the no-licences path in onItemClick uses
    // the two-argument form to stay silent.
    deleteTracks(trackIds, true);
  }

  public void deleteTracks(final long[] trackIds, boolean notifyUser)
  {
    SDIAnalyticsUtil.trackEventDownloadCancel();
    // Queue removal happens at once; the database delete runs in a background task whose
    // completion refreshes the recent section.
    mDownloadQueue.removeTracksWithIds(trackIds); // this removes them from the download queue
    new DeleteRecentTracksAsyncTask(getActivity(), new SDIDeleteTracksAsyncTask.DeleteTrackDetails(trackIds), notifyUser).execute();
  }

  @Override
  public void showAddTracksToDialog(long[] trackIds, boolean isRemote)
  {
    // Needs a host activity that implements FragmentListener; otherwise mFragmentListener is null.
    mFragmentListener.showAddTracksToDialog(trackIds, isRemote);
  }

  @Override
  protected BaseAdapter getActionModeAdapter()
  {
    // The base class uses the queue adapter for action mode.
    return mDownloadQueueAdapter;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    // The superclass result is kept so that the method reports handled if either the superclass or
    // the shared track helper changed the menu.
    boolean superHandled = super.onPrepareActionMode(mode, menu);

    if (!isAdded()) { return superHandled; }

    final SDIActionModeTrackUtil.ActionModeTrackDownloadRecentListContainer trackContainer = new SDIActionModeTrackUtil.ActionModeTrackDownloadRecentListContainer(getListView(), false);
    final boolean isHandled = SDIActionModeTrackUtil.onPrepareTrackListActionMode(getActivity(), mModel, mode, menu, trackContainer) || superHandled;

    final MenuItem downloadMenuItem = menu.findItem(R.id.download);
    if (downloadMenuItem != null)
    {
      // The download action stays hidden in this list whatever the shared helper set, because this
      // step runs after it.
      downloadMenuItem.setVisible(false);
    }

    return isHandled;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
    // With nothing selected, or once detached, no action runs and false is returned.
    if (getCheckedItemCountCompat() == 0) { return false; }

    if (!isAdded()) { return false; }

    final SDIActionModeTrackUtil.ActionModeTrackDownloadRecentListContainer trackContainer = new SDIActionModeTrackUtil.ActionModeTrackDownloadRecentListContainer(getListView(), false);
    final boolean isHandled = SDIActionModeTrackUtil.onTrackListActionItemClicked(getActivity(), mModel, mode, item, trackContainer, this);

    // The superclass gets the item only if the shared helper did not handle it.
    return isHandled || super.onActionItemClicked(mode, item);
  }

  private void notifyLoaderContentChanged()
  {
    // forceLoad starts a new load. The null checks cover calls made before onActivityCreated set
    // the loaders, or after it returned early.
    if (mDownloadQueueLoader != null)
    {
      mDownloadQueueLoader.forceLoad();
    }

    if (mDownloadRecentLoader != null)
    {
      mDownloadRecentLoader.forceLoad();
    }
  }

  private void notifyAdapterDataSetChanged()
  {
    // The child adapters and the merge adapter are each notified, so both the section rows and the
    // merged positions are redrawn.
    if (mDownloadQueueAdapter != null)
    {
      mDownloadQueueAdapter.notifyDataSetChanged();
    }

    if (mDownloadRecentAdapter != null)
    {
      mDownloadRecentAdapter.notifyDataSetChanged();
    }

    if (mMergeAdapter != null)
    {
      mMergeAdapter.notifyDataSetChanged();
    }
  }

  private void notifyInvalidateOptionsMenu()
  {
    // Needs an attached activity; calls made while detached are ignored.
    if (isAdded()) { getActivity().supportInvalidateOptionsMenu(); }
  }

  @Override
  public boolean hasDownloadQueueTracks()
  {
    return mDownloadQueueAdapter != null && mDownloadQueueAdapter.getCount() != 0;
  }

  @Override
  public boolean hasDownloadRecentTracks()
  {
    return mDownloadRecentAdapter != null && mDownloadRecentAdapter.getCount() != 0;
  }

  @Override
  protected int[] getActionModeMenuResourceIds()
  {
    return new int[]
      {
        R.menu.music_action_mode_menu
      };
  }

  /**
   * Loads the recently downloaded playlist and copies its items into mTracks.
   */
  private class DownloadRecentLoaderCallbackManager implements LoaderManager.LoaderCallbacks<PlaylistTrackListLoader.TrackListLoaderResult>
  {
    @Override
    public Loader<PlaylistTrackListLoader.TrackListLoaderResult> onCreateLoader(int id, Bundle args)
    {
      // Marking the load as running here makes updateView show the loading layout until
      // onLoadFinished or onLoaderReset clears the flag.
      mIsDownloadRecentlyLoaderLoading = true;

      // Both filter settings are read once, when the loader is created, and passed to it.
      final boolean isSdLocalPlaylistVisible = mModel.getPreferencesModel().getShowLocalMusic();
      final boolean isOnDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();
      final SDIPlaylist playlist = SDIPlaylist.newRecentlyDownloadedPlaylist(getActivity());
      final PlaylistTrackListLoader loader = new PlaylistTrackListLoader(getActivity(), mDbHelper, playlist.getId(), isSdLocalPlaylistVisible, isOnDeviceOnly);
      return loader;
    }

    @Override
    public void onLoadFinished(Loader<PlaylistTrackListLoader.TrackListLoaderResult> trackListLoaderResultLoader, PlaylistTrackListLoader.TrackListLoaderResult result)
    {
      if (!isAdded()) { return; }

      // mTracks is cleared and refilled in place; it is the same list given to the recent adapter
      // and indexed by onItemClick. A null result, or null items, leaves it empty.
      mTracks.clear();
      if ((result != null && result.getItems() != null))
      {
        mTracks.addAll(result.getItems());
      }
      mIsDownloadRecentlyLoaderLoading = false;
      notifyAdapterDataSetChanged();
      notifyInvalidateOptionsMenu();
      updateView();
    }

    @Override
    public void onLoaderReset(Loader<PlaylistTrackListLoader.TrackListLoaderResult> trackListLoaderResultLoader)
    {
      // When detached, the reset is skipped and the list is left as it was.
      if (!isAdded()) { return; }

      mIsDownloadRecentlyLoaderLoading = false;

      // Reset everything back to original state
      mTracks.clear();
      mDownloadRecentAdapter.notifyDataSetChanged();
      notifyInvalidateOptionsMenu();
      updateView();
    }

  }

  private class DownloadQueueLoaderCallbackManager implements LoaderManager.LoaderCallbacks<Cursor>
  {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
      // Unlike the recent loader, this one calls updateView at once, so the loading layout appears
      // as soon as the query is created.
      mIsDownloadQueueLoaderLoading = true;
      updateView();

      final String querystring = SDIDownloadTrack.getDownloadQueueTracksQueryString(false);
      // The loader gets the application context rather than the activity, plus a readable database
      // from the injected helper.
      final Context applicationContext = SDIApplication.getApplication().getApplicationContext();
      final SQLiteDatabase db = mDbHelper.getReadableDatabase();

      return new JSASQLiteDatabaseCursorLoader(applicationContext, querystring, null, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
      if (!isAdded()) { return; }

      // A null cursor keeps the previous one in the adapter but still clears the loading flag.
      if (cursor != null)
      {
        final JSACursorProxy.BackgroundCursorProxy cursorProxy = new JSACursorProxy.BackgroundCursorProxy(cursor);
        mDownloadQueueAdapter.changeCursor(cursorProxy);
      }

      mIsDownloadQueueLoaderLoading = false;
      notifyAdapterDataSetChanged();
      notifyInvalidateOptionsMenu();
      updateView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
      if (!isAdded()) { return; }

      // Dropping the cursor empties the queue section, so hasDownloadQueueTracks returns false
      // afterwards.
      mIsDownloadQueueLoaderLoading = false;

      // Reset everything back to original state
      mDownloadQueueAdapter.changeCursor(null);
      notifyInvalidateOptionsMenu();
      updateView();
    }

  }

  /**
   * Runs the shared track deletion, then, if still attached, tells the recent loader that its
   * content changed so the deleted tracks leave the recent section.
   */
  private class DeleteRecentTracksAsyncTask extends SDIDeleteTracksAsyncTask
  {
    public DeleteRecentTracksAsyncTask(Activity activity, DeleteTrackDetails deleteDetails, boolean notifyUser)
    {
      super(activity, deleteDetails, notifyUser);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      super.onPostExecute(result);
      if (!isAdded()) { return; }
      mDownloadRecentLoader.onContentChanged();
      mMergeAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The host activity implements this to show the add-to-playlist dialog for the selected track
   * ids.
   */
  public static interface FragmentListener
  {
    void showAddTracksToDialog(long[] trackIds, boolean isRemote);
  }


}
