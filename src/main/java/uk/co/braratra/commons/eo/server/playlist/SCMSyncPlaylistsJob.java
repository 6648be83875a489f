/*
 * Deprecated subclass that adds nothing to SCMSyncUserPlaylistsJob: it passes the same local
 * playlist and track type parameters on and hands the context to that job's constructor.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;

import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

@Deprecated
public abstract class SCMSyncPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack> extends SCMSyncUserPlaylistsJob<LocalPlaylist, LocalPlaylistTrack> {
    public SCMSyncPlaylistsJob(final Context context) {
        super(context);
    }
}
