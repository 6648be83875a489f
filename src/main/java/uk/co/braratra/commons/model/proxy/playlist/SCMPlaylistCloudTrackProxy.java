/*
 * Abstract wrapper that answers the cloud-track queries by forwarding each to the wrapped track.
 * It narrows the inherited base track to the cloud type so those calls need no cast at each use.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

public abstract class SCMPlaylistCloudTrackProxy extends SCMPlaylistTrackProxy implements SCMPlaylistCloudTrack {

    public SCMPlaylistCloudTrackProxy(SCMPlaylistCloudTrack track) {
        super(track);
    }

    /**
     * The cast holds for instances made through the public constructor, which only accepts a cloud
     * track. A parcel-built instance relies on the restored track also being one.
     */
    @Override
    protected SCMPlaylistCloudTrack getBaseTrack() {
        return (SCMPlaylistCloudTrack)super.getBaseTrack();
    }

    @Override
    public long getSdiId() {
        return getBaseTrack().getSdiId();
    }

    @Override
    public long getReleaseSdiId() {
        return getBaseTrack().getReleaseSdiId();
    }

    @Override
    public String getImageUrl() {
        return getBaseTrack().getImageUrl();
    }

    protected SCMPlaylistCloudTrackProxy(Parcel parcel) {
        super(parcel);
    }
}
