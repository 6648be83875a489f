/*
 * Adapts a future callback so that its onDone is delivered through an SDMessageHandler. Each
 * completion is wrapped in a Runnable and handed to the handler's runOrPost instead of calling the
 * wrapped callback directly, and the future is passed on unchanged.
 */
package uk.co.braratra.playback.callback;

import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.thread.SDMessageHandler;

public class SDMessageHandlerFutureCallback<R, Except extends Exception> implements SDFuture.Callback<R, Except> {
    private final SDMessageHandler mHandler;
    private final SDFuture.Callback<R, Except> mCallback;

    public SDMessageHandlerFutureCallback(final SDMessageHandler handler, final SDFuture.Callback<R, Except> callback) {
        mHandler = handler;
        mCallback = callback;
    }

    @Override
    public void onDone(final SDFuture<? extends R, ? extends Except> future) {
        mHandler.runOrPost(new Runnable() {
            @Override
            public void run() {
                mCallback.onDone(future);
            }
        });
    }
}
