package uk.co.braratra.android.library.service.playerservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

/**
 * Shuffled queue. The indices are shuffled instead of the items in the queue
 * so that shuffling can be performed and undone without knowledge of the
 * queue items themselves. Unshuffled indices are always the raw queue positions
 * where as shuffled indices are the positions in the shuffled order.
 *
 */
public class SDIShuffleQueue<T> {

    // CONSTANTS ///////////////////////////////////////////////////////////////////////////////////

    private static final boolean DEBUG = false;

    // MEMBERS /////////////////////////////////////////////////////////////////////////////////////

    /** map of indices (any sequence of all of the items). each item should have a unique index and all indices present */
    private final List<Integer> mShuffleIndices;
    /** index in the indices list representing the current ordinal */
    private int mCurrentShuffleIndex;

    // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new empty shuffle queue.
     */
    public SDIShuffleQueue() {
        // An empty queue always has current index -1. Every method that empties the list restores
        // that value.
        mShuffleIndices = new ArrayList<Integer>();
        mCurrentShuffleIndex = -1;
    }

    // PUBLIC //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set the queued items. Queue is shuffled while leaving
     * {@code preservePosition} at its own position.
     *
     * @param items                 items to queue
     * @param preservePosition      current position
     */
    public void setItems(List<? extends T> items, int preservePosition) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        if (items.size() == 0) {
            clear();
        } else {
            // The preserved position keeps the same raw index at the same shuffled slot, so the
            // shuffled position equals the raw position for the current item.
            List<Integer> shuffledIndices = generateShuffledIndices(items.size(), preservePosition);
            // Generated indices are a permutation by construction, so validation is skipped.
            setShuffledIndicesInternal(shuffledIndices, preservePosition, false);
        }
    }

    /**
     * Set a list of the shuffled indices.
     *
     * @param indices   shuffled indices - must be all indices in between 0 and indices.length
     * @param position  position of current ordinal
     */
    public void setShuffledIndices(List<Integer> indices, int position) {
        if (indices == null) {
            throw new IllegalArgumentException("indices cannot be null");
        }

        if (indices.size() == 0) {
            clear();
        } else {
            setShuffledIndicesInternal(indices, position, true);
        }
    }

    /**
     * Internally set the shuffled indices.
     *
     * @param indices   shuffled indices
     * @param position  position
     * @param validate  true if the indices should be validated
     */
    private void setShuffledIndicesInternal(List<Integer> indices, int position, boolean validate) {
        if (indices == null) {
            throw new IllegalArgumentException("indices cannot be null");
        }

        // This also rejects a position on an empty list, which is why the callers clear first.
        if (position < 0 || position >= indices.size()) {
            throw new IllegalArgumentException("invalid shuffle index: " + position + " for indices: " + indices);
        }

        if (validate) {
            // This rejects lists with duplicates or gaps. For example, [0,2,1] passes, but [0,2,2]
            // and [1,2,3] throw.
            assertValidShuffleIndices(indices);
        }

        mShuffleIndices.clear();
        mShuffleIndices.addAll(indices);
        mCurrentShuffleIndex = position;
    }

    /**
     * Generate a shuffled array of indices.
     *
     * @param length        length
     * @param staticIndex   index to keep at its own position
     * @return shuffled indices
     */
    private static List<Integer> generateShuffledIndices(int length, int staticIndex) {
        if (length == 0) {
            return new ArrayList<Integer>();
        }
        if (staticIndex < 0 || staticIndex >= length) {
            throw new IllegalArgumentException("static index invalid: " + staticIndex + " for length: " + length);
        }

        List<Integer> indices = new ArrayList<Integer>(length);

        // shuffle before index
        List<Integer> beforeIndices = JSAArrayUtil.generate(staticIndex, new JSAArrayUtil.GenerationFunction<Integer>() {
            @Override
            public Integer generate(int i) {
                return i;
            }
        });
        // Items before the static index stay before it; they are only reordered among themselves.
        // For length 5 and staticIndex 2, the result could be [1,0,2,4,3].
        Collections.shuffle(beforeIndices);
        indices.addAll(beforeIndices);

        // add preserved position
        indices.add(staticIndex);

        // shuffle after index
        final int offset = staticIndex + 1;
        List<Integer> afterIndices = JSAArrayUtil.generate(length - staticIndex - 1, new JSAArrayUtil.GenerationFunction<Integer>() {
            @Override
            public Integer generate(int i) {
                return offset + i;
            }
        });
        Collections.shuffle(afterIndices);
        indices.addAll(afterIndices);

        return indices;
    }

    /**
     * Add an item at a raw index. The new shuffled index is placed at the start or end
     * when added there, otherwise randomly before or after the current shuffle index
     * depending on where the item was added relative to the current item.
     *
     * @param rawIndex              raw index of item added to queue
     */
    public void addItemAt(int rawIndex) {
        // rawIndex may equal the size, which means appending at the end.
        if (rawIndex < 0 || rawIndex > mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid index to add item: " + rawIndex + " for indices: " + mShuffleIndices);
        }

        // simple case (queue is empty)
        if (mShuffleIndices.size() == 0) {
            // The size check above forces rawIndex to be 0 here.
            mShuffleIndices.add(0);
            mCurrentShuffleIndex = 0;
            return;
        }

        // more complicated - get current raw index
        int currentRawIndex = mShuffleIndices.get(mCurrentShuffleIndex);

        // update all raw indices after insert position
        for (int i = 0; i < mShuffleIndices.size(); i++) {
            // Shifting first frees rawIndex, so after the insert the list is still a full
            // permutation.
            int rawQueueIndex = mShuffleIndices.get(i);

            // increase all raw indices after new item
            if (rawQueueIndex >= rawIndex) {
                mShuffleIndices.set(i, rawQueueIndex + 1);
            }
        }

        // determine new insert position based on where the item was added relative to current position
        int newShuffleIndex;

        // added to start always appears at start of queue but before current shuffle index
        if (rawIndex == 0) {
            newShuffleIndex = 0;

        // added to end always appears at end of queue
        } else if (rawIndex == mShuffleIndices.size()) {
            // The size is read before the insert, so this appends the new entry last.
            newShuffleIndex = mShuffleIndices.size();

        // added before current item - put item randomly before current item
        } else if (rawIndex <= currentRawIndex) {
            // Given the exclusive upper bounds used on both sides, the range 0 to
            // mCurrentShuffleIndex lets the new item land in any slot up to the current one.
            newShuffleIndex = JSARandomUtil.randomInt(0, mCurrentShuffleIndex + 1);

        // added after current item - put randomly after current item
        } else {
            newShuffleIndex = JSARandomUtil.randomInt(mCurrentShuffleIndex + 1, mShuffleIndices.size() + 1);
        }

        // insert into shuffled position
        mShuffleIndices.add(newShuffleIndex, rawIndex);

        // update current index if item added before current shuffle index
        if (newShuffleIndex <= mCurrentShuffleIndex) {
            // Inserting at or before the current slot pushes the current item one place right, so
            // the index follows it.
            mCurrentShuffleIndex++;
        }
    }

    /**
     * Remove an item at a raw index.
     *
     * @param rawIndex      item to remove
     */
    public void removeItem(int rawIndex) {
        if (rawIndex < 0 || rawIndex >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid index to remove item: " + rawIndex + " for indices: " + mShuffleIndices);
        }

        // simple case (queue will be empty after removal)
        if (mShuffleIndices.size() == 1) {
            // The size check above forces rawIndex to be 0, leaving the queue empty.
            mShuffleIndices.clear();
            mCurrentShuffleIndex = -1;
            return;
        }

        // find which shuffle index the item is and remove it
        int shuffleIndex = findShuffleIndex(rawIndex);
        mShuffleIndices.remove(shuffleIndex);

        // update all indices with raw queue position after removed item (fill the gap)
        for (int i = 0; i < mShuffleIndices.size(); i++) {
            int rawQueueIndex = mShuffleIndices.get(i);

            // decrease all indices after removed item
            if (rawQueueIndex > rawIndex) {
                mShuffleIndices.set(i, rawQueueIndex - 1);
            }
        }

        // update current index if before current shuffle index
        if (shuffleIndex < mCurrentShuffleIndex) {
            mCurrentShuffleIndex--;

        // removed at the index so need to update current index to the next item
        } else if (shuffleIndex == mCurrentShuffleIndex) {
            // Removing the current item makes the next shuffled item current, or the last one if
            // it was at the end.
            mCurrentShuffleIndex = Math.min(mCurrentShuffleIndex, mShuffleIndices.size() - 1);
        }
    }

    /**
     * Move an item from an index to another index.
     *
     * @param fromRawIndex      from index
     * @param toRawIndex        to index
     */
    public void moveItem(int fromRawIndex, int toRawIndex) {

        if (fromRawIndex < 0 || fromRawIndex >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid from index to move: " + fromRawIndex + " for indices: " + mShuffleIndices);
        }
        if (toRawIndex < 0 || toRawIndex >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid to index to move: " + toRawIndex + " for indices: " + mShuffleIndices);
        }
        if (fromRawIndex == toRawIndex) {
            return;
        }

        // cached values
        int small = Math.min(fromRawIndex, toRawIndex);
        int large = Math.max(toRawIndex, fromRawIndex);
        // Moving right shifts the items in between down by one; moving left shifts them up. For a
        // move from 1 to 3, raw 2 and 3 become 1 and 2, and raw 1 becomes 3.
        boolean rightDirection = fromRawIndex < toRawIndex;

        // Only raw values change here. Shuffled slots and mCurrentShuffleIndex stay the same, so
        // the current item keeps playing.
        for (int i = 0; i < mShuffleIndices.size(); i++) {
            int rawQueueIndex = mShuffleIndices.get(i);

            // update indices between from and to
            if (rawQueueIndex >= small && rawQueueIndex <= large) {
                // the from item becomes the to item
                if (rawQueueIndex == fromRawIndex) {
                    mShuffleIndices.set(i, toRawIndex);

                // all others shift based on direction
                } else if (rightDirection) {
                    mShuffleIndices.set(i, rawQueueIndex - 1);
                } else {
                    mShuffleIndices.set(i, rawQueueIndex + 1);
                }
            }
        }
    }

    /**
     * Finds the shuffled index of a raw queue position.
     *
     * @param rawIndex          raw queue index
     * @return shuffled index of raw queue index
     */
    private int findShuffleIndex(int rawIndex) {
        if (rawIndex < 0 || rawIndex >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("index outside range: " + rawIndex + " for indices: " + mShuffleIndices);
        }

        for (int i = 0; i < mShuffleIndices.size(); i++) {
            int index = mShuffleIndices.get(i);
            if (index == rawIndex) {
                return i;
            }
        }

        // This is reached only if the list is not a full permutation.
        throw new IllegalArgumentException("index cannot be found: " + rawIndex + " for indices: " + mShuffleIndices);
    }

    /**
     * Clear all of the items.
     */
    public void clear() {
        mShuffleIndices.clear();
        mCurrentShuffleIndex = -1;
    }

    /**
     * Returns the current index.
     *
     * @return current shuffle ordinal
     */
    public int getCurrentShuffleIndex() {
        return mCurrentShuffleIndex;
    }

    /**
     * Sets the current shuffle index.
     *
     * @param index     shuffle index
     */
    public void setCurrentShuffleIndex(int index) {
        if (index < 0 || index >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid shuffle index: " + index + " for indices: " + mShuffleIndices);
        }

        mCurrentShuffleIndex = index;
    }

    /**
     * Returns the raw queue position of the currently played item.
     *
     * @return raw queue position
     */
    public int getCurrentRawIndex() {
        if (mShuffleIndices.size() == 0) {
            return -1;
        }

        // This relies on the current index always being valid while the list is not empty.
        return mShuffleIndices.get(mCurrentShuffleIndex);
    }

    /**
     * Set the current position using the raw index.
     *
     * @param rawIndex      raw queue index
     */
    public void setCurrentRawIndex(int rawIndex) {
        if (rawIndex < 0 || rawIndex >= mShuffleIndices.size()) {
            throw new IllegalArgumentException("invalid raw index: " + rawIndex + " for shuffle queue: " + mShuffleIndices);
        }

        mCurrentShuffleIndex = findShuffleIndex(rawIndex);
    }

    /**
     * Returns the raw item played at the current index, null if the queue is empty.
     *
     * @param queue             source queue
     * @return current item
     */
    public T getCurrentRawItem(List<? extends T> queue) {
        if (mShuffleIndices.size() == 0) {
            return null;
        }

        return getRawItem(mCurrentShuffleIndex, queue);
    }

    /**
     * Returns an item at a shuffled index from the original queue.
     *
     * @param shuffleIndex          index in shuffled queue
     * @param queue                 queue to query
     * @return raw item
     */
    public T getRawItem(int shuffleIndex, List<? extends T> queue) {
        // The queue must match the indices in length, otherwise the raw lookup could point at the
        // wrong item or past the end.
        assertExpectedQueueLength(queue);

        if (shuffleIndex < 0 || shuffleIndex >= queue.size()) {
            throw new IllegalArgumentException("invalid shuffle index: " + shuffleIndex + " for indices: " + mShuffleIndices);
        }

        return queue.get(mShuffleIndices.get(shuffleIndex));
    }

    /**
     * Returns the length of the shuffled queue.
     *
     * @return length of the queue
     */
    public int getLength() {
        return mShuffleIndices.size();
    }

    // PRIVATE /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Asserts that the source queue is the same as the shuffle queue size.
     * Should always be called when moving from raw to shuffled index.
     *
     * @param queue     raw queue
     */
    private void assertExpectedQueueLength(List<? extends T> queue) {
        if (mShuffleIndices.size() != queue.size()) {
            throw new IllegalStateException("expected queue of length " + mShuffleIndices.size() + " but was " + queue.size());
        }
    }

    /**
     * Asserts that the indices are shuffled and complete.
     *
     * @param indices       indices
     */
    private static void assertValidShuffleIndices(List<Integer> indices) {
        if (indices == null) {
            throw new IllegalArgumentException();
        }

        // sort a copy
        List<Integer> sortedIndices = new ArrayList<Integer>(indices);
        Collections.sort(sortedIndices);

        for (int i = 0; i < sortedIndices.size(); i ++) {
            // Comparing Integer with int unboxes the value, so this is a numeric comparison. After
            // sorting, the entries must be exactly 0 to size-1.
            if (sortedIndices.get(i) != i) {
                throw new IllegalStateException("invalid shuffle indices: " + indices);
            }
        }
    }

    // OBJECT METHODS //////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "{"
                + "shuffle_indices: " + mShuffleIndices
                + ", current_shuffle_index: " + mCurrentShuffleIndex
                + "}";
    }

}
