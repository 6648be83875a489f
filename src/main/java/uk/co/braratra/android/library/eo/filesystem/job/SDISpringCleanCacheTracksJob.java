/*
 * Frees space in the track cache by choosing cache-track rows, deleting their files and rows, and
 * then refreshing the cached state of the affected tracks, releases and artists. The background
 * entry point collects the cache tracks that are being streamed now and measures the stream
 * folder's storage volume. It passes those figures to a static execute that does the deletions
 * inside one database transaction. Every run selects duplicates that a complete download
 * supersedes, and complete tracks whose files are gone. Only when used space exceeds a cap derived
 * from capacity and free space does it also pick preview, incomplete and complete stream tracks,
 * least recently accessed first, until the excess is covered.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SDISpringCleanCacheTracksJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	//region Constants
	private static final boolean DEBUG = false;

	/**
	 * Passed as queryLimit to the selections that accept a row cap, so that one run loads a
	 * bounded number of rows per selection.
	 */
	private static final int QUERY_LIMIT = 10;
	//endregion

	//region Background Job - Overrides
	@Override
	public Boolean execute(final Context context, Bundle payload, Handler handler) throws Exception {
		// The writable database is required because the static execute deletes rows and wraps the
		// work in a transaction.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		JSATypedDbBase<SDIDbeCacheTrack> table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);

        SDIStreamService streamService = SDIStreamService.getInstance();
        // When no stream service instance exists, an empty list is used, so nothing counts as
        // running and no track is shielded from selection.
        final List<SDIStreamService.Streamable> streamables = (streamService == null? new ArrayList<SDIStreamService.Streamable>() : streamService.getRunningStreamables());
		// Each running streamable is mapped to its current cache track; streamables of other kinds
		// map to null. The resulting list is what the selection methods exclude, so that a file
		// being played is not removed underneath the player.
		final List<SDIDbeCacheTrack> runningCacheTracks = JSAArrayUtil.filter(streamables, new JSAArrayUtil.MapFunction<SDIStreamService.Streamable, SDIDbeCacheTrack>() {
			@Override
			public SDIDbeCacheTrack map(SDIStreamService.Streamable streamable) {
				if(!(streamable instanceof SDIStreamService.CacheTrackStreamable)) {
					return null;
				}
				return ((SDIStreamService.CacheTrackStreamable) streamable).getCurrentCacheTrack();
			}
		});

		// The three figures describe the volume that holds the stream folder: its total bytes, its
		// free bytes and the bytes the folder itself occupies. They drive the space cap computed
		// in getCacheTracksToDelete.
		File streamFolder = SDIHelper.getStreamFolder(context);
		long diskPartitionCapacity = JSAFileUtil.getByteCountOnFolderStorageVolume(streamFolder);
		long diskPartitionFreeSpace = JSAFileUtil.getFreeByteCountOnFolderStorageVolume(streamFolder);
		long diskSpaceUsed = JSAFileUtil.getDirectorySize(streamFolder);

		// The static overload receives every input as an argument, so the selection and deletion
		// logic can be run with any database, portal and disk figures.
		return execute(context, db, table, SDIApplication.getApplicationModel(), runningCacheTracks, diskPartitionCapacity, diskPartitionFreeSpace, diskSpaceUsed);
	}

	@Override
	public Boolean handleException(Context context, Bundle payload, Exception exception, Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "problem in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("problem in " + getClass().getSimpleName(), exception, SDISpringCleanCacheTracksJob.class);
		return null;
	}
	//endregion

	//region Execution
	public static boolean execute(final Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, List<SDIDbeCacheTrack> runningCacheTracks, long diskPartitionCapacity, long diskPartitionFreeSpace, long diskSpaceUsed) {
		// The updater is created before the transaction and used both inside it, per track, and
		// after it, for releases and artists.
		SDIUpdateTrackCacheStateJob.OptimisedUpdater updater = new SDIUpdateTrackCacheStateJob.OptimisedUpdater(context, db);

		List<SDIDbeCacheTrack> cacheTracksToDelete;
		db.beginTransaction();
		try {
			// Selection runs inside the same transaction as the deletions, so the rows it reads
			// are the rows that are then deleted.
			cacheTracksToDelete = getCacheTracksToDelete(context, db, table, portal, runningCacheTracks, diskPartitionCapacity, diskPartitionFreeSpace, diskSpaceUsed, QUERY_LIMIT);
			for(SDIDbeCacheTrack item : cacheTracksToDelete) {
				File localFile = item.getLocalFile(context);
				// Counts as success when there is no local file, when the file does not exist, or
				// when the delete works. Only a file that exists and refuses deletion keeps its
				// row, so the database still records a file that is still on disk.
				boolean succeeded = !(localFile != null && localFile.exists() && !localFile.delete());
				if(!succeeded) {
					continue;
				}
				// The file is removed from the media store before its row is deleted, and only
				// after the file itself is gone.
				JSASimpleMediaScanner.removeFromMediaStore(context, localFile);
				table.deleteItem(item, db);

				// Cache state is recomputed only for tracks derived from the deleted row; a row
				// with no derived track skips this step.
				SDITrack track = item.getDerivedTrack();
				if(track != null) {
					updater.updateTrackCacheState(track);
				}
			}
			db.setTransactionSuccessful();

		} finally{
            db.endTransaction();
		}
        // These run once after the transaction has ended, following all the per-track updates made
        // inside the loop.
        updater.updateReleaseCacheStates();
        updater.updateArtistCacheStates();

		return true;
	}
	//endregion

	//region Candidate Selection
	public static List<SDIDbeCacheTrack> getCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, List<SDIDbeCacheTrack> runningCacheTracks, long diskPartitionCapacity, long diskPartitionFreeSpace, long diskSpaceUsed, int queryLimit) {
		// Example with percentages of 50 and 75: capacity 1000, free 200 and used 300 give
		// min(500, 375) = 375. The cap can be lower than the current usage even on a large volume
		// when little space is free.
		long diskSpaceTargetCap = (long) Math.min(diskPartitionCapacity * SDIConstants.STREAM_TRACK_MAX_TOTAL_SPACE_PERCENT / 100.0F, (diskPartitionFreeSpace + diskSpaceUsed) * SDIConstants.STREAM_TRACK_MAX_FREE_SPACE_PERCENT / 100.0F); // 50% of partition or 75% of free plus used space

        // Deal with duplicates
        LinkedHashSet<SDIDbeCacheTrack> candidateDeletions = new LinkedHashSet<SDIDbeCacheTrack>();

        List<SDIDbeCacheTrack> duplicateStreamCacheTracksToDelete = SDISpringCleanCacheTracksJob.getDuplicateStreamCacheTracksToDelete(context, db, table, runningCacheTracks);
        candidateDeletions.addAll(duplicateStreamCacheTracksToDelete);

        List<SDIDbeCacheTrack> duplicateDownloadCacheTracksToDelete = getDuplicateDownloadCacheTracksToDelete(context, db, table, runningCacheTracks);
        candidateDeletions.addAll(duplicateDownloadCacheTracksToDelete);

        // Only the duplicates are measured here. Missing tracks would contribute nothing, because
        // File.length returns 0 for a file that does not exist.
        long duplicateCacheTracksByteCount = getCacheTrackFileLengthTotalBytes(context, candidateDeletions);

		// Tracks whose files are missing; the queryLimit caps each query
		List<SDIDbeCacheTrack> missingPreviewCacheTracksToDelete = SDISpringCleanCacheTracksJob.getMissingPreviewCacheTracksToDelete(context, db, table, portal, queryLimit);
		candidateDeletions.addAll(missingPreviewCacheTracksToDelete);

		List<SDIDbeCacheTrack> missingStreamCacheTracksToDelete = SDISpringCleanCacheTracksJob.getMissingStreamCacheTracksToDelete(context, db, table, portal, queryLimit);
		candidateDeletions.addAll(missingStreamCacheTracksToDelete);

		List<SDIDbeCacheTrack> missingDownloadCacheTracksToDelete = getMissingDownloadCacheTracksToDelete(context, db, table, portal, queryLimit);
		candidateDeletions.addAll(missingDownloadCacheTracksToDelete);

        List<SDIDbeCacheTrack> missingCatalogCacheTracksToDelete = getMissingCatalogCacheTracksToDelete(context, db, table, portal, queryLimit);
        candidateDeletions.addAll(missingCatalogCacheTracksToDelete);

		// OK, still too much? Deal with our actual candidates for deletion!
		if(diskSpaceUsed <= diskSpaceTargetCap) {
			return new ArrayList<SDIDbeCacheTrack>(candidateDeletions);
		}

		// Removing the duplicates alone brings usage under the cap. Example: used 450, cap 375 and
		// duplicates 100 give 350 ≤ 375.
		if (diskSpaceUsed - duplicateCacheTracksByteCount <= diskSpaceTargetCap) {
            return new ArrayList<SDIDbeCacheTrack>(candidateDeletions);
        }

		// Bytes still to free after the duplicates. Example: used 600, cap 375 and duplicates 100
		// give 600 − 375 − 100 = 125.
		long target = diskSpaceUsed - diskSpaceTargetCap - duplicateCacheTracksByteCount;

		// Passing false leaves duplicates out of this pass, because they are already in the set
		// and their bytes are already counted.
		List<SDIDbeCacheTrack> cacheTrackCandidates = SDISpringCleanCacheTracksJob.getCacheTrackCandidatesToDelete(context, db, table, runningCacheTracks, queryLimit, false);
		for(SDIDbeCacheTrack item : cacheTrackCandidates) {
			// The check comes before subtracting, so the loop may overshoot. With a target of 125
			// and files of 80, 60 and 40 bytes, the first two are taken (125 → 45 → −15) and the
			// third is not.
			if(target <= 0) { break; }
			File file = item.getLocalFile();
			// A row without a local file frees nothing but is still added, so it is deleted along
			// with the others.
			long fileLength = (file == null? 0 : file.length());

			target -= fileLength;
			candidateDeletions.add(item);
		}

		return new ArrayList<SDIDbeCacheTrack>(candidateDeletions);
	}

    /**
     * The public variant always includes both duplicate selections ahead of the preview,
     * incomplete and complete candidates.
     */
    public static List<SDIDbeCacheTrack> getCacheTrackCandidatesToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks, int queryLimit) {
        return getCacheTrackCandidatesToDelete(context, db, table, runningCacheTracks, queryLimit, true);
    }
	//endregion

    //region Cache Track Candidate Selection
    private static List<SDIDbeCacheTrack> getCacheTrackCandidatesToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks, int queryLimit, boolean deleteDuplicateTracks) {
        LinkedHashSet<SDIDbeCacheTrack> candidateDeletions = new LinkedHashSet<SDIDbeCacheTrack>();

        if(deleteDuplicateTracks) {
            List<SDIDbeCacheTrack> duplicateStreamCacheTracksToDelete = SDISpringCleanCacheTracksJob.getDuplicateStreamCacheTracksToDelete(context, db, table, runningCacheTracks);
            candidateDeletions.addAll(duplicateStreamCacheTracksToDelete);
        }

        if(deleteDuplicateTracks) {
            List<SDIDbeCacheTrack> duplicateDownloadCacheTracksToDelete = getDuplicateDownloadCacheTracksToDelete(context, db, table, runningCacheTracks);
            candidateDeletions.addAll(duplicateDownloadCacheTracksToDelete);
        }

        List<SDIDbeCacheTrack> previewCacheTracksToDelete = getPreviewCacheTracksToDelete(context, db, table, runningCacheTracks, queryLimit);
        candidateDeletions.addAll(previewCacheTracksToDelete);

        List<SDIDbeCacheTrack> incompleteCacheTracksToDelete = getIncompleteCacheTracksToDelete(context, db, table, runningCacheTracks, queryLimit);
        candidateDeletions.addAll(incompleteCacheTracksToDelete);

        List<SDIDbeCacheTrack> completeCacheTracksToDelete = getCompleteCacheTracksToDelete(context, db, table, runningCacheTracks, queryLimit);
        candidateDeletions.addAll(completeCacheTracksToDelete);

        return new ArrayList<SDIDbeCacheTrack>(candidateDeletions);
    }

    //region Specialised Cache Duplicate Track Filter Methods
    private static List<SDIDbeCacheTrack> getDuplicateStreamCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks) {
        // The enum names are embedded as double-quoted literals, which SQLite accepts as strings
        // when no column has that name.
        String sourceClause = "primarycachetrack.sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.STREAM.toString() + "\" ";
        String secondarySourceClause = "AND upgradecachetrack.sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString() + "\" ";
        String secondaryCompleteClause = "AND upgradecachetrack.sdicachetrack_cache_state = \"" + SDIDbeCacheTrack.CacheState.COMPLETE.toString() + "\" ";

        // Selects STREAM rows for which at least one COMPLETE DOWNLOAD row shares the same
        // external id. Each column is aliased back to its plain name so that loadItemsFromCursor
        // can read the joined cursor like a plain table query.
        String query = "SELECT primarycachetrack.sdicachetrack_id AS sdicachetrack_id, primarycachetrack.sdicachetrack_external_id AS sdicachetrack_external_id, primarycachetrack.sdicachetrack_format_id AS sdicachetrack_format_id, primarycachetrack.sdicachetrack_track_source AS sdicachetrack_track_source, primarycachetrack.sdicachetrack_cache_state AS sdicachetrack_cache_state, primarycachetrack.sdicachetrack_content_length_bytes AS sdicachetrack_content_length_bytes, primarycachetrack.sdicachetrack_local_filename AS sdicachetrack_local_filename, primarycachetrack.sdicachetrack_last_access_timestamp AS sdicachetrack_last_access_timestamp, primarycachetrack.sdicachetrack_last_access_timestamp_unix AS sdicachetrack_last_access_timestamp_unix, primarycachetrack.sdicachetrack_storage_folder_id AS sdicachetrack_storage_folder_id FROM sdicachetrack AS primarycachetrack WHERE "
                + sourceClause
                + "AND ( SELECT COUNT(*) FROM sdicachetrack AS upgradecachetrack WHERE upgradecachetrack.sdicachetrack_external_id = primarycachetrack.sdicachetrack_external_id "
                + secondarySourceClause + secondaryCompleteClause + ") != 0";

        Cursor cursor = db.rawQuery(query, new String[] {});
        List<SDIDbeCacheTrack> tracks = table.loadItemsFromCursor(cursor, db, true, true);

        // Tracks that are currently streaming are dropped, and the rest are ordered oldest access
        // first.
        List<SDIDbeCacheTrack> duplicates = JSAArrayUtil.filter(tracks, new JSAFilterUtil.ExcludeFilterFunction(runningCacheTracks));
        Collections.sort(duplicates, new LastTimestampComparator());
        return duplicates;
    }

    private static List<SDIDbeCacheTrack> getDuplicateDownloadCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks) {
        SDIFormat[] lowQualityFileFormats = SDIDownloadTrackJob.getLowQualityFileFormats(db);
        // One placeholder is built per format. Example: 2 low and 3 high formats give "?, ?" and
        // "?, ?, ?".
        String lowQualityFileFormatQuestionMarks = JSAStringUtil.repeat("?", ", ", lowQualityFileFormats.length);
        List<String> lowQualityFileFormatIds = JSAArrayUtil.map(lowQualityFileFormats, new JSAArrayUtil.MapFunction<SDIFormat, String>() {
            @Override
            public String map(SDIFormat format) {
                return Long.toString(format.getDbId());
            }
        });

        SDIFormat[] highQualityFileFormats = SDIDownloadTrackJob.getHighQualityFileFormats(db);
        String highQualityFileFormatQuestionMarks = JSAStringUtil.repeat("?", ", ", highQualityFileFormats.length);
        List<String> highQualityFileFormatIds = JSAArrayUtil.map(highQualityFileFormats, new JSAArrayUtil.MapFunction<SDIFormat, String>() {
            @Override
            public String map(SDIFormat format) {
                return Long.toString(format.getDbId());
            }
        });

        String sourceClause = "primarycachetrack.sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString() + "\" ";
        // Matches DOWNLOAD rows in a low-quality format that also have a COMPLETE high-quality
        // DOWNLOAD with the same external id, making the low-quality copy redundant.
        String formatClause = "primarycachetrack.sdicachetrack_format_id IN ( " + lowQualityFileFormatQuestionMarks + ") ";

        String secondarySourceClause = "AND upgradecachetrack.sdicachetrack_track_source = \"" + SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString() + "\" ";
        String secondaryCompleteClause = "AND upgradecachetrack.sdicachetrack_cache_state = \"" + SDIDbeCacheTrack.CacheState.COMPLETE.toString() + "\" ";
        String secondaryFormatClause = "AND upgradecachetrack.sdicachetrack_format_id IN ( " + highQualityFileFormatQuestionMarks + ") ";
        String query = "SELECT primarycachetrack.sdicachetrack_id AS sdicachetrack_id, primarycachetrack.sdicachetrack_external_id AS sdicachetrack_external_id, primarycachetrack.sdicachetrack_format_id AS sdicachetrack_format_id, primarycachetrack.sdicachetrack_track_source AS sdicachetrack_track_source, primarycachetrack.sdicachetrack_cache_state AS sdicachetrack_cache_state, primarycachetrack.sdicachetrack_content_length_bytes AS sdicachetrack_content_length_bytes, primarycachetrack.sdicachetrack_local_filename AS sdicachetrack_local_filename, primarycachetrack.sdicachetrack_last_access_timestamp AS sdicachetrack_last_access_timestamp, primarycachetrack.sdicachetrack_last_access_timestamp_unix AS sdicachetrack_last_access_timestamp_unix, primarycachetrack.sdicachetrack_storage_folder_id AS sdicachetrack_storage_folder_id FROM sdicachetrack AS primarycachetrack WHERE "
                + sourceClause + "AND " + formatClause
                + "AND ( SELECT COUNT(*) FROM sdicachetrack AS upgradecachetrack WHERE upgradecachetrack.sdicachetrack_external_id = primarycachetrack.sdicachetrack_external_id "
                + secondarySourceClause + secondaryCompleteClause + secondaryFormatClause + ") != 0";

        // Low ids come first because the outer format placeholders appear in the query before the
        // subquery's. With the example above, the argument order is [l1, l2, h1, h2, h3].
        List<String> allFileFormatIds = new ArrayList<String>();
        allFileFormatIds.addAll(lowQualityFileFormatIds);
        allFileFormatIds.addAll(highQualityFileFormatIds);

        Cursor cursor = db.rawQuery(query, JSAArrayUtil.toArray(allFileFormatIds, String.class));
        List<SDIDbeCacheTrack> tracks = table.loadItemsFromCursor(cursor, db, true, true);

        List<SDIDbeCacheTrack> duplicates = JSAArrayUtil.filter(tracks, new JSAFilterUtil.ExcludeFilterFunction(runningCacheTracks));
        Collections.sort(duplicates, new LastTimestampComparator());
        return duplicates;
    }
    //endregion

    //region Specialised Cache Missing Track Filter Methods
    public static List<SDIDbeCacheTrack> getMissingPreviewCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, int queryLimit) {
        List<SDIDbeCacheTrack> missingTracks = new ArrayList<SDIDbeCacheTrack>();
        // If the folder is not readable, every file would look missing, so nothing is reported.
        if(!portal.isPreviewStorageFolderReadable()) {
            return missingTracks;
        }
        List<SDIDbeCacheTrack> tracks = table.getSelectedItems("sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ?", new String[]{SDIDbeCacheTrack.TrackSource.PREVIEW.toString(), SDIDbeCacheTrack.CacheState.COMPLETE.toString()}, db, false, true, null, queryLimit);
        for(SDIDbeCacheTrack track : tracks) {
            // Readability is checked again for each track. If the folder becomes unreadable
            // midway, only the tracks found before that point are returned, and none are wrongly
            // marked as missing.
            if(!portal.isPreviewStorageFolderReadable()) {
                return missingTracks;
            }
            if(!track.getLocalFile(context).exists()) {
                missingTracks.add(track);
            }
        }
        return missingTracks;
    }

    public static List<SDIDbeCacheTrack> getMissingStreamCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, int queryLimit) {
        List<SDIDbeCacheTrack> missingTracks = new ArrayList<SDIDbeCacheTrack>();
        if(!portal.isStreamStorageFolderReadable()) {
            return missingTracks;
        }
        // An IncompatibleClassChangeError raised here is logged to Crashlytics, and the tracks
        // collected before it are returned.
        try {
            List<SDIDbeCacheTrack> tracks = table.getSelectedItems("sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ?", new String[]{SDIDbeCacheTrack.TrackSource.STREAM.toString(), SDIDbeCacheTrack.CacheState.COMPLETE.toString()}, db, false, true, null, queryLimit);
            for(SDIDbeCacheTrack track : tracks) {
                if(!portal.isStreamStorageFolderReadable()) {
                    return missingTracks;
                }
                if(!track.getLocalFile(context).exists()) {
                    missingTracks.add(track);
                }
            }
        } catch (IncompatibleClassChangeError error) {
            Crashlytics.logException(error);
        }

        return missingTracks;
    }

    /**
     * Same scan as for previews, but over COMPLETE DOWNLOAD rows and the download folder's
     * readability, using getLocalFile without a context.
     */
    public static List<SDIDbeCacheTrack> getMissingDownloadCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, int queryLimit) {
        List<SDIDbeCacheTrack> missingTracks = new ArrayList<SDIDbeCacheTrack>();
        if(!portal.isDownloadStorageFolderReadable()) {
            return missingTracks;
        }
        List<SDIDbeCacheTrack> tracks = table.getSelectedItems("sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ?", new String[]{SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString(), SDIDbeCacheTrack.CacheState.COMPLETE.toString()}, db, false, true, null, queryLimit);
        for(SDIDbeCacheTrack track : tracks) {
            if(!portal.isDownloadStorageFolderReadable()) {
                return missingTracks;
            }
            if(!track.getLocalFile().exists()) {
                missingTracks.add(track);
            }
        }
        return missingTracks;
    }

    /**
     * Same scan over COMPLETE CATALOG rows, gated on the catalog folder being readable.
     */
    public static List<SDIDbeCacheTrack> getMissingCatalogCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, SDIStorageFolderStatePortal<?, ?> portal, int queryLimit) {
        List<SDIDbeCacheTrack> missingTracks = new ArrayList<SDIDbeCacheTrack>();
        if(!portal.isCatalogStorageFolderReadable()) {
            return missingTracks;
        }
        List<SDIDbeCacheTrack> tracks = table.getSelectedItems("sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ?", new String[]{SDIDbeCacheTrack.TrackSource.CATALOG.toString(), SDIDbeCacheTrack.CacheState.COMPLETE.toString()}, db, false, true, null, queryLimit);
        for(SDIDbeCacheTrack track : tracks) {
            if(!portal.isCatalogStorageFolderReadable()) {
                return missingTracks;
            }
            if(!track.getLocalFile(context).exists()) {
                missingTracks.add(track);
            }
        }
        return missingTracks;
    }
    //endregion

    //region Cache Candidate Filter Methods
    private static List<SDIDbeCacheTrack> getPreviewCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks, int queryLimit) {
        // Previews of any cache state are loaded up to queryLimit. Running ones are excluded, and
        // only previews last accessed before now minus the preview delay are kept.
        List<SDIDbeCacheTrack> previews = JSAArrayUtil.filter(table.getSelectedItems("sdicachetrack_track_source = ? ", new String[]{SDIDbeCacheTrack.TrackSource.PREVIEW.toString()}, db, false, true, null, queryLimit), new JSAFilterUtil.ExcludeFilterFunction(runningCacheTracks));
        List<SDIDbeCacheTrack> accessedForLast30Mins = JSAArrayUtil.filter(previews, new NotAccessedSinceFilter(getAddedTime(new Date(), -SDIConstants.PREVIEW_TRACK_REMOVAL_MIN_DELAY_MILLIS)));
        Collections.sort(accessedForLast30Mins, new LastTimestampComparator());
        return accessedForLast30Mins;
    }

    private static List<SDIDbeCacheTrack> getIncompleteCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks, int queryLimit) {
        // Selects INCOMPLETE rows from either the STREAM or the DOWNLOAD source; the three
        // arguments fill the placeholders in order.
        String secondaryQuery = "sdicachetrack_track_source IN (?, ?) AND sdicachetrack_cache_state = ?";
        String[] arguments = new String[] {SDIDbeCacheTrack.TrackSource.STREAM.toString(), SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString(), SDIDbeCacheTrack.CacheState.INCOMPLETE.toString()};

        List<SDIDbeCacheTrack> rejected = table.getSelectedItems(secondaryQuery, arguments, db, true);
        List<SDIDbeCacheTrack> notRejected = JSAArrayUtil.filter(rejected, new JSAFilterUtil.ExcludeFilterFunction(runningCacheTracks));
        // An incomplete track qualifies only when its last access is older than the
        // incomplete-removal delay.
        List<SDIDbeCacheTrack> accessedForLast30Mins = JSAArrayUtil.filter(notRejected, new NotAccessedSinceFilter(getAddedTime(new Date(), -SDIConstants.STREAM_TRACK_REMOVAL_INCOMPLETE_MIN_DELAY_MILLIS)));
        Collections.sort(accessedForLast30Mins, new LastTimestampComparator());
        return accessedForLast30Mins;
    }

    private static List<SDIDbeCacheTrack> getCompleteCacheTracksToDelete(Context context, SQLiteDatabase db, JSATypedDbBase<SDIDbeCacheTrack> table, List<SDIDbeCacheTrack> runningCacheTracks, int queryLimit) {
        // Only STREAM rows are considered here, so complete downloads are never chosen for space
        // reasons by this method.
        String secondaryQuery = "sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ?";
        String[] arguments = new String[] {SDIDbeCacheTrack.TrackSource.STREAM.toString(), SDIDbeCacheTrack.CacheState.COMPLETE.toString()};
        List<SDIDbeCacheTrack> rejected = table.getSelectedItems(secondaryQuery, arguments, db, true);
        List<SDIDbeCacheTrack> notRejected = JSAArrayUtil.filter(rejected, new JSAFilterUtil.ExcludeFilterFunction(runningCacheTracks));
        // Complete streams need to have gone unaccessed for their own delay, which is separate
        // from the incomplete and preview delays.
        List<SDIDbeCacheTrack> accessedForLast2Days = JSAArrayUtil.filter(notRejected, new NotAccessedSinceFilter(getAddedTime(new Date(), -SDIConstants.STREAM_TRACK_REMOVAL_COMPLETE_MIN_DELAY_MILLIS)));
        Collections.sort(accessedForLast2Days, new LastTimestampComparator());
        return accessedForLast2Days;
    }

    /**
     * Shifts the date by the given milliseconds, truncated to whole seconds. Example: −1,800,000
     * ms becomes −1800 s, and −1,500 ms becomes −1 s.
     */
    private static Date getAddedTime(Date date, long milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, (int) (milliSeconds / 1000));
        return calendar.getTime();
    }
    //endregion

    //region Helper Methods
    private static long getCacheTrackFileLengthTotalBytes(Context context, Collection<SDIDbeCacheTrack> tracks) {
        long bytes = 0;
        for (SDIDbeCacheTrack track : tracks) {
            bytes += track.getLocalFile(context).length();
        }
        return bytes;
    }
    //endregion

	//region Filters and Comparators
	private static class LastTimestampComparator implements Comparator<SDIDbeCacheTrack> {
		@Override
		public int compare(SDIDbeCacheTrack trackA, SDIDbeCacheTrack trackB) {
			return trackA.getLastAccessTimestamp().compareTo(trackB.getLastAccessTimestamp());
		}
	}

	/**
	 * Keeps a track only when its last access is strictly earlier than the cutoff; a track
	 * accessed exactly at the cutoff is left out.
	 */
	private static class NotAccessedSinceFilter implements JSAArrayUtil.FilterFunction<SDIDbeCacheTrack> {
		private final Date mTime;

		private NotAccessedSinceFilter(Date time) {
			mTime = time;
		}

		@Override
		public boolean filter(SDIDbeCacheTrack track) {
			return track.getLastAccessTimestamp().before(mTime);
		}
	}
	//endregion
}
