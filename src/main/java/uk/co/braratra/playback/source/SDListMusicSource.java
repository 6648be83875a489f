package uk.co.braratra.playback.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDImmediateFuture;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.utils.SUIntArrayList;

/**
 * Implementation of the music source interface that uses a simple list of items.
 *
 * Items are added to the list using the {@link #addItem(uk.co.braratra.playback.SDMusicItem)}, {@link #addItem(uk.co.braratra.playback.SDMusicItem, int)},
 * {@link #addItems(java.util.List)} and {@link #addItems(java.util.List, int)} methods, and removed using the
 * {@link #removeItem(uk.co.braratra.playback.SDMusicItem, int)} method.
 *
 * To reorder track, the {@link #moveItem(uk.co.braratra.playback.SDMusicItem, int, int)} method should be
 * called.
 *
 * @param <Item> {@code SDMusicItem} type
 * @param <Provider> {@code SDMusicItemDataProvider} type
 */
public class SDListMusicSource<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements SDMusicSource<Item, Provider> {
    private static final String TAG = "SDListMusicSource";

    private final Object mLock = new Object();

    private InnerAttachment mAttachment;
    /**
     * Live item list. It is changed only by operations applied directly when unattached, or inside
     * update() under mLock when attached.
     */
    private final List<Item> mItems;
    private final SDLogger mLogger;
    private volatile boolean mReleased;

    /**
     * Operations queued while attached; update() applies them in order and clears the list.
     */
    private List<OperationFuture> mOperationFutures = new ArrayList<OperationFuture>();

    public SDListMusicSource(List<? extends Item> sourceList, Dependencies dependencies) {
        // The input is copied, so later changes to the caller's list do not affect this source.
        this.mItems = new ArrayList<Item>(sourceList);
        this.mLogger = dependencies.getLogger();
    }

    /**
     * Creates a source containing a copy of the items in the given snapshot.
     *
     * @param sourceSnapshot source {@code SDMusicQueueReader.Snapshot} used to create a copy
     * @param dependencies injected dependencies
     */
    public SDListMusicSource(SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> sourceSnapshot, Dependencies dependencies) {
        this.mItems = new ArrayList<Item>(sourceSnapshot.getLength());
        for (int i = 0; i < sourceSnapshot.getLength(); i++) {
            mItems.add(sourceSnapshot.get(i));
        }
        this.mLogger = dependencies.getLogger();
    }

    /**
     * Creates a source containing a copy of the items in the given snapshot.
     *
     * @param sourceSnapshot source {@code SDMusicSource.Snapshot} used to create a copy
     * @param dependencies injected dependencies
     */
    public SDListMusicSource(Snapshot<? extends Item, ? extends Provider> sourceSnapshot, Dependencies dependencies) {
        this.mItems = new ArrayList<Item>(sourceSnapshot.getLength());
        for (int i = 0; i < sourceSnapshot.getLength(); i++) {
            mItems.add(sourceSnapshot.get(i));
        }
        this.mLogger = dependencies.getLogger();
    }

    @Override
    public SDMusicSource.Snapshot<Item, Provider> getSnapshot() {
        assertNotReleased();
        synchronized (mLock) {
            return new InnerSnapshot<Item, Provider>(this);
        }
    }

    @Override
    public SDMusicSource.Attachment<Item, Provider> attach(SDMusicSource.AttachmentCallback callback) {
        assertNotReleased();
        synchronized (mLock) {
            if (mAttachment != null) {
                throw new IllegalStateException("music source already attached to: " + mAttachment);
            }
            mAttachment = new InnerAttachment(callback);
            return mAttachment;
        }
    }

    /**
     * To add an item to the source list call this method.
     *
     * <p> The item will be added at the end of the list.
     *
     * @param item item to be added to the list source
     */
    public SDFuture<Void, SourceModificationException> addItem(Item item) {
        assertNotReleased();
        return scheduleOperation(new AddOperation(Collections.singletonList(item)));
    }

    /**
     * To add an item to the source list call this method.
     *
     * Any items that pre-exist at the specified index will be moved to fit the new additions.
     *
     * @param item item to be added to the list source
     * @param index index in the list source for the new item
     */
    public SDFuture<Void, SourceModificationException> addItem(Item item, int index) {
        assertNotReleased();
        return scheduleOperation(new AddOperation(Collections.singletonList(item), index));
    }

    /**
     * To add items to the source list call this method.
     *
     * <p> The items will be added at the end of the list.
     *
     * @param items items to be added to the list source
     */
    public SDFuture<Void, SourceModificationException> addItems(List<? extends Item> items) {
        assertNotReleased();
        return scheduleOperation(new AddOperation(items));
    }

    /**
     * To add items to the source list call this method.
     *
     * <p> Any items that pre-exist at the specified index will be moved to fit the new additions.
     *
     * @param items items to be added to the list source
     * @param index index in the list source for the new item
     */
    public SDFuture<Void, SourceModificationException> addItems(List<? extends Item> items, int index) {
        assertNotReleased();
        return scheduleOperation(new AddOperation(items, index));
    }

    /**
     * To remove an item from the source list call this method.
     *
     * <p> Any items that pre-exist above the specified index will be moved to fill the newly vacant space.
     *
     * @param item item to be removed from the list
     * @param index index in the list of the item to be removed.
     */
    public SDFuture<Void, SourceModificationException> removeItem(Item item, int index) {
        assertNotReleased();
        return scheduleOperation(new RemoveOperation(item, index));
    }

    /**
     * To move an item to a new position in the source list call this method.
     *
     * <p> The item is removed from its original position and inserted at the new one, shifting the items in between.
     *
     * @param item item to be moved
     * @param fromIndex starting index of the item
     * @param toIndex destination for the item
     */
    public SDFuture<Void, SourceModificationException> moveItem(Item item, int fromIndex, int toIndex) {
        assertNotReleased();
        return scheduleOperation(new MoveOperation(item, fromIndex, toIndex));
    }

    // Private methods:

    private SDFuture<Void, SourceModificationException> scheduleOperation(Operation operation) {
        OperationFuture operationFuture = new OperationFuture(operation, new SDImmediateFuture<Void, SourceModificationException>());
        SDListMusicSource<Item, Provider>.InnerAttachment attachment = mAttachment;
        if (attachment == null) {
            // Not attached: apply the operation immediately.
            operationFuture.apply(null);
        } else {
            synchronized (mLock) {
                mOperationFutures.add(operationFuture);
            }
            // An operation scheduled from inside update() on the same thread does not notify the
            // callback again. It is still appended to mOperationFutures.
            if (Thread.currentThread()  != attachment.mUpdateThread) {
                attachment.notifyUpdateAvailable();
            }
        }
        return operationFuture.mFuture;
    }

    /**
     * Release the list items.
     */
    @Override
    public SDFuture<Void, SourceModificationException> release() {
        assertNotReleased();
        // The flag is set before clearing so other methods reject calls while the list is emptied.
        // It is volatile so other threads see it without holding the lock.
        mReleased = true;
        synchronized (mLock) {
            mItems.clear();
            mOperationFutures.clear();
        }
        return new SDImmediateFuture<Void, SourceModificationException>().setResult();
    }

    private void assertNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("queue released");
        }
    }

    /**
     * Implemented classes may be passed as a parameters to the {@link SDListMusicSource}'s constructors.
     */
    public static interface Dependencies {
        /**
         * Retrieves the implementation of {@link uk.co.braratra.playback.logger.SDLogger} to be used by the
         * {@link SDListMusicSource}.
         *
         * @return instance to be used
         */
        SDLogger getLogger();
    }

    // Inner classes:

    /**
     * Inner queue modification operations
     */
    private interface Operation {
        /**
         * Called to apply the operation to a list of queue indices. See {@link uk.co.braratra.utils.SUIntArrayList}
         * for more information about this data structure.
         *
         * @param queue list indices to apply the operation to, or {@code null}
         * @throws SDMusicSource.SourceModificationException if the operation cannot be applied
         */
        void apply(SUIntArrayList queue) throws SourceModificationException;
    }

    /**
     * Inner queue modification future
     */
    private final class OperationFuture {
        private final SDImmediateFuture<Void, SDMusicSource.SourceModificationException> mFuture;
        private final Operation mOperation;

        OperationFuture(Operation operation, SDImmediateFuture<Void, SourceModificationException> future) {
            this.mOperation = operation;
            this.mFuture = future;
        }

        /**
         * Returns false on failure so that update() can stop applying the remaining queued
         * operations.
         */
        public boolean apply(SUIntArrayList queue) {
            // Apply the operation and complete the future with its outcome.
            try {
                mOperation.apply(queue);
                mFuture.setResult();
                return true;
            } catch (SourceModificationException e) {
                mLogger.e(TAG, "error applying operation: " + mOperation, e);
                mFuture.setException(e);
                return false;
            }
        }

        public void fail(SourceModificationException e) {
            mLogger.e(TAG, "failing operation: " + mOperation + " on exception", e);
            mFuture.setException(e);
        }
    }

    /**
     * Inner queue modification operation used to add items.
     */
    private class AddOperation implements Operation {
        private final List<Item> mAddItems;
        private final Integer mIndex;

        AddOperation(List<? extends Item> addItems) {
            this.mAddItems = new ArrayList<Item>(addItems);
            this.mIndex = null;
        }

        AddOperation(List<? extends Item> addItems, int index) {
            this.mAddItems = new ArrayList<Item>(addItems);
            this.mIndex = index;
        }

        @Override
        public void apply(SUIntArrayList queue) throws SourceModificationException {
            // Insert the new tracks into the queue at the correct index:
            int index = mIndex != null ? mIndex: mItems.size();
            if (index < 0 || index > mItems.size()) {
                throw new SourceModificationException("invalid index: " + index + " when adding item to list of size: " + mItems.size());
            }
            mItems.addAll(index, mAddItems);
            if (queue != null) {
                for (int i = 0; i < mAddItems.size(); i++) {
                    // -1 marks each new position as having no previous index in the update map.
                    // For example, queue [0, 1, 2] plus two items added at 1 gives [0, -1, -1, 1,
                    // 2].
                    queue.add(index + i, -1);
                }
            }
        }

        @Override
        public String toString() {
            return "AddOperation[" + mAddItems + " @ " + mIndex + "]";
        }
    }

    /**
     * Inner queue modification operation used to remove items.
     */
    private class RemoveOperation implements Operation {
        private final Item mItem;
        private final int mIndex;

        RemoveOperation(Item item, int index) {
            this.mItem = item;
            this.mIndex = index;
        }

        @Override
        public void apply(SUIntArrayList queue) throws SourceModificationException {
            // Remove the item if it is still at the expected index:
            if (mIndex < 0 || mIndex >= mItems.size()) {
                throw new SourceModificationException("invalid index: " + mIndex + " when removing item from list of size: " + mItems.size());
            }
            Item item = mItems.get(mIndex);
            // The item must still be at the given index. This rejects removals that were based on
            // a stale view after earlier queued operations shifted positions.
            if (!item.equals(mItem)) {
                throw new SourceModificationException("expected item: " + mItem + " but was: " + item);
            }
            mItems.remove(mIndex);
            if (queue != null) {
                queue.remove(mIndex);
            }
        }

        @Override
        public String toString() {
            return "RemoveOperation[" + mItem + " @ " + mIndex + "]";
        }
    }

    /**
     * Inner queue modification operation used to move (reorder) items.
     */
    private class MoveOperation implements Operation {
        private final Item mItem;
        private final int mFromIndex;
        private final int mToIndex;

        MoveOperation(Item item, int fromIndex, int toIndex) {
            this.mItem = item;
            this.mFromIndex = fromIndex;
            this.mToIndex = toIndex;
        }

        @Override
        public void apply(SUIntArrayList queue) throws SourceModificationException {
            // Move the item if it is still at the expected index:
            if (mFromIndex < 0 || mFromIndex >= mItems.size()) {
                throw new SourceModificationException("invalid from index: " + mFromIndex + " when moving items in list of size: " + mItems.size());
            }
            // The destination refers to positions once the item is removed and the list is one
            // shorter, so it must be below the current size.
            if (mToIndex < 0 || mToIndex >= mItems.size()) {
                throw new SourceModificationException("invalid to index: " + mToIndex + " when moving item in list of size: " + mItems.size());
            }
            Item item = mItems.get(mFromIndex);
            if (!item.equals(mItem)) {
                throw new SourceModificationException("expected item: " + mItem + " but was: " + item);
            }
            // The removal happens before the insertion, so mToIndex refers to positions in the
            // list without the item. The queue is changed the same way so that old indices follow
            // the item.
            mItems.add(mToIndex, mItems.remove(mFromIndex));
            if (queue != null) {
                queue.add(mToIndex, queue.remove(mFromIndex));
            }
        }

        @Override
        public String toString() {
            return "MoveOperation[" + mItem + " @ " + mFromIndex + " -> " + mToIndex + "]";
        }
    }

    private final class InnerAttachment implements SDMusicSource.Attachment<Item, Provider> {
        private SDMusicSource.AttachmentCallback mCallback;
        /**
         * Thread currently running update(); null at other times. It lets scheduleOperation skip
         * re-notifying during an update.
         */
        private Thread mUpdateThread;

        InnerAttachment(AttachmentCallback callback) {
            this.mCallback = callback;
        }

        private void notifyUpdateAvailable() {
            SDMusicSource.AttachmentCallback callback = mCallback;
            if (callback != null) {
                callback.onUpdateAvailable();
            }
        }

        @Override
        public int getLength() {
            assertAttached();
            return mItems.size();
        }

        @Override
        public Item get(int index) {
            assertAttached();
            // Reads the live list with no lock or range check; an invalid index throws from
            // List.get.
            return mItems.get(index);
        }

        @Override
        public boolean isShuffleSupported() {
            assertAttached();
            return true;
        }

        @Override
        public SDFuture<Void, SourceModificationException> hideMusicItem(final int index) {
            assertAttached();
            if (index < 0 || index >= mItems.size()) {
                throw new IndexOutOfBoundsException("invalid index: " + index + " for length: " + mItems.size());
            }
            // Hiding permanently removes the item through the normal queued remove path. When
            // attached it takes effect on the next update().
            return removeItem(mItems.get(index), index);
        }

        @Override
        public void detach() {
            assertAttached();
            synchronized (mLock) {
                mAttachment = null;
                mCallback = null;
                for (OperationFuture operationFuture : mOperationFutures) {
                    operationFuture.apply(null);
                }
                mOperationFutures.clear();
            }
        }

        /**
         * Returns null when nothing is queued. Otherwise it returns a map from each new position
         * to its old index, with -1 for added items.
         */
        @Override
        public SDMusicSource.UpdateMap<Item> update() {
            assertAttached();

            synchronized (mLock) {
                if (mOperationFutures.isEmpty()) {
                    return null;
                }

                // Apply all scheduled changes:
                mUpdateThread = Thread.currentThread();

                // Remember the length before the operations are applied:
                int length = mItems.size();
                // Use a SUIntArrayList to handle index mappings (including removed items):
                SUIntArrayList queue = new SUIntArrayList(mItems.size());
                // The queue starts as the identity mapping; operations then edit it alongside
                // mItems.
                for (int i = 0; i < mItems.size(); i++) {
                    queue.add(i);
                }

                SourceModificationException exception = null;
                try {
                    for (int i = 0; i < mOperationFutures.size(); i++) {
                        OperationFuture operationFuture = mOperationFutures.get(i);
                        // After the first failure every later operation is failed with that same
                        // exception without being applied. Operations applied before it stay applied.
                        if (exception != null) {
                            operationFuture.fail(exception);

                        } else if (!operationFuture.apply(queue)) {
                            exception = operationFuture.mFuture.getException();
                        }
                    }
                } finally {
                    mOperationFutures.clear();
                    mUpdateThread = null;
                }
                // Length is the size before any operation, matching the old indices held in the
                // queue.
                return new SDBasicUpdateMap<Item>(length, queue.toArray());
            }
        }

        // Private methods:

        private void assertAttached() {
            SDListMusicSource.this.assertNotReleased();
            if (mCallback == null) {
                throw new IllegalStateException("queue detached");
            }
        }
    }

    private static final class InnerSnapshot<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements Snapshot<Item, Provider> {
        private final List<Item> mItems;

        private InnerSnapshot(SDListMusicSource<Item, Provider> musicSource) {
            // Unlike the cursor snapshot, this one copies the items, so later changes to the
            // source do not show through.
            this.mItems = new ArrayList<Item>(musicSource.mItems);
        }

        @Override
        public int getLength() {
            return mItems.size();
        }

        @Override
        public Item get(int index) {
            return mItems.get(index);
        }

        @Override
        public String toString() {
            return mItems.toString();
        }
    }
}
