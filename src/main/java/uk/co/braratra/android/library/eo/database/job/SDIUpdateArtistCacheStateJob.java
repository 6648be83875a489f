/*
 * Recomputes an artist's aggregate cache state from the cache states of the tracks linked to it
 * through sditrackartist, stores it on the artist row inside a transaction, and broadcasts the new
 * state. The job entry point reads the artist id from the Bundle built by buildBundle and hands
 * it, with the writable database, to the static execute, which can also be called directly with a
 * caller's database. getCacheState counts every linked track, then counts them per track cache
 * state, and maps the stream and download counts onto one artist state. When the stored state
 * already equals the computed one, nothing is written and no broadcast is sent.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDIUpdateArtistCacheStateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    private static final String ARTIST_ID = "artist_id";
    private static final boolean DEBUG = false;

    public static Bundle buildBundle(final long artistId) {
        Bundle args = new Bundle();

        args.putLong(ARTIST_ID, artistId);

        return args;
    }

    @Override
    public Boolean execute(final Context context, final Bundle extras, final Handler handler) throws Exception {
        // -1 is the default for an absent key, so a bundle without an artist id is rejected before
        // any database work.
        long artistId = extras.getLong(ARTIST_ID, -1L);

        if (artistId == -1L) {
            throw new IllegalArgumentException("artist invalid");
        }

        return execute(context, SDIApplication.getDbHelper().getWritableDatabase(), artistId);
    }

    /**
     * The error flag makes finally mark the transaction successful only when no RuntimeException
     * escaped the try block. Any exception is then rethrown to the caller, the changes are rolled
     * back, and no broadcast is sent.
     */
    public static boolean execute(final Context context, final SQLiteDatabase db, final long artistId) {
        db.beginTransaction();

        SDIArtist.CacheState cacheState;
        boolean error = false;

        try {
            SDIArtist artist = SDIArtist.getById(db, artistId);

            if (artist == null) {
                throw new IllegalStateException("artist not found in database: " + artistId);
            }

            cacheState = getCacheState(db, artistId);

            // An unchanged state returns true from inside the try block. Finally still runs, so
            // the transaction is marked successful and ended without a write or a broadcast.
            if (!JSAObjectUtil.equals(cacheState, artist.getCacheState())) {
                artist.setCacheState(cacheState);
                artist.update(db);
            }
            else {
                return true;
            }
        }
        catch (final RuntimeException e) {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.e("error updating artist cache state: " + artistId, e);
            }

            error = true;

            throw e;
        }
        finally {
            if (!error) {
                db.setTransactionSuccessful();
            }

            db.endTransaction();
        }

        // The broadcast is built only after endTransaction. It carries the artist id and the newly
        // computed state, so receivers do not need to read the artist again.
        Intent broadcast = new Intent("artist_cache_state_updated");
        broadcast.putExtra("broadcast_extra_artist_id", artistId);
        broadcast.putExtra("broadcast_extra_artist_cache_state", cacheState);

        JSABroadcastSender.sendBroadcast(context, broadcast);

        return true;
    }

    private static SDIArtist.CacheState getCacheState(final SQLiteDatabase db, final long artistId) {
        String[] selectionArgs = new String[] {Long.toString(artistId)};
        // The total counts every link row for the artist. The grouped query below uses an inner
        // join, so links without a matching sditrack row count only toward this total.
        int totalTrackCount = (int)DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sditrackartist WHERE artistid = ?", selectionArgs);
        // One row comes back per distinct track cache state, holding the number of the artist's
        // tracks in that state. The cursor is closed in finally even if reading its values fails.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS _count, sditrack_cachestate FROM sditrackartist " +
                "INNER JOIN sditrack ON sditrack._id = sditrackartist.trackid " +
                "WHERE artistid = ? GROUP BY sditrack_cachestate", selectionArgs);
        List<Map<String, String>> maps;

        try {
            maps = JSADbBase.getCursorValues(cursor);
        }
        finally {
            cursor.close();
        }

        int streamTrackCount = 0;
        int downloadTrackCount = 0;

        for (Map<String, String> map : maps) {
            String trackCacheState = map.get("sditrack_cachestate");

            // Tracks with a null cache state form their own group, which is skipped. They still
            // count toward the total, so they stop the artist from reaching either "all" state.
            if (trackCacheState == null) {
                continue;
            }

            int trackCount = Integer.parseInt(map.get("_count"));

            if (trackCacheState.equals(SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.toString())) {
                downloadTrackCount = trackCount;
            }
            else if (trackCacheState.equals(SDITrack.CacheState.STREAM_TRACK_CACHED.toString())) {
                streamTrackCount = trackCount;
            }
            else if (trackCacheState.equals(SDITrack.CacheState.PREVIEW_TRACK_CACHED.toString()) ||
                    trackCacheState.equals(SDITrack.CacheState.NO_TRACK_CACHED.toString())) {
                // ignore
            }
            else {
                // An unrecognised state string aborts the computation. Because it is a
                // RuntimeException, execute rolls back the transaction and rethrows it.
                throw new IllegalStateException("unknown track cache state: " + trackCacheState);
            }
        }

        // With no linked tracks at all, the artist is reported as having nothing cached rather
        // than being sent on to the equality checks below.
        if (totalTrackCount == 0) {
            return SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
        }

        int streamAndDownloadTrackCount = streamTrackCount + downloadTrackCount;

        // The download-only check must precede the combined check, because an all-download artist
        // also satisfies the combined one. With 10 tracks: download 10 gives all downloads;
        // download 6 and stream 4 give all stream or download; download 3 and stream 2 give one or
        // more; zero of both gives none.
        if (streamAndDownloadTrackCount == 0) {
            // no stream or download tracks cached
            return SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
        }
        else if (downloadTrackCount == totalTrackCount) {
            // all tracks cached as downloads
            return SDIArtist.CacheState.ALL_DOWNLOAD_TRACKS_CACHED;
        }
        else if (streamAndDownloadTrackCount == totalTrackCount) {
            // all download or stream tracks cached
            return SDIArtist.CacheState.ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
        }

        // some, but not all, tracks are cached as stream or download tracks
        return SDIArtist.CacheState.ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
    }

    /**
     * The toast and the error log are both written on every failure, and false is returned as the
     * job's result.
     */
    @Override
    public Boolean handleException(final Context context, final Bundle extras, final Exception exception, final Handler backgroundHandler) {
        SDIApplication.isDebugging();

        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateArtistCacheStateJob.class);

        return false;
    }
}
