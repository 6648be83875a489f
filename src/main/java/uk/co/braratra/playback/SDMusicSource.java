package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

/**
 * A source can be attached to a {@link SDMusicQueue} to provide {@link SDMusicItem}s.
 *
 * A source is dynamic and updates in case a item was removed or added (e.g. if it represents as directory on the file system).
 *
 * The number of items is determined using {@link Snapshot#getLength()} and the items can be retrieved using {@link Snapshot#get(int)} with a 0-based index argument.
 */
public interface SDMusicSource<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

	/**
	 * Current item list of this source, read through getLength and get.
	 */
	Snapshot<Item, Provider> getSnapshot();

	/**
	 * Attaches the source to the music queue calling the given listener whenever an update is available.
	 *
	 * Returns <code>null</code> in case the source or it's queue have been released.
	 *
	 * @return The attachment to the music queue. Can be <code>null</code> in case the queue has already been released.
	 */
	Attachment<Item, Provider> attach(AttachmentCallback callback);

	/**
	 * Completes with a SourceModificationException if release fails; attach returns null
	 * afterwards.
	 */
	SDFuture<Void, SourceModificationException> release();

	/**
	 * Listener attached to a music source which is called whenever modifications had and have been made on the source (e.g. removed or added tracks).
	 */
	interface AttachmentCallback {

		void onUpdateAvailable();

	}

	/**
	 * A simple abstraction which can provide music items asynchronously. The {@link #getLength()} method represents the number of available items.
	 */
	interface Snapshot<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

		/**
		 * Returns the number of items in this source.
		 */
		int getLength();

		/**
		 * Returns the item at this position.
		 * @param position The position of the item to return.
		 */
		Item get(int position);

	}

	/**
	 * Link between a source and one queue; valid until detach is called.
	 */
	interface Attachment<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

		/**
		 * Applies pending changes from the source and returns how old indices map to new ones, for
		 * example existing length 3 with resulting indices {0, 2, 3} when an item is inserted at
		 * position 1.
		 */
		UpdateMap<Item> update();

		/**
		 * Whether this source's items may be reordered by shuffle.
		 */
		boolean isShuffleSupported();

		int getLength();

		Item get(int index);

		/**
		 * Ends the attachment; the callback is no longer needed after this.
		 */
		void detach();

		/**
		 * Hides a music item from the source attachment.
		 *
		 * @param index
		 * @throws ArrayIndexOutOfBoundsException in case the given index is out of bounds of the {@link #getLength()}
		 */
		SDFuture<Void, SourceModificationException> hideMusicItem(int index);

	}

	/**
	 * Represents the state and structure of a {@link SDMusicSource}.
	 */
	interface UpdateMap<Item> {

		/**
		 * Returns the number of tracks in the queue as determined before the source was re-scanned.
		 *
		 * @return Predefined number of tracks in the queue before it was scanned.
		 */
		int getExistingLength();

		/**
		 * Maps every index <b>as it is</b> before the scan led to changes in the queue.
		 * <p/>
		 * The values of the array represent the new indices of the queue.
		 * <p/>
		 * In case the source has been initially scanned the array's indices represent a positive <code>null</code> and the values are set accordingly.
		 *
		 * @return The <code>int</code> array with the index references.
		 */
		int[] getResultingIndices();

	}

	/**
	 * Reported through futures when a source cannot be changed or released.
	 */
	public static class SourceModificationException extends Exception {

        private static final long serialVersionUID = 595396131880335406L;

        public SourceModificationException(Throwable cause) {
			super(cause);
		}

		public SourceModificationException(String message) {
			super(message);
		}

		public SourceModificationException(String message, Throwable cause) {
			super(message, cause);
		}

	}

}
