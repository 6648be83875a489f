/*
 * Stores and looks up storage folder rows, each tagged with a folder type, and maps a cache file
 * back to the folder that contains it. Most public methods have a twin that takes an explicit
 * SQLiteDatabase, so a caller already holding a database, such as one inside a transaction, can
 * reuse it. The plain versions open the helper's readable or writable database. Lookups filter the
 * folder-type column by the enum constant's name, so stored rows hold those names.
 */
package uk.co.braratra.android.library.eo.database.portal;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;

public class SDIDatabaseStorageFolderPortal implements SDIStorageFolderPortal<SDIDbeStorageFolder> {

	private final SDIDbHelper mDbHelper;

	public SDIDatabaseStorageFolderPortal(final SDIDbHelper dbHelper) {
		mDbHelper = dbHelper;
	}

	@Override
	public SDIDbeStorageFolder getStorageFolder(final SDIDbeStorageFolder.FolderType type) throws IOException {
		return getStorageFolder(mDbHelper.getReadableDatabase(), type);
	}

	public SDIDbeStorageFolder getStorageFolder(final SQLiteDatabase database, final SDIDbeStorageFolder.FolderType type) throws IOException {
		// Exactly one row per type is expected: none returns null, one is returned, and two or
		// more throw IOException naming the count.
		final List<SDIDbeStorageFolder> folders = mDbHelper.getTable(SDIDbeStorageFolder.class).getSelectedItems("sdistoragefolder_folder_type", type.name(), database, true);
		if (folders.size() == 0) return null;
		if (folders.size() != 1) throw new IOException("multiple storage folders exist for type: " + type + ", count: " + folders.size());
		return folders.get(0);
	}

	@Override
	public List<SDIDbeStorageFolder> getStorageFolders(final SDIDbeStorageFolder.FolderType... folderTypes) {
		return getStorageFolders(mDbHelper.getReadableDatabase(), folderTypes);
	}

	public List<SDIDbeStorageFolder> getStorageFolders(final SQLiteDatabase database, final SDIDbeStorageFolder.FolderType... folderTypes) {
		// Converts the enum constants to their names so they can be matched against the stored
		// column with an IN filter; passing no types gives an empty name array.
		final String[] folderTypeIds = JSAArrayUtil.mapToArray(folderTypes, new JSAArrayUtil.MapFunction<SDIDbeStorageFolder.FolderType, String>() {
			@Override
			public String map(final SDIDbeStorageFolder.FolderType folderType) {
				return folderType.name();
			}
		}, String.class);
		return mDbHelper.getTable(SDIDbeStorageFolder.class).getSelectedItemsIn("sdistoragefolder_folder_type", folderTypeIds, database, true);
	}

	@Override
	public List<SDIDbeStorageFolder> getStorageFolders() {
		return mDbHelper.getTable(SDIDbeStorageFolder.class).getAllItems(mDbHelper.getReadableDatabase(), true);
	}

	@Override
	public StorageFolderPath<SDIDbeStorageFolder> getStorageFolderPath(File cacheFile, SDIDbeStorageFolder.FolderType... folderTypes) {
		final List<SDIDbeStorageFolder> folders = getStorageFolders(folderTypes);
		return getStorageFolderPath(cacheFile, folders);
	}

	@Override
	public StorageFolderPath<SDIDbeStorageFolder> getStorageFolderPath(File cacheFile, List<SDIDbeStorageFolder> folders) {
		// The first folder in list order that contains the file, or is the file itself, wins, and
		// the file's path is made relative to that folder: folder /a/cache and file
		// /a/cache/x/t.mp3 give x/t.mp3. An IOException from the ancestry check is logged and the
		// next folder is tried. Null means no folder matched.
		for (final SDIDbeStorageFolder folder : folders) {
			final File folderFile = new File(folder.getPath());
			try {
				if (SDIApplication.getRuntimeConfig().isAncestor(folderFile, cacheFile) || folderFile.equals(cacheFile)) {

					final String filePath = folderFile.toURI().relativize(cacheFile.toURI()).getPath();

					return new StorageFolderPath<>(folder, filePath);
				}
			} catch (IOException e) {
				JSALogUtil.e("error checking file ancestry: " + folderFile + " " + cacheFile, e);
			}
		}
		return null;
	}

	@Override
	public SDIDbeStorageFolder insertStorageFolder(final String path, final SDIDbeStorageFolder.FolderType folderType, final boolean internal, final long totalBytesOnDisk) throws IOException {
		return insertStorageFolder(mDbHelper.getWritableDatabase(), path, folderType, internal, totalBytesOnDisk);
	}

	public SDIDbeStorageFolder insertStorageFolder(final SQLiteDatabase database, final String path, final SDIDbeStorageFolder.FolderType folderType, final boolean internal, final long totalBytesOnDisk) throws IOException {
		final JSATypedDbBase<SDIDbeStorageFolder> storageFolderDb = mDbHelper.getTable(SDIDbeStorageFolder.class);
		final SDIDbeStorageFolder newFolder = new SDIDbeStorageFolder(path, folderType, internal, totalBytesOnDisk);
		// The returned row id is written back onto the new entity, narrowed to int, so callers get
		// a folder with its database id set; a row id of -1 throws IOException instead.
		final long rowId = storageFolderDb.insertItemReturningRowIdOrThrow(newFolder, database);
		if (rowId == -1) throw new IOException("could not insert storage folder: " + newFolder + " with rowId: " + rowId);
		newFolder.setId((int) rowId);
		return newFolder;
	}

	@Override
	public boolean updateStorageFolder(final SDIDbeStorageFolder folder) {
		return updateStorageFolder(mDbHelper.getWritableDatabase(), folder);
	}

	public boolean updateStorageFolder(final SQLiteDatabase database, final SDIDbeStorageFolder folder) {
		// Returns the typed table's update result unchanged.
		return mDbHelper.getTable(SDIDbeStorageFolder.class).updateItem(folder, database);
	}

}
