/*
 * Wraps any SCMTrack so it can be passed where a cloud track or a device track is expected. The
 * constructor records whether the wrapped track implements SCMCloudTrack and SCMDeviceTrack. Cloud
 * getters forward only when the cloud flag is set, and device getters only when the device flag is
 * set; otherwise they return -1 for ids and null for strings. Title, artist and version come from
 * SCMTrackProxy.
 */
package uk.co.braratra.commons.model.proxy.track;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.braratra.commons.model.object.track.SCMCloudTrack;
import uk.co.braratra.commons.model.object.track.SCMDeviceTrack;
import uk.co.braratra.commons.model.object.track.SCMTrack;

public class SCMTrackBipolarProxy extends SCMTrackProxy implements SCMCloudTrack, SCMDeviceTrack {

    /**
     * Android rebuilds instances through this field; createFromParcel delegates to the protected
     * parcel constructor.
     */
    public static Parcelable.Creator<SCMTrackBipolarProxy> CREATOR = new Parcelable.Creator<SCMTrackBipolarProxy>() {
        @Override
        public SCMTrackBipolarProxy createFromParcel(final Parcel parcel) {
            return new SCMTrackBipolarProxy(parcel);
        }

        @Override
        public SCMTrackBipolarProxy[] newArray(final int size) {
            return new SCMTrackBipolarProxy[size];
        }
    };

    private final boolean mCloudTrackInstance;
    private final boolean mDeviceTrackInstance;

    public SCMTrackBipolarProxy(final SCMTrack track) {
        super(track);
        this.mCloudTrackInstance = track instanceof SCMCloudTrack;
        this.mDeviceTrackInstance = track instanceof SCMDeviceTrack;
    }

    public boolean isCloudTrack() {
        return this.mCloudTrackInstance;
    }

    public boolean isDeviceTrack() {
        return this.mDeviceTrackInstance;
    }

    /**
     * True only when neither flag is set; a track implementing both interfaces counts as both
     * cloud and device, not as unknown.
     */
    public boolean isUnknownTrack() {
        return !this.mCloudTrackInstance && !this.mDeviceTrackInstance;
    }

    @Override
    public long getSdiId() {
        final SCMTrack track = this.getBaseTrack();
        // The flag guards the cast, so a device-only track gets -1 here instead of a
        // ClassCastException.
        return this.isCloudTrack() ? ((SCMCloudTrack) track).getSdiId() : -1;
    }

    @Override
    public long getReleaseSdiId() {
        final SCMTrack track = this.getBaseTrack();
        return this.isCloudTrack() ? ((SCMCloudTrack) track).getReleaseSdiId() : -1;
    }

    @Override
    public String getImageUrl() {
        final SCMTrack track = this.getBaseTrack();
        return this.isCloudTrack() ? ((SCMCloudTrack) track).getImageUrl() : null;
    }

    @Override
    public String getDeviceId() {
        final SCMTrack track = this.getBaseTrack();
        return this.isDeviceTrack() ? ((SCMDeviceTrack) track).getDeviceId() : null;
    }

    @Override
    public long getMediaStoreId() {
        final SCMTrack track = this.getBaseTrack();
        return this.isDeviceTrack() ? ((SCMDeviceTrack) track).getMediaStoreId() : -1;
    }

    @Override
    public long getMediaStoreReleaseId() {
        final SCMTrack track = this.getBaseTrack();
        return this.isDeviceTrack() ? ((SCMDeviceTrack) track).getMediaStoreReleaseId() : -1;
    }

    /**
     * The flags are not parcelled; they are recomputed from the base track the superclass has just
     * restored, so they follow the concrete class that comes back.
     */
    protected SCMTrackBipolarProxy(final Parcel parcel) {
        super(parcel);
        this.mCloudTrackInstance = this.getBaseTrack() instanceof SCMCloudTrack;
        this.mDeviceTrackInstance = this.getBaseTrack() instanceof SCMDeviceTrack;
    }

}
