package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMathUtil;

public class SDIPlayerServiceUtil {

	/**
	 * A play queue with random wrap-around buffers of mBufferCount items on each side; mIndexMin
	 * and mIndexMax bound the positions visited since the last reset.
	 */
	static public class ShuffleQueue<T> {
		
		// Class properties
		private List<T> mQueue = new ArrayList<T>();
		// Items shown before the start of the queue
		private List<T> mLeftBuffer;
		// Items shown after the end of the queue
		private List<T> mRightBuffer;
		// Current index of the queue
		private int mIndex = -1;
		// Minimum index visited since the last reset
		private int mIndexMin = -1;
		// Maximum index visited since the last reset
		private int mIndexMax = -1;
		// Number of items to buffer on each side
		private int mBufferCount;

		// Constructor
		public ShuffleQueue(final int pbufferCount) {
			// Set buffers
			mLeftBuffer = nullifyList(new ArrayList<T>(mBufferCount), mBufferCount);
			// These use mBufferCount before it is assigned, so both start as empty lists until the
			// first fill.
			mRightBuffer = nullifyList(new ArrayList<T>(mBufferCount), mBufferCount);
			mBufferCount = pbufferCount;
		}

		// Getters/setters
		public synchronized void setItems(final List<T> pitems) {
			setItems(pitems, true);
		}

		// Setter with preshuffle next property
		public synchronized void setItems(final List<T> pitems, final boolean pshuffle) {
			if (pitems != null) {
				// Set buffer contents
				mQueue = new ArrayList<T>(pitems);
				// An empty list gives index -1 and a non-empty list starts at 0, with min and max
				// collapsed onto it.
				mIndex = mQueue.size() == 0 ? -1 : 0;
				mIndexMin = mIndex;
				mIndexMax = mIndex;

				// Pre shuffle or plain shuffle
				if (mIncremental && mQueue.size() != 0 && pshuffle) {
					// Incremental mode shuffles only the buffer-sized ranges around the index
					// rather than the whole list.
					initialiseIncrementalShuffle();

				} else if (mQueue.size() != 0 && pshuffle) {
					// Shuffle
					Collections.shuffle(mQueue);
				}

				// Set buffers
				fillLeftBuffer();
				// Both buffers are rebuilt after shuffling because they exclude the queue's new
				// first and last items.
				fillRightBuffer();
			}
		}

		// Shuffle the queue
		public synchronized void shuffle() {
			// Check if items queue has items
			if (mQueue.size() != 0) {
				// Shuffle queue
				Collections.shuffle(mQueue);

				// Set buffers
				fillLeftBuffer();
				fillRightBuffer();

				// Reset indices
				mIndexMin = 0;
				// Indices reset to 0 because positions no longer map to their previous items.
				mIndexMax = 0;
				mIndex = 0;
			}
		}

		// Getters/setters
		private boolean mIncremental;
		public synchronized boolean getIncremental() {
			return mIncremental;
		}

		public synchronized int setIncremental(final boolean pincremental) {
			// If property is the same
			int index;
			// Returns the index the caller should use, which may move when mode changes.
			if (pincremental == mIncremental) {
				// Return the current index
				index = mIndex;

				// Set property
			} else {
				// Set quality
				mIncremental = pincremental;

				// Check whether shuffle needs to be initiated
				if (mIncremental) {
					// Switching on keeps the present order and the current index.
					index = mIndex;

				} else if (mQueue.size() < 2) {
					// Don't need to shuffle a list with less than two items
					index = mIndex;

				} else {
					// Store the current (unshuffled) index item
					T item = mQueue.get(mIndex);

					// Shuffle
					shuffle();

					// Reset the index so it matches the unshuffled item
					index = setIndexInternal(getItemIndex(item));
				}
			}

			// Return the new index
			return index;
		}
		
		// Add an item to the queue at a random position. Must preserve index
		public synchronized int addItem(final T pitem) {
			// If new item is null
			int index;
			// A null item is ignored and the index is returned unchanged.
			if (pitem == null) {
				// Cancel function
				index = mIndex;

				// If items queue is empty
			} else if (mQueue.size() == 0) {
				// Add item to the front of the queue
				index = addItemAt(pitem, 0);

				// If there are other items in the queue
			} else {
				// Calculate the min/max position ratio for the new item to be inserted
				int ratioTotal = (mIndexMin+1) + (mQueue.size() - mIndexMax);

				// Calculate chance for min range using all known indices
				double ratioMin = (mIndexMin+1)/(double)ratioTotal;

				// If we are inserting into the range under the minimum
				if (Math.random() < ratioMin) {
					// Add item at a random position at or under the minimum index
					index = addItemAt(pitem, (int) Math.floor(Math.random()*(mIndexMin+1)));

					// If we are inserting into the range over the maximum
				} else {
					// Add item at a random position over the maximum index
					index = addItemAt(pitem, mIndexMax + 1 + (int) Math.floor(Math.random()*(mQueue.size()-mIndexMax)));
				}
			}

			// Return the current index
			return index;
		}

		// Add an item to the queue with an index. Must preserve and update index
		private synchronized int addItemAt(final T pitem, final int pindex) {
			// If new item is null
			int index;
			if (pitem == null) {
				// Cancel function
				index = mIndex;

			} else {
				// Add item at provided index
				mQueue.add(pindex, pitem);

				// Increase index properties if added at or lower than index
				mIndex = mQueue.size() == 1 ? 0 : (pindex <= mIndex ? mIndex+1 : mIndex);
				// Each tracked index moves up by one when the insertion is at or before it,
				// keeping the same item selected.
				mIndexMin = mQueue.size() == 1 ? 0 : (pindex <= mIndexMin ? mIndexMin+1 : mIndexMin);
				mIndexMax = mQueue.size() == 1 ? 0 : (pindex <= mIndexMax ? mIndexMax+1 : mIndexMax);

				// Move buffer to match items
				fillLeftBuffer();
				fillRightBuffer();

				// Return the current index
				index = mIndex;
			}

			// Return the current index
			return index;
		}

		// Remove an item to the queue. Must preserve and update index
		public synchronized int removeItem(final int pindex) {
			// If provided index is valid
			int index;
			// An out-of-range index changes nothing.
			if (pindex >= 0 && pindex < mQueue.size()) {
				// Remove item from queue
				mQueue.remove(pindex);

				// Decrease index properties if removed at or lower than index
				mIndex = mQueue.size() == 0 ? -1 : (pindex < mIndex ? mIndex-1 : (pindex == mIndex ? Math.min(mIndex, mQueue.size()-1) : mIndex));
				// Removing at the current position keeps the index in place, so it points at the
				// next item, clamped to the new last position.
				mIndexMin = mQueue.size() == 0 ? -1 : (pindex < mIndexMin ? mIndexMin-1 : (pindex == mIndexMin ? Math.min(mIndexMin, mQueue.size()-1) : mIndexMin));
				mIndexMax = mQueue.size() == 0 ? -1 : (pindex < mIndexMax ? mIndexMax-1 : (pindex == mIndexMax ? Math.min(mIndexMax, mQueue.size()-1) : mIndexMax));

				// Move buffer to match items
				fillLeftBuffer();
				fillRightBuffer();

				// Return the current index
				index = mIndex;

				// Invalid index
			} else {
				// Cancel function
				index = mIndex;
			}

			// Return the current index
			return index;
		}

		// Remove an item to the queue. Must preserve and update index
		public synchronized int removeItem(final T pitem) {
			// Get the queue index for the provided item
			final int index = getItemIndex(pitem);

			// If item is in queue
			final int returnIndex;
			// The item is removed by its first equal occurrence only.
			if (index == -1) {
				// Cancel function
				returnIndex = mIndex;

				// Item is in queue
			} else {
				// Remove the queue item at provided index
				returnIndex = removeItem(index);
			}

			// Return the current index
			return returnIndex;
		}

		// Clear the items queue. Must update index
		public synchronized void clear() {
			// Clear queue
			mQueue.clear();

			// Set buffers
			fillLeftBuffer();
			fillRightBuffer();

			// Reset indices
			mIndexMin = 0;
			mIndexMax = 0;
			// The index goes to -1 while min and max become 0; addItemAt copes with this through
			// its size-one case.
			mIndex = -1;
		}

		// Function to get the current index, will be -1 if items queue is empty
		public synchronized int getIndex() {
			return mIndex;
		}

		// Function to increase the index, wraps around if it is outside of items queue.
		public synchronized int incrementIndex() {
			// Check if items queue has items
			final int index;
			// Returns -1 when empty and 0 for a single item, with no movement.
			if (mQueue.size() == 0) {
				// Cancel function
				index = -1;

				// Check if items queue has only one item
			} else if (mQueue.size() == 1) {
				// Cancel function
				index = 0;

				// Items queue has multiple items
			} else {
				// Check whether the queue needs to be shuffled
				boolean incrementalShuffle = true && mIncremental && mIndex == mIndexMax && mIndexMax + mBufferCount + 1 < mQueue.size();
	
				// Check whether incrementing the index or rotating the queue
				boolean incrementIndex = true && (mIndex < mQueue.size()-1);

				// Shuffle the next unbuffered position
				if (incrementalShuffle) {
					// Pre-shuffles one slot just beyond the right buffer, drawing from the
					// unvisited tail, so that slot is randomised before it is reached.
					shuffleInto(mQueue, mIndexMax+mBufferCount+1, mQueue.size(), mIndexMax+mBufferCount+1, mIndexMax+mBufferCount+1+1);
				}

				// Increment the index
				if (incrementIndex) {
					mIndex++;

					// Shift the list up to the index
				} else {
					// At the last item the queue rotates instead of wrapping, bringing the right
					// buffer's items to the front.
					rotateRight();
				}

				// Update the maximum index
				mIndexMax = Math.max(mIndexMax, mIndex);

				// Return new index
				index = mIndex;
			}
			
			// Return the current index
			return index;
		}

		// Function to decrease the index, wraps around if it is outside of items queue.
		public synchronized int decrementIndex() {
			// Check if items queue has items
			final int index;
			if (mQueue.size() == 0) {
				// Cancel function
				index = -1;

				// Check if items queue has only one item
			} else if (mQueue.size() == 1) {
				// Cancel function
				index = 0;

				// Items queue has multiple items
			} else {
				// Check whether the queue needs to be shuffled
				boolean incrementalShuffle = true && mIncremental && mIndex == mIndexMin && mIndex-mBufferCount > 0;

				// Check whether incrementing the index or rotating the queue
				boolean incrementIndex = true && (mIndex > 0);

				// Shuffle the previous unbuffered position
				if (incrementalShuffle) {
					// Mirror of the forward case, filling the slot just before the left buffer
					// from the unvisited head.
					shuffleInto(mQueue, 0, mIndexMin-mBufferCount, (mIndexMin-mBufferCount)-1, (mIndexMin-mBufferCount));
				}

				// If can decrement index
				if (incrementIndex) {
					mIndex--;

					// Shift the list down from the index
				} else {
					// At index 0 the left buffer's items move to the end, and the index becomes
					// the last position.
					rotateLeft();
				}

				// Update the minimum index
				mIndexMin = Math.min(mIndexMin, mIndex);
				
				// Return new index
				index = mIndex;
			}

			// Return new index
			return index;
		}

		// Set the index if within range, must indicate changed index
		public synchronized int setIndex(final int pindex) {
			// If index is valid
			int index;
			// Steps to a neighbour, using modulo wrap, go through increment or decrement so that
			// buffers and rotation apply; other targets jump directly.
			if (pindex >= 0 && pindex < mQueue.size() && mIndex != pindex) {
				// Set index
				if (pindex == JSAMathUtil.mod(mIndex+1, mQueue.size())) {
					incrementIndex();

				} else if (pindex == JSAMathUtil.mod(mIndex-1, mQueue.size())) {
					decrementIndex();

				} else {
					setIndexInternal(pindex);
				}

				// Return the current index
				index = mIndex;

				// Invalid index
			} else {
				// Cancel function
				index = mIndex;
			}

			// Return the current index
			return index;
		}

		// Function to manually set the index
		private synchronized int setIndexInternal(final int pindex) {
			// If index is valid
			int index;
			// A jump resets the visited range to the new index alone.
			if (pindex >= 0 && pindex < mQueue.size() && mIndex != pindex) {
				// Set index
				mIndex = pindex;

				// Reset min/max to new index
				mIndexMin = mIndex;
				mIndexMax = mIndex;

				// Initiate pre-shuffle parameters
				if (mIncremental) {
					// Pre shuffle parameters
					initialiseIncrementalShuffle();
				}

				// Return the current index
				index = mIndex;

				// Invalid index
			} else {
				// Cancel function
				index = mIndex;
			}

			// Return the current index
			return index;
		}

		// Return the item at the current index
		public synchronized T getIndexItem() {
			// Return the item at the current index
			return getItem(mIndex);
		}


		// Check whether the queue is empty
		public synchronized boolean isEmpty() {
			// Return if empty
			return mQueue.size() == 0;
		}

		// Get the items as a list
		public synchronized List<T> getItems() {
			// Return a new list of the queued items
			return new ArrayList<T>(mQueue);
		}

		// Get the item at the provided index
		public synchronized T getItem(final int pindex) {
			// Check size of queue
			final T item;
			// A single item is returned for any index.
			if (mQueue.size() == 0) {
				// Return null if queue is empty
				item = null;
				
			} else if (mQueue.size() == 1) {
				// Return the item if queue only has one item
				item = mQueue.get(0);
				
				// If the index is in the queue range
			} else if (pindex >= 0 && pindex < mQueue.size()) {
				// Return the item at the provided index 
				item = mQueue.get(pindex);
				
				// If the index is in range of the buffers
			} else if (pindex >= -mBufferCount && pindex < (mQueue.size()+mBufferCount)) {
				// If index is in left range
				if (pindex < 0) {
					// Return the item from the left buffer
					item = mLeftBuffer.get(JSAMathUtil.mod(pindex, mBufferCount));
					
					// If index is in right range
				} else {
					// Return the item from the right buffer
					item = mRightBuffer.get(pindex-mQueue.size());
				}
				
				// If the index is out of range
			} else {
				// Return a random item
				item = getRandomItem();
			}
			
			// Return the item
			return item;
		}

		// Get a random item
		public synchronized T getRandomItem() {
			// Check size of queue
			final T item;
			if (mQueue.size() == 0) {
				// Return null if queue is empty
				item = null;
				
			} else if (mQueue.size() == 1) {
				// Return the item if queue only has one item
				item = mQueue.get(0);
				
				// If the queue has multiple items
			} else {
				// Return a random item
				item = mQueue.get((int) Math.floor(Math.random()*mQueue.size()));
			}
			
			// Return the item
			return item;
		}

		// Get the index of an item in the queue
		public synchronized int getItemIndex(final T pitem) {
			// Return the index of the provided item
			return mQueue.indexOf(pitem);
		}

		// Get the current size of the queue
		public synchronized int getItemCount() {
			// Return the queue size
			return mQueue.size();
		}

		// Lists will be shifted from index 0 to the minimum played index, and from the maximum played index till the end
		public void rotateRight() {
			// If queue is not empty
			if (mQueue.size() != 0) {
				// Get the right number of items to shift from left
				final int rotateCount = Math.min(mBufferCount, mQueue.size());

				// Create an array to contain the shifted items
				List<T> rotatedQueue = nullifyList(new ArrayList<T>(mQueue.size()), mQueue.size());

				// Fill the array with the rotated items
				JSAArrayUtil.set(mRightBuffer, 0, rotatedQueue, 0, rotateCount);
				// Copies the last rotateCount queue items into the left buffer's tail, so looking
				// back after the rotation shows them.
				JSAArrayUtil.set(mQueue, (mQueue.size()-rotateCount), mLeftBuffer, (mBufferCount - rotateCount), rotateCount);

				// Get the remaining items
				List<T> workingQueue = new ArrayList<T>(mQueue);
				// Removal uses equals and drops only the first match, so duplicate items may stay
				// in workingQueue.
				for (T entry:rotatedQueue) {
					workingQueue.remove(entry);
				}

				// Shuffle the remaining items into the array
				if (!mIncremental) {
					Collections.shuffle(workingQueue);
				}
				// The remaining items fill the tail after the rotated-in items.
				JSAArrayUtil.set(workingQueue, 0, rotatedQueue, (rotatedQueue.size() - workingQueue.size()), workingQueue.size());

				// Update queue contents and buffers
				mQueue = rotatedQueue;
				fillRightBuffer();

				// Reset indices
				mIndexMin = 0;
				mIndexMax = 0;
				mIndex = 0;
			}
		}

		// Lists will be shifted from index 0 to the minimum played index, and from the maximum played index till the end
		public void rotateLeft() {
			// If queue is not empty
			if (mQueue.size() != 0) {
				// Get the right number of items to shift from right
				final int rotateCount = Math.min(mBufferCount, mQueue.size());

				// Create an array to contain the shifted items
				List<T> rotatedQueue = nullifyList(new ArrayList<T>(mQueue.size()), mQueue.size());

				// Fill the array with the rotated items
				JSAArrayUtil.set(mLeftBuffer, (mBufferCount-rotateCount), rotatedQueue, (mQueue.size() - rotateCount), rotateCount);
				// Copies the first queue items into the right buffer before the queue is replaced.
				JSAArrayUtil.set(mQueue, 0, mRightBuffer, 0, rotateCount);

				// Get the remaining items
				List<T> workingQueue = new ArrayList<T>(mQueue);
				for (T entry:rotatedQueue) {
					workingQueue.remove(entry);
				}

				// Shuffle the remaining items into the array
				if (!mIncremental) {
					Collections.shuffle(workingQueue);
				}
				// The remaining items fill the front, ahead of the rotated-in tail.
				JSAArrayUtil.set(workingQueue, 0, rotatedQueue, 0, workingQueue.size());

				// Update queue contents and buffers
				mQueue = rotatedQueue;
				fillLeftBuffer();

				// Reset indices
				mIndexMin = mQueue.size()-1;
				mIndexMax = mQueue.size()-1;
				// The index is set to the last position, where the items taken from the left
				// buffer now sit.
				mIndex = mQueue.size()-1;
			}
		}

		// Fill the buffer after the end of the queue
		private void fillRightBuffer() {
			// If queue contains items
			if (mQueue.size() == 0) {
				// Null queue
				mRightBuffer = null;

				// Other items in queue
			} else {
				// Generate random buffer not starting with the last queue item
				mRightBuffer = generateRightBuffer(mQueue.get(mQueue.size()-1));
			}
		}

		// Function to generate a random right buffer list
		private List<T> generateRightBuffer(final T psideExcludeItem) {
			// List to contain buffered items
			List<T> buffer;

			// If queue is empty
			if (mQueue.size() == 0) {
				// Return null object
				buffer = null;

				// If queue is not empty
			} else {
				// Create empty array to parse
				buffer = nullifyList(new ArrayList<T>(mBufferCount), mBufferCount);

				// Count how often the buffer needs filling
				final int fillCount = (int) Math.ceil(mBufferCount/(double)mQueue.size());

				// Iterate for each needed list, concatenate randomly sorted ranges
				for (int j = 0; j < fillCount; ++j) {
					// Create a working queue for this iteration
					List<T> workingQueue = new ArrayList<T>(mQueue);
					// Shuffle the working queue
					Collections.shuffle(workingQueue);

					// Check if list starts with the item that lines up with the other buffer, and isn't the only item in the queue
					while (mQueue.size() != 1 && workingQueue.get(0).equals(psideExcludeItem) && Collections.frequency(workingQueue, psideExcludeItem) != workingQueue.size()) {
						// Refresh shuffle
						Collections.shuffle(workingQueue);
					}

					// Fill the contentBuffer at the correct position
					JSAArrayUtil.set(workingQueue, 0, buffer, (workingQueue.size()*j), workingQueue.size());
				}
			}
			
			// Return the buffer
			return buffer;
		}

		// Fill the buffer before the start of the queue
		private void fillLeftBuffer() {
			// If queue contains items
			if (mQueue.size() == 0) {
				// Null queue
				mLeftBuffer = null;

				// Other items in queue
			} else {
				// Generate random buffer not ending with the first queue item
				mLeftBuffer = generateLeftBuffer(mQueue.get(0));
			}
		}

		// Function to generate a random left buffer list
		private List<T> generateLeftBuffer(final T psideExcludeItem) {
			// Generate a buffer for the right side
			List<T> buffer = generateRightBuffer(psideExcludeItem);

			// Reverse the list so the excluded item check applies to its end
			Collections.reverse(buffer);

			// Return the buffer
			return buffer;
		}

		// Shuffle list from start to end index
		private void initialiseIncrementalShuffle() {
			// Scramble pre-buffer if it will contain multiple entries
			if (mQueue.size() >= 2) {
				// Shuffle queue before current track from end of buffer to start
				int availableItems = Math.min(mBufferCount, mIndex);
				// Both sides are shuffled twice, once at the far end and once next to the index,
				// so the slots near the index are randomised from the whole side.
				if (mIndex != 0) {
					shuffleInto(mQueue, 0, mIndex, (0), (availableItems));
				}

				// Shuffle queue after current track from end of buffer to start
				availableItems = Math.min(mBufferCount, mQueue.size() - mIndex - 1);
				if (mIndex != mQueue.size()-1) {
					shuffleInto(mQueue, mIndex+1, mQueue.size(), (mQueue.size()-(availableItems)), (mQueue.size()));
				}

				// Shuffle queue before current track from start of buffer to end
				availableItems = Math.min(mBufferCount, mIndex);
				if (mIndex != 0) {
					shuffleInto(mQueue, 0, mIndex, (mIndex-availableItems), (mIndex));
				}

				// Shuffle queue after current track from start of buffer to end
				availableItems = Math.min(mBufferCount, mQueue.size() - mIndex - 1);
				if (mIndex != mQueue.size()-1) {
					shuffleInto(mQueue, mIndex+1, mQueue.size(), (mIndex+1), (mIndex+1+availableItems));
				}

			}
		}

		// Shuffle at a location, similar to Collections.shuffle, but takes into a range
		private static void shuffleInto(final List<?> plist, final int pfromStartIndex, final int pfromEndIndex, final int pintoStartIndex, final int pintoEndIndex) {
			// Check range integrity
			if (plist == null) {
				// Throw exception
				throw new IllegalArgumentException("list cannot be null");

				// Invalid from indices
			} else if (pfromStartIndex < 0 || pfromEndIndex > plist.size() || pfromStartIndex > pfromEndIndex) {
				// Throw exception
				throw new IllegalArgumentException("from range invalid: " + pfromStartIndex + "," + pfromEndIndex);

				// Invalid into indices
			} else if (pintoStartIndex < 0 || pintoEndIndex > plist.size() || pintoStartIndex > pintoEndIndex) {
				// Throw exception
				throw new IllegalArgumentException("into range invalid: " + pintoStartIndex + "," + pintoEndIndex);

				// No items in from range
			} else if (pfromStartIndex == pfromEndIndex) {
				// Throw exception
				throw new IllegalArgumentException("from range has zero length");
			}

			// Swap each item in the into range with a random item from the from range
			final Random randomGenerator = new Random();
			for (int j=pintoStartIndex; j<pintoEndIndex; ++j) {
				// Swaps may pull items from inside the target range; the from range must hold at
				// least one item, or an exception is thrown.
				final int rand = randomGenerator.nextInt(pfromEndIndex - pfromStartIndex);
				Collections.swap(plist, j, rand+pfromStartIndex);
			}
		}
		
		// Get the object values
		@Override
		public synchronized String toString() {
			// Create a new string buffer
			final StringBuffer stringBuffer = new StringBuffer();
			
			// Add the left buffer, queue and right buffer
			stringBuffer.append(mLeftBuffer == null ? "null" : mLeftBuffer.toString()); // Left buffer
			stringBuffer.append(" : "); // Separator
			stringBuffer.append(mQueue == null ? "null" : mQueue.toString()); // Queue 
			stringBuffer.append(" : "); // Separator
			stringBuffer.append(mRightBuffer == null ? "null" : mRightBuffer.toString()); // Right buffer
			
			// Return the string buffer
			return stringBuffer.toString();
		}


		// Add empty items to a list
		private List<T> nullifyList(final List<T> plist, final int pcount) {
			// Append null entries
			JSAArrayUtil.add(plist, null, 0, pcount);
			// Adds pcount null entries so that index-based sets have slots to write into.
			return plist;
		}
	}

}
