/*
 * Queues tracks for download as a background job. Static builders put one long array of track,
 * SDI-track, release, SDI-release or artist ids into a bundle. execute picks the first array it
 * finds and hands it to the matching executeXxx method. Each executeXxx method turns its ids into
 * tracks that are not already cached and writes them to the download-track table in one
 * transaction through addTracksToQueue. It then runs SDIRestoreFailedDownloadsJob for user
 * downloads when the downloader is idle, enables the downloader and broadcasts queue changes. The
 * executeXxx methods are public static and take an open database, so code can call them without
 * building a bundle.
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
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.util.SDIDownloadUtil;

/**
 * Background job whose execute returns true on success, while handleException returns null, so a
 * caller can tell a failed run from a completed one.
 */
public class SDIAddToDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    /**
     * Bundle keys. Each builder sets exactly one id key plus USER_ACTION, and execute reads the
     * same keys back through the same memory bundle manager.
     */
    private static final String TRACK_IDS = "track_ids";
    private static final String TRACK_SDI_IDS = "track_sdi_ids";
    private static final String RELEASE_IDS = "release_ids";
    private static final String RELEASE_SDI_IDS = "release_sdi_ids";
    private static final String ARTIST_IDS = "artist_ids";
    private static final String USER_ACTION = "user_action";


    /**
     * Single-id convenience form that wraps the id in a one-element array. The other single-id
     * builders below follow the same pattern.
     */
    public static Bundle buildTrackBundle(long trackId, boolean fromUser) {
        return buildTrackBundle(new long[]{trackId}, fromUser);
    }

    /**
     * A null array is rejected here rather than later in execute. An empty array is accepted, and
     * executeTrackIds then returns true without touching the queue.
     */
    public static Bundle buildTrackBundle(long[] trackIds, boolean fromUser) {
        if (trackIds == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(ret, TRACK_IDS, JSAArrayUtil.copyOf(trackIds, trackIds.length));
        ret.putBoolean(USER_ACTION, fromUser);
        return ret;
    }

    public static Bundle buildTrackSdiBundle(long sdiTrackId, boolean fromUser) {
        return buildTrackSdiBundle(new long[]{sdiTrackId}, fromUser);
    }

    public static Bundle buildTrackSdiBundle(long[] sdiTrackIds, boolean fromUser) {
        if (sdiTrackIds == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(ret, TRACK_SDI_IDS, JSAArrayUtil.copyOf(sdiTrackIds, sdiTrackIds.length));
        ret.putBoolean(USER_ACTION, fromUser);
        return ret;
    }

    public static Bundle buildReleaseBundle(long releaseId, boolean fromUser) {
        return buildReleaseBundle(new long[]{releaseId}, fromUser);
    }

    public static Bundle buildReleaseBundle(long[] releaseIds, boolean fromUser) {
        if (releaseIds == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(ret, RELEASE_IDS, JSAArrayUtil.copyOf(releaseIds, releaseIds.length));
        ret.putBoolean(USER_ACTION, fromUser);
        return ret;
    }

    public static Bundle buildReleaseSdiBundle(long sdiReleaseId, boolean fromUser) {
        return buildReleaseSdiBundle(new long[]{sdiReleaseId}, fromUser);
    }

    public static Bundle buildReleaseSdiBundle(long[] sdiReleaseIds, boolean fromUser) {
        if (sdiReleaseIds == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(ret, RELEASE_SDI_IDS, JSAArrayUtil.copyOf(sdiReleaseIds, sdiReleaseIds.length));
        ret.putBoolean(USER_ACTION, fromUser);
        return ret;
    }

    public static Bundle buildArtistBundle(long artistId, boolean fromUser) {
        return buildArtistBundle(new long[]{artistId}, fromUser);
    }

    public static Bundle buildArtistBundle(long[] artistIds, boolean fromUser) {
        if (artistIds == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(ret, ARTIST_IDS, JSAArrayUtil.copyOf(artistIds, artistIds.length));
        ret.putBoolean(USER_ACTION, fromUser);
        return ret;
    }

    /**
     * Ids are checked in a fixed priority order: tracks, SDI tracks, releases, SDI releases, then
     * artists, and only the first non-null array is processed. For example, a bundle from
     * buildReleaseBundle(new long[]{5, 7}, true) has null track arrays, so it reaches
     * executeReleaseIds with {5, 7}. A bundle with none of the keys throws, which routes the job
     * to handleException.
     */
    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception {
        long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(extras, TRACK_IDS);
        long[] trackSdiIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(extras, TRACK_SDI_IDS);
        long[] releaseIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(extras, RELEASE_IDS);
        long[] releaseSdiIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(extras, RELEASE_SDI_IDS);
        long[] artistIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(extras, ARTIST_IDS);
        // A bundle without USER_ACTION reads as false, so no low-storage toast is shown.
        boolean fromUser = extras.getBoolean(USER_ACTION);

        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        if (trackIds != null) {
            return executeTrackIds(context, db, trackIds, fromUser);
        } else if (trackSdiIds != null) {
            return executeTrackSdiIds(context, db, trackSdiIds, fromUser);
        } else if (releaseIds != null) {
            return executeReleaseIds(context, db, releaseIds, fromUser);
        } else if (releaseSdiIds != null) {
            return executeReleaseSdiIds(context, db, releaseSdiIds, fromUser);
        } else if (artistIds != null) {
            return executeArtistIds(context, db, artistIds, fromUser);
        } else {
            throw new IllegalArgumentException("no contents specified");
        }
    }


    /**
     * Always returns true when it returns at all, even if every track was already cached or
     * queued. An empty array returns before the restore job runs, the downloader is enabled or
     * anything is broadcast.
     */
    public static boolean executeTrackIds(Context context, SQLiteDatabase db, long[] trackIds, boolean fromUser) {
        if (context == null || trackIds == null) {
            throw new IllegalArgumentException();
        }
        SDIDownloader downloader = SDIApplication.getDownloader();
        if (trackIds.length == 0) {
            return true;
        }
        // The count covers both new rows and existing rows switched to user downloads, so a single
        // changed track is enough to trigger the broadcasts below.
        boolean tracksAdded = (addTracksToDownloadQueue(context, db, trackIds) != 0);

        // set autorestore downloads
        SDIDownloadTrack.DownloadSource[] autoRestorSources = new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        };
        // Failed user downloads are only restored while nothing is downloading. The restore job
        // runs even when no tracks were added.
        if (!downloader.isDownloading()) {
            SDIRestoreFailedDownloadsJob.execute(context, db, autoRestorSources);
        }
        // The downloader is enabled on every non-empty call, whether or not the queue changed.
        downloader.setEnabled(true);
        // Both queue-modified broadcasts are sent only when at least one row was inserted or
        // updated.
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        }
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        }
        // Only user-initiated requests trigger the storage warning.
        if (fromUser) {
            warnUserDownloadOnSpaceCritical(context);
        }

        return true;
    }

    /**
     * Same flow as executeTrackIds, except that ids are looked up as SDI ids with type 0.
     */
    public static boolean executeTrackSdiIds(Context context, SQLiteDatabase db, long[] trackSdiIds, boolean fromUser) {
        if (context == null || trackSdiIds == null) {
            throw new IllegalArgumentException();
        }
        SDIDownloader downloader = SDIApplication.getDownloader();
        if (trackSdiIds.length == 0) {
            return true;
        }
        boolean tracksAdded = (addTracksToDownloadQueueWithSdiId(context, db, trackSdiIds) != 0);

        // set autorestore downloads
        SDIDownloadTrack.DownloadSource[] autoRestorSources = new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        };
        if (!downloader.isDownloading()) {
            SDIRestoreFailedDownloadsJob.execute(context, db, autoRestorSources);
        }
        downloader.setEnabled(true);
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        }
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        }
        if (fromUser) {
            warnUserDownloadOnSpaceCritical(context);
        }

        return true;
    }

    /**
     * Same flow as executeTrackIds, but each release expands to its direct tracks before queuing.
     */
    public static boolean executeReleaseIds(Context context, SQLiteDatabase db, long[] releaseIds, boolean fromUser) {
        if (context == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }
        SDIDownloader downloader = SDIApplication.getDownloader();
        if (releaseIds.length == 0) {
            return true;
        }
        boolean tracksAdded = (addReleasesToDownloadQueue(context, db, releaseIds) != 0);

        // set autorestore downloads
        SDIDownloadTrack.DownloadSource[] autoRestorSources = new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        };
        if (!downloader.isDownloading()) {
            SDIRestoreFailedDownloadsJob.execute(context, db, autoRestorSources);
        }
        downloader.setEnabled(true);
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        }
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        }
        if (fromUser) {
            warnUserDownloadOnSpaceCritical(context);
        }

        return true;
    }

    /**
     * Same flow as executeReleaseIds, except that releases are looked up by SDI id with type 0.
     */
    public static boolean executeReleaseSdiIds(Context context, SQLiteDatabase db, long[] releaseSdiIds, boolean fromUser) {
        if (context == null || releaseSdiIds == null) {
            throw new IllegalArgumentException();
        }
        SDIDownloader downloader = SDIApplication.getDownloader();
        if (releaseSdiIds.length == 0) {
            return true;
        }
        boolean tracksAdded = (addReleasesToDownloadQueueWithSdiId(context, db, releaseSdiIds) != 0);

        // set autorestore downloads
        SDIDownloadTrack.DownloadSource[] autoRestorSources = new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        };
        if (!downloader.isDownloading()) {
            SDIRestoreFailedDownloadsJob.execute(context, db, autoRestorSources);
        }
        downloader.setEnabled(true);
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        }
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        }
        if (fromUser) {
            warnUserDownloadOnSpaceCritical(context);
        }

        return true;
    }

    /**
     * Same flow as executeTrackIds, but each artist expands to every track returned by the
     * artist-track cursor.
     */
    public static boolean executeArtistIds(Context context, SQLiteDatabase db, long[] artistIds, boolean fromUser) {
        if (context == null || artistIds == null) {
            throw new IllegalArgumentException();
        }
        SDIDownloader downloader = SDIApplication.getDownloader();
        if (artistIds.length == 0) {
            return true;
        }
        boolean tracksAdded = (addArtistsToDownloadQueue(context, db, artistIds) != 0);

        // set autorestore downloads
        SDIDownloadTrack.DownloadSource[] autoRestorSources = new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        };
        if (!downloader.isDownloading()) {
            SDIRestoreFailedDownloadsJob.execute(context, db, autoRestorSources);
        }
        downloader.setEnabled(true);
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        }
        if (tracksAdded) {
            JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        }
        if (fromUser) {
            warnUserDownloadOnSpaceCritical(context);
        }

        return true;
    }


    /**
     * Builds the list of local track ids to queue. Ids with no track row and tracks whose download
     * copy is already cached are dropped, so the result may be shorter than the input, and
     * repeated ids are kept.
     */
    private static int addTracksToDownloadQueue(Context context, SQLiteDatabase db, long[] trackIds) {
        if (db == null || trackIds == null) {
            throw new IllegalArgumentException();
        }
        List<SDITrack> tracks = new ArrayList<>(trackIds.length);
        for (long trackId : trackIds) {
            SDITrack track = SDITrack.getById(db, trackId) ;
            if (track != null && !track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
                tracks.add(track);
            }
        }
        return addTracksToQueue(context, db, tracks);
    }

    private static int addTracksToDownloadQueueWithSdiId(Context context, SQLiteDatabase db, long[] trackSdiIds) {
        if (db == null || trackSdiIds == null) {
            throw new IllegalArgumentException();
        }
        List<SDITrack> tracks = new ArrayList<>(trackSdiIds.length);
        for (long trackId : trackSdiIds) {
            // The looked-up track's own local id is what addTracksToQueue writes, so callers may
            // pass SDI ids that have no local row, and those are skipped.
            SDITrack track = SDITrack.getBySdiIdAndType(db, trackId, 0);
            if (track != null && !track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
                tracks.add(track);
            }
        }
        return addTracksToQueue(context, db, tracks);
    }

    /**
     * A release is skipped when it is missing or isReleased() is false. Tracks from several
     * releases are appended to one list without removing duplicates.
     */
    private static int addReleasesToDownloadQueue(Context context, SQLiteDatabase db, long[] releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }
        List<SDITrack> tracks = new ArrayList<>();
        for (long releaseId : releaseIds) {
            SDIRelease release = SDIRelease.getById(db, releaseId);
            if (release == null || !release.isReleased()) {
                continue;
            }
            // Uses the caller's local release id directly, which matches the row just loaded by
            // getById.
            for (SDITrack track : SDITrack.getDirectTracksForRelease(db, releaseId)) {
                if (track == null || track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
                    continue;
                }
                tracks.add(track);
            }
        }
        return addTracksToQueue(context, db, tracks);
    }

    private static int addReleasesToDownloadQueueWithSdiId(Context context, SQLiteDatabase db, long[] releaseSdiIds) {
        if (db == null || releaseSdiIds == null) {
            throw new IllegalArgumentException();
        }
        List<SDITrack> tracks = new ArrayList<>();
        for (long releaseId : releaseSdiIds) {
            SDIRelease release = SDIRelease.getBySdiIdAndType(db, releaseId, 0);
            if (release == null || !release.isReleased()) {
                continue;
            }
            // The SDI id is mapped to the release's local id before fetching its tracks.
            for (SDITrack track : SDITrack.getDirectTracksForRelease(db, release.get_id())) {
                if (track == null || track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
                    continue;
                }
                tracks.add(track);
            }
        }
        return addTracksToQueue(context, db, tracks);
    }

    /**
     * Reads each artist's tracks through a cursor and loads every track by its "trackid" column
     * before applying the same not-cached filter.
     */
    private static int addArtistsToDownloadQueue(Context context, SQLiteDatabase db, long[] artistIds) {
        if (db == null || artistIds == null) {
            throw new IllegalArgumentException();
        }
        List<SDITrack> tracks = new ArrayList<>();
        for (long artistId : artistIds) {
            Cursor tracksCursor = SDITrackArtist.getAllTracksByArtistCursor(db, artistId);
            if (tracksCursor != null) {
                try {
                    // On an empty cursor isAfterLast is already true after moveToFirst, so the
                    // loop body never runs.
                    tracksCursor.moveToFirst();
                    while (!tracksCursor.isAfterLast()) {
                        SDITrack track = SDITrack.getById(db, tracksCursor.getLong(tracksCursor.getColumnIndex("trackid")));
                        if (track != null && !track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
                            tracks.add(track);
                        }
                        tracksCursor.moveToNext();
                    }
                } finally {
                    // Closing in finally releases the cursor even if a track lookup throws midway.
                    tracksCursor.close();
                }
            }
        }
        return addTracksToQueue(context, db, tracks);
    }


    /**
     * Shows a debug toast and logs the exception with this class as tag, then returns null as the
     * job result.
     */
    @Override
    public Boolean handleException(Context context, Bundle extras, Exception exception, Handler handler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIAddToDownloadQueueJob.class);
        return null;
    }


    /**
     * Returns the number of tracks inserted or re-sourced. For tracks A with no download row, B
     * with a row from another source and C with a user row in state 2, A is inserted, B is
     * updated, C is skipped, the result is 2, and the broadcast carries only B.
     */
    private static int addTracksToQueue(Context context, SQLiteDatabase db, List<SDITrack> tracks) {
        if (tracks == null || db == null) {
            throw new IllegalArgumentException();
        }
        int addedTracks = 0;
        List<Long> modifiedTrackIds = new ArrayList<>();
        // All inserts and updates share one transaction. An exception before
        // setTransactionSuccessful rolls back every row written in this call, and no broadcast is
        // sent.
        db.beginTransaction();
        try {
            for (SDITrack track : tracks) {
                if (track == null) {
                    continue;
                }
                SDIDownloadTrack downloadTrack = SDIDownloadTrack.getDownloadTrackForTrackId(db, track.get_id());
                // Only rows that are already user downloads can be skipped. A row from any other
                // source is always taken over below, whatever its state.
                if (downloadTrack != null) {
                    if (downloadTrack.getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                        final int state = downloadTrack.getDownloadState();
                        // already queued by the user in state 0 or 2
                        if (state == 0 || state == 2) {
                            continue;
                        }
                    }
                }
                // Existing rows get their source and state overwritten in place and are reported
                // in the source-modified broadcast. Newly inserted rows are counted but not
                // reported there.
                if (downloadTrack != null) {
                    modifiedTrackIds.add(track.get_id());
                    downloadTrack.setDownloadSource(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
                    downloadTrack.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE);
                    downloadTrack.update(db);
                } else {
                    // New rows are stored with both the local id and the SDI id of the track.
                    downloadTrack = new SDIDownloadTrack(track.get_id(), track.getSdiId(), SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
                    downloadTrack.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE);
                    downloadTrack.insert(db);
                }
                addedTracks++;
            }
            // Reached only when every track in the list was processed without an exception.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after the transaction ends, so receivers only hear about changes that were
        // committed.
        if (modifiedTrackIds.size() != 0) {
            Intent download = new Intent("download_tracks_download_source_modified");
            download.putExtra("broadcast_extra_track_ids", JSAArrayUtil.toPrimitiveLong(modifiedTrackIds));
            JSABroadcastSender.sendBroadcast(context, download);
        }
        return addedTracks;
    }

    /**
     * Queues the list and enables the downloader. It does not run the restore job or send the
     * queue-modified broadcasts that the executeXxx methods send, and a null list or database
     * throws.
     */
    @Deprecated
    public static void forceAddTracksToQueue(Context context, SQLiteDatabase db, List<SDITrack> tracks) {
        addTracksToQueue(context, db, tracks);
        SDIApplication.getDownloader().setEnabled(true);
    }


    /**
     * Shows the storage toast only when the disk-space check fails while the stream and download
     * folders are still writable.
     */
    private static void warnUserDownloadOnSpaceCritical(Context c) {
        SDIApplicationModel appModel = SDIApplication.getApplicationModel();
        if (!SDIDownloadUtil.isDiskSpaceAvailableForDownload(c) && appModel.isStreamAndDownloadStorageFoldersWritable()) {
            SDIApplication.showToast(R.string._toast_phone_storage_critical, Toast.LENGTH_LONG);
        }
    }
}
