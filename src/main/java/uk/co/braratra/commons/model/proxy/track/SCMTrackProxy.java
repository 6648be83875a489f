/*
 * Base for track wrappers: holds one non-null SCMTrack, forwards the six title, artist and version
 * getters to it, and gives subclasses access to it through getBaseTrack. Parcelling writes only
 * the wrapped track, and the parcel constructor reads it back the same way.
 */
package uk.co.braratra.commons.model.proxy.track;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.track.SCMTrack;

public abstract class SCMTrackProxy implements SCMTrack {

    private final SCMTrack mTrack;

    public SCMTrackProxy(final SCMTrack track) {
        if (track == null) {
            throw new NullPointerException("track cannot be null");
        }
        this.mTrack = track;
    }

    protected SCMTrack getBaseTrack() {
        return this.mTrack;
    }

    @Override
    public String getTitle() {
        return this.mTrack.getTitle();
    }

    @Override
    public String getArtist() {
        return this.mTrack.getArtist();
    }

    @Override
    public String getVersion() {
        return this.mTrack.getVersion();
    }

    @Override
    public String getReleaseTitle() {
        return this.mTrack.getReleaseTitle();
    }

    @Override
    public String getReleaseArtist() {
        return this.mTrack.getReleaseArtist();
    }

    @Override
    public String getReleaseVersion() {
        return this.mTrack.getReleaseVersion();
    }

    /**
     * Must read exactly what writeToParcel writes; the SCMTrack class loader resolves the wrapped
     * track's concrete class.
     */
    protected SCMTrackProxy(final Parcel parcel) {
        this.mTrack = parcel.readParcelable(SCMTrack.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.mTrack, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

}
