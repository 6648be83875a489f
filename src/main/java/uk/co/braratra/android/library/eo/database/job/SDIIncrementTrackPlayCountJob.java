/*
 * Raises the stored play count of one track by one. The bundle carries only the track id; execute
 * loads the track, increments its count in memory and writes it back with update. It returns false
 * when no track has that id, and throws for a missing id. handleException shows a debug toast,
 * logs the error and returns false.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDIIncrementTrackPlayCountJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    // constants
    private static final String TRACK_ID = "track_id";

    // factory methods
    public static Bundle buildBundle(long trackId) {

        Bundle dataBundle = new Bundle();
        dataBundle.putLong(TRACK_ID, trackId);

        return dataBundle;
    }

    @Override
    public Boolean execute(Context context, Bundle dataBundle, Handler uiHandler) throws Exception {

        // -1 is the default for a missing key, so a bundle without the id is rejected; a stored id
        // of -1 is rejected the same way.
        final long trackId = dataBundle.getLong(TRACK_ID, -1);
        if (trackId == -1) {
            throw new IllegalArgumentException("track invalid");
        }

        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

        // get track
        final SDITrack track = SDITrack.getById(db, trackId);
        if (track == null) {
            return false;
        }

        // increase play count, update
        track.setPlaycount(track.getPlaycount() + 1);
        // Example: a play count of 4 becomes 5 on the loaded object, and update writes that value
        // back to the track's row.
        track.update(db);

        return true;
    }
    @Override
    public Boolean handleException(Context context, Bundle dataBundle, Exception e, Handler uiHandler) {

        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), e, SDIIncrementTrackPlayCountJob.class);


        return false;
    }
}
