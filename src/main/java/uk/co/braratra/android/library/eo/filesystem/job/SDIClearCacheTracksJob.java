package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.stream.SDIStreamService;

/**
 * Deletes preview, stream and incomplete download CacheTracks that are not currently running, so that nothing
 * currently being streamed is deleted. Optionally also empties the stream folder of any files that do not belong
 * to a running track or whose deletion failed.
 */
public class SDIClearCacheTracksJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * This is the bundle key shared by buildBundle and execute. An absent key reads as false, so
     * the folder is not emptied.
     */
    private static final String EMPTY_STREAM_FOLDER = "empty_stream_folder";

    /**
     * Build a bundle to pass to the Background Job
     *
     * @param emptyStreamFolder
     *         optional value which will delete other files in the SDI app-specific stream-folder
     * @return a Bundle to pass to the background job
     */
    public static Bundle buildBundle(boolean emptyStreamFolder) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EMPTY_STREAM_FOLDER, emptyStreamFolder);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle args, Handler responseHandler) throws Exception {

        // Get database and args
        SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
        // Bundles built without buildBundle default to false here.
        boolean emptyStreamFolder = args.getBoolean(EMPTY_STREAM_FOLDER);

        // Get current running tracks
        SDIStreamService streamService = SDIStreamService.getInstance();
        // With no stream service running, nothing is excluded and every matching cache track is
        // eligible for deletion.
        List<SDIDbeCacheTrack> currentRunningTracks = getRunningCacheTracks(streamService != null ? streamService.getRunningStreamables() : new ArrayList<>());

        // Delete cache tracks
        JSATypedDbBase<SDIDbeCacheTrack> tracksTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // The static overload holds the work so it can be called with an explicit database, table
        // and running list.
        return execute(context, database, tracksTable, currentRunningTracks, emptyStreamFolder);
    }

    public static boolean execute(final Context context, SQLiteDatabase database,
                                  JSATypedDbBase<SDIDbeCacheTrack> tracksTable, List<SDIDbeCacheTrack> currentRunningTracks,
                                  boolean emptyStreamFolder) {

        // Both arguments are required. An empty running list is allowed and means nothing is
        // protected.
        if (tracksTable == null || currentRunningTracks == null) {
            throw new IllegalArgumentException();
        }

        // Files that must be kept when emptying the stream folder
        Set<File> deletedFiles = new HashSet<>();

        // Create an optimised updater
        SDIUpdateTrackCacheStateJob.OptimisedUpdater optimisedUpdater = new SDIUpdateTrackCacheStateJob.OptimisedUpdater(context, database);
        // All row deletions commit together. Files already removed from disk are not restored if
        // the transaction fails, so a row can outlive its file but never the reverse within one
        // pass.
        database.beginTransaction();
        try {

            // Get cache tracks to delete
            List<SDIDbeCacheTrack> cacheTracksToDelete = getCacheTracksToDelete(context, database, tracksTable, currentRunningTracks);
            for (SDIDbeCacheTrack cacheTrack : cacheTracksToDelete) {

                // Delete file
                File trackFile = cacheTrack.getLocalFile(context);
                // A missing or absent file counts as deleted, so its row is still removed. Only a
                // failed delete leaves the row in place.
                boolean deletedSuccessfully = trackFile != null && trackFile.exists() ? trackFile.delete() : true;
                if (deletedSuccessfully) {
                    // The row goes before the cache state is recomputed, so the updater sees the
                    // track without this cache entry.
                    tracksTable.deleteItem(cacheTrack, database);
                    SDITrack track = cacheTrack.getDerivedTrack();
                    if (track != null){
                        optimisedUpdater.updateTrackCacheState(track);
                    }
                } else if (emptyStreamFolder && trackFile != null) {
                    // A file whose delete failed is kept out of the folder sweep below, so it
                    // stays alongside its surviving row. It is only recorded when that sweep will
                    // run.
                    deletedFiles.add(trackFile);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Update various caches
        optimisedUpdater.updateReleaseCacheStates();
        optimisedUpdater.updateArtistCacheStates();

        // Delete all other files in the stream folder
        if (emptyStreamFolder) {
            // Files of running tracks join the keep set, so anything being streamed survives the
            // sweep.
            deletedFiles.addAll(JSAArrayUtil.map(currentRunningTracks, new JSAArrayUtil.MapFunction<SDIDbeCacheTrack, File>() {

                @Override
                public File map(SDIDbeCacheTrack cacheTrack) {
                    return cacheTrack.getLocalFile(context);
                }
            }));
            File folder = SDIHelper.getStreamFolderNoException(context);
            // Every file in the stream folder not in the keep set is deleted, including files with
            // no cache track row at all.
            File[] containedFiles = folder.exists() ? folder.listFiles() : new File[0];
            for (File containedFile : containedFiles) {
                if (!deletedFiles.contains(containedFile)) {
                    containedFile.delete();
                }
            }
        }
        return true;
    }

    public static List<SDIDbeCacheTrack> getCacheTracksToDelete(Context context, SQLiteDatabase writableDatabase,
                                                                JSATypedDbBase<SDIDbeCacheTrack> tracksTable, List<SDIDbeCacheTrack> currentRunningTracks) {
        if (context == null || writableDatabase == null || tracksTable == null || currentRunningTracks == null) {
            throw new IllegalArgumentException();
        }


        // This selects every PREVIEW or STREAM track, plus DOWNLOAD tracks only while their cache
        // state is INCOMPLETE. Complete downloads are never selected.
        String whereClause = "sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.PREVIEW.toString() + "\" " +
                             "OR sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.STREAM.toString() + "\" " +
                             "OR (sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString() + "\" " +
                             "AND sdicachetrack_cache_state = \"" + SDIDbeCacheTrack.CacheState.INCOMPLETE + "\")";


        // Get all preview, stream and incomplete download cache tracks, excluding the currently running ones
        List<SDIDbeCacheTrack> cacheTracks = tracksTable.getSelectedItems(whereClause, new String[0], writableDatabase, true);
        // Running tracks are removed from the result so an active stream's entry and file are left
        // untouched.
        return JSAArrayUtil.filter(cacheTracks, new JSAFilterUtil.ExcludeFilterFunction(currentRunningTracks));
    }

    public static List<SDIDbeCacheTrack> getRunningCacheTracks(List<SDIStreamService.Streamable> currentRunningTracks) {

        return JSAArrayUtil.filter(currentRunningTracks, new JSAArrayUtil.MapFunction<SDIStreamService.Streamable, SDIDbeCacheTrack>() {
            @Override
            public SDIDbeCacheTrack map(SDIStreamService.Streamable streamable) {

                // Only grab streamables from the cache track queue
                if (!(streamable instanceof SDIStreamService.CacheTrackStreamable)) {
                    return null;
                }

                // Return cache track object
                SDIStreamService.CacheTrackStreamable cacheTrackStreamable = (SDIStreamService.CacheTrackStreamable) streamable;
                return cacheTrackStreamable.getCurrentCacheTrack();
            }
        });
    }

    @Override
    public Boolean handleException(Context context, Bundle args, Exception e, Handler responseHandler) {

        // Show a debug toast
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + this.getClass().getSimpleName(), Toast.LENGTH_LONG);

        // Log the error
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e, SDIClearCacheTracksJob.class);
        // The job reports no Boolean result when it fails.
        return null;
    }
}
