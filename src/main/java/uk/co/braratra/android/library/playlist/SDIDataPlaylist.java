/*
 * Immutable, parcelable playlist value object. It is filled either from any Composition source,
 * such as a cursor row, or by copying another playlist with a replacement track list. It can be
 * flattened into a Parcel and rebuilt through CREATOR, with its fields kept in a fixed order.
 * toDatabasePlaylist passes these values on to the database playlist type.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nz.co.meldavia.android.util.JSAParcelUtil;

import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

/**
 * An implementation of a playlist.
 */
public class SDIDataPlaylist implements SCMLocalPlaylist<SDIDataPlaylistTrack>, Parcelable
{
    //
    // Constants
    //

    private static final long serialVersionUID = 8665591691039548184L;

    //
    // Private
    //

    private final long mDatabaseId;
    private final String mExternalId;
    private final String mName;
    private final String mImageUrl;
    /**
     * Boxed so that an absent user can be held as null; for the same reason the parcel code writes
     * it with writeValue rather than writeLong.
     */
    private final Long mUserId;
    @Deprecated
    private final String mUserEmail;
    private final SCMPlaylist.PlaylistVisibility mVisibility;
    /**
     * Holds the list reference it was given, not a copy.
     */
    private final List<? extends SDIDataPlaylistTrack> mTracks;
    /**
     * Stored apart from mTracks, so it need not match the list's size. For example, a
     * cursor-backed composition returns null tracks but still supplies a count from its column.
     */
    private final int mTrackCount;
    private final Calendar mLastModifiedTimestamp;
    private final boolean mDeleted;

    //
    // Constructor
    //

    public SDIDataPlaylist(final Composition composition)
    {
        // Each composition getter is called once here. A cursor-backed composition is therefore
        // read at its current row, and later cursor moves do not change this object.
        if (composition == null) throw new NullPointerException("composition cannot be null");
        mDatabaseId = composition.getDatabaseId();
        mExternalId = composition.getExternalId();
        mName = composition.getName();
        mImageUrl = composition.getImageUrl();
        mUserId = composition.getUserId();
        mUserEmail = composition.getUserEmail();
        mVisibility = composition.getVisibility();
        mTracks = composition.getTracks();
        mTrackCount = composition.getTrackCount();
        mLastModifiedTimestamp = composition.getLastModifiedTimestamp();
        mDeleted = composition.isDeleted();
    }

    /**
     * Only the track list is replaced; every other field, mTrackCount included, is copied from
     * playlistToClone, which must not be null.
     */
    public SDIDataPlaylist(final SDIDataPlaylist playlistToClone, final List<? extends SDIDataPlaylistTrack> playlistTracks)
    {
        mDatabaseId = playlistToClone.getDatabaseId();
        mExternalId = playlistToClone.getExternalId();
        mName = playlistToClone.getName();
        mImageUrl = playlistToClone.getImageUrl();
        mUserId = playlistToClone.getUserId();
        mUserEmail = playlistToClone.getUserEmail();
        mVisibility = playlistToClone.getVisibility();
        mTracks = playlistTracks;
        mTrackCount = playlistToClone.getTrackCount();
        mLastModifiedTimestamp = playlistToClone.getLastModifiedTimestamp();
        mDeleted = playlistToClone.isDeleted();
    }

    //
    // Internal
    //

    /**
     * The playlist composition fields.
     */
    @SuppressWarnings("unused")
    public interface Composition
    {
        long getDatabaseId();

        String getExternalId();

        Long getUserId();

        String getUserEmail();

        SCMPlaylist.PlaylistVisibility getVisibility();

        String getName();

        String getImageUrl();

        List<? extends SDIDataPlaylistTrack> getTracks();
        int getTrackCount();

        Calendar getLastModifiedTimestamp();

        boolean isDeleted();
    }

    /**
     * @see SDIDataPlaylist.Composition#getDatabaseId()
     */
    public long getDatabaseId()
    {
        return mDatabaseId;
    }

    /**
     * @see SDIDataPlaylist.Composition#getExternalId()
     */
    public String getExternalId()
    {
        return mExternalId;
    }

    /**
     * @see SDIDataPlaylist.Composition#getName()
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @see SDIDataPlaylist.Composition#getImageUrl()
     */
    public String getImageUrl()
    {
        return mImageUrl;
    }

    /**
     * @see SDIDataPlaylist.Composition#getUserId()
     */
    public Long getUserId()
    {
        return mUserId;
    }

    /**
     * @see SDIDataPlaylist.Composition#getVisibility()
     */
    public SCMPlaylist.PlaylistVisibility getVisibility()
    {
        return mVisibility;
    }

    /**
     * @see SDIDataPlaylist.Composition#getTracks()
     */
    public List<? extends SDIDataPlaylistTrack> getTracks()
    {
        return mTracks;
    }

    /**
     * @see SDIDataPlaylist.Composition#getTrackCount()
     */
    public int getTrackCount()
    {
        return mTrackCount;
    }

    /**
     * @see SDIDataPlaylist.Composition#getLastModifiedTimestamp()
     */
    public Calendar getLastModifiedTimestamp()
    {
        return mLastModifiedTimestamp;
    }

    /**
     * @see SDIDataPlaylist.Composition#isDeleted()
     */
    public boolean isDeleted()
    {
        return mDeleted;
    }

    /**
     * @see SDIDataPlaylist.Composition#getUserEmail()
     */
    @Deprecated
    public String getUserEmail()
    {
        return mUserEmail;
    }

    //
    // Parcelable contract
    //

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Adding, removing or reordering a field here must be mirrored there.
        parcel.writeLong(mDatabaseId);
        parcel.writeString(mExternalId);
        parcel.writeString(mName);
        parcel.writeString(mImageUrl);
        parcel.writeValue(mUserId);
        parcel.writeString(mUserEmail);
        // The enum is written as its ordinal, with -1 standing for null; ordinal 2, for example,
        // comes back as values()[2]. Reordering the enum constants would change which visibility
        // an existing parcel restores.
        parcel.writeInt(mVisibility == null ? -1 : mVisibility.ordinal());
        parcel.writeList(mTracks);
        parcel.writeInt(mTrackCount);
        parcel.writeSerializable(mLastModifiedTimestamp);
        JSAParcelUtil.writeBoolean(parcel, mDeleted);
    }

    protected SDIDataPlaylist(Parcel in)
    {
        mDatabaseId = in.readLong();
        mExternalId = in.readString();
        mName = in.readString();
        mImageUrl = in.readString();
        // readValue with the Long class loader restores the boxed value, including null.
        mUserId = (Long)in.readValue(Long.class.getClassLoader());
        mUserEmail = in.readString();
        final int tmpVisibility = in.readInt();
        mVisibility = tmpVisibility == -1 ? null : SCMPlaylist.PlaylistVisibility.values()[tmpVisibility];
        // A fresh list is created and then filled by readList. The track class loader lets the
        // parcelled track subclasses be found as each element is rebuilt.
        mTracks = new ArrayList<SDIDataPlaylistTrack>();
        in.readList(mTracks, SDIDataPlaylistTrack.class.getClassLoader());
        mTrackCount = in.readInt();
        mLastModifiedTimestamp = (Calendar)in.readSerializable();
        mDeleted = JSAParcelUtil.readBoolean(in);
    }

    /**
     * The framework looks up this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<SDIDataPlaylist> CREATOR = new Parcelable.Creator<SDIDataPlaylist>()
    {
        public SDIDataPlaylist createFromParcel(Parcel source)
        {
            return new SDIDataPlaylist(source);
        }

        public SDIDataPlaylist[] newArray(int size)
        {
            return new SDIDataPlaylist[size];
        }
    };

    //
    // Helpers
    //

    public SDIPlaylist toDatabasePlaylist()
    {
        return new SDIPlaylist(this);
    }
}
