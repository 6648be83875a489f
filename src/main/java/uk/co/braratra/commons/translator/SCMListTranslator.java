/*
 * Plans add, delete and move operations that turn one list of unique items into another within an
 * operation budget, and defines the operation types and an abstract performer that replays them.
 * translate runs three stages in a fixed order, each taking the CurrentState (items so far plus
 * operations so far) from the previous stage and returning a new one inside an IntermediateResult.
 * It stops early when the items equal the goal or the budget is spent. Every operation index
 * refers to the list as it stands after the earlier operations, which is what TranslationPerformer
 * relies on when it applies them one by one.
 */
package uk.co.braratra.commons.translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SCMListTranslator<T> {

    /**
     * Given a start list of unique items and a goal list of unique items, builds a list of Operations
     * required to transform start into goal, using at most maxOperations operations.
     * <p/>
     * The required operations are grouped into three stages, performed in this order:
     * <p/>
     * Addition
     * Deletion
     * Move
     * <p/>
     * All goal items missing from the start list are first appended in a single Addition operation.
     * Failure at this point means failure fast.
     * Items that are not in the goal list are then deleted one by one, leaving every goal item in the list
     * but possibly out of order. Finally, the item furthest from its goal index is repeatedly moved there
     * until the list matches the goal or the operation budget is used up.
     */
    public TranslationResult<T> translate(final List<? extends T> start, final List<? extends T> goal, final int maxOperations) {
        // A budget of zero is allowed, but it then succeeds only when start already equals goal,
        // because any change needs at least one operation.
        if (start == null) throw new NullPointerException("start cannot be null");
        if (goal == null) throw new NullPointerException("goal cannot be null");
        if (maxOperations < 0) {
            throw new IllegalArgumentException("max operations must be non-negative: " + maxOperations);
        }

        // Items must be unique because deletions and moves identify items by equals and the goal
        // index lookup maps each item to a single position; a duplicate throws
        // IllegalStateException.
        assertItemsUnique(start);
        assertItemsUnique(goal);

        // The operations list starts empty, so the operation count of any later state is exactly
        // the number of operations spent so far.
        final CurrentState<T> startState = new CurrentState<T>(start, new ArrayList<Operation<T>>());
        final GoalState<T> goalState = new GoalState<T>(goal);

        final IntermediateResult<T> additionsResult = performAdditions(startState, goalState, maxOperations);
        if (!additionsResult.mSuccess) {
            return new TranslationResult<T>(false, additionsResult.mCurrentState);
        }
        // Each stage's items are compared with goal by List.equals, so a stage that already
        // reaches the goal skips the rest.
        if (additionsResult.mCurrentState.mItems.equals(goal)) {
            return new TranslationResult<T>(true, additionsResult.mCurrentState);
        }

        // E.g. a budget of 5 with one addition leaves 4 for deletions and moves.
        final int remainingAfterAdditions = maxOperations - additionsResult.mCurrentState.mOperations.size(); // >= 0
        if (remainingAfterAdditions <= 0) {
            return new TranslationResult<T>(false, additionsResult.mCurrentState);
        }
        // After additions every goal item is present, so this stage only has to remove items that
        // are not in the goal.
        final IntermediateResult<T> deletionsResult = performDeletions(additionsResult.mCurrentState, goalState, remainingAfterAdditions);
        if (!deletionsResult.mSuccess) {
            return new TranslationResult<T>(false, deletionsResult.mCurrentState);
        }
        if (deletionsResult.mCurrentState.mItems.equals(goal)) {
            return new TranslationResult<T>(true, deletionsResult.mCurrentState);
        }

        final int remainingAfterDeletions = maxOperations - deletionsResult.mCurrentState.mOperations.size(); // >= 0;
        if (remainingAfterDeletions <= 0) {
            return new TranslationResult<T>(false, deletionsResult.mCurrentState);
        }
        // After deletions the list holds exactly the goal items, possibly out of order, so every
        // item has a goal index for performMoves to look up.
        final IntermediateResult<T> movesResult = performMoves(deletionsResult.mCurrentState, goalState, remainingAfterDeletions);
        if (!movesResult.mSuccess) {
            return new TranslationResult<T>(false, movesResult.mCurrentState);
        }
        if (movesResult.mCurrentState.mItems.equals(goal)) {
            return new TranslationResult<T>(true, movesResult.mCurrentState);
        }

        return new TranslationResult<T>(false, startState);
    }

    //<editor-fold desc="Search iterations">
    private IntermediateResult<T> performAdditions(final CurrentState<T> state,
                                                   final GoalState<T> goalState,
                                                   final int maxOperations) {
        // Missing items are collected in goal order; e.g. start [b] with goal [a,b,c] gives [a,c].
        final Set<T> currentItems = new HashSet<T>(state.mItems);
        final List<T> missingItems = new ArrayList<T>();
        for (final T goalItem : goalState.mItems) {
            if (!currentItems.contains(goalItem)) {
                missingItems.add(goalItem);
            }
        }

        // When nothing is missing, no operation is spent and the state is returned unchanged.
        if (missingItems.size() == 0) {
            return new IntermediateResult<T>(true, state);
        }
        if (maxOperations <= 0) {
            return new IntermediateResult<T>(false, state);
        }

        final List<Operation<T>> operations = new ArrayList<Operation<T>>(state.mOperations);
        // All missing items go into one AddItemsOperation, which counts as a single operation
        // however many items it holds; they are appended after the existing items.
        operations.add(new AddItemsOperation<T>(missingItems));

        final List<T> items = new ArrayList<T>(state.mItems);
        items.addAll(missingItems);

        return new IntermediateResult(true, new CurrentState(items, operations));
    }

    private IntermediateResult<T> performDeletions(final CurrentState<T> state,
                                                   final GoalState<T> goalState,
                                                   int maxOperations) {
        final Set<T> goalItems = new HashSet<T>(goalState.mItems);
        final List<Operation<T>> operations = new ArrayList<Operation<T>>(state.mOperations);
        final List<T> items = new ArrayList<T>(state.mItems);

        // index tracks currentItem's position in the shrinking items copy; it advances only past
        // kept items, because a removal shifts the next item into the same slot.
        int index = 0;
        // Iterates over the unmodified state list while removing from the copy; e.g. [a,x,b,y]
        // with goal [a,b]: a kept (index 1), x deleted at 1 giving [a,b,y], b kept (index 2), y
        // deleted at 2 giving [a,b], recorded as Delete(x,1) and Delete(y,2).
        for (final T currentItem : state.mItems) {
            final boolean shouldDelete = !goalItems.contains(currentItem);
            if (!shouldDelete) {
                ++index;
            }
            if (!shouldDelete) {
                continue;
            }
            // When the budget runs out part way, the deletions done so far are returned with a
            // failure flag.
            if (maxOperations <= 0) {
                return new IntermediateResult(false, new CurrentState(items, operations));
            }

            operations.add(new DeleteItemOperation<T>(currentItem, index));
            items.remove(index);
            --maxOperations;
        }

        return new IntermediateResult(true, new CurrentState(items, operations));
    }

    private IntermediateResult<T> performMoves(final CurrentState<T> state,
                                               final GoalState<T> goalState,
                                               int maxOperations) {
        final ItemIndexMap<T> goalIndexes = new ItemIndexMap(goalState.mItems);
        final List<Operation<T>> operations = new ArrayList<Operation<T>>(state.mOperations);
        final List<T> items = new ArrayList<T>(state.mItems);

        // Each pass finds the item furthest from its goal index and moves it there; the loop ends
        // only through one of the two returns, either when every item is in place or when the
        // budget is spent.
        for (;;) {
            int bestDistance = 0;
            int bestFromIndex = -1;
            int bestToIndex = -1;
            T bestItem = null;

            for (int i = 0; i < items.size(); ++i) {
                final T item = items.get(i);
                // All remaining items are goal keys after deletions, so this lookup finds an index
                // for each of them.
                final int index = goalIndexes.get(item);
                // The strict comparison keeps the first item found when several share the greatest
                // distance.
                if (Math.abs(index - i) > bestDistance) {
                    bestDistance = Math.abs(index - i);
                    bestFromIndex = i;
                    bestToIndex = index;
                    bestItem = item;
                }
            }

            // A best distance of zero means every item sits at its goal index, and since the list
            // holds exactly the goal items it now equals the goal.
            if (bestDistance == 0) {
                return new IntermediateResult(true, new CurrentState(items, operations));
            }
            if (maxOperations <= 0) {
                return new IntermediateResult(false, new CurrentState(items, operations));
            }

            // E.g. items [c,a,b] with goal [a,b,c] give distances 2, 1 and 1, so c moves from 0 to
            // 2; removing first leaves [a,b] and inserting at 2 gives [a,b,c].
            operations.add(new MoveItemOperation<T>(bestItem, bestFromIndex, bestToIndex));
            items.remove(bestFromIndex);
            items.add(bestToIndex, bestItem);

            --maxOperations;
        }
    }
    //</editor-fold>

    private static void assertItemsUnique(final List<?> list) {
        // Each item is checked against the ones already seen, so the second occurrence of an equal
        // item throws.
        final Set<Object> map = new HashSet<Object>(list.size());
        for (final Object item : list) {
            if (map.contains(item)) {
                throw new IllegalStateException("duplicate item detected: " + item + ". items must be unique.");
            }
            map.add(item);
        }
    }

    /**
     * Wraps the goal list without copying it; equality and hash follow the list contents.
     */
    private final static class GoalState<T> {

        private final List<? extends T> mItems;

        private GoalState(final List<? extends T> items) {
            mItems = items;
        }

        @Override
        public int hashCode() {
            return mItems.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof GoalState<?>)) {
                return false;
            }
            final GoalState<?> that = (GoalState<?>) other;
            return that.mItems.equals(mItems);
        }

    }

    /**
     * Snapshot of the items reached and the operations that led to them; each stage builds new
     * lists rather than changing the ones in the state it receives.
     */
    private final static class CurrentState<T> {

        private final List<Operation<T>> mOperations;
        private final List<? extends T> mItems;

        private CurrentState(List<? extends T> items, List<Operation<T>> operations) {
            mOperations = operations;
            mItems = items;
        }

        @Override
        public int hashCode() {
            return mItems.hashCode() + mOperations.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CurrentState<?>)) {
                return false;
            }

            final CurrentState<?> that = (CurrentState<?>) other;
            return that.mItems.equals(mItems) && that.mOperations.equals(mOperations);
        }
    }

    /**
     * Pairs a success flag with the state reached; a stage reports failure when its budget runs
     * out before it finishes.
     */
    public static class IntermediateResult<T> {

        private final boolean mSuccess;
        protected final CurrentState<T> mCurrentState;

        private IntermediateResult(final boolean success, final CurrentState<T> currentState) {
            mSuccess = success;
            mCurrentState = currentState;
        }

        public boolean isSuccess() { return mSuccess; }

        @Override
        public int hashCode() {
            return mCurrentState.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof TranslationResult<?>)) {
                return false;
            }
            final TranslationResult<?> that = (TranslationResult<?>) other;
            return that.mCurrentState.equals(mCurrentState);
        }

    }

    /**
     * Returned by translate; the getters return the state's own lists directly.
     */
    public final static class TranslationResult<T> extends IntermediateResult<T> {

        private TranslationResult(final boolean success, final CurrentState<T> currentState) {
            super(success, currentState);
        }

        public List<Operation<T>> getOperations() {
            return mCurrentState.mOperations;
        }

        public List<? extends T> getEndItems() {
            return mCurrentState.mItems;
        }

        @Override
        public int hashCode() {
            return mCurrentState.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof TranslationResult<?>)) {
                return false;
            }
            final TranslationResult<?> that = (TranslationResult<?>) other;
            return that.mCurrentState.equals(mCurrentState);
        }

    }

    public interface Operation<T> {}

    /**
     * Its items are appended to the end of the list in the order held.
     */
    public static class AddItemsOperation<T> implements Operation<T> {

        private final List<T> mItems;

        public AddItemsOperation(final List<T> items) {
            if (items == null) throw new NullPointerException("items cannot be null");
            mItems = items;
        }

        public List<T> getItems() { return mItems; }

        @Override
        public int hashCode() {
            return mItems.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof AddItemsOperation)) {
                return false;
            }
            final AddItemsOperation that = (AddItemsOperation) other;
            return that.mItems.equals(mItems);
        }

        @Override
        public String toString() {
            return "AddItemsOperation {" +
                    "items: " + mItems +
                    '}';
        }
    }

    /**
     * index is the item's position in the list at the moment this operation is applied, after all
     * earlier operations, not its position in the start list.
     */
    public static class DeleteItemOperation<T> implements Operation<T> {

        private final T mItem;
        private final int mIndex;

        public DeleteItemOperation(final T item, final int index) {
            if (item == null) throw new NullPointerException("item cannot be null");
            mItem = item;
            mIndex = index;
        }

        public T getItem() { return mItem; }
        public int getIndex() { return mIndex; }

        @Override
        public int hashCode() {
            // Combines the item hash with the index so that the hash follows both fields that
            // equals compares.
            return mItem.hashCode() + mIndex;
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof DeleteItemOperation)) {
                return false;
            }
            final DeleteItemOperation that = (DeleteItemOperation) other;
            return that.mItem.equals(mItem) && that.mIndex == mIndex;
        }

        @Override
        public String toString() {
            return "DeleteItemOperation {" +
                    "item: " + mItem +
                    ", index: " + mIndex +
                    '}';
        }
    }

    /**
     * fromIndex is a position before the item is removed, and toIndex a position in the list after
     * that removal.
     */
    public static class MoveItemOperation<T> implements Operation<T> {

        private final T mItem;
        private final int mFromIndex;
        private final int mToIndex;

        public MoveItemOperation(final T item, final int fromIndex, final int toIndex) {
            if (item == null) throw new NullPointerException("item cannot be null");
            mItem = item;
            mFromIndex = fromIndex;
            mToIndex = toIndex;
        }

        public T getItem() { return mItem; }
        public int getFromIndex() { return mFromIndex; }
        public int getToIndex() { return mToIndex; }

        @Override
        public int hashCode() {
            // The hash adds both indexes to the item hash, following the three fields that equals
            // compares.
            return mItem.hashCode() + mFromIndex + mToIndex;
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof MoveItemOperation)) {
                return false;
            }
            final MoveItemOperation that = (MoveItemOperation) other;
            return that.mItem.equals(mItem) && that.mFromIndex == mFromIndex && that.mToIndex == mToIndex;
        }

        @Override
        public String toString() {
            return "MoveItemOperation {" +
                    "item: " + mItem +
                    ", from: " + mFromIndex +
                    ", to: " + mToIndex +
                    '}';
        }

    }

    /**
     * Replays a list of operations on a list; subclasses define how each kind is applied.
     */
    public static abstract class TranslationPerformer<T> {

        public final List<T> translate(final List<T> start, final List<Operation<T>> operations) {
            // The start list is copied first, so the caller's list is never handed to the subclass
            // hooks; each result feeds the next operation, so operations must be applied in the
            // order they were planned.
            List<T> newStart = new ArrayList<T>(start);
            for (final Operation<T> operation : operations) {
                newStart = translate(newStart, operation);
            }
            return newStart;
        }

        public final List<T> translate(final List<T> start, final Operation<T> operation) {
            // Dispatches on the runtime type; any other Operation implementation throws
            // IllegalArgumentException.
            if (operation instanceof AddItemsOperation) {
                return addItems(start, (AddItemsOperation<T>) operation);
            } else if (operation instanceof DeleteItemOperation) {
                return deleteItem(start, (DeleteItemOperation<T>) operation);
            } else if (operation instanceof MoveItemOperation) {
                return moveItem(start, (MoveItemOperation<T>) operation);
            } else {
                throw new IllegalArgumentException("invalid operation: " + operation);
            }
        }

        protected abstract List<T> addItems(final List<T> inputList, final AddItemsOperation<T> operation);
        protected abstract List<T> deleteItem(final List<T> inputList, final DeleteItemOperation<T> operation);
        protected abstract List<T> moveItem(final List<T> inputList, final MoveItemOperation<T> operation);

    }

    /**
     * Maps each item to its position; e.g. [a,b,c] gives a=0, b=1, c=2.
     */
    public final static class ItemIndexMap<T> extends HashMap<T, Integer> {

        public ItemIndexMap(final List<? extends T> items) {
            super();

            if (items == null) throw new NullPointerException("items cannot be null");

            int i = 0;
            for (final T item : items) {
                // A repeated item throws rather than overwriting its earlier position.
                if (containsKey(item)) {
                    throw new IllegalStateException("duplicate item detected: " + item + ". items must be unique.");
                }
                put(item, i);
                ++i;
            }
        }

    }

}
