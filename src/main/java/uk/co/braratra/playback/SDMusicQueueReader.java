package uk.co.braratra.playback;

/**
 * Read-only access to the queue's contents, shuffle state and change notifications.
 */
public interface SDMusicQueueReader<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

	/**
	 * Returns a view of the queue as it stands; later queue changes are reported through
	 * OnMusicQueueChangeListener.
	 */
	Snapshot<Item, Provider> getSnapshot();

	boolean isShuffled();

	boolean isShuffleSupported();

	void addOnChangeListener(OnMusicQueueChangeListener onQueueChangeListener);

	boolean removeOnChangeListener(OnMusicQueueChangeListener onQueueChangeListener);

	/**
	 * Called after any change to the queue; read a new snapshot to see it.
	 */
	interface OnMusicQueueChangeListener {

		void onMusicQueueChange();

	}

	/**
	 * Indices run from 0 to getLength() - 1.
	 */
	interface Snapshot<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

		int getLength();
		/**
		 * Index of the item that is or should be playing.
		 */
		int getSelectedIndex();
		/**
		 * Retrieves a {@link uk.co.braratra.playback.SDMusicItem} from the queue.
		 *
		 * @param index The position in the queue to get the item from
		 */
		Item get(int index);

		/**
		 * Retrieves the current item that is/should be playing in the queue.
		 */
		Item getSelectedItem();

	}

}
