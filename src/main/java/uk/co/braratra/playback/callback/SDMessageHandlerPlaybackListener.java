/*
 * Wraps a playback listener so that each of its four notifications (state change, error, seek and
 * terminate) is packed into a Runnable and passed to an SDMessageHandler's runOrPost instead of
 * being delivered directly. Every argument, including the provider playback and exception objects,
 * is captured by the Runnable and forwarded unchanged. The wrapped listener therefore receives
 * exactly what the caller supplied, in the form the caller supplied it.
 */
package uk.co.braratra.playback.callback;

import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlayerReader;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDMessageHandlerPlaybackListener<Provider extends SDMusicItemDataProvider> implements SDMusicPlayerReader.PlaybackListener<Provider> {
    private final SDMessageHandler mHandler;
    private final SDMusicPlayerReader.PlaybackListener<Provider> mListener;

    public SDMessageHandlerPlaybackListener(final SDMessageHandler handler, final SDMusicPlayerReader.PlaybackListener<Provider> listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void onStateChange(final SDMusicPlayerReader.ProviderPlayback<? extends Provider> providerPlayback, final int state) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mListener.onStateChange(providerPlayback, state);
            }
        });
    }

    @Override
    public void onError(final SDMusicPlayerReader.ProviderPlayback<? extends Provider> providerPlayback, final Exception exception) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                // The exception is neither logged nor rethrown here; it is only passed on to the
                // wrapped listener.
                mListener.onError(providerPlayback, exception);
            }
        });
    }

    @Override
    public void onSeek(
        final SDMusicPlayerReader.ProviderPlayback<? extends Provider> providerPlayback,
        final long fromPlaybackPositionMs,
        final long toPlaybackPositionMs
    ) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                // Both positions are captured together, so a seek from 1000 to 5000 ms reaches the
                // listener as that same pair.
                mListener.onSeek(providerPlayback, fromPlaybackPositionMs, toPlaybackPositionMs);
            }
        });
    }

    @Override
    public void onTerminate(final SDMusicPlayerReader.ProviderPlayback<? extends Provider> providerPlayback) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mListener.onTerminate(providerPlayback);
            }
        });
    }
}
