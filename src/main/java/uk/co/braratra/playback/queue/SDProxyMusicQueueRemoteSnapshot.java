/*
 * Presents a remote queue snapshot whose type arguments are subtypes of Source, Item and Provider
 * as a snapshot of exactly those types, forwarding every read to it.
 */
package uk.co.braratra.playback.queue;

import java.util.List;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;

public class SDProxyMusicQueueRemoteSnapshot<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements SDMusicQueueRemote.Snapshot<Source, Item, Provider> {

    /**
     * The wildcard bounds are what let a snapshot of narrower types be wrapped; reads out of it
     * still fit the declared Source and Item types.
     */
    private final SDMusicQueueRemote.Snapshot<? extends Source, ? extends Item, ? extends Provider> mSnapshot;

    public SDProxyMusicQueueRemoteSnapshot(SDMusicQueueRemote.Snapshot<? extends Source, ? extends Item, ? extends Provider> snapshot) {
        mSnapshot = snapshot;
    }

    @Override
    public List<? extends Source> getMusicSources() {
        return mSnapshot.getMusicSources();
    }

    @Override
    public int getLength() {
        return mSnapshot.getLength();
    }

    @Override
    public Item get(int index) {
        // Returns the wrapped snapshot's item unchanged; index handling is left to it.
        return mSnapshot.get(index);
    }

    @Override
    public int getSelectedIndex() {
        return mSnapshot.getSelectedIndex();
    }

    @Override
    public Item getSelectedItem() {
        return mSnapshot.getSelectedItem();
    }

}
