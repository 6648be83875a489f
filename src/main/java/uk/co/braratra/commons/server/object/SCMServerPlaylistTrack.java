/*
 * Abstract base for playlist tracks, holding the two identifiers every kind shares: the track's
 * external id and the external id of its playlist. Subclasses pass their composition up so these
 * are checked before the subclass reads its own fields, and both parcelling paths handle these
 * fields before any subclass field. Equality and hashing depend only on the track external id.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public abstract class SCMServerPlaylistTrack implements SCMPlaylistTrack {

    /**
     * Minimal composition that each subclass composition extends.
     */
    public interface Composition {
        String getExternalId();
        String getPlaylistExternalId();
    }

    private final String mExternalId;
    private final String mPlaylistExternalId;

    /**
     * Throws NullPointerException for a null composition or either null id, which lets equals and
     * hashCode dereference mExternalId without guards.
     */
    public SCMServerPlaylistTrack(Composition composition) {
        if(composition == null) { throw new NullPointerException("composition cannot be null"); }
        mExternalId = composition.getExternalId();
        if(mExternalId == null) { throw new NullPointerException("external id cannot be null"); }
        mPlaylistExternalId = composition.getPlaylistExternalId();
        if(mPlaylistExternalId == null) { throw new NullPointerException("playist external id cannot be null"); }
    }

    @Override public String getExternalId() { return mExternalId; }
    @Override public String getPlaylistExternalId() { return mPlaylistExternalId; }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("mExternalId='").append(mExternalId).append('\'');
        builder.append(", mPlaylistExternalId='").append(mPlaylistExternalId).append('\'');
        builder.append('}');
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any subclass; each subclass adds its own type check before delegating here.
        if(!(o instanceof SCMServerPlaylistTrack)) { return false; }
        SCMServerPlaylistTrack playlistTrack = (SCMServerPlaylistTrack) o;
        return (playlistTrack.mExternalId.equals(mExternalId));
    }

    @Override
    public int hashCode() { return mExternalId.hashCode(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Subclasses call this first and then append their own fields.
        parcel.writeString(mExternalId);
        parcel.writeString(mPlaylistExternalId);
    }

    public static Parcelable.Creator<SCMServerPlaylistTrack> CREATOR = new Parcelable.Creator<SCMServerPlaylistTrack>() {
        // Never used to rebuild a track: concrete tracks are read through their own CREATOR, so
        // reaching this throws.
        @Override public SCMServerPlaylistTrack createFromParcel(Parcel parcel) { throw new IllegalStateException("cannot construct abstract object for " + SCMServerPlaylistTrack.class.getSimpleName()); }
        @Override public SCMServerPlaylistTrack[] newArray(final int i) { return new SCMServerPlaylistTrack[i]; }
    };

    /**
     * Protected so only subclass Parcel constructors call it; it reads back the two strings
     * writeToParcel wrote, with no null checks.
     */
    protected SCMServerPlaylistTrack(Parcel parcel) {
        mExternalId = parcel.readString();
        mPlaylistExternalId = parcel.readString();
    }

}
