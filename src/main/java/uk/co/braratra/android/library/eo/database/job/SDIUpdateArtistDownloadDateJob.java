/*
 * Sets an artist's download date to the newest downloaddate among the tracks linked to it through
 * sditrackartist, inside a transaction, and then broadcasts the artist id. The job entry point
 * reads the id from the Bundle built by buildBundle and passes it, with the writable database, to
 * the static execute, which callers can also use directly. The date is written even when it has
 * not changed, so every successful call broadcasts.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;

public class SDIUpdateArtistDownloadDateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    private static final String ARTIST_ID = "artist_id";

    public static Bundle buildBundle(final long artistId) {
        Bundle args = new Bundle();

        args.putLong(ARTIST_ID, artistId);

        return args;
    }

    @Override
    public Boolean execute(final Context context, final Bundle extras, final Handler handler) throws Exception {
        long artistId = extras.getLong(ARTIST_ID, -1L);

        if (artistId == -1L) {
            throw new IllegalArgumentException("artist invalid");
        }

        return execute(context, SDIApplication.getDbHelper().getWritableDatabase(), artistId);
    }

    /**
     * The transaction commits only when no RuntimeException occurs. On failure the exception is
     * logged when debugging, rethrown, and the broadcast is skipped.
     */
    public static boolean execute(final Context context, final SQLiteDatabase db, final long artistId) {
        db.beginTransaction();

        boolean error = false;

        try {
            SDIArtist artist = SDIArtist.getById(db, artistId);

            if (artist == null) {
                throw new IllegalStateException("artist not found in database: " + artistId);
            }

            artist.setDownloadDate(getDownloadDate(db, artistId));
            artist.update(db);
        }
        catch (final RuntimeException e) {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.e("error updating artist download date: " + artistId, e);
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

        Intent broadcast = new Intent("artist_download_date_updated");
        broadcast.putExtra("broadcast_extra_artist_id", artistId);

        JSABroadcastSender.sendBroadcast(context, broadcast);

        return true;
    }

    /**
     * The newest date comes from sorting the artist's linked tracks by downloaddate in descending
     * order and taking the first value. An artist with no linked tracks yields no row, so
     * longForQuery throws and execute rolls back.
     */
    private static long getDownloadDate(final SQLiteDatabase db, final long artistId) {
        return DatabaseUtils.longForQuery(db, "SELECT downloaddate FROM sditrackartist " +
                "INNER JOIN sditrack ON sditrack._id = sditrackartist.trackid " +
                "WHERE artistid = ? ORDER BY downloaddate DESC LIMIT 1", new String[]{Long.toString(artistId)});
    }

    /**
     * Every failure shows the debug toast and is logged with this class, and the job result is
     * false.
     */
    @Override
    public Boolean handleException(final Context context, final Bundle extras, final Exception exception, final Handler backgroundHandler) {
        SDIApplication.isDebugging();

        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateArtistDownloadDateJob.class);

        return false;
    }
}
