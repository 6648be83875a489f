/*
 * Playlist track for media stored on a device. It adds a device id and two media store ids to the
 * shared track fields of SDIDataPlaylistTrack. Its source string is derived from the device id
 * through SourceEncoder. Parceling appends its own fields after the superclass's, and the Parcel
 * constructor reads them back in the same order.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;

/**
 * An implementation of a device playlist track.
 */
public class SDIDataPlaylistDeviceTrack extends SDIDataPlaylistTrack implements SCMPlaylistDeviceTrack, Parcelable
{
    //
    // Constants
    //

    private static final long serialVersionUID = -3003394568617873282L;

    //
    // Private
    //

    private final String mDeviceId;
    private final long mMediaStoreId;
    private final long mMediaStoreReleaseId;

    //
    // Constructor
    //

    public SDIDataPlaylistDeviceTrack(final Composition composition)
    {
        // The superclass takes the shared fields from the same composition before the
        // device-specific ones are copied.
        super(composition);

        mDeviceId = composition.getDeviceId();
        mMediaStoreId = composition.getMediaStoreId();
        mMediaStoreReleaseId = composition.getMediaStoreReleaseId();
    }

    //
    // Internal
    //

    /**
     * The playlist's tracks composition fields.
     */
    public interface Composition extends SDIDataPlaylistTrack.Composition
    {
        String getDeviceId();

        long getMediaStoreId();

        long getMediaStoreReleaseId();

        long getTrackDuration();
    }

    /**
     * @see SDIDataPlaylistDeviceTrack.Composition#getDeviceId()
     */
    public String getDeviceId()
    {
        return mDeviceId;
    }

    /**
     * @see SDIDataPlaylistDeviceTrack.Composition#getMediaStoreId()
     */
    public long getMediaStoreId()
    {
        return mMediaStoreId;
    }

    /**
     * @see Composition#getMediaStoreReleaseId()
     */
    public long getMediaStoreReleaseId()
    {
        return mMediaStoreReleaseId;
    }

    public String getSource()
    {
        // Computed on each call from mDeviceId alone rather than stored, so it always reflects the
        // current device id field.
        return SourceEncoder.encodeSource(mDeviceId);
    }

    //
    // Parcelabile contract
    //

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Superclass fields go first. The order of these three writes must match the reads in the
        // Parcel constructor below.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mDeviceId);
        parcel.writeLong(mMediaStoreId);
        parcel.writeLong(mMediaStoreReleaseId);
    }

    protected SDIDataPlaylistDeviceTrack(Parcel in)
    {
        super(in);
        mDeviceId = in.readString();
        mMediaStoreId = in.readLong();
        mMediaStoreReleaseId = in.readLong();
    }

    /**
     * The framework finds this field by name and uses it to rebuild a device track, device fields
     * included, from a Parcel.
     */
    public static Parcelable.Creator<SDIDataPlaylistDeviceTrack> CREATOR = new Parcelable.Creator<SDIDataPlaylistDeviceTrack>()
    {
        public SDIDataPlaylistDeviceTrack createFromParcel(Parcel source)
        {
            return new SDIDataPlaylistDeviceTrack(source);
        }

        public SDIDataPlaylistDeviceTrack[] newArray(int size)
        {
            return new SDIDataPlaylistDeviceTrack[size];
        }
    };
}
