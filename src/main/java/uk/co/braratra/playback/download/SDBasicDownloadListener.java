package uk.co.braratra.playback.download;

import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * An empty {@link uk.co.braratra.playback.download.SDDownloader.Listener} so you don't need to receive all of the callbacks.
 */
public class SDBasicDownloadListener<I extends SDDownloader.Item<S>, S extends SDSizeInputStream> implements SDDownloader.Listener<I, S> {

    /**
     * Each callback ignores its arguments, so a subclass overrides only the events it needs and
     * inherits a no-op for the others.
     */
    @Override
    public void onDownloadStarted(SDDownloader.ProgressItem<? extends I, ? extends S> progressItem) {
        // do nothing
    }

    @Override
    public void onDownloadProgress(SDDownloader.ProgressItem<? extends I, ? extends S> progressItem) {
        // do nothing
    }

    @Override
    public void onDownloadStopped(SDDownloader.ProgressItem<? extends I, ? extends S> progressItem, boolean complete, Exception exception) {
        // do nothing
    }

}
