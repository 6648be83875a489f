/*
 * Abstract base that turns a data playlist track into a playable item by adding a release date, a
 * cache state, locker database ids, a share URL, a media type and display titles. It is built
 * either from a Composition, which must supply a non-null media type, or from a Parcel that was
 * written by writeToParcel. The three user-formatted titles are computed once at construction and
 * afterwards only returned. Locker answers depend on whether the track database id is set, and
 * cache answers combine that id with the stored cache state.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.Date;

import nz.co.meldavia.android.util.JSAParcelUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;

public abstract class SDIPlayableDataPlaylistTrack extends SDIDataPlaylistTrack implements SDIPlayableItem
{
	private static final long serialVersionUID = 3448244689373639885L;

	private final Date mReleaseDate;
	private SDITrack.CacheState mCacheState;

	/**
	 * A null track database id means the track is outside the locker. The release and artist ids
	 * fall back to -1 in their getters when null.
	 */
	private final Long mTrackDatabaseId;
	private final Long mReleaseDatabaseId;
	private final Long mTrackArtistDatabaseId;
	private final String mShareUrl;
	private final String mTrackMediaType;

	private final String mFormattedTrackTitle;
	private final String mFormattedReleaseTitle;
	private final String mFormattedArtistTitle;


	public interface Composition extends SDIDataPlaylistCloudTrack.Composition
	{
		Date getReleaseDate();

		SDITrack.CacheState getCacheState();

		String getShareUrl();

		Long getReleaseDatabaseId();
		Long getTrackDatabaseId();

		Long getTrackArtistDatabaseId();
		String getTrackMediaType();

		boolean isStreamable();
	}

	public SDIPlayableDataPlaylistTrack(final Composition composition)
	{
		super(composition);

		mReleaseDate = composition.getReleaseDate();
		mCacheState = composition.getCacheState();

		mTrackDatabaseId = composition.getTrackDatabaseId();
		mReleaseDatabaseId = composition.getReleaseDatabaseId();
		mTrackArtistDatabaseId = composition.getTrackArtistDatabaseId();

		mTrackMediaType = composition.getTrackMediaType();
		// This check runs only on the Composition path. The Parcel constructor restores the media
		// type without it, which is why getTrackMediaType still guards against null.
		if (mTrackMediaType == null)
		{
			throw new NullPointerException("track media type cannot be null");
		}

		mShareUrl = composition.getShareUrl();
		// These titles are formatted once from the superclass values and are parceled as finished
		// strings, so they are not recomputed after unparceling.
		mFormattedTrackTitle = SDIServerPlayQueueItem.getTrackTitleUserFormatted(getTitle(), getVersion());
		mFormattedReleaseTitle = SDIServerPlayQueueItem.getReleaseTitleUserFormatted(getReleaseTitle());
		mFormattedArtistTitle = SDIServerPlayQueueItem.getArtistNamesUserFormatted(getArtist());
	}

	protected SDIPlayableDataPlaylistTrack(final Parcel in)
	{
		super(in);

		mReleaseDate = JSAParcelUtil.readDate(in);

		// -1 is the null marker written by writeToParcel. Any other value is an ordinal, so
		// writing ordinal 2 reads back values()[2], and the enum order must be the same on both
		// sides.
		final int cacheStateOrNull = in.readInt();
		mCacheState = cacheStateOrNull == -1 ? null : SDITrack.CacheState.values()[cacheStateOrNull];

		// readValue with the Long class loader restores a boxed Long or null, pairing with
		// writeValue in writeToParcel.
		mTrackDatabaseId = (Long)in.readValue(Long.class.getClassLoader());
		mReleaseDatabaseId = (Long)in.readValue(Long.class.getClassLoader());
		mTrackArtistDatabaseId = (Long)in.readValue(Long.class.getClassLoader());

		mShareUrl = in.readString();

		mFormattedTrackTitle = in.readString();
		mFormattedReleaseTitle = in.readString();
		mFormattedArtistTitle = in.readString();

		mTrackMediaType = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The order after the superclass data must match the Parcel constructor exactly: date,
		// cache state, the three ids, share URL, the three formatted titles, then media type.
		super.writeToParcel(dest, flags);

		JSAParcelUtil.writeDate(dest, mReleaseDate);
		dest.writeInt(mCacheState == null ? -1 : mCacheState.ordinal());

		dest.writeValue(mTrackDatabaseId);
		dest.writeValue(mReleaseDatabaseId);
		dest.writeValue(mTrackArtistDatabaseId);

		dest.writeString(mShareUrl);

		dest.writeString(mFormattedTrackTitle);
		dest.writeString(mFormattedReleaseTitle);
		dest.writeString(mFormattedArtistTitle);

		dest.writeString(mTrackMediaType);
	}

	protected void setCacheState(final SDITrack.CacheState cacheState)
	{
		mCacheState = cacheState;
	}

	@Override
	public String getTrackTitle()
	{
		return getTitle();
	}

	@Override
	public String getTrackVersion()
	{
		return getVersion();
	}

	@Override
	public String getArtistNames()
	{
		return getArtist();
	}

	@Override
	public String getTrackMediaType()
	{
		return mTrackMediaType == null ? "unknown" : mTrackMediaType;
	}

	@Override
	public boolean isAudioTrack()
	{
		return mTrackMediaType != null && mTrackMediaType.equals("audio");
	}

	@Override
	public CharSequence getTrackTitleUserFormatted()
	{
		return mFormattedTrackTitle;
	}

	@Override
	public CharSequence getReleaseTitleUserFormatted()
	{
		return mFormattedReleaseTitle;
	}

	@Override
	public CharSequence getArtistNamesUserFormatted()
	{
		return mFormattedArtistTitle;
	}

	@Override
	public Date getReleaseDateDate()
	{
		return mReleaseDate;
	}

	@Override
	public boolean isCachedOnDevice()
	{
		// Only a locker track whose stored state is at stream-cached level or higher counts as
		// cached, and a null state counts as not cached.
		return isInLocker() && mCacheState != null && mCacheState.isStreamTrackCachedOrHigher();
	}

	@Override
	public boolean isInLocker()
	{
		return mTrackDatabaseId != null;
	}

	@Override
	public long getLockerTrackId()
	{
		return mTrackDatabaseId != null ? mTrackDatabaseId : -1L;
	}

	@Override
	public long getLockerReleaseId()
	{
		return mReleaseDatabaseId != null ? mReleaseDatabaseId : -1L;
	}

	@Override
	public long getLockerArtistId()
	{
		return mTrackArtistDatabaseId != null ? mTrackArtistDatabaseId : -1L;
	}

	@Override
	public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState currentCacheState)
	{
		// Outside the locker this returns null. Inside the locker with no stored state it returns
		// the caller's default, so a call with NO_TRACK_CACHED gives NO_TRACK_CACHED.
		return isInLocker() ? (mCacheState == null ? currentCacheState : mCacheState) : null;
	}

	@Override
	public boolean isLockerTrackInDownloadQueue()
	{
		// The short-circuit means the download queue is only asked about a non-null track id.
		return isInLocker() && SDIApplication.getDownloadQueue().isTrackQueuedWithId(mTrackDatabaseId);
	}

	@Override
	public boolean isShareable()
	{
		// A null or empty share URL makes the track not shareable.
		return !TextUtils.isEmpty(mShareUrl);
	}

	@Override
	public String getDisplayShareUrl()
	{
		return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
	}

	@Override
	public String getRawShareUrl()
	{
		return mShareUrl;
	}

	@Override
	public boolean isDownloaded()
	{
		// With NO_TRACK_CACHED as the default, a locker track with no stored state is not
		// downloaded, and a track outside the locker gets null and so false.
		final SDITrack.CacheState cacheState = this.getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
		return cacheState != null && cacheState.isDownloadTrackCached();
	}
}
