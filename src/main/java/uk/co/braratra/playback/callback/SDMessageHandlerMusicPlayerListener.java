/*
 * Wraps a music player listener so that state and volume notifications reach it through an
 * SDMessageHandler's runOrPost rather than by a direct call. Each event becomes one Runnable that
 * forwards the same value to the wrapped listener.
 */
package uk.co.braratra.playback.callback;

import uk.co.braratra.playback.SDMusicPlayerReader;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDMessageHandlerMusicPlayerListener implements SDMusicPlayerReader.MusicPlayerListener {
    private final SDMessageHandler mHandler;
    private final SDMusicPlayerReader.MusicPlayerListener mListener;

    public SDMessageHandlerMusicPlayerListener(final SDMessageHandler handler, final SDMusicPlayerReader.MusicPlayerListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void onStateChange(final int state) {
        // state is final, so the Runnable forwards the value from this call even if it runs after
        // later events have arrived.
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mListener.onStateChange(state);
            }
        });
    }

    @Override
    public void onVolumeChange(final float volume) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mListener.onVolumeChange(volume);
            }
        });
    }
}
