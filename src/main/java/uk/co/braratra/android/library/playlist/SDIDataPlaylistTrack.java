/*
 * Holds an immutable snapshot of one playlist track's identifiers and display text. The snapshot
 * is copied once from a Composition source or restored from a Parcel. The constructor reads every
 * Composition getter a single time, so later changes in the source, such as a cursor moving to
 * another row, do not affect the object. writeToParcel and the Parcel constructor are a pair that
 * must list the same fields in the same order, and subclasses append their own fields after
 * calling the base versions.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public abstract class SDIDataPlaylistTrack implements SCMPlaylistTrack
{
	private static final long serialVersionUID = -7673110391253563487L;

	private final long mDatabaseId;
	private final long mPlaylistDatabaseId;
	private final String mExternalId;
	private final String mPlaylistExternalId;
	private final String mTitle;
	private final String mArtist;
	private final String mVersion;
	private final String mReleaseTitle;
	private final String mReleaseArtist;
	private final String mReleaseVersion;

	public SDIDataPlaylistTrack(Composition composition)
	{
		// A null source is rejected at once with a NullPointerException rather than failing later
		// at the first getter.
		if (composition == null)
		{
			throw new NullPointerException("composition cannot be null");
		}
		mDatabaseId = composition.getDatabaseId();
		mPlaylistDatabaseId = composition.getPlaylistDatabaseId();
		mExternalId = composition.getExternalId();
		mPlaylistExternalId = composition.getPlaylistExternalId();
		mTitle = composition.getTitle();
		mArtist = composition.getArtist();
		mVersion = composition.getVersion();
		mReleaseTitle = composition.getReleaseTitle();
		mReleaseArtist = composition.getReleaseArtist();
		mReleaseVersion = composition.getReleaseVersion();
	}

	public long getDatabaseId()
	{
		return mDatabaseId;
	}

	public long getPlaylistDatabaseId()
	{
		return mPlaylistDatabaseId;
	}

	@Override
	public String getExternalId()
	{
		return mExternalId;
	}

	@Override
	public String getPlaylistExternalId()
	{
		return mPlaylistExternalId;
	}

	@Override
	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public String getArtist()
	{
		return mArtist;
	}

	@Override
	public String getVersion()
	{
		return mVersion;
	}

	@Override
	public String getReleaseTitle()
	{
		return mReleaseTitle;
	}

	@Override
	public String getReleaseArtist()
	{
		return mReleaseArtist;
	}

	@Override
	public String getReleaseVersion()
	{
		return mReleaseVersion;
	}

	// Parcelable.
	protected SDIDataPlaylistTrack(Parcel parcel)
	{
		// Reads fields in exactly the order writeToParcel writes them: two longs, then eight
		// strings. Reordering either side shifts every later value into the wrong field.
		mDatabaseId = parcel.readLong();
		mPlaylistDatabaseId = parcel.readLong();
		mExternalId = parcel.readString();
		mPlaylistExternalId = parcel.readString();
		mTitle = parcel.readString();
		mArtist = parcel.readString();
		mVersion = parcel.readString();
		mReleaseTitle = parcel.readString();
		mReleaseArtist = parcel.readString();
		mReleaseVersion = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeLong(mDatabaseId);
		parcel.writeLong(mPlaylistDatabaseId);
		parcel.writeString(mExternalId);
		parcel.writeString(mPlaylistExternalId);
		parcel.writeString(mTitle);
		parcel.writeString(mArtist);
		parcel.writeString(mVersion);
		parcel.writeString(mReleaseTitle);
		parcel.writeString(mReleaseArtist);
		parcel.writeString(mReleaseVersion);
	}
	@Override
	public int describeContents()
	{
		// Zero means the flattened form holds no file descriptors, only longs and strings.
		return 0;
	}

	/**
	 * Main composition which implementing classes must satisfy.
	 */
	public interface Composition
	{
		/**
		 * Each getter is read once by the constructor; the two ids are primitive longs, so a
		 * source has no way to report them as absent.
		 */
		public long getDatabaseId();
		public long getPlaylistDatabaseId();
		public String getExternalId();
		public String getPlaylistExternalId();
		public String getTitle();
		public String getArtist();
		public String getVersion();
		public String getReleaseTitle();
		public String getReleaseArtist();
		public String getReleaseVersion();
	}
}
