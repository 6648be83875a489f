/*
 * Adds tracks to the download queue on a worker thread, with a progress dialog shown during the
 * work. The constructor chosen decides the source. An explicit track list goes through the list
 * overload of addToDownloadQueue. Otherwise a cloned proxy cursor is used, or, with no proxy, a
 * cursor over all tracks in the current sort order. Both paths end in
 * SDIAddToDownloadQueueJob.executeTrackIds, with userAction passed through.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;
import uk.co.braratra.android.library.model.SDIYourMusicModel;

/**
 * This is a background thread that goes through all the SDITracks added to the Library and adds them to the download queue.
 */
public class SDIQueueAllSongsForDownloadFromTracksAsyncTask extends AsyncTask<Void, Void, Void> {

  private final Activity mActivity;

  private final SDIApplicationModel mModel;

  private final SDIDbHelper mDbHelper;

  private ProgressDialog mProgressDialog;


  private final JSACursorProxy.CloneableCursorProxy mProxy;

  /**
   * Set by only one constructor; when it is non-null it overrides the cursor path.
   */
  private final List<? extends SDITrack> mTracks;

  private final boolean mUserAction;

  /**
   * With no proxy and no list, doInBackground queues every track from SDITrack.getAllTracksCursor.
   */
  public SDIQueueAllSongsForDownloadFromTracksAsyncTask(Activity activity, SDIApplicationModel model, SDIDbHelper dbHelper, boolean userAction) {
    mActivity = activity;
    mDbHelper = dbHelper;
    mModel = model;
    mProxy = null;
    mTracks = null;
    mUserAction = userAction;
  }

  public SDIQueueAllSongsForDownloadFromTracksAsyncTask(JSACursorProxy.CloneableCursorProxy proxy, Activity activity, SDIApplicationModel model, SDIDbHelper dbHelper, boolean userAction) {
    mActivity = activity;
    mModel = model;
    mDbHelper = dbHelper;
    mProxy = proxy;
    mTracks = null;
    mUserAction = userAction;
  }

  public SDIQueueAllSongsForDownloadFromTracksAsyncTask(List<? extends SDITrack> tracks, Activity activity, SDIApplicationModel model, SDIDbHelper dbHelper, boolean userAction) {
    mActivity = activity;
    mModel = model;
    mDbHelper = dbHelper;
    mTracks = tracks;
    mProxy = null;
    mUserAction = userAction;
  }


  @Override
  protected Void doInBackground(Void... params) {
    Thread.currentThread().setName(this.getClass().getName());
    //do the actual adding
    if (mTracks != null) {
      addToDownloadQueue(mDbHelper, mTracks, mUserAction);
    } else {
      addToDownloadQueue(mActivity, mModel, mDbHelper, mProxy, mUserAction);
    }
    return null;

  }

  /**
   * The cursor path keeps only rows whose "releaseddate" counts as released according to
   * SDIRelease.isReleased. Unlike the list path, it does not skip tracks that are already cached.
   */
  private static void addToDownloadQueue(Context context, SDIApplicationModel model, SDIDbHelper dbHelper, JSACursorProxy.CloneableCursorProxy proxy, boolean userAction) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    SDIYourMusicModel myMusicModel = model.getYourMusicModel();
    List<Long> trackIds = new ArrayList<>();

    Cursor trackCursor;
    if (proxy == null) {
      trackCursor = SDITrack.getAllTracksCursor(db, myMusicModel.getSortType(), false, false);
    } else {
      // The clone uses a readable handle, while the queue job still gets the writable db.
      SQLiteDatabase readDb = dbHelper.getReadableDatabase();
      trackCursor = proxy.clone(readDb);
    }

    // A null cursor queues nothing and does not call the job.
    if (trackCursor == null) {
      return;
    }
    try {

      trackCursor.moveToFirst();
      while (!trackCursor.isAfterLast()) {

        boolean isReleased = SDIRelease.isReleased(trackCursor.getString(trackCursor.getColumnIndex("releaseddate")));
        if (isReleased) {
          // Column 0 is read as the track id.
          trackIds.add(trackCursor.getLong(0));
        }
        trackCursor.moveToNext();
      }
    } finally {
      if (!trackCursor.isClosed()) {
        trackCursor.close();
      }
    }
    long[] trackIdsToAdd = JSAArrayUtil.toPrimitiveLong(trackIds);
    // Receives a zero-length array if no row was released.
    SDIAddToDownloadQueueJob.executeTrackIds(context, db, trackIdsToAdd, userAction);
  }

  /**
   * The list path ignores release dates. It skips null entries and tracks already downloaded, and
   * returns early if nothing is left.
   */
  private static void addToDownloadQueue(SDIDbHelper dbHelper, List<? extends SDITrack> tracks, boolean userAction) {
    if (tracks == null || tracks.size() == 0) {
      return;
    }

    List validTracks = JSAArrayUtil.filter(tracks, new JSAFilterUtil.NonNullFilterFunction());
    List<? extends SDITrack> tracksToDownload = JSAArrayUtil.filter(validTracks, new JSAArrayUtil.FilterFunction<SDITrack>() {
      @SuppressWarnings("unchecked")
      @Override
      public boolean filter(SDITrack input) {
        // NO_TRACK_CACHED is passed as the fallback state, so a track without a recorded state is
        // kept for download.
        return !input.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached();
      }
    });
    if (tracksToDownload.size() == 0) {
      return;
    }

    long[] trackIds = new long[tracksToDownload.size()];
    for (int i = 0; i < tracksToDownload.size(); i++) {
      // Ids are copied in list order.
      trackIds[i] = tracksToDownload.get(i).get_id();
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // The application context is used here because this static overload has no activity.
    Context context = SDIApplication.getApplication().getApplicationContext();
    SDIAddToDownloadQueueJob.executeTrackIds(context, db, trackIds, userAction);
  }

  @Override
  protected void onPreExecute() {
    mProgressDialog = ProgressDialog.show(
        mActivity, "", mActivity.getResources().getString(R.string.queueing_songs), true);
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    // A failed dismiss is only logged, so onPostExecute never throws.
    try {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } catch (IllegalArgumentException e) {
      JSALogUtil.e("error dismissing dialog", e, SDIQueueAllSongsForDownloadFromTracksAsyncTask.class);
    }
  }
}
