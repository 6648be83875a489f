/*
 * Collects the playable tracks of a set of artists and hands them to the player service, either as
 * a new queue or appended to the current one, then reports the outcome on screen. A Builder fixes
 * the artists, filter, playback and UI options before the task runs, and the constructor injects
 * the database helper, launcher and model. doInBackground filters the artists, gathers released
 * and streamable track ids and picks a start offset. onPostExecute dismisses the optional dialog,
 * records timing, shows a message and may open the player. The track count returned by
 * doInBackground drives those final steps.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Async task for playing all songs in an artists catalogue.<br/>
 * Requires a context to show a progress dialog while the songs are being queued.
 */
public class SDIQueueAllSongsForPlayFromArtistAsyncTask extends JSANamedAsyncTask<Void, Void, Integer> {

  // builder
  private final Builder mBuilder;

  // dialog
  private ProgressDialog mProgressDialog;

  // other
  private long mExecutionStartTime;
  /**
   * Holds the application context rather than the caller's context; it is used only for the plural
   * message lookup.
   */
  private final Context mContext;

  /**
   * These package-private fields are filled by the generated inject adapter, not by the
   * constructor arguments.
   */
  @Inject SDIApplicationModel mModel;
  @Inject SDIDbHelper mDbHelper;
  @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;

  public SDIQueueAllSongsForPlayFromArtistAsyncTask(Context context, Builder builder) {

    mContext = context.getApplicationContext();
    mBuilder = builder;

    // Injection runs during construction, so the three injected fields are set before execute can
    // be called.
    JDHInjectUtil.inject(context, this);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    // When mShowDialog is true the activity is non-null, because setShowDialog rejects that
    // combination.
    if (mBuilder.mShowDialog) {
      Resources res = mBuilder.mActivity.getResources();
      mProgressDialog = ProgressDialog.show(mBuilder.mActivity,
                                            "",
                                            res.getString(R.string.queueing_songs),
                                            true);
    }
  }

  @Override
  protected Integer doInBackground(Void... params) {
    super.doInBackground(params);
    // The start time is taken before any early return, so onPostExecute always measures from here.
    mExecutionStartTime = System.currentTimeMillis();
    SQLiteDatabase db = mDbHelper.getReadableDatabase();

    // apply artist filter if applicable
    List<Long> artistIdsList = JSAArrayUtil.fromPrimitiveList(mBuilder.mArtistIds);
    // The filter is optional; the list is narrowed only when one was set on the builder.
    if (mBuilder.mArtistIdFilter != null) {
      artistIdsList = JSAArrayUtil.filter(artistIdsList, mBuilder.mArtistIdFilter);
    }
    // For example, if the filter rejects every artist, 0 is returned and onPostExecute runs with a
    // count of 0.
    if (artistIdsList.size() == 0) {
      // early out, no artist ids to get songs for
      return 0;
    }

    // get tracks
    List<Long> trackIds = new ArrayList<>();
    for (Long artistId : artistIdsList) {
      // Each artist gets its own cursor, closed in the finally block so that an exception on a row
      // does not leave it open.
      Cursor trackCursor = SDITrack.getTracksForArtistCursor(db, artistId);

      try {
        // add track ids for each released song that is available to stream
        for (trackCursor.moveToFirst(); !trackCursor.isAfterLast(); trackCursor.moveToNext()) {

          // check song is released
          String releaseDateString = trackCursor.getString(trackCursor.getColumnIndex("releaseddate"));
          boolean songIsReleased = SDIRelease.isReleased(releaseDateString);

          // check we have permission to stream the song
          boolean canStreamTrack = true;
          // When streaming is disabled, only cached tracks qualify; equals is called on the
          // constant, so a null result from parse simply fails the check.
          if (!SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            String cacheStateString = trackCursor.getString(trackCursor.getColumnIndex("sditrack_cachestate"));
            SDITrack.CacheState cacheState = SDITrack.CacheState.parse(cacheStateString, null);
            canStreamTrack = SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.equals(cacheState);
          }

          if (songIsReleased && canStreamTrack) {
            // The track id is read from the first column of the cursor.
            trackIds.add(trackCursor.getLong(0));
          }
        }
      } finally {
        trackCursor.close();
      }
    }
    if (trackIds.size() == 0) {
      // no tracks to enqueue so exit out early
      return 0;
    }


    //
    // play artist tracks from the requested track, a random start when shuffling, or the first track

    long[] trackIdsArray = JSAArrayUtil.toPrimitiveLong(trackIds);
    int startingItemOffset = 0;
    // A requested track id takes precedence over shuffling. For example, with ids [7, 9, 12] a
    // request for 9 gives offset 1, while a request for 5 makes indexOf return -1, which is reset
    // to 0 below.
    if (mBuilder.mStartPlayingTrackId != -1) {
      startingItemOffset = JSAArrayUtil.indexOf(mBuilder.mStartPlayingTrackId, trackIdsArray);
    }
    else if (mBuilder.mShuffle) {
      startingItemOffset = JSARandomUtil.randomInt(0, trackIdsArray.length);
    }
    if (startingItemOffset == -1) { startingItemOffset = 0; } // if the track was invalid, then just fall back on the startingItemOffset at position 0


    // A new queue receives the start offset and the shuffle flag. Appending ignores both, and
    // mStartPlaying is consulted only on that path.
    if (mBuilder.mNewQueue) {
      SDIPlayerServiceUtil.QueueParams parms = new SDIPlayerServiceUtil.QueueParams(startingItemOffset, 0, true, true, mBuilder.mShuffle);
      mPlayerServiceLauncher.externalCreateQueueWithTracks(trackIdsArray, parms);
    }
    else {
      mPlayerServiceLauncher.externalAddTracksToQueue(trackIdsArray);

      // start playing if applicable
      if (mBuilder.mStartPlaying) {
        mPlayerServiceLauncher.externalStartPlayer(true);
      }
    }

    // The count of gathered ids decides the message text and whether onPostExecute navigates to
    // the player.
    return trackIds.size();
  }

  @Override
  protected void onPostExecute(Integer trackCount) {
    super.onPostExecute(trackCount);

    try {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } catch (IllegalArgumentException ex) {
      JSALogUtil.e("error dismissing dialog", ex, SDIQueueAllSongsForPlayFromArtistAsyncTask.class);
    }

    // update analytics
    long executionTime = System.currentTimeMillis() - mExecutionStartTime;
    // The measured time spans from the start of doInBackground to this point, so it includes the
    // time to hand off to the service.
    SDIAnalyticsUtil.trackTimingPlayQueueAddTracksTime(executionTime, trackCount);

    // show confirmation
    if (mBuilder.mShowToast || (trackCount == 0 && mBuilder.mActivity != null)) {
      String queue = mBuilder.mActivity.getString(R.string.play_queue);
      String message = mContext.getResources().getQuantityString(R.plurals.d_songs_added_to_s, trackCount, trackCount, queue);
      SDIUiTrackUtil.snackPositiveUserMessage(mBuilder.mActivity, mBuilder.mRootLayout, message);
    }

    // navigate to player
    if (mBuilder.mNavigateToPlayer && trackCount != 0) {
      // The builder guarantees an activity whenever navigation was requested, and navigation is
      // skipped when no tracks were added.
      SDIMusicPlayerActivity.startActivityForResultClearTop(mBuilder.mActivity, mModel);
    }
  }


  /**
   * setShowDialog, setShowToast and setNavigateToPlayer all write the same mActivity, so the last
   * call with a non-null activity wins. A null activity leaves it as is.
   */
  public static final class Builder {

    // dependencies
    private final long[] mArtistIds;
    /**
     * A null filter means every artist id in mArtistIds is used.
     */
    private JSAArrayUtil.FilterFunction<Long> mArtistIdFilter;

    // options
    private boolean mShuffle;
    private boolean mStartPlaying;
    /**
     * -1 means no particular start track was requested.
     */
    private long mStartPlayingTrackId = -1;
    private final boolean mIncludeLocalMusic;

    // ui
    private Activity mActivity;
    private View mRootLayout;

    // flags
    private boolean mNewQueue;
    private boolean mShowDialog;
    private boolean mShowToast;
    private boolean mNavigateToPlayer;

    public Builder(long[] artistIds,
                   boolean includeLocalMusic) {

      // Only null is rejected; an empty array is allowed and makes the task return 0.
      if (artistIds == null) { throw new IllegalArgumentException(); }
      mArtistIds = artistIds;
      mIncludeLocalMusic = includeLocalMusic;
    }

    public Builder setArtistIdFilter(JSAArrayUtil.FilterFunction<Long> artistIdFilter) {
      mArtistIdFilter = artistIdFilter;
      return this;
    }

    public Builder setStartPlaying(boolean startPlaying) {
      mStartPlaying = startPlaying;
      return this;
    }

    /**
     * A startingTrackId other than -1 overrides shuffle when the start offset is chosen.
     */
    public Builder setStartPlaying(boolean startPlaying, long startingTrackId) {
      mStartPlaying = startPlaying;
      mStartPlayingTrackId = startingTrackId;
      return this;
    }

    public Builder setShowDialog(boolean showDialog, Activity activity) {
      // A request to show the dialog needs an activity to host it; passing null with false leaves
      // any earlier activity in place.
      if (showDialog && activity == null) { throw new IllegalArgumentException(); }
      mShowDialog = showDialog;
      if (activity != null) { mActivity = activity; }
      return this;
    }

    public Builder setShowToast(boolean showToast, View rootLayout, Activity activity) {
      if (showToast && activity == null) { throw new IllegalArgumentException(); }
      mShowToast = showToast;
      if (activity != null) { mActivity = activity; }
      // Unlike the activity, the root layout is always overwritten, even with null.
      mRootLayout = rootLayout;
      return this;
    }

    public Builder setNavigateToPlayer(boolean navigate, Activity activity) {
      if (navigate && activity == null) { throw new IllegalArgumentException(); }
      mNavigateToPlayer = navigate;
      if (activity != null) { mActivity = activity; }
      return this;
    }

    /**
     * This setter and setShuffle return void, so they cannot be chained with the other setters and
     * must be called separately.
     */
    public void setNewQueue(boolean newQueue) {
      mNewQueue = newQueue;
    }

    public void setShuffle(boolean shuffle) {
      mShuffle = shuffle;
    }
  }
}
