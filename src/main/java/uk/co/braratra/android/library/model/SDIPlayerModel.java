/*
 * Holds the music player's observable state (play state, shuffle, repeat, previous/current/next
 * items, play queue, timing, buffering, seek support and track format) and announces changes as
 * named events. Readers use the outer getters. The player service writes through the inner Writer,
 * a StateWriter. Most Writer setters take the lock from getLock(), return early when the value is
 * unchanged, assign the field, and then call dispatchEvent outside the lock with one of the
 * event-name constants. Repeat mode and the gapless, OpenSL ES and hardware-acceleration settings
 * live in shared preferences rather than fields, so they outlast this object; every state field is
 * transient.
 */
package uk.co.braratra.android.library.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

public class SDIPlayerModel extends JSAModelProxy {

    // =========================================================================
    // Constants
    // =========================================================================

    private static final boolean DEBUG = false;

    // =========================================================================
    // Serial
    // =========================================================================

    private static final long serialVersionUID = 7509623258908898857L;

    // =========================================================================
    // Events
    // =========================================================================

    public static final String PLAYER_STATE = "player_state";

    /**
     * Event names passed to dispatchEvent. Each Writer setter uses one, usually with the new value
     * as payload, so listeners can tell which property changed.
     */
    public static final String SHUFFLING = "shuffling";

    /**
     * Sent with a Boolean (true when the mode is anything but REPEAT_OFF) rather than the mode
     * itself; call getRepeatMode for the exact mode.
     */
    public static final String REPEAT_MODE = "repeat_mode";

    /**
     * Sent by signalMediaPlayerFail with a null payload.
     */
    public static final String FAIL = "fail";

    /**
     * Sent with no payload; listeners must call isPlayerSeekSupported for the new value.
     */
    public static final String PLAYER_SEEK_SUPPORTED = "seek_supported";

    public static final String CURRENT_TRACK_ITEM = "current_track_item";

    public static final String PREVIOUS_TRACK_ITEM = "previous_track_item";

    public static final String NEXT_TRACK_ITEM = "next_track_item";

    public static final String CURRENT_PLAY_QUEUE_COUNT = "current_play_queue_count";

    public static final String CURRENT_PLAY_QUEUE_POSITION = "current_play_queue_position";

    public static final String CURRENT_TRACK_POSITION = "current_track_position";

    /**
     * Sent with a recomputed percentage after both position and duration changes, so it follows
     * either value.
     */
    public static final String CURRENT_TRACK_PERCENT = "current_track_percent";

    public static final String CURRENT_TRACK_BUFFERING = "current_track_is_buffering";

    public static final String CURRENT_TRACK_BUFFER_PERCENT = "current_track_buffer_percent";

    public static final String CURRENT_TRACK_DURATION = "current_track_duration";

    public static final String CURRENT_PLAY_QUEUE = "current_play_queue";

    public static final String GAPLESS_PLAYBACK_PERMITTED = "gapless_playback_permitted";

    public static final String CURRENT_TRACK_FORMAT = "current_track_format";

    // =========================================================================
    // Private Members
    // =========================================================================

    private transient SDIPlayerServiceUtil.PlayerState mPlayerState = SDIPlayerServiceUtil.PlayerState.NO_TRACK;
    private transient boolean mIsShuffling;
    private transient SDIPlayerServiceUtil.RepeatMode mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;
    private transient SDIPlayableItem mCurrentTrackItem;
    private transient SDIPlayableItem mPreviousTrackItem;
    private transient SDIPlayableItem mNextTrackItem;
    /**
     * The timing and count fields start at 0, while the percentage and seconds getters treat -1 as
     * "unknown".
     */
    private transient int mCurrentPlayQueueCount;
    private transient int mCurrentTrackPosition;
    private transient int mCurrentTrackDuration;
    private transient int mCurrentTrackBufferPercent;
    /**
     * Null until the service sets a queue; getCurrentPlayQueueOrEmptyList hides that case from
     * callers.
     */
    private transient List<SDIPlayableItem> mCurrentPlayQueue;
    /**
     * -1 means no queue entry is selected; getCurrentTrackPercentage returns -1 while this holds.
     */
    private transient int mCurrentPlayQueuePosition = -1;
    private transient SDIPurchasableRelease mCurrentPlayQueueShopRelease;
    private transient boolean mPlayerSeekSupported;
    private transient SDIFormat mCurrentTrackFormat;

    // =========================================================================
    // Public Constructors
    // =========================================================================

    public SDIPlayerModel(final JSAModel _Model) {
        super(_Model);
    }

    // =========================================================================
    // Getters and Setters
    // =========================================================================

    public SDIPlayerServiceUtil.PlayerState getPlayerState() {
        return mPlayerState;
    }

    public boolean isShuffling() {
        return mIsShuffling;
    }

    public SDIPlayerServiceUtil.RepeatMode getRepeatMode() {
        // The default is the enum's toString form, which is the same form setRepeatMode stores, so
        // a missing preference parses back to REPEAT_OFF.
        final String repeatModeString = getStringSharedPreference("repeat_mode_pref", SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF.toString());
        SDIPlayerServiceUtil.RepeatMode result;
        try {
            // Enum.valueOf needs the exact constant name; any other stored string throws and falls
            // back to REPEAT_OFF below, so this getter never returns null.
            result = Enum.valueOf(SDIPlayerServiceUtil.RepeatMode.class, repeatModeString);
        } catch (IllegalArgumentException e) {
            Log.e("SDI", e.toString());
            result = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;
        }
        return result;
    }

    public SDIPlayableItem getCurrentTrackItem() {
        return mCurrentTrackItem;
    }

    @Deprecated
    public long getCurrentLockerTrackId() {
        final SDIPlayableItem currentTrackItem = mCurrentTrackItem;
        // -1 signals that no track is current.
        return currentTrackItem != null ? currentTrackItem.getLockerTrackId() : -1;
    }

    @Deprecated
    public long getCurrentTrackSdiId() {
        final SDIPlayableItem currentTrackItem = mCurrentTrackItem;
        return currentTrackItem != null ? currentTrackItem.getExternalTrackId() : -1;
    }

    public SDIPlayableItem getPreviousTrackItem() {
        return mPreviousTrackItem;
    }

    public SDIPlayableItem getNextTrackItem() {
        return mNextTrackItem;
    }

    public int getCurrentPlayQueueCount() {
        return mCurrentPlayQueueCount;
    }

    public boolean isCurrentPlayQueueEmpty() {
        // Based on the count the service reports, not on the size of mCurrentPlayQueue, so the two
        // can briefly disagree.
        return mCurrentPlayQueueCount == 0;
    }

    public float getCurrentTrackPercentage() {
        // Returns -1 unless both duration and queue position are known. Example: position 30000 ms
        // and duration 120000 ms give (30000 * 100) / 120000 = 25.0. The float cast keeps
        // fractions, so 1000 of 3000 gives about 33.33.
        return mCurrentTrackDuration != -1 && mCurrentPlayQueuePosition != -1 ?
                (float) (mCurrentTrackPosition * 100) / (float) mCurrentTrackDuration :
                -1;
    }

    public int getCurrentTrackPosition() {
        return mCurrentTrackPosition;
    }

    public int getCurrentTrackPositionInSeconds() {
        // The field is in milliseconds; integer division truncates, so 61999 ms gives 61 seconds.
        // -1 passes through unchanged.
        return mCurrentTrackPosition != -1 ? mCurrentTrackPosition / 1000 : -1;
    }

    public int getCurrentTrackDuration() {
        return mCurrentTrackDuration;
    }

    public int getCurrentTrackDurationInSeconds() {
        return mCurrentTrackDuration != -1 ? mCurrentTrackDuration / 1000 : -1;
    }

    public int getCurrentTrackBufferPercent() {
        return mCurrentTrackBufferPercent;
    }

    public List<SDIPlayableItem> getCurrentPlayQueue() {
        return mCurrentPlayQueue;
    }

    public List<SDIPlayableItem> getCurrentPlayQueueOrEmptyList() {
        final List<SDIPlayableItem> currentPlayQueue = mCurrentPlayQueue;
        // Returns a new empty list on each call while no queue is set; otherwise it returns the
        // model's own list reference, so changes made through it affect the shared queue.
        return currentPlayQueue == null ? new ArrayList<SDIPlayableItem>() : currentPlayQueue;
    }

    public int getCurrentPlayQueuePosition() {
        return mCurrentPlayQueuePosition;
    }

    public SDIPurchasableRelease getCurrentPlayQueueShopRelease() {
        return mCurrentPlayQueueShopRelease;
    }

    public void signalMediaPlayerFail() {
        dispatchEvent(FAIL, null);
    }

    public boolean isGaplessPlaybackPermitted() {
        // Cached read that defaults to true when the preference was never written.
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(), "gapless_playback_permitted_preference", true);
    }

    public void setGaplessPlaybackPermitted(final boolean _IsGaplessPlaybackPermitted) {
        // Passes GAPLESS_PLAYBACK_PERMITTED as the event name alongside the value, unlike the
        // OpenSL ES setter below.
        setSharedPreference(SDIApplication.getPublicSharedPreferences(), "gapless_playback_permitted_preference", _IsGaplessPlaybackPermitted, GAPLESS_PLAYBACK_PERMITTED);
    }

    public boolean isPlayerSeekSupported() {
        return mPlayerSeekSupported;
    }

    public void setCurrentTrackFormat(final SDIFormat _Format) {
        mCurrentTrackFormat = _Format;
        // Unlike the Writer setters, this setter has no lock and no equality check, so it
        // dispatches even when the format is unchanged.
        dispatchEvent(CURRENT_TRACK_FORMAT);
    }

    public SDIFormat getCurrentTrackFormat() {
        return mCurrentTrackFormat;
    }

    public boolean isOpenslesEnabled() {
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(), "opensles_enabled_pref", true);
    }

    public void setOpenslesEnabled(final boolean _IsEnabled) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(), "opensles_enabled_pref", _IsEnabled);
    }

    public void setPreferredHardwareAcceleration(final String _Acceleration) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(), "preferred_hardware_acc_pref", _Acceleration);
    }

    public String getPreferredHardwareAcceleration() {
        // "-1" is returned when no acceleration has been chosen.
        return getCachedStringSharedPreference(SDIApplication.getPublicSharedPreferences(), "preferred_hardware_acc_pref", "-1");
    }

    /**
     * Inner (non-static) class, so each instance writes straight into the enclosing model's fields
     * and shares its lock and event dispatch.
     */
    public class Writer implements SDIPlayerServiceUtil.StateWriter {

        @Override
        public void setPlayerState(final SDIPlayerServiceUtil.PlayerState _State) {
            synchronized (getLock()) {
                // Validate state cannot be null
                if (_State == null) {
                    // The equality check below dereferences mPlayerState, which stays non-null
                    // only because null is rejected here and the field starts at NO_TRACK.
                    throw new IllegalArgumentException("state cannot be null");
                }

                // If state is already _State, don't do anything
                if (mPlayerState.equals(_State)) {
                    return;
                }

                // Set internal state
                mPlayerState = _State;
            }

            // Dispatch event
            dispatchEvent(PLAYER_STATE, _State);
        }

        @Override
        public void setIsShuffling(final boolean _IsShuffling) {
            synchronized (getLock()) {
                // If shuffling is already _IsShuffling, don't do anything
                if (_IsShuffling == mIsShuffling) {
                    return;
                }

                // Set internal shuffling state
                mIsShuffling = _IsShuffling;
            }

            // Dispatch event
            dispatchEvent(SHUFFLING, _IsShuffling);
        }

        @Override
        public void setRepeatMode(final SDIPlayerServiceUtil.RepeatMode _RepeatMode) {
            synchronized (getLock()) {
                // Compares against the persisted preference, not a field, so a value stored in an
                // earlier session also counts as unchanged. The mode must be non-null, because
                // toString is called on it below.
                if (getRepeatMode() == _RepeatMode) {
                    return;
                }

                setSharedPreference("repeat_mode_pref", _RepeatMode.toString());
            }

            // Payload is on/off only; see REPEAT_MODE.
            dispatchEvent(REPEAT_MODE,
                    _RepeatMode != SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF
            );
        }

        @Override
        public void setCurrentTrackItem(final SDIPlayableItem _TrackItem) {
            synchronized (getLock()) {
                // JSAObjectUtil.equals handles the null "no track" item, so setting null twice
                // dispatches only once.
                if (JSAObjectUtil.equals(_TrackItem, mCurrentTrackItem)) {
                    return;
                }

                mCurrentTrackItem = _TrackItem;
            }
            dispatchEvent(CURRENT_TRACK_ITEM, _TrackItem);
        }

        @Override
        public void setPreviousTrackItem(final SDIPlayableItem _TrackItem) {
            synchronized (getLock()) {
                if (JSAObjectUtil.equals(_TrackItem, mPreviousTrackItem)) {
                    return;
                }

                mPreviousTrackItem = _TrackItem;
            }
            dispatchEvent(PREVIOUS_TRACK_ITEM, _TrackItem);
        }

        @Override
        public void setNextTrackItem(final SDIPlayableItem _TrackItem) {
            synchronized (getLock()) {
                if (JSAObjectUtil.equals(_TrackItem, mNextTrackItem)) {
                    return;
                }

                mNextTrackItem = _TrackItem;
            }
            dispatchEvent(NEXT_TRACK_ITEM, _TrackItem);
        }

        @Override
        public void setCurrentPlayQueueCount(final int _QueueCount) {
            synchronized (getLock()) {
                // The boxed Integer comparison has the same effect as comparing the ints directly.
                if (JSAObjectUtil.equals(Integer.valueOf(_QueueCount), Integer.valueOf(mCurrentPlayQueueCount))) {
                    return;
                }

                mCurrentPlayQueueCount = _QueueCount;
            }
            dispatchEvent(CURRENT_PLAY_QUEUE_COUNT, _QueueCount);
        }

        @Override
        public void setCurrentPlayPosition(final int _Position) {
            synchronized (getLock()) {
                if (JSAObjectUtil.equals(Integer.valueOf(_Position), Integer.valueOf(mCurrentTrackPosition))) {
                    return;
                }

                mCurrentTrackPosition = _Position;
            }
            // The position event goes first, then the percentage recomputed from the new position
            // and the current duration.
            dispatchEvent(CURRENT_TRACK_POSITION, _Position);
            dispatchEvent(CURRENT_TRACK_PERCENT, getCurrentTrackPercentage());
        }

        @Override
        public void setCurrentTrackBufferPercent(final int _Percent) {
            synchronized (getLock()) {
                if (_Percent == mCurrentTrackBufferPercent) {
                    return;
                }
                mCurrentTrackBufferPercent = _Percent;
            }
            dispatchEvent(CURRENT_TRACK_BUFFER_PERCENT, _Percent);
        }

        @Override
        public void setCurrentTrackDuration(final int _Duration) {
            synchronized (getLock()) {
                if (JSAObjectUtil.equals(Integer.valueOf(_Duration), Integer.valueOf(mCurrentTrackDuration))) {
                    return;
                }

                mCurrentTrackDuration = _Duration;
            }

            dispatchEvent(CURRENT_TRACK_DURATION, _Duration);
            // The percentage is recomputed here too, because it depends on duration as well as
            // position.
            dispatchEvent(CURRENT_TRACK_PERCENT, getCurrentTrackPercentage());
        }

        @Override
        public void setCurrentPlayQueue(final List<SDIPlayableItem> _PlayQueue) {
            // Stores the caller's list reference with no lock and no equality check, so each call
            // dispatches, even with the same list.
            mCurrentPlayQueue = _PlayQueue;

            dispatchEvent(CURRENT_PLAY_QUEUE, _PlayQueue);
        }

        @Override
        public void notifyCurrentPlayQueueChange() {

            // Re-sends the current list so listeners refresh after the queue's contents changed in
            // place without being replaced.
            dispatchEvent(CURRENT_PLAY_QUEUE, mCurrentPlayQueue);
        }

        @Override
        public void setCurrentPlayQueuePosition(final int _Position) {
            synchronized (getLock()) {
                if (_Position == mCurrentPlayQueuePosition) {
                    return;
                }

                mCurrentPlayQueuePosition = _Position;
            }

            dispatchEvent(CURRENT_PLAY_QUEUE_POSITION, _Position);
        }

        @Override
        public void setCurrentPlayQueueShopRelease(final SDIPurchasableRelease _ShopRelease) {
            synchronized (getLock()) {
                if (JSAObjectUtil.equals(mCurrentPlayQueueShopRelease, _ShopRelease)) {
                    return;
                }

                // Only stores the release; no event is dispatched, so the new value is seen only
                // through getCurrentPlayQueueShopRelease.
                mCurrentPlayQueueShopRelease = _ShopRelease;
            }
        }

        @Override
        public void setPlayerSeekSupported(final boolean _IsSupported) {
            synchronized (getLock()) {
                if (_IsSupported == mPlayerSeekSupported) {
                    return;
                }

                mPlayerSeekSupported = _IsSupported;
            }

            dispatchEvent(PLAYER_SEEK_SUPPORTED);
        }
    }
}
