package uk.co.braratra.playback;

import java.util.List;

import uk.co.braratra.playback.future.SDFuture;

/**
 * Queue operations are asynchronous; each returns a future completing or failing with a
 * QueueModificationException.
 */
public interface SDMusicQueueRemote<Source extends SDMusicSource<? extends Item, ? extends Provider>,
        Item extends SDMusicItem<? extends Provider>,
        Provider extends SDMusicItemDataProvider>
        extends SDMusicQueueReader<Item, Provider> {

	/**
	 * Resets the current queue and replaces it with the given music source.
	 *
	 * @param musicSource The source to use for the replacement.
	 * @return A future notifying when the queue has completed replacing the music source.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> setMusicSource(Source musicSource);

	/**
	 * A snapshot of the queue, including the music sources that are currently used in this queue.
	 */
	Snapshot<Source, Item, Provider> getSnapshot();

	/**
	 * Adds a music source to the current queue.
	 *
	 * @param musicSource The source that should be added to the queue.
	 * @param toIndex The position in the queue to add the source to
	 * @return A future notifying when the queue has completed adding music items to the queue.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource, int toIndex);

	/**
	 * Adds a music source to the end of the current music queue.
	 *
	 * @param musicSource The source that should be added to the queue.
	 * @return A future notifying when the queue has completed adding music items to the queue.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> addMusicSource(Source musicSource);

	/**
	 * Removes the music source from the queue.
	 *
	 * @param musicSource The source that should be removed from the queue.
	 * @return A future notifying when the queue has completed removing music items from the queue.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> removeMusicSource(Source musicSource);

	/**
	 * Clears all music items from the queue.
	 *
	 * @return A future notifying when the queue has completed clearing up the queue.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> clearMusicSources();

	/**
	 * Shuffles the current queue.
	 * @return A future notifying when the queue has completely shuffled.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> shuffle();

	/**
	 * Undoes shuffle; the future completes once the queue order has been restored.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> removeShuffle();

	/**
	 * Shortcut to hide a single track from the queue.
	 * @param musicItem
	 * @param index
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> hideMusicItem(Item musicItem, int index);
	/**
	 * Moves the item from fromIndex to toIndex; the item is passed along with its index, as in
	 * hideMusicItem.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> moveMusicItem(Item musicItem, int fromIndex, int toIndex);

	/**
	 * Increments or decrements the current position/index of the queue.
	 *
	 * Examples:<br>
	 * - Incrementing a position which is at <code>selectedIndex = 1</code> with wrap disabled and a length of <code>5</code>
	 *   will result in a new index of <code>2</code>.<br>
	 * - Incrementing a position which is at <code>selectedIndex = 4</code> with wrap disabled and a length of <code>5</code>
	 *   will result in an {@link ArrayIndexOutOfBoundsException}.<br>
	 * - Incrementing a position which is at <code>selectedIndex = 4</code> with wrap enabled and a length of <code>5</code>
	 *   will result in a new index of <code>0</code>.
	 *
	 * @param offset A positive value to increment the index (can flip over) <br>or<br>
	 * a negative value to revert to a previous index
	 * @param wrap If <code>true</code> when incrementing, the index will flip over to it's original index. If <code>false</code>
	 *             a {@link ArrayIndexOutOfBoundsException} will be thrown.
	 * @return A future notifying when the queue pointer has been updated.
	 *
	 * @throws ArrayIndexOutOfBoundsException if <code>wrap</code> is disabled and the next or previous index is out of bounds.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> offsetSelectedIndex(int offset, boolean wrap);

	/**
	 * Sets the queue pointer to a new index without flipping over.
	 *
	 * @param newSelectedIndex The new index
	 * @return A future notifying when the queue pointer has been updated.
	 */
	SDFuture<Void, SDMusicQueue.QueueModificationException> setSelectedIndex(int newSelectedIndex);

	/**
	 * Extends the reader snapshot with the list of sources that supplied its items.
	 */
	interface Snapshot<Source extends SDMusicSource<? extends Item,? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider>
		extends SDMusicQueueReader.Snapshot<Item, Provider> {

		/**
		 * Sources in the order they were attached to the queue.
		 */
		List<? extends Source> getMusicSources();

	}

}
