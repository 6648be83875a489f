/*
 * Forwards queue-change notifications to a wrapped listener through an SDMessageHandler, packing
 * each one into a Runnable given to runOrPost.
 */
package uk.co.braratra.playback.callback;

import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDMessageHandlerOnMusicQueueChangeListener implements SDMusicQueueReader.OnMusicQueueChangeListener {
    private final SDMessageHandler mHandler;
    private final SDMusicQueueReader.OnMusicQueueChangeListener mListener;

    public SDMessageHandlerOnMusicQueueChangeListener(final SDMessageHandler mHandler, final SDMusicQueueReader.OnMusicQueueChangeListener listener) {
        // The parameter shares the field's name, so this. is needed to assign the final field
        // rather than the parameter itself.
        this.mHandler = mHandler;
        mListener = listener;
    }

    @Override
    public void onMusicQueueChange() {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mListener.onMusicQueueChange();
            }
        });
    }
}
