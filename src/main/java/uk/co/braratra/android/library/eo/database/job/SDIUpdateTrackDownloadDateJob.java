/*
 * Sets a track's download date in the database, broadcasts that it changed, and can also recompute
 * the download date of the track's release and artists. The job entry point reads a Bundle built
 * by buildBundle and passes its values to the static synchronous execute, which can also be called
 * directly on a given database. The track write runs in a transaction, and the broadcast and
 * follow-ups run only after it commits.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Collection;
import java.util.Date;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;

/**
 * A Job which updates the track's download date in
 * the database, and broadcasts the fact. It can also optionally
 * update the track's release and/or its artists. Throws an
 * exception if the track isn't in the database, so only call by
 * track id when you know it's in the database.
 */
public class SDIUpdateTrackDownloadDateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {


  private static final String TRACK_ID = "track_id";
  private static final String DATE = "date";
  private static final String UPDATE_RELEASE = "update_release";
  private static final String UPDATE_ARTISTS = "update_artists";


  /**
   * Convenience form that asks for both the release and the artist follow-ups.
   */
  public static Bundle buildBundle(final long trackId, final Date date) {
    return SDIUpdateTrackDownloadDateJob.buildBundle(trackId, date, true, true);
  }


  public static Bundle buildBundle(final long trackId, final Date date, final boolean updateRelease, final boolean updateArtists) {
    final Bundle bundle = new Bundle();
    bundle.putLong(TRACK_ID, trackId);
    // The date is stored as a Serializable and cast back to Date in execute.
    bundle.putSerializable(DATE, date);
    bundle.putBoolean(UPDATE_RELEASE, updateRelease);
    bundle.putBoolean(UPDATE_ARTISTS, updateArtists);
    return bundle;
  }


  @Override
  public Boolean execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {
    // A missing track id reads as -1 and a missing date as null, and both are rejected before the
    // database is touched. Missing flags default to false.
    final long trackId = bundle.getLong(TRACK_ID, -1);
    if (trackId == -1) throw new IllegalArgumentException("track invalid");
    final Date date = (Date) bundle.getSerializable(DATE);
    if (date == null) throw new IllegalArgumentException("date invalid");
    final boolean updateRelease = bundle.getBoolean(UPDATE_RELEASE, false);
    final boolean updateArtists = bundle.getBoolean(UPDATE_ARTISTS, false);
    return execute(context, SDIApplication.getDbHelper().getReadableDatabase(), trackId, date, updateRelease, updateArtists);
  }


  /**
   * Synchronous variant of the job, running on the given database.
   */
  public static boolean execute(
      final Context context,
      final SQLiteDatabase database,
      final long trackId,
      final Date date,
      final boolean updateRelease,
      final boolean updateArtists) {

    database.beginTransaction();
    boolean transactionFailed = false;
    SDITrack track = null;
    try {
      track = SDITrack.getById(database, trackId);
      if (track == null) throw new IllegalStateException("track not found in database: " + trackId);
      // Stored as epoch milliseconds. Unlike the cache-state job, nothing compares this with the
      // current value, so the write and the broadcast happen on every call.
      track.setDownloadDate(date.getTime());
      track.update(database);
    }
    catch (final RuntimeException exception) {
      // Only runtime exceptions are caught here. The flag stops setTransactionSuccessful, so
      // endTransaction rolls back the write before the exception is rethrown.
      transactionFailed = true;
      if (SDIApplication.isDebugging()) JSALogUtil.e("error updating track download date: " + trackId + " " + date, exception);
      throw exception;
    }
    finally {
      if (!transactionFailed) database.setTransactionSuccessful();
      database.endTransaction();
    }
    // Reached only after a successful commit, so track is non-null here.
    final Intent intent = new Intent("track_download_date_updated");
    intent.putExtra("broadcast_extra_track_id", track.get_id());
    intent.putExtra("broadcast_extra_release_id", track.getReleaseId());
    JSABroadcastSender.sendBroadcast(context, intent);
    // Failures in the release and artist follow-ups are logged without the exception and not
    // rethrown, so the method still returns true.
    if (updateRelease) {
      try {
        SDIUpdateReleaseDownloadDateJob.execute(context, database, track.getReleaseId());
      }
      catch (final Exception exception) {
        JSALogUtil.e("error updating track release download date: " + track.getReleaseId() + " track: " + trackId);
      }
    }
    if (updateArtists) {
      final Collection<Long> artistIds = SDITrackArtist.getArtistIdsForTrack(database, trackId);
      for (final long artistId : artistIds) {
        try {
          SDIUpdateArtistDownloadDateJob.execute(context, database, artistId);
        }
        catch (final Exception exception) {
          JSALogUtil.e("error updating track artist download date: " + artistId + " track: " + trackId);
        }
      }
    }
    return true;
  }


  /**
   * Called by the job framework when execute throws. It shows a debug toast, logs the exception,
   * and returns false as the job result.
   */
  @Override
  public Boolean handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {
    JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
    JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateTrackDownloadDateJob.class);
    return false;
  }


}
