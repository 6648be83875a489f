/*
 * Keeps a playback queue that joins the items of several attached music sources end to end, and
 * lets callers select, move, hide and shuffle those items. Most public mutators wrap a private
 * ...OnQueueThread method in runOnQueueThread and return an SDFuture, and those methods assert
 * they run on mQueueThread, so the attachment list, selection and mapping change only on that
 * thread. Two index spaces are used: an internal index counts through the attachments in list
 * order, and a queue position is what callers see. mItemIndices maps a position to an internal
 * index, and when it is null the two are equal. The update helpers keep mSelectedIndex and
 * mItemIndices consistent under mLock, notifyChange then tells listeners outside the lock, and
 * getSnapshot freezes the state for readers on other threads.
 */
package uk.co.braratra.playback.queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueue;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.SDMusicQueueRemote;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDChainedFuture;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDMappedFuture;
import uk.co.braratra.playback.future.SDRunnableFuture;
import uk.co.braratra.playback.thread.SDMessageThread;
import uk.co.braratra.playback.thread.SDMessageThreadProvider;
import uk.co.braratra.playback.util.SDThreadUtil;
import uk.co.braratra.utils.SUArrayUtil;
import uk.co.braratra.utils.SUIntArrayList;
import uk.co.braratra.utils.SUMathUtil;
import uk.co.braratra.utils.SURandomUtil;

/**
 * Generic over the source, item and data-provider types so that attachments, snapshots and
 * returned items keep the caller's concrete types.
 */
public class SDDefaultMusicQueue<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider>
        implements SDMusicQueue<Source, Item, Provider> {

    /**
     * Attachments in queue order. Internal index 0 is the first item of the first attachment and
     * each later attachment's items follow on, so list order fixes every internal index.
     */
    private final List<MusicSourceAttachment<Source, Item, Provider>> mMusicSourceAttachments =
            new ArrayList<MusicSourceAttachment<Source, Item, Provider>>();
    /**
     * Thread on which all mutations run; release quits it only when mQueueThreadOwner is true.
     */
    private final SDMessageThread mQueueThread;
    /**
     * True only when the protected constructor created and started the thread itself.
     */
    private final boolean mQueueThreadOwner;
    /**
     * Listeners called by notifyChange; being a set, adding the same listener twice registers it
     * once.
     */
    private final Set<SDMusicQueueReader.OnMusicQueueChangeListener> mOnMusicQueueChangeListeners =
            new HashSet<SDMusicQueueReader.OnMusicQueueChangeListener>();
    /**
     * Guards the attachment list, listeners, selection and mapping, so getSnapshot and the
     * listener methods can read them from other threads while the queue thread changes them.
     */
    private final Object mLock = new Object();

    /**
     * Volatile because assertNotReleased reads it from any calling thread without taking mLock,
     * while only the queue thread writes it.
     */
    private volatile boolean mReleased;
    /**
     * Queue position of the selected item, or -1 when nothing is selected; being a position,
     * reading its item goes through mItemIndices first.
     */
    private int mSelectedIndex = -1;
    /**
     * Null means queue position i plays internal item i; otherwise entry i is the internal index
     * played at position i. Created lazily by shuffles, moves and shuffled adds, and dropped on
     * clear, removeShuffle, setMusicSource or when a removal empties the queue.
     */
    private SUIntArrayList mItemIndices;
    /**
     * Set by a shuffle and cleared only by removeShuffle; while true, new sources must support
     * shuffling and items that arrive through source updates go to random positions.
     */
    private boolean mShuffled;

    /**
     * Uses a thread the caller owns: release marks the queue released but leaves this thread
     * running.
     */
    public SDDefaultMusicQueue(final SDMessageThread queueThread) {

        this.mQueueThread = queueThread;
        this.mQueueThreadOwner = false;

    }

    /**
     * Creates and starts its own message thread, named after this class, and takes ownership of it
     * so release quits it.
     */
    protected SDDefaultMusicQueue(final SDMessageThreadProvider messageThreadProvider) {

        this.mQueueThread = messageThreadProvider.newMessageThread(SDDefaultMusicQueue.class.getSimpleName());
        this.mQueueThread.start();
        this.mQueueThreadOwner = true;

    }

    @Override
    public SDFuture<Void, QueueModificationException> release() {

        // The release step runs on the queue thread, where the assertQueueThread in
        // releaseOnQueueThread passes.
        return this.runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                releaseOnQueueThread();
            }
        });

    }

    /**
     * A second release fails assertNotReleased. Once mReleased is set, isShuffleSupported,
     * isShuffled, getSnapshot and the listener methods throw IllegalStateException.
     */
    private void releaseOnQueueThread() throws QueueModificationException {

        assertNotReleased();
        assertQueueThread();

        this.mReleased = true;

        // if we're the owner kill the queue thread
        if(this.mQueueThreadOwner) {
            this.mQueueThread.quit();
        }

    }

    /**
     * Attaches with a callback that may be invoked on any thread. The caller owns the returned
     * attachment and detaches it if it ends up not being kept.
     */
    private SDMusicSource.Attachment<? extends Item, ? extends Provider> attachMusicSource(final Source musicSource) {

        assertQueueThread();

        return musicSource.attach(new SDMusicSource.AttachmentCallback() {

            @Override
            public void onUpdateAvailable() {
                // Forwarded through runOrPost on the queue thread because onUpdateAvailable and
                // processUpdates assert that thread.
                SDDefaultMusicQueue.this.mQueueThread.runOrPost(new Runnable() {
                    @Override
                    public void run() {
                        SDDefaultMusicQueue.this.onUpdateAvailable();
                    }
                });
            }
        });

    }

    /**
     * Runs when a source reports an update: applies every attachment's pending update, then
     * notifies listeners once for all of them.
     */
    protected void onUpdateAvailable() {

        assertQueueThread();
        processUpdates();
        notifyChange();

    }

    /**
     * Walks the attachments in list order, so when attachment i is processed every earlier
     * attachment has already had update() applied and reports its new length.
     */
    private void processUpdates() {

        assertQueueThread();

        // apply each source's pending update to our item indices
        synchronized(this.mLock) {
            for(int i = 0; i < this.mMusicSourceAttachments.size(); i++) {

                final SDMusicSource.UpdateMap<? extends Item> updateMap =
                        this.mMusicSourceAttachments.get(i).getAttachment().update();

                // A null UpdateMap means that attachment has nothing pending.
                if(updateMap != null) {
                    processUpdate(updateMap, i);
                }

            }
        }

    }

    /**
     * Applies one attachment's UpdateMap to the selection and mapping. resultingIndices has one
     * entry per item the attachment now holds: the item's former index in that attachment, or -1
     * for a new item; existingLength is the attachment's length before the update. Removals are
     * applied first, then additions, then the selection follows its item if it survived. Example:
     * old [A,B,C] and new [C,X,A] give resultingIndices [2,-1,0] with existingLength 3, so B is
     * removed and X is added at new index 1.
     */
    private void processUpdate(final SDMusicSource.UpdateMap<? extends Item> updateMap, final int attachmentIndex) {

        assertQueueThread();

        final int[] resultingIndices = updateMap.getResultingIndices();
        final int existingLength = updateMap.getExistingLength();
        // getLength already reports this attachment's new length, so swapping it back for
        // existingLength gives the total before the update: a total of 10 with the attachment
        // grown from 3 to 4 gives 10 - 4 + 3 = 9. Each removal and addition below steps it down or
        // up by one.
        int updatedLength = getLength() - resultingIndices.length + existingLength;

        final int previousSelectedIndex = this.mSelectedIndex;
        // Internal index of this attachment's first item, the sum of the earlier attachments'
        // lengths.
        final int attachmentStartIndex = getQueueItemIndex(attachmentIndex);
        int selectedAttachmentIndex;

        // Works out the selected item's index inside this attachment in the old layout: the
        // selected position is mapped to its internal index, which must fall in [start, start +
        // existingLength). Otherwise -1 means the selection is in another attachment or absent.
        if(this.mSelectedIndex != -1) {

            final int itemSelectedIndex;

            if(this.mItemIndices != null) {
                itemSelectedIndex = this.mItemIndices.get(this.mSelectedIndex);
            }

            else {
                itemSelectedIndex = this.mSelectedIndex;
            }

            if(itemSelectedIndex >= attachmentStartIndex && itemSelectedIndex < attachmentStartIndex + existingLength) {
                selectedAttachmentIndex = itemSelectedIndex - attachmentStartIndex;
            }

            else {
                selectedAttachmentIndex = -1;
            }

        }

        else {
            selectedAttachmentIndex = -1;
        }

        // we're interested in updating the item indices of any items that have been removed first
        // in order to work out which these are we'll need to iterate over the existing length
        final Set<Integer> removeIndices = new LinkedHashSet<Integer>();

        for(int i = 0; i < existingLength; i++) {
            removeIndices.add(i);
        }

        // then remove the ones that have new indices (aka the retained ones)
        for(final int index : resultingIndices) {
            removeIndices.remove(index);
        }

        // then iterate over all the removed ones and update their indices
        final List<Integer> removeQueueIndices = new ArrayList<Integer>(removeIndices.size());

        for(final Integer existingIndex : removeIndices) {
            // checkRange is false because an old index can be past the attachment's new length.
            // With a mapping present, the position is found through mItemIndices, which still
            // reflects the old layout at this point.
            removeQueueIndices.add(getQueueItemIndex(attachmentIndex, existingIndex, false));
        }

        // sort the removed indices so that we can remove them from the highest to the lowest
        Collections.sort(removeQueueIndices);

        // Removing from the highest queue position down keeps the lower positions still to be
        // removed valid. updatedLength is decremented first because updateIndicesOnRemove expects
        // the length after the removal.
        for(int i = removeQueueIndices.size() - 1; i >= 0; i--) {
            final int removeIndex = removeQueueIndices.get(i);
            updatedLength--;
            updateIndicesOnRemove(removeIndex, updatedLength);
        }

        // now we're interested in adding all the new / undefined indices (aka the -1s)
        final List<Integer> newIndices = new ArrayList<Integer>();

        // The loop index of a -1 entry is the new item's index in the attachment's new list.
        for(int i = 0; i < resultingIndices.length; i++) {

            if(resultingIndices[i] == -1) {
                newIndices.add(i);
            }

        }

        for(final Integer newIndex : newIndices) {
            updatedLength++;

            // if the queue isn't shuffled then simply add at the correct position and continue
            if(!this.mShuffled) {
                // The new item's internal index also serves as its queue position; with no mapping
                // only the selection shifts, otherwise larger internal indices move up by one.
                updateIndicesOnAdd(newIndex + attachmentStartIndex, 1, updatedLength, null);
                continue;
            }

            // otherwise add the new item at its internal position, then move it to a random queue position
            updateIndicesOnAdd(newIndex + attachmentStartIndex, 1, updatedLength, new int[] {0});
            // The {0} move array gives the item the internal index equal to its insert position;
            // updateIndicesOnMove then relocates it to a position drawn by SURandomUtil.randomInt
            // between 0 and updatedLength.
            updateIndicesOnMove(newIndex + attachmentStartIndex, SURandomUtil.randomInt(0, updatedLength));
        }

        // update the selected index if necessary
        if(previousSelectedIndex != -1 && this.mSelectedIndex == -1 && updatedLength > 0) {
            this.mSelectedIndex = 0;
        }

        // The selection was not in this attachment, so the remove and add steps have already
        // adjusted it.
        if(selectedAttachmentIndex == -1) {
            return;
        }

        // follow the previously selected item to its new position
        final int foundSelectedAttachmentIndex = SUArrayUtil.indexOf(selectedAttachmentIndex, resultingIndices);

        if(foundSelectedAttachmentIndex == -1) {
            return;
        }

        this.mSelectedIndex = getQueueItemIndex(attachmentIndex, foundSelectedAttachmentIndex);

    }

    @Override
    public SDFuture<Void, QueueModificationException> shuffle() {

        // isShuffleSupported runs on the calling thread, so an unsupported source throws
        // IllegalStateException here rather than through the future.
        if(!isShuffleSupported()) {
            throw new IllegalStateException("shuffle not supported");
        }

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                shuffleOnQueueThread();
            }
        });

    }

    /**
     * Installs the given array, as given, as the position-to-internal mapping on the queue thread.
     * It leaves mShuffled unchanged and does not notify listeners.
     */
    protected SDFuture<Void, QueueModificationException> setItemIndices(final int[] itemIndices) {

        if(!isShuffleSupported()) {
            throw new IllegalStateException("shuffle not supported");
        }

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {
            @Override
            public void executeVoid() throws QueueModificationException {
                mItemIndices = new SUIntArrayList(itemIndices);
            }
        });

    }

    /**
     * Reuses any existing mapping, so shuffling a queue that was moved or shuffled before permutes
     * its current order. With a selection, the selected item keeps its queue position and only the
     * items before it and those after it are shuffled, each group among itself; without one, the
     * whole order is shuffled.
     */
    private void shuffleOnQueueThread() throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {
            this.mShuffled = true;

            // generate the item indices if they don't already exist
            final int lengthBeforeShuffle = getLength();

            // With no mapping yet, the identity order for the current length is the starting
            // point.
            if(this.mItemIndices == null) {
                this.mItemIndices = new SUIntArrayList(generateItemIndices(lengthBeforeShuffle));
            }

            // if we don't have a selected index just shuffle the whole playlist
            if(this.mSelectedIndex == -1) {
                this.mItemIndices.shuffle();
            }

            // if we have a selected index then shuffle to the left and then to the right of the selected index
            else {
                this.mItemIndices.shuffleRange(0, this.mSelectedIndex);

                // handle case where we're at the end of the queue length
                if(this.mSelectedIndex != lengthBeforeShuffle - 1) {
                    this.mItemIndices.shuffleRange(this.mSelectedIndex + 1, lengthBeforeShuffle);
                }

            }

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> removeShuffle() {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                removeShuffleOnQueueThread();
            }
        });

    }

    /**
     * Dropping the mapping returns every item to its internal, source order. A queue reordered
     * only by moves keeps its mapping here, because mShuffled is still false.
     */
    private void removeShuffleOnQueueThread() throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {

            if(!this.mShuffled) {
                return;
            }

            this.mShuffled = false;
            this.mItemIndices = null;
        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> setMusicSource(final Source musicSource) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                setMusicSourceOnQueueThread(musicSource);
            }
        });

    }

    /**
     * Replaces all attachments with one for musicSource. The new source is attached before the
     * shuffle check because only its attachment can report isShuffleSupported.
     */
    private void setMusicSourceOnQueueThread(final Source musicSource) throws QueueModificationException {

        assertQueueThread();

        final SDMusicSource.Attachment<? extends Item, ? extends Provider> attachment =
                attachMusicSource(musicSource);

        synchronized(this.mLock) {

            // throw an exception if the source doesn't support shuffling but we require it
            if(this.mShuffled && !attachment.isShuffleSupported()) {
                attachment.detach();
                throw new QueueModificationException("queue is shuffled but source: " + musicSource + " doesn't support shuffling");
            }

            // Old attachments are detached before the list is cleared, since after clearing they
            // can no longer be reached.
            for(final MusicSourceAttachment<Source, Item, Provider> musicSourceAttachment : this.mMusicSourceAttachments) {
                musicSourceAttachment.getAttachment().detach();
            }

            this.mMusicSourceAttachments.clear();
            this.mMusicSourceAttachments.add(new MusicSourceAttachment<Source, Item, Provider>(musicSource, attachment));

            // Selection and mapping belong to the old items, so both are reset.
            this.mSelectedIndex = -1;
            this.mItemIndices = null;

            // Asks for a fresh shuffle through the public shuffle(), which checks support and goes
            // through runOnQueueThread.
            if(this.mShuffled) {
                shuffle();
            }

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> addMusicSource(final Source musicSource) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                addMusicSourceOnQueueThread(musicSource);
            }
        });

    }

    /**
     * Appends a source after all others. currentLength, read before the add, is the new items'
     * first internal index and queue position, and getLength() read after it is the total passed
     * to updateIndicesOnAdd.
     */
    private void addMusicSourceOnQueueThread(final Source musicSource) throws QueueModificationException {

        assertQueueThread();

        final SDMusicSource.Attachment<? extends Item, ? extends Provider> attachment =
                attachMusicSource(musicSource);

        synchronized(this.mLock) {

            // throw an exception if the source doesn't support shuffling but we require it
            if(this.mShuffled && !attachment.isShuffleSupported()) {
                attachment.detach();
                throw new QueueModificationException("queue is shuffled but source: " + musicSource + " doesn't support shuffling");
            }

            final int currentLength = getLength();
            this.mMusicSourceAttachments.add(new MusicSourceAttachment<Source, Item, Provider>(musicSource, attachment));
            final int newLength = attachment.getLength();

            int[] moveIndices = null;

            // moveIndices starts as 0..n-1 and an SUIntArrayList built on it is shuffled; the
            // order moveIndices then holds is the order the new items get. Example: 5 existing
            // items and a 3-item source with moveIndices [2,0,1] append internal 7, 5, 6 at
            // positions 5 to 7.
            if(this.mShuffled) {
                moveIndices = generateItemIndices(newLength);
                new SUIntArrayList(moveIndices).shuffle();
            }

            updateIndicesOnAdd(currentLength, newLength, getLength(), moveIndices);

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> addMusicSource(final Source musicSource, final int index) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                addMusicSourceOnQueueThread(musicSource, index);
            }
        });

    }

    /**
     * Inserts a source at attachment index, from 0 to the current count; index equal to the count
     * appends.
     */
    private void addMusicSourceOnQueueThread(final Source musicSource, final int index) throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {

            // throw an exception if the index is invalid
            if(index > this.mMusicSourceAttachments.size() || index < 0) {
                throw new QueueModificationException("index: " + index + " out of range for size: " + this.mMusicSourceAttachments.size());
            }

            final SDMusicSource.Attachment<? extends Item, ? extends Provider> attachment =
                    attachMusicSource(musicSource);

            // throw an exception if the source doesn't support shuffling but we require it
            if(this.mShuffled && !attachment.isShuffleSupported()) {
                attachment.detach();
                throw new QueueModificationException("queue is shuffled but source: " + musicSource + " doesn't support shuffling");
            }

            this.mMusicSourceAttachments.add(index, new MusicSourceAttachment<Source, Item, Provider>(musicSource, attachment));
            // With the attachment now in the list, this is the sum of the earlier attachments'
            // lengths: the new items' first internal index, also used as their insert position in
            // the mapping.
            final int currentLength = getQueueItemIndex(index);
            final int newLength = attachment.getLength();

            int[] moveIndices = null;

            if(this.mShuffled) {
                moveIndices = generateItemIndices(newLength);
                new SUIntArrayList(moveIndices).shuffle();
            }

            updateIndicesOnAdd(currentLength, newLength, getLength(), moveIndices);

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> removeMusicSource(final Source musicSource) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                removeMusicSourceOnQueueThread(musicSource);
            }
        });

    }

    /**
     * Removes a source's items and then its attachment. A source that is not attached throws
     * QueueModificationException.
     */
    private void removeMusicSourceOnQueueThread(final Source musicSource) throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {
            // The probe has a null attachment; equals compares only the source, so indexOf finds
            // the attached entry.
            final int attachmentIndex = this.mMusicSourceAttachments.indexOf(new MusicSourceAttachment<Source, Item, Provider>(musicSource, null));

            if(attachmentIndex == -1) {
                throw new QueueModificationException("music source not attached to queue: " + musicSource);
            }
            final int currentLength = getLength();
            final MusicSourceAttachment<Source, Item, Provider> attachment = this.mMusicSourceAttachments.get(attachmentIndex);
            final int removeLength = attachment.getAttachment().getLength();

            final SUIntArrayList removeIndices = new SUIntArrayList(removeLength);

            for(int i = 0; i < removeLength; i++) {
                // Each item's queue position is found while the attachment is still in the list,
                // since getQueueItemIndex needs it there.
                removeIndices.add(getQueueItemIndex(attachmentIndex, i, true));
            }

            removeIndices.sort();

            this.mMusicSourceAttachments.remove(attachmentIndex);

            // Removing the last source empties the queue, so selection and mapping are reset
            // without stepping through each item.
            if(this.mMusicSourceAttachments.size() == 0) {
                updateIndicesOnClear();
            }

            else {

                for(int i = 0; i < removeLength; i++) {
                    // Positions are removed from highest to lowest so lower ones stay valid, and
                    // step i passes currentLength - i - 1. Example: 6 items and positions {1,4}:
                    // remove 4 with length 5, then 1 with length 4.
                    updateIndicesOnRemove(removeIndices.get(removeLength - i - 1), currentLength - i - 1);
                }

            }

            // The attachment has left the list and the index bookkeeping is done, so it is
            // detached last.
            attachment.getAttachment().detach();

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> clearMusicSources() {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                clearMusicSourcesOnQueueThread();
            }
        });

    }

    /**
     * An empty queue returns without notifying; otherwise every attachment is detached and
     * selection and mapping are reset.
     */
    private void clearMusicSourcesOnQueueThread() throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {

            if(this.mMusicSourceAttachments.size() == 0) {
                return;
            }

            for(final MusicSourceAttachment<Source, Item, Provider> attachment : this.mMusicSourceAttachments) {
                attachment.getAttachment().detach();
            }

            this.mMusicSourceAttachments.clear();
            updateIndicesOnClear();
        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> hideMusicItem(final Item item, final int index) {

        // Chains two queue-thread steps. The first checks, under mLock, that item is at queue
        // position index and asks the owning attachment to hide the item by its attachment-local
        // index; the chain continues with that future, its SourceModificationException mapped to
        // QueueModificationException. The second step pulls the source's resulting update through
        // processUpdates and notifies listeners.
        return new SDChainedFuture.Builder<Void, QueueModificationException>(this.mQueueThread)
                .chainResult(pendOnQueueThreadChainResult(new SDRunnableFuture.Executor<SDFuture<Void, ? extends QueueModificationException>, QueueModificationException>() {
                    @Override
                    public SDFuture<Void, ? extends QueueModificationException> execute() throws QueueModificationException {

                        final AttachmentItemIndex attachmentItemIndex;
                        final MusicSourceAttachment<Source, Item, Provider> attachment;

                        synchronized(mLock) {

                            try {
                                // An index past the queue length surfaces as
                                // IndexOutOfBoundsException from the lookup and is turned into the
                                // future's QueueModificationException.
                                attachmentItemIndex = getAttachmentItemIndex(index);
                            }

                            catch(final IndexOutOfBoundsException e) {
                                throw new QueueModificationException(e);
                            }

                            attachment = mMusicSourceAttachments.get(attachmentItemIndex.getAttachmentIndex());

                            // item is the same as that at the specified index
                            final Item resultingItem =
                                    attachment.getAttachment().get(attachmentItemIndex.getAttachmentItemIndex());

                            // Hiding is refused when the caller's item no longer sits at index, so
                            // a different item is not hidden.
                            if(!resultingItem.equals(item)) {
                                throw new QueueModificationException("expected item: " + item + " at index: " + index + " but was: " + resultingItem);
                            }

                        }

                        // hide the music item in the music source that it belongs to
                        return attachment.getAttachment()
                                .hideMusicItem(attachmentItemIndex.getAttachmentItemIndex())
                                .mapException(new SDMappedFuture.ExceptionMap<Void, SDMusicSource.SourceModificationException, QueueModificationException>() {
                                    @Override
                                    public QueueModificationException getException(final SDMusicSource.SourceModificationException e) {
                                        return new QueueModificationException(e);
                                    }
                                });

                    }
                })).chain(this.pendOnQueueThread(new VoidExecutor<QueueModificationException>() {
                    @Override
                    public void executeVoid() throws QueueModificationException {
                        processUpdates();
                        notifyChange();
                    }
                })).build().execute();

    }

    @Override
    public SDFuture<Void, QueueModificationException> moveMusicItem(final Item musicItem, final int from, final int to) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                moveMusicItemOnQueueThread(musicItem, from, to);
            }
        });

    }

    /**
     * Both indices are queue positions and must lie in [0, length). The item at from must equal
     * item or the move fails with QueueModificationException.
     */
    private void moveMusicItemOnQueueThread(final Item item, final int from, final int to) throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {
            final int currentLength = getLength();

            // throw an exception if the from index is invalid
            if(from < 0 || from >= currentLength) {
                throw new QueueModificationException("from index: " + from + " invalid for length: " + currentLength);
            }

            // throw an exception if the to index is invalid
            if(to < 0 || to >= currentLength) {
                throw new QueueModificationException("to index: " + to + " invalid for length: " + currentLength);
            }

            final AttachmentItemIndex attachmentItemIndex = getAttachmentItemIndex(from);
            final MusicSourceAttachment<Source, Item, Provider> attachment =
                    this.mMusicSourceAttachments.get(attachmentItemIndex.getAttachmentIndex());

            // item is the same as that at the specified index
            final Item resultingItem =
                    attachment.getAttachment().get(attachmentItemIndex.getAttachmentItemIndex());

            if(!resultingItem.equals(item)) {
                throw new QueueModificationException("expected item: " + item + " at index: " + from + " but was: " + resultingItem);
            }

            // optimisation - if the from and to indices are the same then there's no need to proceed
            if(from == to) {
                return;
            }

            updateIndicesOnMove(from, to);

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> setSelectedIndex(final int index) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                setSelectedIndexOnQueueThread(index);
            }
        });

    }

    /**
     * -1 clears the selection; any other value must be a position in [0, length). Asking for the
     * current selection returns without notifying.
     */
    private void setSelectedIndexOnQueueThread(final int index) throws QueueModificationException {

        assertQueueThread();

        synchronized(this.mLock) {

            if(index == this.mSelectedIndex) {
                return;
            }

            final int length = getLength();

            if(index == -1) {
                this.mSelectedIndex = index;
            }

            else if(index < 0 || index >= length) {
                throw new QueueModificationException("invalid index: " + index + " for length: " + length);
            }

            else {
                this.mSelectedIndex = index;
            }

        }

        notifyChange();

    }

    @Override
    public SDFuture<Void, QueueModificationException> offsetSelectedIndex(final int offset, final boolean wrap) {

        return runOnQueueThread(new VoidExecutor<QueueModificationException>() {

            @Override
            public void executeVoid() throws QueueModificationException {
                offsetSelectedIndexOnQueueThread(offset, wrap);
            }
        });

    }

    /**
     * Moves the selection by offset positions. An offset of 0 returns before the selection check,
     * so it succeeds even with nothing selected.
     */
    private void offsetSelectedIndexOnQueueThread(final int offset, final boolean wrap) throws QueueModificationException {

        assertQueueThread();

        // nothing to do if the offset is 0
        if(offset == 0) {
            return;
        }

        // throw an exception if there's no selected index to perform the offset on
        synchronized(this.mLock) {

            if(this.mSelectedIndex == -1) {
                throw new QueueModificationException("invalid offset: " + offset + " with no selected index: " + this.mSelectedIndex);
            }

            final int unboundedIndex = this.mSelectedIndex + offset;
            final int length = getLength();
            final int boundedIndex;

            // if we're wrapping, we're not interested about bounds ...
            if(wrap) {
                // floorMod folds the index into [0, length): selected 1, offset -3, length 5 gives
                // -2, folded to 3. Without wrap the same case throws.
                boundedIndex = SUMathUtil.floorMod(unboundedIndex, length);
            }

            else {
                boundedIndex = unboundedIndex;
            }

            // ... otherwise out of range indices are invalid
            if(boundedIndex < 0 || boundedIndex >= length) {
                throw new QueueModificationException("invalid index: " + boundedIndex + " for length: " + length + " when offset: " + offset + " is applied to current selected index: " + this.mSelectedIndex + " without wrapping");
            }

            this.mSelectedIndex = boundedIndex;
        }

        notifyChange();

    }

    @Override
    public boolean isShuffleSupported() {

        // Callable from any thread. With no attachments the loop is empty and the result is true.
        assertNotReleased();

        synchronized(this.mLock) {

            // note - shuffle is only supported if all sources support it
            for(final MusicSourceAttachment<Source, Item, Provider> musicSourceAttachment : this.mMusicSourceAttachments) {

                if(!musicSourceAttachment.getAttachment().isShuffleSupported()) {
                    return false;
                }

            }

        }

        return true;

    }

    @Override
    public boolean isShuffled() {

        // Reads mShuffled without mLock.
        assertNotReleased();

        return this.mShuffled;

    }

    /**
     * Records length items inserted at queue position index into a queue of updatedLength items
     * afterwards; index is also the new items' first internal index. moveIndices, when given,
     * orders the new items: entry k is the offset from index of the internal index placed at
     * position index + k. Example: mapping [2,0,1] with 2 items added at 3 and no moveIndices
     * gives [2,0,1,3,4].
     */
    private void updateIndicesOnAdd(final int index, final int length, final int updatedLength, final int[] moveIndices) {

        assertQueueThread();

        // optimisation - if the length is 0 then there's no need to proceed
        if(length == 0) {
            return;
        }

        // throw an exception if the length is negative
        if(length < 0) {
            throw new IllegalArgumentException("invalid add count: " + length);
        }

        // throw an exception if the index is negative
        if(index < 0) {
            throw new IllegalArgumentException("invalid add index: " + index);
        }

        // throw an exception if the index and length are out of bounds for the new length
        if(index + length > updatedLength) {
            throw new IllegalArgumentException("invalid add index: " + index + " and count: " + length + " for new length: " + updatedLength);
        }

        // throw an exception if the move indices length and length don't match
        if(moveIndices != null && moveIndices.length != length) {
            throw new IllegalArgumentException("invalid assigned indices length: " + moveIndices.length + " for add count: " + length);
        }

        // update the selected index if necessary
        final int existingSelectedIndex = this.mSelectedIndex;
        final int nextSelectedIndex;

        // Example: selected 2 with three items added at 1 becomes 5; added at 3 it stays 2.
        if(existingSelectedIndex == -1) {
            nextSelectedIndex = -1;
        }

        // if the items are added at or before the selected index, shift it by the added length
        else if(index <= existingSelectedIndex) {
            nextSelectedIndex = existingSelectedIndex + length;
        }

        // otherwise no adjust is required
        else {
            nextSelectedIndex = existingSelectedIndex;
        }

        this.mSelectedIndex = nextSelectedIndex;

        // if there are no item indices and none were assigned, we're done
        if(this.mItemIndices == null && moveIndices == null) {
            return;
        }

        // otherwise generate the item indices for the length before the add
        if(this.mItemIndices == null) {
            this.mItemIndices = new SUIntArrayList(generateItemIndices(updatedLength - length));
        }

        // generate the item indices for appending from the length
        final int[] addIndices;

        // if the move indices are null, generate add indices from the length
        if(moveIndices == null) {
            addIndices = generateItemIndices(length);
        }

        // otherwise assign the move indices
        else {
            // Copied so the caller's array is not changed by the offsetting below.
            addIndices = Arrays.copyOf(moveIndices, moveIndices.length);
        }

        // offset the item indices by index, as mItemIndices already contains offset values
        for(int i = 0; i < addIndices.length; i++) {
            addIndices[i] += index;
        }

        // shift the existing item indices at or after the index by the added length
        for(int i = 0; i < this.mItemIndices.size(); i++) {
            final int itemIndex = this.mItemIndices.get(i);

            // Example: mapping [3,0,2,1] with one item added at 2: values 3 and 2 become 4 and 3,
            // giving [4,0,3,1], and inserting 2 at position 2 gives [4,0,2,3,1].
            if(itemIndex >= index) {
                this.mItemIndices.set(i, itemIndex + length);
            }

        }

        // add new item indices at index position
        this.mItemIndices.addAll(addIndices, index);

    }

    /**
     * Records removal of the item at queue position index, updatedLength being the length after
     * it; index may equal updatedLength, the old last position. The selection stays if the removed
     * position is after it, stays in place when it was the selected one so the next item takes it,
     * and otherwise drops by one, then is clamped to the new last position. Examples: selected 3
     * and remove 1 gives 2; selected 3 and remove 3 with 3 left gives 2.
     */
    private void updateIndicesOnRemove(final int index, final int updatedLength) {

        assertQueueThread();

        // throw an exception if the index is negative
        if(index < 0) {
            throw new IllegalArgumentException("invalid remove index: " + index);
        }

        // throw an exception if the index and length are out of bounds for the new length
        if(index > updatedLength) {
            throw new IllegalArgumentException("invalid remove index: " + index + " for new length: " + updatedLength);
        }

        // update the selected index if necessary
        final int nextSelectedIndex;

        // An emptied queue has nothing to select.
        if(updatedLength == 0 || this.mSelectedIndex == -1) {
            nextSelectedIndex = -1;
        }

        else if(index > this.mSelectedIndex) {
            nextSelectedIndex = this.mSelectedIndex;
        }

        else {
            final int removeSelectedIndex = this.mSelectedIndex - Math.min(this.mSelectedIndex - index, 1);
            nextSelectedIndex = Math.min(removeSelectedIndex, updatedLength - 1);
        }

        this.mSelectedIndex = nextSelectedIndex;

        // if the item indices exist then we need to remove the corresponding item, and adjust the indices as necessary
        if(this.mItemIndices != null) {

            // optimisation, rather than hunting down the highest item index in the remove range we'll simply clear if updated length is 0
            if(updatedLength == 0) {
                this.mItemIndices = null;
            }

            else {
                // The removed entry leaves a gap in the internal indices, so every larger one
                // drops by one to keep them contiguous. Example: [2,0,3,1] with position 0
                // (internal 2) removed gives [0,2,1].
                final int removedItemIndex = this.mItemIndices.remove(index);

                // decrement any item indices above the removed one
                for(int i = 0; i < this.mItemIndices.size(); i++) {
                    final int itemIndex = this.mItemIndices.get(i);

                    if(itemIndex >= removedItemIndex) {
                        this.mItemIndices.set(i, itemIndex - 1);
                    }

                }

            }

        }

    }

    /**
     * Moves the item at queue position from to position to, shifting the items between them by
     * one. The moved item itself takes to; from 1 to 4 with selected 3 gives 2; from 4 to 1 with
     * selected 2 gives 3.
     */
    private void updateIndicesOnMove(final int from, final int to) {

        assertQueueThread();

        final int length = getLength();

        // throw an exception if the from index is invalid
        if(from < 0 || from >= length) {
            throw new IllegalArgumentException("invalid from index: " + from + " for length: " + length);
        }

        // throw an exception if the to index is invalid
        if(to < 0 || to >= length) {
            throw new IllegalArgumentException("invalid to index: " + to + " for length: " + length);
        }

        // optimisation - if the from and to indices are the same then there's no need to proceed
        if(from == to) {
            return;
        }

        // update the selected index if necessary
        final int nextSelectedIndex;

        if(this.mSelectedIndex == -1) {
            nextSelectedIndex = -1;
        }

        // if the selected index is the from index...
        else if(this.mSelectedIndex == from) {
            nextSelectedIndex = to;
        }

        // if the selected index is greater than the from and to indices, no adjust is required
        else if(this.mSelectedIndex > from && this.mSelectedIndex > to) {
            nextSelectedIndex = this.mSelectedIndex;
        }

        // if the selected index is less than both the from and to indices, no adjust is required
        else if(this.mSelectedIndex < from && this.mSelectedIndex < to) {
            nextSelectedIndex = this.mSelectedIndex;
        }

        // item moved forwards past the selected index
        else if(from < to) {
            nextSelectedIndex = this.mSelectedIndex - 1;
        }

        // item moved backwards past the selected index
        else {
            nextSelectedIndex = this.mSelectedIndex + 1;
        }

        this.mSelectedIndex = nextSelectedIndex;

        // in order to implement this we need to ensure the item indices are available
        if(this.mItemIndices == null) {
            // A move needs a mapping, so the identity order is created first.
            this.mItemIndices = new SUIntArrayList(generateItemIndices(length));
        }

        // Removing and then inserting leaves the moved entry at exactly position to.
        this.mItemIndices.add(to, this.mItemIndices.remove(from));

    }

    /**
     * Drops the selection and mapping, for when no items remain.
     */
    private void updateIndicesOnClear() {

        assertQueueThread();

        this.mSelectedIndex = -1;
        this.mItemIndices = null;

    }

    @Override
    public SDMusicQueueRemote.Snapshot<Source, Item, Provider> getSnapshot() {

        // Callable from any thread. Built under mLock so the selection, mapping and attachment
        // list are read together.
        assertNotReleased();

        synchronized(this.mLock) {
            return new InnerSnapshot<Source, Item, Provider>(this);
        }

    }

    @Override
    public void addOnChangeListener(final SDMusicQueueReader.OnMusicQueueChangeListener onMusicQueueChangeListener) {

        // Callable from any thread; guarded by mLock because notifyChange copies the set under the
        // same lock.
        assertNotReleased();

        synchronized(this.mLock) {
            this.mOnMusicQueueChangeListeners.add(onMusicQueueChangeListener);
        }

    }

    @Override
    public boolean removeOnChangeListener(final SDMusicQueueReader.OnMusicQueueChangeListener onMusicQueueChangeListener) {

        assertNotReleased();

        synchronized(this.mLock) {
            return this.mOnMusicQueueChangeListeners.remove(onMusicQueueChangeListener);
        }

    }

    /**
     * Listeners run on the calling thread, outside mLock, after the change has been applied.
     */
    private void notifyChange() {

        final Set<SDMusicQueueReader.OnMusicQueueChangeListener> onMusicQueueChangeListeners;

        // copy to avoid concurrent modification if listener changes itself / others
        synchronized(this.mLock) {
            onMusicQueueChangeListeners = new HashSet<SDMusicQueueReader.OnMusicQueueChangeListener>(this.mOnMusicQueueChangeListeners);
        }

        for(final SDMusicQueueReader.OnMusicQueueChangeListener onMusicQueueChangeListener : onMusicQueueChangeListeners) {
            onMusicQueueChangeListener.onMusicQueueChange();
        }

    }

    /**
     * Sums the attachments' live lengths, so the result changes as soon as any attachment's
     * update() has run.
     */
    private int getLength() {

        assertQueueThread();

        int length = 0;

        for(final MusicSourceAttachment<Source, Item, Provider> musicSourceAttachment : this.mMusicSourceAttachments) {
            length += musicSourceAttachment.getAttachment().getLength();
        }

        return length;

    }

    /**
     * Maps a queue position to its attachment and index within it: the mapping gives the internal
     * index, then attachment lengths are subtracted in list order until it fits. Example: lengths
     * [3,5] and internal index 4 give attachment 1, item 1. An internal index past the total
     * throws IndexOutOfBoundsException.
     */
    private AttachmentItemIndex getAttachmentItemIndex(final int index) {

        if(index < 0) {
            throw new IndexOutOfBoundsException("invalid index: " + index);
        }

        assertQueueThread();
        int internalIndex = this.mItemIndices != null ? this.mItemIndices.get(index) : index;
        int length = 0;

        for(int i = 0; i < this.mMusicSourceAttachments.size(); i++) {
            final int attachmentLength = this.mMusicSourceAttachments.get(i).getAttachment().getLength();

            if(internalIndex < attachmentLength) {
                return new AttachmentItemIndex(i, internalIndex);
            }

            length += attachmentLength;
            internalIndex -= attachmentLength;
        }

        throw new IndexOutOfBoundsException("invalid index: " + index + " for length: " + length);

    }

    /**
     * Checked form: an item index at or past the attachment's length throws.
     */
    private int getQueueItemIndex(final int attachmentIndex, final int attachmentItemIndex) {

        assertQueueThread();

        return getQueueItemIndex(attachmentIndex, attachmentItemIndex, true);

    }

    /**
     * Maps an attachment and an item index in it to a queue position: the internal index is the
     * earlier attachments' total plus the item index, and with a mapping its position is found by
     * searching mItemIndices. checkRange false lets the item index go past the attachment's
     * current length, as processUpdate needs for old indices.
     */
    private int getQueueItemIndex(final int attachmentIndex, final int attachmentItemIndex, final boolean checkRange) {

        assertQueueThread();

        if(attachmentIndex >= this.mMusicSourceAttachments.size() || attachmentIndex < 0) {
            throw new IndexOutOfBoundsException("attachment index: " + attachmentIndex + " out of range for length: " + this.mMusicSourceAttachments.size());
        }

        final SDMusicSource.Attachment attachment = this.mMusicSourceAttachments.get(attachmentIndex).mAttachment;

        if((checkRange && attachmentItemIndex >= attachment.getLength()) || attachmentItemIndex < 0) {
            throw new IndexOutOfBoundsException("item index: " + attachmentItemIndex + " out of range for length: " + attachment.getLength());
        }

        int queueIndex = 0;

        for(int i = 0; i < attachmentIndex; i++) {
            queueIndex += this.mMusicSourceAttachments.get(i).getAttachment().getLength();
        }

        // apply the item indices as required
        if(this.mItemIndices != null) {
            return this.mItemIndices.indexOf(queueIndex + attachmentItemIndex);
        }

        // or just return
        else {
            return queueIndex + attachmentItemIndex;
        }

    }

    /**
     * Returns the internal index of the attachment's first item, the total length of earlier
     * attachments; unlike the overloads it is not mapped through mItemIndices.
     */
    private int getQueueItemIndex(final int attachmentIndex) {

        assertQueueThread();

        if(attachmentIndex >= this.mMusicSourceAttachments.size() || attachmentIndex < 0) {
            throw new IndexOutOfBoundsException("attachment index: " + attachmentIndex + " out of range for length: " + this.mMusicSourceAttachments.size());
        }

        int queueIndex = 0;

        for(int i = 0; i < attachmentIndex; i++) {
            queueIndex += this.mMusicSourceAttachments.get(i).getAttachment().getLength();
        }

        return queueIndex;

    }

    /**
     * Runs the executor on mQueueThread through SDThreadUtil and returns its future.
     */
    private <R, E extends Exception> SDFuture<R, E> runOnQueueThread(final SDRunnableFuture.Executor<R, E> executor) {
        return SDThreadUtil.runOnThread(executor, this.mQueueThread);
    }

    /**
     * Wraps the executor as a pending step on mQueueThread for an SDChainedFuture.Builder, as
     * hideMusicItem does.
     */
    private <R, E extends Exception> SDChainedFuture.PendingFuture<R, E> pendOnQueueThread(final SDRunnableFuture.Executor<R, E> executor) {
        return SDThreadUtil.pendOnThread(executor, this.mQueueThread);
    }

    /**
     * Same, for a step whose result is itself a future that the chain continues with.
     */
    private <R, E extends Exception> SDChainedFuture.PendingFuture<SDFuture<R, ? extends E>, E> pendOnQueueThreadChainResult(final SDRunnableFuture.Executor<SDFuture<R, ? extends E>, E> executor) {
        return SDThreadUtil.pendOnThreadChainResult(executor, this.mQueueThread);
    }

    private void assertNotReleased() {

        if(this.mReleased) {
            throw new IllegalStateException("queue released");
        }

    }

    /**
     * Throws IllegalStateException on any other thread; the index helpers call it so state changes
     * off the queue thread fail at once.
     */
    private void assertQueueThread() {

        if(!this.mQueueThread.isCurrentThread()) {
            throw new IllegalStateException("expected queue thread but was " + Thread.currentThread());
        }

    }

    private int[] generateItemIndices(final int length) {
        return generateRange(0, length);
    }

    /**
     * Returns maxIndex values counting up from minIndex, so maxIndex is a count, not an end.
     * generateItemIndices(3) gives [0,1,2].
     */
    private static int[] generateRange(final int minIndex, final int maxIndex) {

        if(maxIndex < 0) {
            throw new IllegalArgumentException("invalid count: " + maxIndex);
        }

        final int[] indices = new int[maxIndex];

        for(int i = 0; i < maxIndex; i++) {
            indices[i] = minIndex + i;
        }

        return indices;

    }

    /**
     * Adapts a void body to SDRunnableFuture.Executor<Void, E>, returning null as the result.
     */
    private static abstract class VoidExecutor<E extends Exception> implements SDRunnableFuture.Executor<Void, E> {

        @Override
        public final Void execute() throws E {
            executeVoid();
            return null;
        }

        public abstract void executeVoid() throws E;

    }

    /**
     * Pairs a source with its attachment. equals and hashCode use only the source, so list lookups
     * by source work with any attachment, including null.
     */
    private static final class MusicSourceAttachment<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

        private final Source mMusicSource;
        private final SDMusicSource.Attachment<? extends Item, ? extends Provider> mAttachment;

        private MusicSourceAttachment(final Source musicSource, final SDMusicSource.Attachment<? extends Item, ? extends Provider> attachment) {

            this.mMusicSource = musicSource;
            this.mAttachment = attachment;

        }

        Source getMusicSource() {
            return this.mMusicSource;
        }

        public SDMusicSource.Attachment<? extends Item, ? extends Provider> getAttachment() {
            return this.mAttachment;
        }

        @Override
        public boolean equals(final Object o) {

            if(!(o instanceof MusicSourceAttachment<?, ?, ?>)) {
                return false;
            }

            final MusicSourceAttachment that = (MusicSourceAttachment) o;

            return this.mMusicSource.equals(that.mMusicSource);

        }

        @Override
        public int hashCode() {
            return this.mMusicSource.hashCode();
        }

    }

    /**
     * Result of getAttachmentItemIndex: which attachment holds a queue position's item, and the
     * item's index in that attachment.
     */
    private static final class AttachmentItemIndex {

        private final int mAttachmentIndex;
        private final int mAttachmentItemIndex;

        private AttachmentItemIndex(final int attachmentIndex, final int attachmentItemIndex) {

            this.mAttachmentIndex = attachmentIndex;
            this.mAttachmentItemIndex = attachmentItemIndex;

        }

        int getAttachmentIndex() {
            return this.mAttachmentIndex;
        }

        int getAttachmentItemIndex() {
            return this.mAttachmentItemIndex;
        }

    }

    /**
     * Fixed view of the queue: holds the selection, the mapping as an int array and a snapshot of
     * each source, and reads items through those source snapshots.
     */
    private static final class InnerSnapshot<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider>
            implements SDMusicQueueRemote.Snapshot<Source, Item, Provider> {

        private final int mSelectedIndex;
        private final int[] mItemIndices;
        private final int mLength;
        private final List<Source> mMusicSources;
        private final List<SDMusicSource.Snapshot<? extends Item, ? extends Provider>> mMusicSourceSnapshots;

        private InnerSnapshot(final SDDefaultMusicQueue<Source, Item, Provider> queue) {

            this.mSelectedIndex = queue.mSelectedIndex;
            // A null mapping stays null, and get then treats positions as internal indices.
            this.mItemIndices = queue.mItemIndices != null ? queue.mItemIndices.toArray() : null;

            this.mMusicSources = SUArrayUtil.mapList(
                    queue.mMusicSourceAttachments,
                    new SUArrayUtil.MapFunction<MusicSourceAttachment<Source,Item,Provider>, Source>() {
                        @Override
                        public Source map(final MusicSourceAttachment<Source, Item, Provider> originalValue) {
                            return originalValue.getMusicSource();
                        }
                    }
            );

            // take a snapshot of each source so the items stay fixed for this queue snapshot
            this.mMusicSourceSnapshots = SUArrayUtil.mapList(
                    this.mMusicSources,
                    new SUArrayUtil.MapFunction<SDMusicSource<? extends Item, ? extends Provider>, SDMusicSource.Snapshot<? extends Item, ? extends Provider>>() {

                        @Override
                        public SDMusicSource.Snapshot<? extends Item, ? extends Provider> map(final SDMusicSource<? extends Item, ? extends Provider> source) {
                            return source.getSnapshot();
                        }
                    }
            );

            // The length is the sum of the source snapshots' lengths.
            int index = 0;

            for(final SDMusicSource.Snapshot<? extends Item, ? extends Provider> musicSourceSnapshot : this.mMusicSourceSnapshots) {
                index += musicSourceSnapshot.getLength();
            }

            this.mLength = index;

        }

        @Override
        public List<? extends Source> getMusicSources() {
            return this.mMusicSources;
        }

        @Override
        public int getLength() {
            return this.mLength;
        }

        @Override
        public Item get(final int index) {

            if(index < 0) {
                throw new IndexOutOfBoundsException("invalid index: " + index);
            } if(index >= this.mLength) {
                throw new IndexOutOfBoundsException("invalid index: " + index + " for length: " + this.mLength);
            }

            int internalIndex = this.mItemIndices != null ? this.mItemIndices[index] : index;

            for(final SDMusicSource.Snapshot<? extends Item, ? extends Provider> itemCache : this.mMusicSourceSnapshots) {
                final int snapshotLength = itemCache.getLength();
                if(internalIndex < snapshotLength) {
                    return itemCache.get(internalIndex);
                }
                internalIndex -= snapshotLength;
            }

            throw new IndexOutOfBoundsException("invalid index: " + index + " for length: " + this.mLength);

        }

        @Override
        public int getSelectedIndex() {
            return this.mSelectedIndex;
        }

        /**
         * Null when nothing was selected when the snapshot was taken.
         */
        @Override
        public Item getSelectedItem() {
            return this.mSelectedIndex != -1 ? get(this.mSelectedIndex) : null;
        }

        /**
         * Lists at most the first 20 items, in queue order.
         */
        @Override
        public String toString() {

            final StringBuilder builder = new StringBuilder();
            builder.append("[");

            final int maxLength = 20;

            for(int i = 0; i < Math.min(this.mLength, maxLength); i++) {

                if(i != 0) {
                    builder.append(", ");
                }

                builder.append(get(i));

            }

            builder.append("]");

            return builder.toString();

        }

    }

}
