/*
 * Extends the playlist track snapshot with a source string and two string ids for tracks whose
 * source is neither cloud nor device, copied once from a Composition or restored from a Parcel.
 * The three extra strings are written after the base fields. The Parcel constructor, used by
 * CREATOR, reads them back in the same order after the base constructor has read its own.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;

public class SDIDataPlaylistUnknownTrack extends SDIDataPlaylistTrack implements SCMPlaylistUnknownTrack, Parcelable
{
	private static final long serialVersionUID = 2779221415596466230L;

	private final String mSource;
	private final String mTrackId;
	private final String mReleaseId;

	public SDIDataPlaylistUnknownTrack(Composition composition)
	{
		super(composition);
		// Read after super has copied the base fields; a null Composition is already rejected by
		// the base constructor before these lines run.
		mSource = composition.getSource();
		mTrackId = composition.getUnknownId();
		mReleaseId = composition.getUnknownReleaseId();
	}

	@Override
	public String getSource()
	{
		return mSource;
	}

	@Override
	public String getUnknownId()
	{
		return mTrackId;
	}

	@Override
	public String getUnknownReleaseId()
	{
		return mReleaseId;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		super.writeToParcel(parcel, flags);
		parcel.writeString(mSource);
		parcel.writeString(mTrackId);
		parcel.writeString(mReleaseId);
	}

	// Parcelable.
	public static Parcelable.Creator<SDIDataPlaylistUnknownTrack> CREATOR = new Parcelable.Creator<SDIDataPlaylistUnknownTrack>() {
		@Override
		public SDIDataPlaylistUnknownTrack createFromParcel(Parcel parcel)
		{
			return new SDIDataPlaylistUnknownTrack(parcel);
		}
		@Override
		public SDIDataPlaylistUnknownTrack[] newArray(int size)
		{
			return new SDIDataPlaylistUnknownTrack[size];
		}
	};
	protected SDIDataPlaylistUnknownTrack(Parcel parcel)
	{
		super(parcel);
		mSource = parcel.readString();
		mTrackId = parcel.readString();
		mReleaseId = parcel.readString();
	}
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Main composition which implementing classes must satisfy.
	 */
	public interface Composition extends SDIDataPlaylistTrack.Composition
	{
		public String getSource();
		public String getUnknownId();
		public String getUnknownReleaseId();
	}
}
