/*
 * Playlist track for an item held remotely. It adds two catalogue ids and an image URL to the
 * shared track fields kept by SDIDataPlaylistTrack. It is built from a Composition that extends
 * the base track composition. It parcels by letting the superclass write its fields first and then
 * appending its own three.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

/**
 * An implementation of a cloud playlist track.
 */
public class SDIDataPlaylistCloudTrack extends SDIDataPlaylistTrack implements SCMPlaylistCloudTrack, Parcelable
{
    //
    // Constants
    //

    private static final long serialVersionUID = 7977355396517149967L;

    //
    // Private
    //

    private final long mSdiId;
    private final long mReleaseSdiId;
    private final String mImageUrl;

    //
    // Constructor
    //

    public SDIDataPlaylistCloudTrack(final SDIDataPlaylistCloudTrack.Composition composition)
    {
        super(composition);
        mSdiId = composition.getSdiId();
        mReleaseSdiId = composition.getReleaseSdiId();
        mImageUrl = composition.getImageUrl();
    }

    //
    // Internal
    //

    /**
     * The playlist's tracks composition fields.
     */
    public interface Composition extends SDIDataPlaylistTrack.Composition
    {
        long getSdiId();

        long getReleaseSdiId();

        String getImageUrl();
    }

    /**
     * @see SDIDataPlaylistCloudTrack.Composition#getSdiId()
     */
    public long getSdiId()
    {
        return mSdiId;
    }

    /**
     * @see SDIDataPlaylistCloudTrack.Composition#getReleaseSdiId()
     */
    public long getReleaseSdiId()
    {
        return mReleaseSdiId;
    }

    /**
     * @see SDIDataPlaylistCloudTrack.Composition#getImageUrl()
     */
    public String getImageUrl()
    {
        return mImageUrl;
    }

    /**
     * Returns a fixed source string, unlike the device track, whose source is derived from its
     * device id.
     */
    public String getSource()
    {
        return "7digital";
    }

    //
    // Parcelable contract
    //

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The superclass fields must come first, because the Parcel constructor calls super(in)
        // before reading mSdiId, mReleaseSdiId and mImageUrl in this same order.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(mSdiId);
        parcel.writeLong(mReleaseSdiId);
        parcel.writeString(mImageUrl);
    }

    protected SDIDataPlaylistCloudTrack(Parcel in)
    {
        super(in);
        mSdiId = in.readLong();
        mReleaseSdiId = in.readLong();
        mImageUrl = in.readString();
    }

    /**
     * Declared on this class so that a parcelled cloud track is rebuilt through the Parcel
     * constructor here, restoring its own three fields as well as the shared ones.
     */
    public static Creator<SDIDataPlaylistCloudTrack> CREATOR = new Creator<SDIDataPlaylistCloudTrack>()
    {
        public SDIDataPlaylistCloudTrack createFromParcel(Parcel source)
        {
            return new SDIDataPlaylistCloudTrack(source);
        }

        public SDIDataPlaylistCloudTrack[] newArray(int size)
        {
            return new SDIDataPlaylistCloudTrack[size];
        }
    };
}
