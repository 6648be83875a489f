/*
 * Wraps a database cursor over playlist-track rows and exposes the current row through the
 * Composition interfaces of the cloud, device and unknown playable track types, so the same cursor
 * can be passed to any of their constructors. getPlaylistTrack and getPlayablePlaylistTrack pick
 * the track type from the row's sync source, falling back to the numeric track type, and build a
 * new object from the current row. Track and release details come either from joined track, artist
 * and release columns or, when the row has no joined track id, from JSON stored in the row.
 * updateCachedCursorValues makes that choice once per cursor position and caches the decoded
 * values, while the other getters read their columns directly and return a default when a column
 * is absent.
 */
package uk.co.braratra.android.library.playlist;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;

public final class SDIDataPlaylistTrackCursor extends JSACursorProxy implements SDIPlayableDataPlaylistCloudTrack.Composition, SDIPlayableDataPlaylistDeviceTrack.Composition, SDIPlayableDataPlaylistUnknownTrack.Composition
{
	/**
	 * Read from the Context once at construction and returned unchanged for every row.
	 */
	private final String mDeviceId;

	/**
	 * Position whose join choice and JSON values are cached. Starting at -1 means a call made
	 * before the cursor moves onto a row finds a match and skips the refresh, so the getters
	 * return null or -1.
	 */
	private int mCachedCursorPosition = -1;
	private SDIPlaylistTrackBipolarValues mCachedBipolarValues;
	/**
	 * True when the current row has a non-null sditrack_id, meaning track fields are read from the
	 * joined columns instead of the JSON values.
	 */
	private boolean mCachedTrackThroughJoin;

	public SDIDataPlaylistTrackCursor(Context context, Cursor wrappedCursor)
	{
		super(wrappedCursor);
		mDeviceId = JSADeviceUtil.getDeviceId(context);
	}

	public SDIDataPlaylistTrack getPlaylistTrack()
	{
		// A non-null source decides the type on its own: an exact match builds a cloud track, the
		// local-device prefix builds a device track, and any other value, even an empty string,
		// builds an unknown track. Only a null source falls back to the track type, where 0 means
		// cloud and every other value means device.
		String source = getSource();
		if (source != null)
		{
			if (source.equals("7digital"))
			{
				return new SDIDataPlaylistCloudTrack(this);
			}
			if (source.startsWith("android_local"))
			{
				return new SDIDataPlaylistDeviceTrack(this);
			}
			return new SDIDataPlaylistUnknownTrack(this);
		}

		if (getTrackType() == 0)
		{
			return new SDIDataPlaylistCloudTrack(this);
		}
		return new SDIDataPlaylistDeviceTrack(this);
	}

	/**
	 * Applies the same choice as getPlaylistTrack, so the two methods must be changed together to
	 * keep a row mapped to matching types.
	 */
	public SDIPlayableDataPlaylistTrack getPlayablePlaylistTrack()
	{
		String source = getSource();
		if (source != null)
		{
			if (source.equals("7digital"))
			{
				return new SDIPlayableDataPlaylistCloudTrack(this);
			}
			if (source.startsWith("android_local"))
			{
				return new SDIPlayableDataPlaylistDeviceTrack(this);
			}
			return new SDIPlayableDataPlaylistUnknownTrack(this);
		}

		if (getTrackType() == 0)
		{
			return new SDIPlayableDataPlaylistCloudTrack(this);
		}
		return new SDIPlayableDataPlaylistDeviceTrack(this);
	}

	@Override
	public long getDatabaseId()
	{
		Cursor cursor = getWrappedCursor();
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}

	@Override
	public long getPlaylistDatabaseId()
	{
		Cursor cursor = getWrappedCursor();
		return cursor.getLong(cursor.getColumnIndex("playlistid"));
	}

	@Override
	public String getExternalId()
	{
		Cursor cursor = getWrappedCursor();
		return cursor.getString(cursor.getColumnIndex("sdiplaylisttrack_sync_external_id"));
	}

	@Override
	public String getPlaylistExternalId()
	{
		Cursor cursor = getWrappedCursor();
		return cursor.getString(cursor.getColumnIndex("sdiplaylisttrack_sync_playlist_external_id"));
	}

	@Override
	public String getTitle()
	{
		updateCachedCursorValues();

		// When the row is joined but this column is missing, the method returns null without
		// consulting the JSON values, because the else branch is skipped.
		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sditrack_title");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getTitle();
		}
		return null;
	}

	@Override
	public String getArtist()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sdiartist_name");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getArtist();
		}
		return null;
	}

	@Override
	public String getVersion()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sditrack_version");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getVersion();
		}
		return null;
	}

	@Override
	public String getReleaseTitle()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sdirelease_title");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getReleaseTitle();
		}
		return null;
	}

	@Override
	public String getReleaseArtist()
	{
		// Uses getArtist, so it returns the track's artist name and also refreshes the row cache.
		return getArtist();
	}

	@Override
	public String getReleaseVersion()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sdirelease_version");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getReleaseVersion();
		}
		return null;
	}

	@Override
	public long getSdiId()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sditrack_sdiid");
			// -1 stands for no id, covering both a missing column and a null value.
			long sdiId = -1;
			if (index != -1 && !cursor.isNull(index))
			{
				sdiId = cursor.getLong(index);
			}
			return sdiId;
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getSdiId();
		}
		return -1;
	}

	@Override
	public long getReleaseSdiId()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sdirelease_sdiid");
			long sdiId = -1;
			if (index != -1 && !cursor.isNull(index))
			{
				sdiId = cursor.getLong(index);
			}
			return sdiId;
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getReleaseSdiId();
		}
		return -1;
	}

	@Override
	public String getImageUrl()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("image");
			if (index != -1)
			{
				return cursor.getString(index);
			}
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getImageUrl();
		}
		return null;
	}

	@Override
	public String getDeviceId()
	{
		return mDeviceId;
	}

	@Override
	public long getMediaStoreId()
	{
		updateCachedCursorValues();

		// On a joined row this reads the same sditrack_sdiid column as getSdiId; only rows without
		// a join use a separate media store value from the JSON.
		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sditrack_sdiid");
			long sdiId = -1;
			if (index != -1 && !cursor.isNull(index))
			{
				sdiId = cursor.getLong(index);
			}
			return sdiId;
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getMediaStoreId();
		}
		return -1;
	}

	@Override
	public long getMediaStoreReleaseId()
	{
		updateCachedCursorValues();

		if (mCachedTrackThroughJoin)
		{
			Cursor cursor = getWrappedCursor();
			int index = cursor.getColumnIndex("sdirelease_sdiid");
			long sdiId = -1;
			if (index != -1 && !cursor.isNull(index))
			{
				sdiId = cursor.getLong(index);
			}
			return sdiId;
		}
		else if (mCachedBipolarValues != null)
		{
			return mCachedBipolarValues.getMediaStoreReleaseId();
		}
		return -1;
	}

	@Override
	public Date getReleaseDate()
	{
		Cursor cursor = getWrappedCursor();
		int index = cursor.getColumnIndex("releaseddate");
		String column = null;
		if (index != -1)
		{
			column = cursor.getString(index);
		}
		// When the column is absent, null is passed and the handling of a missing date is left to
		// SDIRelease.
		return SDIRelease.getReleaseDate(column);
	}

	@Override
	public SDITrack.CacheState getCacheState()
	{
		Cursor cursor = getWrappedCursor();
		int index = cursor.getColumnIndex("sditrack_cachestate");
		String column = null;
		if (index != -1)
		{
			column = cursor.getString(index);
		}
		// NO_TRACK_CACHED is handed to the parser as the fallback for a missing column.
		return SDITrack.CacheState.parse(column, SDITrack.CacheState.NO_TRACK_CACHED);
	}

	@Override
	public Long getTrackDatabaseId()
	{
		Cursor cursor = getWrappedCursor();
		// A boxed Long lets callers tell a missing or null column apart from a real id of 0.
		Long id = null;
		int index = cursor.getColumnIndex("sditrack_id");
		if (index != -1 && !cursor.isNull(index))
		{
			id = cursor.getLong(index);
		}
		return id;
	}

	@Override
	public Long getReleaseDatabaseId()
	{
		Cursor cursor = getWrappedCursor();
		Long id = null;
		int index = cursor.getColumnIndex("sdirelease_id");
		if (index != -1 && !cursor.isNull(index))
		{
			id = cursor.getLong(index);
		}
		return id;
	}

	@Override
	public Long getTrackArtistDatabaseId()
	{
		Cursor cursor = getWrappedCursor();
		Long id = null;
		int index = cursor.getColumnIndex("sdiartist_id");
		if (index != -1 && !cursor.isNull(index))
		{
			id = cursor.getLong(index);
		}
		return id;
	}

	@Override
	public String getShareUrl()
	{
		Cursor cursor = getWrappedCursor();
		String url = null;
		int index = cursor.getColumnIndex("shareurl");
		if (index != -1)
		{
			url = cursor.getString(index);
		}
		String releaseUrl = null;
		index = cursor.getColumnIndex("url");
		if (index != -1)
		{
			releaseUrl = cursor.getString(index);
		}
		// An empty or missing share URL is rebuilt from the release URL and the track number. For
		// example, track number 3 passes "3", while a missing track number passes "-1".
		if (TextUtils.isEmpty(url))
		{
			int trackNumber = getTrackNumber();
			url = SDITrack.getTrackShareUrlFromRelease(releaseUrl, Integer.toString(trackNumber));
		}
		return url;
	}

	@Override
	public boolean isStreamable()
	{
		Cursor cursor = getWrappedCursor();
		int value = 0;
		int index = cursor.getColumnIndex("streamable");
		if (index != -1 && !cursor.isNull(index))
		{
			value = cursor.getInt(index);
		}
		return SDITrack.convertIsStreamableFromDbValue(value);
	}

	@Override
	public String getTrackMediaType()
	{
		Cursor cursor = getWrappedCursor();
		// Defaults to "audio" when the column is absent or null.
		String value = "audio";
		int index = cursor.getColumnIndex("track_media_type");
		if (index != -1 && !cursor.isNull(index))
		{
			value = cursor.getString(index);
		}
		return value;
	}

	@Override
	public long getTrackDuration()
	{
		Cursor cursor = getWrappedCursor();
		long value = -1;
		int index = cursor.getColumnIndex("duration");
		if (index != -1 && !cursor.isNull(index))
		{
			value = cursor.getLong(index);
		}
		return value;
	}

	@Override
	public long getArtistSdiId()
	{
		Cursor cursor = getWrappedCursor();
		long value = -1;
		int index = cursor.getColumnIndex("sdiartist_sdiid");
		if (index != -1 && !cursor.isNull(index))
		{
			value = cursor.getLong(index);
		}
		return value;
	}

	@Override
	public boolean isAvailable()
	{
		Cursor cursor = getWrappedCursor();
		// A missing column counts as available; when the column is present, any non-zero value
		// means available.
		boolean value = true;
		int index = cursor.getColumnIndex("sdirelease_available");
		if (index != -1)
		{
			value = cursor.getInt(index) != 0;
		}
		return value;
	}

	public int getTrackNumber()
	{
		Cursor cursor = getWrappedCursor();
		int value = -1;
		int index = cursor.getColumnIndex("tracknumber");
		if (index != -1 && !cursor.isNull(index))
		{
			value = cursor.getInt(index);
		}
		return value;
	}

	public int getTrackType()
	{
		Cursor cursor = getWrappedCursor();
		int index = cursor.getColumnIndex("sdiplaylisttrack_track_type");
		if (index == -1)
		{
			// Try aliased value instead
			index = cursor.getColumnIndex("tracktype");
		}
		return cursor.getInt(index);
	}

	@Override
	public String getSource()
	{
		Cursor cursor = getWrappedCursor();
		// Returns null when the row has no source, which is what lets the factory methods fall
		// back to the track type.
		return cursor.getString(cursor.getColumnIndex("sdiplaylisttrack_sync_source"));
	}

	@Override
	public String getUnknownId()
	{
		// Refreshes the per-row cache so the JSON values belong to the current row.
		updateCachedCursorValues();
		return mCachedBipolarValues != null ? mCachedBipolarValues.getUnknownId() : null;
	}

	@Override
	public String getUnknownReleaseId()
	{
		updateCachedCursorValues();
		return mCachedBipolarValues != null ? mCachedBipolarValues.getUnknownReleaseId() : null;
	}

	private void updateCachedCursorValues()
	{
		// Comparing the current position with the cached one keeps the getters called for a single
		// row from re-reading and re-decoding the JSON each time.
		int cursorPosition = getPosition();
		if (mCachedCursorPosition == cursorPosition)
		{
			// Already cached ...;
			return;
		}

		// Check whether we have joined track columns.
		mCachedCursorPosition = cursorPosition;
		Cursor cursor = getWrappedCursor();

		int index = cursor.getColumnIndex("sditrack_id");
		// A present, non-null joined track id selects the join path. In that case the JSON column
		// is not read at all, and any previously decoded values are dropped.
		mCachedTrackThroughJoin = (index != -1 && !cursor.isNull(index));

		if (mCachedTrackThroughJoin)
		{
			mCachedBipolarValues = null;
		}
		else
		{
			index = cursor.getColumnIndex("sdiplaylisttrack_cached_track_info");
			String json = null;
			if (index != -1)
			{
				json = cursor.getString(index);
			}
			// A missing column or null text leaves no decoded values, so the JSON-path getters
			// return null, or -1 for ids.
			mCachedBipolarValues = json != null ? SDIPlaylistTrackBipolarValues.decodeNoException(json) : null;
		}
	}
}
