/*
 * Abstract wrapper that answers the device-track queries by forwarding each to the wrapped track.
 * It narrows the inherited base track to the device type first.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;

public abstract class SCMPlaylistDeviceTrackProxy extends SCMPlaylistTrackProxy implements SCMPlaylistDeviceTrack {

    public SCMPlaylistDeviceTrackProxy(SCMPlaylistDeviceTrack track) {
        super(track);
    }

    /**
     * The cast holds for instances from the public constructor, which only accepts device tracks.
     * An instance rebuilt from a parcel relies on the restored track being of that type too.
     */
    @Override
    protected SCMPlaylistDeviceTrack getBaseTrack() {
        return (SCMPlaylistDeviceTrack)super.getBaseTrack();
    }

    @Override
    public String getDeviceId() {
        return getBaseTrack().getDeviceId();
    }

    @Override
    public long getMediaStoreId() {
        return getBaseTrack().getMediaStoreId();
    }

    @Override
    public long getMediaStoreReleaseId() {
        return getBaseTrack().getMediaStoreReleaseId();
    }

    protected SCMPlaylistDeviceTrackProxy(Parcel parcel) {
        super(parcel);
    }
}
