/*
 * Forwards player, playback-state and queue calls to whichever of several wrapped player remotes
 * is currently selected, so callers can switch between remotes at run time through one object. A
 * switch is requested with selectPlayerRemote, which checks the index on the caller's thread and
 * then does the swap on the selection message handler. The swap updates the selected index and
 * moves the recorded music player, playback and queue listeners from the old remote to the new one
 * under a shared lock. Commands and getters take no lock; each reads the index at call time, so a
 * call made during a switch goes to whichever remote is selected at that moment. The inner queue
 * remote gives callers one queue object whose calls follow the selection.
 */
package uk.co.braratra.playback.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlaybackDriver;
import uk.co.braratra.playback.SDMusicPlayerDirector;
import uk.co.braratra.playback.SDMusicPlayerReader;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicQueue;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDRunnableFuture;
import uk.co.braratra.playback.thread.SDMessageHandler;
import uk.co.braratra.playback.util.SDThreadUtil;

/**
 * Allows multiple music player remotes to be wrapped into one to allow switching between them at
 * run-time.
 */
public class SDSelectMusicPlayerRemote<Remote extends SDMusicPlayerRemote<Source, Item, Provider, Driver, Except>,
                                       Source extends SDMusicSource<? extends Item, ? extends Provider>,
                                       Item extends SDMusicItem<? extends Provider>,
                                       Provider extends SDMusicItemDataProvider,
                                       Driver extends SDMusicPlaybackDriver<? super Item, ? super Provider, ? super Except>,
                                       Except extends Exception>
                                    implements SDMusicPlayerRemote<Source, Item, Provider, Driver, Except> {

    /**
     * Copied from the constructor argument, so later changes to the caller's list do not reach
     * this object; the constructor also ensures it is never empty.
     */
    private final List<Remote> mPlayerRemotes;
    /**
     * Handler on which every selection switch is run, via the executor built in
     * selectPlayerRemote.
     */
    private final SDMessageHandler mSelectionThread;
    /**
     * One instance is handed out by both getQueueRemote and getQueueReader, so holders of it keep
     * working after a switch.
     */
    private final InnerQueueRemote mInnerQueueRemote = new InnerQueueRemote();
    /**
     * These three sets record every listener added through this object so a switch can move each
     * one to the newly selected remote; they are read and written only while holding mLock.
     */
    private final Set<SDMusicPlayerReader.MusicPlayerListener> mMusicPlayerListeners = new HashSet<>();
    private final Set<SDMusicPlayerReader.PlaybackListener<? super Provider>> mPlaybackListeners = new HashSet<>();
    private final Set<SDMusicQueueReader.OnMusicQueueChangeListener> mOnMusicQueueChangeListeners = new HashSet<>();

    /**
     * Index into mPlayerRemotes that every forwarded call reads; the value given to the
     * constructor must lie in 0..size-1 because it is stored without a range check.
     */
    private int mSelectedIndex;
    /**
     * Guards the listener sets so that recording a listener and registering it on the selected
     * remote happen together, with no switch in between.
     */
    private final Object mLock = new Object();

    /**
     * @param playerRemotes   An immutable list of music player remotes.
     * @param selectionThread A thread that is used to enact switching between players.
     */
    public SDSelectMusicPlayerRemote(List<? extends Remote> playerRemotes, SDMessageHandler selectionThread, int default_) {
        // Rejecting an empty list guarantees that index 0 exists, which the two-argument
        // constructor relies on.
        if (playerRemotes.size() == 0) {
            throw new IllegalArgumentException("at least one player remote must be provided");
        }
        mPlayerRemotes = new ArrayList<>(playerRemotes);
        mSelectionThread = selectionThread;
        mSelectedIndex = default_;
    }

    /**
     * Starts with the first remote selected.
     */
    public SDSelectMusicPlayerRemote(List<? extends Remote> playerRemotes, SDMessageHandler selectionThread) {
        this(playerRemotes, selectionThread, 0);
    }

    public SDFuture<Selection<Remote, Source, Item, Provider, Driver, Except>, Exception> selectPlayerRemote(final int index) {
        // Checked on the calling thread, so a bad index, for example 2 with two remotes, throws
        // here at once rather than through the returned future.
        if (index < 0 || index >= mPlayerRemotes.size()) {
            throw new IllegalArgumentException("invalid index: "
                                               + index
                                               + " for length: "
                                               + mPlayerRemotes.size());
        }

        // The switch itself runs on the selection handler; the returned future completes with a
        // Selection naming the old and new remotes.
        return SDThreadUtil.runOnThread(new SDRunnableFuture.Executor<Selection<Remote, Source, Item, Provider, Driver, Except>, Exception>() {
            @Override
            public Selection<Remote, Source, Item, Provider, Driver, Except> execute() throws Exception {
                return selectPlayerRemoteOnSelectionThread(index);
            }
        }, mSelectionThread);
    }

    private Selection<Remote, Source, Item, Provider, Driver, Except> selectPlayerRemoteOnSelectionThread(int index) {
        // Reselecting the current remote moves no listeners and sends no callbacks, and the
        // Selection reports the same remote as both old and new.
        if (index == mSelectedIndex) {
            return new Selection<>(getSelectedPlayerRemote(), getSelectedPlayerRemote());
        }

        Remote oldPlayerRemote = getSelectedPlayerRemote();
        SDMusicQueueRemote<Source, Item, Provider> oldQueueRemote = getSelectedQueueRemote();
        // Both old remotes must be read before the index changes and both new ones after it,
        // because each getter resolves through mSelectedIndex.
        mSelectedIndex = index;
        Remote newPlayerRemote = getSelectedPlayerRemote();
        SDMusicQueueRemote<Source, Item, Provider> newQueueRemote = getSelectedQueueRemote();

        updatePlayerRemotes(oldPlayerRemote, oldQueueRemote, newPlayerRemote, newQueueRemote);

        return new Selection<>(oldPlayerRemote, newPlayerRemote);
    }

    protected void updatePlayerRemotes(Remote oldPlayerRemote, SDMusicQueueRemote<Source, Item, Provider> oldQueueRemote, Remote newPlayerRemote, SDMusicQueueRemote<Source, Item, Provider> newQueueRemote) {
        // Snapshots filled under the lock and used afterwards to send catch-up callbacks without
        // holding it.
        Set<SDMusicPlayerReader.MusicPlayerListener> musicPlayerListeners;
        Set<SDMusicQueueReader.OnMusicQueueChangeListener> queueChangeListeners;

        // Holding the lock stops a concurrent add or remove from landing on the old remote after
        // its listeners have been moved.
        synchronized (mLock) {
            musicPlayerListeners = new HashSet<>(mMusicPlayerListeners);
            queueChangeListeners = new HashSet<>(mOnMusicQueueChangeListeners);

            for (SDMusicPlayerReader.MusicPlayerListener listener : musicPlayerListeners) {
                oldPlayerRemote.removeMusicPlayerListener(listener);
                newPlayerRemote.addMusicPlayerListener(listener);
            }
            // Playback listeners are moved like the others, but they receive no catch-up callback
            // after the switch.
            for (SDMusicPlayerReader.PlaybackListener<? super Provider> listener : mPlaybackListeners) {
                oldPlayerRemote.removePlaybackListener(listener);
                newPlayerRemote.addPlaybackListener(listener);
            }
            for (SDMusicQueueReader.OnMusicQueueChangeListener listener : mOnMusicQueueChangeListeners) {
                oldQueueRemote.removeOnChangeListener(listener);
                newQueueRemote.addOnChangeListener(listener);
            }
        }

        // Callbacks run after the lock is released, so listener code never runs while add and
        // remove calls on other threads are held up.
        for (SDMusicPlayerReader.MusicPlayerListener listener : musicPlayerListeners) {
            // Each music player listener gets the new remote's current state and volume, because
            // the new remote's own earlier change events happened before the listener was
            // registered on it.
            listener.onStateChange(newPlayerRemote.getState());
            listener.onVolumeChange(newPlayerRemote.getVolume());
        }

        // Queue listeners are only told that the queue changed; they are expected to read the new
        // queue contents themselves.
        for (SDMusicQueueReader.OnMusicQueueChangeListener listener : queueChangeListeners) {
            listener.onMusicQueueChange();
        }
    }

    /**
     * Resolved on every call from the current index with no lock, so two calls in a row can reach
     * different remotes if a switch happens in between.
     */
    protected Remote getSelectedPlayerRemote() {
        return mPlayerRemotes.get(mSelectedIndex);
    }

    protected SDMusicQueueRemote<Source, Item, Provider> getSelectedQueueRemote() {
        return mPlayerRemotes.get(mSelectedIndex).getQueueRemote();
    }

    @Override
    public SDMusicQueueRemote<Source, Item, Provider> getQueueRemote() {
        return mInnerQueueRemote;
    }

    @Override
    public SDMusicQueueReader<Item, Provider> getQueueReader() {
        return mInnerQueueRemote;
    }

    @Override
    public Driver getMusicPlaybackDriver() {
        // The driver of the remote selected at call time; after a switch this returns a different
        // driver.
        return getSelectedPlayerRemote().getMusicPlaybackDriver();
    }


    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> play() {
        return getSelectedPlayerRemote().play();
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> pause() {
        return getSelectedPlayerRemote().pause();
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> seekTo(long milliseconds) {
        return getSelectedPlayerRemote().seekTo(milliseconds);
    }

    @Override
    public int getState() {
        return getSelectedPlayerRemote().getState();
    }

    @Override
    public long getPlaybackPositionMs() {
        return getSelectedPlayerRemote().getPlaybackPositionMs();
    }

    @Override
    public long getPlaybackDurationMs() {
        return getSelectedPlayerRemote().getPlaybackDurationMs();
    }

    @Override
    public int getPlaybackBufferPercent() {
        return getSelectedPlayerRemote().getPlaybackBufferPercent();
    }

    @Override
    public SDMusicPlayerReader.ProviderPlayback<? extends Provider> getProviderPlayback() {
        return getSelectedPlayerRemote().getProviderPlayback();
    }

    @Override
    public float getVolume() {
        return getSelectedPlayerRemote().getVolume();
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> setVolume(float volume) {
        return getSelectedPlayerRemote().setVolume(volume);
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> director() {
        return getSelectedPlayerRemote().director();
    }

    @Override
    public void addMusicPlayerListener(SDMusicPlayerReader.MusicPlayerListener musicPlayerListener) {
        synchronized (mLock) {
            mMusicPlayerListeners.add(musicPlayerListener);
            getSelectedPlayerRemote().addMusicPlayerListener(musicPlayerListener);
        }
    }

    @Override
    public boolean removeMusicPlayerListener(SDMusicPlayerReader.MusicPlayerListener musicPlayerListener) {
        synchronized (mLock) {
            mMusicPlayerListeners.remove(musicPlayerListener);
            return getSelectedPlayerRemote().removeMusicPlayerListener(musicPlayerListener);
        }

    }

    @Override
    public void addPlaybackListener(SDMusicPlayerReader.PlaybackListener<? super Provider> playbackListener) {
        synchronized (mLock) {
            mPlaybackListeners.add(playbackListener);
            getSelectedPlayerRemote().addPlaybackListener(playbackListener);
        }
    }

    @Override
    public boolean removePlaybackListener(SDMusicPlayerReader.PlaybackListener<? super Provider> playbackListener) {
        synchronized (mLock) {
            mPlaybackListeners.remove(playbackListener);
            return getSelectedPlayerRemote().removePlaybackListener(playbackListener);
        }

    }

    /**
     * Immutable result of a switch, produced only inside this class; for a no-op switch both
     * getters return the same remote.
     */
    public static final class Selection<Remote extends SDMusicPlayerRemote<Source, Item, Provider, Driver, Except>,
                                           Source extends SDMusicSource<? extends Item, ? extends Provider>,
                                           Item extends SDMusicItem<? extends Provider>,
                                           Provider extends SDMusicItemDataProvider,
                                           Driver extends SDMusicPlaybackDriver<? super Item, ? super Provider, ? super Except>,
                                           Except extends Exception> {
        private final Remote mOldRemote;
        private final Remote mNewRemote;

        private Selection(Remote oldRemote, Remote newRemote) {
            mOldRemote = oldRemote;
            mNewRemote = newRemote;
        }

        public Remote getOldRemote() {
            return mOldRemote;
        }

        public Remote getNewRemote() {
            return mNewRemote;
        }
    }

    /**
     * Each method resolves the selected remote's queue at call time, so queue commands follow the
     * selection without callers getting a new queue object.
     */
    private final class InnerQueueRemote implements SDMusicQueueRemote<Source, Item, Provider> {

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> shuffle() {
            return getSelectedQueueRemote().shuffle();
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> removeShuffle() {
            return getSelectedQueueRemote().removeShuffle();
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> setMusicSource(Source musicSource) {
            return getSelectedQueueRemote().setMusicSource(musicSource);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource) {
            return getSelectedQueueRemote().addMusicSource(musicSource);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource, int index) {
            return getSelectedQueueRemote().addMusicSource(musicSource, index);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> removeMusicSource(Source musicSource) {
            return getSelectedQueueRemote().removeMusicSource(musicSource);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> clearMusicSources() {
            return getSelectedQueueRemote().clearMusicSources();
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> hideMusicItem(Item component, int hide) {
            return getSelectedQueueRemote().hideMusicItem(component, hide);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> moveMusicItem(Item item, int fromPosition, int toPosition) {
            return getSelectedQueueRemote().moveMusicItem(item, fromPosition, toPosition);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> setSelectedIndex(int index) {
            return getSelectedQueueRemote().setSelectedIndex(index);
        }

        @Override
        public SDFuture<Void, SDMusicQueue.QueueModificationException> offsetSelectedIndex(int offset, boolean wrap) {
            return getSelectedQueueRemote().offsetSelectedIndex(offset, wrap);
        }

        @Override
        public boolean isShuffleSupported() {
            return getSelectedQueueRemote().isShuffleSupported();
        }

        @Override
        public boolean isShuffled() {
            return getSelectedQueueRemote().isShuffled();
        }

        @Override
        public SDMusicQueueRemote.Snapshot<Source, Item, Provider> getSnapshot() {
            return getSelectedQueueRemote().getSnapshot();
        }

        @Override
        public void addOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener onChangeListener) {
            synchronized (mLock) {
                mOnMusicQueueChangeListeners.add(onChangeListener);
                getSelectedQueueRemote().addOnChangeListener(onChangeListener);
            }
        }

        @Override
        public boolean removeOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener onChangeListener) {
            synchronized (mLock) {
                mOnMusicQueueChangeListeners.remove(onChangeListener);
                return getSelectedQueueRemote().removeOnChangeListener(onChangeListener);
            }
        }
    }
}
