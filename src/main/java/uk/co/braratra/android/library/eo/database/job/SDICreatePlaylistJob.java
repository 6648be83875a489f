/*
 * Background job that creates a named playlist and fills it with tracks. runJob rejects a name
 * that already exists and inserts the new playlist row through the writable database. It then
 * hands the playlist and track ids to SDIAddTracksToPlaylistJob.runAddTracks on the same thread,
 * so its result is the same (name, count) tuple. Exceptions are handled by onJobError, which logs
 * them and returns null.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;

public class SDICreatePlaylistJob extends JSABackgroundJob.SimpleBackgroundJob
{


    @Override
    public Object runJob(Context applicationContext, Bundle bundle, Handler uiHandler) throws Exception
    {
        return runCreatePlaylist(applicationContext, bundle, uiHandler);
    }

    @Override
    public Object onJobError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {
        return onCreatePlaylistError(applicationContext, bundle, e, uiHandler);
    }

    /**
     * Both arguments are required; null for either throws IllegalArgumentException.
     */
    public static Bundle bundleForCreate(String name, long[] trackIds)
    {

        if (name == null || trackIds == null)
            throw new IllegalArgumentException();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putLongArray("track_ids", trackIds);

        return bundle;
    }

    public JSATuple<String, Integer> runCreatePlaylist(final Context applicationContext, Bundle bundle, Handler uiHandler) throws Exception
    {

        String name = bundle.getString("name");
        long[] trackIds = bundle.getLongArray("track_ids");

        // A duplicate name aborts the job with an exception before anything is written.
        if (SDIPlaylist.findByName(name) != null)
            throw new Exception("playlist with name \"" + name + "\" already exists.");

        final SQLiteDatabase db = SDIApplication.getInstance().getDatabaseHelper().getWritableDatabase();

        SDIPlaylist playlist = new SDIPlaylist();
        playlist.setName(name);

        int id = playlist.insert(db);
        playlist.setId(id);

        // An id of -1 from insert means the row was not written; throwing here keeps the
        // add-tracks step from running against it.
        if (id == -1)
            throw new Exception("error inserting new playlist: " + id);

        // The new playlist object goes into the bundle, so runAddTracks skips the lookup by cursor
        // index.
        Bundle addTracksBundle = SDIAddTracksToPlaylistJob.bundleForPlaylist(playlist, trackIds);
        JSATuple<String, Integer> addTracksResult = new SDIAddTracksToPlaylistJob().runAddTracks(applicationContext, addTracksBundle, uiHandler);

        return addTracksResult;
    }

    public JSATuple<String, Integer> onCreatePlaylistError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {

        // Debug builds also post a toast through uiHandler; the returned null is the job result.
        if (SDIApplication.isDebugBuild())
            uiHandler.post(new JSAShowToastRunnable(applicationContext, "problem adding tracks to playlist", Toast.LENGTH_LONG));

        JSALogUtil.logError("problem creating playlist", e, SDICreatePlaylistJob.class);

        return null;
    }

}
