/*
 * Abstract wrapper that adds the playlist-specific queries to the general track wrapper. It
 * forwards source, record ID and parent playlist ID to the wrapped track.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.proxy.track.SCMTrackProxy;

public abstract class SCMPlaylistTrackProxy extends SCMTrackProxy implements SCMPlaylistTrack {

    public SCMPlaylistTrackProxy(SCMPlaylistTrack track) {
        super(track);
    }

    /**
     * Narrows the superclass's base track so these getters and subclasses can call playlist-track
     * methods. The public constructor only accepts playlist tracks, which keeps the cast valid for
     * those instances.
     */
    @Override
    protected SCMPlaylistTrack getBaseTrack() {
        return (SCMPlaylistTrack)super.getBaseTrack();
    }

    @Override
    public String getSource() {
        return getBaseTrack().getSource();
    }

    @Override
    public String getExternalId() {
        return getBaseTrack().getExternalId();
    }

    @Override
    public String getPlaylistExternalId() {
        return getBaseTrack().getPlaylistExternalId();
    }

    protected SCMPlaylistTrackProxy(Parcel parcel) {
        super(parcel);
    }
}
