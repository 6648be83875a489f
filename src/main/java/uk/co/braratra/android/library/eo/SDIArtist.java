/*
 * Maps rows of the sdiartist table to SDIArtist objects and builds the SQL behind the artist
 * lists. Single-row lookups run a query, move to the first row and hand the cursor to loadFrom,
 * while insert and update write every column back through ContentValues and recompute
 * stripped_name from the name each time. The displayable-artist queries are built as SQL text plus
 * a bind-argument array, and the array's order must follow the ? placeholders in the text.
 * createTable and upgradeTable share one chain of schema steps, and linkProxyArtists points local
 * artists at same-named type-0 artists.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.ui.helper.SDISharableArtist;
import uk.co.braratra.android.library.util.SDICharacterUtil;

public class SDIArtist implements SDISharableArtist {

	/**
	 * Column alias for the computed sort key; the A-to-Z ORDER BY refers to it by this name, so
	 * the two must stay in step.
	 */
	public static final String AS_SORT_NAME = "sort_name";

	public static final String AS_SDIARTIST_NAME = "sdiartist_name";

	public static final String AS_SDIARTIST_SDIID = "sdiartist_sdiid";

	public static final String AS_SDIARTIST_ID = "sdiartist_id";

	/**
	 * Table alias for the second, LEFT OUTER joined copy of sdiartist, reached through the local
	 * row's proxy_artist_id; linkProxyArtists also appends ID to it to form a column alias.
	 */
	private static final String AS_PROXY_ARTIST = "proxy_artist";

	/**
	 * Table alias for the sdiartist row being listed; every selected artist column is qualified
	 * with it.
	 */
	private static final String AS_LOCAL_ARTIST = "local_artist";

	public static final String SDIARTIST = "sdiartist";

	public static final String NAME = "name";

	public static final String APPEARSAS = "appearsas";

	public static final String ID = "_id";

	public static final String URL = "url";

	public static final String SDIID = "sdiid";

	public static final String PURCHASEDATE = "purchasedate";

	public static final String DOWNLOADDATE = "downloaddate";

	public static final String ARTISTTYPE = "artisttype";

	public static final String PROXY_ARTIST_ID = "proxy_artist_id";

	public static final String SHARE_URL = "share_url";

	public static final String STRIPPED_NAME = "stripped_name";

	/**
	 * The column name carries its own table prefix, so it is referenced as-is in SQL rather than
	 * qualified with the table name.
	 */
	public static final String CACHE_STATE = "sdiartist_cachestate";

	/**
	 * Stored in the artisttype column; the upgrade that adds that column defaults it to 0, so rows
	 * that existed before it read as this type.
	 */
	public static final int ARTIST_TYPE_7DI = 0;

	public static final int ARTIST_TYPE_LOCAL = 1;

    /**
     * Literal name stored for an unknown artist; the displayable queries swap it for the localized
     * string passed as a bind argument.
     */
    private static final String UNKNOWN_ARTIST_NAME = "<unknown>";

	/**
	 * The deprecated names below are still needed: createTable and the upgrade steps create and
	 * read these columns.
	 */
	@Deprecated
	private static final String ISDOWNLOADEDFLAG = "isdownloadedflag";

	@Deprecated
	private static final String SHAREURL = "shareurl";

	@Deprecated
	private static final String TRACKCOUNT = "trackcount";

	/**
	 * Row id; 0 until loadFrom or insert sets it, and insert leaves it at the value that insert
	 * call returned.
	 */
	private long _id;

	/**
	 * Starts as "" but loadFrom can replace it with null from the cursor, which insert and update
	 * check before stripping diacritics.
	 */
	private String name = "";

	private String appearsAs = "";

	private String imageUrl = "";

	private long sdiId;

	private int artistType;

	private long purchaseDate;

	@Deprecated
	private long downloadDate;

	/**
	 * Nullable because the column is NULL until linkProxyArtists fills it; only loadFrom sets it
	 * through the private setter.
	 */
	private Long proxyArtistId;

	/**
	 * A null or empty value makes isShareable return false.
	 */
	private String mShareUrl;

	/**
	 * Null until set; insert and update then write SQL NULL.
	 */
	private CacheState mCacheState;

	/**
	 * A new object is a type-0 artist with zero dates until the setters or loadFrom change it.
	 */
	public SDIArtist() {
		downloadDate = 0;
		purchaseDate = 0;
		artistType = ARTIST_TYPE_7DI;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppearsAs() {
		return appearsAs;
	}

	public void setAppearsAs(String appearsAs) {
		this.appearsAs = appearsAs;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getSdiId() {
		return sdiId;
	}

	public void setSdiId(long sdiId) {
		this.sdiId = sdiId;
	}

	public CacheState getCacheState() {
		return mCacheState;
	}

	public void setCacheState(CacheState cacheState) {
		mCacheState = cacheState;
	}

	public int getArtistType() {
		return artistType;
	}

	public void setArtistType(int artistType) {
		this.artistType = artistType;
	}

	public long getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(long purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	@Deprecated
	public long getDownloadDate() {
		return downloadDate;
	}

	@Deprecated
	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}

	public Long getProxyArtistId() {
		return proxyArtistId;
	}

	private void setProxyArtistId(Long proxyArtistId) {
		this.proxyArtistId = proxyArtistId;
	}

	public void setRawShareUrl(String shareUrl) {
		this.mShareUrl = shareUrl;
	}

	@Override
	public boolean isShareable() {
		// TextUtils.isEmpty treats null and "" alike, so both mean not shareable.
		return !TextUtils.isEmpty(mShareUrl);
	}

	@Override
	public String getRawShareUrl() {
		return mShareUrl;
	}

	@Override
	public String getDisplayShareUrl() {
		// Passes this object to the runtime config, which builds the displayed link; the raw share
		// URL stays unchanged.
		return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
	}

	@Override
	public long getArtistSdiId() {
		return getSdiId();
	}

	@SuppressWarnings("deprecation")
    @Deprecated
	public static SDIArtist getById(long id) {
		// Opens the shared helper's database and delegates to the overload that takes a database.
		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

		return getById(database, id);
	}

	/**
	 * Returns the full row with this _id, or null when no row matches; the cursor is closed in
	 * finally on every path, including the early returns.
	 */
	public static SDIArtist getById(SQLiteDatabase database, long id) {
		final String[] selectionArguments = { Long.toString(id) };
		Cursor cursor = null;

		try {
			cursor = database.rawQuery("SELECT * FROM " + SDIARTIST + " WHERE " + ID + "=?", selectionArguments);

			// moveToFirst returns false on an empty result, so an unknown id returns null here.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			// loadFrom needs every column by name, which SELECT * supplies.
			return new SDIArtist().loadFrom(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Deprecated
	public static SDIArtist getByNameAndType(String name, int artistType) {
		final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

		return getByNameAndType(database, name, artistType);
	}

	/**
	 * Matches the name exactly with =, so with the TEXT column's default collation "abba" does not
	 * find "ABBA"; LIMIT 1 keeps only the first match.
	 */
	public static SDIArtist getByNameAndType(SQLiteDatabase database, String name, int artistType) {
		final StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT * FROM ");
		queryBuilder.append(SDIARTIST);
		queryBuilder.append(" WHERE ");
		queryBuilder.append(NAME);
		queryBuilder.append(" = ? AND ");
		queryBuilder.append(ARTISTTYPE);
		queryBuilder.append(" = ? LIMIT 1");
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(queryBuilder.toString(), new String[] { name, Integer.toString(artistType) });
			// An empty result returns null; the finally block still closes the cursor.
			if (cursor.getCount() == 0)
				return null;

			cursor.moveToFirst();
			return new SDIArtist().loadFrom(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * If several rows share this sdiid and type, only the first row SQLite returns is loaded.
	 */
	public static SDIArtist getBySdiIdAndType(SQLiteDatabase database, long sdiId, int type) {
		final String[] selectionArguments = { String.valueOf(sdiId), String.valueOf(type) };
		Cursor cursor = null;

		try {
			cursor = database.rawQuery("SELECT * FROM " + SDIARTIST + " WHERE " + SDIID + "=? AND " + ARTISTTYPE + "=?", selectionArguments);

			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			return new SDIArtist().loadFrom(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies one row into this object and returns this so it can be chained after new SDIArtist();
	 * the cursor must already be on a row and must carry every column read here, as SELECT * on
	 * sdiartist does.
	 */
	public SDIArtist loadFrom(Cursor cursor) {
		set_id(cursor.getLong(cursor.getColumnIndex(ID)));
		setImageUrl(cursor.getString(cursor.getColumnIndex(URL)));
		setSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
		setAppearsAs(cursor.getString(cursor.getColumnIndex(APPEARSAS)));
		setName(cursor.getString(cursor.getColumnIndex(NAME)));
		setArtistType(cursor.getInt(cursor.getColumnIndex(ARTISTTYPE)));
		setDownloadDate(cursor.getLong(cursor.getColumnIndex(DOWNLOADDATE)));
		setPurchaseDate(cursor.getLong(cursor.getColumnIndex(PURCHASEDATE)));
		// isNull is checked first because getLong would turn NULL into 0, which could not be told
		// apart from a real id.
		setProxyArtistId(cursor.isNull(cursor.getColumnIndex(PROXY_ARTIST_ID)) ? null : cursor.getLong(cursor.getColumnIndex(PROXY_ARTIST_ID)));
		setRawShareUrl(cursor.getString(cursor.getColumnIndex(SHARE_URL)));
		// The column holds enum names written by insert or update; valueOf throws
		// IllegalArgumentException for any text that is not an exact constant name.
		setCacheState(!cursor.isNull(cursor.getColumnIndex(CACHE_STATE)) ? CacheState.valueOf(cursor.getString(cursor.getColumnIndex(CACHE_STATE))) : null);

		return this;
	}

	/**
	 * Writes all fields as a new row, stores the returned row id in _id and returns it;
	 * SQLiteDatabase.insert returns -1 on failure, so _id becomes -1 then.
	 */
	public long insert(SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(NAME, getName());
		values.put(APPEARSAS, getAppearsAs());
		values.put(URL, getImageUrl());
		values.put(ARTISTTYPE, getArtistType());
		values.put(DOWNLOADDATE, getDownloadDate());
		values.put(PURCHASEDATE, getPurchaseDate());
		values.put(PROXY_ARTIST_ID, getProxyArtistId());
		values.put(SHARE_URL, getRawShareUrl());
		values.put(CACHE_STATE, mCacheState == null ? null : mCacheState.toString());
        // stripped_name is derived here and not kept as a field, so every write refreshes the
        // accent-stripped form the A-to-Z sort key reads.
        values.put(STRIPPED_NAME, getName() == null ? null : SDICharacterUtil.stripDiacritics(getName()));

		// SDIID is the null-column hack argument SQLiteDatabase.insert takes.
		this.set_id(database.insert(SDIARTIST, SDIID, values));

		return this.get_id();
	}

	/**
	 * Rewrites every column of the row whose sdiid and _id both equal this object's current
	 * values; if either differs from the stored row, no row is changed.
	 */
	public void update(SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(NAME, getName());
		values.put(APPEARSAS, getAppearsAs());
		values.put(URL, getImageUrl());
		values.put(ARTISTTYPE, getArtistType());
		values.put(DOWNLOADDATE, getDownloadDate());
		values.put(PURCHASEDATE, getPurchaseDate());
		values.put(PROXY_ARTIST_ID, getProxyArtistId());
		values.put(SHARE_URL, getRawShareUrl());
		values.put(CACHE_STATE, mCacheState == null ? null : mCacheState.toString());
        values.put(STRIPPED_NAME, getName() == null ? null : SDICharacterUtil.stripDiacritics(getName()));

		database.update(SDIARTIST, values, SDIID + "=? AND " + ID + "=?", new String[] { String.valueOf(getSdiId()), String.valueOf(get_id()) });
	}

	/**
	 * Deletes by row id and reports whether any row was removed; an unknown id gives false.
	 */
	public static boolean delete(long id, SQLiteDatabase database) {
		int deleted = database.delete(SDIARTIST, "_id=?", new String[] { String.valueOf(id) });

		return deleted != 0;
	}

	public static JSATuple<String, String[]> getSearchDisplayableArtistsQueryString(String searchTerm, boolean includeLocalArtists, boolean includeOnlyDownloadStateCached) {
        // The search term is wrapped in % on both sides, so "bea" becomes "%bea%" and matches
        // names that contain it anywhere; LIKE in SQLite ignores ASCII case.
        return getDisplayableArtistsQueryString(includeLocalArtists, includeOnlyDownloadStateCached, false, AS_LOCAL_ARTIST + "." + NAME + " LIKE ? ", new String[] { "%" + searchTerm + "%" });
	}

	private static JSATuple<String, String[]> getAllDisplayableArtistsQueryString(boolean includeLocalArtists, boolean includeOnlyDownloadStateCached, boolean addSortName) {
        return getDisplayableArtistsQueryString(includeLocalArtists, includeOnlyDownloadStateCached, addSortName, null, null);
	}

	/**
	 * Returns the SQL in A and its bind arguments in B. Placeholders appear in this order: the
	 * unknown-name CASE in the select list, the sort-name CASE when addSortName is true, then any
	 * ? in extraWhereClause. The argument array is built in that same order.
	 */
	private static JSATuple<String, String[]> getDisplayableArtistsQueryString(boolean includeLocalArtists, boolean includeOnlyDownloadStateCached, boolean addSortName,
	                                                                           String extraWhereClause, String[] extraWhereClauseArguments) {
		// @formatter:off
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");

		// these are the fields from the artist table
		builder.append(AS_LOCAL_ARTIST + "." + ID + " AS " + ID + ", ");
		// Replaces the stored unknown literal with the first bind argument, so the list shows the
		// localized name while the table keeps the literal.
		builder.append("CASE " + AS_LOCAL_ARTIST + "." + NAME + " WHEN \"" + UNKNOWN_ARTIST_NAME + "\" THEN ? ELSE " + AS_LOCAL_ARTIST + "." + NAME + " END AS " + NAME + ", ");
		builder.append(AS_LOCAL_ARTIST + "." + SDIID + " AS " + SDIID + ", ");
		builder.append(AS_LOCAL_ARTIST + "." + ARTISTTYPE + " AS " + ARTISTTYPE + ", ");
		builder.append(AS_LOCAL_ARTIST + "." + URL + " AS " + URL + ", ");
		builder.append(AS_LOCAL_ARTIST + "." + SHARE_URL + " AS " + SHARE_URL + ", ");

		// this is the number of releases that artist has
		builder.append("COUNT (sdirelease." + ID + ") AS sdirelease_count, ");

		// Yields 1 when a download date is set and 0 when it is still the column default of 0.
		builder.append("(" + AS_LOCAL_ARTIST + "." + DOWNLOADDATE + " != 0) as downloaded, ");

		// these subselects are used for filtering
		builder.append("(SELECT COUNT (*) FROM sdireleaseartist INNER JOIN sdirelease ON sdireleaseartist.releaseid = sdirelease." + ID + " WHERE " +  AS_LOCAL_ARTIST + "." + ID + " = sdireleaseartist.artistid) AS sdirelease_count, ");
		// These correlated subqueries count across all of the artist's release links, whatever the
		// WHERE and join below keep.
		builder.append("(SELECT COUNT (*) FROM sdireleaseartist INNER JOIN sdirelease ON sdireleaseartist.releaseid = sdirelease." + ID + " WHERE " +  AS_LOCAL_ARTIST + "." + ID + " = sdireleaseartist.artistid AND sdirelease.sdirelease_available = 1) AS available_sdirelease_count, ");
		// Produces a comma-separated list of distinct release ids, or NULL when the artist has no
		// available release.
		builder.append("(SELECT GROUP_CONCAT(DISTINCT sdireleaseartist.releaseid) FROM sdireleaseartist INNER JOIN sdirelease ON sdireleaseartist.releaseid = sdirelease." + ID + " WHERE " +  AS_LOCAL_ARTIST + "." + ID + " = sdireleaseartist.artistid AND sdirelease.sdirelease_available = 1) AS available_sdirelease_ids, ");

		// Adds a second ? placeholder, so the argument array must then hold the unknown name
		// twice.
		if (addSortName) {
			builder.append("CASE ");
			builder.append("WHEN " + AS_LOCAL_ARTIST + "." + NAME + " = \"" + UNKNOWN_ARTIST_NAME + "\" THEN ? ");
			// The sort key drops a leading "the ": for "The Beatles", stripped "the beatles"
			// starts with "the b", which matches "the %_", and SUBSTR from position 5 gives
			// "beatles". "Theo" has no space after "the" and is left whole. The stripped name is
			// tried first, then the raw name, then the stripped name, and finally the raw name,
			// which rows written before stripped_name existed still need.
			builder.append("WHEN LIKE(\"the %_\", SUBSTR(" + AS_LOCAL_ARTIST + "." + STRIPPED_NAME + ", 1, 5)) THEN SUBSTR(" + AS_LOCAL_ARTIST + "." + STRIPPED_NAME + ", 5) ");
			builder.append("WHEN LIKE(\"the %_\", SUBSTR(" + AS_LOCAL_ARTIST + "." + NAME + ", 1, 5)) THEN SUBSTR(" + AS_LOCAL_ARTIST + "." + NAME + ", 5) ");
			builder.append("WHEN " + AS_LOCAL_ARTIST + "." + STRIPPED_NAME + " IS NOT NULL THEN " + AS_LOCAL_ARTIST + "." + STRIPPED_NAME +" ");
			builder.append("ELSE " + AS_LOCAL_ARTIST + "." + NAME + " END AS " + AS_SORT_NAME + ", ");
		}

		// Type-0 artists report their stored cache state; any other type is always reported as
		// ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED.
		builder.append("CASE WHEN " + AS_LOCAL_ARTIST + "." + ARTISTTYPE + " = 0 THEN " + AS_LOCAL_ARTIST + "." + CACHE_STATE + " ELSE '" + CacheState.ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED.toString() + "' END AS " + CACHE_STATE + " ");

		// Inner joins start from sdirelease, so an artist with no release link produces no row and
		// never appears in these lists.
		builder.append("FROM ");
		builder.append("sdirelease ");
        builder.append("INNER JOIN sdireleaseartist ON sdireleaseartist.releaseid = sdirelease." + ID + " ");
        builder.append("INNER JOIN " + SDIARTIST + " AS " + AS_LOCAL_ARTIST + " ON " + AS_LOCAL_ARTIST + "." + ID + " = sdireleaseartist.artistid ");
        // LEFT OUTER keeps artists with no proxy; their proxy_artist columns are NULL.
        builder.append("LEFT OUTER JOIN " + SDIARTIST + " AS " + AS_PROXY_ARTIST + " ON " + AS_PROXY_ARTIST + "." + ID + " = " + AS_LOCAL_ARTIST + "." + PROXY_ARTIST_ID + " ");

		builder.append("WHERE ");
		// With local artists included, a row is kept when it is type 0, has no proxy, or its proxy
		// has no release links; a local artist whose proxy has releases is dropped, so only the
		// proxy is listed.
		if (!includeLocalArtists) {
			// this keeps only non-local artists
			builder.append(AS_LOCAL_ARTIST + "." + ARTISTTYPE + " = 0 ");
		} else {
			// filter dodgy local artists without proxy artists and local artists with proxy artists that have no tracks
			builder.append(" ((" + AS_LOCAL_ARTIST + "." + ARTISTTYPE + " = 0 OR " + AS_LOCAL_ARTIST + "." + PROXY_ARTIST_ID + " IS NULL) OR ((SELECT COUNT(*) FROM sdireleaseartist WHERE sdireleaseartist.artistid = " + AS_PROXY_ARTIST + "." + ID + ") = 0)) ");
		}

		// Type-1 rows always pass. A type-0 row with a NULL cache state is dropped, because NULL
		// != 'x' is not true in SQL.
		if (includeOnlyDownloadStateCached) {
			builder.append("AND (" + AS_LOCAL_ARTIST + "." + ARTISTTYPE + " = 1 OR " + AS_LOCAL_ARTIST + "." + CACHE_STATE + " != '" + CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED + "' ) ");
		}

		// this is where an extra where clause can be added
		if (extraWhereClause != null) builder.append("AND " + extraWhereClause + " ");

		// here is where we group em
		builder.append("GROUP BY " + AS_LOCAL_ARTIST + "." + ID + " ");

		// get the arguments
		final String[] arguments = getDisplayableArtistsQueryStringArguments(addSortName, extraWhereClauseArguments);

		// GROUP BY the artist id collapses the one-row-per-release join, so COUNT(sdirelease._id)
		// becomes that artist's number of joined releases.
		return new JSATuple<String, String[]>(builder.toString(), arguments);

		// @formatter:on
	}

	/**
	 * Builds the search query and runs it; the caller owns the returned cursor and must close it.
	 */
	public static Cursor getSearchDisplayableArtistsCursor(SQLiteDatabase database, String searchTerm, boolean includeLocalArtists, boolean includeOnlyDownloadStateCached) {
		final JSATuple<String, String[]> primer = getSearchDisplayableArtistsQueryString(searchTerm, includeLocalArtists, includeOnlyDownloadStateCached);

		return database.rawQuery(primer.getA(), primer.getB());
	}

	/**
	 * Runs the sorted full-list query; an unknown backendSorting throws IllegalArgumentException
	 * before any SQL runs, and the caller closes the cursor.
	 */
	public static Cursor getAllDisplayableArtistsCursor(SQLiteDatabase database, int backendSorting, boolean includeLocalArtists, boolean includeOnlyDownloadStateCached) {
		final JSATuple<String, String[]> primer = getAllDisplayableArtistsQueryString(backendSorting, includeLocalArtists, includeOnlyDownloadStateCached);

		return database.rawQuery(primer.getA(), primer.getB());
	}

	/**
	 * Always asks for the sort-name column, so its arguments hold the unknown name twice; ORDER BY
	 * is appended after GROUP BY.
	 */
	public static JSATuple<String, String[]> getAllDisplayableArtistsQueryString(int backendSorting, boolean includeLocalArtists, boolean includeOnlyDownloadStateCached) {
        final JSATuple<String, String[]> primer = getAllDisplayableArtistsQueryString(includeLocalArtists, includeOnlyDownloadStateCached, true);

		return new JSATuple<String, String[]>(primer.getA() + " ORDER BY " + getAllDisplayableArtistsOrderByStatement(backendSorting), primer.getB());
	}

	/**
	 * Two copies of the unknown name for A-to-Z, one for any other value.
	 */
	public static String[] getAllDisplayableArtistsQueryStringArguments(int backendSorting) {
		return getAllDisplayableArtistsQueryStringArguments(backendSorting == SDIConstants.SHARED_SORT_TYPE_ATOZ);
	}

	private static String[] getAllDisplayableArtistsQueryStringArguments(boolean sort) {
		return getDisplayableArtistsQueryStringArguments(sort, null);
	}

	/**
	 * Gives one unknown-name argument followed by the wrapped term, e.g. "bea" gives [localized
	 * unknown name, "%bea%"].
	 */
	public static String[] getSearchDisplayableArtistsQueryStringArguments(String searchTerm) {
		return getDisplayableArtistsQueryStringArguments(false, new String[] { "%" + searchTerm + "%" });
	}

	private static String[] getDisplayableArtistsQueryStringArguments(boolean sort, String[] whereClauseArguments) {
		// Read on each call from the application context, so the result follows the current
		// locale.
		final String unknownArtistName = SDIApplication.getApplication().getApplicationContext().getString(R.string.unknown_artist_name);

		String[] arguments;

		if (sort) {
			arguments = new String[] { unknownArtistName, unknownArtistName };
		} else {
			arguments = new String[] { unknownArtistName };
		}

		if (whereClauseArguments == null || whereClauseArguments.length == 0) {
			return arguments;
		} else {
			// Only concatenated when extra arguments exist; the unknown-name entries stay first to
			// match the earlier placeholders.
			return JSAArrayUtil.concat(arguments, whereClauseArguments, String.class);
		}
	}

	/**
	 * Both date orders sort by artisttype first, so type 0 comes before type 1, then newest date
	 * first, with the sort name breaking ties.
	 */
	private static String getAllDisplayableArtistsOrderByStatement(int backendSorting) {
		// 20: by name, 21: by purchase date, 22: by download date
		if (backendSorting == SDIConstants.SHARED_SORT_TYPE_ATOZ) {
			return AS_SORT_NAME + " COLLATE NOCASE";

		} else if (backendSorting == SDIConstants.SHARED_SORT_TYPE_PURCHASE_DATE) {
			return AS_LOCAL_ARTIST + "." + ARTISTTYPE + ", " + AS_LOCAL_ARTIST + "." + PURCHASEDATE + " DESC, " + AS_SORT_NAME + " COLLATE NOCASE";

		} else if (backendSorting == SDIConstants.SHARED_SORT_TYPE_DOWNLOAD_DATE) {
			return AS_LOCAL_ARTIST + "." + ARTISTTYPE + ", " + AS_LOCAL_ARTIST + "." + DOWNLOADDATE + " DESC, " + AS_SORT_NAME + " COLLATE NOCASE";

		} else {
			throw new IllegalArgumentException("invalid sort type: " + backendSorting);
		}
	}

	@Deprecated
	public static long getIdForSdiIdAndType(long sdiId, int artistType) {
		return getIdForSdiIdAndType(SDIApplication.getDbHelper().getReadableDatabase(), sdiId, artistType);
	}

	/**
	 * Returns the row id of the first match, or -1 when none exists.
	 */
	public static long getIdForSdiIdAndType(SQLiteDatabase database, long sdiId, int artistType) {
		final SDIArtist artist = getBySdiIdAndType(database, sdiId, artistType);

		if (artist != null) {
			return artist._id;
		}

		return -1;
	}

	/**
	 * Returns only _id, downloaddate and purchasedate of type-0 rows; the caller must close the
	 * cursor.
	 */
	public static Cursor getAllLockerArtists(SQLiteDatabase database) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(SDIARTIST);

		builder.appendWhere(SDIARTIST + "." + ARTISTTYPE + "=0");

		return builder.query(database, new String[] { SDIARTIST + "." + ID, SDIARTIST + "." + DOWNLOADDATE, SDIARTIST + "." + PURCHASEDATE }, null, null, null, null, null);
	}

	@Deprecated
	public static boolean isArtistLocal(long sdiId) {
		return isArtistLocal(SDIApplication.getDbHelper().getReadableDatabase(), sdiId);
	}

	/**
	 * Looks up only type-1 rows, so a type-0 row with the same sdiid gives false.
	 */
	public static boolean isArtistLocal(SQLiteDatabase database, long sdiId) {
		return getBySdiIdAndType(database, sdiId, ARTIST_TYPE_LOCAL) != null;
	}

	@Deprecated
	public static Cursor getAllArtistIds(boolean includeLocal) {
		return getAllArtistIds(SDIApplication.getDbHelper().getReadableDatabase(), includeLocal);
	}

	/**
	 * With includeLocal every row's sdiid and _id are returned; without it only type-0 rows are.
	 * The caller closes the cursor.
	 */
	public static Cursor getAllArtistIds(SQLiteDatabase database, boolean includeLocal) {

		if (includeLocal) {
			Cursor cursor = database.rawQuery("SELECT " + SDIID + "," + ID + " FROM " + SDIARTIST, new String[0]);

			return cursor;
		} else {
			Cursor cursor = database.rawQuery("SELECT " + SDIID + "," + ID + " FROM " + SDIARTIST + " WHERE " + ARTISTTYPE + "=?", new String[] { Integer.toString((ARTIST_TYPE_7DI)) });

			return cursor;
		}

	}

	@Deprecated
	public static Cursor getAllArtistsIdsByType(int artistType) {
		return getAllArtistsIdsByType(SDIApplication.getDbHelper().getReadableDatabase(), artistType);
	}

	/**
	 * Same two columns as getAllArtistIds, filtered to one given type.
	 */
	public static Cursor getAllArtistsIdsByType(SQLiteDatabase database, int artistType) {
		return database.rawQuery("SELECT " + SDIID + "," + ID + " FROM " + SDIARTIST + " WHERE " + ARTISTTYPE + "=?", new String[] { String.valueOf(artistType) });
	}

	/**
	 * Runs the sorted full-list query and turns each row into an SDIMusicItem; the cursor is
	 * closed in finally, and an empty result gives an empty list.
	 */
	public static List<SDIMusicItem> getAllDisplayableArtistsAsMusicItems(SQLiteDatabase database, int backendSorting, boolean includeLocalArtists, boolean includeOnlyDownloadStateCached) {
		final List<SDIMusicItem> musicList = new ArrayList<SDIMusicItem>();

		Cursor cursor = null;

		try {
			// Assigning to cursor straight away lets the finally block close it even if reading a
			// row throws.
			final Cursor cursor2 = getAllDisplayableArtistsCursor(database, backendSorting, includeLocalArtists, includeOnlyDownloadStateCached);
			cursor = cursor2;

			if (cursor2 != null && cursor2.moveToFirst()) {
				while (!cursor2.isAfterLast()) {
					final SDIMusicItem musicItem = new SDIMusicItem();
					musicItem.setArtistName(cursor2.getString(cursor2.getColumnIndex(NAME)));
					musicItem.setArtistId(cursor2.getLong(cursor2.getColumnIndex(ID)));
					musicItem.setArtistSdiId(cursor2.getLong(cursor2.getColumnIndex(SDIID)));
					musicItem.setEntityType(SDIConstants.ENTITY_TYPE_ARTIST);
					// The file type takes the artist type value, 0 or 1.
					musicItem.setFileType(cursor2.getInt(cursor2.getColumnIndex(ARTISTTYPE)));
					musicItem.setArtistImageUrl(cursor2.getString(cursor2.getColumnIndex(URL)));
					musicItem.setRawShareUrl(cursor2.getString(cursor2.getColumnIndex(SHARE_URL)));

					musicList.add(musicItem);

					cursor2.moveToNext();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return musicList;
	}

	/**
	 * whereClause is run as a complete SQL statement; its result must carry name, _id, sdiid,
	 * artisttype, url and share_url, as the displayable search query does.
	 */
	public static List<SDIMusicItem> getSearchAllArtistsAsMusicItems(SQLiteDatabase database, String whereClause, String[] whereClauseArguments) {
		final List<SDIMusicItem> musicArray = new ArrayList<SDIMusicItem>();

		final Cursor cursor = database.rawQuery(whereClause, whereClauseArguments);

		if (cursor == null) {
			return musicArray;
		}

		try {
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and the list comes back empty.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				final SDIMusicItem musicItem = new SDIMusicItem();
				musicItem.setArtistName(cursor.getString(cursor.getColumnIndex(NAME)));
				musicItem.setArtistId(cursor.getLong(cursor.getColumnIndex(ID)));
				musicItem.setArtistSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
				musicItem.setEntityType(SDIConstants.ENTITY_TYPE_ARTIST);
				musicItem.setFileType(cursor.getInt(cursor.getColumnIndex(ARTISTTYPE)));
				musicItem.setArtistImageUrl(cursor.getString(cursor.getColumnIndex(URL)));
				musicItem.setRawShareUrl(cursor.getString(cursor.getColumnIndex(SHARE_URL)));

				musicArray.add(musicItem);

				cursor.moveToNext();
			}

			return musicArray;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Sets proxy_artist_id on each local artist whose name exactly equals a type-0 artist's name,
	 * with all updates in one transaction.
	 */
	public static void linkProxyArtists(SQLiteDatabase database) {
		boolean foundProxyArtist = false;

		Cursor cursor = null;
		// The first ? is the proxy type in the join and the second the local type in WHERE, so the
		// argument order 7DI then LOCAL is fixed. GROUP BY the local name gives one pair per
		// distinct name, and the aliases become "local_artist_id" and "proxy_artist_id".
		final Cursor cursor2 = database.rawQuery("SELECT " + AS_LOCAL_ARTIST + "." + ID + " AS " + AS_LOCAL_ARTIST + ID + ", " + AS_PROXY_ARTIST + "." + ID + " AS " + AS_PROXY_ARTIST
				+ ID + " FROM " + SDIARTIST + " AS " + AS_LOCAL_ARTIST + " INNER JOIN " + SDIARTIST + " AS " + AS_PROXY_ARTIST + " ON " + AS_LOCAL_ARTIST + "." + NAME + " = " + AS_PROXY_ARTIST
				+ "." + NAME + " AND " + AS_PROXY_ARTIST + "." + ARTISTTYPE + " = ? WHERE " + AS_LOCAL_ARTIST + "." + ARTISTTYPE + " = ? GROUP BY " + AS_LOCAL_ARTIST + "." + NAME, new String[] {
				Integer.toString(ARTIST_TYPE_7DI), Integer.toString(ARTIST_TYPE_LOCAL) });

		// The query has already run before the transaction begins; only the updates are inside it.
		database.beginTransaction();
		try {
			cursor = cursor2;

			if (cursor2 != null && cursor2.getCount() != 0) {
				foundProxyArtist = true;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long localId = cursor.getLong(cursor.getColumnIndex(AS_LOCAL_ARTIST + ID));
					long proxyId = cursor.getLong(cursor.getColumnIndex(AS_PROXY_ARTIST + ID));

					ContentValues values = new ContentValues();
					values.put(PROXY_ARTIST_ID, proxyId);
					database.update(SDIARTIST, values, ID + "=?", new String[] { Long.toString(localId) });

					cursor.moveToNext();
				}

			}

			// The transaction is marked successful only when at least one pair was found;
			// otherwise endTransaction rolls back, which changes nothing because no update ran.
			if (foundProxyArtist) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public static void createTable(SQLiteDatabase database) {
        // Creates the first version of the columns, including the deprecated flag, and then
        // replays every upgrade step so a new table ends up with the same columns as an upgraded
        // one.
        database.execSQL("CREATE TABLE " + SDIARTIST + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDIID + " INTEGER, " + ISDOWNLOADEDFLAG + " INTEGER, " + NAME + " TEXT, " + APPEARSAS
                + " TEXT, " + URL + " TEXT" + ");");

		upgradeTable(database, 1, 36);
    }

	/**
	 * Each step runs when the old-to-new range covers it, in ascending order. For example, old 14
	 * to new 20 runs 15to16 and then 19to20, while 1to2, 3to4 and 13to14 are skipped because
	 * oldVersion is above their limits.
	 */
	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 1 && newVersion >= 2)
            upgradeTable_1to2(database, oldVersion, newVersion);

        if (oldVersion <= 3 && newVersion >= 4)
            upgradeTable_3to4(database, oldVersion, newVersion);

		if (oldVersion <= 13 && newVersion >= 14)
            upgradeTable_13to14(database, oldVersion, newVersion);

		if (oldVersion <= 15 && newVersion >= 16)
            upgradeTable_15to16(database, oldVersion, newVersion);

		if (oldVersion <= 19 && newVersion >= 20)
			upgradeTable_19to20(database, oldVersion, newVersion);

        if (oldVersion <= 23 && newVersion >= 24)
            upgradeTable_23to24(database, oldVersion, newVersion);

        if (oldVersion <= 25 && newVersion >= 26)
            upgradeTable_25to26(database, oldVersion, newVersion);
    }

    private static void upgradeTable_1to2(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add trackcount column
		database.execSQL(
                "ALTER TABLE sdiartist " +
				"ADD COLUMN trackcount INTEGER DEFAULT 0");
    }

    /**
     * Existing rows get 0 in all three columns, which makes them zero-dated and type 0.
     */
    private static void upgradeTable_3to4(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add purchasedate column
		database.execSQL(
                "ALTER TABLE sdiartist " +
				"ADD COLUMN purchasedate INTEGER DEFAULT 0");

        // add downloaddate column
		database.execSQL(
                "ALTER TABLE sdiartist " +
				"ADD COLUMN downloaddate INTEGER DEFAULT 0");

        // add type column
		database.execSQL(
                "ALTER TABLE sdiartist " +
				"ADD COLUMN artisttype INTEGER DEFAULT 0");
    }

    /**
     * The index on name supports the name lookups and the self-join in linkProxyArtists.
     */
    private static void upgradeTable_13to14(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add proxy_artist_id column
		database.execSQL(
                "ALTER TABLE " + SDIARTIST + " " +
				"ADD COLUMN " + PROXY_ARTIST_ID + " INTEGER");

		// index name
		database.execSQL(
                JSADbBase.buildCreateIndexSQL(SDIARTIST, false, false,
						new String[] { NAME }));

		// index proxy_artist_id
		database.execSQL(
                JSADbBase.buildCreateIndexSQL(SDIARTIST, false, false,
						new String[] { PROXY_ARTIST_ID }));
    }

	/**
	 * Adds the deprecated shareurl column; 19to20 later copies it into share_url.
	 */
	private static void upgradeTable_15to16(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add shareurl column
		database.execSQL(
                "ALTER TABLE " + SDIARTIST + " " +
				"ADD COLUMN " + SHAREURL + " TEXT");
	}

	/**
	 * Each change is guarded by a column check, so the step works whether or not share_url already
	 * exists. The old column keeps its data after the copy.
	 */
	private static void upgradeTable_19to20(SQLiteDatabase database, int oldVersion, int newVersion) {
		// add share_url
		boolean newColumnExists = JSADbBase.isExistingColumn(database, SDIARTIST, SHARE_URL);
		boolean oldColumnExists = JSADbBase.isExistingColumn(database, SDIARTIST, SHAREURL);

		if (!newColumnExists) {
			database.execSQL(
					"ALTER TABLE " + SDIARTIST + " " +
					"ADD COLUMN " + SHARE_URL + " TEXT");
		}

		if (oldColumnExists) {
			database.execSQL("UPDATE " + SDIARTIST + " SET " + SHARE_URL + " = " + SHAREURL);
		}
	}

    /**
     * Holds CacheState names as text; existing rows get NULL, which loadFrom maps to a null state.
     */
    private static void upgradeTable_23to24(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add cache_state
        database.execSQL(
                "ALTER TABLE " + SDIARTIST + " " +
                "ADD COLUMN " + CACHE_STATE + " TEXT");
    }

    /**
     * Existing rows get NULL here until their next insert or update fills it; until then the sort
     * key falls back to the raw name.
     */
    private static void upgradeTable_25to26(SQLiteDatabase database, int oldVersion, int newVersion) {
        // add stripped_name
        database.execSQL(
                "ALTER TABLE " + SDIARTIST + " " +
                "ADD COLUMN " + STRIPPED_NAME + " TEXT");
    }

    public static enum DownloadAction {
		DOWNLOAD,
		UPGRADE_DOWNLOAD_QUALITY,
		NO_ACTION;

		/**
		 * A null state is treated as nothing cached and gives DOWNLOAD. Both all-cached states
		 * give NO_ACTION. The only remaining state, ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED,
		 * gives NO_ACTION with the ultra-quality permission and UPGRADE_DOWNLOAD_QUALITY without
		 * it.
		 */
		public static DownloadAction getDownloadAction(CacheState cacheState, boolean hasPermissionDownloadUltraQuality) {
			cacheState = cacheState == null ? CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED : cacheState;

			if (cacheState.equals(CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED)) {
				return DOWNLOAD;
			} else if (cacheState.equals(CacheState.ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED)) {
				return NO_ACTION;
			} else if (cacheState.equals(CacheState.ALL_DOWNLOAD_TRACKS_CACHED)) {
				// all of the tracks are downloaded, do nothing
				return NO_ACTION;
			} else {
				if (hasPermissionDownloadUltraQuality) {
					return NO_ACTION;
				} else {
					return UPGRADE_DOWNLOAD_QUALITY;
				}

			}
		}
	}

	/**
	 * Stored in the table by constant name through toString. The OrHigher checks rank the states
	 * from NO through ONE_OR_MORE and ALL_STREAM_OR_DOWNLOAD to ALL_DOWNLOAD, which differs from
	 * the declaration order, so code must use these checks and not ordinal().
	 */
	public static enum CacheState {
		ALL_DOWNLOAD_TRACKS_CACHED,
		ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED,
		ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED,
		NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;

		public boolean isNoStreamOrDownloadTracksCached() {
			return equals(NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}

		public boolean isOneOrMoreStreamOrDownloadTracksCached() {
			return equals(ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}

		public boolean isOneOrMoreStreamOrDownloadTracksCachedOrHigher() {
			return equals(ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED)
                    || equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED)
                    || equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}

		public boolean isAllStreamOrDownloadTracksCached() {
			return equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
		}

		public boolean isAllStreamOrDownloadTracksCachedOrHigher() {
			return equals(ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED) || equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}

		public boolean isAllDownloadTracksCached() {
			return equals(ALL_DOWNLOAD_TRACKS_CACHED);
		}

		/**
		 * Returns defaultCacheState for null or for any text that is not an exact constant name,
		 * e.g. "all_download_tracks_cached" in lower case, without throwing.
		 */
		public static CacheState parse(String cacheState, CacheState defaultCacheState) {
			if (cacheState == null) {
				return defaultCacheState;
			}

			try {
				return CacheState.valueOf(cacheState);
			} catch (IllegalArgumentException exception) {
				return defaultCacheState;
			}
		}
	}

}
