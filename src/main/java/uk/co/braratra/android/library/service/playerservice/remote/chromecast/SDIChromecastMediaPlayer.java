/*
 * Drives audio playback on a Google Cast receiver through the Cast companion library's
 * VideoCastManager, filling in the load, start, pause, seek and stop hooks of
 * SDISingleRemoteMediaPlayer. Each load tags the receiver's media with a request id and this
 * device's id, so status callbacks can be matched to the latest load, and sessions started by
 * other devices are left alone. Receiver callbacks arrive through an inner consumer, are
 * snapshotted, and are replayed on the player service's looper thread. There
 * onMediaPlayerStateUpdated maps the receiver state to State, corrects play/pause mismatches and
 * dispatches completion or looping, while IdleBullyState records what a bare IDLE from the
 * receiver means.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Implementation of the remote media player backed by the Google Cast API
 */
public class SDIChromecastMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> extends SDISingleRemoteMediaPlayer<Item, ItemData> {

    /**
     * Seconds the constructor allows reconnectSessionIfPossible to resume a session; the
     * termination check waits one second longer, (5 + 1) * 1000 = 6000 ms.
     */
    private static final int RECONNECTION_DURATION_SECONDS = 5;
    /**
     * Passed as the extra code to the listener's onError when the receiver fails to launch for the
     * current load.
     */
    public static final int MEDIA_ERROR_IO = -1004;
    private static final boolean DEBUG = false;

    /**
     * The receiver reports IDLE (or no status) before a load, after playback ends and after a
     * failure alike, so this field records which of those applies;
     * IdleBullyState.toRemoteMediaPlayerState turns it into a State. It is set by loadMedia,
     * unloadMedia, onMediaPlayerStateUpdated, onFailed and onDisconnected.
     */
    private IdleBullyState mIdleBullyState;

    /**
     * Bound to the player service looper; assertPlayerThread and runOnPlayerThread compare the
     * current thread with this looper's thread, and the reconnection check is posted here.
     */
    private final Handler mPlayerThreadHandler;

    /**
     * Registered with the cast manager in the constructor and removed in releaseAsync, so receiver
     * callbacks reach this player only between those two calls.
     */
    private final VideoCastConsumer mVideoCastConsumer;
    @Inject
    VideoCastManager mVideoCastManager;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    @Inject
    SDIDbHelper mDbHelper;

    /**
     * Set only when the constructor finds no connection; onApplicationConnected removes it from
     * the handler so a reconnected session is not terminated.
     */
    private Runnable mReconnectionRunnable;

    /**
     * Incremented before each load and sent to the receiver in the custom data;
     * onMediaPlayerStateUpdated drops status carrying any other id. After two loads it is 2, so a
     * late update tagged 1 is ignored. stopCurrentMediaPlayer resets it to 0.
     */
    private int mCurrentLoadRequestId;

    /**
     * Cleared by each load and set on the first PLAYBACK_COMPLETED state, so completion (or the
     * looping reload) happens once per load even when the receiver repeats its idle status.
     */
    private boolean mPlaybackCompletionDispatched;
    /**
     * Only read when a load completes: if true and an item is current, the same item is reloaded
     * from position 0 with playback on.
     */
    private boolean mLooping;

    /**
     * Held while loadMedia checks ownership and issues the load, and while the status callback
     * reads the receiver state and request id, so a snapshot is taken either wholly before or
     * wholly after a load is issued.
     */
    private final Object mLoadLock = new Object();

    private enum IdleBullyState {
        IDLE,
        BUFFERING,
        PLAYBACK_COMPLETED,
        ERROR;

        /**
         * Maps the remembered idle meaning to a State. BUFFERING yields PREPARING_TO_PLAY or
         * PREPARING_TO_PAUSE depending on playOnPrepared; PLAYBACK_COMPLETED is reported only
         * while the cast device is connected, otherwise IDLE, e.g. completion seen after the
         * remote player vanished reads as IDLE.
         */
        public State toRemoteMediaPlayerState(boolean isCastDeviceConnected, boolean playOnPrepared) {
            switch (this) {
                case IDLE:
                    return State.IDLE;
                case BUFFERING:
                    if (playOnPrepared) {
                        return State.PREPARING_TO_PLAY;
                    } else {
                        return State.PREPARING_TO_PAUSE;
                    }
                case PLAYBACK_COMPLETED:
                    if (isCastDeviceConnected) {
                        return State.PLAYBACK_COMPLETED;
                    } else {
                        return State.IDLE;
                    }
                case ERROR:
                    return State.ERROR;
                default:
                    throw new IllegalStateException("unknown state: " + this);
            }
        }
    }

    /**
     * Order matters: injection must come before any use of mVideoCastManager, and the consumer is
     * registered before any reconnection attempt so its callbacks are not missed. When already
     * connected the constructor returns early and no termination check is scheduled.
     */
    public SDIChromecastMediaPlayer(Context context, MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
        super(context, mediaPlayerListener);
        mIdleBullyState = IdleBullyState.IDLE;
        // Fills the @Inject fields (cast manager, runtime config, database helper); until this
        // runs mVideoCastManager is null.
        JDHInjectUtil.inject(context, this);
        // use the same looper as the player service
        mPlayerThreadHandler = new Handler(mediaPlayerListener.getPlayerServiceThreadLooper());
        mVideoCastConsumer = new InnerVideoCastConsumer();
        mVideoCastManager.addVideoCastConsumer(mVideoCastConsumer);
        // Asks the cast manager not to stop remote playback when the sender disconnects, so a
        // session can outlive this player and be picked up again.
        mVideoCastManager.setStopOnDisconnect(false);
        if (mVideoCastManager.isConnected()) {
            return;
        }
        try {
            // The reconnect attempt is run on the main looper while this thread waits for it; if
            // the wait is interrupted the exception is swallowed and the termination check below
            // is still scheduled.
            JSAThreadUtil.waitUntilRunOnThread(new Handler(Looper.getMainLooper()), new Runnable() {
                @Override public void run() {
                    mVideoCastManager.reconnectSessionIfPossible(RECONNECTION_DURATION_SECONDS);
                }
            });
        } catch (InterruptedException e) {
            // ignored
        }
        mReconnectionRunnable = new Runnable() {
            @Override public void run() {
                // Runs on the player thread six seconds later; if a session came back in the
                // meantime nothing happens, otherwise the listener is asked to terminate this
                // player.
                if (mVideoCastManager.isConnected()) {
                    return;
                }
                mediaPlayerListener.onTerminateRemoteMediaPlayer(SDIChromecastMediaPlayer.this);
            }
        };
        // terminate the player if the session has not been reconnected in time
        mPlayerThreadHandler.postDelayed(mReconnectionRunnable, (RECONNECTION_DURATION_SECONDS + 1) * 1000);
    }

    @Override
    public float getMediaPlayerVolume() {
        // Falls back to full volume (1f) when there is no cast manager or no connection; the
        // manager's double volume is narrowed to float.
        if (mVideoCastManager == null) {
            return 1f;
        }
        try {
            final double volume = mVideoCastManager.getVolume();
            return (float) volume;
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
            return 1f;
        } catch (NoConnectionException e) {
            e.printStackTrace();
            return 1f;
        }
    }

    @Override
    public int getCurrentMediaPlayerPosition() {
        // Returns -1 when nothing is loaded (no connection, no remote player, or UNKNOWN/IDLE
        // status) and 0 when the position query itself fails, so callers can tell the two apart.
        // The long position in milliseconds is narrowed to int.
        if (!mVideoCastManager.isConnected()) {
            return -1;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return -1;
        }
        final int mediaPlayerState = getChromecastMediaPlayerState();
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            return -1;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            return -1;
        }
        try {
            final long currentMediaPosition = mVideoCastManager.getCurrentMediaPosition();
            return (int) currentMediaPosition;
        }
        catch (final TransientNetworkDisconnectionException e) {
            return 0;
        }
        catch (final NoConnectionException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public boolean isAudioFocusRequired() {
        // Audio is rendered by the cast receiver, so the base player is told no local audio focus
        // is needed.
        return false;
    }

    @Override
    public boolean isSeekSupported() {
        return true;
    }

    @Override
    public int getCurrentMediaPlayerBufferPercent() {
        // The receiver's buffering progress is not tracked; -1 is always reported.
        return -1;
    }

    @Override
    public int getCurrentMediaPlayerDuration() {
        // Same guards and -1 results as getCurrentMediaPlayerPosition; the stream duration is read
        // straight from the remote player without catching failures.
        if (!mVideoCastManager.isConnected()) {
            return -1;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return -1;
        }
        final int mediaPlayerState = getChromecastMediaPlayerState();
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            return -1;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            return -1;
        }
        return (int) mVideoCastManager.getRemoteMediaPlayer().getStreamDuration();
    }

    @Override
    public boolean setCurrentMediaPlayerLooping(boolean looping) {
        // Only stored; onMediaPlayerStateUpdated consults it when a load completes.
        mLooping = looping;
        return true;
    }

    @Override
    public boolean stopCurrentMediaPlayer() {
        // False when disconnected or when the session belongs to another device; true when there
        // is no remote player, since there is nothing to stop.
        if (!mVideoCastManager.isConnected()) {
            return false;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return true;
        }
        if (!isPlaybackFromThisDevice()) {
            return false;
        }
        try {
            // Resetting the id to 0 makes status updates tagged with the stopped load (ids start
            // at 1) fail the id check in onMediaPlayerStateUpdated. The player is paused through
            // the base class before the receiver is told to stop.
            mCurrentLoadRequestId = 0;
            pauseCurrentMediaPlayer();
            mVideoCastManager.stop();
            return true;
        } catch (CastException e) {
            e.printStackTrace();
            return false;
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
            return false;
        } catch (NoConnectionException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void releaseAsync(boolean keepRemoteMediaPlayerSession) {
        // Removing the consumer first means no further callbacks touch this player; the remote
        // playback is stopped only when the session is not to be kept, and any failure is logged
        // rather than thrown.
        mVideoCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        if (!keepRemoteMediaPlayerSession) {
            // stop any running remote playback
            try {
                mVideoCastManager.stop();
            } catch (final CastException | TransientNetworkDisconnectionException | NoConnectionException | RuntimeException e) {
                JSALogUtil.e("error stopping media player", e);
            }
        }
    }

    @Override
    public void setMediaPlayerVolume(float volume) {

    }

    /**
     * Must run on the player thread, because the state pushes below go through
     * onMediaPlayerStateUpdated, which asserts it. The IDLE then BUFFERING pushes happen before
     * the connection check, so listeners see buffering even when the method then returns without
     * loading.
     */
    @Override
    protected void loadMedia(Item item, int startPosition, boolean playOnPrepared) throws IOException {
        mIdleBullyState = IdleBullyState.IDLE;
        onMediaPlayerStateUpdated(MediaStatus.PLAYER_STATE_IDLE, mCurrentLoadRequestId);
        mIdleBullyState = IdleBullyState.BUFFERING;
        // Either path through onMediaPlayerStateUpdated leaves mIdleBullyState at
        // PLAYBACK_COMPLETED after this BUFFERING push, so once this load later turns IDLE on the
        // receiver it reads as finished while connected.
        onMediaPlayerStateUpdated(MediaStatus.PLAYER_STATE_BUFFERING, mCurrentLoadRequestId);
        if (!mVideoCastManager.isConnected()) {
            return;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return;
        }
        String streamUrl;
        boolean serveFromMediaServer = true;
        // Locker items in a FLAC-only format go through the media server, and only if cached on
        // the device, else an IOException is raised; other locker items stream straight from their
        // network URL; items outside the locker always use the media server.
        if (item.isInLocker()) {
            if (SDITrackFormat.isFormatFlacOnlyForTrackId(mDbHelper.getReadableDatabase(), item.getLockerTrackId())) {
                if (item.isCachedOnDevice()) {
                    streamUrl = null;
                } else {
                    throw new IOException("HD only track cannot be streamed");
                }
            } else {
                serveFromMediaServer = false;
                streamUrl = SDIStreamableUtil.buildRawDownloadStreamTrackStreamable(getContext(), item.getExternalTrackId(), SDIDownloadStreamTrackJob.getInitialFileFormat(true, mDbHelper.getReadableDatabase()), null, 0, null, null).getStreamContent().getNetworkUrl();
            }
        } else {
            streamUrl = null;
        }
        // Prefers an IPv4 media server URL and falls back to one of any address type; if both
        // lookups return null the load fails with an IOException.
        if (serveFromMediaServer) {
            final String mediaServerUrl = getMediaServerUrl(item, JSANetworkUtil.IpAddressType.IPV4, true);
            final String ipAddressUrl;
            if (mediaServerUrl == null) {
                ipAddressUrl = getMediaServerUrl(item, null, true);
            } else {
                ipAddressUrl = mediaServerUrl;
            }
            if (ipAddressUrl == null) {
                throw new IOException("no ip address detected");
            }
            streamUrl = ipAddressUrl;
        }
        final String mediaUrl = streamUrl;
        JSALogUtil.d("Cast Stream URL: " + mediaUrl);
        // Pre-increment, so the first load carries id 1; the id is consumed even if the ownership
        // check below skips the load.
        int loadRequestId = ++mCurrentLoadRequestId;
        // custom data identifies the load request and the device that sent it
        final MediaInfo.Builder builder = new MediaInfo.Builder(mediaUrl);
        // The stream is always declared buffered audio/mp3, whichever source the URL points to.
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        builder.setContentType("audio/mp3");
        // The request id and this device's id travel with the media; getChromecastLoadRequestId
        // and getChromecastSenderDeviceId read them back from the receiver's media info.
        JsonLoadRequest customData = new JsonLoadRequest(loadRequestId, JSADeviceUtil.getDeviceId(getContext()));
        builder.setCustomData(customData);
        final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        // One size serves as both width and height of the cover request and of the attached
        // WebImage.
        final int releaseImageSize = SDICoverHelper.getReleaseImageSize(800);
        final String releaseRequestUrl = SDIVolleyImageLoaderUtil.getReleaseRequestUrl(item, releaseImageSize, releaseImageSize);
        final String imageUrl;
        // Only a URL starting with http (which includes https) is used; anything else falls back
        // to the configured default cover, and if that is null no image is attached.
        if (releaseRequestUrl != null && releaseRequestUrl.startsWith("http")) {
            imageUrl = releaseRequestUrl;
        } else {
            imageUrl = mRuntimeConfig.getDefaultAlbumCoverUrl();
        }
        if (imageUrl != null) {
            mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl), releaseImageSize, releaseImageSize));
        }
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.getTrackTitle());
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, item.getArtistNames());
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item.getReleaseTitle());
        builder.setMetadata(mediaMetadata);
        try {
            // Cleared before the load so completion of this new load will be dispatched.
            mPlaybackCompletionDispatched = false;
            synchronized (mLoadLock) {
                // Checked under the lock together with the load: a session owned by another device
                // is only taken over when this item should start playing.
                if (!isPlaybackFromThisDevice() && !playOnPrepared) {
                    // do not stomp over someone elses play session when in a paused state
                    return;
                }
                mVideoCastManager.loadMedia(
                        builder.build(),
                        playOnPrepared,
                        startPosition,
                        customData);
            }
        } catch (TransientNetworkDisconnectionException e) {
            // Every cast failure, including runtime exceptions, reaches the caller as an
            // IOException.
            throw new IOException(e);
        } catch (NoConnectionException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void unloadMedia() throws IOException {
        // Nothing to unload when disconnected, without a remote player, or when the receiver
        // already has no active media; otherwise the remote media is paused rather than stopped,
        // keeping the receiver session.
        if (!mVideoCastManager.isConnected()) {
            return;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return;
        }
        // Set before the status checks, so even an early return below leaves the idle meaning at
        // IDLE.
        mIdleBullyState = IdleBullyState.IDLE;
        int mediaPlayerState = getChromecastMediaPlayerState();
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            return;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            return;
        }
        try {
            mVideoCastManager.pause();
        } catch (CastException e) {
            throw new IOException(e);
        } catch (TransientNetworkDisconnectionException e) {
            throw new IOException(e);
        } catch (NoConnectionException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean startMedia() throws IOException {
        // False when disconnected or when the derived state is IDLE; true when there is no remote
        // player.
        if (!mVideoCastManager.isConnected()) {
            return false;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return true;
        }
        final State currentMediaPlayerStateFromMediaPlayer = getCurrentMediaPlayerStateFromMediaPlayer();
        if (currentMediaPlayerStateFromMediaPlayer == State.IDLE) {
            return false;
        }
        try {
            // After completion, or when another device owns the session, the current item is
            // reloaded from position 0 with playback on, which also claims the session for this
            // device; false when there is no current item.
            if (currentMediaPlayerStateFromMediaPlayer == State.PLAYBACK_COMPLETED || !isPlaybackFromThisDevice()) {
                Item currentMediaPlayerItem = getCurrentMediaPlayerItem();
                if (currentMediaPlayerItem == null) {
                    return false;
                }
                loadMedia(currentMediaPlayerItem, 0, true);
            } else {
                // While the receiver is still buffering, nothing is sent and the start counts as
                // done.
                if (currentMediaPlayerStateFromMediaPlayer.isPreparing()) {
                    return true;
                }
                mVideoCastManager.play();
            }
            return true;
        } catch (CastException e) {
            throw new IOException(e);
        } catch (TransientNetworkDisconnectionException e) {
            throw new IOException(e);
        } catch (NoConnectionException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean pauseMedia() throws IOException {
        // False when disconnected or when the receiver is UNKNOWN or IDLE; true without a remote
        // player.
        if (!mVideoCastManager.isConnected()) {
            return false;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return true;
        }
        int mediaPlayerState = getChromecastMediaPlayerState();
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            return false;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            return false;
        }
        final State currentMediaPlayerStateFromMediaPlayer = getCurrentMediaPlayerStateFromMediaPlayer();
        if (currentMediaPlayerStateFromMediaPlayer == State.IDLE) {
            return false;
        }
        try {
            // A buffering receiver is not paused here; once it reports PLAYING,
            // onMediaPlayerStateUpdated pauses it if the item should not play on prepared.
            if (currentMediaPlayerStateFromMediaPlayer.isPreparing()) {
                return true;
            } else {
                mVideoCastManager.pause();
            }
            return true;
        } catch (CastException e) {
            throw new IOException(e);
        } catch (TransientNetworkDisconnectionException e) {
            throw new IOException(e);
        } catch (NoConnectionException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected boolean seekMedia(int timeMillis) throws IOException {
        if (!mVideoCastManager.isConnected()) {
            return false;
        }
        if (mVideoCastManager.getRemoteMediaPlayer() == null) {
            return true;
        }
        // Seeks into another device's session are skipped but reported as handled.
        if (!isPlaybackFromThisDevice()) {
            return true;
        }
        int mediaPlayerState = getChromecastMediaPlayerState();
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            return false;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            return false;
        }
        try {
            // seekAndPlay resumes playback after the seek when the item should be playing; seek
            // leaves the play/pause state as it is. No custom data is sent with either.
            if (isCurrentMediaPlayerItemPlayOnPrepared()) {
                mVideoCastManager.seekAndPlay(timeMillis, null);
            } else {
                mVideoCastManager.seek(timeMillis, null);
            }
            return true;
        } catch (TransientNetworkDisconnectionException e) {
            throw new IOException(e);
        } catch (NoConnectionException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    /**
     * syncs the local state with the state of the cast player.
     */
    private void onMediaPlayerStateUpdated(int mediaPlayerState, int loadRequestId) {
        // Throws IllegalStateException unless called on the player looper thread; callbacks arrive
        // here through runOnPlayerThread.
        assertPlayerThread();
        // For another device's session the idle meaning becomes PLAYBACK_COMPLETED and nothing is
        // reported to the listener.
        if (!isPlaybackFromThisDevice()) {
            mIdleBullyState = IdleBullyState.PLAYBACK_COMPLETED;
            return;
        }
        if (loadRequestId != mCurrentLoadRequestId) {
            // ignore updates that belong to another load request
            return;
        }
        if (mediaPlayerState == MediaStatus.PLAYER_STATE_BUFFERING
                || mediaPlayerState == MediaStatus.PLAYER_STATE_PAUSED
                || mediaPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            // once the player has been active, a following idle state means the playback has completed
            mIdleBullyState = IdleBullyState.PLAYBACK_COMPLETED;
        }
        // The base class is told the state came from the media player itself; then corrections
        // follow.
        final State newState = getCurrentMediaPlayerStateFromMediaPlayer(mediaPlayerState);
        onStateChange(true, newState);
        // playing although the item should not play on prepared
        final boolean requiresPause = newState.isPlaying() && !isCurrentMediaPlayerItemPlayOnPrepared();
        // paused although the item should play on prepared
        final boolean requiresStart = newState.isPaused() && isCurrentMediaPlayerItemPlayOnPrepared();
        // Only the first PLAYBACK_COMPLETED of a load triggers completion. E.g. receiver PLAYING
        // for id 3 sets completion as the idle meaning; a later IDLE for id 3 maps to
        // PLAYBACK_COMPLETED while connected, and completion runs once.
        final boolean requiresPlaybackComplete = newState == State.PLAYBACK_COMPLETED && !mPlaybackCompletionDispatched;
        if (requiresPlaybackComplete) {
            mPlaybackCompletionDispatched = true;
        }
        if (requiresPause || requiresStart) {
            // This runs from callbacks, so failures are passed to notifyPlaybackFailure instead of
            // being thrown.
            try {
                if (requiresPause) {
                    pauseMedia();
                } else {
                    startMedia();
                }
            } catch (IOException e) {
                notifyPlaybackFailure(e);
            }
        }
        if (requiresPlaybackComplete) {
            final Item currentMediaPlayerItem = getCurrentMediaPlayerItem();
            // Looping reloads from 0 with playback on; loadMedia clears the dispatched flag, so
            // the next end of the item completes again.
            if (mLooping && currentMediaPlayerItem != null) {
                try {
                    loadMedia(currentMediaPlayerItem, 0, true);
                } catch (IOException e) {
                    notifyPlaybackFailure(e);
                }
            } else {
                onCurrentMediaPlayerCompletion();
            }
        }
    }

    @Override
    protected State getCurrentMediaPlayerStateFromMediaPlayer() {
        // always derived from the state of the remote player
        final int mediaPlayerState = getChromecastMediaPlayerState();
        return getCurrentMediaPlayerStateFromMediaPlayer(mediaPlayerState);
    }

    /**
     * UNKNOWN with no current item is IDLE; UNKNOWN with an item, and IDLE, fall back to
     * mIdleBullyState. BUFFERING maps by the item's play-on-prepared flag. Any other receiver
     * state throws IllegalStateException. "Connected" requires both a connection and a remote
     * player.
     */
    private State getCurrentMediaPlayerStateFromMediaPlayer(int mediaPlayerState) {
        final State result;
        boolean isCastDeviceConnected = mVideoCastManager.isConnected() && mVideoCastManager.getRemoteMediaPlayer() != null;
        boolean currentMediaPlayerItemPlayOnPrepared = isCurrentMediaPlayerItemPlayOnPrepared();
        switch (mediaPlayerState) {
            case MediaStatus.PLAYER_STATE_UNKNOWN: {
                final Item currentMediaPlayerItem = getCurrentMediaPlayerItem();
                if (currentMediaPlayerItem == null) {
                    result = State.IDLE;
                } else {
                    result = mIdleBullyState.toRemoteMediaPlayerState(isCastDeviceConnected, currentMediaPlayerItemPlayOnPrepared);
                }
                break;
            }
            case MediaStatus.PLAYER_STATE_IDLE: {
                result = mIdleBullyState.toRemoteMediaPlayerState(isCastDeviceConnected, currentMediaPlayerItemPlayOnPrepared);
                break;
            }
            case MediaStatus.PLAYER_STATE_PLAYING: {
                result = State.PLAYING;
                break;
            }
            case MediaStatus.PLAYER_STATE_PAUSED: {
                result = State.PAUSED;
                break;
            }
            case MediaStatus.PLAYER_STATE_BUFFERING: {
                if (currentMediaPlayerItemPlayOnPrepared) {
                    result = State.PREPARING_TO_PLAY;
                } else {
                    result = State.PREPARING_TO_PAUSE;
                }
                break;
            }
            default: {
                throw new IllegalStateException("unknown state: " + mediaPlayerState);
            }
        }
        return result;
    }

    private int getChromecastMediaPlayerState() {
        // UNKNOWN stands in both when there is no remote player and when it has no media status
        // yet.
        RemoteMediaPlayer mediaPlayer = mVideoCastManager.getRemoteMediaPlayer();
        if (mediaPlayer == null) {
            return MediaStatus.PLAYER_STATE_UNKNOWN;
        }
        final MediaStatus mediaStatus = mediaPlayer.getMediaStatus();
        if (mediaStatus == null) {
            return MediaStatus.PLAYER_STATE_UNKNOWN;
        }
        return mediaStatus.getPlayerState();
    }

    /**
     * Returns defaultValue when the remote player, its media info or the custom data is missing,
     * but 0 when the custom data lacks a request id. With the status callback's default of 0, such
     * updates match only while mCurrentLoadRequestId is 0.
     */
    private int getChromecastLoadRequestId(int defaultValue) {
        final RemoteMediaPlayer mediaPlayer = mVideoCastManager.getRemoteMediaPlayer();
        if (mediaPlayer == null) {
            return defaultValue;
        }
        if (mediaPlayer.getMediaInfo() == null) {
            return defaultValue;
        }
        final JSONObject customData = mediaPlayer.getMediaInfo().getCustomData();
        if (customData == null) {
            return defaultValue;
        }
        return customData.optInt(JsonLoadRequest.REQUEST_ID, 0);
    }

    /**
     * Static so it can be queried with any VideoCastManager; defaultValue covers a missing player,
     * media info or custom data, and a missing sender id key gives an empty string.
     */
    public static String getChromecastSenderDeviceId(String defaultValue, VideoCastManager videoCastManager) {
        final RemoteMediaPlayer mediaPlayer = videoCastManager.getRemoteMediaPlayer();
        if (mediaPlayer == null) {
            return defaultValue;
        }
        if (mediaPlayer.getMediaInfo() == null) {
            return defaultValue;
        }
        final JSONObject customData = mediaPlayer.getMediaInfo().getCustomData();
        if (customData == null) {
            return defaultValue;
        }
        return customData.optString(JsonLoadRequest.SENDER_DEVICE_ID, "");
    }

    @Override
    public boolean isPlaybackFromThisDevice() {
        // True when the receiver's media names this device as sender, and also whenever the lookup
        // yields its fallback (no remote player, no media info, no custom data or no sender id),
        // so an empty receiver counts as this device's.
        return getChromecastSenderDeviceId("", mVideoCastManager).equals("") || getChromecastSenderDeviceId("", mVideoCastManager).equals(JSADeviceUtil.getDeviceId(getContext()));
    }

    private void assertPlayerThread() {
        if (Thread.currentThread() != mPlayerThreadHandler.getLooper().getThread()) {
            throw new IllegalStateException("expected player thread: " + mPlayerThreadHandler.getLooper().getThread() + " but was: " + Thread.currentThread());
        }
    }

    private void runOnPlayerThread(Runnable runnable) {
        // Already on the player thread the runnable runs inline before this returns; from any
        // other thread it is posted and runs later in looper order.
        if (Thread.currentThread() == mPlayerThreadHandler.getLooper().getThread()) {
            runnable.run();
        } else {
            mPlayerThreadHandler.post(runnable);
        }
    }

    private static String getChromecastStateDescription(int mediaPlayerState) {
        final String result;
        switch (mediaPlayerState) {
            case MediaStatus.PLAYER_STATE_UNKNOWN: {
                result = "UNKNOWN";
                break;
            }
            case MediaStatus.PLAYER_STATE_IDLE: {
                result = "IDLE";
                break;
            }
            case MediaStatus.PLAYER_STATE_PLAYING: {
                result = "PLAYING";
                break;
            }
            case MediaStatus.PLAYER_STATE_PAUSED: {
                result = "PAUSED";
                break;
            }
            case MediaStatus.PLAYER_STATE_BUFFERING: {
                result = "BUFFERING";
                break;
            }
            default: {
                throw new IllegalStateException("unknown state: " + mediaPlayerState);
            }
        }
        return result;
    }

    private void updateQueueFromRemoteMediaPlayer(MediaInfo mediaInfo) {
        // no-op
    }

    /**
     * Extends JSONObject so one instance can be both the MediaInfo custom data and the loadMedia
     * custom data. The id is stored as a long and read back with optInt. A JSONException is logged
     * and rethrown unchecked.
     */
    private static final class JsonLoadRequest extends JSONObject {
        private static final String SENDER_DEVICE_ID = "sender_device_id";
        private static final String REQUEST_ID = "request_id";

        public JsonLoadRequest(final long requestId, final String senderDeviceId) {
            super();
            try {
                put(REQUEST_ID, requestId);
                put(SENDER_DEVICE_ID, senderDeviceId);
            } catch (JSONException e) {
                JSALogUtil.e("error putting custom data: " + e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Cast callbacks may arrive on a thread other than the player thread, so the handlers below
     * either hop to it with runOnPlayerThread or only touch thread-independent state.
     */
    private final class InnerVideoCastConsumer extends VideoCastConsumerImpl {
        public InnerVideoCastConsumer() {
            super();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            final int mediaPlayerState;
            final int remoteMediaPlayerRequestId;
            synchronized (mLoadLock) {
                // The state and request id are captured under the load lock at callback time and
                // passed into the posted runnable, so a later load does not change what this
                // update reports.
                mediaPlayerState = getChromecastMediaPlayerState();
                remoteMediaPlayerRequestId = getChromecastLoadRequestId(0);
            }
            runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    onMediaPlayerStateUpdated(mediaPlayerState, remoteMediaPlayerRequestId);
                }
            });
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();
            if (mVideoCastManager == null) {
                return;
            }
            if (mVideoCastManager.getMediaQueue() != null) {
                final MediaQueueItem currentItem = mVideoCastManager.getMediaQueue().getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.getMedia() != null) {
                        updateQueueFromRemoteMediaPlayer(currentItem.getMedia());
                    }
                }
            }
        }

        @Override
        public void onFailed(int resourceId, int statusCode, final JSONObject jsonObject) {
            // Ignored without JSON data; only a failure to launch the receiver app that carries
            // the current request id is handled. Setting ERROR first makes the IDLE push report
            // State.ERROR, then the listener gets an error and a user-facing playback failure.
            runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    if (jsonObject == null) {
                        return;
                    }
                    int loadRequestId = jsonObject.optInt(JsonLoadRequest.REQUEST_ID, 0);
                    if (resourceId == R.string.ccl_failed_to_launch_app && loadRequestId == mCurrentLoadRequestId) {
                        mIdleBullyState = IdleBullyState.ERROR;
                        onMediaPlayerStateUpdated(MediaStatus.PLAYER_STATE_IDLE, loadRequestId);
                        getMediaPlayerListener().onError(true, MediaPlayer.MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, false);
                        notifyPlaybackFailure(new UserMessageException(getContext(), R.string._toast_unable_to_play_track_unsupported_file_format, "chromecast playback failure: " + statusCode));
                    }
                }
            });
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
            // Cancels the pending termination check now that the receiver app is connected.
            if (mReconnectionRunnable != null) {
                mPlayerThreadHandler.removeCallbacks(mReconnectionRunnable);
            }
            runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    // if the remote session is still playing, keep it; otherwise load the current item again
                    final boolean hasMediaQueueItemBeenSuccessfullyLoaded = mVideoCastManager != null && mVideoCastManager.getMediaStatus() != null && mVideoCastManager.getMediaStatus().getMediaInfo() != null;
                    JSALogUtil.w("Item in queue: " + hasMediaQueueItemBeenSuccessfullyLoaded);
                    final boolean isPlaying = mVideoCastManager != null && mVideoCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING;
                    JSALogUtil.w("Playing: " + isPlaying);
                    // A receiver already playing loaded media is left untouched; otherwise the
                    // current item, if any, is loaded again at its prepare position with its own
                    // play-on-prepared flag, and a failure is reported through the listener.
                    if (hasMediaQueueItemBeenSuccessfullyLoaded && isPlaying) {
                        updateQueueFromRemoteMediaPlayer(mVideoCastManager.getMediaStatus().getMediaInfo());
                    } else {
                        final Item currentMediaPlayerItem = getCurrentMediaPlayerItem();
                        if (currentMediaPlayerItem != null) {
                            try {
                                loadMedia(currentMediaPlayerItem, getCurrentMediaPlayerItemPreparePosition(), isCurrentMediaPlayerItemPlayOnPrepared());
                            } catch (IOException e) {
                                getMediaPlayerListener().notifyPlaybackFailure(e);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            super.onApplicationDisconnected(errorCode);
        }

        @Override
        public void onVolumeChanged(double volume, boolean isMute) {

        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            super.onApplicationStatusChanged(appStatus);
        }

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
            super.onCastDeviceDetected(info);
        }

        @Override
        public void onDataMessageReceived(String message) {
            super.onDataMessageReceived(message);
        }

        @Override
        public void onDisconnected() {
            // Set on the calling thread immediately; the IDLE push then runs on the player thread
            // with the current request id, so it passes the id check and the base class sees the
            // derived idle state.
            mIdleBullyState = IdleBullyState.IDLE;
            runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    onMediaPlayerStateUpdated(MediaStatus.PLAYER_STATE_IDLE, mCurrentLoadRequestId);
                }
            });
        }

        @Override
        public void onConnected() {
            super.onConnected();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            super.onConnectionFailed(result);
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            super.onApplicationConnectionFailed(errorCode);
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            super.onMediaLoadResult(statusCode);
        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int statusCode) {
            super.onMediaQueueOperationResult(operationId, statusCode);
        }

        /**
         * Indicates that the queue has been updated. Any UI components that wish to reflect the
         * current state of the queue should implement this method.
         *
         * @param queueItems The currently available queue items
         * @param currentItem The queue item from queueItems that is currently loaded
         * @param nextItemId The ID of the queue item from queueItems that will be loaded next
         * @param shuffle Whether or not the queue should be shuffled
         */
        @Override
        public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem currentItem, int nextItemId, boolean shuffle) {
            super.onMediaQueueUpdated(queueItems, currentItem, nextItemId, shuffle);
            if (JSAArrayUtil.isEmpty(queueItems)) {
                return;
            }
            if (currentItem == null) {
                return;
            }
            if (currentItem.getMedia() == null) {
                return;
            }
            updateQueueFromRemoteMediaPlayer(currentItem.getMedia());
        }

        @Override
        public void onUpcomingPlayClicked(View upcomingView, MediaQueueItem upcomingItem) {
            super.onUpcomingPlayClicked(upcomingView, upcomingItem);
        }

        @Override
        public void onUpcomingStopClicked(View upcomingView, MediaQueueItem upcomingItem) {
            super.onUpcomingStopClicked(upcomingView, upcomingItem);
        }

        @Override
        public void onNamespaceRemoved() {
            super.onNamespaceRemoved();
        }
    }
}
