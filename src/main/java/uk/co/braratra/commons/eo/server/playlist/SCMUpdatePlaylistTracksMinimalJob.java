/*
 * Brings a playlist's track list on the server into line with a local playlist, using as few
 * requests as it can. execute fetches the server copy through the injected launcher, wraps both
 * track lists so that tracks compare by external id, and asks SCMListTranslator for the operations
 * that turn the server list into the local one. Depending on the result, it does nothing, replaces
 * the whole list in one call through setPlaylistTracks, or sends each add or delete separately
 * through applyTranslationOperations. An optional stoppable process is checked between network
 * steps. The outcome is a Result with an int code and a flag that is true only when the whole list
 * was replaced.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.translator.SCMListTranslationPerformer;
import uk.co.braratra.commons.translator.SCMListTranslator;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMUpdatePlaylistTracksMinimalJob extends JDHDaggerBackgroundJob<SCMUpdatePlaylistTracksMinimalJob.Result> {

    /**
     * Injected fields are package-private so the inject adapter can assign them, and they stay
     * null until injection has run.
     */
    @Inject
    SCMServerPlaylistJobLauncher mPlaylistJobLauncher;
    @Inject
    SCMServerEndpoints mServerEndpoints;
    @Inject
    RequestQueue mRequestQueue;
    @Inject
    SCMServerUtil.OauthConsumer mOauthConsumer;

    /**
     * Upper cap on the default request budget that the execute overloads derive from the track
     * count.
     */
    private static final int MAX_NETWORK_REQUESTS = 10;
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST = "extra_playlist";
    /**
     * Optional extra that buildBundle never sets, so a bundle built there always gets the default
     * budget.
     */
    private static final String EXTRA_MAX_NETWORK_REQUESTS = "extra_max_network_requests";

    public SCMUpdatePlaylistTracksMinimalJob(Context context) {
        super(context);
    }

    /**
     * Both arguments are required and a null one throws NullPointerException; the returned bundle
     * holds exactly the two extras that execute(Bundle, ...) reads back.
     */
    public static Bundle buildBundle(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist) {
        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        }

        final Bundle result = new Bundle();
        result.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        result.putParcelable(EXTRA_PLAYLIST, playlist);

        return result;
    }

    /**
     * Execute the operation of updating the tracks of the playlist contained in the bundle.
     *
     * @param bundle the bundle containing the serialised data required to run the job
     * @param process a stoppable process used to check for cancellation. May be null.
     * @return the result, with a result code checkable via {@link uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.ResultCode#isSuccess(int)}
     */
    @Override
    public Result execute(Bundle bundle, JSAStoppableProcess process) throws Exception {
        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final SCMPlaylist playlist = bundle.getParcelable(EXTRA_PLAYLIST);
        // The default budget is half the track count, rounded down and capped at ten: 7 tracks
        // give 3, 40 tracks give 20 and then 10, and 0 or 1 track gives 0. A stored extra replaces
        // this value.
        final int maxNetworkRequests = bundle.getInt(EXTRA_MAX_NETWORK_REQUESTS, Math.min(playlist.getTrackCount() / 2, MAX_NETWORK_REQUESTS));

        return execute(serverAccessToken, playlist, maxNetworkRequests, process);
    }

    /**
     * Like {@link #execute(android.os.Bundle, nz.co.meldavia.android.service.JSAStoppableProcess)} but takes the playlist
     * directly rather than from a bundle.
     *
     * @param process a stoppable process used to check for cancellation. May be null.
     * @return the result, with a result code checkable via {@link uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.ResultCode#isSuccess(int)}
     * @see #execute(android.os.Bundle, nz.co.meldavia.android.service.JSAStoppableProcess)
     */
    public Result execute(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist, JSAStoppableProcess process) throws SignatureException, IOException, InterruptedException, ExecutionException {
        // Uses the same default budget as the bundle path: half the track count, capped at
        // MAX_NETWORK_REQUESTS.
        return execute(serverAccessToken, playlist, Math.min(playlist.getTrackCount() / 2, MAX_NETWORK_REQUESTS), process);
    }

    /**
     * Like {@link #execute(android.os.Bundle, nz.co.meldavia.android.service.JSAStoppableProcess)} but takes the playlist
     * directly rather than from a bundle.
     *
     * @param maxNetworkRequests the maximum number of network requests that can be made using incremental updates
     * @param process a stoppable process used to check for cancellation. May be null.
     * @return the result, with a result code checkable via {@link uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.ResultCode#isSuccess(int)}
     * @see #execute(android.os.Bundle, nz.co.meldavia.android.service.JSAStoppableProcess)
     */
    public Result execute(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist, int maxNetworkRequests, JSAStoppableProcess process) throws SignatureException, IOException, InterruptedException, ExecutionException {
        // The external id is required because every server call below addresses the playlist by
        // it.
        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        } else if (playlist.getExternalId() == null) {
            throw new IllegalStateException("playlist does not contain external id: " + playlist);
        }

        //get the playlist tracks from the server
        final SCMGetPlaylistJob.Result serverPlaylistResult = mPlaylistJobLauncher.getPlaylist(serverAccessToken, playlist.getExternalId());
        // Checked once the fetch returns and before the translation or any write, so stopping here
        // leaves the server unchanged.
        if (process != null && process.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }

        //ensure successful result from server
        if (serverPlaylistResult.isFailure()) {
            // A failed fetch ends the job with no writes, since there is no server list to compare
            // against.
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        }

        //calculate incremental operations required to send to server
        final SCMListTranslator.TranslationResult translationResult = new SCMListTranslator<TrackWrapper>().translate(wrapTracks(serverPlaylistResult.getPlaylist().getTracks()), wrapTracks((List<? extends SCMPlaylistTrack>) playlist.getTracks()), maxNetworkRequests);
        // The server tracks are the source list and the local tracks the target, so an empty
        // operation list means they already match; this returns success with the replaced flag
        // false and makes no request.
        if (translationResult.isSuccess() && translationResult.getOperations().size() == 0) {
            //no-op
            return new Result(ResultCode.SUCCESS, false);
        }
        // A second stop check sits between the translation and the first write.
        if (process != null && process.isStopped()) {
            return new Result(ResultCode.STOPPED);
        }

        //if translation was not successful, update the entire playlist
        if (!translationResult.isSuccess()) {
            // Whenever the translator reports failure, with maxNetworkRequests as its third
            // argument, the job falls back to one call that replaces the whole list instead of
            // making incremental calls.
            return setPlaylistTracks(serverAccessToken, playlist);
        }

        //if there is a movement, update the entire playlist
        final SCMListTranslator.Operation moveOperation = JSAArrayUtil.find(translationResult.getOperations(), new JSAArrayUtil.FindFunction<SCMListTranslator.Operation>() {
            // Matches only move operations; add and delete operations pass through.
            @Override
            public boolean matches(SCMListTranslator.Operation item) {
                return item instanceof SCMListTranslator.MoveItemOperation;
            }
        });
        // If any single move appears in the operations, the whole list is sent instead, so this
        // path hands applyTranslationOperations only adds and deletes.
        if (moveOperation != null) {
            return setPlaylistTracks(serverAccessToken, playlist);
        }

        //send individual add/delete operations to the server
        return applyTranslationOperations(serverAccessToken, playlist.getExternalId(), translationResult.getOperations(), serverPlaylistResult.getPlaylist().getTracks(), process);
    }

    /**
     * Makes one update call with the full local playlist. Success sets the replaced flag to true.
     * Each of the five listed checked exceptions is logged and turned into FAILURE_SERVER_ERROR
     * instead of being thrown, so those never reach handleException; other runtime exceptions
     * still propagate.
     */
    private Result setPlaylistTracks(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist) {
        try {
            return mPlaylistJobLauncher.updatePlaylist(serverAccessToken, playlist).isSuccess() ? new Result(ResultCode.SUCCESS, true) : new Result(ResultCode.FAILURE_SERVER_ERROR);
        } catch (InterruptedException e) {
            JSALogUtil.e("error updating playlist tracks", e);
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        } catch (ExecutionException e) {
            JSALogUtil.e("error updating playlist tracks", e);
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        } catch (JsonProcessingException e) {
            JSALogUtil.e("error updating playlist tracks", e);
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        } catch (SignatureException e) {
            JSALogUtil.e("error updating playlist tracks", e);
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        } catch (UnsupportedEncodingException e) {
            JSALogUtil.e("error updating playlist tracks", e);
            return new Result(ResultCode.FAILURE_SERVER_ERROR);
        }
    }

    /**
     * Keeps a local mirror of the server list, starting from the fetched tracks, and replays each
     * successful operation onto it. This way, index-based lookups such as a move's after-track see
     * the list as the server holds it after the earlier calls. The loop stops at the first failed
     * call, and earlier calls are not undone, so the server may be left partly updated.
     */
    private Result applyTranslationOperations(SCMServerUtil.ServerAccessToken serverAccessToken, String playlistExternalId, List<SCMListTranslator.Operation<TrackWrapper>> operations, List<SCMServerPlaylistTrack> serverPlaylistTracks, JSAStoppableProcess process) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException, JsonProcessingException {
        // The wrapped list is copied into a new ArrayList, and the loop reassigns the mirror from
        // the performer's result.
        List<TrackWrapper> serverTracks = new ArrayList<TrackWrapper>(wrapTracks(serverPlaylistTracks));
        final SCMListTranslationPerformer<TrackWrapper> performer = new SCMListTranslationPerformer<TrackWrapper>();

        // Operations are sent one request each and in the given order, because their indexes refer
        // to the list as left by the operations before them.
        for (final SCMListTranslator.Operation<TrackWrapper> operation : operations) {

            //if process has been stopped do not continue
            if (process != null && process.isStopped()) {
                // Stopping between operations returns STOPPED and keeps whatever the earlier
                // requests already changed on the server.
                return new Result(ResultCode.STOPPED);
            }

            final boolean success;
            if (operation instanceof SCMListTranslator.AddItemsOperation) {
                final SCMListTranslator.AddItemsOperation<TrackWrapper> addItemsOperation = (SCMListTranslator.AddItemsOperation<TrackWrapper>) operation;
                // Items to add are unwrapped back to playlist tracks and wrapped in anonymous
                // proxies before they are sent.
                success = mPlaylistJobLauncher.addPlaylistTracks(serverAccessToken, playlistExternalId, anonymiseTracks(unwrapTracks(addItemsOperation.getItems()))).isSuccess();
            } else if (operation instanceof SCMListTranslator.MoveItemOperation) {
                final SCMListTranslator.MoveItemOperation<TrackWrapper> moveItemOperation = (SCMListTranslator.MoveItemOperation<TrackWrapper>) operation;
                final String movingTrackExternalId = moveItemOperation.getItem().mTrack.getExternalId();
                // The track to place the moved track after is worked out from the mirror using the
                // operation's from and to indexes, so the mirror must be current at this point.
                final String afterTrackExternalId = SCMMovePlaylistTrackJob.getAfterTrackExternalId(unwrapTracks(serverTracks), moveItemOperation.getFromIndex(), moveItemOperation.getToIndex());
                success = mPlaylistJobLauncher.movePlaylistTrack(serverAccessToken, playlistExternalId, movingTrackExternalId, afterTrackExternalId).isSuccess();
            } else if (operation instanceof SCMListTranslator.DeleteItemOperation){
                final SCMListTranslator.DeleteItemOperation<TrackWrapper> deleteItemOperation = (SCMListTranslator.DeleteItemOperation<TrackWrapper>) operation;
                // Deletes address the track by its external id on the server.
                success = mPlaylistJobLauncher.deletePlaylistTrack(serverAccessToken, playlistExternalId, deleteItemOperation.getItem().mTrack.getExternalId()).isSuccess();
            } else {
                // Only the three operation types above are handled, and any other type throws.
                throw new IllegalStateException("unknown operation: " + operation);
            }

            //on failure of operation, return failure
            if (!success) {
                return new Result(ResultCode.FAILURE_SERVER_ERROR);
            }

            //reproduce the same operation on the local version of server tracks
            serverTracks = performer.translate(serverTracks, operation);
        }

        //did not require complete update of playlist
        return new Result(ResultCode.SUCCESS, false);
    }

    /**
     * Called when the normal execute method has thrown an exception.
     *
     * @param bundle the bundle containing the serialised data required to run the job
     * @param e      the exception thrown
     * @return a failure result
     */
    @Override
    public Result handleException(Bundle bundle, Exception e, JSAStoppableProcess process) {
        // An exception thrown while running execute(Bundle, ...) ends here: a debug toast is shown
        // and the result is FAILURE_UNKNOWN, with the replaced flag false.
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Each track gets a new wrapper, so the translator compares the lists with TrackWrapper.equals
     * rather than the tracks' own equality.
     */
    private static List<TrackWrapper> wrapTracks(List<? extends SCMPlaylistTrack> playlistTracks) {
        return JSAArrayUtil.map(playlistTracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, TrackWrapper>() {
            @Override
            public TrackWrapper map(SCMPlaylistTrack item) {
                return new TrackWrapper(item);
            }
        });
    }

    /**
     * Reverses wrapTracks by returning the wrapped track objects themselves.
     */
    private static List<SCMPlaylistTrack> unwrapTracks(List<? extends TrackWrapper> serverTracks) {
        return JSAArrayUtil.map(serverTracks, new JSAArrayUtil.MapFunction<TrackWrapper, SCMPlaylistTrack>() {
            @Override
            public SCMPlaylistTrack map(TrackWrapper item) {
                return item.mTrack;
            }
        });
    }

    private static List<SCMPlaylistTrack> anonymiseTracks(List<? extends SCMPlaylistTrack> playlistTracks) {
        return JSAArrayUtil.map(playlistTracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMPlaylistTrack>() {
            @Override
            public SCMPlaylistTrack map(SCMPlaylistTrack item) {
                // Cloud tracks get the cloud proxy, and every other track is cast to a device
                // track, so a track of any third type would throw ClassCastException.
                return item instanceof SCMPlaylistCloudTrack ? new SCMAddPlaylistTracksJob.AnonymousPlaylistCloudTrackProxy((SCMPlaylistCloudTrack) item) : new SCMAddPlaylistTracksJob.AnonymousPlaylistDeviceTrackProxy((SCMPlaylistDeviceTrack) item);
            }
        });
    }

    /**
     * Adds FAILURE_SERVER_ERROR, with the value 201, to the generic network codes; it is returned
     * for a failed fetch, a failed write or a caught update exception.
     */
    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {

        public static final int FAILURE_SERVER_ERROR = 201;

        /**
         * A code counts as a failure if the generic check says so or if it is the server-error
         * code 201.
         */
        public static boolean isFailure(int resultCode) {
            return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode) || resultCode == FAILURE_SERVER_ERROR;
        }
    }

    /**
     * The {@link uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob} result object holding the operation result code.
     */
    public static final class Result {

        private final int mResultCode;
        /**
         * True only after setPlaylistTracks has replaced the whole list successfully.
         */
        private final boolean mPlaylistDetailsUpdated;

        /**
         * Codes other than a full replacement use this constructor, which sets the flag to false.
         */
        private Result(int resultCode) {
            this(resultCode, false);
        }

        private Result(int resultCode, boolean playlistDetailsUpdated) {
            mResultCode = resultCode;
            mPlaylistDetailsUpdated = playlistDetailsUpdated;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public boolean isPlaylistDetailsUpdated() {
            return mPlaylistDetailsUpdated;
        }

        public boolean isSuccess() {
            // Success is decided by the inherited static check on the stored code.
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

    /**
     * Gives tracks the identity that the translator and performer compare by. Two wrappers are
     * equal when their tracks share a non-null external id; a track without an id equals only a
     * wrapper around the same object.
     */
    private static final class TrackWrapper {

        private final SCMPlaylistTrack mTrack;

        private TrackWrapper(SCMPlaylistTrack track) {
            mTrack = track;
        }

        @Override
        public boolean equals(Object o) {
            if ((o instanceof TrackWrapper) == false) {
                return false;
            }

            final TrackWrapper that = (TrackWrapper) o;
            final String thisKey = this.mTrack.getExternalId();
            final String thatKey = that.mTrack.getExternalId();
            // A track with external id x and a different track object with the same id are equal,
            // while a track with a null id only matches itself. Comparing a null id with a
            // non-null id gives false from either side.
            return thisKey != null ? thisKey.equals(thatKey) : this.mTrack == that.mTrack;
        }

        @Override
        public int hashCode() {
            // Keeps hashCode consistent with equals: wrappers with the same external id share that
            // id's hash, and a track without an id falls back to the track's own hash.
            if (this.mTrack.getExternalId() != null) {
                return mTrack.getExternalId().hashCode();
            } else {
                return mTrack.hashCode();
            }
        }
    }
}
