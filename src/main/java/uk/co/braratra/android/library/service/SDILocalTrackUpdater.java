package uk.co.braratra.android.library.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

/**
 * Imports the music found in the device's media store into the local database and removes
 * local entries whose files are no longer present.
 */
public final class SDILocalTrackUpdater {

    private static final boolean DEBUG = true;

    private final Context mContext;

    private final SQLiteDatabase mDatabase;

    public SDILocalTrackUpdater(final Context context, final SQLiteDatabase database) {
        mContext = context;
        mDatabase = database;
    }

    /**
     * Imports the locally available music into the database, if forced or if the media store
     * differs from the tracks already imported.
     *
     * @param force update even if no difference is detected
     * @throws InterruptedException
     *            if the thread is interrupted
     */
    public void update(final boolean force) throws InterruptedException {

        // Create the required folders if necessary
        SDIHelper.checkAndSetupFolders(mContext);

        // work through local (on device) music
        final boolean localMusicImported = SDIApplication.getApplicationModel().getPreferencesModel().isLocalMusicImported();
        if (!localMusicImported) {
            // Only cover files whose name starts with 'L' are removed; any failure while listing
            // or deleting is swallowed, so a missing or unreadable folder leaves the cache in
            // place.
            deleteExistingLocalMusicCache();

            // Set as having imported local music (regardless of if it actually exists)
            SDIApplication.getApplicationModel().getPreferencesModel().setLocalMusicImported(true);
        }

        // Ensure the various artists artist exists
        final boolean variousArtistArtistMissing = -1L == SDIArtist.getIdForSdiIdAndType(mDatabase, 209L, 0);
        if (variousArtistArtistMissing) {
            SDIApplication.getApplication().getDbHelper().insertVariousArtistsArtist();
        }

        // Abort if the thread has been aborted somehow.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        // Iterate over all local tracks.
        Cursor cursor = null;
        try {
            cursor = createQueryforMusic(mContext);
            // With force false the import runs only when the local track count differs from the
            // media store count or some media store id is absent from the database; a renamed or
            // retagged file with the same id and count is not picked up.
            final boolean updateRequired = force || isUpdateRequired(cursor);
            if (updateRequired) {
                // The media store cursor is shared: isUpdateRequired moves it, so update(Cursor)
                // rewinds it with moveToFirst before iterating.
                update(cursor);
            }

        } finally {
            Log.i("SDIU", "Completed updating SD card music...");

            // Close cursor
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }

        }

        // Link any remaining proxy artists now tracks for them have been imported
        SDIArtist.linkProxyArtists(mDatabase);
        SDIRelease.linkProxyReleases(mDatabase);
    }

    /**
     * Deletes the cached local cover images (those whose file name starts with 'L') from the cover folder.
     */
    private void deleteExistingLocalMusicCache() {

        final String sdCardString = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            // Check the root folder is writable
            File localTrackFolder = new File(sdCardString + File.separator + SDIHelper.getRootFolderName(mContext));
            if (localTrackFolder.exists() && localTrackFolder.canWrite()) {

                //Delete existing images from cover art folder
                final File coverFolder = new File(sdCardString + File.separator + SDIHelper.getRootFolderName(mContext) + File.separator + mContext.getString(R.string.cover_folder_name));
                if (coverFolder.exists() && coverFolder.canWrite()) {

                    // list() returns null if the folder cannot be read; the resulting exception is
                    // caught below and ends the deletion silently.
                    String[] children = coverFolder.list();
                    for (int i = 0; i < children.length; i++) {
                        File cover = new File(sdCardString + File.separator + SDIHelper.getRootFolderName(mContext) + File.separator
                                + mContext.getString(R.string.cover_folder_name) + File.separator + children[i]);
                        if (cover.getName().indexOf('L') == 0) {
                            cover.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Determines if the number of tracks currently in the database is different to the number of tracks in the
     * media store or if those track ids don't match.
     *
     * @param cursor external media source Cursor
     * @return <code>true</code> if an update is needed, <code>false</code> otherwise.
     */
    private boolean isUpdateRequired(final Cursor cursor) {
        Cursor dbCursor = null;
        try {
            // Retrieve the ids of the local tracks already in the database
            dbCursor = SDITrack.getAllTracksTitleSdiIdByType(mDatabase, 1);
            // An empty database result takes the else branch, so the count comparison only runs
            // when at least one local track is stored.
            if (dbCursor.moveToFirst()) {
                final int countDb = dbCursor.getCount();
                // A media store cursor with no rows is counted as 0 so it compares correctly
                // against a non-empty database.
                final int countMedia = cursor.moveToFirst() ? cursor.getCount() : 0;
                if (countDb != countMedia) {
                    return true;
                } else {
                    final ArrayList<Long> trackIdsDb = new ArrayList<Long>();
                    while (!dbCursor.isAfterLast()) {
                        // The stored sdiid of a local track is the media store _ID, which is why
                        // the two id sets can be compared directly.
                        trackIdsDb.add(dbCursor.getLong(dbCursor.getColumnIndex("sdiid")));
                        dbCursor.moveToNext();
                    }
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            final long trackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            // ArrayList.contains is linear, so this check is quadratic in the
                            // number of tracks.
                            if (!trackIdsDb.contains(trackId)) {
                                return true;
                            }
                            cursor.moveToNext();
                        }
                    }
                }
            } else {
                // the database has no local tracks, so an update is needed if the media store has any
                return cursor.moveToFirst();
            }
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }

        return false;
    }

    private void update(final Cursor cursor) throws InterruptedException {

        // Store a list of all the ids for imported tracks and associated entities
        final Set<Long> tracksImported = new HashSet<Long>();
        final Set<Long> releaseImported = new HashSet<Long>();
        final Set<Long> artistImported = new HashSet<Long>();

        // Iterate through each track
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            //Abort if the thread has been aborted somehow.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Each track is committed in its own transaction, so an interrupt between tracks keeps
            // the tracks already imported while the deletion stages below never run.
            mDatabase.beginTransaction();
            try {
                ProcessedTrack importedTrack = processLocalTrack(cursor);
                // A null result means the row was skipped (no path, no extension, unsupported
                // format, missing or empty file) and its entities are not marked as imported, so
                // they are deleted in the stages below.
                if (importedTrack != null) {
                    tracksImported.add(importedTrack.mTrack.get_id());
                    releaseImported.add(importedTrack.mRelease.get_id());
                    artistImported.add(importedTrack.mTrackArtist.get_id());
                    artistImported.add(importedTrack.mReleaseArtist.get_id());
                }
                mDatabase.setTransactionSuccessful();
            } finally {
                mDatabase.endTransaction();
            }

            cursor.moveToNext();
        }

        // delete any releases which no longer have tracks.
        mDatabase.beginTransaction();
        Cursor iterator = null;
        try {

            // Iterate through the db's releases
            iterator = SDIRelease.getAllReleasesSdiIdByType(mDatabase, 1);
            for (iterator.moveToFirst(); !iterator.isAfterLast(); iterator.moveToNext()) {

                // Abort if the thread has been aborted somehow.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // delete the release if none of its tracks were imported.
                final long releaseId = iterator.getLong(iterator.getColumnIndex(BaseColumns._ID));
                // A release is kept only if at least one track processed in this run refers to it;
                // every other local release is deleted together with its artist links and cover
                // file.
                if (!releaseImported.contains(releaseId)) {
                    if (DEBUG) JSALogUtil.d("deleting release: " + SDIRelease.getById(mDatabase, releaseId).getTitle() + " " + releaseId);

                    SDIReleaseArtist.delete(releaseId, mDatabase);
                    SDIRelease.delete(releaseId, mDatabase);

                    // Also delete the cover art
                    final int displayDensity = SDIApplication.getDisplayDensity();
                    final File coverFile = new File(SDICoverHelper.getCoverFilenameForLocalReleaseId(releaseId, displayDensity));
                    if (coverFile.exists()) {
                        coverFile.delete();
                    }
                }
            }

            // Only set transaction successful if we successfully complete this stage
            mDatabase.setTransactionSuccessful();

        } finally {
            iterator.close();
            mDatabase.endTransaction();
        }

        // delete any artists which no longer have tracks or releases
        mDatabase.beginTransaction();
        try {

            // Iterate over all existing artists
            iterator = SDIArtist.getAllArtistsIdsByType(mDatabase, 1);
            iterator.moveToFirst();
            while (!iterator.isAfterLast()) {
                //Abort if the thread has been aborted somehow.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // if db artist hasn't been imported then delete.
                final long artistId = iterator.getLong(iterator.getColumnIndex(BaseColumns._ID));
                // Both track artists and release artists of processed tracks are kept; links are
                // deleted before the artist row itself.
                if (!artistImported.contains(artistId)) {
                    if (SDIApplication.isDebugging()) JSALogUtil.d("deleting artist: "
                            + SDIArtist.getById(mDatabase, artistId).getName() + " " + artistId);
                    SDITrackArtist.deleteForArtist(artistId, mDatabase);
                    SDIReleaseArtist.deleteForArtist(artistId, mDatabase);
                    SDIArtist.delete(artistId, mDatabase);
                }
                iterator.moveToNext();
            }

            // Only complete transaction on successful run.
            mDatabase.setTransactionSuccessful();

        } finally {
            iterator.close();
            mDatabase.endTransaction();
        }

        // delete any local tracks which weren't imported
        final List<Long> tracksToRemoveFromQueue = new ArrayList<Long>();
        mDatabase.beginTransaction();
        try {
            //Iterate over all existing local tracks
            iterator = SDITrack.getAllTracksTitleSdiIdByType(mDatabase, 1);
            iterator.moveToFirst();
            while (!iterator.isAfterLast()) {

                //Abort if the thread has been aborted somehow.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                final long trackId = iterator.getLong(iterator.getColumnIndex(BaseColumns._ID));
                // Deleted ids are collected so they can be removed from the player queue after the
                // transaction ends.
                if (!tracksImported.contains(trackId)) {
                    if (DEBUG) JSALogUtil.d("deleting track: "
                            + SDITrack.getById(mDatabase, trackId).getTitle() + " " + trackId);

                    tracksToRemoveFromQueue.add(trackId);
                    SDITrackArtist.delete(trackId, mDatabase);
                    SDITrack.delete(trackId, mDatabase);
                }

                iterator.moveToNext();
            }

            // Only complete transaction on successful run.
            mDatabase.setTransactionSuccessful();

        } finally {
            iterator.close();
            mDatabase.endTransaction();
            // This runs in the finally block, so queue removal is requested even when the stage
            // was interrupted and its deletions were rolled back.
            if (!tracksToRemoveFromQueue.isEmpty()) {
                long[] ids = new long[tracksToRemoveFromQueue.size()];
                for (int i = 0; i < tracksToRemoveFromQueue.size(); i++) {
                    ids[i] = tracksToRemoveFromQueue.get(i);
                }
                SDIPlayerService.externalRemoveTracksFromQueue(mContext, ids);
            }
        }

        // broadcast that a page has been processed
        JSABroadcastSender.sendBroadcast(mContext, new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED"));
    }

    /**
     * Returns null for any row that cannot be imported; otherwise the track is inserted or updated
     * by its media store id and the release, artists and their links are created as needed.
     */
    private ProcessedTrack processLocalTrack(final Cursor cursor) throws InterruptedException {

        // Skip entries without a file path
        String trackMediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        if (null == trackMediaPath || trackMediaPath.trim().length() == 0) {
            return null; // skip it
        }

        final int extensionDot = trackMediaPath.lastIndexOf('.');
        if (extensionDot == -1) {
            return null; // skip it we have no way of knowing the media type.
        }

        // Further check that the extension is supported
        final String format = trackMediaPath.substring(extensionDot + 1);
        if (!SDITrackFormat.isTrackFormatSupported(format)) {
            return null;
        }
        // Also determine what media type it is
        final String mediaType = SDITrack.getTrackMediaTypeForFormat(format);

        // The file won't necessarily exist
        final File trackFile = new File(trackMediaPath);
        if (!trackFile.exists()) {
            return null;
        }

        // Skip empty files
        final long lastModified = trackFile.lastModified();
        final long fileSize = trackFile.length();
        if (fileSize == 0) {
            return null;
        }

        // Track may represent an album not previously existing.
        final long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        final String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        final SDIRelease release = initialiseLocalRelease(albumId, albumName);

        //Add image if can locate it on sdcard
        retrieveLocalAlbumArtwork(mContext, cursor, release);

        // Retrieve or create the proxy track artist
        final long local_track_artist_id = cursor.getLong(cursor.getColumnIndex(
                MediaStore.Audio.Media.ARTIST_ID));
        final String local_track_artist = cursor.getString(cursor.getColumnIndex(
                MediaStore.Audio.Media.ARTIST));
        final SDIArtist trackArtist = initialiseLocalTrackArtist(local_track_artist_id, local_track_artist);

        // Retrieve or create the proxy release artist
        final String localReleaseArtist = getLocalReleaseArtistName(mContext, cursor);
        final SDIArtist releaseArtist = initialiseLocalReleaseArtist(trackArtist, localReleaseArtist);

        //Minimise foreign key constraint exceptions, insert the artist / release relation first
        SDIReleaseArtist releaseArtistRelation = new SDIReleaseArtist();
        releaseArtistRelation.setArtistId(releaseArtist.get_id());
        releaseArtistRelation.setReleaseId(release.get_id());
        // Unless the track artist is already linked to the release locally, replace the release's artist links
        final boolean localReleaseArtistExists = SDIReleaseArtist.isReleaseArtistLocal(mDatabase, release.get_id(), trackArtist.get_id());
        if (!localReleaseArtistExists) {
            SDIReleaseArtist.deleteForRelease(release.get_id(), mDatabase);
        }
        if (!localReleaseArtistExists) {
            releaseArtistRelation.insert(mDatabase);
        }

        //Add the track
        final SDITrack localTrack = new SDITrack();
        localTrack.setTrackType(1);
        localTrack.setSdiId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        // The media store reports duration in milliseconds; for 215430 ms the stored value is 215
        // seconds.
        localTrack.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000); // duration is stored as ms rather than s
        localTrack.setReleaseId(release.get_id());
        localTrack.setReleaseSdiId(release.getSdiId());
        localTrack.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));

        int trackNumber = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
        localTrack.setTrackNumber(trackNumber);

        String localTrackShareUrl = release.getUrl();
        // The result of this concatenation is used only as a non-empty test; the stored share URL
        // is built separately from the release URL and track number.
        if (!TextUtils.isEmpty(localTrackShareUrl)) {
            localTrackShareUrl += "&h=" + (trackNumber > 9 ? "0" : "") + trackNumber;
        }
        if (!TextUtils.isEmpty(localTrackShareUrl)) {
            localTrack.setRawShareUrl(SDITrack.getTrackShareUrlFromRelease(release.getUrl(),
                    Integer.toString(trackNumber)));
        }

        localTrack.setTrackMediaType(mediaType);
        localTrack.setDownloadDate(lastModified);
        localTrack.setSize(fileSize);

        // Update the track if it already exists, otherwise insert it
        long trackId;
        // Existing tracks keep their database row id so that their artist links and queue entries
        // stay valid.
        if (SDITrack.isTrackLocal(mDatabase, localTrack.getSdiId(), 1)) {
            trackId = SDITrack.getIdForSdiIdAndType(mDatabase, localTrack.getSdiId(), 1);
            localTrack.set_id(trackId);
            localTrack.update(mDatabase);
        } else {
            trackId = localTrack.insert(mDatabase);
        }

        // Bring the download dates of the release and artists forward to the file's modification date
        if (release.getDownloadDate() < lastModified) {
            release.setDownloadDate(lastModified);
            release.update(mDatabase);
        }
        if (trackArtist.getDownloadDate() < lastModified) {
            trackArtist.setDownloadDate(lastModified);
            trackArtist.update(mDatabase);
        }
        if (releaseArtist.getDownloadDate() < lastModified) {
            releaseArtist.setDownloadDate(lastModified);
            releaseArtist.update(mDatabase);
        }

        // Bind the artist to the track once it is inserted.
        SDITrackArtist trackArtistRelation = new SDITrackArtist();
        trackArtistRelation.setArtistId(trackArtist.get_id());
        trackArtistRelation.setTrackId(trackId);
        // The link is inserted only once, so re-importing the same track does not duplicate it.
        if (!SDITrackArtist.isTrackArtistLocal(mDatabase, trackId, trackArtist.get_id())) {
            trackArtistRelation.insert(mDatabase);
        }

        // Return a value object representing all the entities which we were imported
        return new ProcessedTrack(localTrack, release, trackArtist, releaseArtist);
    }

    /**
     * Attempts to retrieve a {@link uk.co.braratra.android.library.eo.SDIRelease} object, either one already in
     * the library or if none exists creates one.
     *
     * @param releaseId release id
     * @param releaseName release name
     * @return new or already existing {@link uk.co.braratra.android.library.eo.SDIRelease} object
     */
    private SDIRelease initialiseLocalRelease(final long releaseId, final String releaseName) {
        // Lookups and inserts go through the application's writable database rather than
        // mDatabase, so they rely on both being the same connection to take part in the current
        // transaction.
        final SQLiteDatabase sdiDatabase = SDIApplication.getDbHelper().getWritableDatabase();
        SDIRelease existingRelease = SDIRelease.getBySdiIdAndType(sdiDatabase, releaseId, 1);
        if (null != existingRelease) {
            return existingRelease;
        }
        final SDIRelease newRelease = new SDIRelease();
        newRelease.setReleaseType(1);
        newRelease.setSdiId(releaseId);
        newRelease.setTitle(releaseName);
        newRelease.insert(sdiDatabase);
        return newRelease;
    }

    private SDIArtist initialiseLocalReleaseArtist(final SDIArtist trackArtist, final String artistName) {
        final SQLiteDatabase sdiDatabase = SDIApplication.getDbHelper().getWritableDatabase();
        // An empty or null album artist falls back to the track artist.
        if (null == artistName || artistName.length() == 0) {
            return trackArtist;
        }

        // Simple, if track artist name and release artist name are the same, return the track artist.
        if (JSAObjectUtil.equals(trackArtist.getName(), artistName)) {
            return trackArtist;
        }

        // Otherwise reuse an existing local artist with the same name before creating one
        SDIArtist existingArtist = SDIArtist.getByNameAndType(sdiDatabase, artistName, 1);
        if (null != existingArtist) {
            return existingArtist;
        }
        SDIArtist newArtist = new SDIArtist();
        newArtist.setArtistType(1);
        newArtist.setName(artistName);
        // Release-only artists have no media store id, so they get an sdiId of -1 and are found by
        // name.
        newArtist.setSdiId(-1L);
        newArtist.insert(sdiDatabase);
        return newArtist;
    }

    /**
     * Looks the artist up by its media store id, then by name (updating its id), and otherwise inserts a new one.
     *
     * @param artistId artist id
     * @param artistName artist name
     * @return value object representing the artist
     */
    private SDIArtist initialiseLocalTrackArtist(final long artistId, final String artistName) {
        final SQLiteDatabase sdiDatabase = SDIApplication.getDbHelper().getWritableDatabase();
        SDIArtist existingTrackArtist = SDIArtist.getBySdiIdAndType(sdiDatabase, artistId, 1);
        if (null != existingTrackArtist) {
            return existingTrackArtist;
        }
        // An artist found by name takes on the new media store id, so the next lookup by id finds
        // it directly.
        if (null != artistName) {
            existingTrackArtist = SDIArtist.getByNameAndType(sdiDatabase, artistName, 1);
        }
        if (null != existingTrackArtist) {
            existingTrackArtist.setSdiId(artistId);
            existingTrackArtist.update(sdiDatabase);
            return existingTrackArtist;
        }
        final SDIArtist newTrackArtist = new SDIArtist();
        newTrackArtist.setArtistType(1);
        newTrackArtist.setName(artistName);
        newTrackArtist.setSdiId(artistId);
        newTrackArtist.insert(sdiDatabase);
        return newTrackArtist;
    }

    /**
     * Retrieves the artwork the media store holds for the release and stores scaled list and cover copies of it.
     * @param context context
     * @param cursor query cursor
     * @param release value object representing the release
     */
    private void retrieveLocalAlbumArtwork(final Context context, final Cursor cursor, final SDIRelease release) {
        final SQLiteDatabase sdiDatabase = SDIApplication.getDbHelper().getWritableDatabase();
        Bitmap tempAlbumBitmap = null;
        Cursor albumCursor = null;

        try {

            albumCursor = createQueryForAlbum(context, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            if (albumCursor != null && albumCursor.moveToFirst()) {

                // Try to see if android has retrieved artwork for us
                final String albumArtworkFilename = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                //Check if artwork already exists
                final String listImageFileName = SDICoverHelper.getListCoverFilenameForLocalReleaseId(context, release.get_id());
                final File listCoverFile = new File(listImageFileName);
                final int displayDensity = SDIApplication.getDisplayDensity();
                final String coverImageFileName = SDICoverHelper.getCoverFilenameForLocalReleaseId(release.get_id(), displayDensity);
                final File coverFile = new File(coverImageFileName);
                // Artwork is regenerated only when either the list copy or the cover copy is
                // missing; when both exist nothing is rewritten.
                if (!listCoverFile.exists() || !coverFile.exists()) {

                    //Not all the release artwork is available - grab it
                    if (null != albumArtworkFilename) {

                        //if we have artwork then set it
                        release.setImage(albumArtworkFilename);
                        release.update(sdiDatabase);

                        //Then use as a bitmap to size
                        tempAlbumBitmap = BitmapFactory.decodeFile(albumArtworkFilename);

                    }

                    //If there is no artwork do nothing
                    if (null != tempAlbumBitmap) {

                        final int tempListCoverSize = SDICoverHelper.getListCoverSize(context);
                        // Scaling ignores aspect ratio and produces a square bitmap of the list
                        // cover size.
                        final Bitmap newAlbumArtBitmap = Bitmap.createScaledBitmap(tempAlbumBitmap, tempListCoverSize, tempListCoverSize, false);
                        if (null != newAlbumArtBitmap) {
                            try {
                                // A missing target folder is only logged.
                                final FileOutputStream fileOutputStream = new FileOutputStream(listImageFileName);
                                try {
                                    newAlbumArtBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                } finally {
                                    fileOutputStream.close();
                                }
                                Log.i("SDIU", "Added image: " + listImageFileName + ", for release: " + release.getTitle());
                                release.setImage(listImageFileName);
                            } catch (final FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }

                        final int tempCoverSize = SDICoverHelper.getCoverSize(displayDensity);
                        final Bitmap newCoverBitmap = Bitmap.createScaledBitmap(tempAlbumBitmap, tempCoverSize, tempCoverSize, false);
                        if (null != newCoverBitmap) {
                            try {
                                final FileOutputStream fileOutputStream = new FileOutputStream(coverImageFileName);
                                try {
                                    newCoverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                } finally {
                                    fileOutputStream.close();
                                }
                                release.setImage(coverImageFileName);
                            } catch (final FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } finally {
            if (null != albumCursor && !albumCursor.isClosed()) {
                albumCursor.close();
            }
        }
    }

    /**
     * Retrieves the artist name of the track's album from the media store, or null if the album isn't found.
     *
     * @param context context
     * @param cursor query cursor
     * @return artist name
     */
    private String getLocalReleaseArtistName(Context context, Cursor cursor) {
        Cursor c = null;
        try {
            c = createQueryForAlbum(context, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            // Assumes the query returns a cursor; a null result would fail here.
            if (c.getCount() == 0) {
                return null;
            }
            c.moveToFirst();
            return c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Query the media store for all local available music
     * @param context context
     * @return database cursor
     */
    private Cursor createQueryforMusic(final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();

        //Ignore files in the app's own download folder
        String selection = new String(MediaStore.Audio.Media.IS_MUSIC + "!=0" +
                " AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?");

        // Get the root file path
        final File musicFolder = SDIDownloadTrackJob.getDestinationDirectoryNoException(context);
        final String localFilePath = musicFolder.getAbsolutePath();
        // Drops everything up to the first separator, which for an absolute path is just the
        // leading slash, so "/sdcard/x/music" becomes the pattern "%sdcard/x/music%".
        final String truncatedPath = localFilePath.substring(localFilePath.indexOf(File.separator) + 1);
        String[] selectionArgs = new String[] { "%" + truncatedPath + "%" };

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DURATION
        };
        // Sorting by title sets the order in which tracks are imported and releases and artists
        // are first created.
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Query the media store for a single local album
     * @param context context
     * @param albumId album id
     * @return database cursor
     */
    private Cursor createQueryForAlbum(final Context context, final long albumId) {
        final ContentResolver contentResolver = context.getContentResolver();
        String selection = new String(MediaStore.Audio.Albums._ID + "=?");
        String[] selectionArgs = new String[] { String.valueOf(albumId) };
        String[] projection = new String[] {
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST
        };
        return contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
    }

    /**
     * Container class for value objects processed and imported from a single local file
     */
    private static final class ProcessedTrack {
        private final SDITrack mTrack;
        private final SDIRelease mRelease;
        private final SDIArtist mTrackArtist;
        private final SDIArtist mReleaseArtist;
        private ProcessedTrack(final SDITrack track, final SDIRelease release,
                               final SDIArtist trackArtist, final SDIArtist releaseArtist) {
            super();
            mTrack = track;
            mRelease = release;
            mTrackArtist = trackArtist;
            mReleaseArtist = releaseArtist;
        }
    }
}
