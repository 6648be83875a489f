/*
 * Lets callers treat ListView and GridView alike through an AbsListView reference. Each
 * choice-related method calls the AbsListView method directly when JSADeviceUtil.isHoneycomb() is
 * true, otherwise it falls back to the ListView method, and for any other view it returns a
 * neutral value (false, 0, null or INVALID_POSITION) instead of throwing. The adapter and
 * recycler-listener setters instead cast to ListView or GridView. No state is kept between calls.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Utility class that helps treat {@link android.widget.ListView} and
 * {@link android.widget.GridView} alike through {@link AbsListView}.
 */
public class JSAListUtil {
    /**
     * Returns true only when the view is a ListView or GridView; any other AbsListView subclass,
     * or null, fails both instanceof checks and is left untouched with false returned.
     */
    public static boolean setAdapter(AbsListView listView, ListAdapter adapter) {
        if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
            return true;
        }
        if (listView instanceof GridView) {
            ((GridView) listView).setAdapter(adapter);
            return true;
        }
        return false;
    }

    public static boolean setRecyclerListener(AbsListView listView, AbsListView.RecyclerListener listener) {
        if (listView instanceof ListView) {
            ((ListView) listView).setRecyclerListener(listener);
            return true;
        }
        if (listView instanceof GridView) {
            ((GridView) listView).setRecyclerListener(listener);
            return true;
        }
        return false;
    }

    /**
     * When isHoneycomb() is false only a ListView gets the mode, so a GridView returns false and
     * callers can tell that the mode was not applied.
     */
    public static boolean setChoiceMode(AbsListView listView, int choiceMode) {
        if (JSADeviceUtil.isHoneycomb()) {
            listView.setChoiceMode(choiceMode);
            return true;
        }
        if (listView instanceof ListView) {
            ((ListView) listView).setChoiceMode(choiceMode);
            return true;
        }
        return false;
    }

    public static boolean clearChoices(AbsListView listView) {
        if (JSADeviceUtil.isHoneycomb()) {
            listView.clearChoices();
            return true;
        }
        if (listView instanceof ListView) {
            ((ListView) listView).clearChoices();
            return true;
        }
        return false;
    }

    public static boolean setItemChecked(AbsListView listView, int position, boolean value) {
        if (JSADeviceUtil.isHoneycomb()) {
            listView.setItemChecked(position, value);
            return true;
        }
        if (listView instanceof ListView) {
            ((ListView) listView).setItemChecked(position, value);
            return true;
        }
        return false;
    }

    public static boolean isItemChecked(AbsListView listView, int position) {
        if (JSADeviceUtil.isHoneycomb()) {
            return listView.isItemChecked(position);
        }
        if (listView instanceof ListView) {
            return ((ListView) listView).isItemChecked(position);
        }
        return false;
    }

    /**
     * Null is rejected up front. The INVALID_POSITION fallback is the same value a ListView
     * reports when nothing is checked, so callers cannot tell an unsupported view from an empty
     * selection.
     */
    public static int getCheckedItemPosition(AbsListView listView) {
        if (listView == null) {
            throw new IllegalArgumentException();
        }
        if (JSADeviceUtil.isHoneycomb()) {
            return listView.getCheckedItemPosition();
        }
        if (listView instanceof ListView) {
            return ((ListView) listView).getCheckedItemPosition();
        }
        return AbsListView.INVALID_POSITION;
    }

    public static SparseBooleanArray getCheckedItemPositions(AbsListView listView) {
        if (listView == null) {
            throw new IllegalArgumentException();
        }
        if (JSADeviceUtil.isHoneycomb()) {
            return listView.getCheckedItemPositions();
        }
        if (listView instanceof ListView) {
            return ((ListView) listView).getCheckedItemPositions();
        }
        // Null here means the view type was not handled, not merely that nothing is checked.
        return null;
    }

    public static int getCheckedItemCount(AbsListView listView) {
        if (listView == null) {
            throw new IllegalArgumentException();
        }
        if (JSADeviceUtil.isHoneycomb()) {
            return listView.getCheckedItemCount();
        }
        if (listView instanceof ListView) {
            // Before Honeycomb there is no getCheckedItemCount, so this counts the true entries in
            // the positions array instead. That array may hold keys whose value is false, or it may
            // be null when choice mode is none.
            SparseBooleanArray checked = ((ListView) listView).getCheckedItemPositions();
            if (checked == null) {
                return 0;
            }
            // Only true values are counted, e.g. entries {2:true, 5:false, 7:true} give 2.
            int count = 0;
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    public static long[] getCheckedItemIds(AbsListView listView) {
        if (listView == null) {
            throw new IllegalArgumentException();
        }
        if (JSADeviceUtil.isHoneycomb()) {
            return listView.getCheckedItemIds();
        }
        if (listView instanceof ListView) {
            return ((ListView) listView).getCheckedItemIds();
        }
        return null;
    }

    /**
     * On SDK HONEYCOMB and later the background comes from the theme's
     * listChoiceBackgroundIndicator attribute, so it follows the current theme; older versions use
     * a fixed platform selector drawable.
     */
    public static void setDefaultListRowBackgroundResource(Context context, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setBackgroundResource(JSAResourceUtil.resolveThemeAttribute(context, android.R.attr.listChoiceBackgroundIndicator).resourceId);
        } else {
            view.setBackgroundResource(android.R.drawable.list_selector_background);
        }
    }

    /**
     * Maps an adapter index that excludes header rows to the matching on-screen child, or returns
     * null when that row is scrolled out of view. Example: 2 headers, first visible 5 and last
     * visible 12 give a data range of 3 to 10, so index 7 maps to child 4.
     */
    public static View getListViewChild(ListView listView, int index) {
        if (listView == null) {
            throw new IllegalArgumentException();
        }
        if (index < 0) {
            throw new IllegalArgumentException("index invalid: " + index);
        }
        int headers = listView.getHeaderViewsCount();
        int firstIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getLastVisiblePosition();
        // Visible positions count header rows while the index does not, so both bounds are shifted
        // down by the header count before comparing.
        firstIndex -= headers;
        lastIndex -= headers;
        if (index < firstIndex) {
            return null;
        }
        if (index > lastIndex) {
            return null;
        }
        return listView.getChildAt(index - firstIndex);
    }
}
