/*
 * Loads the entries of one playlist on a background thread, together with the playlist's
 * unfiltered track count. loadInBackground opens a readable database from the helper. It builds
 * the entry list either from recently downloaded tracks or from the playlist's track cursor, which
 * receives the two display flags. onStartLoading always calls forceLoad, so every start reloads
 * from the database.
 */
package uk.co.braratra.android.library.ui.helper.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;

public class PlaylistTrackListLoader extends AsyncTaskLoader<PlaylistTrackListLoader.TrackListLoaderResult> {

    private final SDIDbHelper mDbHelper;
    private final long mPlaylistId;

    private boolean mShowLocalMusic;
    private boolean mShowOnDeviceOnly;

    public PlaylistTrackListLoader(Context context, SDIDbHelper dbHelper, long playlistId, boolean showLocalMusic, boolean showOnDeviceOnly) {
        super(context);
        mPlaylistId = playlistId;
        mShowLocalMusic = showLocalMusic;
        mShowOnDeviceOnly = showOnDeviceOnly;
        mDbHelper = dbHelper;
    }

    @Override
    public TrackListLoaderResult loadInBackground() {

        final TrackListLoaderResult result = new TrackListLoaderResult();

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        result.mItems = loadPlaylistTracks(getContext(), db, mPlaylistId, mShowLocalMusic, mShowOnDeviceOnly);
        // The count is read without the display flags, so callers can compare it with the size of
        // mItems to see how many tracks the flags hid.
        result.mUnfilteredTrackCount = SDIPlaylist.getPlaylistTrackCount(db, mPlaylistId);
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    public boolean isShowLocalMusic() {
        return mShowLocalMusic;
    }

    /**
     * Only stores the flag; nothing here restarts the load, so the new value applies from the next
     * loadInBackground.
     */
    public void setShowLocalMusic(boolean showLocalMusic) {
        if (showLocalMusic == mShowLocalMusic) {
            return;
        }
        mShowLocalMusic = showLocalMusic;
    }

    public boolean isShowOnDeviceOnly() {
        return mShowOnDeviceOnly;
    }

    public void setShowOnDeviceOnly(boolean showOnDeviceOnly) {
        if (showOnDeviceOnly == mShowOnDeviceOnly) {
            return;
        }
        mShowOnDeviceOnly = showOnDeviceOnly;
    }

    private List<SDIPlayableItem> loadPlaylistTracks(Context context, SQLiteDatabase db, long playlistId, boolean showLocalMusic, boolean showOnDeviceOnly) {
        final List<SDIPlayableItem> entries = new ArrayList<SDIPlayableItem>();

        // the recently downloaded playlist
        if (playlistId == -20L) {
            // This branch reads at most 50 recently downloaded rows and ignores showLocalMusic and
            // showOnDeviceOnly.
            final int limit = 50;
            Cursor cursor = SDITrack.getRecentlyDownloadedTracksCursor(db, limit);
            try {
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs and an empty list is returned.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Columns are read by fixed position and must match the order of the query in
                    // SDITrack; an empty value at position 13 is rebuilt from the values at
                    // positions 10 and 14.
                    String shareUrl = !TextUtils.isEmpty(cursor.getString(13)) ? cursor.getString(13) :
                            SDITrack.getTrackShareUrlFromRelease(cursor.getString(10), Integer.toString(cursor.getInt(14)));
                    // NO_TRACK_CACHED is passed as the fallback for parse, and only rows whose
                    // state is stream-cached or higher become entries.
                    SDITrack.CacheState state = SDITrack.CacheState.parse(cursor.getString(15), SDITrack.CacheState.NO_TRACK_CACHED);
                    if (state.isStreamTrackCachedOrHigher()) {
                        // These rows carry no added date, so each entry gets the epoch as a fixed
                        // value.
                        Date addedDateUtc = new Date(0);
                        boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(cursor.getInt(20));

                        SDIServerPlayQueueItem item = new SDIServerPlayQueueItem(cursor.getLong(0),
                                cursor.getLong(1),
                                cursor.getString(2),
                                cursor.getString(11),
                                cursor.getString(12),
                                state,
                                cursor.getLong(3),
                                cursor.getLong(4),
                                cursor.getString(16),
                                cursor.getLong(17),
                                cursor.getLong(9),
                                cursor.getString(6),
                                cursor.getString(8),
                                shareUrl,
                                addedDateUtc,
                                cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0,
                                isStreamable);

                        entries.add(item);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when building an item throws.
                cursor.close();
            }

        } else {
            SDIDataPlaylistTrackCursor cursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(context, db, playlistId, showLocalMusic, showOnDeviceOnly);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    SDIPlayableItem item = cursor.getPlayablePlaylistTrack();
                    entries.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * A non-static inner class with private fields that the enclosing loader writes directly, so
     * only the loader fills a result.
     */
    public class TrackListLoaderResult {

        private int mUnfilteredTrackCount;
        private List<SDIPlayableItem> mItems;

        public int getUnfilteredTrackCount() {
            return mUnfilteredTrackCount;
        }

        public List<SDIPlayableItem> getItems() {
            return mItems;
        }
    }
}
