/*
 * Forwards every call of the queue reader interface to a wrapped reader and adds no behaviour of
 * its own, so subclasses can override only what they need.
 */
package uk.co.braratra.playback.queue;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueueReader;

public class SDProxyMusicQueueReader<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements SDMusicQueueReader<Item, Provider> {

    /**
     * Set once in the constructor; every method reads through it, and nothing here checks it for
     * null.
     */
    private final SDMusicQueueReader<Item, Provider> mReader;

    public SDProxyMusicQueueReader(SDMusicQueueReader<Item, Provider> reader) {
        mReader = reader;
    }

    @Override
    public boolean isShuffleSupported() {
        return mReader.isShuffleSupported();
    }

    @Override
    public boolean isShuffled() {
        return mReader.isShuffled();
    }

    @Override
    public SDMusicQueueReader.Snapshot<Item, Provider> getSnapshot() {
        return mReader.getSnapshot();
    }

    @Override
    public void addOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener listener) {
        mReader.addOnChangeListener(listener);
    }

    @Override
    public boolean removeOnChangeListener(SDMusicQueueReader.OnMusicQueueChangeListener listener) {
        return mReader.removeOnChangeListener(listener);
    }

}
