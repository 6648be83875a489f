/*
 * Represents one cached track file as a database row, with its fields mapped to columns by the
 * annotations that JSATypedDbBase reads. The constructors check their arguments and can generate a
 * random local filename. Each constructor then checks that the track source and format are allowed
 * together, using the permitted-format lists of the matching download job. At run time the row is
 * tied to a file on disk by joining its storage folder's path with the local filename. Two rows
 * are compared by database id when both have one, and otherwise by external id, format id and
 * source.
 */
package uk.co.braratra.android.library.eo.database.model;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;

public class SDIDbeCacheTrack {

	/**
	 * The constructors that take an SDITrack accept only DOWNLOAD and STREAM. The constructors
	 * that take a long id accept any source that passes the format check, so PREVIEW and CATALOG
	 * rows can only be built through them.
	 */
	public enum TrackSource {
		DOWNLOAD, STREAM, PREVIEW, CATALOG
	}

	/**
	 * New rows are INCOMPLETE unless a constructor that takes a CacheState is used;
	 * isDownloadComplete is true only for COMPLETE.
	 */
	public enum CacheState {
		INCOMPLETE, COMPLETE
	}

	/**
	 * Annotation values must be compile-time constants, so the column default is written as the
	 * enum constant's name in a string rather than taken from CacheState.INCOMPLETE.
	 */
	private static final String CACHE_STATE_INCOMPLETE = "INCOMPLETE";
	/**
	 * One generator is shared by all instances and is used only to build random local filenames.
	 */
	private static final Random sRandom = new Random();

	public static final String COLUMN_ID = "sdicachetrack_id";
	public static final String COLUMN_EXTERNAL_ID = "sdicachetrack_external_id";
	public static final String COLUMN_FORMAT_ID = "sdicachetrack_format_id";
	public static final String COLUMN_TRACK_SOURCE = "sdicachetrack_track_source";
	public static final String COLUMN_CACHE_STATE = "sdicachetrack_cache_state";
	public static final String COLUMN_CONTENT_LENGTH_BYTES = "sdicachetrack_content_length_bytes";
	public static final String COLUMN_LOCAL_FILENAME = "sdicachetrack_local_filename";
	public static final String COLUMN_LAST_ACCESS_TIMESTAMP = "sdicachetrack_last_access_timestamp";
	public static final String COLUMN_LAST_ACCESS_TIMESTAMP_UNIX = "sdicachetrack_last_access_timestamp_unix";
	public static final String COLUMN_STORAGE_FOLDER_ID = "sdicachetrack_storage_folder_id";

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_ID, isPrimaryKeyAutoIncremented = true)
	private Integer mId;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_EXTERNAL_ID, isNonNull = true)
	private String mExternalId;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_FORMAT_ID, isNonNull = true)
	private long mFormatId;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_TRACK_SOURCE, isNonNull = true)
	private TrackSource mTrackSource;
	
	@JSATypedDbBase.DatabaseColumn(name = COLUMN_CACHE_STATE, isNonNull = true, defaultValue = CACHE_STATE_INCOMPLETE)
	private CacheState mCacheState;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_CONTENT_LENGTH_BYTES, isNonNull = true)
	private Integer mContentLengthBytes;
	
	@JSATypedDbBase.DatabaseColumn(name = COLUMN_LOCAL_FILENAME, isNonNull = true)
	private String mLocalFilename;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_LAST_ACCESS_TIMESTAMP, isNonNull = true, defaultValueMethodName = "now")
	private Date mLastAccessTimestamp;

	/**
	 * setLastAccessTimestamp keeps this value in step with mLastAccessTimestamp by storing
	 * Date.getTime(), which is milliseconds since the epoch.
	 */
	@JSATypedDbBase.DatabaseColumn(name = COLUMN_LAST_ACCESS_TIMESTAMP_UNIX, isNonNull = true, defaultValue = "0", defaultValueMethodName = "nowUnix")
	private long mLastAccessTimestampUnix;

	@JSATypedDbBase.DatabaseColumn(name = COLUMN_STORAGE_FOLDER_ID)
	private SDIDbeStorageFolder mStorageFolder;

	/**
	 * The three derived fields have no columns of their own; the annotation names the getter that
	 * returns each one. Only the track has a setter.
	 */
	@JSATypedDbBase.DatabaseDerivedValue(methodName = "getDerivedFormat")
	private SDIFormat mDerivedFormat; // derived, do not set

	@JSATypedDbBase.DatabaseDerivedValue(methodName = "getDerivedTrack")
	private SDITrack mDerivedTrack; // derived, do not set

	@JSATypedDbBase.DatabaseDerivedValue(methodName = "getDerivedRelease")
	private SDIRelease mDerivedRelease; // derived, do not set

	@JSAKeep
	public SDIDbeCacheTrack() {
	}

	/**
	 * The generated filename is 32 random hex characters, a dot, and the format's file format in
	 * lower case. For example, a file format of "MP3" gives "<32 hex>.mp3".
	 */
	public SDIDbeCacheTrack(final SDITrack track, final SDIFormat format, final TrackSource trackSource,
			final int contentLengthBytes, final SDIDbeStorageFolder storageFolder) {
		this(track, format, trackSource, contentLengthBytes,
				JSARandomUtil.randomHexString(32, sRandom) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
				storageFolder);
	}

	public SDIDbeCacheTrack(final SDITrack track, final SDIFormat format, final TrackSource trackSource,
			final int contentLengthBytes, final String localFilename, final SDIDbeStorageFolder storageFolder) {
		this(track, format, trackSource, CacheState.INCOMPLETE, contentLengthBytes, localFilename, storageFolder);
	}
	
	public SDIDbeCacheTrack(final SDITrack track, final SDIFormat format, final TrackSource trackSource,
			final CacheState cacheState, final int contentLengthBytes, final SDIDbeStorageFolder storageFolder) {
		this(track, format, trackSource, cacheState, contentLengthBytes, 
			JSARandomUtil.randomHexString(32, sRandom) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
			storageFolder);
	}

	/**
	 * Rejects a null track, format, source, cache state, filename or storage folder, and any
	 * source other than DOWNLOAD or STREAM, before any field is assigned.
	 */
	public SDIDbeCacheTrack(final SDITrack track, final SDIFormat format, final TrackSource trackSource,
			final CacheState cacheState, final int contentLengthBytes, final String localFilename,
			final SDIDbeStorageFolder storageFolder) {
		super();

		if (track == null || format == null || trackSource == null || cacheState == null) {
			throw new IllegalArgumentException();
		}

		if (localFilename == null) {
			throw new IllegalArgumentException();
		}

		final boolean isDownload = trackSource.equals(TrackSource.DOWNLOAD);
		final boolean isStream = trackSource.equals(TrackSource.STREAM);
		if (isDownload == false && isStream == false) {
			throw new IllegalArgumentException("invalid track source: " + trackSource);
		}

		if (storageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}

		// The track id is stored as a decimal string, so id 42 becomes "42". The format is stored
		// by its database id, not by its SDI id.
		this.mExternalId = Long.toString(track.get_id());
		this.mFormatId = format.getDbId();
		this.mTrackSource = trackSource;
		this.mCacheState = cacheState;
		this.mContentLengthBytes = contentLengthBytes;
		this.mLocalFilename = localFilename;
		this.mStorageFolder = storageFolder;
		
		// Runs after the fields are set. It can still throw a RuntimeException for a STREAM source
		// whose format is not in the stream job's permitted list.
		SDIDbeCacheTrack.sanityCheckCacheTrackState(this.mTrackSource, format);
	}

	public SDIDbeCacheTrack(final long trackExternalId, final SDIFormat format, final TrackSource trackSource,
			final int contentLengthBytes, final SDIDbeStorageFolder storageFolder) {
		this(trackExternalId, format, trackSource, contentLengthBytes,
				JSARandomUtil.randomHexString(32, sRandom) + "." + format.getFileFormat().toLowerCase(Locale.ENGLISH),
				storageFolder);
	}

	/**
	 * Unlike the SDITrack constructors, this one always starts INCOMPLETE and does no null check
	 * on the track source itself. A null source is rejected only by sanityCheckCacheTrackState.
	 */
	public SDIDbeCacheTrack(final long trackExternalId, final SDIFormat format, final TrackSource trackSource,
			final int contentLengthBytes, final String localFilename, final SDIDbeStorageFolder storageFolder) {
		super();

		if (localFilename == null) {
			throw new IllegalArgumentException();
		}

		if (storageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}

		this.mExternalId = Long.toString(trackExternalId);
		this.mFormatId = format.getDbId();
		this.mTrackSource = trackSource;
		this.mCacheState = CacheState.INCOMPLETE;
		this.mContentLengthBytes = contentLengthBytes;
		this.mLocalFilename = localFilename;
		this.mStorageFolder = storageFolder;
	
		SDIDbeCacheTrack.sanityCheckCacheTrackState(this.mTrackSource, format);
	}

	public Integer getId() {
		return mId;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public long getFormatId() {
		return mFormatId;
	}

	public TrackSource getTrackSource() {
		return this.mTrackSource;
	}

	public CacheState getCacheState() {
		return mCacheState;
	}

	public Integer getContentLengthBytes() {
		return mContentLengthBytes;
	}

	public String getLocalFilename() {
		return mLocalFilename;
	}

	public Date getLastAccessTimestamp() {
		return mLastAccessTimestamp;
	}

	public long getLastAccessTimestampUnix() {
		return this.mLastAccessTimestampUnix;
	}

	public SDIDbeStorageFolder getStorageFolder() {
		return this.mStorageFolder;
	}

	public void setCacheState(final CacheState cacheState) {
		if (cacheState == null) {
			throw new IllegalArgumentException();
		}
		this.mCacheState = cacheState;
	}

	public void setContentLengthBytes(final int contentLengthBytes) {
		this.mContentLengthBytes = contentLengthBytes;
	}

	/**
	 * Both last-access columns are written together, so the Date and its millisecond copy always
	 * change together through this setter.
	 */
	public void setLastAccessTimestamp(final Date lastAccessTimestamp) {
		if (lastAccessTimestamp == null) {
			throw new IllegalArgumentException();
		}
		this.mLastAccessTimestamp = lastAccessTimestamp;
		this.mLastAccessTimestampUnix = lastAccessTimestamp.getTime();
	}

	public void setLocalFilename(final String localFilename) {
		if (localFilename == null) {
			throw new IllegalArgumentException();
		}
		this.mLocalFilename = localFilename;
	}

	public void setStorageFolder(final SDIDbeStorageFolder storageFolder) {
		if (storageFolder == null) {
			throw new IllegalArgumentException("storage folder cannot be null");
		}
		this.mStorageFolder = storageFolder;
	}

	/**
	 * Null-safe, so a row loaded without a cache-state value counts as not complete.
	 */
	public boolean isDownloadComplete() {
		return (this.mCacheState != null && this.mCacheState.equals(CacheState.COMPLETE));
	}

	public SDIFormat getDerivedFormat() {
		return mDerivedFormat;
	}

	public SDITrack getDerivedTrack() {
		return mDerivedTrack;
	}

	public SDIRelease getDerivedRelease() {
		return mDerivedRelease;
	}

	/**
	 * Get the local file for this track.
	 * 
	 * @param context
	 *            the current context
	 * 
	 * @return file for this track
	 * 
	 * @deprecated replaced by {@link #getLocalFile()}.
	 */
	@Deprecated
	public File getLocalFile(final Context context) {
		return this.getLocalFile();
	}

	/**
	 * Get the local file for this track.
	 * 
	 * @return file for this track
	 */
	public File getLocalFile() {
		// Requires mStorageFolder to be set; the path comes from the folder row, so moving a
		// folder changes every file resolved from it.
		return new File(this.mStorageFolder.getPath(), this.mLocalFilename);
	}

	public void setDerivedTrack(final SDITrack mDerivedTrack) {
		this.mDerivedTrack = mDerivedTrack;
	}

	@Override
	public boolean equals(final Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (o instanceof SDIDbeCacheTrack == false) {
			return false;
		}
		final SDIDbeCacheTrack other = (SDIDbeCacheTrack) o;
		// Ids are compared only when both rows are persisted. If either row is unsaved, the rows
		// are equal when external id, format id and source all match. For example, a new row and a
		// stored row for track "42", format 3 and STREAM are equal.
		if (mId != null && other.mId != null) {
			return mId.equals(other.mId);
		}
		else {
			if (mExternalId.equals(other.mExternalId) == false) {
				return false;
			}
			if (mFormatId != other.mFormatId) {
				return false;
			}
			if (this.mTrackSource.equals(other.mTrackSource) == false) {
				return false;
			}
			return true;
		}
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same three fields that equals compares when an id is missing.
		return this.mExternalId.hashCode() + JSAHashUtil.hashCode(mFormatId)
				+ this.mTrackSource.hashCode();
	}

	@Override
	public String toString() {
		return " " + getId() + " " + mExternalId + " " + mFormatId + " " + this.mTrackSource + " " + this.mCacheState
				+ " " + mContentLengthBytes + " " + mLocalFilename;
	}

	/**
	 * A DOWNLOAD source returns early and allows any format. The other sources fetch their job's
	 * permitted formats, passing a null argument, and the format must be in that list.
	 */
	private static void sanityCheckCacheTrackState(final TrackSource trackSource, final SDIFormat format) {
		if (trackSource == null || format == null) {
			throw new IllegalArgumentException();
		}

		final SDIFormat[] permittedFormats;

		if (trackSource.equals(TrackSource.DOWNLOAD)) {
			return;
		}
		else if (trackSource.equals(TrackSource.STREAM)) {
			permittedFormats = SDIDownloadStreamTrackJob.getPermittedFileFormats(null);
		}
		else if (trackSource.equals(TrackSource.PREVIEW)) {
			permittedFormats = SDIDownloadPreviewTrackJob.getPermittedFileFormats(null);
		}
		else if (trackSource.equals(TrackSource.CATALOG)) {
			permittedFormats = SDIDownloadCatalogTrackJob.getPermittedFileFormats(null);
		}
		else {
			throw new IllegalArgumentException("unknown track source: " + trackSource);
		}

		// Formats are matched by SDI id rather than database id, so any SDIFormat with the same
		// SDI id counts as permitted.
		final SDIFormat match = JSAArrayUtil.find(permittedFormats, new JSAArrayUtil.FindFunction<SDIFormat>() {
			@Override
			public boolean matches(final SDIFormat element) {
				return element.getSdiId() == format.getSdiId();
			}
		});

		if (match == null) {
			// Thrown as an unchecked RuntimeException rather than IllegalArgumentException, so it
			// propagates out of every constructor.
			throw new RuntimeException("illegal cache track combination: " + trackSource + " " + format);
		}
	}

}
