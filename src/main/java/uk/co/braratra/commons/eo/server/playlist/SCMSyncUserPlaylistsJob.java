/*
 * Syncs a user's stored playlists with that user's playlists on a server. execute(Bundle, ...)
 * reads the token and user id that buildBundle packed, then loads local playlists through a
 * subclass hook. It fetches the server list through the injected job launcher and pairs the two
 * sides by external id in dividePlaylistPairs. It then handles unmatched local playlists, matched
 * pairs and unmatched server playlists, in that order. Subclasses supply all local storage through
 * the abstract methods, and SCMSyncUserPlaylistsJob$$InjectAdapter fills the injected fields.
 * Failed server calls in helpers are thrown as exceptions that end the run, and handleException
 * maps any exception to FAILURE_UNKNOWN.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.RequestQueue;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Syncs local user playlists with server.
 */
public abstract class SCMSyncUserPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack>
        extends JDHDaggerBackgroundJob<SCMSyncUserPlaylistsJob.Result> {

    /**
     * Extra keys shared by buildBundle, which writes them, and execute(Bundle, ...), which reads
     * them back.
     */
    protected static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    protected static final String EXTRA_SERVER_ACCESS_TOKEN_USER_ID = "extra_server_access_token_user_id";


    /**
     * Builds the argument bundle that execute(Bundle, ...) expects. Rejecting a null token here
     * makes the error appear when the job is requested, not later when it runs.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken serverAccessToken, final long userId) {

        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        }

        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        bundle.putLong(EXTRA_SERVER_ACCESS_TOKEN_USER_ID, userId);

        return bundle;
    }



    /**
     * Adds a server-error code to the generic network codes and widens isFailure to include it.
     */
    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {

        public static final int FAILURE_SERVER_ERROR = 201;

        /**
         * Returns whether the result code is a failure result.
         *
         * @param resultCode to check.
         * @return true if sync failed.
         */
        public static boolean isFailure(final int resultCode) {
            // For example, isFailure(201) is true even though 201 comes from this class and not
            // from the generic set.
            return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode) || resultCode == FAILURE_SERVER_ERROR;
        }

    }



    /**
     * Package-private so the inject adapter can assign them directly. They stay null until
     * injection runs, and mJobLauncher makes every server call in this class.
     */
    @Inject
    SCMServerEndpoints mServerEndpoints;
    @Inject
    RequestQueue mRequestQueue;
    @Inject
    SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject
    SCMServerPlaylistJobLauncher mJobLauncher;



    public SCMSyncUserPlaylistsJob(final Context context) {
        super(context);
    }

    @Override
    public Result execute(final Bundle bundle, final JSAStoppableProcess stoppableProcess) throws Exception {

        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // A missing token extra yields null, which the overloaded execute then rejects with
        // NullPointerException.
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        // Bundle.getLong returns 0 when the key is absent, so a bundle not built by buildBundle
        // silently syncs user 0.
        final long userId = bundle.getLong(EXTRA_SERVER_ACCESS_TOKEN_USER_ID);

        return execute(serverAccessToken, userId, stoppableProcess);
    }

    public Result execute(final SCMServerUtil.ServerAccessToken serverAccessToken, final long userId, final JSAStoppableProcess stoppableProcess)
            throws SignatureException, IOException, InterruptedException, ExecutionException {

        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        }

        // Local playlists are loaded before any server call, so a failing local read ends the run
        // without network traffic.
        final List<? extends LocalPlaylist> localPlaylists = getLocalPlaylists(userId);

        // Each stop check returns STOPPED at once. Work already done is kept, with no rollback.
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }

        // This is the only listing call, made with fixed arguments 1 and 500. A server playlist it
        // does not return is absent from the pairing below, so a local copy carrying that external
        // id lands in the unmatched local group.
        final SCMGetPlaylistsJob.Result getUserPlaylistsResult = mJobLauncher.getUserPlaylists(serverAccessToken, 1, 500);

        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }

        // A failed listing returns FAILURE_SERVER_ERROR before any local or server change is made.
        if (getUserPlaylistsResult.isFailure()) {
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        }

        final DividePlaylistPairsResult dividePlaylistPairsResult = dividePlaylistPairs(localPlaylists, getUserPlaylistsResult.getPlaylists());




        // handle unmatched local playlists
        for (final LocalPlaylist localPlaylist : dividePlaylistPairsResult.mUnmatchedLocalPlaylists) {

            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(ResultCode.STOPPED);
            }

            // A local playlist marked deleted is removed locally without a server call. One with
            // no external id is created on the server. One with an external id that the server
            // list did not contain is removed locally.
            if (localPlaylist.isDeleted()) {
                deleteLocalPlaylist(localPlaylist);
            }
            else if (localPlaylist.getExternalId() == null) {
                // The full server list is passed so the new playlist's name can be made unique
                // against existing server names.
                addServerPlaylist(serverAccessToken, localPlaylist, getUserPlaylistsResult.getPlaylists());
            }
            else {
                deleteLocalPlaylist(localPlaylist);
            }
        }


        // handle matched playlist pairs
        for (final PlaylistPair playlistPair : dividePlaylistPairsResult.mMatchedPlaylistPairs) {

            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(ResultCode.STOPPED);
            }

            // A deleted local playlist is removed from both sides. If the local timestamp is
            // strictly later, local tracks and details are pushed. Otherwise, including equal
            // timestamps, the server copy is pulled over the local one.
            if (playlistPair.mLocalPlaylist.isDeleted()) {
                deleteLocalAndServerPlaylist(serverAccessToken, playlistPair.mLocalPlaylist, playlistPair.mServerPlaylist);
            }
            else if (playlistPair.mLocalPlaylist.getLastModifiedTimestamp().after(playlistPair.mServerPlaylist.getLastModifiedTimestamp())) {
                setServerPlaylistTracksAndDetails(serverAccessToken, playlistPair.mLocalPlaylist, stoppableProcess);
            }
            else {
                setLocalPlaylistTracksAndDetails(serverAccessToken, playlistPair.mLocalPlaylist);
            }
        }


        // handle unmatched server playlists
        for (final SCMServerPlaylist serverPlaylist : dividePlaylistPairsResult.mUnmatchedServerPlaylists) {

            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(ResultCode.STOPPED);
            }

            final String externalId = serverPlaylist.getExternalId();

            // dividePlaylistPairs sends a server playlist with a null external id to this group.
            // The throw here ends the whole sync rather than skipping that playlist.
            if (externalId == null) {
                throw new IllegalStateException("server playlist returned with no external id: " + serverPlaylist.getName());
            }

            // Each server-only playlist is fetched by id and stored locally through
            // addLocalPlaylist.
            addRetrievedLocalPlaylist(serverAccessToken, userId, externalId);
        }

        // SUCCESS is returned only after all three groups are handled without a stop or an
        // exception.
        return new Result(ResultCode.SUCCESS);
    }

    /**
     * Pulls one server playlist into its local copy. It fetches the playlist by the local external
     * id, replaces the local tracks, then copies name, visibility and the server timestamp.
     * Because the timestamps then match, an unedited playlist takes the pull branch again on the
     * next sync.
     */
    protected LocalPlaylist setLocalPlaylistTracksAndDetails(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist)
            throws IOException, InterruptedException, ExecutionException, SignatureException {

        if (localPlaylist.getExternalId() == null) {

            throw new IllegalStateException("playlist must have an external id set");
        }

        final SCMGetPlaylistJob.Result getPlaylistResult = mJobLauncher.getPlaylist(serverAccessToken, localPlaylist.getExternalId());

        if (getPlaylistResult.isFailure()) {

            // Failure is thrown rather than returned, so it ends the calling execute and reaches
            // handleException's mapping.
            throw new IOException("error retrieve playlist details: " + getPlaylistResult.getResultCode());
        }

        final SCMServerPlaylist serverPlaylist = getPlaylistResult.getPlaylist();

        final List<SCMServerPlaylistTrack> serverPlaylistTracks = serverPlaylist.getTracks();

        // A null track list is rejected. An empty list is accepted and clears the local tracks.
        if (serverPlaylistTracks == null) {

            throw new IllegalStateException("server playlist returned with no tracks: " + serverPlaylist.getExternalId());
        }


        // Tracks are set before details, and each hook returns the playlist object that the next
        // step uses.
        final LocalPlaylist localPlaylistWithTracks = setLocalPlaylistTracks(localPlaylist, serverPlaylistTracks);


        final LocalPlaylist localPlaylistWithDetails = setLocalPlaylistDetails(localPlaylistWithTracks, serverPlaylist.getName(), serverPlaylist.getVisibility(),
                serverPlaylist.getLastModifiedTimestamp());

        return localPlaylistWithDetails;

    }

    /**
     * Fetches a single server playlist by id and hands it unchanged to the subclass's
     * addLocalPlaylist. Unlike the other paths, it does not check the track list for null.
     */
    protected LocalPlaylist addRetrievedLocalPlaylist(final SCMServerUtil.ServerAccessToken serverAccessToken, final long userId, final String playlistExternalId)
            throws IOException, InterruptedException, ExecutionException, SignatureException {

        final SCMGetPlaylistJob.Result getPlaylistResult = mJobLauncher.getPlaylist(serverAccessToken, playlistExternalId);

        if (getPlaylistResult.isFailure()) {

            throw new IOException("error retrieve playlist details: " + getPlaylistResult.getResultCode());
        }

        final SCMServerPlaylist serverPlaylist = getPlaylistResult.getPlaylist();

        return addLocalPlaylist(serverPlaylist, userId);
    }

    /**
     * Creates a local-only playlist on the server in several steps. It picks a unique name and
     * renames locally if needed, loads tracks and adds the playlist. It then stores the returned
     * external id locally and re-fetches the playlist to copy the server's track ids back.
     */
    private void addServerPlaylist(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist, final List<SCMServerPlaylist> serverPlaylists)
            throws InterruptedException, ExecutionException, SignatureException, IOException {

        if (localPlaylist.getExternalId() != null) {
            throw new IllegalStateException("playlist must not have an external id set");
        }

        final String uniquePlaylistName = getUniquePlaylistName(localPlaylist.getName(), serverPlaylists);

        final LocalPlaylist uniquelyNamedPlaylist;

        // The local rename is saved before the server add, so if the add fails the local playlist
        // keeps the new name.
        if (!uniquePlaylistName.equals(localPlaylist.getName())) {

            // Only the name changes; visibility and timestamp are passed back unchanged.
            uniquelyNamedPlaylist = setLocalPlaylistDetails(localPlaylist, uniquePlaylistName, localPlaylist.getVisibility(), localPlaylist.getLastModifiedTimestamp());
        }
        else {

            uniquelyNamedPlaylist = localPlaylist;
        }


        // The server receives the playlist returned by getLocalPlaylistWithTracks, not the one
        // from the listing.
        final LocalPlaylist fullLocalPlaylist = getLocalPlaylistWithTracks(uniquelyNamedPlaylist);

        final SCMAddPlaylistJob.Result addPlaylistResult = mJobLauncher.addPlaylist(serverAccessToken, fullLocalPlaylist);

        if (addPlaylistResult.isFailure()) {

            throw new IllegalStateException("error adding playlist: " + addPlaylistResult.getResultCode());
        }

        final String serverPlaylistExternalId = addPlaylistResult.getPlaylistExternalId();

        // The external id is saved before the re-fetch. If the re-fetch fails, the next sync
        // treats the playlist as a matched pair instead of creating it again.
        final LocalPlaylist localPlaylistWithExternalId = setLocalPlaylistExternalId(fullLocalPlaylist, serverPlaylistExternalId);


        // The re-fetch supplies the server's track list, which setLocalPlaylistTracksExternalIds
        // writes onto the local tracks.
        final SCMGetPlaylistJob.Result getPlaylistResult = mJobLauncher.getPlaylist(serverAccessToken, serverPlaylistExternalId);

        if (getPlaylistResult.isFailure()) {

            throw new IllegalStateException("error retrieving playlist: " + getPlaylistResult.getResultCode());
        }

        final SCMServerPlaylist serverPlaylist = getPlaylistResult.getPlaylist();

        final List<SCMServerPlaylistTrack> getPlaylistTracks = serverPlaylist.getTracks();

        if (getPlaylistTracks == null) {
            throw new IllegalStateException("server playlist returned with no tracks: " + serverPlaylistExternalId);
        }

        // The returned playlist is not used; the hook's write is the only effect.
        setLocalPlaylistTracksExternalIds(localPlaylistWithExternalId, getPlaylistTracks);
    }

    /**
     * Pushes local changes for a matched pair: tracks first, then name and visibility details.
     */
    private void setServerPlaylistTracksAndDetails(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist, final JSAStoppableProcess stoppableProcess)
            throws InterruptedException, ExecutionException, SignatureException, IOException {

        setServerPlaylistTracks(serverAccessToken, localPlaylist, stoppableProcess);

        setServerPlaylistDetails(serverAccessToken, localPlaylist);
    }

    private void setServerPlaylistTracks(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist, final JSAStoppableProcess stoppableProcess)
            throws InterruptedException, ExecutionException, SignatureException, IOException {

        final String playlistExternalId = localPlaylist.getExternalId();

        if (playlistExternalId == null) {
            throw new IllegalStateException("playlist must have an external id set");
        }

        final LocalPlaylist fullLocalPlaylist = getLocalPlaylistWithTracks(localPlaylist);

        // The stoppable process is passed through, so the track update itself can observe a stop
        // request.
        final SCMUpdatePlaylistTracksMinimalJob.Result updatePlaylistResult = mJobLauncher.updatePlaylistTracksMinimal(serverAccessToken, fullLocalPlaylist, stoppableProcess);

        if (updatePlaylistResult.isFailure()) {
            throw new IllegalStateException("error updating playlist tracks: " + updatePlaylistResult.getResultCode());
        }

        // Re-fetching after the update lets the server's track ids be copied onto the local tracks
        // by the hook below.
        final SCMGetPlaylistJob.Result getPlaylistResult = mJobLauncher.getPlaylist(serverAccessToken, playlistExternalId);

        if (getPlaylistResult.isFailure()) {
            throw new IllegalStateException("error retrieving playlist: " + getPlaylistResult.getResultCode());
        }

        final SCMServerPlaylist serverPlaylist = getPlaylistResult.getPlaylist();

        final List<SCMServerPlaylistTrack> getPlaylistTracks = serverPlaylist.getTracks();

        if (getPlaylistTracks == null) {
            throw new IllegalStateException("server playlist returned with no tracks: " + playlistExternalId);
        }

        // Uses the track-loaded playlist so the hook sees the same tracks that were sent.
        setLocalPlaylistTracksExternalIds(fullLocalPlaylist, getPlaylistTracks);
    }

    private void setServerPlaylistDetails(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist)
            throws InterruptedException, ExecutionException, SignatureException, IOException {

        // Sends the playlist as given, without loading tracks, since only details are updated
        // here.
        final SCMUpdatePlaylistDetailsJob.Result updatePlaylistDetailsResult = mJobLauncher.updatePlaylistDetails(serverAccessToken, localPlaylist);

        if (updatePlaylistDetailsResult.isFailure()) {

            throw new IOException("error updating playlist details: " + updatePlaylistDetailsResult.getResultCode());
        }
    }

    /**
     * The server copy is deleted first. If that fails, the local playlist keeps its deleted mark
     * and the next sync tries again.
     */
    private void deleteLocalAndServerPlaylist(final SCMServerUtil.ServerAccessToken serverAccessToken, final LocalPlaylist localPlaylist, final SCMServerPlaylist serverPlaylist)
            throws InterruptedException, ExecutionException, SignatureException, IOException {

        final SCMDeletePlaylistJob.Result deletePlaylistResult = mJobLauncher.deletePlaylist(serverAccessToken, serverPlaylist.getExternalId());

        if (deletePlaylistResult.isFailure()) {
            throw new IllegalStateException("unable to delete server playlist: " + deletePlaylistResult.getResultCode());
        }

        deleteLocalPlaylist(localPlaylist);
    }

    /**
     * Creates a unique playlist name.
     * @return a unique playlist name.
     */
    private String getUniquePlaylistName(final String playlistName, final List<? extends SCMPlaylist<?>> serverPlaylists) {

        for (int i = 0; ; i ++) {
            final String newPlaylistName;

            if (i == 0) {
                newPlaylistName = playlistName;
            }
            else {
                newPlaylistName = playlistName + " (" + i + ")";
            }

            final SCMPlaylist<?> matchedPlaylist = JSAArrayUtil.find(serverPlaylists, new JSAArrayUtil.FindFunction<SCMPlaylist<?>>() {
                @Override
                public boolean matches(final SCMPlaylist<?> serverPlaylist) {
                    return serverPlaylist.getName().equals(newPlaylistName);
                }
            });

            if (matchedPlaylist == null) {
                return newPlaylistName;
            }
        }
    }

    /**
     * Splits both lists by external id. For local ids {A, B, null} and server ids {B, C}, the
     * result is unmatched local [null-id playlist, A], matched [B] and unmatched server [C]. Apart
     * from null-id locals, which come first in input order, each group follows HashSet iteration
     * order.
     */
    private DividePlaylistPairsResult dividePlaylistPairs(final List<? extends LocalPlaylist> localPlaylists, final List<? extends SCMServerPlaylist> serverPlaylists) {

        final List<LocalPlaylist> unmatchedLocalPlaylists = new ArrayList<LocalPlaylist>();
        // Capacity is a sizing hint only; every list grows as needed.
        final List<PlaylistPair> matchedPlaylistPairs = new ArrayList<PlaylistPair>(Math.max(localPlaylists.size(), serverPlaylists.size()));
        final List<SCMServerPlaylist> unmatchedServerPlaylists = new ArrayList<SCMServerPlaylist>();

        final Set<String> allExternalIds = new HashSet<String>(Math.max(localPlaylists.size(), serverPlaylists.size()));

        final Map<String, LocalPlaylist> localPlaylistsMap = new HashMap<String, LocalPlaylist>(localPlaylists.size());
        final Map<String, SCMServerPlaylist> serverPlaylistsMap = new HashMap<String, SCMServerPlaylist>(serverPlaylists.size());


        for (final LocalPlaylist localPlaylist : localPlaylists) {

            final String externalId = localPlaylist.getExternalId();

            // A local playlist without an external id can never match, so it skips the maps.
            if (externalId == null) {

                unmatchedLocalPlaylists.add(localPlaylist);
            }
            else {

                allExternalIds.add(externalId);
                // If two local playlists share an external id, the later one replaces the earlier
                // in the map, and the earlier one ends up in no group.
                localPlaylistsMap.put(externalId, localPlaylist);
            }
        }

        for (final SCMServerPlaylist serverPlaylist : serverPlaylists) {

            final String externalId = serverPlaylist.getExternalId();
            // A null server id goes into both the set and the map as a null key. No local entry
            // ever uses that key, so the playlist lands in the unmatched server group.
            allExternalIds.add(externalId);
            serverPlaylistsMap.put(externalId, serverPlaylist);
        }

        for (final String externalId : allExternalIds) {

            final LocalPlaylist localPlaylist = localPlaylistsMap.get(externalId);
            final SCMServerPlaylist serverPlaylist = serverPlaylistsMap.get(externalId);

            if (localPlaylist != null && serverPlaylist != null) {

                matchedPlaylistPairs.add(new PlaylistPair(localPlaylist, serverPlaylist));

            } else if (localPlaylist != null) {

                unmatchedLocalPlaylists.add(localPlaylist);

            } else {

                // Every id in the set came from at least one map, so when the local side is null
                // the server side is non-null here.
                unmatchedServerPlaylists.add(serverPlaylist);
            }
        }

        return new DividePlaylistPairsResult(unmatchedLocalPlaylists, matchedPlaylistPairs, unmatchedServerPlaylists);
    }

    /**
     * Ignores the exception type and arguments, shows a debug toast and reports FAILURE_UNKNOWN.
     */
    @Override
    public Result handleException(final Bundle bundle, final Exception e, final JSAStoppableProcess stoppableProcess) {

        JSAShowDebugToastRunnable.show(getContext(), "problem syncing playlists", Toast.LENGTH_LONG);

        return new Result(ResultCode.FAILURE_UNKNOWN);
    }


    /**
     * Subclass hooks for local storage. Methods that return a playlist return the updated object,
     * which callers chain into the next step.
     */
    protected abstract LocalPlaylist addLocalPlaylist(SCMServerPlaylist serverPlaylist, long userId) throws IOException;

    protected abstract LocalPlaylist getLocalPlaylistWithTracks(LocalPlaylist localPlaylist) throws IOException;

    protected abstract LocalPlaylist setLocalPlaylistExternalId(LocalPlaylist localPlaylist, String playlistExternalId) throws IOException;

    protected abstract LocalPlaylist setLocalPlaylistTracksExternalIds(LocalPlaylist localPlaylist, List<? extends SCMPlaylistTrack> playlistTracks) throws IOException;

    protected abstract LocalPlaylist setLocalPlaylistTracks(LocalPlaylist localPlaylist, List<? extends SCMPlaylistTrack> playlistTracks) throws IOException;

    protected abstract LocalPlaylist setLocalPlaylistDetails(LocalPlaylist localPlaylist, String playlistName, SCMPlaylist.PlaylistVisibility playlistVisibility, Calendar lastModifiedTimestamp) throws IOException;

    protected abstract void deleteLocalPlaylist(LocalPlaylist playlist) throws IOException;

    protected abstract List<? extends LocalPlaylist> getLocalPlaylists(long userId) throws IOException;


    /**
     * The constructor is private, so results are only created inside this class. Success and
     * failure are judged by ResultCode.
     */
    public static final class Result {

        private final int mResultCode;

        private Result(final int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }

    }

    /**
     * Declared as an inner class rather than static because it uses the enclosing type parameter
     * LocalPlaylist.
     */
    private final class PlaylistPair {

        private final LocalPlaylist mLocalPlaylist;
        private final SCMServerPlaylist mServerPlaylist;


        private PlaylistPair(final LocalPlaylist localPlaylist, final SCMServerPlaylist serverPlaylist) {
            mLocalPlaylist = localPlaylist;
            mServerPlaylist = serverPlaylist;
        }

    }

    /**
     * Holds the three groups produced by dividePlaylistPairs. The lists are stored as passed,
     * without copying.
     */
    private final class DividePlaylistPairsResult {

        private final List<LocalPlaylist> mUnmatchedLocalPlaylists;
        private final List<PlaylistPair> mMatchedPlaylistPairs;
        private final List<SCMServerPlaylist> mUnmatchedServerPlaylists;


        private DividePlaylistPairsResult(final List<LocalPlaylist> unmatchedLocalPlaylists, final List<PlaylistPair> matchedPlaylistPairs, final List<SCMServerPlaylist> unmatchedServerPlaylists) {
            mUnmatchedLocalPlaylists = unmatchedLocalPlaylists;
            mMatchedPlaylistPairs = matchedPlaylistPairs;
            mUnmatchedServerPlaylists = unmatchedServerPlaylists;
        }

    }
}
