/*
 * Gathers the local track ids of several artists in the background and then starts
 * SDIAppendToPlaylistAsyncTask to add them to a chosen playlist. When streaming is disabled, only
 * tracks whose cache state is DOWNLOAD_TRACK_CACHED are kept. The append runs only when at least
 * one id was found, and it reuses the same dialog and root view.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDIGetArtistTracksToAppendToPlaylistAsyncTask extends AsyncTask<Void, Void, long[]> {

  private final Activity mActivity;

  private View mRootLayout;

  private final int mChosenPlaylist;

  private final long[] mArtistIds;

  private final ProgressDialog mSavingPlaylistDialog;

  private long[] mChosenTrackIds;

  public SDIGetArtistTracksToAppendToPlaylistAsyncTask(Activity activity, int chosenPlaylist, ProgressDialog saveToPlaylistDialog, long[] artistIds, View rootLayout) {
    mActivity = activity;
    mRootLayout = rootLayout;
    mChosenPlaylist = chosenPlaylist;
    mArtistIds = artistIds;
    mSavingPlaylistDialog = saveToPlaylistDialog;
  }

  @Override
  protected long[] doInBackground(Void... params) {
    Thread.currentThread().setName(this.getClass().getName());
    List<Long> chosenTrackIds = new ArrayList<>();

    // If any artist's cursor is null, the whole task returns null and nothing is appended, even if
    // earlier artists had tracks.
    for (long artistId : mArtistIds) {
      Cursor artistTracksCursor = SDITrack.getTracksForArtistCursor(artistId);
      if (artistTracksCursor == null) {
        return null;
      }
      try {
        artistTracksCursor.moveToFirst();

        while (!artistTracksCursor.isAfterLast()) {
          if (!SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            String cacheStateJsonString = artistTracksCursor.getString(artistTracksCursor.getColumnIndex("sditrack_cachestate"));
            // Reads the cache state from the JSON column, with null as the fallback state.
            SDITrack.CacheState cacheState = SDITrack.CacheState.parse(cacheStateJsonString, null);
            if (SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.equals(cacheState)) {
              // Column 0 is read as the track id.
              chosenTrackIds.add(artistTracksCursor.getLong(0));
            }
          } else {
            chosenTrackIds.add(artistTracksCursor.getLong(0));
          }
          artistTracksCursor.moveToNext();
        }
      } finally {
        // Runs even if reading the rows throws, so the cursor is not leaked.
        if (!artistTracksCursor.isClosed()) {
          artistTracksCursor.close();
        }
      }
    }

    // An empty selection becomes null rather than a zero-length array. onPostExecute then skips
    // the append.
    mChosenTrackIds = !chosenTrackIds.isEmpty() ? JSAArrayUtil.toPrimitiveLong(chosenTrackIds) : null;
    return mChosenTrackIds;
  }

  @Override
  protected void onPostExecute(long[] result) {
    super.onPostExecute(result);

    // This checks the field, which doInBackground set to the same value it returned.
    if (mChosenTrackIds != null) {
      new SDIAppendToPlaylistAsyncTask(
          mChosenPlaylist, mActivity, mSavingPlaylistDialog, mChosenTrackIds, mRootLayout).execute();
    }
  }
}
