/*
 * Represents a playlist track that points at a catalogue entry identified by numeric ids for the
 * track and its release, plus display text and an image url. The base class owns the external id
 * and playlist external id and their null checks; this class adds the catalogue fields, taken from
 * the composition without checks. Parcelling writes the base fields first and then these, and the
 * private Parcel constructor reads them back in the same sequence after super(parcel). Equality is
 * the base external-id comparison, limited to other instances of this class.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

public class SCMServerPlaylistCloudTrack extends SCMServerPlaylistTrack implements SCMPlaylistCloudTrack {

    private static final long serialVersionUID = -4438326478971867197L;

    /**
     * Extends the base composition, so one object supplies both the shared ids and the catalogue
     * fields.
     */
    public interface Composition extends SCMServerPlaylistTrack.Composition {
        long getSdiId();
        String getTitle();
        String getVersion();
        String getArtist();
        long getReleaseSdiId();
        String getReleaseTitle();
        String getReleaseArtist();
        String getReleaseVersion();
        String getImageUrl();
    }

    private final long mSdiId;
    private final String mTitle;
    private final String mVersion;
    private final String mArtist;
    private final long mReleaseSdiId;
    private final String mReleaseTitle;
    private final String mReleaseArtist;
    private final String mReleaseVersion;
    private final String mImageUrl;

    /**
     * super runs first and throws on a null composition, so the getters below are never called on
     * null; the string fields here may still be null.
     */
    public SCMServerPlaylistCloudTrack(Composition composition) {
        super(composition);
        mTitle = composition.getTitle();
        mSdiId = composition.getSdiId();
        mVersion = composition.getVersion();
        mArtist = composition.getArtist();
        mReleaseSdiId = composition.getReleaseSdiId();
        mReleaseTitle = composition.getReleaseTitle();
        mReleaseArtist = composition.getReleaseArtist();
        mReleaseVersion = composition.getReleaseVersion();
        mImageUrl = composition.getImageUrl();
    }

    @Override public long getSdiId() { return mSdiId; }
    @Override public String getVersion() { return mVersion; }
    @Override public long getReleaseSdiId() { return mReleaseSdiId; }
    @Override public String getReleaseTitle() { return mReleaseTitle; }
    @Override public String getReleaseArtist() { return mReleaseArtist; }
    @Override public String getReleaseVersion() { return mReleaseVersion; }
    @Override public String getImageUrl() { return mImageUrl; }
    @Override public String getTitle() { return mTitle; }
    @Override public String getArtist() { return mArtist; }

    /**
     * Returns a fixed source label for every instance of this class rather than a stored value.
     */
    @Override
    public String getSource() {
        return "7digital";
    }

    @Override
    public String toString() {
        return "{" +
                "mExternalId='" + getExternalId() + '\'' +
                ", mPlaylistExternalId='" + getPlaylistExternalId() + '\'' +
                ", mSdiId=" + mSdiId +
                ", mTitle='" + mTitle + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mArtist='" + mArtist + '\'' +
                ", mReleaseSdiId='" + mReleaseSdiId + '\'' +
                ", mReleaseTitle='" + mReleaseTitle + '\'' +
                ", mReleaseArtist='" + mReleaseArtist + '\'' +
                ", mReleaseVersion='" + mReleaseVersion + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Rejects other track kinds even when their external id matches, then defers to the base
        // comparison of external ids; hashCode stays on the external id so equal objects hash
        // alike.
        if(!(o instanceof SCMServerPlaylistCloudTrack)) {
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
        // Base fields must come first because the Parcel constructor calls super(parcel) before
        // reading the fields below; the two sequences have to match field for field.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(mSdiId);
        parcel.writeString(mTitle);
        parcel.writeString(mVersion);
        parcel.writeString(mArtist);
        parcel.writeLong(mReleaseSdiId);
        parcel.writeString(mReleaseTitle);
        parcel.writeString(mReleaseArtist);
        parcel.writeString(mReleaseVersion);
        parcel.writeString(mImageUrl);
    }

    public static Parcelable.Creator<SCMServerPlaylistCloudTrack> CREATOR = new Parcelable.Creator<SCMServerPlaylistCloudTrack>() {
        @Override
        public SCMServerPlaylistCloudTrack createFromParcel(Parcel parcel) {
            return new SCMServerPlaylistCloudTrack(parcel);
        }
        @Override
        public SCMServerPlaylistCloudTrack[] newArray(int i) {
            return new SCMServerPlaylistCloudTrack[i];
        }
    };

    /**
     * Mirrors writeToParcel: super(parcel) consumes the base fields, then each field here is read
     * in write order, without null checks.
     */
    private SCMServerPlaylistCloudTrack(Parcel parcel) {
        super(parcel);
        mSdiId = parcel.readLong();
        mTitle = parcel.readString();
        mVersion = parcel.readString();
        mArtist = parcel.readString();
        mReleaseSdiId = parcel.readLong();
        mReleaseTitle = parcel.readString();
        mReleaseArtist = parcel.readString();
        mReleaseVersion = parcel.readString();
        mImageUrl = parcel.readString();
    }

}
