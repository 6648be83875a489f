/*
 * Represents a playlist track whose source is an arbitrary stored string and whose track and
 * release ids are plain strings, alongside display text. Unlike the device track, the source is
 * stored as given rather than derived. The base class checks the external id and playlist external
 * id; every field here may be null. Parcelling writes base fields and then these nine strings,
 * which the Parcel constructor reads back in the same order.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;

public class SCMServerPlaylistUnknownTrack extends SCMServerPlaylistTrack implements SCMPlaylistUnknownTrack {

    public interface Composition extends SCMServerPlaylistTrack.Composition {
        String getSource();
        String getId();
        String getTitle();
        String getArtist();
        String getVersion();
        String getReleaseId();
        String getReleaseTitle();
        String getReleaseArtist();
        String getReleaseVersion();
    }

    private final String mSource;
    private final String mId;
    private final String mTitle;
    private final String mArtist;
    private final String mVersion;
    private final String mReleaseId;
    private final String mReleaseTitle;
    private final String mReleaseArtist;
    private final String mReleaseVersion;

    /**
     * super runs the null checks for the composition and the shared ids; the source and ids are
     * stored as given, including null.
     */
    public SCMServerPlaylistUnknownTrack(Composition composition) {
        super(composition);
        mSource = composition.getSource();
        mId = composition.getId();
        mTitle = composition.getTitle();
        mArtist = composition.getArtist();
        mVersion = composition.getVersion();
        mReleaseId = composition.getReleaseId();
        mReleaseTitle = composition.getReleaseTitle();
        mReleaseArtist = composition.getReleaseArtist();
        mReleaseVersion = composition.getReleaseVersion();
    }

    @Override public String getSource() { return mSource; }
    /**
     * Exposes the stored id and release id under the interface's getUnknownId and
     * getUnknownReleaseId names.
     */
    @Override public String getUnknownId() { return mId; }
    @Override public String getTitle() { return mTitle; }
    @Override public String getArtist() { return mArtist; }
    @Override public String getVersion() { return mVersion; }
    @Override public String getUnknownReleaseId() { return mReleaseId; }
    @Override public String getReleaseTitle() { return mReleaseTitle; }
    @Override public String getReleaseArtist() { return mReleaseArtist; }
    @Override public String getReleaseVersion() { return mReleaseVersion; }

    @Override
    public String toString() {
        // Prints only the ids and the source, leaving out titles and artists.
        return new StringBuilder()
                .append("{external_id: ").append(getExternalId()).append(", ")
                .append("playlist_external_id: ").append(getPlaylistExternalId()).append(", ")
                .append("source: ").append(mSource).append(", ")
                .append("id: ").append(mId).append(", ")
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Restricts equality to this class before the base external-id comparison, matching the
        // other track kinds.
        if(!(o instanceof SCMServerPlaylistUnknownTrack)) {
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
        // Base strings, then source and id, track text, release id and release text: this order
        // must stay in step with the Parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mSource);
        parcel.writeString(mId);

        parcel.writeString(mTitle);
        parcel.writeString(mArtist);
        parcel.writeString(mVersion);

        parcel.writeString(mReleaseId);
        parcel.writeString(mReleaseTitle);
        parcel.writeString(mReleaseArtist);
        parcel.writeString(mReleaseVersion);
    }

    public static final Parcelable.Creator<SCMServerPlaylistUnknownTrack> CREATOR = new Parcelable.Creator<SCMServerPlaylistUnknownTrack>() {
        @Override
        public SCMServerPlaylistUnknownTrack createFromParcel(Parcel parcel) {
            return new SCMServerPlaylistUnknownTrack(parcel);
        }
        @Override
        public SCMServerPlaylistUnknownTrack[] newArray(int i) {
            return new SCMServerPlaylistUnknownTrack[i];
        }
    };

    /**
     * Reads the strings back in the order writeToParcel wrote them, after super(parcel) takes the
     * first two.
     */
    private SCMServerPlaylistUnknownTrack(Parcel parcel) {
        super(parcel);
        mSource = parcel.readString();
        mId = parcel.readString();

        mTitle = parcel.readString();
        mArtist = parcel.readString();
        mVersion = parcel.readString();

        mReleaseId = parcel.readString();
        mReleaseTitle = parcel.readString();
        mReleaseArtist = parcel.readString();
        mReleaseVersion = parcel.readString();
    }

}
