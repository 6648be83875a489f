/*
 * Recomputes a track's cache state from its completed rows in the cache table and writes it back
 * only when it differs from the stored state. When it changes, the code broadcasts the change and
 * can also recompute the state of the track's release and artists. The background-job entry point
 * unpacks a Bundle made by buildBundle and passes it to the static synchronous execute, which
 * other code can also call directly on a database of its choosing. The track write runs inside a
 * transaction, and the broadcast and the release and artist follow-ups run only after that
 * transaction ends. OptimisedUpdater batches many track updates, collecting release and artist ids
 * into sets so each one is recomputed once when its update method is called.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * A Job which deduces the track's cache state, updates it in the
 * database, and broadcasts the fact if it changed. It can also optionally
 * update the track's release and/or its artists. Throws an
 * exception if the track isn't in the database, so only call by
 * track id when you know it's in the database.
 */
public class SDIUpdateTrackCacheStateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {


  /**
   * Bundle keys shared by buildBundle and the Bundle-based execute; if the two ever use different
   * keys, execute falls back to its defaults.
   */
  private static final String TRACK_ID = "track_id";
  private static final String UPDATE_RELEASE = "update_release";
  private static final String UPDATE_ARTISTS = "update_artists";

  private static final boolean DEBUG = false;


  /**
   * Convenience form that asks for both the release and the artist follow-up updates.
   */
  public static Bundle buildBundle(final long trackId) {
    return SDIUpdateTrackCacheStateJob.buildBundle(trackId, true, true);
  }


  public static Bundle buildBundle(final long trackId, final boolean updateRelease, final boolean updateArtists) {
    final Bundle bundle = new Bundle();
    bundle.putLong(TRACK_ID, trackId);
    bundle.putBoolean(UPDATE_RELEASE, updateRelease);
    bundle.putBoolean(UPDATE_ARTISTS, updateArtists);
    return bundle;
  }


  @Override
  public Boolean execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {
    // A missing track id reads as -1 and is rejected, so -1 can never serve as a real track id
    // here. Missing flags default to false, unlike this one-argument buildBundle, which sets both
    // to true.
    final long trackId = bundle.getLong(TRACK_ID, -1);
    if (trackId == -1) throw new IllegalArgumentException("track invalid");
    final boolean updateRelease = bundle.getBoolean(UPDATE_RELEASE, false);
    final boolean updateArtists = bundle.getBoolean(UPDATE_ARTISTS, false);
    return execute(context, SDIApplication.getDbHelper().getReadableDatabase(), trackId, updateRelease, updateArtists);
  }


  /**
   * Synchronous variant of the job, running on the given database.
   */
  public static boolean execute(
    final Context context,
    final SQLiteDatabase database,
    final long trackId,
    final boolean updateRelease,
    final boolean updateArtists) {

    database.beginTransaction();
    boolean transactionFailed = false;
    SDITrack track = null;
    SDITrack.CacheState cacheState = null;
    try {
      track = SDITrack.getById(database, trackId);
      if (track == null) throw new IllegalStateException("track not found in database: " + trackId);
      cacheState = SDIUpdateTrackCacheStateJob.getCacheState(database, trackId);
      if (!JSAObjectUtil.equals(cacheState, track.getCacheState())) {
        // only update and signal if state changed
        track.setCacheState(cacheState);
        track.update(database);
      }
      else {
        // Returning here still runs the finally block, so the transaction commits with no write.
        // No broadcast is sent and the release and artists are not revisited.
        return true;
      }
    }
    catch (final RuntimeException exception) {
      // Only runtime exceptions are caught here. Setting the flag keeps setTransactionSuccessful
      // from running, so endTransaction rolls back the track write before the exception reaches
      // the caller or handleException.
      transactionFailed = true;
      if (SDIApplication.isDebugging()) JSALogUtil.e("error updating track cache state: " + trackId, exception);
      throw exception;
    }
    finally {
      if (!transactionFailed) database.setTransactionSuccessful();
      database.endTransaction();
    }
    // Reached only when the state changed and the transaction committed, so track and cacheState
    // are both non-null here.
    final Intent intent = new Intent("track_cache_state_updated");
    intent.putExtra("broadcast_extra_track_id", track.get_id());
    intent.putExtra("broadcast_extra_track_cache_state", cacheState);
    intent.putExtra("broadcast_extra_release_id", track.getReleaseId());
    JSABroadcastSender.sendBroadcast(context, intent);
    // Follow-up failures are logged without the exception and then swallowed, so the committed
    // track change stands and the method still returns true.
    if (updateRelease) {
      try {
        SDIUpdateReleaseCacheStateJob.execute(context, database, track.getReleaseId());
      }
      catch (final Exception exception) {
        JSALogUtil.e("error updating track release cache state: " + track.getReleaseId());
      }
    }
    if (updateArtists) {
      final Collection<Long> artistIds = SDITrackArtist.getArtistIdsForTrack(database, trackId);
      for (final long artistId : artistIds) {
        try {
          SDIUpdateArtistCacheStateJob.execute(context, database, artistId);
        }
        catch (final Exception exception) {
          JSALogUtil.e("error updating track artist cache state: " + artistId);
        }
      }
    }
    return true;
  }


  /**
   * Picks the best completed cache source in the order download, stream, preview. GROUP BY returns
   * at most one row per source. For example, completed rows for STREAM and PREVIEW give
   * STREAM_TRACK_CACHED, and no completed rows give NO_TRACK_CACHED.
   */
  public static SDITrack.CacheState getCacheState(final SQLiteDatabase database, final long trackId) {
    boolean hasDownloadedTrack = false;
    boolean hasStreamedTrack = false;
    boolean hasPreviewTrack = false;
    final Cursor cacheStatesCursor = database.rawQuery(
      "SELECT sdicachetrack_track_source FROM sdicachetrack WHERE " +
        "sdicachetrack_external_id = ? AND sdicachetrack_cache_state = '" +
        SDIDbeCacheTrack.CacheState.COMPLETE + "' GROUP BY sdicachetrack_track_source",
      new String[] {Long.toString(trackId)}
    );
    try {
      final List<Map<String, String>> cacheStates = JSADbBase.getCursorValues(cacheStatesCursor);
      hasDownloadedTrack = isTrackSourceCached(cacheStates, SDIDbeCacheTrack.TrackSource.DOWNLOAD);
      hasStreamedTrack = isTrackSourceCached(cacheStates, SDIDbeCacheTrack.TrackSource.STREAM);
      hasPreviewTrack = isTrackSourceCached(cacheStates, SDIDbeCacheTrack.TrackSource.PREVIEW);
    }
    finally {
      // Closed in finally so the cursor is released even if reading its values throws.
      cacheStatesCursor.close();
    }
    final SDITrack.CacheState resultState;
    if (hasDownloadedTrack) resultState = SDITrack.CacheState.DOWNLOAD_TRACK_CACHED;
    else if (hasStreamedTrack) resultState = SDITrack.CacheState.STREAM_TRACK_CACHED;
    else if (hasPreviewTrack) resultState = SDITrack.CacheState.PREVIEW_TRACK_CACHED;
    else resultState = SDITrack.CacheState.NO_TRACK_CACHED;
    return resultState;
  }


  /**
   * Returns true when any row's source column equals the enum's toString value, so the column must
   * hold sources in that exact string form.
   */
  private static boolean isTrackSourceCached(final List<Map<String, String>> cacheStates, final SDIDbeCacheTrack.TrackSource trackSource) {
    final Map<String, String> cacheState = JSAArrayUtil.find(cacheStates, new JSAArrayUtil.FindFunction<Map<String, String>>() {
      @Override
      public boolean matches(final Map<String, String> item) {
        return JSAObjectUtil.equals(item.get("sdicachetrack_track_source"), trackSource.toString());
      }
    });
    return cacheState != null;
  }


  /**
   * Called by the job framework when execute throws. It shows a debug toast, logs the exception,
   * and returns false as the job result.
   */
  @Override
  public Boolean handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {
    JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
    JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateTrackCacheStateJob.class);
    return false;
  }


  /**
   * Make querying for a sequence of updates efficient,
   * avoiding multiple queries/broadcasts for the
   * track releases, artists.
   */
  public static final class OptimisedUpdater {

    private final Context mContext;
    private final SQLiteDatabase mDatabase;

    /**
     * Track ids are kept in call order with duplicates. Release and artist ids go into sets, so a
     * release or artist shared by many tracks is recomputed only once.
     */
    private final List<Long> mTrackIds = new ArrayList<Long>();
    private final Set<Long> mReleaseIds = new HashSet<Long>();
    private final Set<Long> mArtistIds = new HashSet<Long>();

    public OptimisedUpdater(final Context context, final SQLiteDatabase database) {
      if (context == null || database == null) throw new IllegalArgumentException();
      mContext = context;
      mDatabase = database;
    }

    /**
     * Updates one track's state without any follow-ups and records its release and artist ids for
     * a later updateReleaseCacheStates or updateArtistCacheStates call. The track must already be
     * in the database, or execute throws.
     */
    public void updateTrackCacheState(final SDITrack track) {
      if (track == null) throw new IllegalArgumentException();
      SDIUpdateTrackCacheStateJob.execute(mContext, mDatabase, track.get_id(), false, false);

      mTrackIds.add(track.get_id());
      mReleaseIds.add(track.getReleaseId());
      mArtistIds.addAll(SDITrackArtist.getArtistIdsForTrack(mDatabase, track.get_id()));
    }

    public void updateTrackCacheState(final long trackId) {
      SDIUpdateTrackCacheStateJob.execute(mContext, mDatabase, trackId, false, false);

      mTrackIds.add(trackId);
      // This overload has no track object, so it looks up the release ids from the database.
      mReleaseIds.addAll(SDITrack.getReleaseIdsForTracks(mDatabase, trackId));
      mArtistIds.addAll(SDITrackArtist.getArtistIdsForTrack(mDatabase, trackId));
    }

    /**
     * Recomputes each collected release once, then clears the set so a later call covers only
     * tracks added since. An exception from a release job is not caught here, so it ends the loop
     * before the clear.
     */
    public void updateReleaseCacheStates() {
      for (final long releaseId : mReleaseIds) SDIUpdateReleaseCacheStateJob.execute(mContext, mDatabase, releaseId);
      mReleaseIds.clear();
    }

    public void updateArtistCacheStates() {
      for (final long artistId : mArtistIds) SDIUpdateArtistCacheStateJob.execute(mContext, mDatabase, artistId);
      mArtistIds.clear();
    }

    /**
     * Returns the live list rather than a copy. The list is never cleared, so it grows with every
     * update made through this updater.
     */
    public List<Long> getUpdatedTrackIds() {
      return mTrackIds;
    }

  }


}
