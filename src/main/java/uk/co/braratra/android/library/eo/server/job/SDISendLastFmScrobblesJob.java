/*
 * Stores an optional scrobble carried in the bundle, has the last.fm helper send scrobbles using
 * the stored token and the writable database, then deletes those marked sent, returning the count
 * the helper reports. The token check comes first, so with no token nothing is saved or sent and
 * the result is null. Failures show a debug toast and also yield null.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.lastfm.SDILastFmHelper;

public final class SDISendLastFmScrobblesJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {


    // keys
    private static final String SCROBBLE = "scrobble";


    // builders
    
    public static Bundle buildBundle() {
        // An empty bundle makes execute read a null scrobble, so the run only sends what is
        // already stored.
        return new Bundle();
    }

    public static Bundle buildBundle(SDIScrobble scrobble) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(SCROBBLE, scrobble);
        return bundle;
    }


    public SDISendLastFmScrobblesJob() {
        super();
    }

    @Override
    public Integer execute(Context context, Bundle bundle, Handler handler) throws Exception {
        SDIScrobble scrobble = (SDIScrobble) bundle.getSerializable(SCROBBLE);
        SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

        String lastFmToken = SDIApplication.getApplicationModel().getLastFmToken();
        // This return comes before the save, so a scrobble passed in while no token is set is not
        // written to the database by this run.
        if (lastFmToken == null) return null;

        // save the given scrobble to the database (only if one was given)
        if (scrobble != null) {
            scrobble.save(database);
        }

        // Runs after the save, so a scrobble passed in is already in the database handed to the
        // helper.
        int sent = SDILastFmHelper.sendLastfmScrobbles(context, lastFmToken, database);
        SDIScrobble.deleteSentScrobbles(database);

        return sent;
    }

    @Override
    public Integer handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem sending last.fm scrobbles", Toast.LENGTH_LONG);
        return null;
    }
}
