/*
 * Extends the reader proxy with the editing calls of a queue remote, forwarding each one unchanged
 * to the wrapped remote and returning its future as is. The reader calls come from
 * SDProxyMusicQueueReader, which holds the same object under its narrower reader type.
 */
package uk.co.braratra.playback.queue;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueue;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;

public class SDProxyMusicQueueRemote<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> extends SDProxyMusicQueueReader<Item, Provider> implements SDMusicQueueRemote<Source, Item, Provider> {

    /**
     * Kept alongside the superclass's reference because that one is private and typed only as a
     * reader, which cannot reach the editing calls.
     */
    private final SDMusicQueueRemote<Source, Item, Provider> mRemote;

    public SDProxyMusicQueueRemote(SDMusicQueueRemote<Source, Item, Provider> remote) {
        // Passing remote to super lets the inherited shuffle, listener and snapshot queries
        // forward to the same object as the editing calls.
        super(remote);
        mRemote = remote;
    }

    /**
     * No logging, checking or wrapping of the future: callers get exactly what the wrapped remote
     * returns.
     */
    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> shuffle() {
        return mRemote.shuffle();
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> removeShuffle() {
        return mRemote.removeShuffle();
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> setMusicSource(Source musicSource) {
        return mRemote.setMusicSource(musicSource);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource) {
        return mRemote.addMusicSource(musicSource);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource, int index) {
        return mRemote.addMusicSource(musicSource, index);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> removeMusicSource(Source musicSource) {
        return mRemote.removeMusicSource(musicSource);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> clearMusicSources() {
        return mRemote.clearMusicSources();
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> hideMusicItem(Item musicItem, int index) {
        return mRemote.hideMusicItem(musicItem, index);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> moveMusicItem(Item musicItem, int fromIndex, int toIndex) {
        return mRemote.moveMusicItem(musicItem, fromIndex, toIndex);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> setSelectedIndex(int index) {
        return mRemote.setSelectedIndex(index);
    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> offsetSelectedIndex(int offset, boolean loop) {
        return mRemote.offsetSelectedIndex(offset, loop);
    }

    /**
     * Overrides the inherited getSnapshot so callers get the remote's snapshot type, which carries
     * sources, instead of the reader-level snapshot; it reads from mRemote, the same object the
     * superclass holds.
     */
    @Override
    public SDMusicQueueRemote.Snapshot<Source, Item, Provider> getSnapshot() {
        return mRemote.getSnapshot();
    }

}
