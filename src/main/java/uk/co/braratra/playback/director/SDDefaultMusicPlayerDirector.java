/*
 * Collects player and queue operations through fluent calls and runs them later as one chained
 * future. Each call wraps its operation in an SDChainedFuture.PendingFuture and hands it to a
 * shared builder, so the operation is reached only when the chain calls that step's execute().
 * Player calls already fail with PlayerModificationException, while queue-remote calls have their
 * exceptions rewrapped by PLAYER_EXCEPTION_MAP so every step shares one exception type.
 */
package uk.co.braratra.playback.director;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlayer;
import uk.co.braratra.playback.SDMusicPlayerDirector;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDChainedFuture;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDMappedFuture;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDDefaultMusicPlayerDirector<
    Source extends SDMusicSource<? extends Item, ? extends Provider>,
    Item extends SDMusicItem<? extends Provider>,
    Provider extends SDMusicItemDataProvider
> implements SDMusicPlayerDirector<Source, Item, Provider> {
    /**
     * Every step calls either this player's own methods (play, pause, seekTo) or its queue remote.
     * Its two trailing type arguments are wildcards because the director never uses them.
     */
    private final SDMusicPlayer<Source, Item, Provider, ?, ?> mPlayer;
    /**
     * Accumulates the steps from every fluent call. Its failure type is fixed to
     * PlayerModificationException, which is why queue steps must map their exceptions before being
     * chained.
     */
    private final SDChainedFuture.Builder<Void, SDMusicPlayerRemote.PlayerModificationException> mBuilder;

    public SDDefaultMusicPlayerDirector(final SDMusicPlayer<Source, Item, Provider, ?, ?> player, final SDMessageHandler handler) {
        mPlayer = player;
        // The builder receives the handler passed in here; the director itself never uses the
        // handler directly.
        mBuilder = new SDChainedFuture.Builder<>(handler);
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> play() {
        // The anonymous step only captures mPlayer; mPlayer.play() is reached when the step's
        // execute() is called, not when this method returns.
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.play();
            }
        });
        // Returning this lets calls be strung together, e.g. director.play().seekTo(0).execute()
        // chains two steps and then runs them.
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> pause() {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.pause();
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> seekTo(final long playbackPositionMs) {
        // playbackPositionMs is captured as final, so the value given at call time is the one sent
        // when the step runs; seekTo(30000) later calls mPlayer.seekTo(30000).
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.seekTo(playbackPositionMs);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> shuffle() {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // The queue remote is looked up inside the step, at run time. mapException turns
                // whatever its shuffle future fails with into a PlayerModificationException so the
                // result fits the builder's type, unlike play and pause, which need no mapping.
                return mPlayer.getQueueRemote().shuffle().mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> removeShuffle() {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.getQueueRemote().removeShuffle().mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> setMusicSource(final Source musicSource) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // musicSource is captured by reference, so the step passes the same object
                // instance, in whatever state it has when the step runs.
                return mPlayer.getQueueRemote().setMusicSource(musicSource).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> addMusicSource(final Source musicSource) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // Overload without an index; the choice of position is left to the queue remote.
                return mPlayer.getQueueRemote().addMusicSource(musicSource).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> addMusicSource(final Source musicSource, final int index) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // The index is captured at call time and forwarded without any check here; range
                // handling belongs to the queue remote.
                return mPlayer.getQueueRemote().addMusicSource(musicSource, index).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> removeMusicSource(final Source musicSource) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.getQueueRemote().removeMusicSource(musicSource).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> clearMusicSources() {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                return mPlayer.getQueueRemote().clearMusicSources().mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> hideMusicItem(final Item musicItem, final int index) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // The item and its index are forwarded together; the director does not check that
                // they refer to the same queue entry.
                return mPlayer.getQueueRemote().hideMusicItem(musicItem, index).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> moveMusicItem(final Item musicItem, final int fromIndex, final int toIndex) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // Both indices are captured as given; moveMusicItem(item, 2, 0) forwards 2 and 0
                // unchanged when the step runs.
                return mPlayer.getQueueRemote().moveMusicItem(musicItem, fromIndex, toIndex).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> setSelectedIndex(final int index) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // The index is forwarded as given and is not recomputed if earlier chained steps,
                // such as adding a source, change the queue before this step runs.
                return mPlayer.getQueueRemote().setSelectedIndex(index).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDMusicPlayerDirector<Source, Item, Provider> offsetSelectedIndex(final int offset, final boolean wrap) {
        mBuilder.chain(new SDChainedFuture.PendingFuture<Void, SDMusicPlayerRemote.PlayerModificationException>() {
            @Override
            public SDFuture<? extends Void, ? extends SDMusicPlayerRemote.PlayerModificationException> execute() {
                // offset and wrap are both forwarded; how an offset past either end is handled is
                // decided by the queue remote.
                return mPlayer.getQueueRemote().offsetSelectedIndex(offset, wrap).mapException(PLAYER_EXCEPTION_MAP);
            }
        });
        return this;
    }

    @Override
    public SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> execute() {
        // Builds a chain from the steps collected so far, starts it and returns the chain's
        // future. mBuilder is final, so later fluent calls still add to this same builder.
        return mBuilder.build().execute();
    }

    /**
     * Stateless, so one static instance serves every director; it wraps any exception by passing
     * it to a new PlayerModificationException.
     */
    private static final SDMappedFuture.ExceptionMap<Void, Exception, SDMusicPlayerRemote.PlayerModificationException> PLAYER_EXCEPTION_MAP = new SDMappedFuture.ExceptionMap<Void, Exception, SDMusicPlayerRemote.PlayerModificationException>() {
        @Override
        public SDMusicPlayerRemote.PlayerModificationException getException(final Exception exception) {
            return new SDMusicPlayerRemote.PlayerModificationException(exception);
        }
    };
}
