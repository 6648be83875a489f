package nz.co.meldavia.android.widget.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

/**
 * container class containing list selection features to embedd into an adapter
 * for ease of use and implementation
 */
public class JSAAdapterSelectionMixin {
    /**
     * Selection order is kept; the first entry is what getSelectedIndex returns, and entries are
     * never duplicated or negative.
     */
    protected List<Integer> mSelectedIndices = new ArrayList<Integer>();

    /**
     * @return whether something changed
     */
    public boolean setSelectedIndex(final int selectedIndex) {
        // -1 means "no selection"; anything lower is ignored rather than treated as a clear.
        if (selectedIndex < -1)
            return false;

        if (selectedIndex == -1 && mSelectedIndices.size() == 0)
            return false;

        // Already exactly this single selection, so report no change and avoid a needless refresh.
        if (mSelectedIndices.size() == 1 && mSelectedIndices.get(0).equals(Integer.valueOf(selectedIndex)))
            return false;

        mSelectedIndices.clear();

        // Clearing happens before this check, so -1 empties a non-empty selection and reports a
        // change.
        if (selectedIndex == -1)
            return true;

        mSelectedIndices.add(Integer.valueOf(selectedIndex));

        return true;
    }

    /**
     * @return whether something changed
     */
    public boolean setSelectedIndices(final List<Integer> selectedIndices) {
        // Negative entries are dropped before comparing, so [-1, 2] behaves as [2].
        List<Integer> filteredIndices =
                JSAArrayUtil.filter(selectedIndices, new JSAFilterUtil.NonNegativeFilterFunction());

        Set<Integer> currentSet = new HashSet<Integer>(mSelectedIndices);
        // Compared as sets, so order and duplicates don't count as a change: [2, 3] equals [3, 2,
        // 3].
        Set<Integer> newSet = new LinkedHashSet<Integer>(filteredIndices);

        if (currentSet.equals(newSet))
            return false;

        // A fresh list from the ordered set keeps first-seen order and drops duplicates, e.g. [3,
        // 2, 3] becomes [3, 2].
        mSelectedIndices = new ArrayList<Integer>(newSet);

        return true;
    }

    /**
     * @return whether something changed
     */
    public boolean selectIndex(final int row) {
        if (row < 0)
            return false;

        if (mSelectedIndices.contains(Integer.valueOf(row)))
            return false;

        mSelectedIndices.add(Integer.valueOf(row));

        return true;
    }

    /**
     * @return whether something changed
     */
    public boolean unselectIndex(final int row) {
        if (!mSelectedIndices.contains(Integer.valueOf(row)))
            return false;

        // Removes by position; remove(Integer) would work too, but remove(int) with the raw row
        // would remove by index instead.
        mSelectedIndices.remove(mSelectedIndices.indexOf(Integer.valueOf(row)));

        return true;
    }

    /**
     * @return whether something changed
     */
    public boolean clearSelectedIndices() {
        if (mSelectedIndices.size() == 0)
            return false;

        mSelectedIndices.clear();

        return true;
    }

    /**
     * WARNING: only one selection supported through this method, for multiple
     * selection use {@link #getSelectedIndices()}
     */
    public int getSelectedIndex() {
        // With several selected, only the earliest added is returned.
        if (mSelectedIndices.size() == 0)
            return -1;

        return mSelectedIndices.get(0);
    }

    /**
     * returns a new list (in order) of the selected indices, so that the
     * returned list cannot be used to change the selection state.
     */
    public List<Integer> getSelectedIndices() {
        return new ArrayList<Integer>(mSelectedIndices);
    }

    public boolean isIndexSelected(final int row) {
        return mSelectedIndices.contains(Integer.valueOf(row));
    }

    /**
     * @return whether something changed
     */
    public boolean toggleIndexSelection(final int row) {
        if (isIndexSelected(row))
            return unselectIndex(row);

        return selectIndex(row);
    }
}
