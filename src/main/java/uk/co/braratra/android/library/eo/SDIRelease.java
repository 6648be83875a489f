/*
 * Maps one row of the `sdirelease` SQLite table to a serializable object and keeps that table's
 * SQL in one place: reads, writes, list and search queries, and schema creation and upgrades.
 * Single-row lookups go through `loadFrom`, and writes go through `insert` or `update`, which
 * build the same ContentValues. The list queries join `sdirelease` to `sdiartist` through
 * `sdireleaseartist`, so a release with several artists yields one row per artist. Two nested
 * enums turn the stored cache-state text into decisions: `CacheState` names how many tracks are
 * cached, and `DownloadAction` derives what a download button should offer.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.ui.helper.SDISharableRelease;
import uk.co.braratra.android.library.util.SDICharacterUtil;

/**
 * Each instance mirrors one `sdirelease` row. Its field defaults (empty strings, zeros, available
 * true, cache state null) are what a fresh object writes if no setter is called before `insert`.
 */
@SuppressWarnings("UnusedDeclaration")
public class SDIRelease implements Serializable, SDISharableRelease {

    public static final String AS_SDIRELEASE_AVAILABLE_IDS = "available_sdirelease_ids";
    public static final String AS_SDIRELEASE_COUNT = "sdirelease_count";
    public static final String AS_SDIRELEASE_AVAILABLE = "available_sdirelease_count";

    public static final String AS_SDIRELEASE_ID = "sdirelease_id";
    public static final String AS_SDIRELEASE_TITLE = "sdirelease_title";
    public static final String AS_SDIRELEASE_SORT_TITLE = "sdirelease_sort_title";
    public static final String AS_SDIRELEASE_SDIID = "sdirelease_sdiid";
    public static final String AS_SDIRELEASE_VERSION = "sdirelease_version";
    public static final String AS_SDIRELEASE_EXPLICIT = "sdirelease_explicit";
    public static final String AS_SDIARTIST_ID = "sdiartist_id";
    public static final String AS_SDIARTIST_SDIID = "sdiartist_sdiid";
    public static final String COLUMN_AVAILABLE = "sdirelease_available";

    /**
     * These two values are what the `releasetype` column holds. The queries below compare against
     * them directly, and `upgradeTable_3to4` gives existing rows 0 by default.
     */
    public static final int RELEASE_TYPE_7DI = 0;
    public static final int RELEASE_TYPE_LOCAL = 1;
    
    /**
     * Table and column names, used both for SQL text and for `Cursor.getColumnIndex` lookups in
     * `loadFrom`. Renaming one changes both the schema and every read.
     */
    public static final String SDIRELEASE = "sdirelease";
    public static final String TITLE = "title";
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";
    public static final String RELEASETYPE = "releasetype";
    public static final String PURCHASEDATE = "purchasedate";
    public static final String HASMULTIPLEARTISTSFLAG = "hasmultipleartistsflag";
    public static final String RELEASEDDATE = "releaseddate";
    public static final String IMAGE = "image";
    public static final String LABEL = "label";
    public static final String URL = "url";
    @Deprecated
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    @Deprecated
    private static final String ISDOWNLOADEDFLAG = "isdownloadedflag";
    public static final String DOWNLOADDATE = "downloaddate";
    public static final String PROXY_RELEASE_ID = "proxy_release_id";
    public static final String STRIPPED_TITLE = "stripped_title";
    public static final String CACHE_STATE = "sdirelease_cachestate";
    public static final String EXPLICIT = "explicit";

    private static final long serialVersionUID = -5501305403554405703L;
    private String title = "";
    private long _id;
    private long sdiId;
    private String version = "";
    private String type = "";
    private String image = "";
    private String url = "";
    private int releaseType = 0;
    private long purchaseDate = 0;
    private long downloadDate = 0;
    private int hasMultipleArtistsFlag = 0;
    private String releaseDate = "";
    /**
     * Null means no cache state is known, which is also what a SQL NULL loads as. Callers that
     * need a value go through `getCacheState(CacheState)`, which substitutes a fallback.
     */
    private CacheState mCacheState = null;
    private String label = "";
    /**
     * Stored as an int; only the value 1 counts as explicit in `isExplicit`. Any other value,
     * including 0 from the default, reads as not explicit.
     */
    private int explicit = 0;
	/**
	 * Defaults to true, matching the column's `DEFAULT 1`. `loadFrom` leaves it at true when the
	 * cursor lacks the column.
	 */
	private boolean mAvailable = true;

	public long get_id() {
        return _id;
    }
    public void set_id(long id) {
        this._id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public long getSdiId() {
        return sdiId;
    }
    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }
	public void setCacheState(CacheState cacheState) {
		mCacheState = cacheState;
	}
	public CacheState getCacheState() {
		return mCacheState;
	}
	/**
	 * Returns the stored state, or the caller's fallback when none is set. The stored field is not
	 * changed.
	 */
	public CacheState getCacheState(CacheState cacheStateIfNull) {
		return (mCacheState != null ? mCacheState : cacheStateIfNull);
	}
	/**
	 * A release with no cache state counts as having nothing cached, so this returns false. Only
	 * `ALL_DOWNLOAD_TRACKS_CACHED` makes it true.
	 */
	public boolean isCacheStateDownloaded() {
		return getCacheState(CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED).isAllDownloadTracksCached();
	}
	/**
	 * Passes the raw field, which may be null. `DownloadAction.getDownloadAction` treats null as
	 * nothing cached, so a release never given a state yields `DOWNLOAD`.
	 */
	public DownloadAction getDownloadAction(boolean isPurchased) {
		return DownloadAction.getDownloadAction(mCacheState, isPurchased);
	}
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    
	@Deprecated
	public String getType() {
        return type;
    }
    
	@Deprecated
	public void setType(String type) {
        this.type = type;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public int getReleaseType() {
        return releaseType;
    }
    public void setReleaseType(int releaseType) {
        this.releaseType = releaseType;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public long getPurchaseDate() {
        return purchaseDate;
    }
    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
    public int getHasMultipleArtistsFlag() {
        return hasMultipleArtistsFlag;
    }
    public void setHasMultipleArtistsFlag(int isComp) {
        this.hasMultipleArtistsFlag = isComp;
    }

	@Deprecated
	public long getDownloadDate() {
        return downloadDate;
    }

	@Deprecated
	public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }
    public String getReleaseDate() {
        return releaseDate;
    }
    /**
     * Parses the stored text each call. It returns null when the text is null or is not an ISO
     * date or date-time.
     */
    public Date getReleaseDateDate() {
        return getReleaseDate(releaseDate);
    }
    public boolean isReleased() {
        return SDIRelease.isReleased(releaseDate);
    }
    public void setReleaseDate(String releasedDate) {
        this.releaseDate = releasedDate;
    }

    /**
     * Local releases are never downloadable. Other releases are downloadable once their release
     * date has passed, or when that date is empty or unparseable, because `isReleased` treats
     * those as released.
     */
    public boolean isDownloadable() {
    	if(releaseType == SDIRelease.RELEASE_TYPE_LOCAL) {
    		return false;
    	} else {
    		return isReleased();
    	}
    }
    
    /**
     * For non-local releases, this is true only when every track is cached at stream quality or
     * better. `ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED` and a null state both give false.
     */
    public boolean isDownloaded() {
    	if(releaseType == SDIRelease.RELEASE_TYPE_LOCAL) {
    		return false;
    	} else {
    		return getCacheState(CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED).isAllStreamOrDownloadTracksCachedOrHigher();
    	}
    }

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Strict comparison: 1 is explicit, while 0, other integers and the default are not.
	 */
	public boolean isExplicit() {
		return explicit == 1;
	}
	
	public void setExplicit(int explicit) {
		this.explicit = explicit;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public void setAvailable(boolean available) {
		mAvailable = available;
	}

	@Override
	public String getRawShareUrl() {
		return url;
	}

	@Override
	public String getDisplayShareUrl() {
		return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
	}

	@Override
	public boolean isShareable() {
		// A release can be shared only when it has a non-empty URL. Both null and "" make this
		// false.
		return !TextUtils.isEmpty(url);
	}

	@Override
	public long getReleaseSdiId() {
		return sdiId;
	}

	/**
     * Return true if the string containing a date, whether the date is in the past.
     * If the string is empty or cannot be parsed, return true.
     * @param date String containing a date.
     */
    public static boolean isReleased(String date) {
        // Missing dates count as released, so a release without date data is never held back by
        // `isDownloadable`.
        if (date == null || date.equals("")) {
            return true;
        }
        // A string that cannot be parsed also counts as released.
        Date d = getReleaseDate(date);
        if(d == null) {
            return true;
        }
        // Strictly after: a date equal to the current instant to the millisecond is not yet
        // released. A future ISO timestamp gives false until that moment passes.
        return new Date().after(d);
    }
    
    public static boolean isReleased(Date date) {
        if (date == null) {
            return true;
        }
        return new Date().after(date);
    }

    /**
     * Return a date from the string parameter.
     * @return date or null if it couldn't parse it
     */
    public static Date getReleaseDate(String dateString) {
    	if(dateString == null) {
    		return null;
    	}
        // The Joda ISO parser accepts date-only or full date-time text. Any exception it throws,
        // including for malformed input, is caught below and becomes null.
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
        Date date;
        try {
            long millis = formatter.parseMillis(dateString);

            date = new Date(millis);
        } catch (Exception e) {
            return null;
        }
        return date;
    }

	/**
	 * @param excludeUncached Exclude 7digital releases that have no cached tracks
	 */
	public static String getAllReleasesQueryString(boolean excludeProxied, boolean excludeUncached) {
		StringBuilder sb = new StringBuilder();
		// The column order matters beyond the aliases. `getAllReleasesAsMusicItems` and
		// `getSearchAllReleasesAsMusicItems` read positions 2 (artist _id), 3 (release _id), 4
		// (release sdiid) and 10 (artist sdiid) by index, so inserting or reordering columns
		// before position 11 breaks them.
		sb.append("SELECT ");
		sb.append("sdirelease.title, ");
		sb.append("sdiartist.name, ");
		sb.append("sdiartist._id as sdiartist_id, ");
		sb.append("sdirelease._id as sdirelease_id, ");
		sb.append("sdirelease.sdiid as sdirelease_sdiid, ");
		sb.append("sdirelease.releasetype, ");
		sb.append("sdirelease.isdownloadedflag, ");
		sb.append("sdirelease.hasmultipleartistsflag, ");
		sb.append("sdirelease.downloaddate, ");
		sb.append("sdirelease.label, ");
		sb.append("sdiartist.sdiid as sdiartist_sdiid, ");
		sb.append("sdirelease.releaseddate, ");
		sb.append("sdirelease.image, ");
		sb.append("sdirelease._id, ");
		sb.append("sdirelease.sdirelease_available, ");
		// Yields 1 when a download date is recorded and 0 otherwise, exposed as the `downloaded`
		// column.
		sb.append("(sdirelease.downloaddate != 0) as downloaded, ");
		sb.append("sdirelease.explicit, ");
		// Only type-0 releases report their stored cache state. Local releases always report
		// `ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED`, whatever the column holds.
		sb.append("CASE WHEN sdirelease.releasetype = 0 THEN sdirelease.sdirelease_cachestate ELSE '"+CacheState.ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED.toString()+"' END AS "+SDIRelease.CACHE_STATE+", ");
		// The sort title prefers the diacritic-stripped copy written by `insert` and `update`. It
		// falls back to the raw title for rows where that column is NULL, such as rows from before
		// the column was added.
		sb.append("CASE WHEN sdirelease.stripped_title IS NOT NULL THEN sdirelease.stripped_title ELSE sdirelease.title END AS "+SDIRelease.AS_SDIRELEASE_SORT_TITLE+" ");
		sb.append("FROM ");
		sb.append("sdirelease, ");
		sb.append("sdiartist, ");
		sb.append("sdireleaseartist ");
		// An implicit inner join: releases with no `sdireleaseartist` link are left out, and a
		// release linked to two artists appears twice.
		sb.append("WHERE ");
		sb.append("sdirelease._id = sdireleaseartist.releaseid ");
		sb.append("AND sdiartist._id = sdireleaseartist.artistid ");
		// With `excludeProxied` false, only type-0 releases are returned. With it true, local
		// releases are also kept, but only if `linkProxyReleases` has not given them a
		// `proxy_release_id`.
		if(!excludeProxied) {
			sb.append("AND sdirelease.releasetype = "+RELEASE_TYPE_7DI+" ");
		} else {
			sb.append("AND (sdirelease.releasetype = "+RELEASE_TYPE_7DI+" OR sdirelease."+SDIRelease.PROXY_RELEASE_ID+" IS NULL) ");
		}
		if(excludeUncached) {
			// Local releases always pass this filter. For others, the stored state must differ
			// from the no-tracks value, and a NULL state also fails the `!=` test in SQL, so those
			// rows are dropped too.
			sb.append("AND (sdirelease.releasetype = "+RELEASE_TYPE_LOCAL+" OR sdirelease.sdirelease_cachestate != '"+CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED.toString()+"' ) ");
		}
		return sb.toString();
	}

	public static Cursor getAllReleasesCursor(SQLiteDatabase database, int sortType, boolean excludeProxied, boolean excludeUncached) {
		// `sortType` must be one of the three accepted values. Any other value throws
		// IllegalArgumentException before the query runs.
		String statement = getAllReleasesQueryString(sortType, excludeProxied, excludeUncached);
		return database.rawQuery(statement, null);
	}

	public static String getAllReleasesQueryString(int sortType, boolean excludeProxied, boolean excludeUncached) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAllReleasesQueryString(excludeProxied, excludeUncached)).append(" ");
		// The base query ends with a space, and another space is added here, so the SQL stays
		// well-formed without further padding.
		sb.append("ORDER BY ").append(getAllReleasesOrderByStatement(sortType)).append(" ");
		return sb.toString();
	}

	// sort types: 20 = by title, 21 = by purchase date, 22 = by download date
	private static String getAllReleasesOrderByStatement(int sortType) {
		// Title order ignores case through SQLite's NOCASE collation. For example, "abc" and "ABC"
		// sort together.
		if(sortType == SDIConstants.SHARED_SORT_TYPE_ATOZ) {
			return AS_SDIRELEASE_SORT_TITLE + " COLLATE NOCASE";
		} else if(sortType == SDIConstants.SHARED_SORT_TYPE_PURCHASE_DATE) {
			// The release type is the primary key, so type-0 releases (0) come before local ones
			// (1). Within each group the newest purchase comes first, and ties fall back to the
			// case-insensitive sort title.
			return "sdirelease.releasetype, sdirelease.purchasedate DESC, " + AS_SDIRELEASE_SORT_TITLE + " COLLATE NOCASE";
		} else if(sortType == SDIConstants.SHARED_SORT_TYPE_DOWNLOAD_DATE) {
			return "sdirelease.releasetype, sdirelease.downloaddate DESC, " + AS_SDIRELEASE_SORT_TITLE + " COLLATE NOCASE";
		} else {
			// An unknown sort type fails when the query is built, not when it runs.
			throw new IllegalArgumentException("invalid sort type: " + sortType);
		}
	}

	public static JSATuple<String, String[]> getSearchAllReleasesQueryString(String searchText, boolean excludeProxied, boolean excludeUncached) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAllReleasesQueryString(excludeProxied, excludeUncached)).append(" ");
		// The search text is wrapped as `%text%` for a substring match and bound twice, once for
		// each `?`. A `%` or `_` inside the text is not escaped, so it still acts as a LIKE
		// wildcard.
		String[] searchQueryArgs = new String[] { "%" + searchText + "%", "%" + searchText + "%" };
		// This is appended after the base filters and has no ORDER BY. Rows therefore come back in
		// whatever order SQLite produces, and a match on either the sort title or any linked
		// artist name keeps the row.
		sb.append("AND ").append("(").append(AS_SDIRELEASE_SORT_TITLE).append(" LIKE ? OR sdiartist.name LIKE ? )");
		return new JSATuple<String, String[]>(sb.toString(), searchQueryArgs);
	}

	/**
     * Returns the id, download date and purchase date of all 7digital releases.
     */
    public static Cursor getAllLockerReleases(SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Reads the release table alone, with no artist join, so each type-0 release appears
		// exactly once.
		qb.setTables(SDIRELEASE);
		qb.appendWhere(SDIRELEASE + "." + SDIRelease.RELEASETYPE + "=" + SDIRelease.RELEASE_TYPE_7DI);
		return qb.query(db, new String[]{
				SDIRelease.SDIRELEASE+"."+SDIRelease.ID,
				SDIRelease.SDIRELEASE+"."+SDIRelease.DOWNLOADDATE,
				SDIRelease.SDIRELEASE+"."+SDIRelease.PURCHASEDATE
		}, null, null, null, null, null);
	}

    /**
     * Gets an SDIRelease by its local id.
     */
	@Deprecated
	public static SDIRelease getById(long id) {
		return getById(SDIApplication.getDbHelper().getWritableDatabase(), id);
	}

	public static SDIRelease getById(SQLiteDatabase database, long id) {
		SDIRelease release = null;
		Cursor cursor = null;
		try {
			// The id is bound as a parameter, not concatenated into the SQL. `SELECT *` supplies
			// every column `loadFrom` looks up by name.
			String query = "SELECT * FROM " + SDIRELEASE + " WHERE " + ID + "=?";

			cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
			// A missing row leaves `release` null, so the method returns null. The `finally` block
			// closes the cursor on every path, including the early return.
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() == 0) {
					return null;
				}
				release = new SDIRelease().loadFrom(cursor);
			}
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return release;
	}

	@Deprecated
	public static SDIRelease getBySdiIdAndType(long sdiId, int releaseType) {
		return getBySdiIdAndType(SDIApplication.getDbHelper().getWritableDatabase(), sdiId, releaseType);
	}

	public static SDIRelease getBySdiIdAndType(SQLiteDatabase database, long sdiId, int releaseType) {
		SDIRelease release = null;
		Cursor cursor = null;
		try {
			// If several rows share the same sdiid and type, only the first one returned is
			// loaded.
			String query = "SELECT * FROM " + SDIRELEASE + " WHERE " + SDIID + "=? AND " + RELEASETYPE + "=?";

			cursor = database.rawQuery(query, new String[]{String.valueOf(sdiId), String.valueOf(releaseType)});
			if (cursor != null) {
				// An empty result returns null here, and the `finally` block still closes the
				// cursor.
				if (cursor.moveToFirst() == false) {
					return null;
				}
				if (cursor.getCount() == 0) {
					return null;
				}
				release = new SDIRelease().loadFrom(cursor);
			}
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return release;
    }

    public SDIRelease loadFrom(Cursor cursor) {
        // Every column below is looked up by name, so the cursor must include them all. The
        // exception is `COLUMN_AVAILABLE`, which is checked first. A NULL text column loads as
        // null, replacing the field's "" default.
        set_id(cursor.getLong(cursor.getColumnIndex(SDIRelease.ID)));
        setUrl(cursor.getString(cursor.getColumnIndex(SDIRelease.URL)));
        setTitle(cursor.getString(cursor.getColumnIndex(SDIRelease.TITLE)));
        setSdiId(cursor.getLong(cursor.getColumnIndex(SDIRelease.SDIID)));
        setVersion(cursor.getString(cursor.getColumnIndex(SDIRelease.VERSION)));
        setType(cursor.getString(cursor.getColumnIndex(SDIRelease.TYPE)));
        setImage(cursor.getString(cursor.getColumnIndex(SDIRelease.IMAGE)));
        setReleaseType(cursor.getInt(cursor.getColumnIndex(SDIRelease.RELEASETYPE)));
        setDownloadDate(cursor.getLong(cursor.getColumnIndex(SDIRelease.DOWNLOADDATE)));
        setReleaseDate(cursor.getString(cursor.getColumnIndex(SDIRelease.RELEASEDDATE)));
        setLabel(cursor.getString(cursor.getColumnIndex(SDIRelease.LABEL)));
        setPurchaseDate(cursor.getLong(cursor.getColumnIndex(SDIRelease.PURCHASEDATE)));
        setHasMultipleArtistsFlag(cursor.getInt(cursor.getColumnIndex(SDIRelease.HASMULTIPLEARTISTSFLAG)));
        setExplicit(cursor.getInt(cursor.getColumnIndex(SDIRelease.EXPLICIT)));
		// Cursors from tables that predate the available column, or from projections without it,
		// leave `mAvailable` at its current value. Any non-zero integer counts as available.
		if(cursor.getColumnIndex(SDIRelease.COLUMN_AVAILABLE) != -1) {
			setAvailable(cursor.getInt(cursor.getColumnIndex(SDIRelease.COLUMN_AVAILABLE)) != 0);
		}
        // A NULL column leaves the state unset. A non-null name must match a `CacheState` constant
        // exactly, otherwise `valueOf` throws IllegalArgumentException. The lenient alternative is
        // `CacheState.parse`.
        setCacheState(cursor.isNull(cursor.getColumnIndex(SDIRelease.CACHE_STATE)) ? null : CacheState.valueOf(cursor.getString(cursor.getColumnIndex(SDIRelease.CACHE_STATE))));
        return this;
    }

    public long insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(SDIRelease.SDIID, this.getSdiId());
        values.put(SDIRelease.TITLE, this.getTitle());
        values.put(SDIRelease.IMAGE, this.getImage());
        values.put(SDIRelease.URL, this.getUrl());
        values.put(SDIRelease.TYPE, this.getType());
        values.put(SDIRelease.VERSION, this.getVersion());
        values.put(SDIRelease.RELEASETYPE, this.getReleaseType());
        values.put(SDIRelease.DOWNLOADDATE, this.getDownloadDate());
        values.put(SDIRelease.PURCHASEDATE, this.getPurchaseDate());
        values.put(SDIRelease.LABEL, this.getLabel());
        values.put(SDIRelease.RELEASEDDATE, this.getReleaseDate());
        values.put(SDIRelease.HASMULTIPLEARTISTSFLAG, this.getHasMultipleArtistsFlag());
        // Stores the boolean, which SQLite keeps as 1 or 0. Any original value other than 0 or 1
        // is therefore normalised on write.
        values.put(SDIRelease.EXPLICIT, this.isExplicit());
		values.put(SDIRelease.COLUMN_AVAILABLE, this.isAvailable() ? 1 : 0);
		values.put(SDIRelease.CACHE_STATE, mCacheState != null ? mCacheState.toString() : null);
		// The stripped title is recomputed on every write, so the sort and search queries stay
		// consistent with the current title. A null title writes NULL, and the queries then fall
		// back to `title`.
		values.put(SDIRelease.STRIPPED_TITLE, this.getTitle() != null ? SDICharacterUtil.stripDiacritics(this.getTitle()) : null);
        // The returned row id becomes this object's `_id`. Android's `insert` returns -1 when the
        // insert fails, and that value is stored and returned too.
        this.set_id(db.insert(SDIRELEASE, SDIRelease.SDIID, values));
        return this.get_id();
    }

    public void update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(SDIRelease.SDIID, this.getSdiId());
        values.put(SDIRelease.TITLE, this.getTitle());
        values.put(SDIRelease.IMAGE, this.getImage());
        values.put(SDIRelease.URL, this.getUrl());
        values.put(SDIRelease.TYPE, this.getType());
        values.put(SDIRelease.VERSION, this.getVersion());
        values.put(SDIRelease.RELEASETYPE, this.getReleaseType());
        values.put(SDIRelease.DOWNLOADDATE, this.getDownloadDate());
        values.put(SDIRelease.PURCHASEDATE, this.getPurchaseDate());
        values.put(SDIRelease.LABEL, this.getLabel());
        values.put(SDIRelease.RELEASEDDATE, this.getReleaseDate());
        values.put(SDIRelease.HASMULTIPLEARTISTSFLAG, this.getHasMultipleArtistsFlag());
        values.put(SDIRelease.EXPLICIT, this.isExplicit());
		values.put(SDIRelease.COLUMN_AVAILABLE, this.isAvailable() ? 1 : 0);
		values.put(SDIRelease.CACHE_STATE, mCacheState != null ? mCacheState.toString() : null);
		values.put(SDIRelease.STRIPPED_TITLE, this.getTitle() != null ? SDICharacterUtil.stripDiacritics(this.getTitle()) : null);
        // Both the stored sdiid and the `_id` must match this object's values. Changing `sdiId` on
        // a loaded object means no row matches, and nothing is written.
        db.update(SDIRELEASE, values, SDIRelease.SDIID + "=? AND " + SDIRelease.ID + "=?",
                                            new String[]{ String.valueOf(this.getSdiId()), String.valueOf(this.get_id()) });
    }

    public void updateInNewThread(final SQLiteDatabase database) {
        // The write happens on a new, unmanaged thread. This method returns before the row
        // changes, no result or error reaches the caller, and the object must not be modified
        // until the thread finishes.
        new Thread() {
            @Override
            public void run() {
                update(database);
            }
        }.start();
    }

    public static boolean delete(long releaseId, SQLiteDatabase database) {
		// True when at least one row with this `_id` was removed. Link rows in `sdireleaseartist`
		// are not touched here.
		return database.delete(SDIRELEASE, ID + "=?", new String[] { String.valueOf(releaseId) }) != 0;
    }

	@Deprecated
	public static long getIdForSdiIdAndType(long sdiId, int releaseType) {
		return getIdForSdiIdAndType(SDIApplication.getDbHelper().getReadableDatabase(), sdiId, releaseType);
	}

	public static long getIdForSdiIdAndType(SQLiteDatabase database, long sdiId, int releaseType) {
		Cursor cursor = null;
		try {
			String query = "SELECT "+ID+"  FROM " + SDIRELEASE + " WHERE " + SDIID + "=? AND " + RELEASETYPE + "=?";

			cursor = database.rawQuery(query, new String[]{String.valueOf(sdiId), String.valueOf(releaseType)});
			// Returns -1 when no row has this sdiid and type. With several matches, the first
			// row's `_id` is returned.
			return (cursor.moveToFirst()) ? cursor.getLong(cursor.getColumnIndex(ID)) : -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Deprecated
	public static long getSdiIdForId(long id) {
		return getSdiIdForId(SDIApplication.getDbHelper().getWritableDatabase(), id);
	}

	public static long getSdiIdForId(SQLiteDatabase database, long id) {
		Cursor cursor = null;
		try {
			String query = "SELECT "+SDIID+"  FROM " + SDIRELEASE + " WHERE " + ID + "=?";

			cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
			// Returns -1 when no row has this `_id`.
			return (cursor.moveToFirst()) ? cursor.getLong(cursor.getColumnIndex(SDIID)) : -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Deprecated
	public static boolean isReleaseLocal(long sdiId, int releaseType) {
		return isReleaseLocal(SDIApplication.getDbHelper().getWritableDatabase(), sdiId, releaseType);
	}
	
	public static boolean isReleaseLocal(SQLiteDatabase database, long sdiId, int releaseType) {
		Cursor cursor = null;
		boolean result = true;
		try {
			String query = "SELECT "+ID+"  FROM " + SDIRELEASE + " WHERE " + SDIID + "=? AND " + RELEASETYPE + "=?";
	
			cursor = database.rawQuery(query, new String[]{String.valueOf(sdiId), String.valueOf(releaseType)});
			// No match gives false and exactly one gives true. More than one row throws, because
			// the count is checked before the cursor is closed.
			int count = cursor.getCount();
			if (count == 0) {
				result = false;
			} else if (1 != count) {
				throw new IllegalStateException("more than 1 release stored with sdid: " + sdiId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private static final String ARTIST_ALIAS = "release_artist";
	private static final String PROXY_ARTIST_ALIAS = "proxy_artist";
	/**
	 * The proxy artist is the `sdiartist` row whose `_id` matches the direct artist's
	 * `proxy_artist_id`. The alias constants keep the join and both WHERE tests in step.
	 */
	private static final String PROXY_ARTIST_ALIAS_JOIN_CONDITION = PROXY_ARTIST_ALIAS + "." + ID + " = " + ARTIST_ALIAS + ".proxy_artist_id";
	private static final String PROXY_ARTIST_ALIAS_EQUALS_ARTIST_ID = PROXY_ARTIST_ALIAS + "." + ID + " = ?";
	private static final String ARTIST_ALIAS_EQUALS_ARTIST_ID = ARTIST_ALIAS + "." + ID + " = ?";

	public static String getDirectAndProxyReleasesForArtistQueryString(int sortType, boolean excludeProxied, boolean excludeUncached) {
		// The base query always ends with a space, so "ORDER BY" can be appended directly. The
		// proxy condition is always included, so the caller must bind two artist ids.
		return getDirectAndOptionallyProxyReleasesForArtistQueryString(true, excludeProxied, excludeUncached)
				+"ORDER BY "+getAllReleasesOrderByStatement(sortType);
	}

	/**
	 * @return the artist id twice, one for each artist placeholder of the query
	 */
	public static String[] getDirectAndProxyReleasesForArtistQueryStringArgs(long artistId) {
		// Both `?` placeholders take the same id. This matches a release when either its direct
		// artist or that artist's proxy artist has the id.
		return new String[] { String.valueOf(artistId), String.valueOf(artistId) };
	}
	
	/**
	 * Return a query string, to be used in conjunction with a string array of artist ids.
	 * If includeProxy is false, the query has only one artist id placeholder.
	 */
	public static String getDirectAndOptionallyProxyReleasesForArtistQueryString(boolean includeProxy, boolean excludeProxied, boolean excludeUncached) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(SDIRELEASE).append(".").append(ID).append(" AS ").append(AS_SDIRELEASE_ID).append(", ");
		// The explicit `_id` alias comes first, then every `sdirelease` column. As a result the
		// cursor has two columns holding the release id, and `getColumnIndex(ID)` still finds
		// `_id` through `sdirelease.*`.
		sb.append(SDIRELEASE).append(".* ").append(", ");
		sb.append("CASE WHEN sdirelease.stripped_title IS NOT NULL THEN sdirelease.stripped_title ELSE sdirelease.title END AS "+SDIRelease.AS_SDIRELEASE_SORT_TITLE+", ");
		// Reports the proxy artist's sdiid when a proxy exists, and the direct artist's otherwise.
		// `hasVariousArtists` reads this column to recognise the various-artists id.
		sb.append("COALESCE(").append(PROXY_ARTIST_ALIAS).append(".").append(SDIID)
				.append(", ")
				.append(ARTIST_ALIAS).append(".").append(SDIID)
				.append(") AS ").append(AS_SDIARTIST_SDIID).append(" ");
		sb.append("FROM ");
		sb.append(SDIRELEASE).append(" ");
		// Inner joins drop releases without an artist link. A release with several matching
		// artists can appear more than once.
		sb.append("INNER JOIN sdireleaseartist ON sdireleaseartist.releaseid = sdirelease._id ");
		sb.append("INNER JOIN sdiartist AS ").append(ARTIST_ALIAS).append(" ON ")
				.append(ARTIST_ALIAS).append(".").append(ID)
				.append(" = ")
				.append("sdireleaseartist").append(".").append("artistid").append(" ");
		// The outer join keeps artists without a proxy. In that case the proxy columns are NULL,
		// and the proxy test in the WHERE clause never matches.
		sb.append("LEFT OUTER JOIN sdiartist AS ").append(PROXY_ARTIST_ALIAS).append(" ON ").append(PROXY_ARTIST_ALIAS_JOIN_CONDITION).append(" ");
		sb.append("WHERE ");
		sb.append("( ");
		sb.append(ARTIST_ALIAS_EQUALS_ARTIST_ID).append(" ");
		// Without the proxy clause the query has a single `?`. Binding the two-element array from
		// `getDirectAndProxyReleasesForArtistQueryStringArgs` would then not fit it.
		sb.append(includeProxy ? "OR " + PROXY_ARTIST_ALIAS_EQUALS_ARTIST_ID + " " : "");
		sb.append(") ");
		sb.append("AND ");
		// The parentheses are needed because the `OR` below must not bind against the artist
		// condition. With `excludeProxied` false, only type-0 releases remain.
		if(excludeProxied) {
			sb.append("( ");
		}
		sb.append(SDIRELEASE).append(".").append(RELEASETYPE).append(" = ").append(RELEASE_TYPE_7DI).append(" ");
		if(excludeProxied) {
			sb.append("OR "+SDIRELEASE+"."+PROXY_RELEASE_ID+" IS NULL) ");
		}
		// This is the same cache filter as the all-releases query: local releases always pass, and
		// type-0 releases with a NULL or no-tracks state are dropped.
		if(excludeUncached) {
			sb.append("AND (sdirelease.releasetype = "+RELEASE_TYPE_LOCAL+" OR sdirelease.sdirelease_cachestate != '"+CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED.toString()+"' ) ");
		}
		return sb.toString();
	}

    public static Cursor getAllReleasesSdiIdByType(SQLiteDatabase database, int releaseType) {
		// Returns title, sdiid and `_id` for every release of the given type, unsorted. The caller
		// owns and must close the cursor.
		return database.rawQuery("SELECT " + TITLE + "," + SDIID + "," + ID + " FROM " + SDIRELEASE + " WHERE " + RELEASETYPE + "=?", new String[]{String.valueOf(releaseType)});
	}

	@Deprecated
	public static Cursor getReleaseWithTitleLikeQuery(String name) {
		return getReleaseWithTitleLikeQuery(SDIApplication.getDbHelper().getWritableDatabase(), name);
	}

	public static Cursor getReleaseWithTitleLikeQuery(SQLiteDatabase database, String name) {
		// A substring match on the raw title only, not on `stripped_title`, so accented and
		// unaccented spellings do not match each other. The caller closes the cursor.
		return database.rawQuery("SELECT " + ID + "," + SDIID + "," + TITLE + "," + RELEASETYPE + "  FROM " + SDIRELEASE + " WHERE " + TITLE + " LIKE ?", new String[]{"%" + name + "%"});
	}

	/**
	 * Return a list of music items that are stored in the release table
	 */
	public static List<SDIMusicItem> getAllReleasesAsMusicItems(SQLiteDatabase database, int sortType, boolean excludeProxied, boolean excludeUncached) {
		List<SDIMusicItem> results = new ArrayList<SDIMusicItem>();
		Cursor cursor = null;
		try {
			cursor = getAllReleasesCursor(database, sortType, excludeProxied, excludeUncached);
			if(cursor != null && cursor.moveToFirst()) {
				// Walks every row of the joined query, so a release with two artists produces two
				// items.
				while(!cursor.isAfterLast()) {
					SDIMusicItem item = new SDIMusicItem();
					item.setArtistName(cursor.getString(cursor.getColumnIndex("name")));
					// Positional reads rely on the column order of `getAllReleasesQueryString`: 10
					// is the artist sdiid, 4 the release sdiid, 3 the release `_id` and 2 the
					// artist `_id`.
					item.setArtistSdiId(cursor.getLong(10));
					item.setLabel(cursor.getString(cursor.getColumnIndex(SDIRelease.LABEL)));
					item.setReleaseDate(cursor.getString(cursor.getColumnIndex(SDIRelease.RELEASEDDATE)));
					item.setReleaseImageUrl(cursor.getString(cursor.getColumnIndex(SDIRelease.IMAGE)));
					item.setReleaseSdiId(cursor.getLong(4));
					item.setReleaseId(cursor.getLong(3));
					item.setReleaseTitle(cursor.getString(cursor.getColumnIndex(SDIRelease.TITLE)));
					item.setFileType(cursor.getInt(cursor.getColumnIndex(SDIRelease.RELEASETYPE)));
					item.setEntityType(SDIConstants.ENTITY_TYPE_RELEASE);
					item.setArtistId(cursor.getLong(2));
					// Here a missing or unknown cache-state name falls back to the no-tracks state
					// instead of throwing.
					item.setReleaseCacheState(CacheState.parse(cursor.getString(cursor.getColumnIndex(SDIRelease.CACHE_STATE)), CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED));
					results.add(item);
					cursor.moveToNext();
				}
			}
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return results;
	}

	public static List<SDIMusicItem> getSearchAllReleasesAsMusicItems(SQLiteDatabase database, String sql, String[] args) {
		List<SDIMusicItem> results = new ArrayList<SDIMusicItem>();
		
		// The SQL and args are expected to come from `getSearchAllReleasesQueryString`, because
		// the same positional indexes are read below. Unlike the list version, cache state is not
		// copied into the items.
		Cursor cursor = database.rawQuery(sql, args);
		if(cursor == null) {
			return results;
		}
		try {
			// On an empty result `moveToFirst` fails and `isAfterLast` is already true, so the
			// loop does not run and an empty list is returned.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				SDIMusicItem item = new SDIMusicItem();
				item.setArtistName(cursor.getString(cursor.getColumnIndex("name")));
				// Index 10 is the artist sdiid in the shared SELECT list. Any SQL passed in must
				// keep that column order.
				item.setArtistSdiId(cursor.getLong(10));
				item.setLabel(cursor.getString(cursor.getColumnIndex(SDIRelease.LABEL)));
				item.setReleaseDate(cursor.getString(cursor.getColumnIndex(SDIRelease.RELEASEDDATE)));
				item.setReleaseImageUrl(cursor.getString(cursor.getColumnIndex(SDIRelease.IMAGE)));
				item.setReleaseSdiId(cursor.getLong(4));
				item.setReleaseId(cursor.getLong(3));
				item.setReleaseTitle(cursor.getString(cursor.getColumnIndex(SDIRelease.TITLE)));
				item.setFileType(cursor.getInt(cursor.getColumnIndex(SDIRelease.RELEASETYPE)));
				item.setEntityType(SDIConstants.ENTITY_TYPE_RELEASE);
				item.setArtistId(cursor.getLong(2));
				results.add(item);
				cursor.moveToNext();
			}
		} finally {
			if(!cursor.isClosed()) {
				cursor.close();
			}
		}
		return results;
	}
	
    /**
     * Find the number of releases with the specified release type. should be SDIRelease.RELEASE_TYPE_7DI or SDIRelease.RELEASE_TYPE_LOCAL
     */
    public static int getReleaseCount(SQLiteDatabase db, int type) {
    	String sql = "SELECT COUNT(*) FROM "+ SDIRELEASE + " WHERE " + SDIRelease.SDIRELEASE + "." + SDIRelease.RELEASETYPE + " = ?";
        // `longForQuery` reads the first column of the first row, which here is the count. The
        // result is narrowed to int.
        return (int) DatabaseUtils.longForQuery(db, sql, new String[]{Integer.toString(type)});
    }

	/**
	 * @return true if a release has multiple artists or if artist is Various
	 */
	public static boolean hasVariousArtists(Cursor cursor) {
		// A column missing from the cursor gives -1. Each test below then counts as false instead
		// of reading a bad index.
		int indexMultiArtist = cursor.getColumnIndex(SDIRelease.HASMULTIPLEARTISTSFLAG);
		int indexVaArtist = cursor.getColumnIndex(SDIRelease.AS_SDIARTIST_SDIID);

		// check flag
		if(indexMultiArtist != -1 && cursor.getInt(indexMultiArtist) == 1) {
			// A flag value of exactly 1 is enough, without looking at the artist.
			return true;
		}

		// check if artist is VA
		return indexVaArtist != -1 && cursor.getLong(indexVaArtist) == SDIConstants.VARIOUS_ARTISTS_SDI_ID;
	}

	/**
     * For all local releases, find a proxy equivalent and populate the proxy_release_id column
     */
    public static void linkProxyReleases(SQLiteDatabase db) {
        // Pairs each local release with releases by its artist's proxy artist whose titles are
        // equal ignoring case. Artists without a proxy drop out at the proxy join.
        String query = "SELECT local_release."+ID+" AS local_release_id, "
				+ "proxy_release."+ID+" AS proxy_release_id FROM "+SDIRELEASE+" AS local_release "
				+ "INNER JOIN sdireleaseartist AS local_releaseartist ON local_releaseartist.releaseid = local_release."+ID+" "
				+ "INNER JOIN sdiartist AS local_artist ON local_artist._id = local_releaseartist.artistid "
				+ "INNER JOIN sdireleaseartist AS proxy_releaseartist ON proxy_releaseartist.artistid = local_artist.proxy_artist_id "
				+ "INNER JOIN "+SDIRELEASE+" AS proxy_release ON proxy_release."+ID+" = proxy_releaseartist.releaseid "
				+ "WHERE local_release."+RELEASETYPE+" = ? "
				+ "AND UPPER(proxy_release."+TITLE+") = UPPER(local_release."+TITLE+") ";
        // The query runs before the transaction begins. Its cursor is closed in the `finally`
        // block together with ending the transaction.
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(RELEASE_TYPE_LOCAL) });
        db.beginTransaction();
        try {
            // No matches: the early return still reaches `finally`, and the transaction ends
            // without being marked successful, but nothing was written.
            if(cursor == null || cursor.getCount() == 0) {
                return;
            }
            cursor.moveToFirst();
            // loop over results, add proxy id to corresponding local release.
            while(!cursor.isAfterLast()) {
                // Despite the names, both values are `_id` row keys, not sdiids. The proxy `_id`
                // is what ends up in `proxy_release_id`.
                long localReleaseSdiId = cursor.getLong(cursor.getColumnIndex("local_release_id"));
                long proxyReleaseSdiId = cursor.getLong(cursor.getColumnIndex("proxy_release_id"));
                ContentValues values = new ContentValues();
                values.put(PROXY_RELEASE_ID, proxyReleaseSdiId);
                // If one local release matches several proxy releases, each row overwrites the
                // previous one, and the last row in cursor order wins.
                db.update(SDIRELEASE, values, ID+"=?", new String[] { Long.toString(localReleaseSdiId) });
                cursor.moveToNext();
            }
            // All updates are committed together. An exception before this line makes
            // `endTransaction` roll every update back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
        }
    }




	//region create/upgrade tables
    public static void createTable(SQLiteDatabase database) {
        // This creates only the earliest schema. Every later column and index comes from the
        // upgrade steps, so a new install and an upgraded database reach the same shape.
        database.execSQL("CREATE TABLE sdirelease (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, "
                + "image TEXT, "
                + "sdiid INTEGER, "
                + "isdownloadedflag INTEGER, "
                +"type TEXT, "
                +"url TEXT, "
                +"version TEXT);");
        // From version 1, every guard in `upgradeTable` holds for a target of 36, so all eight
        // steps run in order.
        upgradeTable(database, 1, 36);
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step runs when the old version is at or below its start and the new version is at
        // or above its end. For example, going from 24 to 33 runs only the 25to26, 31to32 and
        // 32to33 steps. The order must stay ascending, because later steps assume earlier columns
        // exist.
        if(oldVersion <= 3 && newVersion >= 4) {
            upgradeTable_3to4(database, oldVersion, newVersion);
        }
        if(oldVersion <= 4 && newVersion >= 5) {
            upgradeTable_4to5(database, oldVersion, newVersion);
        }
        if(oldVersion <= 7 && newVersion >= 8) {
            upgradeTable_7to8(database, oldVersion, newVersion);
        }
        if(oldVersion <= 13 && newVersion >= 14) {
            upgradeTable_13to14(database, oldVersion, newVersion);
        }
        if(oldVersion <= 23 && newVersion >= 24) {
            upgradeTable_23to24(database, oldVersion, newVersion);
        }
        if(oldVersion <= 25 && newVersion >= 26) {
            upgradeTable_25to26(database, oldVersion, newVersion);
        }
        if(oldVersion <= 31 && newVersion >= 32) {
            upgradeTable_31to32(database, oldVersion, newVersion);
        }
        if(oldVersion <= 32 && newVersion >= 33) {
            upgradeTable_32to33(database, oldVersion, newVersion);
        }
    }

	private static void upgradeTable_3to4(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The defaults give existing rows a 0 date and type 0, which is `RELEASE_TYPE_7DI`.
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN purchasedate INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN downloaddate INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN releasetype INTEGER DEFAULT 0");
    }

    private static void upgradeTable_4to5(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN hasmultipleartistsflag INTEGER DEFAULT 0");
    }

    private static void upgradeTable_7to8(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN releaseddate TEXT");
        database.execSQL("ALTER TABLE sdirelease ADD COLUMN label TEXT");
    }

    /**
     * Upgrading from database version 13
     *
     * - Add a column for proxy release id (populated at a later time)
     */
    private static void upgradeTable_13to14(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE sdirelease ADD COLUMN proxy_release_id INTEGER");
        // Adds two single-column indexes, one on the title and one on `proxy_release_id`.
        db.execSQL(JSADbBase.buildCreateIndexSQL(SDIRELEASE, false, false, new String[] {TITLE}));
        db.execSQL(JSADbBase.buildCreateIndexSQL(SDIRELEASE, false, false, new String[] {PROXY_RELEASE_ID}));
    }

	/**
	 * Add the cache state column.
	 */
	private static void upgradeTable_23to24(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE "+SDIRELEASE+" ADD COLUMN "+CACHE_STATE+" TEXT");
	}

	/**
	 * Add the stripped_title column.
	 */
	private static void upgradeTable_25to26(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("ALTER TABLE sdirelease ADD COLUMN "+STRIPPED_TITLE+" TEXT");
	}

	/**
	 * Add sdirelease_available column.
	 */
	private static void upgradeTable_31to32(SQLiteDatabase database, int oldVersion, int newVersion) {
		// NOT NULL with DEFAULT 1 makes every existing release available, matching the object's
		// default.
		database.execSQL("ALTER TABLE " + SDIRELEASE + " ADD COLUMN " + COLUMN_AVAILABLE + " INTEGER NOT NULL DEFAULT 1");
	}

	/**
	 * Check again if a column for sdirelease_available exists and add explicit column.
	 */
	private static void upgradeTable_32to33(SQLiteDatabase database, int oldVersion, int newVersion) {
		// check if column for sdireleae_available already exists
		Cursor cursor = database.query(SDIRELEASE, null, null, null, null, null, null);
		try {
			// Adds the column only if it is absent, so running this after `upgradeTable_31to32`
			// does not fail on a duplicate column. The column list is known even when the table
			// has no rows.
			if(cursor.getColumnIndex(COLUMN_AVAILABLE) == -1) {
				database.execSQL("ALTER TABLE " + SDIRELEASE + " ADD COLUMN " + COLUMN_AVAILABLE + " INTEGER NOT NULL DEFAULT 1");
			}
		} finally {
			cursor.close();
		}
		// The explicit column has no default, so existing rows hold NULL. `loadFrom` reads that as
		// 0, which means not explicit.
		database.execSQL("ALTER TABLE sdirelease ADD COLUMN "+EXPLICIT+" INTEGER");
	}
	//endregion

	public static enum DownloadAction {
		/**
		 * no tracks of the release are cached
		 */
		DOWNLOAD,
		/**
		 * some tracks of the release are cached and the release isn't purchased
		 */
		UPGRADE_DOWNLOAD_QUALITY,
		/**
		 * all tracks are already cached, or the release is purchased
		 */
		NO_ACTION,;

		public static DownloadAction getDownloadAction(CacheState cacheState, boolean isPurchased) {
			// A null state is treated as nothing cached, so an unknown release offers `DOWNLOAD`.
			if(cacheState == null) {
				cacheState = CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
			}
			// Either full-cache state means `NO_ACTION`. Only the partial state reaches the
			// purchase check below.
			if(cacheState.equals(CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED)) {
				return DOWNLOAD;
			} else if(cacheState.equals(CacheState.ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED)) {
				return NO_ACTION;
			} else if(cacheState.equals(CacheState.ALL_DOWNLOAD_TRACKS_CACHED)) {
				return NO_ACTION;
			} else {
				// For a partial cache, a purchased release gives `NO_ACTION` and an unpurchased
				// one gives `UPGRADE_DOWNLOAD_QUALITY`.
				if(isPurchased) {
					return NO_ACTION;
				}
				return UPGRADE_DOWNLOAD_QUALITY;
			}
		}
	}

	public static enum CacheState {
		/**
		 * all release tracks are cached at download quality
		 */
		ALL_DOWNLOAD_TRACKS_CACHED,
		/**
		 * all release tracks are cached at stream or download quality
		 */
		ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED,
		/**
		 * at least one of the release tracks is cached
		 */
		ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED,
		/**
		 * none of the release tracks is cached
		 */
		NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;

		public boolean isNoStreamOrDownloadTracksCached() {
			return equals(NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}
		public boolean isOneOrMoreStreamOrDownloadTracksCached() {
			return equals(ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}
		public boolean isOneOrMoreStreamOrDownloadTracksCachedOrHigher() {
			// True for every state except the no-tracks one, because the constants are ordered
			// from most to least cached.
			return equals(ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED) || equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED) || equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}
		public boolean isAllStreamOrDownloadTracksCached() {
			return equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}
		public boolean isAllStreamOrDownloadTracksCachedOrHigher() {
			// True for both complete states. `ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED` and
			// `NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED` give false.
			return equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED) || equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}
		public boolean isAllDownloadTracksCached() {
			return equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}
		/**
		 * A lenient counterpart to `valueOf`: a null name, or one that matches no constant,
		 * returns the fallback instead of throwing. The fallback itself may be null.
		 */
		public static CacheState parse(String cacheStateName, CacheState fallback) {
			if(cacheStateName == null) {
				return fallback;
			} else {
				try {
					// Matching is exact and case-sensitive against the constant names that
					// `toString` writes to the database.
					return CacheState.valueOf(cacheStateName);
				} catch(IllegalArgumentException e) {
					return fallback;
				}
			}
		}
	}
}
