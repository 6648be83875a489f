/*
 * Creates cache-track rows in the database, one SDIDbeCacheTrack per call, and hands the new
 * entity back to the caller. Each insert either takes a storage folder entity directly or resolves
 * a folder type to its single stored folder through the storage folder portal, throwing
 * IOException when no folder of that type exists. The entity is then written through the typed
 * table from the shared helper on the writable database. A false result from the insert yields
 * null instead of the entity, so callers must check for null as well as catch the exception.
 */
package uk.co.braratra.android.library.eo.database.portal;

import java.io.IOException;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

public class SDIDatabaseCacheTrackPortal {

	/*
		Members
	 */

	private final SDIDbHelper mDbHelper;
	/**
	 * Resolves a folder type to its stored folder row. It throws IOException itself when more than
	 * one row has that type, and that exception passes out of every insert that takes a folder
	 * type.
	 */
	private final SDIDatabaseStorageFolderPortal mStorageFolderPortal;

	/*
		Lifecycle
	 */

	public SDIDatabaseCacheTrackPortal(final SDIDbHelper dbHelper, final SDIDatabaseStorageFolderPortal portal) {
		mDbHelper = dbHelper;
		mStorageFolderPortal = portal;
	}

	/*
		Public API - Helpers
	 */

	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final int expectedFileSize, SDIDbeStorageFolder.FolderType folderType) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, source, expectedFileSize, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

	/**
	 * Same steps as the overload above, but an explicit path is also passed into the entity.
	 */
	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final int expectedFileSize, final String path, SDIDbeStorageFolder.FolderType folderType) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, source, expectedFileSize, path, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

	/**
	 * Resolves the folder type and then delegates to the overload that takes the folder entity, so
	 * building the entity and the null-on-failure result live in one place.
	 */
	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final SDIDbeCacheTrack.CacheState cacheState, final int expectedFileSize, SDIDbeStorageFolder.FolderType folderType) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		return insertCacheTrack(track, format, source, cacheState, expectedFileSize, folder);
	}

	/**
	 * Skips the folder lookup: the caller supplies the folder entity, and it is stored on the
	 * cache track as given.
	 */
	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final SDIDbeCacheTrack.CacheState cacheState, final int expectedFileSize, final SDIDbeStorageFolder folder) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, source, cacheState, expectedFileSize, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

	/**
	 * Path-taking counterpart of the folder-type overload above; after resolving the folder it
	 * also delegates to the matching folder-entity overload.
	 */
	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final SDIDbeCacheTrack.CacheState cacheState, final int expectedFileSize, final String path, SDIDbeStorageFolder.FolderType folderType) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		return insertCacheTrack(track, format, source, cacheState, expectedFileSize, path, folder);
	}

	public SDIDbeCacheTrack insertCacheTrack(final SDITrack track, final SDIFormat format, final SDIDbeCacheTrack.TrackSource source, final SDIDbeCacheTrack.CacheState cacheState, final int expectedFileSize, final String path, final SDIDbeStorageFolder folder) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(track, format, source, cacheState, expectedFileSize, path, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

	/**
	 * Stores a preview download keyed by a preview track id rather than a track object. The source
	 * is always PREVIEW, and the folder is fixed to the PREVIEW_EXTERNAL type whatever the caller
	 * wants.
	 */
	public SDIDbeCacheTrack insertPreviewCacheTrack(final long previewTrackId, final SDIFormat format, final int expectedFileSize) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder.FolderType folderType = SDIDbeStorageFolder.FolderType.PREVIEW_EXTERNAL; // todo flexible internal/external?
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(previewTrackId, format, SDIDbeCacheTrack.TrackSource.PREVIEW, expectedFileSize, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

	/**
	 * Stores a catalog entry keyed by a release id with source CATALOG. It resolves the same
	 * PREVIEW_EXTERNAL folder type as the preview insert, so both kinds land in that folder.
	 */
	public SDIDbeCacheTrack insertCatalogCacheTrack(final long releaseId, final SDIFormat format, final int expectedFileSize) throws IOException {
		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SDIDbeStorageFolder.FolderType folderType = SDIDbeStorageFolder.FolderType.PREVIEW_EXTERNAL; // todo flexible internal/external?
		final SDIDbeStorageFolder folder = mStorageFolderPortal.getStorageFolder(folderType);
		if (folder == null) throw new IOException("storage folder unknown: " + folderType);

		final SDIDbeCacheTrack cacheTrack = new SDIDbeCacheTrack(releaseId, format, SDIDbeCacheTrack.TrackSource.CATALOG, expectedFileSize, folder);
		final boolean inserted = table.insertItem(cacheTrack, mDbHelper.getWritableDatabase());
		return inserted ? cacheTrack : null;
	}

}
