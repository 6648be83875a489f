/*
 * Background job that appends tracks to an existing playlist and reports the playlist name and how
 * many tracks were added. Callers build the argument bundle with bundleForPlaylist or
 * bundleForPlaylistIndex. runJob resolves the playlist, looks up each track id, inserts one
 * playlist-track row per found track at consecutive positions after the playlist's current end,
 * and logs elapsed time and count to analytics. Errors go to onJobError, which logs them and
 * returns null; SDICreatePlaylistJob calls runAddTracks directly.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIAddTracksToPlaylistJob extends JSABackgroundJob.SimpleBackgroundJob
{

    @Override
    public Object runJob(Context applicationContext, Bundle bundle, Handler uiHandler) throws Exception
    {
        return runAddTracks(applicationContext, bundle, uiHandler);
    }

    @Override
    public Object onJobError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {
        return onAddTracksError(applicationContext, bundle, e, uiHandler);
    }

    /**
     * The index is a row position in the playlists cursor, resolved only when the job runs; a null
     * trackIds throws IllegalArgumentException.
     */
    public static Bundle bundleForPlaylistIndex(int playlistIndex, long[] trackIds)
    {

        if (trackIds == null)
            throw new IllegalArgumentException();

        Bundle bundle = new Bundle();
        bundle.putSerializable("playlist_index", playlistIndex);
        bundle.putLongArray("track_ids", trackIds);

        return bundle;
    }

    public static Bundle bundleForPlaylist(SDIPlaylist playlist, long[] trackIds)
    {

        if (playlist == null || trackIds == null)
            throw new IllegalArgumentException();

        Bundle bundle = new Bundle();
        bundle.putSerializable("playlist", playlist);
        bundle.putLongArray("track_ids", trackIds);

        return bundle;
    }

    public JSATuple<String, Integer> runAddTracks(final Context applicationContext, Bundle bundle, Handler uiHandler) throws Exception
    {

        final SQLiteDatabase db = SDIApplication.getInstance().getDatabaseHelper().getReadableDatabase();
        final long time = System.currentTimeMillis();

        // A playlist object in the bundle takes precedence; the index, defaulting to 0, is used
        // only when none is present.
        SDIPlaylist playlist = (SDIPlaylist) bundle.getSerializable("playlist");
        int playlistIndex = bundle.getInt("playlist_index", 0);
        long[] trackIds = bundle.getLongArray("track_ids");

        // init playlist if playlistIndex specified
        if (playlist == null)
        {

            Cursor playlistCursor = SDIPlaylist.getPlaylistsCursor();
            try
            {

                // Moves to the row at playlistIndex and looks the playlist up again by that row's
                // name column.
                playlistCursor.moveToPosition(playlistIndex);
                playlist = SDIPlaylist.findByName(playlistCursor.getString(playlistCursor.getColumnIndex("name")));

            }
            finally
            {
                playlistCursor.close();
            }

        }

        final int tracksAdded = addTracksToPlaylist(db, trackIds, playlist);

        SDIAnalyticsUtil.logAddTracksToPlaylist(System.currentTimeMillis() - time, tracksAdded);

        // The result is (playlist name, tracks actually inserted), which can be lower than the
        // number of ids passed.
        return new JSATuple<String, Integer>(playlist.getName(), tracksAdded);
    }

    private static int addTracksToPlaylist(final SQLiteDatabase db, long[] trackIds, SDIPlaylist playlist)
    {

        // New rows start at the playlist's next free position and take consecutive positions after
        // it.
        final int nextPos = SDIPlaylist.getNextPosition(db, playlist.getPlaylistId());

        final List<SDITrack> tracks = JSAArrayUtil.mapToArrayList(JSAArrayUtil.toList(trackIds), new JSAArrayUtil.MapFunction<Long, SDITrack>()
        {
            @Override
            public SDITrack apply(Long object)
            {
                return SDITrack.findById(db, object);
            }
        });

        // Ids with no matching track map to null and are dropped here, so positions stay gapless:
        // nextPos 5 with ids [10, 99, 12], where 99 is missing, puts track 10 at 5 and track 12 at
        // 6 and returns 2.
        JSAArrayUtil.filterInPlace(tracks, new JSAFilterUtil.NonNullFilterFunction());

        for (int i = 0; i < tracks.size(); i ++)
        {
            insertPlaylistTrack(db, tracks.get(i), playlist, nextPos + i);
        }

        return tracks.size();
    }

    /**
     * Builds one playlist-track row from the playlist id, both track identifiers and the given
     * position, then inserts it through the passed database.
     */
    private static void insertPlaylistTrack(final SQLiteDatabase db, SDITrack track, SDIPlaylist playlist, int playlistPosition)
    {
        SDIPlaylistTrack playlistTrack = new SDIPlaylistTrack();
        playlistTrack.setPlaylistId(playlist.getPlaylistId());
        playlistTrack.setPosition(playlistPosition);
        playlistTrack.setTrackId(track.getTrackId());
        playlistTrack.setTrackSdiId(track.getTrackSdiId());
        playlistTrack.insert(db);
    }

    /**
     * Debug builds post a toast through uiHandler; every build logs the error with this class, and
     * null is returned as the job result.
     */
    public JSATuple<String, Integer> onAddTracksError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {

        if (SDIApplication.isDebugBuild())
            uiHandler.post(new JSAShowToastRunnable(applicationContext, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG));

        JSALogUtil.logError("error in " + getClass().getSimpleName(), e, SDIAddTracksToPlaylistJob.class);

        return null;
    }

}
