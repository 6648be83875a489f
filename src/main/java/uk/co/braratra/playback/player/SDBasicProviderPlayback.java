/*
 * Holds a fixed snapshot of one provider's playback: the component playing it, the provider, and
 * its position, duration and buffer percentage, all reported through the ProviderPlayback getters.
 * Identity rests only on the component id and the provider, so snapshots of the same pair taken at
 * different positions count as equal.
 */
package uk.co.braratra.playback.player;

import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlayerReader;

public class SDBasicProviderPlayback<Provider extends SDMusicItemDataProvider>
        implements SDMusicPlayerReader.ProviderPlayback<Provider> {

    private final Object mPlaybackComponentId;
    private final Provider mProvider;
    private final long mPlaybackPositionMs, mPlaybackDurationMs;
    private final int mPlaybackBufferPercent;

    /**
     * Reads the three values from the State once. Because the fields are final copies of
     * primitives, later changes in that State don't show up in this object.
     */
    public SDBasicProviderPlayback(Object playbackComponentId, Provider provider,
            State playbackState) {
        this(playbackComponentId,
                provider,
                playbackState.getPlaybackPositionMs(),
                playbackState.getPlaybackDurationMs(),
                    playbackState.getPlaybackBufferPercent());
    }

    public SDBasicProviderPlayback(Object playbackComponentId, Provider provider,
                                   long playbackPositionMs, long playbackDurationMs,
                                   int playbackBufferPercent) {
        mPlaybackComponentId = playbackComponentId;
        mProvider = provider;
        mPlaybackPositionMs = playbackPositionMs;
        mPlaybackDurationMs = playbackDurationMs;
        mPlaybackBufferPercent = playbackBufferPercent;
    }

    @Override
    public Provider getProvider() {
        return mProvider;
    }

    @Override
    public long getPlaybackPositionMs() {
        return mPlaybackPositionMs;
    }

    @Override
    public long getPlaybackDurationMs() {
        return mPlaybackDurationMs;
    }

    @Override
    public int getPlaybackBufferPercent() {
        return mPlaybackBufferPercent;
    }

    /**
     * Compares only the component id and the provider and ignores position, duration and buffer,
     * so a snapshot at 10000 ms equals one at 20000 ms for the same pair. The compared object
     * needs a non-null component id. Any subclass instance passes the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SDBasicProviderPlayback)) return false;
        SDBasicProviderPlayback providerPlayback = (SDBasicProviderPlayback)o;
        return providerPlayback.mPlaybackComponentId.equals(mPlaybackComponentId)
                && providerPlayback.mProvider.equals(mProvider);
    }

    /**
     * Sums the same two hashes that equals compares, so equal objects hash alike. Both fields must
     * be non-null here.
     */
    @Override
    public int hashCode() {
        return mPlaybackComponentId.hashCode() + mProvider.hashCode();
    }

    @Override
    public String toString() {
        return "SDBasicProviderPlayback [" + mPlaybackComponentId + ", " + mProvider + "]";
    }

    // Playback State

    public interface State {

        long getPlaybackPositionMs();

        long getPlaybackDurationMs();

        int getPlaybackBufferPercent();

    }

}
