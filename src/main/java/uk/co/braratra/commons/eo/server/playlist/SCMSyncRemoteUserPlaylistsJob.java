/*
 * Brings a user's playlists on the device into line with the ones the server returns. execute
 * reads the user id, loads the local playlists through a subclass hook, and fetches the server
 * list through the injected job launcher. It then splits both sides by external id into
 * local-only, matched and server-only groups. Local-only playlists are deleted, matched ones are
 * refreshed from a fresh server fetch, and server-only ones are fetched and added. Subclasses
 * supply all local storage through the abstract hooks. A stoppable process is checked between
 * steps, and handleException maps a thrown exception to FAILURE_UNKNOWN.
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

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Does all work required to sync the user's playlists on the server with the local ones. Might take a while.
 *
 * @param <LocalPlaylist> Local playlist class.
 * @param <LocalPlaylistTrack> Local playlist track class.
 */
public abstract class SCMSyncRemoteUserPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack>
        extends JDHDaggerBackgroundJob<SCMSyncRemoteUserPlaylistsJob.Result> {

    // static
    protected static final String EXTRA_USER_ID = "extra_user_id";

    /**
     * Error codes for {@link uk.co.braratra.commons.eo.server.playlist.SCMSyncRemoteUserPlaylistsJob.Result}.
     */
    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {
        /**
         * An extra code beyond the generic network codes, used when the server playlist list
         * cannot be fetched; isFailure widens the generic check so that this code also counts as a
         * failure.
         */
        public static final int FAILURE_SERVER_ERROR = 201;
        public static boolean isFailure(final int resultCode) {
            return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode) || resultCode == FAILURE_SERVER_ERROR;
        }
    }
    /**
     * Result of syncing the user's playlists with the server.
     */
    public static final class Result {
        // members
        private final int mResultCode;
        // constructor
        private Result(final int resultCode) {
            // The constructor is private, so results come only from this job's own methods.
            mResultCode = resultCode;
        }
        // methods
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
     * Builds the params that execute(Bundle, ...) reads; both sides use the EXTRA_USER_ID key.
     */
    public static Bundle buildBundle(final long userId) {
        final Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_USER_ID, userId);
        return bundle;
    }

    // members
    @Inject SCMServerEndpoints mServerEndpoints;
    /**
     * Filled by the members injector before the job runs; mJobLauncher makes every server call in
     * this class.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject SCMServerPlaylistJobLauncher mJobLauncher;

    // constructor
    public SCMSyncRemoteUserPlaylistsJob(final Context context) {
        super(context);
    }

    @Override
    public Result execute(final Bundle params, JSAStoppableProcess stoppableProcess) throws Exception {
        // A missing bundle is rejected outright, but a bundle without the key gives a user id of
        // 0, because getLong defaults to 0.
        if (params == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        return execute(params.getLong(EXTRA_USER_ID), stoppableProcess);
    }

    /**
     * Works in a fixed order: load local, fetch server, delete, refresh, then add. Returning
     * STOPPED partway through leaves any deletions or additions already made in place.
     */
    public Result execute(final long userId, final JSAStoppableProcess stoppableProcess) throws SignatureException, IOException, InterruptedException, ExecutionException {
        // start collecting required object synchronously.
        final List<? extends LocalPlaylist> localPlaylists = getLocalPlaylists(userId);
        // check if stopped.
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }
        // get server playlists
        final List<SCMServerPlaylist> serverPlaylists;
        // Fetched with a null first argument and the fixed arguments 1 and 500.
        final SCMGetPlaylistsJob.Result serverResult = mJobLauncher.getPlaylists(null, userId, 1, 500);
        // check if stopped.
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }
        // The stop check comes before the failure check, so a stopped run reports STOPPED even
        // when the fetch failed.
        if (serverResult.isFailure()) {
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        }
        serverPlaylists = serverResult.getPlaylists();
        // divide up the client and server playlists.
        final DividePlaylistPairsResult dividePlaylistPairsResult = dividePlaylistPairs(localPlaylists, serverPlaylists);
        // delete local playlists which don't exist on the server.
        for (final LocalPlaylist localPlaylist : dividePlaylistPairsResult.mUnmatchedLocalPlaylists) {
            // check if stopped.
            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(ResultCode.STOPPED);
            }
            deleteLocalPlaylist(localPlaylist);
        }
        // update existing local playlist entries.
        for (final PlaylistPair playlistPair : dividePlaylistPairsResult.mMatchedPlaylistPairs) {
            // Any fetch failure or missing tracks throws out of execute, which ends the sync
            // there.
            setLocalPlaylistTracksAndDetails(playlistPair.mLocalPlaylist);
        }
        // pull down the data for server playlists which weren't paired, because they don't exist locally.
        for (final SCMServerPlaylist serverPlaylist : dividePlaylistPairsResult.mUnmatchedServerPlaylists) {
            // check if stopped.
            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(ResultCode.STOPPED);
            }
            // The full playlist can only be fetched by external id, so a server entry without one
            // stops the whole sync.
            final String serverPlaylistExternalId = serverPlaylist.getExternalId();
            if (serverPlaylistExternalId == null) {
                throw new IllegalStateException("server playlist returned with no external id: " + serverPlaylist.getName());
            }
            addRetrievedLocalPlaylist(serverPlaylistExternalId, userId);
        }
        return new Result(ResultCode.SUCCESS);
    }

    /**
     * Indexes each side by external id, then walks the union of ids once. An id found on both
     * sides becomes a pair, an id found only locally is local-only, and any other id is
     * server-only.
     */
    private DividePlaylistPairsResult dividePlaylistPairs(final List<? extends LocalPlaylist> deviceLocalUserPlaylists, final List<? extends SCMServerPlaylist> serverPlaylists) {
        // create result sets.
        final List<LocalPlaylist> unmatchedLocalPlaylists = new ArrayList<LocalPlaylist>();
        // Pre-sized to the larger list, since the number of pairs cannot exceed either list's
        // size.
        final List<PlaylistPair> matchedPlaylistPairs = new ArrayList<PlaylistPair>(Math.max(deviceLocalUserPlaylists.size(), serverPlaylists.size()));
        final List<SCMServerPlaylist> unmatchedServerPlaylists = new ArrayList<SCMServerPlaylist>();
        // create id maps.
        final Set<String> externalPlaylistIds = new HashSet<String>(Math.max(deviceLocalUserPlaylists.size(), serverPlaylists.size()));
        final Map<String, LocalPlaylist> localPlaylistMap = new HashMap<String, LocalPlaylist>(deviceLocalUserPlaylists.size());
        final Map<String, SCMServerPlaylist> serverPlaylistMap = new HashMap<String, SCMServerPlaylist>(serverPlaylists.size());
        // populate the device local playlist map, by external id, and create a mega-superset of external ids along the way.
        for (final LocalPlaylist localPlaylist : deviceLocalUserPlaylists) {
            final String playlistExternalId = localPlaylist.getExternalId();
            // A local playlist with no external id can never match, so it goes straight to the
            // local-only list and will be deleted.
            if (playlistExternalId == null) {
                unmatchedLocalPlaylists.add(localPlaylist);
                continue;
            }
            externalPlaylistIds.add(playlistExternalId);
            // If two local playlists share an external id, the later one replaces the earlier one
            // in the map, so only the later one takes part in pairing.
            localPlaylistMap.put(playlistExternalId, localPlaylist);
        }
        // populate the server playlist map, by external id, and add server external ids to the mega superset.
        for (final SCMServerPlaylist serverPlaylist : serverPlaylists) {
            final String playlistExternalId = serverPlaylist.getExternalId();
            // The server side follows the same last-one-wins rule for repeated ids.
            externalPlaylistIds.add(playlistExternalId);
            serverPlaylistMap.put(playlistExternalId, serverPlaylist);
        }
        // iterate through external ids, and lookup pairs.
        for (final String externalId : externalPlaylistIds) {
            final LocalPlaylist localUserPlaylist = localPlaylistMap.get(externalId);
            final SCMServerPlaylist serverPlaylist = serverPlaylistMap.get(externalId);
            // if we have both a local playlist and a remote (server) one, pair them.
            if (localUserPlaylist != null && serverPlaylist != null) {
                matchedPlaylistPairs.add(new PlaylistPair(localUserPlaylist, serverPlaylist));
                continue;
            }
            // just add the local playlist to the unmatched list.
            if (localUserPlaylist != null) {
                unmatchedLocalPlaylists.add(localUserPlaylist);
                continue;
            }
            // otherwise, the server playlist is unmatched.
            unmatchedServerPlaylists.add(serverPlaylist);
        }
        // return result sets.
        return new DividePlaylistPairsResult(unmatchedLocalPlaylists, matchedPlaylistPairs, unmatchedServerPlaylists);
    }

    @Override
    public Result handleException(final Bundle bundle, final Exception e, final JSAStoppableProcess stoppableProcess) {
        // Every exception type gets the same debug toast and the same FAILURE_UNKNOWN code.
        JSAShowDebugToastRunnable.show(getContext(), "problem syncing playlists", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    // helper methods: local/offline
    protected abstract List<? extends LocalPlaylist> getLocalPlaylists(final long userId) throws IOException;
    /**
     * Storage hooks for the subclass: getLocalPlaylists supplies the list to match,
     * deleteLocalPlaylist removes local-only playlists, and addLocalPlaylist stores server-only
     * ones.
     */
    protected abstract void deleteLocalPlaylist(final LocalPlaylist localPlaylist) throws IOException;
    protected abstract LocalPlaylist getLocalPlaylistWithTracks(final LocalPlaylist localPlaylist) throws IOException;
    protected abstract LocalPlaylist setLocalPlaylistDetails(final LocalPlaylist localPlaylist, final String name, final SCMPlaylist.PlaylistVisibility playlistVisibility, final Calendar lastModifiedTimestamp) throws IOException;
    /**
     * Returns the updated playlist, which setLocalPlaylistTracksAndDetails passes straight into
     * setLocalPlaylistDetails, so the tracks are written before the name, visibility and
     * timestamp.
     */
    protected abstract LocalPlaylist setLocalPlaylistTracks(final LocalPlaylist localPlaylist, final List<? extends SCMPlaylistTrack> serverPlaylistTracks) throws IOException;
    protected abstract LocalPlaylist addLocalPlaylist(final SCMServerPlaylist serverPlaylist, final long userId) throws IOException;

    /**
     * Use this method to grab playlist tracks and details and update them in entirety.
     */
    protected LocalPlaylist setLocalPlaylistTracksAndDetails(final LocalPlaylist localPlaylistWithoutDetails) throws IOException, InterruptedException, ExecutionException, SignatureException {
        // The refresh looks the playlist up on the server by external id, so it cannot proceed
        // without one.
        if (localPlaylistWithoutDetails.getExternalId() == null) {
            throw new IllegalStateException("playlist must have an external id set");
        }
        // grab details from remote.
        final SCMGetPlaylistJob.Result serverResult = mJobLauncher.getPlaylist(null, localPlaylistWithoutDetails.getExternalId());
        // A failed fetch becomes an IOException carrying the server result code, which ends the
        // caller's sync.
        if (serverResult.isFailure()) {
            throw new IOException("error retrieve playlist details: " + serverResult.getResultCode());
        }
        // pull out playlist.
        final SCMServerPlaylist serverPlaylist = serverResult.getPlaylist();
        final List<SCMServerPlaylistTrack> serverPlaylistTracks = serverPlaylist.getTracks();
        // A null track list is treated as an illegal state, while an empty list is accepted and
        // passed on.
        if (serverPlaylistTracks == null) {
            throw new IllegalStateException("server playlist returned with no tracks: " + localPlaylistWithoutDetails.getExternalId());
        }
        // update.
        return setLocalPlaylistDetails(
                setLocalPlaylistTracks(localPlaylistWithoutDetails, serverPlaylistTracks),
                serverPlaylist.getName(),
                serverPlaylist.getVisibility(),
                serverPlaylist.getLastModifiedTimestamp()
        );
    }

    /**
     * Fetches the full playlist by id instead of using the entry from the list call, then hands it
     * to the addLocalPlaylist hook together with the user id.
     */
    protected LocalPlaylist addRetrievedLocalPlaylist(final String serverPlaylistExternalId, final long userId) throws IOException, InterruptedException, ExecutionException, SignatureException {
        // grab details from remote.
        final SCMGetPlaylistJob.Result serverResult = mJobLauncher.getPlaylist(null, serverPlaylistExternalId);
        if (serverResult.isFailure()) {
            throw new IOException("error retrieve playlist details: " + serverResult.getResultCode());
        }
        // add new playlist.
        return addLocalPlaylist(serverResult.getPlaylist(), userId);
    }

    /**
     * An inner, non-static class so it can use the enclosing LocalPlaylist type parameter.
     */
    private final class PlaylistPair {
        private final LocalPlaylist mLocalPlaylist;
        private PlaylistPair(final LocalPlaylist localPlaylist, final SCMServerPlaylist serverPlaylist) {
            mLocalPlaylist = localPlaylist;
        }
    }

    /**
     * Holds the three groups produced by dividePlaylistPairs; it is non-static for the same
     * type-parameter reason as PlaylistPair.
     */
    private final class DividePlaylistPairsResult {
        private final List<LocalPlaylist> mUnmatchedLocalPlaylists;
        private final List<PlaylistPair> mMatchedPlaylistPairs;
        private final List<SCMServerPlaylist> mUnmatchedServerPlaylists;
        private DividePlaylistPairsResult(final List<LocalPlaylist> unmatchedLocalUserPlaylists, final List<PlaylistPair> matchedPlaylistPairs, final List<SCMServerPlaylist> unmatchedServerPlaylists) {
            mUnmatchedLocalPlaylists = unmatchedLocalUserPlaylists;
            mMatchedPlaylistPairs = matchedPlaylistPairs;
            mUnmatchedServerPlaylists = unmatchedServerPlaylists;
        }
    }
}
