package uk.co.braratra.playback.download;

import java.io.File;
import java.util.List;
import java.util.Set;

import uk.co.braratra.playback.encryption.SDCipherProvider;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * An interface to represent the downloading thread that centrally controls all downloads.
 */
public interface SDDownloader<I extends SDDownloader.Item<S>, S extends SDSizeInputStream> {

    /**
     * In order to download a file, one must provide the following details.
     */
    public static abstract class Item<S extends SDSizeInputStream> {

        /**
         * @return the destination file.
         */
        public abstract File getDestination();

        /**
         * @return the destination cipher provider, if any.
         */
        public abstract SDCipherProvider getDestinationCipherProvider();

        /**
         * @return the source length, in bytes, of the file to download.
         */
        public abstract long getSourceLength();

        /**
         * @return the source input stream.
         */
        public abstract S getSourceInputStream();

        /**
         * @return true if and only if the provided object is an equivalent {@link uk.co.braratra.playback.download.SDDownloader.Item}.
         */
        @Override
        public abstract boolean equals(Object objectToCompare);

        /**
         * @return the hash code for this object.
         */
        @Override
        public abstract int hashCode();

    }

    /**
     * If a class implements both the provider and the listener interface it is likely that this is a dynamically
     * updating queue, used for async downloading of something like a playlist.
     */
    public static interface Provider<I extends Item<S>, S extends SDSizeInputStream> extends Listener<I, S> {

        /**
         * @return the next set of items to be downloaded.  An empty list if nothing is to be downloaded.
         */
        public List<? extends I> getDownloadableItems(int count);

    }

    /**
     * A listener for all of the events that occur in a downloader.
     */
    public static interface Listener<I extends Item<S>, S extends SDSizeInputStream> {

        /**
         * Called when an item begins downloading.
         */
        public void onDownloadStarted(ProgressItem<? extends I, ? extends S> progressItem);

        /**
         * Called as items are being downloaded.
         */
        public void onDownloadProgress(ProgressItem<? extends I, ? extends S> progressItem);

        /**
         * Called when an item finishes downloading or it's downloading is cancelled, or there is an error.
         *
         * @param progressItem the progress item.
         * @param complete     true if and only if the download is complete, false if it was
         *                     cancelled or there was an error.
         * @param exception    if there is an error, the exception that occurred.  NULL if no error occurred.
         */
        public void onDownloadStopped(ProgressItem<? extends I, ? extends S> progressItem, boolean complete, Exception exception);

    }

    /**
     * An interface to represent a download and its progress.
     */
    public static interface ProgressItem<I extends Item<S>, S extends SDSizeInputStream> {

        /**
         * @return the {@link uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream} that is written to disk
         */
        public S getInputStream();

        /**
         * @return the {@link uk.co.braratra.playback.download.SDDownloader.Item}.
         */
        public I getItem();

        /**
         * @return the progress in bytes for this item.
         */
        public long getProgress();

        /**
         * @return the total length in bytes that this item needs to download.
         */
        public long getLength();

    }

    /**
     * @return the currently downloading files.
     */
    public Set<? extends ProgressItem<I, S>> getDownloadingItems();

    /**
     * Sets the maximum concurrent download count.  A value of 0 means no downloads will start.
     */
    public void setMaxConcurrentDownloadCount(int maxConcurrentDownloadCount);

    /**
     * Gets the maximum concurrent download count.
     */
    public int getMaxConcurrentDownloadCount();

    /**
     * Adds a {@link uk.co.braratra.playback.download.SDDownloader.Listener} to be notified of changes.
     */
    public void addListener(Listener<? super I, ? super S> listener);

    /**
     * Removes a {@link uk.co.braratra.playback.download.SDDownloader.Listener}.
     */
    public void removeListener(Listener<? super I, ? super S> listener);

    /**
     * This causes the downloader to begin downloading.
     *
     * @return true if and only if the downloader has started.
     */
    public boolean wake();

    /**
     * This causes the downloader to pause downloading.
     *
     * @return true if and only if the downloader has paused.
     */
    public boolean sleep();

    /**
     * Terminates all threads forever.
     */
    public void terminate();

}
