package uk.co.braratra.android.library.service.playerservice;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAHashUtil;

import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * Shared types used by the player service.
 *
 */
public class SDIPlayerServiceUtil {

    // PUBLIC //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Queue parameters.
     *
     */
    public static final class QueueParams implements Serializable {

        // SERIAL //////////////////////////////////////////////////////////////////////////////////

        private static final long serialVersionUID = 1610262982240537185L;

        // MEMBERS /////////////////////////////////////////////////////////////////////////////////

        /** queue position */
        private final int mQueuePosition;
        /** track position */
        private final int mTrackPosition;
        /** play after setting queue */
        private final boolean mPlay;
        /** go to next on error */
        private final boolean mGoNextOnError;
        /** should shuffle */
        private final boolean mShuffle;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        /**
         * Creates a queue params object with not shuffle, position at 0.
         *
         * @param queuePosition     queue position
         * @param play              should play after setting queue
         * @param goNextOnError     should go next on any error
         */
        public QueueParams(int queuePosition, boolean play, boolean goNextOnError) {
            // The track position defaults to 0 and shuffle to off.
            this(queuePosition, 0, play, goNextOnError, false);
        }

        /**
         * Creates queue params object from an existing object and an updated queue position.
         *
         * @param copyFrom          queue params to copy from
         * @param queuePosition     queue position
         */
        public QueueParams(QueueParams copyFrom, int queuePosition) {
            // Only the queue position changes; every other setting is copied from copyFrom, which
            // must not be null.
            this(queuePosition, copyFrom.mTrackPosition, copyFrom.mPlay, copyFrom.mGoNextOnError, copyFrom.mShuffle);
        }

        /**
         * Creates a queue params object.
         *
         * @param queuePosition     queue position
         * @param trackPosition     track position
         * @param play              should play after setting queue
         * @param goNextOnError     should go next on any error
         * @param shuffle           should shuffle the playlist
         */
        public QueueParams(int queuePosition, int trackPosition, boolean play, boolean goNextOnError, boolean shuffle) {
            mQueuePosition = queuePosition;
            mTrackPosition = trackPosition;
            mPlay = play;
            mGoNextOnError = goNextOnError;
            mShuffle = shuffle;
        }

        /**
         * Returns the queue position.
         *
         * @return queue position
         */
        public int getQueuePosition() {
            return mQueuePosition;
        }

        /**
         * Returns the track position.
         *
         * @return track position
         */
        public int getTrackPosition() {
            return mTrackPosition;
        }

        /**
         * Returns true if should play.
         *
         * @return true play
         */
        public boolean isPlay() {
            return mPlay;
        }

        /**
         * Returns true if should go next on error.
         *
         * @return boolean
         */
        public boolean isGoNextOnError() {
            return mGoNextOnError;
        }

        /**
         * Returns true if should shuffle.
         *
         * @return true if should shuffle
         */
        public boolean isShuffle() {
            return mShuffle;
        }

        // OBJECT METHODS //////////////////////////////////////////////////////////////////////////

        @Override
        public String toString() {
            // The output is for logging only and is not parsed back.
            return "{queue_position: " + mQueuePosition
                    + ", track_position: " + mTrackPosition
                    + ", play: " + mPlay
                    + ", go_next_on_error: " + mGoNextOnError
                    + ", shuffle: " + mShuffle
                    + "}";
        }

    }

    /**
     * Repeat mode.
     *
     */
    public enum RepeatMode {

        REPEAT_OFF,
        REPEAT_ALL,
        REPEAT_ONE
    }

    /**
     * Player state.
     *
     */
    public enum PlayerState {

        NO_TRACK,
        PREPARING_TO_PLAY,
        PREPARING_TO_PAUSE,
        PAUSED,
        PLAYING,
        ERROR,
        PLAYBACK_COMPLETED;

        // PUBLIC //////////////////////////////////////////////////////////////////////////////////

        /**
         * Converts a remote media player state into a player state.
         *
         * @param remoteState       remote media player state
         * @return player state
         */
        public static PlayerState fromRemoteMediaPlayerState(SDIRemoteMediaPlayer.State remoteState) {
            // The checks run in a fixed order, so if the remote state reports several flags, the
            // earliest matching branch wins.
            PlayerState state;

            if (remoteState == null) {
                state = NO_TRACK;
            } else if (remoteState.isPreparingToPlay()) {
                state = PREPARING_TO_PLAY;
            } else if (remoteState.isPreparingToPause()) {
                state = PREPARING_TO_PAUSE;
            } else if (remoteState.isPaused()) {
                state = PAUSED;
            } else if (remoteState.isPlaying()) {
                state = PLAYING;
            } else if (remoteState.isError()) {
                state = ERROR;
            } else if (remoteState.isPlaybackCompleted()) {
                state = PLAYBACK_COMPLETED;
            } else {
                // A remote state with no recognised flag is treated as having no track, the same
                // as null.
                state = NO_TRACK;
            }

            return state;
        }

        /** Whether currently preparing to play or pause. */
        public boolean isPreparing() {
            // Enum constants are singletons, so equals here behaves like ==.
            return equals(PREPARING_TO_PAUSE) || equals(PREPARING_TO_PLAY);
        }

        /** Whether currently preparing to or already paused. */
        public boolean isPausedOrPreparingToPause() {
            return equals(PAUSED) || equals(PREPARING_TO_PAUSE);
        }

        /** Whether currently preparing to play or already playing. */
        public boolean isPlayingOrPreparingToPlay() {
            return equals(PLAYING) || equals(PREPARING_TO_PLAY);
        }

    }

    /**
     * State writer.
     *
     */
    public interface StateWriter {

        /** state */
        void setPlayerState(PlayerState state);

        /** seekability */
        void setPlayerSeekSupported(boolean seekSupported);

        /** duration */
        void setCurrentTrackDuration(int duration);

        /** buffering */
        void setCurrentTrackBufferPercent(int bufferPercentComplete);

        /** previous track item */
        void setPreviousTrackItem(SDIPlayableItem item);

        /** current track item */
        void setCurrentTrackItem(SDIPlayableItem item);

        /** next track item */
        void setNextTrackItem(SDIPlayableItem item);

        /** item play time */
        void setCurrentPlayPosition(int position);

        /** item play queue */
        void setCurrentPlayQueue(List<SDIPlayableItem> queue);

        /** item play queue position */
        void setCurrentPlayQueuePosition(int queuePosition);

        /** item play queue length */
        void setCurrentPlayQueueCount(int queueCount);

        /** shop release for playable item */
        void setCurrentPlayQueueShopRelease(SDIPurchasableRelease shopRelease);

        /** shuffle mode of play queue */
        void setIsShuffling(boolean shuffle);

        /** repeat mode of play queue */
        void setRepeatMode(RepeatMode repeatMode);

        /**
         * Notifies this writer that the current track queue has been changed.
         */
        void notifyCurrentPlayQueueChange();

    }

    /**
     * Parameters required for always preparing a track.
     *
     */
    public static final class PrepareTrackParams {

        // MEMBERS /////////////////////////////////////////////////////////////////////////////////

        /** go to next track on error */
        private final boolean mGoNextOnError;
        /** error retry count */
        private int mErrorRetryCount;
        /** preparation time logged */
        private boolean mPreparationTimeReported;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        /**
         * Prepare track params.
         *
         * @param goNextOnError             go to next track on error
         * @param errorRetryCount           current error retry count - must not be negative
         * @param preparationTimeReported   preparation time logged for this track
         */
        public PrepareTrackParams(boolean goNextOnError, int errorRetryCount, boolean preparationTimeReported) {

            // A negative retry count is rejected here and in the setter, so the count is never
            // below 0.
            if (errorRetryCount < 0) {
                throw new IllegalArgumentException("invalid error retry count: " + errorRetryCount);
            }

            mGoNextOnError = goNextOnError;
            mErrorRetryCount = errorRetryCount;
            mPreparationTimeReported = preparationTimeReported;
        }

        // PUBLIC //////////////////////////////////////////////////////////////////////////////////

        /** continue on error flag */
        public boolean isGoNextOnError() {
            return mGoNextOnError;
        }

        /** current error retry count */
        public int getErrorRetryCount() {
            return mErrorRetryCount;
        }

        /**
         * Sets a new error retry count.
         *
         * @param errorRetryCount           error retry count
         */
        public void setErrorRetryCount(int errorRetryCount) {

            // validate retry count
            if (errorRetryCount < 0) {
                throw new IllegalArgumentException("invalid error retry count: " + errorRetryCount);
            }

            // The params object is mutable, so changing the count also changes its equality and
            // hash code.
            mErrorRetryCount = errorRetryCount;
        }

        /** true if preparation time has been logged*/
        public boolean isPreparationTimeReported() {
            return mPreparationTimeReported;
        }

        /** sets whether preparation time has been reported */
        public void setPreparationTimeReported(boolean preparationTimeReported) {
            mPreparationTimeReported = preparationTimeReported;
        }

        // OBJECT METHODS //////////////////////////////////////////////////////////////////////////

        @Override
        public int hashCode() {
            // The hash leaves out mPreparationTimeReported, which equals compares. That is
            // consistent: equal objects still share a hash.
            return JSAHashUtil.hashCode(mGoNextOnError)
                    + JSAHashUtil.hashCode(mErrorRetryCount);
        }

        @Override
        public boolean equals(Object o) {

            if (!(o instanceof PrepareTrackParams)) {
                return false;
            }

            PrepareTrackParams data = (PrepareTrackParams)o;

            if (data.mGoNextOnError != mGoNextOnError) {
                return false;
            }

            if (data.mErrorRetryCount != mErrorRetryCount) {
                return false;
            }

            return data.mPreparationTimeReported == mPreparationTimeReported;
        }

        @Override
        public String toString() {
            // mPreparationTimeReported is not printed.
            return "{"
                + "go next:" + mGoNextOnError
                + ", error retry count:" + mErrorRetryCount
            + "}";
        }

    }

    /**
     * Data that should be sent to a remote media player when prepared.
     *
     */
    public static final class OnPreparedData implements SDIRemoteMediaPlayer.PlayableItemData {

        // MEMBERS /////////////////////////////////////////////////////////////////////////////////

        /** item prepared */
        private final SDIPlayableItem mPlayableItem;
        /** init params for this track */
        private final PrepareTrackParams mPrepareTrackParams;
        /** time when preparation started */
        private final long mPreparationStartTime;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        /**
         * Constructs data used during and after a track is prepared.
         *
         * @param playableItem      playable item prepared
         * @param prepareTrackParams    track params
         */
        public OnPreparedData(SDIPlayableItem playableItem, PrepareTrackParams prepareTrackParams) {

            // Both arguments must be non-null because hashCode and equals dereference them without
            // checks.
            if (playableItem == null || prepareTrackParams == null) {
                throw new IllegalArgumentException();
            }

            mPlayableItem = playableItem;
            mPrepareTrackParams = prepareTrackParams;
            // This is wall-clock time, not uptime, so differences taken from it can jump if the
            // device clock changes.
            mPreparationStartTime = System.currentTimeMillis();
        }

        // PUBLIC //////////////////////////////////////////////////////////////////////////////////

        /** item */
        public SDIPlayableItem getPlayableItem() {
            return mPlayableItem;
        }

        /** params */
        public PrepareTrackParams getPrepareTrackParams() {
            return mPrepareTrackParams;
        }

        /** time stamp */
        public long getPreparationStartTime() {
            return mPreparationStartTime;
        }

        // OBJECT METHODS //////////////////////////////////////////////////////////////////////////

        @Override
        public int hashCode() {
            // The start time is excluded from hashCode and equals, so data for the same item and
            // params compares equal whenever it was created.
            return mPlayableItem.hashCode() + mPrepareTrackParams.hashCode();
        }

        @Override
        public boolean equals(Object o) {

            if (!(o instanceof OnPreparedData)) {
                return false;
            }

            OnPreparedData data = (OnPreparedData)o;

            if (!data.mPlayableItem.equals(mPlayableItem)) {
                return false;
            }

            if (!data.mPrepareTrackParams.equals(mPrepareTrackParams)) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "{ item: " + mPlayableItem
                    + ", params: " + mPrepareTrackParams
                + "}";
        }
    }

}
