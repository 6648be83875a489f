/*
 * Wraps a queue remote so that each queue-editing call is logged when it is made and again when
 * its future finishes, while reads and listener registration pass straight through unlogged. Every
 * editing method follows one pattern: a verbose line naming the call and its arguments, a call on
 * the wrapped remote, a callback attached to the returned future, and the same future handed back.
 * Arguments are final so the callback can repeat them in its completion line. The logger and the
 * remote are both fixed at construction and shared by all the callbacks.
 */
package uk.co.braratra.playback.queue;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueue;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * The type bounds use wildcards, so sources and items may be any subtypes tied to Provider;
 * SDLoggedMusicQueue narrows them to exact types because it also implements SDMusicQueue.
 */
public class SDLoggedMusicQueueRemote<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements SDMusicQueueRemote<Source, Item, Provider> {

    /**
     * Same tag text as SDLoggedMusicQueue uses, so lines from both classes wrapping one queue
     * share a tag.
     */
    private static final String TAG = "SDLoggedMusicQueue";

    private final SDLogger mLogger;
    /**
     * Private, so subclasses that need the wrapped object keep their own reference to it.
     */
    private final SDMusicQueueRemote<Source, Item, Provider> mRemote;

    public interface Dependencies {

        SDLogger getLogger();

    }

    /**
     * getLogger is read once here; later changes to what Dependencies returns do not reach this
     * instance.
     */
    public SDLoggedMusicQueueRemote(Dependencies dependencies, SDMusicQueueRemote<Source, Item, Provider> remote) {
        mLogger = dependencies.getLogger();
        mRemote = remote;

    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> shuffle() {
        // Logged before delegating, so a start line appears even if the wrapped call throws; in
        // that case the exception propagates and no completion line is written.
        mLogger.v(TAG, "shuffle");

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.shuffle();
        // Attached to the same future that is returned, so logging is a side effect and does not
        // change the result the caller sees.
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                // Cancellation is tested before success, so a cancelled future is never reported
                // as complete or as an error; anything neither cancelled nor successful is treated
                // as a failure and logged at error level with its exception.
                if (future.isCancelled()) {
                    mLogger.v(TAG, "shuffle cancelled");

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "shuffle complete");

                } else {
                    mLogger.e(TAG, "error executing shuffle", future.getException());

                }
            }
        });

        // The wrapped future itself is returned rather than a new one, so anything the caller does
        // with it acts on the wrapped remote's operation.
        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> removeShuffle() {
        // Same log-then-delegate pattern as shuffle, with its own message text so the two can be
        // told apart in the log.
        mLogger.v(TAG, "remove shuffle");

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.removeShuffle();
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "remove shuffle cancelled");

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "remove shuffle complete");

                } else {
                    mLogger.e(TAG, "error executing remove shuffle", future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> setMusicSource(final Source musicSource) {
        mLogger.v(TAG, "set music source: " + musicSource);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.setMusicSource(musicSource);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "set music source cancelled: " + musicSource);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "set music source complete: " + musicSource);

                } else {
                    mLogger.e(TAG, "error executing set music source: " + musicSource, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(final Source musicSource) {
        mLogger.v(TAG, "add music source: " + musicSource);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.addMusicSource(musicSource);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "add music source cancelled: " + musicSource);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "add music source complete: " + musicSource);

                } else {
                    mLogger.e(TAG, "error executing add music source: " + musicSource, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(final Source musicSource, final int index) {
        // This overload adds the index to every message so it can be told apart from the
        // index-free overload above; both forward to the matching overload on the wrapped remote.
        mLogger.v(TAG, "add music source: " + musicSource + " at index: " + index);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.addMusicSource(musicSource, index);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "add music source cancelled: " + musicSource + " index: " + index);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "add music source complete: " + musicSource + " index: " + index);

                } else {
                    mLogger.e(TAG, "error executing add music source: " + musicSource + " index: " + index, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> removeMusicSource(final Source musicSource) {
        // The source appears in each message, so the start and completion lines of one removal can
        // be matched.
        mLogger.v(TAG, "remove music source: " + musicSource);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.removeMusicSource(musicSource);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "remove music source cancelled: " + musicSource);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "remove music source complete: " + musicSource);

                } else {
                    mLogger.e(TAG, "error executing remove music source: " + musicSource, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> clearMusicSources() {
        // clearMusicSources takes no arguments, so its messages carry no detail beyond the
        // operation name.
        mLogger.v(TAG, "clear music sources");

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.clearMusicSources();
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "clear music sources cancelled");

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "clear music sources complete");

                } else {
                    mLogger.e(TAG, "error executing clear music sources", future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> hideMusicItem(final Item musicItem, final int index) {
        // The index appears only in the start line; the completion lines name the item alone, so
        // matching them to a start line relies on the item's text.
        mLogger.v(TAG, "hide music item: " + musicItem + " index: " + index);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.hideMusicItem(musicItem, index);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "hide music item cancelled: " + musicItem);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "hide music item complete: " + musicItem);

                } else {
                    mLogger.e(TAG, "error executing hide music item: " + musicItem, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> moveMusicItem(final Item musicItem, final int fromIndex, final int toIndex) {
        // Both indexes are repeated in every message: a move from 2 to 5 logs from index: 2 to
        // index: 5 at start and from: 2 to: 5 on completion.
        mLogger.v(TAG, "move music item: " + musicItem + " from index: " + fromIndex + " to index: " + toIndex);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.moveMusicItem(musicItem, fromIndex, toIndex);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "move music item cancelled: " + musicItem + " from: " + fromIndex + " to: " + toIndex);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "move music item complete: " + musicItem + " from: " + fromIndex + " to: " + toIndex);

                } else {
                    mLogger.e(TAG, "error executing move music item: " + musicItem + " from: " + fromIndex + " to: " + toIndex, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> setSelectedIndex(final int index) {
        // The index is logged and forwarded as given, with no range check here, so a negative or
        // out-of-range value reaches the wrapped remote unchanged.
        mLogger.v(TAG, "set selected index: " + index);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.setSelectedIndex(index);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "set selected index cancelled: " + index);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "set selected index complete: " + index);

                } else {
                    mLogger.e(TAG, "error executing set selected index: " + index, future.getException());

                }
            }
        });

        return future;
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> offsetSelectedIndex(final int offset, final boolean loop) {
        // Only the offset is written into the messages; the loop flag is forwarded to the wrapped
        // remote but not logged, so an offset of -1 with and without looping produces identical
        // lines.
        mLogger.v(TAG, "offset selected index: " + offset);

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mRemote.offsetSelectedIndex(offset, loop);
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "offset selected index cancelled: " + offset);

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "offset selected index complete: " + offset);

                } else {
                    mLogger.e(TAG, "error executing offset selected index: " + offset, future.getException());

                }
            }
        });

        return future;
    }

    /**
     * The query and listener methods below are not logged; they return whatever the wrapped remote
     * returns.
     */
    @Override
    public boolean isShuffleSupported() {
        return mRemote.isShuffleSupported();
    }

    @Override
    public boolean isShuffled() {
        return mRemote.isShuffled();
    }

    @Override
    public SDMusicQueueRemote.Snapshot<Source, Item, Provider> getSnapshot() {
        // The wrapped remote's snapshot is returned directly, not wrapped.
        return mRemote.getSnapshot();
    }

    @Override
    public void addOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener listener) {
        // Listeners are registered on the wrapped remote, so change events come from it, and
        // removeOnChangeListener returns the wrapped remote's answer.
        mRemote.addOnChangeListener(listener);
    }

    @Override
    public boolean removeOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener listener) {
        return mRemote.removeOnChangeListener(listener);
    }

}
