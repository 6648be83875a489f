/*
 * Represents a playlist track held on a particular device, keyed by a device id and media store
 * ids for the track and its release, alongside display text. The base class supplies and checks
 * the external id and playlist external id; the fields here are copied from the composition
 * unchecked. The source string is derived from the device id on each call rather than stored.
 * Parcelling writes base fields then these, and the Parcel constructor reads them back in the same
 * order.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;

public class SCMServerPlaylistDeviceTrack extends SCMServerPlaylistTrack implements SCMPlaylistDeviceTrack {

    private static final long serialVersionUID = 1969403416313711724L;

    public interface Composition extends SCMServerPlaylistTrack.Composition {
        String getTitle();
        String getArtist();
        String getVersion();
        String getReleaseTitle();
        String getReleaseArtist();
        String getReleaseVersion();
        String getDeviceId();
        long getMediaStoreId();
        long getMediaStoreReleaseId();
    }

    private final String mTitle;
    private final String mArtist;
    private final String mVersion;
    private final String mReleaseTitle;
    private final String mReleaseArtist;
    private final String mReleaseVersion;
    private final String mDeviceId;
    private final long mMediaStoreId;
    private final long mMediaStoreReleaseId;

    /**
     * super validates the composition and the shared ids first; the device id is not checked here
     * and getSource passes it on as stored.
     */
    public SCMServerPlaylistDeviceTrack(Composition composition) {
        super(composition);
        mTitle = composition.getTitle();
        mArtist = composition.getArtist();
        mVersion = composition.getVersion();
        mReleaseTitle = composition.getReleaseTitle();
        mReleaseArtist = composition.getReleaseArtist();
        mReleaseVersion = composition.getReleaseVersion();
        mDeviceId = composition.getDeviceId();
        mMediaStoreId = composition.getMediaStoreId();
        mMediaStoreReleaseId = composition.getMediaStoreReleaseId();
    }

    /**
     * Computed on every call from the device id through SourceEncoder, so two tracks with the same
     * device id report the same source.
     */
    @Override
    public String getSource() {
        return SourceEncoder.encodeSource(mDeviceId);
    }

    @Override public String getTitle() { return mTitle; }
    @Override public String getArtist() { return mArtist; }
    @Override public String getVersion() { return mVersion; }
    @Override public String getReleaseTitle() { return mReleaseTitle; }
    @Override public String getReleaseArtist() { return mReleaseArtist; }
    @Override public String getReleaseVersion() { return mReleaseVersion; }
    @Override public String getDeviceId() { return mDeviceId; }
    @Override public long getMediaStoreId() { return mMediaStoreId; }
    @Override public long getMediaStoreReleaseId() { return mMediaStoreReleaseId; }

    @Override
    public String toString() {
        // Prints only identifying fields: the two external ids and the device id.
        return new StringBuilder()
                .append("{external_id: ").append(getExternalId()).append(", ")
                .append("playlist_external_id: ").append(getPlaylistExternalId()).append(", ")
                .append("device_id: ").append(mDeviceId).append(", ")
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only another device track can be equal; the base class then compares external ids, and
        // hashCode uses the same id so the two stay consistent.
        if(!(o instanceof SCMServerPlaylistDeviceTrack)) {
            return false;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields followed by these nine, in this order, is the layout the Parcel constructor
        // relies on; adding a field means appending it in both places.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mTitle);
        parcel.writeString(mArtist);
        parcel.writeString(mVersion);
        parcel.writeString(mReleaseTitle);
        parcel.writeString(mReleaseArtist);
        parcel.writeString(mReleaseVersion);
        parcel.writeString(mDeviceId);
        parcel.writeLong(mMediaStoreId);
        parcel.writeLong(mMediaStoreReleaseId);
    }

    public static final Parcelable.Creator<SCMServerPlaylistDeviceTrack> CREATOR = new Parcelable.Creator<SCMServerPlaylistDeviceTrack>() {
        @Override
        public SCMServerPlaylistDeviceTrack createFromParcel(Parcel parcel) {
            return new SCMServerPlaylistDeviceTrack(parcel);
        }
        @Override
        public SCMServerPlaylistDeviceTrack[] newArray(int i) {
            return new SCMServerPlaylistDeviceTrack[i];
        }
    };

    /**
     * Reads in writeToParcel's order after super(parcel) has consumed the two base strings.
     */
    private SCMServerPlaylistDeviceTrack(Parcel parcel) {
        super(parcel);
        mTitle = parcel.readString();
        mArtist = parcel.readString();
        mVersion = parcel.readString();
        mReleaseTitle = parcel.readString();
        mReleaseArtist = parcel.readString();
        mReleaseVersion = parcel.readString();
        mDeviceId = parcel.readString();
        mMediaStoreId = parcel.readLong();
        mMediaStoreReleaseId = parcel.readLong();
    }

}
