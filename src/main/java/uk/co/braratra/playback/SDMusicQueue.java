/*
 * Adds release() to the queue remote. Its nested QueueModificationException is the error type of
 * this release future and of every future SDMusicQueueRemote returns.
 */
package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

public interface SDMusicQueue<
		Source extends SDMusicSource<? extends Item, ? extends Provider>,
		Item extends SDMusicItem<? extends Provider>,
        Provider extends SDMusicItemDataProvider>
        extends SDMusicQueueRemote<Source, Item, Provider> {

	SDFuture<Void, QueueModificationException> release();

	public static class QueueModificationException extends Exception {

        /**
         * Shares its value with PlayerModificationException, but the two are separate classes, so
         * it versions only this class's serialized form.
         */
        private static final long serialVersionUID = -4997938455055685546L;

        public QueueModificationException(String message) {
			super(message);
		}

		public QueueModificationException(String message, Throwable cause) {
			super(message, cause);
		}

		public QueueModificationException(Throwable cause) {
			super(cause);
		}

	}

}
