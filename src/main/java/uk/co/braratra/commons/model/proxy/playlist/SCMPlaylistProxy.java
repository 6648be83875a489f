/*
 * Abstract wrapper that answers every playlist query by calling the same method on the wrapped
 * playlist, so subclasses override only what they change. Parcelling stores just the wrapped
 * playlist: writeToParcel writes it and the parcel constructor reads it back. A subclass adding
 * fields must write and read them after this one, in the same order.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;

import java.util.Calendar;
import java.util.List;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public abstract class SCMPlaylistProxy <T extends SCMPlaylistTrack> implements SCMPlaylist<T> {

    private final SCMPlaylist<T> mPlaylist;

    /**
     * Rejecting null here lets every getter below call the wrapped playlist without a check.
     */
    public SCMPlaylistProxy(SCMPlaylist<T> playlist) {

        if(playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        }

        mPlaylist = playlist;
    }

    protected SCMPlaylist<T> getBasePlaylist() {
        return mPlaylist;
    }

    @Override
    public String getExternalId() {
        return mPlaylist.getExternalId();
    }

    @Override
    public String getName() {
        return mPlaylist.getName();
    }

    @Override
    public String getImageUrl() {
        return mPlaylist.getImageUrl();
    }

    @Override
    public Long getUserId() {
        return mPlaylist.getUserId();
    }

    @Override
    public PlaylistVisibility getVisibility() {
        return mPlaylist.getVisibility();
    }

    /**
     * Hands back the wrapped playlist's own list unchanged, so it may be null as the interface
     * allows.
     */
    @Override
    public List<? extends T> getTracks() {
        return mPlaylist.getTracks();
    }

    @Override
    public int getTrackCount() {
        return mPlaylist.getTrackCount();
    }

    @Override
    public Calendar getLastModifiedTimestamp() {
        return mPlaylist.getLastModifiedTimestamp();
    }

    /**
     * Loads the wrapped playlist with the interface's class loader, mirroring the single
     * writeParcelable call in writeToParcel.
     */
    protected SCMPlaylistProxy(Parcel parcel) {
        mPlaylist = parcel.readParcelable(SCMPlaylist.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mPlaylist, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
