package uk.co.braratra.android.library.playlist;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.List;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSACalendarUtil;

import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

/**
 * A Cursor proxy that also implement the SDIDataPlaylist.Composition contract.
 */
public final class SDIDataPlaylistCursor extends JSACursorProxy implements SDIDataPlaylist.Composition
{
    //
    // Constructor
    //

    /**
     * Constructor to construct a new <code>SDIDataPlaylistCursor</code> with a wrapped cursor.
     *
     * @param wrappedCursor Cursor to wrap.
     */
    public SDIDataPlaylistCursor(final Cursor wrappedCursor)
    {
        super(wrappedCursor);
    }

    //
    // Public
    //

    /**
     * @return <code>SDIDataPlaylist</code> from the current cursor position.
     */
    public SDIDataPlaylist getPlaylist()
    {
         return new SDIDataPlaylist(this);
    }

    /**
     * @see SDIDataPlaylist.Composition#getDatabaseId()
     */
    public long getDatabaseId()
    {
        // Each getter reads from the wrapped cursor's current row, so the cursor must be
        // positioned on a row before it is called.
        return getWrappedCursor().getLong(getWrappedCursor().getColumnIndex(BaseColumns._ID));
    }

    /**
     * @see SDIDataPlaylist.Composition#getExternalId()
     */
    public String getExternalId()
    {
        return getWrappedCursor().getString(getWrappedCursor().getColumnIndex("sdiplaylist_sync_external_id"));
    }

    /**
     * @see SDIDataPlaylist.Composition#getUserId()
     */
    public Long getUserId()
    {
        final String userId = getWrappedCursor().getString(getWrappedCursor().getColumnIndex("sdiplaylist_user_id"));
        // A null column gives a null id; a value that is not numeric makes parseLong throw
        // NumberFormatException.
        return userId != null ? Long.parseLong(userId) : null;
    }

    /**
     * @see SDIDataPlaylist.Composition#getUserEmail()
     */
    @Deprecated
    public String getUserEmail()
    {
        return getWrappedCursor().getString(getWrappedCursor().getColumnIndex("user"));
    }

    /**
     * @see SDIDataPlaylist.Composition#getVisibility()
     */
    public SCMPlaylist.PlaylistVisibility getVisibility()
    {
        // Any stored value other than PUBLIC maps to PRIVATE, so this never returns null.
        return SDIPlaylist.VisibilityColumn.fromValue(getWrappedCursor().getInt(getWrappedCursor().getColumnIndex("sdiplaylist_visibility"))) ==
               SDIPlaylist.VisibilityColumn.PUBLIC ? SCMPlaylist.PlaylistVisibility.PUBLIC : SCMPlaylist.PlaylistVisibility.PRIVATE;
    }

    /**
     * @see SDIDataPlaylist.Composition#getName()
     */
    public String getName()
    {
        return getWrappedCursor().getString(getWrappedCursor().getColumnIndex("name"));
    }

    /**
     * @see SDIDataPlaylist.Composition#getImageUrl()
     */
    public String getImageUrl()
    {
        // The cursor holds no image url or tracks, so playlists built from it have a null image
        // url and null tracks.
        return null;
    }

    public List<? extends SDIDataPlaylistTrack> getTracks()
    {
        return null;
    }

    /**
     * @see SDIDataPlaylist.Composition#getTrackCount()
     */
    public int getTrackCount()
    {
        return getWrappedCursor().getInt(getWrappedCursor().getColumnIndex("sdiplaylist_track_count"));
    }

    /**
     * @see SDIDataPlaylist.Composition#getLastModifiedTimestamp()
     */
    public Calendar getLastModifiedTimestamp()
    {
        // An empty or undecodable timestamp falls back to null, which is passed as the default.
        return JSACalendarUtil.decodeCalendar(getWrappedCursor().getString(getWrappedCursor().getColumnIndex("sdiplaylist_last_modified_timestamp")), null);
    }

    /**
     * @see SDIDataPlaylist.Composition#isDeleted()
     */
    public boolean isDeleted()
    {
        // Any non-zero value counts as deleted.
        return getWrappedCursor().getInt(getWrappedCursor().getColumnIndex("sdiplaylist_deleted")) != 0;
    }

    /**
     * Loads first <code>SDIDataPlaylist</code> from the cursor and closes the cursor.
     *
     * @return First <code>SDIDataPlaylist</code> from the cursor. <code>Null</code> if the list is empty.
     */
    public SDIDataPlaylist loadFirstDataPlaylistAndClose()
    {
        try
        {
            // The cursor is closed even when the playlist constructor throws; an empty cursor
            // yields null.
            return moveToFirst() == false ? null : new SDIDataPlaylist(this);
        }
        finally
        {
            close();
        }
    }

    /**
     * Loads first <code>SDIPlaylist</code> from the cursor and closes the cursor.
     *
     * @return First <code>SDIPlaylist</code> from the cursor. <code>Null</code> if the list is empty.
     */
    public SDIPlaylist loadFirstPlaylistAndClose()
    {
        try
        {
            // The cursor is closed in every case, so the instance must not be used after this
            // call.
            return moveToFirst() == false ? null : new SDIPlaylist(this);
        }
        finally
        {
            close();
        }
    }
}
