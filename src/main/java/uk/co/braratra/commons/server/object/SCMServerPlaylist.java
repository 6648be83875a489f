/*
 * Holds an immutable snapshot of a server playlist built from a Composition, with external id,
 * name, visibility and last-modified timestamp required to be non-null. The track list is copied
 * on construction and may be null, in which case toString falls back to the stored track count.
 * Equality and hashing use the external id alone. Instances cross process boundaries as
 * Parcelables: writeToParcel and the private Parcel constructor must handle fields in the same
 * order, and tracks are parcelled element by element so each concrete track type is rebuilt
 * through its own CREATOR.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nz.co.meldavia.android.util.JSAParcelUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMUserPlaylist;

public class SCMServerPlaylist implements SCMUserPlaylist<SCMServerPlaylistTrack> {

    private static final long serialVersionUID = 5360684527113780748L;

    /**
     * Source of the values the public constructor copies; each getter is read once, in the
     * constructor, and no reference to the composition is kept afterwards.
     */
    public interface Composition {
        String getExternalId();
        String getName();
        String getImageUrl();
        Long getUserId();
        SCMPlaylist.PlaylistVisibility getVisibility();
        int getTrackCount();
        List<SCMServerPlaylistTrack> getTracks();
        Calendar getLastModifiedTimestamp();
        Float getUserPosition();
    }

    private final String mExternalId;
    private final String mName;
    private final Long mUserId;
    private final SCMPlaylist.PlaylistVisibility mVisibility;
    private final int mTrackCount;
    private final String mImageUrl;
    private final Calendar mLastModifiedTimestamp;
    private final Float mUserPosition;
    private final List<SCMServerPlaylistTrack> mTracks;

    /**
     * Throws NullPointerException for a null composition or a null external id, name, visibility
     * or timestamp; image url, user id, tracks and user position may be null, and the track count
     * is taken as given without checking it against the list size.
     */
    public SCMServerPlaylist(Composition composition) {
        if(composition == null) { throw new NullPointerException("composition cannot be null"); }
        mExternalId = composition.getExternalId();
        if(mExternalId == null) { throw new NullPointerException("external id cannot be null"); }
        mName = composition.getName();
        if(mName == null) { throw new NullPointerException("name cannot be null"); }
        mImageUrl = composition.getImageUrl();
        mUserId = composition.getUserId();
        mTrackCount = composition.getTrackCount();
        mVisibility = composition.getVisibility();
        if(mVisibility == null) { throw new NullPointerException("visibility cannot be null"); }
        final List<SCMServerPlaylistTrack>  tracks = composition.getTracks();
        // Copying the list means later changes to the caller's list do not show through getTracks;
        // a null list stays null rather than becoming empty.
        mTracks = tracks != null ? new ArrayList<SCMServerPlaylistTrack>(tracks) : null;
        mLastModifiedTimestamp = composition.getLastModifiedTimestamp();
        if(mLastModifiedTimestamp == null) { throw new NullPointerException("last modified timestamp cannot be null"); }
        mUserPosition = composition.getUserPosition();
    }

    @Override public String getExternalId() { return mExternalId; }
    @Override public String getName() { return mName; }
    @Override public Long getUserId() { return mUserId; }
    @Override public SCMPlaylist.PlaylistVisibility getVisibility() { return mVisibility; }
    @Override public List<SCMServerPlaylistTrack> getTracks() { return mTracks; }
    @Override public int getTrackCount() { return mTrackCount; }
    @Override public String getImageUrl() { return mImageUrl; }
    @Override public Calendar getLastModifiedTimestamp() { return mLastModifiedTimestamp; }
    @Override public Float getUserPosition() { return mUserPosition; }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("{external_id: ").append(mExternalId).append(", ")
                .append("name: ").append(mName).append(", ")
                .append("imageUrl: ").append(mImageUrl).append(", ")
                .append("user_id: ").append(mUserId).append(", ")
                .append("visibility: ").append(mVisibility).append(", ")
                .append("track_count: ").append(mTracks != null ? mTracks.size() : mTrackCount).append(", ")
                .append("user_position: ").append(mUserPosition)
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two snapshots of the same playlist with different names or tracks are equal, because
        // only the external id is compared; the public constructor's null check on the id keeps
        // this and hashCode from throwing.
        if(!(o instanceof SCMServerPlaylist)) { return false; }
        SCMServerPlaylist playlist = (SCMServerPlaylist) o;
        return (playlist.mExternalId.equals(mExternalId));
    }

    @Override
    public int hashCode() {
        return mExternalId.hashCode();
    }

    /**
     * PARCELABLE
     */

    @Override
    public int describeContents() { return 0; }

    public static final Parcelable.Creator<SCMServerPlaylist> CREATOR = new Parcelable.Creator<SCMServerPlaylist>() {
        public SCMServerPlaylist createFromParcel(Parcel parcel) {
            return new SCMServerPlaylist(parcel);
        }
        public SCMServerPlaylist[] newArray(int size) {
            return new SCMServerPlaylist[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one method
     * must be mirrored in the other; unlike the public constructor, no null checks run here.
     */
    private SCMServerPlaylist(Parcel parcel) {
        mExternalId = parcel.readString();
        mName = parcel.readString();
        mImageUrl = parcel.readString();
        // Boxed nullable values go through the writeValue/readValue pair, which records a type tag
        // so a null comes back as null.
        mUserId = (Long) parcel.readValue(Long.class.getClassLoader());
        mTrackCount = parcel.readInt();
        mVisibility = JSAStringUtil.stringToEnum(parcel.readString(), SCMPlaylist.PlaylistVisibility.class);
        // Starts from an empty list, so a playlist parcelled with null tracks comes back with an
        // empty list rather than null.
        mTracks = new ArrayList<SCMServerPlaylistTrack>();
        // readList rebuilds each element from the class name that writeList recorded, so cloud,
        // device and unknown tracks each go through their own CREATOR.
        parcel.readList(mTracks, SCMPlaylistTrack.class.getClassLoader());
        mLastModifiedTimestamp = JSAParcelUtil.readCalendar(parcel);
        mUserPosition = (Float) parcel.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mExternalId);
        parcel.writeString(mName);
        parcel.writeString(mImageUrl);
        parcel.writeValue(mUserId);
        parcel.writeInt(mTrackCount);
        parcel.writeString(JSAStringUtil.enumToString(mVisibility));
        parcel.writeList(mTracks);
        JSAParcelUtil.writeCalendar(parcel, mLastModifiedTimestamp);
        parcel.writeValue(mUserPosition);
    }

}
