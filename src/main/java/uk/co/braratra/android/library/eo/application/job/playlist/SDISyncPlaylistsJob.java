/*
 * Android side of the user playlist sync: the superclass runs the sync, and this class supplies
 * the local storage hooks through the playlist portal and database helper. The Bundle execute uses
 * the extras only when both token keys are present. Otherwise it takes the stored access token and
 * re-enters the token overload. The token overload sets the model's "sync running" flag for the
 * whole run, checks login, and resolves the user id from the model or from the server. It then
 * assigns that id to local playlists for the user's email, runs the superclass sync and broadcasts
 * on success. Each mutating hook re-checks the user id first and turns a portal failure into an
 * IOException.
 */
package uk.co.braratra.android.library.eo.application.job.playlist;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDISyncPlaylistsJob extends SCMSyncUserPlaylistsJob<SDIDataPlaylist, SDIDataPlaylistTrack> {

    @Inject SDIDbHelper mDbHelper;
    @Inject SDIPlaylistPortal mPlaylistPortal;
    @Inject SDIApplicationModel mApplicationModel;
    @Inject SDIApplicationJobLauncher mApplicationJobLauncher;

    // constructors
    public SDISyncPlaylistsJob(Context applicationContext) {
        super(applicationContext);
    }

    // public
    @Override
    public Result execute(Bundle jobExtras, JSAStoppableProcess stoppableProcess) throws Exception {
        // A null bundle, or one missing either token key, falls back to the stored token; only a
        // bundle with both keys goes straight to the superclass.
        if (jobExtras == null || !jobExtras.containsKey("extra_server_access_token") || !jobExtras.containsKey("extra_server_access_token_user_id")) {
            // The first element is passed to ServerAccessToken as the pair; a null tuple means no
            // stored login.
            JSATuple<String, String> serverAccessToken = SDIApplication.getApplicationModel().getServerAccessToken();
            if (serverAccessToken == null)
                throw new IOException("user not logged in");
            else
                return execute(new SCMServerUtil.ServerAccessToken(serverAccessToken), stoppableProcess);
        } else {
            return super.execute(jobExtras, stoppableProcess);
        }

    }

    public Result execute(SCMServerUtil.ServerAccessToken serverAccessToken, JSAStoppableProcess stoppableProcess) throws SignatureException, IOException, InterruptedException, ExecutionException {

        // Set before the try so the finally always clears it, even when the login check or the
        // sync throws.
        mApplicationModel.setSyncPlaylistsRunning(true);
        try {

            if (!SDIShopHelper.isUserLoggedIn())
                throw new IOException("user not logged in");

            long loggedInUserId = getLoggedInUserId();

            // associate local playlists with user id
            String email = mApplicationModel.getUserEmail();
            // Local playlists saved under this email get the resolved user id before the
            // superclass sync runs, so they belong to the logged-in account.
            SDIPlaylist.setPlaylistsUserIdForEmail(mDbHelper.getWritableDatabase(), email, loggedInUserId);

            Result result = super.execute(serverAccessToken, loggedInUserId, stoppableProcess);

            // A null or failed result sends no broadcast, but it is still returned to the caller.
            if (result != null && result.isSuccess())
                JSABroadcastSender.sendBroadcast(
                        getContext(),
                        "playlists_sync_completed"
                );

            return result;

        } finally {
            mApplicationModel.setSyncPlaylistsRunning(false);
        }
    }

    // private
    private long getLoggedInUserId() throws IOException {
        // -1 is the "no cached id" default; for example, a stored 42 returns at once without a
        // server call.
        long id = mApplicationModel.getUserId(-1L);
        if (id != -1L) {
            return id;
        } else {
            try {
                // Blocks on a server request through the launcher, which builds its own token from
                // the default access token.
                SDIUpdateLoggedInUserIdJob.Result result = mApplicationJobLauncher.updateLoggedInUserId();

                if (!result.isSuccess())
                    throw new IOException("error retrieving logged in user id: " + result.getResultCode());
                else
                    return result.getUserId();

            } catch (Exception e) {
                // Any exception, including the IOException from a failed result just above, is
                // rethrown as an IOException with the original as its cause.
                throw new IOException("error retrieving logged in user id:" + e.getLocalizedMessage(), e);
            }
        }
    }

    // overriding
    @Override
    protected List<? extends SDIDataPlaylist> getLocalPlaylists(long loggedInUserId) throws IOException {
        // The user id argument is not used: the portal returns its playlists without tracks, and
        // tracks are loaded per playlist by getLocalPlaylistWithTracks.
        return mPlaylistPortal.getPlaylistsWithoutTracks();
    }

    @Override
    protected SDIDataPlaylist getLocalPlaylistWithTracks(SDIDataPlaylist dataPlaylist) throws IOException {
        // Builds a new data playlist from the given one plus the tracks the portal reads for its
        // database id.
        return new SDIDataPlaylist(dataPlaylist, mPlaylistPortal.getPlaylistTracks(dataPlaylist.getDatabaseId()));
    }

    @Override
    protected SDIDataPlaylist addLocalPlaylist(SCMServerPlaylist scmServerPlaylist, long loggedInUserId) throws IOException {
        // The return value is discarded; the call only makes this step throw IOException when no
        // user id can be read or fetched.
        getLoggedInUserId();
        long playlistId = mPlaylistPortal.insertPlaylist(scmServerPlaylist);
        // The portal reports a failed insert as -1; the server playlist's external id goes into
        // the message.
        if (playlistId == -1L)
            throw new IOException("error inserting local playlist: " + scmServerPlaylist.getExternalId());
        // Re-reads the new row so the returned playlist carries its new database id.
        return mPlaylistPortal.getPlaylistWithoutTracks(playlistId);
    }

    @Override
    protected void deleteLocalPlaylist(SDIDataPlaylist dataPlaylist) throws IOException {
        getLoggedInUserId();
        // A false return from the portal means the delete failed.
        if (!mPlaylistPortal.deletePlaylist(dataPlaylist.getDatabaseId()))
            throw new IOException("error deleting local playlist: " + dataPlaylist.getDatabaseId());
    }

    @Override
    protected SDIDataPlaylist setLocalPlaylistExternalId(SDIDataPlaylist dataPlaylist, String externalId) throws IOException {
        getLoggedInUserId();
        if (!mPlaylistPortal.updatePlaylistExternalId(dataPlaylist.getDatabaseId(), externalId))
            throw new IOException("error updating local playlist external id: " + dataPlaylist.getDatabaseId());
        // Returns a fresh read of the row, so the caller sees the stored external id rather than
        // the stale object.
        return mPlaylistPortal.getPlaylistWithoutTracks(dataPlaylist.getDatabaseId());
    }

    @Override
    protected SDIDataPlaylist setLocalPlaylistDetails(SDIDataPlaylist dataPlaylist, String name, SCMPlaylist.PlaylistVisibility visibility, Calendar lastModifiedDate) throws IOException {
        getLoggedInUserId();
        if (!mPlaylistPortal.updatePlaylistDetails(dataPlaylist.getDatabaseId(), name, visibility, lastModifiedDate))
            throw new IOException("error updating local playlist details: " + dataPlaylist.getDatabaseId());
        return mPlaylistPortal.getPlaylistWithoutTracks(dataPlaylist.getDatabaseId());
    }

    @Override
    protected SDIDataPlaylist setLocalPlaylistTracks(SDIDataPlaylist dataPlaylist, List<? extends SCMPlaylistTrack> scmPlaylistTracks) throws IOException {
        getLoggedInUserId();
        if (!mPlaylistPortal.updatePlaylistTracks(dataPlaylist.getDatabaseId(), scmPlaylistTracks))
            throw new IOException("error updating local playlist tracks: " + dataPlaylist.getDatabaseId());
        // Returned without tracks even though the tracks were just replaced; callers needing them
        // go through getLocalPlaylistWithTracks.
        return mPlaylistPortal.getPlaylistWithoutTracks(dataPlaylist.getDatabaseId());
    }

    @Override
    protected SDIDataPlaylist setLocalPlaylistTracksExternalIds(SDIDataPlaylist dataPlaylist, List<? extends SCMPlaylistTrack> scmPlaylistTracks) throws IOException {
        getLoggedInUserId();
        // Updates only the tracks' external ids for this playlist; false from the portal becomes
        // an IOException.
        if (!mPlaylistPortal.updatePlaylistTracksExternalIds(dataPlaylist.getDatabaseId(), scmPlaylistTracks))
            throw new IOException("error updating local playlist tracks external ids: " + dataPlaylist.getDatabaseId());
        return mPlaylistPortal.getPlaylistWithoutTracks(dataPlaylist.getDatabaseId());
    }
}
