/*
 * Represents one downloadable audio or media format, identified by a numeric format id, and
 * persists it in the "sdiformat" SQLite table. Objects come from three places. XML parsing derives
 * file format, bitrate and DRM flag from the id through the nested Type table. Rows are read back
 * with loadFrom. The constructor is called directly. Instance insert, update and loadFrom map the
 * fields to columns, and static helpers query by database id or format id, pick a best format from
 * a list, and create and upgrade the table. Equality, hashing and natural ordering all use the
 * format id alone.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAHashUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

@Root(strict = false)
public class SDIFormat implements Serializable, Comparable<SDIFormat> {
	
  private static final long serialVersionUID = 1927138306160450545L;
	
	/**
	 * Orders formats from highest to lowest stored bitrate; for example bitrates 320 and 128 give
	 * 128 - 320 < 0, so the 320 format sorts first.
	 */
	public static final Comparator<SDIFormat> SORT_BITRATE_DESC = new Comparator<SDIFormat>() {
		
		@Override
		public int compare(SDIFormat lhs, SDIFormat rhs) {
			return rhs.getBitrate() - lhs.getBitrate();
		}
	};

	public static final String DBID = "_id";
	public static final String FILEFORMAT = "fileformat";
	public static final String DRMFREE = "drmfree";
	public static final String BITRATE = "bitrate";
	public static final String SDIID = "sdiid";
	public static final String SDIFORMAT = "sdiformat";
	
	/**
	 * Element mappings are all optional, so a parsed format can keep the defaults: null DRM flag,
	 * bitrate -1 and null strings.
	 */
	@Element(name="description", required=false)
	private String mDescription;
	@Element(name="drmFree", required=false)
	private Boolean mDrmfree = null;
	@Element(name="bitRate", required=false)
	private int mBitrate = -1;
	@Element(name="fileFormat", required=false)
	private String mFileFormat;
	/**
	 * Local row id, set only by insert or loadFrom; it stays 0 on objects never stored.
	 */
	private long mDbId;
	private long mSdiId;
	
	public SDIFormat() {
	}
	
	public SDIFormat(long sdiId, int bitrate, String fileFormat) {
		mSdiId = sdiId;
		mBitrate = bitrate;
		mFileFormat = fileFormat;
	}
	
	public void setDbId(long dbId) {
		this.mDbId = dbId;
	}
	
	public long getDbId() {
		return mDbId;
	}
	
	// XML Mapping
	@Attribute(name="id")
	@JSAKeep
	public void setDeserializedSdiId(long deserializedSdiId) {
		// Unknown ids resolve to Type.UNKNOWN, giving file format "SDI", bitrate 0 and DRM-free
		// true.
		this.mSdiId = deserializedSdiId;
		
		// Derive the remaining format information from the id
		setFileFormat(Type.getFileFormattingForId(mSdiId));
		setBitrate(Type.getBitrateForId(mSdiId));
		setDrmfree(Type.getDrmFreeForId(mSdiId));
	}
	
	/**
	 * The getter shares the "id" attribute name so the same value is written back out when
	 * serialising.
	 */
	@Attribute(name="id")
	@JSAKeep
	public long getDeserializedSdiId() {
		return mSdiId;
	}
	
	public long getSdiId() {
		return mSdiId;
	}
	
	public void setSdiId(long iSdiId) {
		this.mSdiId = iSdiId;
	}
	
	/**
	 * Encodes the three-state flag as an int for the DRMFREE column: null gives -1, true gives 1,
	 * false gives 0.
	 */
	public int getDrmfree() {
		return mDrmfree == null ? -1 : (mDrmfree == true ? 1 : 0);
	}
	
	public void setDrmfree(Boolean drmFree) {
		this.mDrmfree = drmFree;
	}
	
	/**
	 * Inverse of getDrmfree for values read from the database; -1 or any other value besides 0 and
	 * 1 maps back to null.
	 */
	private Boolean drmFreeFromInt(int drmFree) {
		if (drmFree == 0) {
			return false;
		} else if (drmFree == 1) {
			return true;
		} else {
			return null;
		}
	}
	
	public String getDescription() {
		return mDescription;
	}

	public int getBitrate() {
		return mBitrate;
	}
	
	public void setBitrate(int bitrate) {
		this.mBitrate = bitrate;
	}
	
	public String getFileFormat() {
		return mFileFormat;
	}
	
	public void setFileFormat(String mFileFormat) {
		this.mFileFormat = mFileFormat;
	}
	
	/**
	 * Looks the id up in Type on every call; ids not in the table give UNKNOWN.
	 */
	public Type getType() {
		return Type.getById(getSdiId());
	}
	
	/**
	 * UNKNOWN has a null description, so the empty string default is returned for unlisted ids.
	 */
	public String getShortDescription() {
		return getType().getShortDescription("");
	}

	public String getLongDescription() {
		return getType().getLongDescription("");
	}

	public boolean isHDFormat() {
		return getType().isHighQuality();
	}
	
	// Overrides
	@Override
	public boolean equals(Object o) {
	  // Two formats with the same format id are equal even if their database id, bitrate or file
	  // format differ.
	  if (!(o instanceof SDIFormat)) {
	    return false;
	  }
	  return ((SDIFormat) o).mSdiId == this.mSdiId;
	}
	
	@Override
	public int hashCode() {
	  return JSAHashUtil.hashCode(this.mSdiId);
	}

	// Implementation of Comparable Interface
	@Override
	public int compareTo(SDIFormat another) {

		// Highest id first.
		
		return (int) (another.getSdiId() - this.getSdiId());
	}
	
	// Static
	public static SDIFormat getHighestQualityFormatForFormats(List<SDIFormat> formats) {
		// Sorts the caller's list in place, highest id first, and needs at least one element. When
		// the top two ids are 48 (256kbps MP3) and 45 (16-bit FLAC), the FLAC entry is returned
		// instead; for [45, 48, 26] the sorted list is [48, 45, 26] and 45 is chosen.
		Collections.sort(formats);
		if (formats.get(0).getSdiId() == 48 && formats.size() > 1
				&& formats.get(1).getSdiId() == 45) {
			return formats.get(1);
		}
		return formats.get(0);
	}

	/**
	 * Stores the format into the database
	 * 
	 * @param database
	 *          Writeable database
	 * @return True when insert was successful
	 */
	public boolean insert(SQLiteDatabase database) {

		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(FILEFORMAT, getFileFormat());
		values.put(BITRATE, getBitrate());
		values.put(DRMFREE, getDrmfree());

		// Android's insert returns -1 on failure, so the database id is only assigned on success;
		// SDIID is the null-column hack column.
		long newSdiFormatId = database.insert(SDIFORMAT, SDIID, values);

		if (newSdiFormatId == -1) {
			return false;
		}
		
		// Set the new id
		setDbId(newSdiFormatId);
		return true;
	}

	public boolean update(SQLiteDatabase database) {
		
		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(FILEFORMAT, getFileFormat());
		values.put(BITRATE, getBitrate());
		values.put(DRMFREE, getDrmfree());
		
		// Matches on both the format id and the database id, so an object that was never inserted
		// (database id 0) updates nothing.
		int affectedRows = database.update(SDIFORMAT, values, SDIID + "=? AND " + DBID + "=?",
		                                   new String[] { String.valueOf(getSdiId()), String.valueOf(getDbId())});
		
		// Reports success only when exactly one row changed.
		return affectedRows == 1 ? true : false;
	}

	/**
	 * Reads the cursor's current row into this object and returns this, so callers can chain it
	 * after new SDIFormat().
	 */
	public SDIFormat loadFrom(Cursor c) {
		
		// Cursor should always be moved before calling this method!!
		setDbId(c.getLong(c.getColumnIndex(DBID)));
		setSdiId(c.getLong(c.getColumnIndex(SDIID)));
		setBitrate(c.getInt(c.getColumnIndex(BITRATE)));
		// The DRMFREE column holds the -1/0/1 encoding written by insert and update.
		setDrmfree(drmFreeFromInt(c.getInt(c.getColumnIndex(DRMFREE))));
		setFileFormat(c.getString(c.getColumnIndex(FILEFORMAT)));
		
		return this;
	}

	/**
	 * Gets the id of the format with given SdiId
	 */
	public static long getIdForSdiId(SQLiteDatabase database, long sdiId) {
		
		String[] args = new String[] { String.valueOf(sdiId) };
		// Returns -1 both when the database is closed and when no row has this format id.
		if (database.isOpen()) {
			String usql = "SELECT " + DBID + "  FROM " + SDIFORMAT + " WHERE " + SDIID + "=?";
			Cursor c = database.rawQuery(usql, args);
			// If no row matches, moveToFirst fails and -1 is returned.
			long id = -1L;
			try {
				if (c.moveToFirst()) {
					id = c.getLong(c.getColumnIndex(DBID));
				}
			} finally {
				c.close();
			}
			return id;
		}
		return -1L;
	}
	
	/**
	 * True only when exactly one row has the id. A closed database gives false, and duplicate rows
	 * throw IllegalStateException.
	 */
	public static boolean isFormatLocal(SQLiteDatabase database, long sdiId) {
		
		String[] args = new String[] { String.valueOf(sdiId) };
		if (database.isOpen()) {
			String usql = "SELECT * " + " FROM " + SDIFORMAT + " WHERE " + SDIID + "=?";
			Cursor c = database.rawQuery(usql, args);
			int count = c.getCount();
			c.close();
			
			if (count == 0) {
				return false;
			} else if (1 == count) {
				return true;
			} else {
				throw new IllegalStateException("more than 1 format stored with sdid: " + sdiId);
			}
		}
		return false;
	}
	
	public static SDIFormat getByDbId(SQLiteDatabase database, long dbId) {
		
	  Cursor cursor = database.rawQuery("SELECT * FROM " + SDIFORMAT +
	                                    " WHERE " + DBID + "=?",
	                                    new String[]{String.valueOf(dbId)});
		
	  // Only the first matching row is loaded; an empty result gives null.
	  cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
				
		SDIFormat sdiFormat = new SDIFormat().loadFrom(cursor);
		cursor.close();
		
		return sdiFormat;
	}

	/**
	 * @return all formats stored in the database
	 */
	public static List<SDIFormat> getAll(SQLiteDatabase database) {
		
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		if (database == null)
			throw new IllegalArgumentException();
		
		List<SDIFormat> result = new ArrayList<SDIFormat>();
		
		Cursor c = database.rawQuery("SELECT * FROM " + SDIFORMAT, new String[] {});
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				
				result.add(new SDIFormat().loadFrom(c));
				c.moveToNext();
			}
			
		} finally {
			c.close();
		}
		
		return result;
	}

	/**
	 * Uses the application's shared helper to open a readable database.
	 */
	@Deprecated
	public static SDIFormat getBySdiId(long sdiId) {
		return getBySdiId(sdiId, SDIApplication.getDbHelper().getReadableDatabase());
	}
	
	/**
	 * Returns the first row with this format id, or null when none exists.
	 */
	public static SDIFormat getBySdiId(long sdiId, SQLiteDatabase database) {
	  
	  Cursor cursor = database.rawQuery("SELECT * FROM " + SDIFORMAT +
	                                    " WHERE " + SDIID + "=?",
	                                    new String[]{String.valueOf(sdiId)});
	  
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
	    cursor.close();
	    return null;
	  }
	  
	  SDIFormat format = new SDIFormat().loadFrom(cursor);
	  cursor.close();
	  
	  return format;
	}
	
	/**
	 * Returns the format with the largest id, or null for a null or empty list as judged by
	 * JSAArrayUtil.isEmpty. Unlike getHighestQualityFormatForFormats it neither sorts the list nor
	 * applies the 48/45 substitution.
	 */
	public static SDIFormat getHighestQualityFormat(List<SDIFormat> formats) {
		
		if (JSAArrayUtil.isEmpty(formats)) {
			return null;
		}
		
		SDIFormat best = null;
		for (SDIFormat format : formats) {
			// Strict comparison keeps the earlier element when ids tie.
			if (best == null || format.getSdiId() > best.getSdiId()) {
				best = format;
			}
		}
		
		return best;
	}
	
	/**
	 * True as soon as any format's Type is not marked high quality; unlisted ids map to UNKNOWN,
	 * which counts as streamable. An empty list gives false.
	 */
	public static boolean containsStreamableFormat(List<SDIFormat> formats) {
		
		for (SDIFormat format : formats) {
			if (!format.isHDFormat()) {
				return true;
			}
		}
		
		return false;
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sdiformat (" +
		   				 DBID + "           INTEGER PRIMARY KEY AUTOINCREMENT, " +
		   				 FILEFORMAT + "     TEXT, " +
		   				 DRMFREE + "        INTEGER, " +
		   				 BITRATE + "        INTEGER, " +
		   				 SDIID + "          INTEGER" +
		   				 ");");
		
		// Runs the upgrade steps from version 1 onward, so a freshly created table also gets the
		// 23-to-24 index and seeded rows.
		upgradeTable(db, 1, 36);
	}
	
	public static void upgradeTable(SQLiteDatabase db, int from, int to) {
		
		// Runs the step only when the range crosses it: from 20 to 30 runs it, from 24 to 30 does
		// not.
		if (from <= 23 && to >= 24) {
			upgradeTable_23to24(db, from, to);
		}
	}
	
	/**
	 * Seeds the table with the formats the download jobs return when given null. Each insert is
	 * preceded by a lookup, so a format id already stored, or returned by more than one getter, is
	 * inserted only once.
	 */
	private static void upgradeTable_23to24(SQLiteDatabase db, int from, int to) {
		
		// Indexes the format-id column, which the lookups by format id filter on.
		db.execSQL(JSADbBase.buildCreateIndexSQL(SDIFORMAT, false, false, new String[] { SDIID }));
		
		// Insert each of the known job formats unless it is already stored
		SDIFormat fileFormat = SDIDownloadPreviewTrackJob.getFileFormat(null);
		if (getBySdiId(fileFormat.getSdiId(), db) == null) {
			fileFormat.insert(db);
		}
		SDIFormat mobileDataFileFormat = SDIDownloadStreamTrackJob.getMobileDataFileFormat(null);
		if (getBySdiId(mobileDataFileFormat.getSdiId(), db) == null) {
			mobileDataFileFormat.insert(db);
		}
		SDIFormat wifiFileFormat = SDIDownloadStreamTrackJob.getWifiFileFormat(null);
		if (getBySdiId(wifiFileFormat.getSdiId(), db) == null) {
			wifiFileFormat.insert(db);
		}
		SDIFormat fallbackFileFormat = SDIDownloadStreamTrackJob.getFallbackFileFormat(null);
		if (getBySdiId(fallbackFileFormat.getSdiId(), db) == null) {
			fallbackFileFormat.insert(db);
		}
		SDIFormat minimumFileFormat = SDIDownloadTrackJob.getMinimumFileFormat(null);
		if (getBySdiId(minimumFileFormat.getSdiId(), db) == null) {
			minimumFileFormat.insert(db);
		}
		SDIFormat inferredFileFormat = SDIDownloadTrackJob.getInferredFileFormat(null);
		if (getBySdiId(inferredFileFormat.getSdiId(), db) == null) {
			inferredFileFormat.insert(db);
		}
		SDIFormat highQualityFileFormat = SDIDownloadTrackJob.getHighQualityFileFormat(null);
		if (getBySdiId(highQualityFileFormat.getSdiId(), db) == null) {
			highQualityFileFormat.insert(db);
		}
		SDIFormat legacyFlacFileFormat = SDIDownloadTrackJob.getLegacyFlacFileFormat(null);
		if (getBySdiId(legacyFlacFileFormat.getSdiId(), db) == null) {
			legacyFlacFileFormat.insert(db);
		}
	}
	
	// Inner Classes
	public enum Type {
		
		/**
		 * Constructor arguments in order: format id, high-quality flag, short description, long
		 * description, file format, bitrate, DRM-free. Only the MP3 and AAC entries carry a
		 * non-zero bitrate.
		 */
		FORMAT_03(3, false, "ASX", "WMA Clip", "ASX", 0, true),
		FORMAT_04(4, false, "WMV", "Windows Media Video", "WMV", 0, true),
		FORMAT_05(5, false, "WMV", "WMV clip", "WMV", 0, true),
		FORMAT_11(11, false, "ZIP", "Generic binary", "ZIP", 0, true),
		FORMAT_13(13, false, "WMV", "WMV Portable", "WMV", 0, true),
		FORMAT_14(14, false, "WMV", "Secure WMV Stream", "WMV", 0, true),
		FORMAT_15(15, false, "FLV", "H264 Clip Small", "FLV", 0, true),
		FORMAT_16(16, false, "FLV", "H264 Clip Large", "FLV", 0, true),
		FORMAT_31(31, false, "FLV", "FLV Clip", "FLV", 0, true),
		FORMAT_35(35, false, "WMV", "WMV DRM Free", "WMV", 0, true),
		FORMAT_37(37, false, "WMV", "WMV Portable DRM Free", "WMV", 0, true),
		FORMAT_09(9, false, "MP4", "Video File", "MP4", 0, true),
		FORMAT_21(21, false, "MP4", "Video File", "MP4", 0, true),
		FORMAT_10(10, false, "PDF", "PDF File", "PDF", 0, true),
		// Music formats
		FORMAT_26(26, false, "MP3", "128kbps MP3", "MP3", 128, true),
		FORMAT_56(56, false, "MP3", "160kbps MP3", "MP3", 160, true),
		FORMAT_17(17, false, "MP3", "320kbps MP3", "MP3", 320, true),
		FORMAT_33(33, false, "AAC", "320kbps AAC", "AAC", 320, true),
		FORMAT_48(48, false, "MP3", "256kbps MP3", "MP3", 256, true),
		// Lossless formats
		FORMAT_45(45, true, "16-BIT FLAC", "FLAC 16-bit 44.1kHz", "FLAC", 0, true),
		FORMAT_52(52, true, "24-BIT FLAC", "FLAC 24-bit 44.1kHz", "FLAC", 0, true),
		FORMAT_57(57, true, "24-BIT FLAC", "FLAC 24-bit 48kHz", "FLAC", 0, true),
		FORMAT_58(58, true, "24-BIT FLAC", "FLAC 24-bit 88.2kHz", "FLAC", 0, true),
		FORMAT_60(60, true, "24-BIT FLAC", "FLAC 24-bit 96kHz", "FLAC", 0, true),
		FORMAT_61(61, true, "24-BIT FLAC", "FLAC 24-bit 176.4kHz", "FLAC", 0, true),
		FORMAT_62(62, true, "24-BIT FLAC", "FLAC 24-bit 192kHz", "FLAC", 0, true),
		// MQA types
		FORMAT_72(72, true, "16-BIT MQA", "FLAC 16-bit 44.1kHz MQA", "FLAC", 0, true),
		FORMAT_73(73, true, "24-BIT MQA", "FLAC 24-bit 44.1kHz MQA", "FLAC", 0, true),
		FORMAT_74(74, true, "24-BIT MQA", "FLAC 24-bit 48kHz MQA", "FLAC", 0, true),
		FORMAT_75(75, true, "24-BIT MQA", "FLAC 24-bit 88.2kHz MQA", "FLAC", 0, true),
		FORMAT_76(76, true, "24-BIT MQA", "FLAC 24-bit 96kHz MQA", "FLAC", 0, true),
		FORMAT_77(77, true, "24-BIT MQA", "FLAC 24-bit 176.4kHz MQA", "FLAC", 0, true),
		FORMAT_78(78, true, "24-BIT MQA", "FLAC 24-bit 192kHz MQA", "FLAC", 0, true),
		FORMAT_79(79, true, "24-BIT MQA", "FLAC 24-bit 352.8kHz MQA", "FLAC", 0, true),
		FORMAT_80(80, true, "16-BIT MQA Studio", "FLAC 16-bit 44.1kHz MQA Studio", "FLAC", 0, true),
		FORMAT_81(81, true, "24-BIT MQA Studio", "FLAC 24-bit 44.1kHz MQA Studio", "FLAC", 0, true),
		FORMAT_82(82, true, "24-BIT MQA Studio", "FLAC 24-bit 48kHz MQA Studio", "FLAC", 0, true),
		FORMAT_83(83, true, "24-BIT MQA Studio", "FLAC 24-bit 88.2kHz MQA Studio", "FLAC", 0, true),
		FORMAT_84(84, true, "24-BIT MQA Studio", "FLAC 24-bit 96kHz MQA Studio", "FLAC", 0, true),
		FORMAT_85(85, true, "24-BIT MQA Studio", "FLAC 24-bit 176.4kHz MQA Studio", "FLAC", 0, true),
		FORMAT_86(86, true, "24-BIT MQA Studio", "FLAC 24-bit 192kHz MQA Studio", "FLAC", 0, true),
		FORMAT_87(87, true, "24-BIT MQA Studio", "FLAC 24-bit 352.8kHz MQA Studio", "FLAC", 0, true),
		/**
		 * Fallback returned by getById for unlisted ids; its null descriptions make the
		 * description getters return their default.
		 */
		UNKNOWN(-1, false, null, null, "SDI", 0, true);
		
		/**
		 * Per-constant data, fixed at construction and read by the static lookups below.
		 */
		private final long mSdiId;
		private final boolean mHighQuality;
		private final String mShortDescription;
		private final String mLongDescription;
		private final String mFileFormat;
		private final int mBitrate;
		private final boolean mDrmFree;
		
		// Constructors
		Type(long sdiId, boolean hq, String shortDescription, String longDescription,
		     String fileFormat, int bitrate, boolean drmFree) {
			
			mSdiId = sdiId;
			mHighQuality = hq;
			mShortDescription = shortDescription;
			mLongDescription = longDescription;
			mFileFormat = fileFormat;
			mBitrate = bitrate;
			mDrmFree = drmFree;
		}

		public long getSdiId() {
			return mSdiId;
		}

		public boolean isHighQuality() {
			return mHighQuality;
		}

		/**
		 * Returns the caller's default only when this constant has no short description, which
		 * among the constants listed is only UNKNOWN.
		 */
		public String getShortDescription(String def) {
			return mShortDescription != null ? mShortDescription : def;
		}

		public String getLongDescription(String def) {
			return mLongDescription != null ? mLongDescription : def;
		}
		
		/**
		 * Linear scan over all constants; the first with a matching id wins, and UNKNOWN is
		 * returned when none match.
		 */
		public static Type getById(long sdiId) {
			
			for (Type type : values()) {
				if (type.mSdiId == sdiId) {
					return type;
				}
			}
			return UNKNOWN;
		}
		
		/**
		 * Convenience lookups used when parsing XML; each resolves the id through getById, so
		 * unknown ids yield UNKNOWN's values.
		 */
		public static String getFileFormattingForId(long sdiId) {
			return getById(sdiId).mFileFormat;
		}
		
		public static int getBitrateForId(long sdiId) {
			return getById(sdiId).mBitrate;
		}
		
		/**
		 * Autoboxes the primitive flag, so the result is never null.
		 */
		public static Boolean getDrmFreeForId(long sdiId) {
			return getById(sdiId).mDrmFree;
		}
	}
}
