package uk.co.braratra.playback.source;

import android.database.Cursor;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDImmediateFuture;
import uk.co.braratra.utils.SUIntArrayList;

/**
 * Abstract implementation of a music source that retrieves and maintains a list of items from a dynamic cursor data set.
 *
 * <p> Implementing classes must obtain new {@code Cursor} instances by implementing the {@link #query(java.util.Set)} method
 * and return the results wrapped in a {@link QueryResult} interface.
 *
 * When the underlying {@code Cursor} is replaced, each item is identified by the ID returned from its
 * {@link CursorItemMapper} and the new positions are mapped to the old ones in the returned {@code UpdateMap}.
 *
 * Hiding an item through the attachment removes it from the visible positions of the cursor data set.
 *
 * @param <C> {@code Cursor} type
 * @param <Item> {@code SDMusicItem} type
 * @param <Provider> {@code SDMusicItemDataProvider} type
 */
public abstract class SDCursorMusicSource<C extends Cursor, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements SDMusicSource<Item, Provider> {
    /**
     * IDs of hidden items, kept so they can be excluded when a new cursor is queried.
     */
    private final Set<String> mHiddenIds = new HashSet<String>();
    private final Object mLock = new Object();

    private InnerAttachment mAttachment;
    /**
     * Current cursor; null until the first update() installs a pending cursor, and every accessor
     * treats null as an empty list.
     */
    private C mCursor;
    /**
     * Guards moveToPosition/getItem on the current cursor. It is replaced on each cursor swap, so
     * snapshots keep locking the object that belongs to their own cursor.
     */
    private Object mCursorLock;
    /**
     * Maps visible positions to cursor rows; null means position i is row i.
     */
    private SUIntArrayList mCursorIndices;
    private final CursorItemMapper<C, Item, Provider> mCursorItemMapper;
    /**
     * Cursor waiting to be installed by the next update(); null means no update is pending.
     */
    private C mPendingCursor;
    private int[] mPendingCursorIndices;
    private boolean mReleased;

    public SDCursorMusicSource(CursorItemMapper<C, Item, Provider> cursorItemMapper) {
        this.mCursorItemMapper = cursorItemMapper;
    }

    @Override
    public SDMusicSource.Snapshot<Item, Provider> getSnapshot() {
        synchronized (mLock) {
            return new InnerSnapshot<C, Item, Provider>(this);
        }
    }

    @Override
    public SDMusicSource.Attachment<Item, Provider> attach(SDMusicSource.AttachmentCallback callback) {
        synchronized (mLock) {
            if (mAttachment != null) {
                throw new IllegalStateException("music source already attached to: " + mAttachment);
            }
            mAttachment = new InnerAttachment(callback);
            return mAttachment;
        }
    }

    /**
     * Marks this source as released.
     */
    @Override
    public SDFuture<Void, SourceModificationException> release() {
        assertNotReleased();
        mReleased = true;
        return new SDImmediateFuture<Void, SourceModificationException>().setResult();
    }

    // Private methods:

    private void assertNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("queue released");
        }
    }

    // Abstract methods:

    /**
     * Mapping function from a {@code Cursor} row to its item and its ID.
     *
     * @param <C> {@code Cursor} type
     * @param <Item> {@code SDMusicItem} type
     * @param <Provider> {@code SDMusicItemDataProvider} type
     */
    public static interface CursorItemMapper<C extends Cursor, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {
        /**
         * @param cursor the cursor to retrieve the {@code Item} for
         * @return the {@code Item} containing the {@code Cursor} data
         */
        Item getItem(C cursor);

        /**
         * Each item should have its own unique ID (i.e. track ID, album ID, etc).
         *
         * <p> IDs are compared between cursor changes to map new item positions to old ones.
         *
         * @param cursor the cursor to retrieve the item ID for
         * @return a unique ID to define that particular item
         */
        String getId(C cursor);
    }

    /**
     * Container for a query result containing a {@code Cursor} data set and optional reference map {@code SUIntArrayList}.
     *
     * @param <C> {@code Cursor} type
     * @see {@link #query(java.util.Set)}
     */
    protected interface QueryResult<C extends Cursor> {
        /**
         * @return the pre-filtered and sorted cursor to play
         */
        C getCursor();

        /**
         * @return a reference map of cursor row indices mapping the current available location to a transient
         * cursor position, or {@code null} if the cursor is not transient.
         * @see {@link uk.co.braratra.utils.SUIntArrayList}
         */
        int[] getCursorIndices();
    }

    /**
     * Create a new {@code Cursor} containing data for this music source that should be queued, filtered and sorted
     * correctly, if required.
     *
     * @param exclude set of data set IDs that must be excluded from the new list (signifying hidden items)
     * @return an implementation of {@link QueryResult}, containing a new {@code Cursor}, or null
     * @throws IOException in the event of query failures
     */
    abstract QueryResult<C> query(Set<String> exclude) throws IOException;

    /**
     * Called when an asynchronous music source needs signal the need for a data set update.
     */
    protected void scheduleQuery() {

    }

    // Inner classes:

    private final class InnerAttachment implements Attachment<Item, Provider> {
        private SDMusicSource.AttachmentCallback mCallback;

        public InnerAttachment(AttachmentCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public int getLength() {
            assertAttached();
            // The index list takes precedence over the cursor count, so hidden rows are not
            // counted.
            return mCursorIndices != null ? mCursorIndices.size() : mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Item get(int index) {
            assertAttached();
            assertInRange(index);
            // moveToPosition and getItem must run as one step under the cursor lock, otherwise
            // another reader could move the shared cursor in between.
            synchronized (mCursorLock) {
                mCursor.moveToPosition(mCursorIndices != null ? mCursorIndices.get(index) : index);
                return mCursorItemMapper.getItem(mCursor);
            }
        }

        @Override
        public boolean isShuffleSupported() {
            assertAttached();
            return true;
        }

        /**
         * Out-of-range indices and a missing cursor are reported through the returned future
         * rather than thrown, unlike get().
         */
        @Override
        public SDFuture<Void, SourceModificationException> hideMusicItem(final int index) {
            assertAttached();

            final SDImmediateFuture<Void, SourceModificationException> future = new SDImmediateFuture<Void, SourceModificationException>();
            synchronized (mLock) {
                if (mCursor != null) {
                    int length = mCursorIndices != null ? mCursorIndices.size() : mCursor.getCount();
                    if (index >= 0 && index < length) {
                        String id;
                        synchronized (mCursorLock) {
                            mCursor.moveToPosition(mCursorIndices != null ? mCursorIndices.get(index) : index);
                            id = mCursorItemMapper.getId(mCursor);
                        }
                        // The ID is recorded so that later queries can exclude this item, while
                        // the visible list shrinks at once.
                        mHiddenIds.add(id);
                        if (mCursorIndices != null) {
                            mCursorIndices.remove(index);
                        } else {
                            // Map every visible position except the hidden one to its cursor row:
                            int[] indices = new int[mCursor.getCount() - 1];
                            for (int i = 0; i < index; i++) {
                                indices[i] = i;
                            }
                            for (int i = index; i < indices.length; i++) { indices[i] = i + 1; }
                            mCursorIndices = new SUIntArrayList(indices);
                        }
                        future.setResult();
                    } else {
                        future.setException(new SourceModificationException("invalid index: " + index + " for length: " + length));
                    }
                } else {
                    future.setException(new SourceModificationException("index: " + index + " invalid for null cursor"));
                }
                return future;
            }
        }

        @Override
        public void detach() {
            // Clearing mCallback makes this attachment's later calls fail assertAttached(), even
            // though the source can be attached again.
            assertAttached();
            synchronized (mLock) {
                mAttachment = null;
                mCallback = null;
            }
        }

        @Override
        public SDMusicSource.UpdateMap<Item> update() {
            assertAttached();

            synchronized (mLock) {
                if (mPendingCursor == null) {
                    // No new cursor is waiting, so there is nothing to update.
                    return null;
                }

                // Create a new list update map using the old and new cursors:
                LinkedHashMap<String, Integer> oldIndices = new LinkedHashMap<String, Integer>();
                int oldLength = 0;

                if (mCursor != null) {
                    // Get the old index for each file:
                    synchronized (mCursorLock) {
                        // Old positions are keyed by ID, so duplicate IDs keep only the last row.
                        // Positions are visible positions, not raw cursor rows.
                        oldLength = mCursorIndices != null ? mCursorIndices.size() : mCursor.getCount();
                        for (int i = 0; i < oldLength; i++) {
                            mCursor.moveToPosition(mCursorIndices != null ? mCursorIndices.get(i) : i);
                            oldIndices.put(mCursorItemMapper.getId(mCursor), i);
                        }
                    }
                }

                // Replace the old values with the new:
                mCursor = mPendingCursor;
                mCursorIndices = mPendingCursorIndices != null ? new SUIntArrayList(mPendingCursorIndices) : null;
                // A new lock object is used for the new cursor, so snapshots still holding the old
                // cursor keep their own lock.
                mCursorLock = new Object();
                mPendingCursor = null;
                mPendingCursorIndices = null;

                // Map the new indices to the old ones:
                int newLength = mCursorIndices != null ? mCursorIndices.size() : mCursor.getCount();
                int[] indices = new int[newLength];
                for (int i = 0; i < newLength; i++) {
                    mCursor.moveToPosition(mCursorIndices != null ? mCursorIndices.get(i) : i);
                    Integer oldIndex = oldIndices.get(mCursorItemMapper.getId(mCursor));
                    indices[i] = oldIndex != null ? oldIndex : -1;
                }

                // The old length passed here is the number of old visible positions.
                return new SDBasicUpdateMap<Item>(oldLength, indices);
            }
        }

        // Private methods:

        private void assertAttached() {
            SDCursorMusicSource.this.assertNotReleased();
            if (mCallback == null) {
                throw new IllegalStateException("queue detached");
            }
        }

        private void assertInRange(int index) {
            int length = 0;
            if (mCursor == null) {
                throw new IndexOutOfBoundsException("index: " + index + " invalid for null cursor");
            } else {
                length = mCursorIndices != null ? mCursorIndices.size() : mCursor.getCount();
            }
            if (index < 0 || index >= length) {
                throw new IndexOutOfBoundsException("invalid index: " + index + " for length: " + length);
            }
        }
    }

    /**
     * Holds references to the cursor, lock and index list that were current when it was taken. It
     * uses no mLock and does no attachment check, so it stays readable after a swap or release.
     */
    private static final class InnerSnapshot<C extends Cursor, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> implements Snapshot<Item, Provider> {
        private final C mCursor;
        private final Object mCursorLock;
        private final SUIntArrayList mCursorIndices;
        private final CursorItemMapper<C, Item, Provider> mCursorItemMapper;

        private InnerSnapshot(SDCursorMusicSource<C, Item, Provider> musicSource) {
            this.mCursor = musicSource.mCursor;
            this.mCursorLock = musicSource.mCursorLock;
            // The list is copied, so a later hideMusicItem does not change the snapshot.
            this.mCursorIndices = musicSource.mCursorIndices != null ? new SUIntArrayList(musicSource.mCursorIndices.toArray()) : null;
            this.mCursorItemMapper = musicSource.mCursorItemMapper;
        }

        @Override
        public int getLength() {
            return mCursorIndices != null ? mCursorIndices.size() : mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Item get(int index) {
            if (mCursor == null) {
                throw new IndexOutOfBoundsException("index: " + index + " invalid for null cursor");
            }
            synchronized (mCursorLock) {
                mCursor.moveToPosition(mCursorIndices != null ? mCursorIndices.get(index) : index);
                return mCursorItemMapper.getItem(mCursor);
            }
        }
    }
}
