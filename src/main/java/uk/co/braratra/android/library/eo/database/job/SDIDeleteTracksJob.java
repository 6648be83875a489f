/*
 * Deletes music tracks chosen by track id, or reached through release or artist ids, then removes
 * their files from storage and from the media store. The static builders store an id array in a
 * bundle through the application's memory bundle manager under one of three keys. execute reads
 * the arrays back, takes the first one present, turns release or artist ids into track ids and
 * hands them to deleteTracks. Server tracks lose their stream and download cache rows and get
 * their cache state refreshed. Local tracks are removed with their artist links, and a release or
 * artist left with no links is removed as well. All row deletions share one transaction, and file
 * deletion, cache refresh, media store removal, the download queue stop and broadcasts run only
 * after it ends.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSAJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Runs as a job on a bundle from one of the static builders; execute returns true when the
 * deletion finishes and reports any failure by throwing, never by returning false.
 */
public class SDIDeleteTracksJob extends JSAJob<Bundle, Boolean> {

    // constants
    private static final String TRACK_IDS = "track_ids";
    /**
     * Bundle keys for the three id arrays; execute checks the track key first, then release, then
     * artist, so a bundle holding several arrays acts only on the first one found.
     */
    private static final String RELEASE_IDS = "release_ids";
    private static final String ARTIST_IDS = "artist_ids";

    // result class
    public static final class DeleteTracksResult {

        // members
        private final boolean mSuccess;
        /**
         * Size of the file set after null entries are filtered out, so it counts the files queued
         * for deletion, whether or not File.delete succeeded for each.
         */
        private final int mFileDeletionCount;

        private DeleteTracksResult(boolean success, int fileDeletionCount) {
            mSuccess = success;
            mFileDeletionCount = fileDeletionCount;
        }

        // accessors
        public boolean isSuccess() {
            return mSuccess;
        }
        public int getFileDeletionCount() { return mFileDeletionCount; }
    }

    // factory methods
    public static Bundle buildTrackBundle(long trackId) {
        // Wraps the single id in a one-element array so both overloads store the same kind of
        // value.
        return buildTrackBundle(new long[] { trackId });
    }
    /**
     * A null array is rejected at once; an empty one is accepted and later produces a successful
     * result with zero files and no broadcasts. The value goes through the memory bundle manager
     * rather than a plain extra, so it must be read back with that manager's getExtra.
     */
    public static Bundle buildTrackBundle(long[] trackIds) {

        if (trackIds == null) {
            throw new IllegalArgumentException();
        }

        Bundle dataBundle = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(dataBundle, TRACK_IDS, JSAArrayUtil.copyOf(trackIds, trackIds.length));

        return dataBundle;
    }
    public static Bundle buildReleaseBundle(long releaseId) {
        return buildReleaseBundle(new long[] { releaseId });
    }
    /**
     * Only the release ids are stored; they are turned into track ids when the job runs, so the
     * tracks deleted are those on the release at that moment.
     */
    public static Bundle buildReleaseBundle(long[] releaseIds) {

        if (releaseIds == null) {
            throw new IllegalArgumentException();
        }

        Bundle dataBundle = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(dataBundle, RELEASE_IDS, JSAArrayUtil.copyOf(releaseIds, releaseIds.length));

        return dataBundle;
    }
    public static Bundle buildArtistBundle(long artistId) {
        return buildArtistBundle(new long[] { artistId });
    }
    /**
     * Same shape as the release builder; artists are mapped to tracks through the track-artist
     * links only when the job runs.
     */
    public static Bundle buildArtistBundle(long[] artistIds) {

        if (artistIds == null) {
            throw new IllegalArgumentException();
        }

        Bundle dataBundle = new Bundle();
        SDIApplication.getMemoryBundleManager().putExtra(dataBundle, ARTIST_IDS, JSAArrayUtil.copyOf(artistIds, artistIds.length));

        return dataBundle;
    }

    public SDIDeleteTracksJob(Context context) {
        super(context);
    }

    @Override
    public Boolean execute(Bundle dataBundle, JSAStoppableProcess stoppableProcess) throws Exception {

        // The if chain below treats a null array as absent; a bundle made by one builder carries
        // only one of the three keys.
        long[] trackIds = (long[])SDIApplication.getMemoryBundleManager().getExtra(dataBundle, TRACK_IDS);
        long[] releaseIds = (long[])SDIApplication.getMemoryBundleManager().getExtra(dataBundle, RELEASE_IDS);
        long[] artistIds = (long[])SDIApplication.getMemoryBundleManager().getExtra(dataBundle, ARTIST_IDS);

        // The same writable database serves all three paths, and deleteTracks opens its
        // transaction on it.
        final SQLiteDatabase writableDatabase = SDIApplication.getDbHelper().getWritableDatabase();

        DeleteTracksResult result;
        if (trackIds != null) {
            result = executeTrackIds(getContext(), writableDatabase, trackIds);
        } else if (releaseIds != null) {
            result = executeReleaseIds(getContext(), writableDatabase, releaseIds);
        } else if (artistIds != null) {
            result = executeArtistIds(getContext(), writableDatabase, artistIds);
        } else {
            // Reached for a bundle that holds none of the three keys, e.g. one not made by these
            // builders.
            throw new IllegalArgumentException("no contents specified: " + dataBundle);
        }

        if (result == null) {
            throw new IllegalArgumentException();
        }
        // The result's file count is not passed on; the job's own result is only this flag.
        return true;
    }

    /**
     * Callable without the job or a bundle, with any open database; null arguments are rejected
     * before anything is read.
     */
    public static DeleteTracksResult executeTrackIds(Context context, SQLiteDatabase db, long[] trackIds) {

        if (context == null || db == null || trackIds == null) {
            throw new IllegalArgumentException();
        }

        return deleteTracks(context, db, trackIds);
    }
    /**
     * Only tracks attached directly to the releases are deleted. The release row of a local track
     * goes only when deleteLocalTrack finds no direct tracks left on it.
     */
    public static DeleteTracksResult executeReleaseIds(Context context, SQLiteDatabase db, long[] releaseIds) {

        if (context == null || db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }

        // get all user tracks for given ids
        final long[] trackIds = SDITrack.getDirectTrackIdsForReleases(db, releaseIds);
        return deleteTracks(context, db, trackIds);
    }
    /**
     * Tracks are found through the track-artist links; an artist row is removed only once no track
     * or release link to it remains.
     */
    public static DeleteTracksResult executeArtistIds(Context context, SQLiteDatabase db, long[] artistIds) {

        if (context == null || db == null || artistIds == null) {
            throw new IllegalArgumentException();
        }

        // get all user tracks for given ids
        final long[] trackIds = SDITrackArtist.getTrackIdsForArtists(db, artistIds);
        return deleteTracks(context, db, trackIds);
    }

    /**
     * Shared by all three entry points. Ids whose track cannot be loaded are skipped, and the
     * collected sets feed the work done after the transaction.
     */
    private static DeleteTracksResult deleteTracks(Context context, SQLiteDatabase db, long[] trackIds) {

        if (context == null || trackIds == null) {
            throw new IllegalArgumentException();
        }

        // An empty list returns success with a zero count, without opening a transaction or
        // sending any broadcast.
        if (trackIds.length == 0) {
            return new DeleteTracksResult(true, 0);
        }

        // loop through tracks, do deletion, store results
        final SDIUpdateTrackCacheStateJob.OptimisedUpdater optimisedUpdater = new SDIUpdateTrackCacheStateJob.OptimisedUpdater(context, db);
        // Insertion-ordered sets keep the broadcast id arrays in processing order and hold each id
        // or file only once.
        final Set<Long> localTrackIds = new LinkedHashSet<Long>();
        final Set<Long> localReleaseIds = new LinkedHashSet<Long>();
        final Set<Long> localArtistIds = new LinkedHashSet<Long>();
        final Set<File> deleteFiles = new LinkedHashSet<File>();
        // If anything throws inside the loop, setTransactionSuccessful is skipped and
        // endTransaction rolls back every row deletion; no file has been touched yet, since file
        // work comes after this block.
        db.beginTransaction();
        try {

            for (int i = 0; i < trackIds.length; ++i) {

                final SDITrack track = SDITrack.getById(db, trackIds[i]);
                if (track == null) {
                    continue;
                }

                // track type 0 is a server track
                if (track.getTrackType() == 0) {
                    // Cache rows for this track are deleted and their files collected; the updater
                    // is then told about the track so its cache state can be recomputed.
                    deleteFiles.addAll(deleteServerTrack(db, context, track));
                    optimisedUpdater.updateTrackCacheState(track);
                }  else {

                    final DeleteLocalTrackResult deleteLocalTrackResult = deleteLocalTrack(db, context, track);
                    // The file may be null when no local path could be built; nulls are removed
                    // before deletion.
                    deleteFiles.add(deleteLocalTrackResult.mDeletedFile);
                    localTrackIds.add(track.get_id());
                    // The release id is recorded only when the release row itself was deleted, not
                    // merely when the track belonged to it.
                    if (deleteLocalTrackResult.mIsReleaseDeleted) {
                        localReleaseIds.add(track.getReleaseId());
                    }
                    localArtistIds.addAll(deleteLocalTrackResult.mDeletedArtistIds);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // process files
        JSAArrayUtil.filterInPlace(deleteFiles, new JSAFilterUtil.NonNullFilterFunction<File>());
        for (File file : deleteFiles) {
            // Runs only after the transaction has committed, so a rollback never leaves rows whose
            // files are already gone.
            file.delete();
        }

        // process updater
        optimisedUpdater.updateReleaseCacheStates();
        optimisedUpdater.updateArtistCacheStates();

        // update media store
        if (deleteFiles.size() != 0) {
            // Every collected path is passed to the media store in one call, and the call is
            // skipped when there is none.
            JSASimpleMediaScanner.removeFromMediaStore(context, deleteFiles);
        }

        // stop any server tracks downloads in progress
        if (optimisedUpdater.getUpdatedTrackIds().size() != 0) {
            // The updater's track ids go to the download queue service as a primitive array, so
            // downloads of the deleted server tracks stop.
            SDIDatabaseJobLauncher.RemoveFromDownloadQueueIntentService.startTrackService(context, JSAArrayUtil.toPrimitiveLong(new ArrayList<Long>(optimisedUpdater.getUpdatedTrackIds())));
        }

        // send appropriate broadcasts
        if (localTrackIds.size() != 0) {
            final Intent localTracksDeletedIntent = new Intent("local_tracks_deleted");
            localTracksDeletedIntent.putExtra("broadcast_extra_track_ids", JSAArrayUtil.toPrimitiveLong(localTrackIds));
            JSABroadcastSender.sendBroadcast(context, localTracksDeletedIntent);
        }
        if (localReleaseIds.size() != 0) {
            final Intent localReleasesDeletedIntent = new Intent("local_releases_deleted");
            localReleasesDeletedIntent.putExtra("broadcast_extra_release_ids", JSAArrayUtil.toPrimitiveLong(localReleaseIds));
            JSABroadcastSender.sendBroadcast(context, localReleasesDeletedIntent);
        }
        if (localArtistIds.size() != 0) {
            final Intent localArtistsDeletedIntent = new Intent("local_artists_deleted");
            localArtistsDeletedIntent.putExtra("broadcast_extra_artist_ids", JSAArrayUtil.toPrimitiveLong(localArtistIds));
            JSABroadcastSender.sendBroadcast(context, localArtistsDeletedIntent);
        }

        return new DeleteTracksResult(true, deleteFiles.size());
    }

    /**
     * Order matters here. The track row goes first so the release's direct track count no longer
     * includes it. Artist ids are read before their links are deleted, or they could not be found.
     * Each artist is checked only after the links are gone, so this track no longer keeps it
     * alive.
     */
    private static DeleteLocalTrackResult deleteLocalTrack(SQLiteDatabase db, Context context, SDITrack track) {

        if (track == null) {
            throw new IllegalArgumentException();
        }

        // The release is loaded before any deletion; its id is needed below for the emptiness
        // check.
        final SDIRelease release = SDIRelease.getById(db, track.getReleaseId());

        // delete track, and all links to it
        final Set<Long> deletedArtistIds = new HashSet<Long>();
        SDITrack.delete(track.get_id(), db);
        final List<Long> artistsForTrackIds = SDITrackArtist.getArtistIdsForTrack(db, track.get_id());
        SDITrackArtist.deleteForTrack(track.get_id(), db);
        // Each artist that lost its last track or release link is deleted here and reported in the
        // result.
        for (long artistId : artistsForTrackIds) {
            if (deleteOnLocalArtistUnconnected(db, artistId)) {
                deletedArtistIds.add(artistId);
            }
        }

        // delete secondary items
        final DeleteLocalReleaseResult deleteLocalReleaseResult = deleteOnLocalReleaseUnconnected(db, release.get_id());
        // The artist set is null when the release was kept, hence the second test.
        if (deleteLocalReleaseResult.mIsReleaseDeleted && deleteLocalReleaseResult.mDeletedArtistIds != null) {
            deletedArtistIds.addAll(deleteLocalReleaseResult.mDeletedArtistIds);
        }

        // get file path
        final File file;
        // The path is built from the track's title, id and type; a null path leaves the file null,
        // which deleteTracks filters out later.
        final String path = SDITrackHelper.getLocalTrackFilePath(context, track.getTitle(), track.getSdiId(), track.getTrackType());
        if (path != null) {
            file = new File(path);
        } else {
            file = null;
        }

        return new DeleteLocalTrackResult(file, deleteLocalReleaseResult.mIsReleaseDeleted, deletedArtistIds);
    }

    // for the given release ID, checks if unconnected
    private static DeleteLocalReleaseResult deleteOnLocalReleaseUnconnected(SQLiteDatabase db, long releaseId) {

        // get count of direct tracks
        final int directTrackCount = SDITrack.getDirectTrackCountForReleases(db, releaseId);
        // Any remaining direct track keeps the release; only a count of zero leads to deletion.
        if (directTrackCount != 0) {
            return new DeleteLocalReleaseResult(false);
        }

        // release was unconnected, delete and update appropriate collections
        return deleteLocalRelease(db, releaseId);
    }
    /**
     * Deletes the release row and its artist links, then any artist left unconnected. It returns
     * true with the set of deleted artist ids.
     */
    private static DeleteLocalReleaseResult deleteLocalRelease(SQLiteDatabase db, long releaseId) {

        // delete release and all link to it
        SDIRelease.delete(releaseId, db);
        // Artist ids are read before the release links are removed, since they are taken from
        // those links.
        final List<Long> artistsForReleaseIds = SDIReleaseArtist.getArtistIdsForRelease(releaseId);
        SDIReleaseArtist.deleteForRelease(releaseId, db);

        // delete any related artists
        final Set<Long> deletedArtistIds = new HashSet<Long>();
        // Example: an artist linked to both the track and its release survives the track-level
        // check, because the release link still exists. Once the release and its links are gone,
        // this second check deletes the artist.
        for (long artistId : artistsForReleaseIds) {
            if (deleteOnLocalArtistUnconnected(db, artistId)) {
                deletedArtistIds.add(artistId);
            }
        }

        return new DeleteLocalReleaseResult(true, deletedArtistIds);
    }

    // for given artist ID, checks if unconnected
    private static boolean deleteOnLocalArtistUnconnected(SQLiteDatabase db, long artistId) {

        // get any tracks or releases for artist ID
        final int trackCount = SDITrackArtist.getTrackCountForArtist(db, artistId);
        // The track link count is checked first; release links are looked up only when it is zero.
        if (trackCount != 0) {
            return false;
        }
        final List<Long> releaseIds = SDIReleaseArtist.getReleaseIdsForArtist(artistId);
        if (releaseIds.size() != 0) {
            return false;
        }

        // artist did not have any other connections, delete
        deleteLocalArtist(db, artistId);
        return true;
    }
    // delete the artist with the given ID
    private static void deleteLocalArtist(SQLiteDatabase db, long artistId) {
        SDIArtist.delete(artistId, db);
    }

    /**
     * Cache rows are found by the track id written as a string in the external id column. Only
     * rows with a stream or download source are deleted; rows with any other source stay. The
     * returned set holds the local files of the deleted rows.
     */
    private static Set<File> deleteServerTrack(SQLiteDatabase db, Context context, SDITrack track) {

        if (track == null) {
            throw new IllegalArgumentException();
        }

        final Set<File> files = new LinkedHashSet<File>();

        // query for all cache track items
        final JSATypedDbBase<SDIDbeCacheTrack> dbeCacheTrack = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        final List<SDIDbeCacheTrack> cacheTracks = dbeCacheTrack.getSelectedItems("sdicachetrack_external_id", Long.toString(track.get_id()), db, true);
        for (SDIDbeCacheTrack cacheTrack : cacheTracks) {

            // for every track source where there is a relevant file, add to set
            final SDIDbeCacheTrack.TrackSource source = cacheTrack.getTrackSource();
            // Rows with other sources are kept and contribute no file.
            if (!source.equals(SDIDbeCacheTrack.TrackSource.STREAM) && !source.equals(SDIDbeCacheTrack.TrackSource.DOWNLOAD)) {
                continue;
            }

            // delete item, get local file, add file
            dbeCacheTrack.deleteItem(cacheTrack, db);
            // The file comes from the row object loaded earlier, so deleting the row first does
            // not lose its path.
            final File file = cacheTrack.getLocalFile(context);

            // no local file, nothing further to process
            if (file == null) {
                continue;
            }

            files.add(file);
        }

        return files;
    }

    // private classes
    private static final class DeleteLocalReleaseResult {

        // members
        private final boolean mIsReleaseDeleted;
        /**
         * Null when the release was kept, so readers must check mIsReleaseDeleted or null first.
         */
        private final Set<Long> mDeletedArtistIds;

        // constructors
        private DeleteLocalReleaseResult(boolean isReleaseDeleted) {
            mIsReleaseDeleted = isReleaseDeleted;
            mDeletedArtistIds = null;
        }
        private DeleteLocalReleaseResult(boolean isReleaseDeleted, Set<Long> deletedArtistIds) {
            mIsReleaseDeleted = isReleaseDeleted;
            mDeletedArtistIds = deletedArtistIds;
        }
    }
    private static final class DeleteLocalTrackResult {

        // members
        private final File mDeletedFile;
        private final boolean mIsReleaseDeleted;
        private final Set<Long> mDeletedArtistIds;

        private DeleteLocalTrackResult(File deletedFile, boolean isReleaseDeleted, Set<Long> deletedArtistIds) {
            mDeletedFile = deletedFile;
            mIsReleaseDeleted = isReleaseDeleted;
            mDeletedArtistIds = deletedArtistIds;
        }
    }
}
