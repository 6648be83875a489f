/*
 * Represents a storage folder as a database row, mapped to columns through JSATypedDbBase
 * annotations and exposed through the SDIStorageFolder interface. SDIDbeCacheTrack rows refer to a
 * folder and resolve their files under its path. Equality uses the id when both folders have one,
 * and otherwise the path, which is unique in the table.
 */
package uk.co.braratra.android.library.eo.database.model;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAHashUtil;

import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;

public class SDIDbeStorageFolder implements SDIStorageFolder {

	private static final long serialVersionUID = -7056390557016018215L;

	public enum FolderType {

		ROOT_PRIMARY_EXTERNAL,

		USER_FILES_SECONDARY_EXTERNAL,

		/**
		 * User specified downloads
		 */
		CUSTOM_DOWNLOAD_EXTERNAL,

		STREAM_EXTERNAL,

		PREVIEW_EXTERNAL
	}

	public static final String COLUMN_ID = "sdistoragefolder_id";
	public static final String COLUMN_PATH = "sdistoragefolder_path";
	public static final String COLUMN_FOLDER_TYPE = "sdistoragefolder_folder_type";
	public static final String COLUMN_SIZE_BYTES = "sdistoragefolder_size_bytes";
	public static final String COLUMN_PRIMARY_EXTERNAL_STORAGE = "sdistoragefolder_primary_external_storage";

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_ID, isPrimaryKeyAutoIncremented = true)
	private Integer mId;

	/**
	 * Non-null and unique, so a path identifies a single folder row; this is why equals falls back
	 * to it.
	 */
	@JSATypedDbBase.DatabaseColumn(name = COLUMN_PATH, isNonNull = true, isUnique = true)
	private String mPath;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_FOLDER_TYPE, isNonNull = true)
	private FolderType mFolderType;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_SIZE_BYTES, isNonNull = true)
	private long mSizeBytes;

	/**
	 * Rows stored without this value read as not primary external storage.
	 */
	@JSATypedDbBase.DatabaseColumn(name = COLUMN_PRIMARY_EXTERNAL_STORAGE, isNonNull = true, defaultValue = "false")
	private boolean mPrimaryExternalStorage;

	@JSAKeep
	public SDIDbeStorageFolder() {

	}

	/**
	 * Does not validate its arguments, and leaves mId null until setId is called.
	 */
	public SDIDbeStorageFolder(final String path, final FolderType folderType, final boolean primaryExternalStorage,
			final long sizeBytes) {
		super();

		this.mPath = path;
		this.mFolderType = folderType;
		this.mPrimaryExternalStorage = primaryExternalStorage;
		this.mSizeBytes = sizeBytes;

	}

	@Override
	public Integer getId() {
		return mId;
	}

	@Override
	public String getPath() {
		return this.mPath;
	}

	@Override
	public FolderType getFolderType() {
		return this.mFolderType;
	}

	@Override
	public long getSizeBytes() {
		return this.mSizeBytes;
	}

	@Override
	public boolean isPrimaryExternalStorage() {
		return this.mPrimaryExternalStorage;
	}

	public void setId(final int id) {
		this.mId = id;
	}

	@Override
	public void setSizeBytes(final long sizeBytes) {
		this.mSizeBytes = sizeBytes;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SDIDbeStorageFolder == false) {
			return false;
		}

		final SDIDbeStorageFolder other = (SDIDbeStorageFolder) o;
		// When either id is missing, a new folder equals a stored one with the same path string;
		// paths are compared exactly, with no normalisation.
		if (mId != null && other.mId != null) {
			return mId.equals(other.mId);
		}
		return mPath.equals(other.mPath);
	}

	@Override
	public int hashCode() {
		// Adds the path hash to a hash of the id from JSAHashUtil.safeHashCode, so the result
		// changes once setId assigns an id.
		return this.mPath.hashCode() + JSAHashUtil.safeHashCode(this.mId);
	}

	@Override
	public String toString() {
		return " " + this.mId +
				" " + this.mPath + " " + this.mFolderType + " " + this.mSizeBytes;
	}

}
