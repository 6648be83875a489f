/*
 * Wraps another music player so that each command changing playback (play, pause, seek, release
 * and volume) is logged when issued and again when its future finishes. Reads and listener calls
 * pass straight through. The constructor also wraps the inner player's queue remote in a logged
 * queue remote, and that one wrapper answers both getQueueRemote and getQueueReader. Every command
 * returns the inner player's own future after attaching a logging callback, so callers see the
 * same outcome and can add their own callbacks.
 */
package uk.co.braratra.playback.player;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlaybackDriver;
import uk.co.braratra.playback.SDMusicPlayer;
import uk.co.braratra.playback.SDMusicPlayerDirector;
import uk.co.braratra.playback.SDMusicPlayerReader;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.queue.SDLoggedMusicQueueRemote;

public class SDLoggedMusicPlayer<
        Source extends SDMusicSource<? extends Item, ? extends Provider>,
        Item extends SDMusicItem<? extends Provider>,
        Provider extends SDMusicItemDataProvider,
        Driver extends SDMusicPlaybackDriver<? super Item, ? super Provider, ? super Except>,
        Except extends Exception>
        implements SDMusicPlayer<Source, Item, Provider, Driver, Except> {

    /**
     * Tag passed as the first argument to every log call from this class.
     */
    private static final String TAG = "SDLoggedMusicPlayer";

    private final SDLogger mLogger;
    /**
     * The inner player receives every call; this class keeps no playback state of its own.
     */
    private final SDMusicPlayer<Source, Item, Provider, Driver, Except> mPlayer;
    /**
     * Built once in the constructor from the inner player's queue remote.
     */
    private final SDMusicQueueRemote<Source, Item, Provider> mRemote;

    public interface Dependencies {
        SDLogger getLogger();
    }

    public SDLoggedMusicPlayer(final SDMusicPlayer<Source, Item, Provider, Driver, Except> player,
                               final Dependencies dependencies) {
        mLogger = dependencies.getLogger();
        mPlayer = player;
        // The queue wrapper gets its own Dependencies, whose getLogger asks the outer dependencies
        // on each call instead of returning the mLogger captured above. Whatever that getter
        // returns at call time is the logger used.
        mRemote =
                new SDLoggedMusicQueueRemote<Source, Item, Provider>(
                        new SDLoggedMusicQueueRemote.Dependencies() {
                            @Override
                            public SDLogger getLogger() {
                                return dependencies.getLogger();
                            }
                        },
                        player.getQueueRemote());
    }

    /**
     * Listeners are registered on the inner player, so their notifications come from it directly
     * and are not logged here.
     */
    @Override
    public void addPlaybackListener(SDMusicPlayerReader.PlaybackListener<? super Provider> listener) {
        mPlayer.addPlaybackListener(listener);
    }

    @Override
    public boolean removePlaybackListener(SDMusicPlayerReader.PlaybackListener<? super Provider> listener) {
        return mPlayer.removePlaybackListener(listener);
    }

    @Override
    public SDMusicQueueRemote<Source, Item, Provider> getQueueRemote() {
        return mRemote;
    }

    @Override
    public Driver getMusicPlaybackDriver() {
        return mPlayer.getMusicPlaybackDriver();
    }

    /**
     * Logs "play" before delegating, then attaches a callback that logs the outcome. Cancellation
     * is checked first, then success; any other outcome is logged at error level with the future's
     * exception. The same pattern repeats in pause, seekTo, release and setVolume.
     */
    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> play() {
        mLogger.v(TAG, "play");
        SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> future = mPlayer.play();
        future.onDone(new SDFuture.Callback<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
                if(future.isCancelled()) {
                    mLogger.v(TAG, "play cancelled");
                } else if(future.isSuccess()) {
                    mLogger.v(TAG, "play complete");
                } else {
                    mLogger.e(TAG, "error executing play", future.getException());
                }
            }
        });
        // Returns the inner future unchanged; the logging callback is just one more callback on
        // it.
        return future;
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> pause() {
        mLogger.v(TAG, "pause");
        SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> future = mPlayer.pause();
        future.onDone(new SDFuture.Callback<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
                if(future.isCancelled()) {
                    mLogger.v(TAG, "pause cancelled");
                } else if(future.isSuccess()) {
                    mLogger.v(TAG, "pause complete");
                } else {
                    mLogger.e(TAG, "error executing pause", future.getException());
                }
            }
        });
        return future;
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> seekTo(long millis) {
        // The message leaves out the target position; only setVolume includes its argument.
        mLogger.v(TAG, "seek to");
        SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> future = mPlayer.seekTo(millis);
        future.onDone(new SDFuture.Callback<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
                if(future.isCancelled()) {
                    mLogger.v(TAG, "seek cancelled");
                } else if(future.isSuccess()) {
                    mLogger.v(TAG, "seek complete");
                } else {
                    mLogger.e(TAG, "error executing seek", future.getException());
                }
            }
        });
        return future;
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> release() {
        mLogger.v(TAG, "release");
        SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> future = mPlayer.release();
        future.onDone(new SDFuture.Callback<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
                if(future.isCancelled()) {
                    mLogger.v(TAG, "release cancelled");
                } else if(future.isSuccess()) {
                    mLogger.v(TAG, "release complete");
                } else {
                    mLogger.e(TAG, "error executing release", future.getException());
                }
            }
        });
        return future;
    }

    /**
     * Reads pass through unlogged; only setVolume records a message.
     */
    @Override
    public float getVolume() {
        return mPlayer.getVolume();
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> setVolume(float volume) {
        // The volume is concatenated into the message, so setVolume(0.5f) logs "set volume: 0.5".
        mLogger.v(TAG, "set volume: " + volume);
        SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> future = mPlayer.setVolume(volume);
        future.onDone(new SDFuture.Callback<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
                if(future.isCancelled()) {
                    mLogger.v(TAG, "set volume cancelled");
                } else if(future.isSuccess()) {
                    mLogger.v(TAG, "set volume complete");
                } else {
                    mLogger.e(TAG, "error executing set volume", future.getException());
                }
            }
        });
        return future;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> director() {
        // Only the request is logged. The returned director is the inner player's and is not
        // wrapped here, so calls made on it are not logged by this class.
        mLogger.v(TAG, "director requested");
        return mPlayer.director();
    }

    @Override
    public SDMusicQueueReader<Item, Provider> getQueueReader() {
        // Same object as getQueueRemote, typed as the reader interface.
        return mRemote;
    }

    /**
     * State and progress getters read the inner player directly and log nothing.
     */
    @Override
    public int getState() {
        return mPlayer.getState();
    }

    @Override
    public long getPlaybackPositionMs() {
        return mPlayer.getPlaybackPositionMs();
    }

    @Override
    public long getPlaybackDurationMs() {
        return mPlayer.getPlaybackDurationMs();
    }

    @Override
    public int getPlaybackBufferPercent() {
        return mPlayer.getPlaybackBufferPercent();
    }

    @Override
    public SDMusicPlayerReader.ProviderPlayback<? extends Provider> getProviderPlayback() {
        // Returns the inner player's playback snapshot as it is.
        return mPlayer.getProviderPlayback();
    }

    @Override
    public void addMusicPlayerListener(SDMusicPlayerReader.MusicPlayerListener listener) {
        mPlayer.addMusicPlayerListener(listener);
    }

    @Override
    public boolean removeMusicPlayerListener(SDMusicPlayerReader.MusicPlayerListener listener) {
        return mPlayer.removeMusicPlayerListener(listener);
    }
}
