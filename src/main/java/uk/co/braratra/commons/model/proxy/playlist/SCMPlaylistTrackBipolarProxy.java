/*
 * Wraps any playlist track, whether cloud, device or neither, behind one type offering all three
 * sets of queries. Which kind it holds is fixed at construction by instanceof checks kept in two
 * flags. Each kind-specific getter checks its flag and forwards to the base track only when it
 * applies. Otherwise it returns -1 for numeric IDs or null for strings. A track implementing both
 * the cloud and device interfaces sets both flags.
 */
package uk.co.braratra.commons.model.proxy.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.model.object.track.SCMCloudTrack;
import uk.co.braratra.commons.model.object.track.SCMDeviceTrack;

/**
 * A proxy object which wraps either a playlist entry from the RESTful API i.e. one which
 * implements {@link SCMPlaylistCloudTrack}, from the device i.e. one which implements
 * {@link SCMPlaylistDeviceTrack}, or an unknown playlist entry.
 */
public class SCMPlaylistTrackBipolarProxy extends SCMPlaylistTrackProxy implements SCMPlaylistCloudTrack, SCMPlaylistDeviceTrack, SCMPlaylistUnknownTrack {

    /**
     * Lets Android rebuild this proxy from a parcel through the protected parcel constructor
     * below.
     */
    public static Parcelable.Creator<SCMPlaylistTrackBipolarProxy> CREATOR = new Parcelable.Creator<SCMPlaylistTrackBipolarProxy>() {
        @Override
        public SCMPlaylistTrackBipolarProxy createFromParcel(Parcel parcel) {
            return new SCMPlaylistTrackBipolarProxy(parcel);
        }

        @Override
        public SCMPlaylistTrackBipolarProxy[] newArray(int size) {
            return new SCMPlaylistTrackBipolarProxy[size];
        }
    };

    /**
     * Cached type checks, so getters test a boolean instead of repeating instanceof. The track
     * counts as unknown exactly when both are false.
     */
    private final boolean mCloudTrackInstance;
    private final boolean mDeviceTrackInstance;

    public SCMPlaylistTrackBipolarProxy(SCMPlaylistTrack track) {
        super(track);

        mCloudTrackInstance = track instanceof SCMPlaylistCloudTrack;
        mDeviceTrackInstance = track instanceof SCMPlaylistDeviceTrack;
    }

    public boolean isCloudTrack() {
        return mCloudTrackInstance;
    }

    public boolean isDeviceTrack() {
        return mDeviceTrackInstance;
    }

    public boolean isUnknownTrack() {
        return !mCloudTrackInstance && !mDeviceTrackInstance;
    }

    /**
     * For example, a wrapped device track gives -1 here, while getDeviceId forwards to it. The
     * cast runs only when the cloud flag is set.
     */
    @Override
    public long getSdiId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isCloudTrack() ? ((SCMCloudTrack) baseTrack).getSdiId() : -1;
    }

    @Override
    public long getReleaseSdiId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isCloudTrack() ? ((SCMCloudTrack) baseTrack).getReleaseSdiId() : -1;
    }

    @Override
    public String getImageUrl() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isCloudTrack() ? ((SCMCloudTrack) baseTrack).getImageUrl() : null;
    }

    /**
     * Mirrors the cloud getters: the device flag guards the cast, and a cloud or unknown track
     * yields null.
     */
    @Override
    public String getDeviceId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isDeviceTrack() ? ((SCMDeviceTrack)baseTrack).getDeviceId() : null;
    }

    @Override
    public long getMediaStoreId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isDeviceTrack() ? ((SCMDeviceTrack)baseTrack).getMediaStoreId() : -1;
    }

    @Override
    public long getMediaStoreReleaseId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isDeviceTrack() ? ((SCMDeviceTrack)baseTrack).getMediaStoreReleaseId() : -1;
    }

    /**
     * Unknown means neither cloud nor device. The cast then assumes the base track implements the
     * unknown-track interface.
     */
    @Override
    public String getUnknownId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isUnknownTrack() ? ((SCMPlaylistUnknownTrack)baseTrack).getUnknownId() : null;
    }

    @Override
    public String getUnknownReleaseId() {

        final SCMPlaylistTrack baseTrack = getBaseTrack();
        return isUnknownTrack() ? ((SCMPlaylistUnknownTrack)baseTrack).getUnknownReleaseId() : null;
    }

    /**
     * The flags are not stored in the parcel. They are derived again from getBaseTrack once the
     * superclass constructor has run, so they match the restored track.
     */
    protected SCMPlaylistTrackBipolarProxy(Parcel parcel) {
        super(parcel);

        mCloudTrackInstance = getBaseTrack() instanceof SCMPlaylistCloudTrack;
        mDeviceTrackInstance = getBaseTrack() instanceof SCMPlaylistDeviceTrack;
    }
}
