/*
 * Gathers the track ids of several releases in the background, then chains to
 * SDIAppendToPlaylistAsyncTask to append them to a playlist. mIncludeLocalMusic decides whether
 * proxy tracks are loaded along with direct ones. When streaming is disabled, tracks not yet
 * downloaded are removed before the ids are collected. An empty selection starts no append.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDIGetReleaseTracksToAppendToPlaylistAsyncTask extends AsyncTask<Void, Void, long[]> {

  private final Activity mActivity;
  private final ProgressDialog mSavingPlaylistDialog;
  private View mRootLayout;
  private final long[] mReleaseIds;
  private final int mPlaylistIndex;
  private final boolean mIncludeLocalMusic;

  private long[] mChosenTrackIds;

  public SDIGetReleaseTracksToAppendToPlaylistAsyncTask(Activity activity, int playlistIndex, ProgressDialog progressDialog, long[] releaseIds, boolean includeLocalMusic, View rootLayout) {
    mActivity = activity;
    mRootLayout = rootLayout;
    mPlaylistIndex = playlistIndex;
    mReleaseIds = releaseIds;
    mSavingPlaylistDialog = progressDialog;
    mIncludeLocalMusic = includeLocalMusic;
  }

  @Override
  protected long[] doInBackground(Void... params) {
    Thread.currentThread().setName(this.getClass().getName());
    SDIDbHelper dbHelper = SDIApplication.getDbHelper();
    // A readable database is enough here, because this task only queries.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    List<Long> chosenTrackIds = new ArrayList<>();
    for (long releaseId : mReleaseIds) {
      List<SDITrack.TaggedTrack> releaseTracks;
      if (mIncludeLocalMusic) {
        releaseTracks = SDITrack.getDirectAndProxyTracksForRelease(db, releaseId);
      } else {
        releaseTracks = SDITrack.getDirectTracksForRelease(db, releaseId);
      }
      // Without streaming, only downloaded tracks can be played. The iterator's remove trims the
      // list in place.
      if (!SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
        Iterator<SDITrack.TaggedTrack> iter = releaseTracks.iterator();
        while (iter.hasNext()) {
          SDITrack track = iter.next();
          if (!track.isCacheStateDownloaded()) {
            iter.remove();
          }
        }
      }

      // The ids are mapped out, and any null ids are filtered next so that toPrimitiveLong gets
      // only real values.
      List<Long> childTrackIds = JSAArrayUtil.map(releaseTracks, new JSAArrayUtil.MapFunction<SDITrack, Long>() {
        @Override
        public Long map(SDITrack input) {
          return input.get_id();
        }
      });
      chosenTrackIds.addAll(JSAArrayUtil.filter(childTrackIds, new JSAFilterUtil.NonNullFilterFunction()));
    }

    // Null instead of an empty array tells onPostExecute not to start the append task.
    mChosenTrackIds = !chosenTrackIds.isEmpty() ? JSAArrayUtil.toPrimitiveLong(chosenTrackIds) : null;
    return mChosenTrackIds;
  }

  @Override
  protected void onPostExecute(long[] result) {
    super.onPostExecute(result);
    // Passes the same playlist index, dialog and root view on to the task that does the append.
    if (mChosenTrackIds != null) {
      new SDIAppendToPlaylistAsyncTask(
          mPlaylistIndex, mActivity, mSavingPlaylistDialog, mChosenTrackIds, mRootLayout).execute();
    }
  }
}
