/*
 * Concrete wrapper for a playlist entry that is neither a cloud nor a device track. It forwards
 * the unknown track and release IDs to the wrapped track.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;

public class SCMPlaylistUnknownTrackProxy extends SCMPlaylistTrackProxy implements SCMPlaylistUnknownTrack {

    public SCMPlaylistUnknownTrackProxy(SCMPlaylistUnknownTrack track) {
        super(track);
    }

    /**
     * The cast holds for instances from the public constructor, which only accepts unknown tracks.
     */
    @Override
    protected SCMPlaylistUnknownTrack getBaseTrack() {
        return (SCMPlaylistUnknownTrack)super.getBaseTrack();
    }

    @Override
    public String getUnknownId() {
        return getBaseTrack().getUnknownId();
    }

    @Override
    public String getUnknownReleaseId() {
        return getBaseTrack().getUnknownReleaseId();
    }

    protected SCMPlaylistUnknownTrackProxy(Parcel parcel) {
        super(parcel);
    }
}
