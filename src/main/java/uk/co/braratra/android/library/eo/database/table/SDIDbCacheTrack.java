/*
 * Keeps the cache-track table on top of the typed table base and adds schema creation and upgrade
 * steps that link each cached track row to a storage folder. Creation and the version-31 upgrade
 * both run the storage-folder job, insert folder rows for the download, stream and preview
 * directories, and give every row a folder id based on its track source and cache state. The
 * version-31 upgrade also drops the old indices and removes rows that share a folder and filename.
 * It then carries over the custom download directory preference. The version-36 upgrade walks
 * every row and repairs or deletes format ids that are not linked to the track's formats.
 * Annotated static helpers compute derived track, release, format and time values for an entity.
 */
package uk.co.braratra.android.library.eo.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.dagger.SDICoreModule;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;

public class SDIDbCacheTrack extends JSATypedDbBase<SDIDbeCacheTrack> {
	
	private static final String TAG = "SDIDbCacheTrack";
	
	private final static boolean DEBUG = false;

    public static final String TABLE_NAME = "sdicachetrack";
	
	/**
	 * Inserts and looks up storage-folder rows inside whichever database handle the schema steps
	 * pass in, so it works during creation and upgrades.
	 */
	private final SDIDatabaseStorageFolderPortal mStorageFolderPortal;
    /**
     * Passed to the storage-folder job and to the download, stream and preview
     * destination-directory lookups.
     */
    private final Context mContext;

    public SDIDbCacheTrack(final Context context, final SDIDbHelper dbHelper, final int apiVersion) {
		super(dbHelper, SDIDbeCacheTrack.class, apiVersion);
        mContext = context;
        // A new module instance builds the portal around the same helper this table uses.
        mStorageFolderPortal = new SDICoreModule(context).provideStorageFolderPortal(dbHelper);
	}
	
	/**
	 * The base creates the table first, then the indices are added and the folder rows inserted.
	 * On a fresh table the folder-assigning UPDATE touches no rows. Folder failures arrive as
	 * IOException and are rethrown unchecked, because this method only declares SQLException.
	 */
	public void createTable(SQLiteDatabase db) throws SQLException {
		super.createTable(db);
        try {
            addStorageFolderIndices(db);
            addDefaultStorageFolders(db);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * The version steps are independent range checks run in ascending order, so one call can apply
     * several. For example, old 30 and new 36 run both steps, while old 33 and new 36 run only the
     * 35-to-36 step.
     */
    @SuppressWarnings("deprecation")
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
		super.upgradeTable(db, oldVersion, newVersion);

		// For API version 31, cache tracks are assigned to storage folders and the table is re-indexed
		if (oldVersion <= 30 && newVersion >= 31) {
			upgradeTable_30to31(db, oldVersion, newVersion);
		}

        if (oldVersion <= 35 && newVersion >= 36) {
            upgradeTable_35to36(db, oldVersion, newVersion);
        }
	}

	/**
	 * Runs after the base upgrade has brought the columns up to date. Any IOException is rethrown
	 * as a RuntimeException and leaves upgradeTable unfinished.
	 */
	private void upgradeTable_30to31(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            // remove the existing indices
            db.execSQL(buildDropIndexSQL(true, new String[] { "sdicachetrack_local_filename", "sdicachetrack_track_source" }));
            db.execSQL(buildDropIndexSQL(true, new String[] { "sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id" }));

            // Order matters here. Folder ids are assigned first, so duplicates can be found per
            // folder and filename. Those duplicates are deleted before the folder/filename index
            // is built.
            addDefaultStorageFolders(db);
            deleteConflictingIncompleteDownloadTracks(db);
            addStorageFolderIndices(db);

            // update the user's preference to use the new custom storage folder (if they even set one up in the older application)
            final SDIPreferencesModel preferences = SDIApplication.getApplicationModel().getPreferencesModel();
            // A null directory means no custom directory was set, so the preference is left
            // untouched.
            final File legacyCustomDownloadsDirectory = preferences.getCustomDownloadDirectory();
            if (legacyCustomDownloadsDirectory != null) {
                // The folder of this type was just inserted by addDefaultStorageFolders for the
                // legacy download directory. The preference is saved again with that folder's id.
                final SDIDbeStorageFolder customDownloadsExternalStorageFolder = mStorageFolderPortal.getStorageFolder(db, SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL);
                if (customDownloadsExternalStorageFolder == null) {
                    throw new IOException("error retrieving custom download storage folder for directory: " + legacyCustomDownloadsDirectory);
                }
                final Integer customDownloadsExternalId = customDownloadsExternalStorageFolder.getId();
                if (customDownloadsExternalId == null) {
                    throw new IOException("error retrieving id from storage folder: " + customDownloadsExternalStorageFolder + " for directory: " + legacyCustomDownloadsDirectory);
                }
                preferences.setCustomDownloadDirectory(legacyCustomDownloadsDirectory, customDownloadsExternalId);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * Each row goes through up to three outcomes. It is kept if its format id is the database id
     * of one of its track's formats. It is rewritten if that id is instead a format's sdi id whose
     * database id belongs to the track. Otherwise it is deleted. For example, with track format db
     * ids {3, 4}, a stored 7 whose sdi lookup gives db id 4 is updated to 4. Update and delete
     * errors go to Crashlytics, and the loop moves on to the next row.
     */
    private void upgradeTable_35to36(final SQLiteDatabase database, final int oldVersion, final int newVersion) {

        // iterate through all cache tracks to clean up/fix up any invalid formats

        final Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        try {
            while (cursor.moveToNext()) {

                // retrieve a list of all the formats for the given track id

                final long externalId = cursor.getInt(cursor.getColumnIndex("sdicachetrack_external_id"));
                final List<SDIFormat> formats = SDITrackFormat.getFormatsForTrackId(database, externalId);

                // check if this CacheTrack's format is linked to a TrackFormat record.  if it is, all is OK

                final long cacheTrackFormatId = cursor.getInt(cursor.getColumnIndex("sdicachetrack_format_id"));
                // An empty format list never matches, so rows whose track has no formats always go
                // to the repair or delete path.
                if (containsFormatDbId(cacheTrackFormatId, formats)) {
                    continue; // everything looks fine
                }

                // handle the error.

                final long cacheTrackId = cursor.getInt(cursor.getColumnIndex("sdicachetrack_id"));

                // determine if the cacheTrackFormatId is just an unmapped sdiFormatId

                final SDIFormat format = SDIFormat.getBySdiId(cacheTrackFormatId, database);
                if (format != null && containsFormatDbId(format.getDbId(), formats)) {

                    // this was a mistake.  the sdiId was set somehow.  update the record to use the DB ID instead.

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("sdicachetrack_format_id", format.getDbId());
                    final String[] whereArgs = new String[] { String.valueOf(cacheTrackId) };

                    try {
                        final int updatedRowCount = database.update(TABLE_NAME, contentValues, "sdicachetrack_id = ? ", whereArgs);
                        if (updatedRowCount != -1) {
                            // everything looks fine
                            continue;
                        }
                    } catch (RuntimeException ree) {
                        // A failed update is logged, and control falls through to the delete
                        // below.
                        Crashlytics.logException(ree);
                    }
                }

                // this format is invalid or could not be fixed; try deleting this record if possible.

                if (SDIApplication.isDebugging()) {
                    Log.e("SDI", "Error getting track format:  " +
                            "CacheTrack primary key: " + String.valueOf(externalId) +
                            " Stored format ID: " + cacheTrackFormatId);
                }

                // delete the cache track if possible

                final String[] whereArgs = new String[] { String.valueOf(cacheTrackId) };
                try {
                    final int deletedRowCount = database.delete(TABLE_NAME, "sdicachetrack_id = ? ", whereArgs);
                    // Any count other than exactly one is raised and then caught just below, so it
                    // is logged without stopping the upgrade.
                    if (deletedRowCount != 1) {
                        throw new RuntimeException("Error updating track cache data:  " +
                                "CacheTrack primary key: " + String.valueOf(externalId) +
                                " Stored format ID: " + cacheTrackFormatId);
                    }
                } catch (RuntimeException ree) {
                    Crashlytics.logException(ree);
                }
            }
        } finally {
            // Runs even when an unchecked exception escapes the loop, so the cursor is closed on
            // every exit.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Compares by database id with a linear scan. It returns false for an empty list.
     */
    private boolean containsFormatDbId(long formatDbId, List<SDIFormat> formats) {
        for (SDIFormat format : formats) {
            if (formatDbId == format.getDbId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The storage-folder job must succeed first. On failure nothing is inserted and no row is
     * reassigned. The download folder is marked external only when it sits under external storage,
     * while the stream and preview folders are always marked external. A null id from any insert
     * aborts with IOException before the UPDATE runs.
     */
    private void addDefaultStorageFolders(final SQLiteDatabase db) throws IOException {
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();

        // make sure the storage folder table is up to date
        final SDIUpdateStorageFoldersJob updateStorageFoldersJob = new SDIUpdateStorageFoldersJob(mContext);
        final SDIUpdateStorageFoldersJob.Result updateStorageFolderResult = updateStorageFoldersJob.execute(db);
        if (updateStorageFolderResult.isFailure()) {
            throw new IOException("error updating storage folders: " + updateStorageFolderResult.getResultCode());
        }

        // easy-assign the storage folders
        final File legacyDownloadDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(mContext);
        final boolean legacyDownloadIsExternal = isAncestor(externalStorageDirectory, legacyDownloadDirectory);
        final SDIStorageFolder legacyDownloadStorageFolder = mStorageFolderPortal.insertStorageFolder(db, legacyDownloadDirectory.getAbsolutePath(), SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL, legacyDownloadIsExternal, -1L);
        if (legacyDownloadStorageFolder.getId() == null) {
            throw new IOException("legacyDownloadStorageFolder id should not be null");
        }
        final int legacyDownloadStorageFolderId = legacyDownloadStorageFolder.getId();
        final File legacyStreamDirectory = SDIDownloadStreamTrackJob.getDestinationDirectoryNoException(mContext);
        final boolean legacyStreamIsExternal = true;
        final SDIStorageFolder legacyStreamStorageFolder = mStorageFolderPortal.insertStorageFolder(db, legacyStreamDirectory.getAbsolutePath(), SDIDbeStorageFolder.FolderType.STREAM_EXTERNAL, legacyStreamIsExternal, -1L);
        if (legacyStreamStorageFolder.getId() == null) {
            throw new IOException("legacyStreamStorageFolder id should not be null");
        }
        final int legacyStreamStorageFolderId = legacyStreamStorageFolder.getId();

        final File legacyPreviewDirectory = SDIDownloadPreviewTrackJob.getDestinationDirectoryNoException(mContext);
        final boolean legacyPreviewIsExternal = true;
        final SDIStorageFolder legacyPreviewStorageFolder = mStorageFolderPortal.insertStorageFolder(db, legacyPreviewDirectory.getAbsolutePath(), SDIDbeStorageFolder.FolderType.PREVIEW_EXTERNAL, legacyPreviewIsExternal, -1L);
        if (legacyPreviewStorageFolder.getId() == null) {
            throw new IOException("legacyPreviewStorageFolder id should not be null");
        }
        final int legacyPreviewStorageFolderId = legacyPreviewStorageFolder.getId();

        // This has no WHERE clause, so every row is reassigned. The CASE branches are tried in
        // order: a PREVIEW source gets the preview folder, a STREAM source gets the stream folder,
        // and any other source with INCOMPLETE state also gets the stream folder. Everything else
        // gets the download folder. For example, a DOWNLOAD row in INCOMPLETE state lands in the
        // stream folder. The arguments use the enum names, matching how those columns are
        // compared.
        db.execSQL("UPDATE sdicachetrack" +
                " SET sdicachetrack_storage_folder_id = CASE" +
                " WHEN sdicachetrack_track_source = ? THEN ?" +
                " WHEN sdicachetrack_track_source = ? THEN ?" +
                " WHEN sdicachetrack_cache_state = ? THEN ?" +
                " ELSE ? END",
            new String[] { SDIDbeCacheTrack.TrackSource.PREVIEW.name(), Integer.toString(legacyPreviewStorageFolderId),
                    SDIDbeCacheTrack.TrackSource.STREAM.name(), Integer.toString(legacyStreamStorageFolderId),
                    SDIDbeCacheTrack.CacheState.INCOMPLETE.name(), Integer.toString(legacyStreamStorageFolderId),
                    Integer.toString(legacyDownloadStorageFolderId)}
        );
    }

    /**
     * First tries a plain prefix match on absolute paths, for example "/storage/emulated/0"
     * against "/storage/emulated/0/Music". If that fails, it falls back to the mount-point-aware
     * check. An IOException from that check is logged and counts as not an ancestor.
     */
    private static boolean isAncestor(final File supposedAncestor, final File child) {
        try {
            return child.getAbsolutePath().startsWith(supposedAncestor.getAbsolutePath()) ||
                    JSAFileUtil.isAncestorAcrossMountPoints(supposedAncestor, child);
        } catch (IOException e) {
            JSALogUtil.e("error calculating ancestors for: " + supposedAncestor + ", " + child);
            return false;
        }
    }

    private void addStorageFolderIndices(final SQLiteDatabase db) throws IOException {
        // Rebuilds the external-id, source and format index that the version-31 upgrade drops, and
        // adds the folder/filename index.
        db.execSQL(buildCreateIndexSQL(true, false, new String[] { "sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id" }));
        db.execSQL(buildCreateIndexSQL(true, false, new String[]{"sdicachetrack_storage_folder_id", "sdicachetrack_local_filename"}));
    }

    private void deleteConflictingIncompleteDownloadTracks(final SQLiteDatabase db) throws IOException {
        // Keeps only the lowest rowid in each folder/filename group. For example, rowids 5 and 9
        // with folder 2 and the same filename leave just row 5.
        final String deleteSql = "DELETE FROM " + SDIDbCacheTrack.TABLE_NAME + " WHERE rowid NOT IN (" +
                "SELECT MIN(rowid) FROM " + SDIDbCacheTrack.TABLE_NAME + " GROUP BY " +
                "sdicachetrack_storage_folder_id, sdicachetrack_local_filename)";

        db.execSQL(deleteSql);
    }

    /**
     * Returns the entity's cached track when present. Otherwise only DOWNLOAD and STREAM sources
     * load a track, by parsing the external id as a long, and other sources give null. Unlike
     * getDerivedRelease, it does not store the loaded track on the entity.
     */
    @JSAKeep
    private static SDITrack getDerivedTrack(final SDIDbeCacheTrack cacheTrack, final SQLiteDatabase db) {
		if (cacheTrack.getDerivedTrack() != null) {
			return cacheTrack.getDerivedTrack();
		}
		
		final boolean isDownload = cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.DOWNLOAD);
		final boolean isStream = cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM);
		
		if (isDownload || isStream) {
			return SDITrack.getById(db, Long.parseLong(cacheTrack.getExternalId()));
		}
		
		return null;
	}

    /**
     * Reuses or loads the track and stores it back on the entity, even when the result is null. It
     * then loads the release by the track's release id. It returns null for other sources or a
     * missing track.
     */
    @JSAKeep
    private static SDIRelease getDerivedRelease(SDIDbeCacheTrack cacheTrack, SQLiteDatabase db) {
        final boolean isDownload = cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.DOWNLOAD);
        final boolean isStream = cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM);

        if (isDownload || isStream) {
            SDITrack track = cacheTrack.getDerivedTrack();
            if (track == null) {
                track = SDITrack.getById(db, Long.parseLong(cacheTrack.getExternalId()));
            }
            cacheTrack.setDerivedTrack(track);
            return track != null ? SDIRelease.getById(db, track.getReleaseId()) : null;
        }

        return null;
    }

    /**
     * Looks the format up by database id, the form that the 35-to-36 upgrade rewrites stored ids
     * into.
     */
    @JSAKeep
    private static SDIFormat getDerivedFormat(SDIDbeCacheTrack cacheTrack, SQLiteDatabase db) {
        return SDIFormat.getByDbId(db, cacheTrack.getFormatId());
    }

    @JSAKeep
    private static Date now(SDIDbeCacheTrack cacheTrack) {
        return new Date();
    }

    /**
     * Returns milliseconds since the epoch, as given by Date.getTime.
     */
    @JSAKeep
    private static long nowUnix(SDIDbeCacheTrack cacheTrack) {
        return new Date().getTime();
    }

    @Override
    public boolean updateItem(SDIDbeCacheTrack item, SQLiteDatabase db, TypedUpdateParams params) {
        // Delegates straight to the base implementation.
        return super.updateItem(item, db, params);
    }

    @Override
    public boolean updateItem(SDIDbeCacheTrack item, SQLiteDatabase db, String[] conflictColumns, TypedUpdateParams params) {
        return super.updateItem(item, db, conflictColumns, params);
    }

    /**
     * Returns the same name that the raw SQL in this class uses.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
