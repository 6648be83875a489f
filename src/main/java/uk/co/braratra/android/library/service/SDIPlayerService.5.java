package uk.co.braratra.android.library.service;
import android.database.sqlite.SQLiteDatabase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.SDIShuffleQueue;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIShareUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIPlayerService extends JSASingleThreadedService

        implements SDIAudioFocusHelper.AudioFocusable
        , JSABroadcastReceiver
        , SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>
        , JSAOnEventListener<JSAPropertyChangeEvent> {

    private final List<SDIPlayableItem> mPlayQueue = new ArrayList<>();
    /**
     * The position in the play queue of the currently playing track.
     */
    private int mQueuePosition = -1;
    private SDIPlayerServiceUtil.RepeatMode mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;

    /**
     * Ticks every 1000, started while playing and stopped when playback ends.
     */
    private final PlayProgressTicker mPlayProgressTicker = new PlayProgressTicker(1000);

    private boolean mShuffling;
    private final SDIShuffleQueue<SDIPlayableItem> mShuffleQueue = new SDIShuffleQueue<SDIPlayableItem>();

    protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>
            mRemoteMediaPlayer;
    protected RemoteMediaPlayerType mRemoteMediaPlayerType;


    // =========

    private static class PrepareTrackResultBundle {

        /**
         * Never null. The constructor rejects a null result.
         */
        private final PrepareTrackResult mResult;
        private final String mErrorToastText;

        private PrepareTrackResultBundle(final PrepareTrackResult result, final String
                errorToastText) {
            super();
            if (result == null) {
                throw new IllegalArgumentException("result cannot be null");
            }
            mResult = result;
            mErrorToastText = errorToastText;
        }

    }

    private enum PrepareTrackResult {
        PREPARED,
        NOT_PREPARED_REQUIRES_EXTERNAL_STORAGE,
        NOT_PREPARED_NOT_PLAYABLE,
        NOT_PREPARED_NO_TRACK,
    }

    /**
     * Indicates the audio focus state of our service:
     * - NO_FOCUS_NO_DUCK: we don't have audio focus and may not duck. Playback must be paused.
     * - NO_FOCUS_CAN_DUCK: we don't have focus, but may duck (i.e. play quietly instead of
     *                      stopping).
     * - FOCUSED: we have full audio focus.
     */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }


    // =================================
    // == Play Queue
    // =================================

    private void removeTracksFromQueue(long[] lockerTrackIds) {
        assertServiceThread();

        if (lockerTrackIds == null) {
            throw new IllegalArgumentException();
        }
        if (lockerTrackIds.length == 0) {
            return;
        }

        Long[] lockerTrackIdObjs = JSAArrayUtil.fromPrimitive(lockerTrackIds);
        // map each locker track id to its queue position, dropping ids not in the queue
        List<Integer> queuePositions = JSAArrayUtil.filter(lockerTrackIdObjs,
                new JSAArrayUtil.MapFunction<Long, Integer>() {

            @Override
            public Integer map(final Long lockerTrackId) {
                int position = JSAArrayUtil.indexOf(mPlayQueue, new JSAArrayUtil
                        .IndexOfFunction<SDIPlayableItem>() {

                    @Override
                    public boolean matches(final SDIPlayableItem queueItem) {
                        // Compares the primitive value of the id, so matching does not depend on
                        // Long identity. When one id matches several items, only the first
                        // matching position is removed.
                        return queueItem.getLockerTrackId() == lockerTrackId.longValue();
                    }

                });
                if (position != -1) {
                    return position;
                }
                return null;
            }

        });
        int[] queuePositionsPrim = JSAArrayUtil.toPrimitiveInt(queuePositions);

        removeTracksAtPositions(queuePositionsPrim);
    }

    @Deprecated
    public static SDIPlayQueueItem buildPlayQueueItem(final SQLiteDatabase db,
            final long purchasedTrackId) {
        // Returns null when the track, its release or all of its artists are missing.
        SDITrack track = SDITrack.getById(db, purchasedTrackId);
        if (track == null) {
            return null;
        }
        SDIRelease release = SDIRelease.getById(db, track.getReleaseId());
        if (release == null) {
            return null;
        }
        List<SDIArtist> artists = SDITrackArtist.getArtistsForTrack(db, purchasedTrackId);
        if (artists == null || artists.size() == 0) {
            return null;
        }

        String shareUrl = SDIShareUtil.getShareUrl(track.getRawShareUrl(), release.getUrl(), track
                .getTrackNumber());

        // Track type 0 builds a server item with streaming data. Any other value builds a local
        // item. Only the first artist is used.
        if (track.getTrackType() == 0) {
            return new SDIServerPlayQueueItem(
                    purchasedTrackId,
                    track.getSdiId(),
                    track.getTitle(),
                    track.getVersion(),
                    track.getTrackMediaType(),
                    track.getCacheState(),
                    release.get_id(),
                    release.getSdiId(),
                    release.getTitle(),
                    artists.get(0).get_id(),
                    artists.get(0).getSdiId(),
                    artists.get(0).getName(),
                    release.getImage(),
                    shareUrl,
                    release.getReleaseDateDate(),
                    release.isAvailable(),
                    track.isStreamable()
            );
        }

        return new SDILocalPlayQueueItem(
                purchasedTrackId,
                track.getSdiId(),
                track.getTitle(),
                track.getTrackMediaType(),
                release.get_id(),
                release.getSdiId(),
                release.getTitle(),
                artists.get(0).get_id(),
                artists.get(0).getName()
        );
    }

    private void setTracks(final List<? extends SDIPlayableItem> tracks) {
        setTracks(tracks, 0);
    }

    private void setTracks(final List<? extends SDIPlayableItem> tracks, int queuePosition) {
        assertServiceThread();

        if (tracks == null) {
            throw new IllegalArgumentException("tracks cannot be null");
        }

        // An empty list clears the queue before the range check. That is why createQueueWithTracks
        // may pass -1 with no tracks.
        if (tracks.size() == 0) {
            clearPlayQueue(true, true);
            return;
        }

        // Range checks are against the unfiltered list, before non-audio items are dropped.
        if (queuePosition < 0 || queuePosition >= tracks.size()) {
            throw new IllegalStateException("queue position outside range: " + queuePosition
                    + " for tracks size: " + tracks.size());
        }

        // validate arguments
        assertListEntriesNonNull(tracks);

        cancelQueueReload();

        List<SDIPlayableItem> queueData = new ArrayList<>(tracks.size());
        // Defaults to 0 when the item at queuePosition is skipped for not being an audio track.
        // For example, with tracks [audio A, video V, audio B], position 2 maps to 1 in [A, B],
        // while position 1 (V) falls back to 0.
        int currentQueuePosition = 0;
        for (int i = 0; i < tracks.size(); i++) {
            SDIPlayableItem queueItem = tracks.get(i);
            if (!queueItem.isAudioTrack()) {
                continue;
            }
            queueData.add(queueItem);
            int itemQueuePosition = queueData.size() - 1;
            if (i == queuePosition) {
                currentQueuePosition = itemQueuePosition;
            }
        }

        if (queueData.size() == 0) {
            clearPlayQueue(true, true);
            return;
        }

        // clear existing queue, but do not stop playback yet
        clearPlayQueue(false, false);

        mPlayQueue.addAll(queueData);
        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        addItemsToRenovationMap(queueData);

        // The position is set only after mPlayQueue holds the new items.
        setQueuePosition(currentQueuePosition);

        registerMediaButtonsAndRemoteControlClient();

        saveQueueInBackground();
    }

    private void addTracksToQueue(final SQLiteDatabase db, final long[] trackIds) {
        assertServiceThread();

        if (trackIds == null) {
            return;
        }
        for (long item : trackIds) {
            // -1 entries are skipped rather than looked up.
            if (item == -1) {
                continue;
            }
            addTrack(db, item);
        }
    }

    private void addTracksToQueue(final List<? extends SDIPlayableItem> tracks) {
        assertServiceThread();

        if (tracks == null) {
            return;
        }
        for (SDIPlayableItem item : tracks) {
            addTrack(item);
        }
    }

    private void createQueueWithTracks(final SQLiteDatabase db, final long[] trackIds,
            SDIPlayerServiceUtil.QueueParams params) {
        assertServiceThread();

        if (trackIds == null) {
            throw new IllegalArgumentException("track ids cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("queue parameters cannot be null");
        }

        int queuePosition = params.getQueuePosition();
        if (queuePosition < 0 || queuePosition >= trackIds.length) {
            throw new IllegalStateException("queue position outside range: " + queuePosition);
        }

        List<SDIPlayableItem> queueData = new ArrayList<>(trackIds.length);
        int currentQueuePosition = 0;

        // Groups the per-track database reads of buildPlayQueueItem. endTransaction runs in
        // finally even if a read throws.
        db.beginTransaction();
        try {
            for (int i = 0; i < trackIds.length; i++) {
                SDIPlayableItem item = buildPlayQueueItem(db, trackIds[i]);
                // Items that can't be built, and items that aren't downloaded while streaming is
                // disabled, are dropped. The requested position is remapped the same way setTracks
                // does it.
                if (item == null || (!SDIApplication.getRuntimeConfig().isStreamingEnabled()
                        && !item.isDownloaded())) {
                    continue;
                }
                queueData.add(item);
                // record the position in queue data
                int itemQueuePosition = queueData.size() - 1;
                if (i == queuePosition) {
                    currentQueuePosition = itemQueuePosition;
                }
            }
        } finally {
            db.endTransaction();
        }

        if (queueData.size() == 0) {
            // nothing to play
            currentQueuePosition = -1;
        }

        params = new SDIPlayerServiceUtil.QueueParams(params, currentQueuePosition);

        createQueueWithTracks(queueData, params);
    }

    private void createQueueWithTracks(final List<? extends SDIPlayableItem> tracks,
            final SDIPlayerServiceUtil.QueueParams params) {
        assertServiceThread();

        // validate arguments
        if (tracks == null) {
            throw new IllegalArgumentException("tracks cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("queue parameters cannot be null");
        }

        assertListEntriesNonNull(tracks);

        cancelQueueReload();

        // setTracks filters again and sets the position. Shuffle is started after the queue is
        // filled, so it shuffles the new items.
        clearPlayQueue(false, false);
        setTracks(tracks, params.getQueuePosition());

        if (params.isShuffle()) {
            startShuffle();
        }

        // Preparation uses the start offset and error policy from params. With shuffle on, this
        // prepares whatever is current after startShuffle.
        prepareCurrentAndNextPlayableTrack(params.isPlay(), params.getTrackPosition(), params
                .isGoNextOnError());

        saveQueueInBackground();
    }


    // == Queue Position

    private void setCurrentTrack(final SDIPlayableItem item) {
        assertServiceThread();

        setCurrentTrack(item, false, false);
    }

    /**
     * Sets the queue position to the position of the specified {@code item}.
     *
     * @param item The item to set queue position based on.
     */
    private void setCurrentTrack(final SDIPlayableItem item, final boolean play,
            final boolean restartIfSame) {
        assertServiceThread();

        if (item == null) {
            return;
        }
        int queuePosition = mPlayQueue.indexOf(item);
        if (queuePosition == -1) {
            return;
        }
        setCurrentTrackToItemAtQueuePosition(queuePosition, play, restartIfSame);
    }

    private void setCurrentTrackToItemAtQueuePosition(int queuePosition) {
        assertServiceThread();

        setCurrentTrackToItemAtQueuePosition(queuePosition, false, false);
    }

    private void setCurrentTrackToItemAtQueuePosition(int queuePosition, boolean play, boolean
            restartIfSame) {
        assertServiceThread();

        if (queuePosition < 0 || queuePosition >= mPlayQueue.size()) {
            return;
        }

        // same position: optionally restart the player instead of preparing again
        boolean queuePositionChanged = (queuePosition != mQueuePosition);
        if (!queuePositionChanged) {
            if (restartIfSame) {
                restartPlayer(false);
            }
            return;
        }

        // The raw queue index is set first so the shuffle queue can report its matching shuffle
        // index, which then becomes the current position.
        if (mShuffling) {
            mShuffleQueue.setCurrentRawIndex(queuePosition);
        }

        if (mShuffling) {
            int shufflePosition = mShuffleQueue.getCurrentShuffleIndex();
            setShuffleIndex(shufflePosition);
        }
        else {
            setQueuePosition(queuePosition);
        }

        // A newly selected track always starts at 0 and does not skip ahead on error.
        prepareCurrentAndNextPlayableTrack(play, 0, false);
    }

    /**
     * Prepares then starts the current media player item for playing on successful preparation.
     *
     * @param goNextOnError Whether to move on to the next playable track if preparation fails.
     */
    protected void playCurrentTrack(final boolean goNextOnError) {
        playCurrentTrack(0, goNextOnError);
    }

    protected void playCurrentTrack(final int trackPosition, final boolean goNextOnError) {
        prepareCurrentAndNextPlayableTrack(true, trackPosition, goNextOnError);
    }

    private void prepareCurrentAndNextPlayableTrack(boolean play, int trackPosition,
            final boolean goNextOnError) {
        String lastPrepareErrorToastText = getDefaultPlaybackErrorToastText(this, mPlayQueue
                .size());

        // Each pass tries the current track. When preparation fails and goNextOnError is set, it
        // moves to the next playable item and tries again. The loop ends on success, when
        // goNextOnError is false, or when findNextPlayableItem returns -1. The toast shows the
        // error from the last failed attempt, and only when playback was requested.
        while (true) {
            try {
                PrepareTrackResultBundle resultBundle = prepareCurrentAndNextPlayableTrack(play,
                        trackPosition, goNextOnError, 2);

                if (resultBundle.mResult.equals(PrepareTrackResult.PREPARED)) {
                    return;
                }

                lastPrepareErrorToastText = resultBundle.mErrorToastText;
            }
            catch (Exception e) {
                JSALogUtil.e("error preparing current track", e);
                lastPrepareErrorToastText = getDefaultPlaybackErrorToastText(this, mPlayQueue
                        .size());
            }

            if (!goNextOnError) {
                if (play) {
                    showToastMessage(lastPrepareErrorToastText);
                }
                return;
            }

            int nextPosition = findNextPlayableItem();
            if (nextPosition == -1) {
                if (play) {
                    showToastMessage(lastPrepareErrorToastText);
                }
                return;
            }

            goNextTrack(nextPosition);

            // new current track to prepare from its start
            trackPosition = 0;
        }
    }

    /**
     * Tries to prepare the current item and, only if that succeeds, the next playable one. If the
     * current item fails or throws, the next item is cleared so the player never keeps a next item
     * queued behind a current one that isn't there.
     */
    private PrepareTrackResultBundle prepareCurrentAndNextPlayableTrack(boolean play, final int
            trackPosition, final boolean goNextOnError, final int attempts) throws IOException {
        PrepareTrackResultBundle currentTrackResultBundle;
        boolean prepared;
        try {
            currentTrackResultBundle = prepareCurrentTrack(new
                            SDIPlayerServiceUtil.PrepareTrackParams(goNextOnError, attempts,
                            false), trackPosition, play);
            prepared = currentTrackResultBundle.mResult.equals(PrepareTrackResult.PREPARED);
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
            throw e;
        }

        if (prepared) {
            prepareNextPlayableItemNoException();
        }
        else {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
        }

        return currentTrackResultBundle;
    }

    private PrepareTrackResultBundle prepareCurrentTrack(final SDIPlayerServiceUtil
            .PrepareTrackParams params, final int trackPosition, boolean play) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException();
        }

        SDIPlayableItem currentTrack = getCurrentTrackItem();
        PrepareTrackResultBundle currentTrackResultBundle;

        try {
            AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (play) {
                // only request audio focus when the track is to be played
                audioFocus = tryToGetAudioFocus();
            }

            // A denied focus request with play set is reported as NOT_PREPARED_NO_TRACK, the same
            // as an empty position. The caller then treats it like a missing track, including
            // skipping ahead when goNextOnError is set. When play is false, focus stays
            // NO_FOCUS_NO_DUCK but the track is still prepared.
            if (currentTrack == null || (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK && play)) {
                currentTrackResultBundle = new PrepareTrackResultBundle(
                        PrepareTrackResult.NOT_PREPARED_NO_TRACK, getDefaultPlaybackErrorToastText
                                (this, mPlayQueue.size()));
            }
            // we have audio focus, may duck, or the track is not to be played
            else {
                currentTrack.onTrackPrepared(mRemoteMediaPlayerType);
                // Looping follows REPEAT_ONE and is set before the item is handed to the player.
                mRemoteMediaPlayer.setCurrentMediaPlayerLooping(mRepeatMode.equals(SDIPlayerServiceUtil
                        .RepeatMode.REPEAT_ONE));
                // prepare even if play is false
                currentTrackResultBundle = prepareTrack(currentTrack, params, true, trackPosition,
                        play);
            }
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearCurrentMediaPlayerItem();
            updateCurrentTrackDurationOnWriter();
            updateCurrentTrackBufferPercentOnWriter(0);
            updatePlayQueuePositionOnWriter();
            throw e;
        }

        // the current item is kept only when it was prepared
        if (!currentTrackResultBundle.mResult.equals(PrepareTrackResult.PREPARED)) {
            mRemoteMediaPlayer.clearCurrentMediaPlayerItem();
        }
        updateCurrentTrackDurationOnWriter();
        updateCurrentTrackBufferPercentOnWriter(0);
        updatePlayQueuePositionOnWriter();

        return currentTrackResultBundle;
    }

    protected void prepareNextPlayableItemNoException() {
        try {
            prepareNextPlayableTrack();
        }
        catch (Exception e) {
            JSALogUtil.e("error preparing next track", e);
        }
    }

    private PrepareTrackResultBundle prepareNextPlayableTrack() throws IOException {
        return prepareNextPlayableTrack(new SDIPlayerServiceUtil.PrepareTrackParams(true,
                2, false));
    }

    private PrepareTrackResultBundle prepareNextPlayableTrack(final SDIPlayerServiceUtil
            .PrepareTrackParams params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException();
        }
        // A next item is prepared ahead of time, so it must be allowed to skip ahead on error.
        // Callers passing false are rejected.
        if (!params.isGoNextOnError()) {
            throw new IllegalStateException("next tracks must go next on error");
        }

        PrepareTrackResultBundle nextTrackPrepareResult;

        try {
            int nextQueuePosition = findNextPlayableItem();
            if (nextQueuePosition == -1) {
                nextTrackPrepareResult = new PrepareTrackResultBundle(
                        PrepareTrackResult.NOT_PREPARED_NO_TRACK, getDefaultPlaybackErrorToastText
                                (this, mPlayQueue.size()));
            }
            else {
                SDIPlayableItem nextTrack = getNextTrack(nextQueuePosition);
                if (nextTrack == null) {
                    throw new IllegalStateException("null queue item: " + nextQueuePosition);
                }
                // The next item gets offset 0 and play set to true, and goes into the player's
                // next slot rather than the current one.
                nextTrackPrepareResult = prepareTrack(nextTrack, params, false, 0, true);
            }
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
            throw e;
        }

        // A failed or missing next item leaves the next slot empty.
        if (!nextTrackPrepareResult.mResult.equals(PrepareTrackResult.PREPARED)) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
        }

        return nextTrackPrepareResult;
    }

    private PrepareTrackResultBundle prepareTrack(final SDIPlayableItem track, final
            SDIPlayerServiceUtil.PrepareTrackParams params, final boolean currentTrack, final int
            trackPosition, final boolean play) throws IOException {
        if (track == null) {
            throw new IllegalArgumentException("track cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("prepare track params cannot be null");
        }

        boolean networkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();

        if (!track.isPlayable(networkConnected, wifiConnected,
                getStorageFolderStatePortal(), true)) {
            // NO_TRACK_CACHED is the fallback both as the default argument and when null comes
            // back, so the toast text always gets a cache state.
            SDITrack.CacheState cacheState = track.getLockerTrackCacheState(SDITrack
                    .CacheState.NO_TRACK_CACHED);
            if (cacheState == null) {
                cacheState = SDITrack.CacheState.NO_TRACK_CACHED;
            }

            PrepareTrackResultBundle resultBundle = new PrepareTrackResultBundle(
                    PrepareTrackResult.NOT_PREPARED_NOT_PLAYABLE,
                    SDITrackUtil.getToastUserTrackUnplayableText(getApplicationContext(), cacheState
                            , networkConnected, wifiConnected,
                            track.isStorageFolderReadable(getStorageFolderStatePortal()),
                            isStreamOverMobileNetwork(), mPlayQueue.size()));
            return resultBundle;
        }

        SDIPlayerServiceUtil.OnPreparedData onPreparedData = new SDIPlayerServiceUtil
                .OnPreparedData(track, params);

        // Preparation is asynchronous. PREPARED means the item was handed to the player, not that
        // it is ready yet.
        if (currentTrack) {
            mRemoteMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(track, onPreparedData,
                    trackPosition, play);
        }
        else {
            mRemoteMediaPlayer.setNextMediaPlayerItemPrepareAsync(track, onPreparedData,
                    trackPosition);
        }

        // PREPARED carries null toast text. Error text is read only from failed results.
        return new PrepareTrackResultBundle(PrepareTrackResult.PREPARED, null);
    }

    private void onCurrentMediaPlayerPlaying() {
        assertServiceThread();

        mPlayProgressTicker.start();
        updatePlayerNotification();
        updatePlayerFormat(mRemoteMediaPlayer.getCurrentMediaPlayerItemData());
    }

    private void onCurrentMediaPlayerNoLongerPlaying() {
        assertServiceThread();

        mPlayProgressTicker.stop();
        updatePlayerNotification();
    }

    private void onCurrentMediaPlayerNoLongerPreparing() {
        assertServiceThread();

        SDIPlayerServiceUtil.OnPreparedData onPreparedData = mRemoteMediaPlayer
                .getCurrentMediaPlayerItemData();
        // Nothing is reported when no current item or prepared data is present.
        if (onPreparedData == null || mRemoteMediaPlayer.getCurrentMediaPlayerItem() == null) {
            return;
        }

        // report the preparation time only once per item
        if (onPreparedData.getPrepareTrackParams().isPreparationTimeReported()) {
            return;
        }

        onPreparedData.getPrepareTrackParams().setPreparationTimeReported(true);
        trackAnalyticsTrackPreparationTime(onPreparedData);
    }

}
