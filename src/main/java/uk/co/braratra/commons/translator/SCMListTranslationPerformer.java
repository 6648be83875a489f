/*
 * Applies each kind of list operation produced by SCMListTranslator to a fresh ArrayList copy, so
 * each step returns a new list and leaves its input untouched. Delete and move first check that
 * the item at the recorded index is the one the operation names, and throw IllegalStateException
 * if it is not.
 */
package uk.co.braratra.commons.translator;

import java.util.ArrayList;
import java.util.List;

public class SCMListTranslationPerformer<T> extends SCMListTranslator.TranslationPerformer<T> {

	@Override
	protected List<T> addItems(final List<T> inputList, final SCMListTranslator.AddItemsOperation<T> operation) {
		final List<T> result = new ArrayList<T>(inputList);
		result.addAll(operation.getItems());
		return result;
	}

	@Override
	protected List<T> deleteItem(final List<T> inputList, final SCMListTranslator.DeleteItemOperation<T> operation) {
		final List<T> result = new ArrayList<T>(inputList);

		final T deletedAtIndex = result.get(operation.getIndex());
		if (!deletedAtIndex.equals(operation.getItem())) {
			throw new IllegalStateException("expected: " + operation.getItem() + " but was: " + deletedAtIndex);
		}

		result.remove(operation.getIndex());
		return result;
	}

	@Override
	protected List<T> moveItem(final List<T> inputList, final SCMListTranslator.MoveItemOperation<T> operation) {
		final List<T> result = new ArrayList<T>(inputList);

		final T movedItem = result.get(operation.getFromIndex());
		if (!movedItem.equals(operation.getItem())) {
			throw new IllegalStateException("expected: " + operation.getItem() + " but was: " + movedItem);
		}

		result.remove(operation.getFromIndex());
		// toIndex counts positions in the list after the removal, as performMoves records it; e.g.
		// [c,a,b] moving c from 0 to 2 becomes [a,b] and then [a,b,c].
		result.add(operation.getToIndex(), movedItem);
		return result;
	}

}
