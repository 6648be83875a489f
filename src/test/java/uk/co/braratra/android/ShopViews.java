/*
 * Walks a view tree depth-first in child order to read what a screen shows and act on it. texts
 * gathers every non-empty visible text, and withText finds the first visible text view with an
 * exact match. inRowOf and clickRow climb from that text view toward the root: inRowOf to reach a
 * nearby view by id, clickRow to tap the row as a list would.
 */
package uk.co.braratra.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what a shop screen shows: its visible texts, and the views the user taps. */
public final class ShopViews {

    private ShopViews() {
    }

    /** The texts of every visible text view under root, in layout order. */
    public static List<String> texts(View root) {
        final List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The visible text view under root showing exactly text, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so styled text still matches its plain string, but it
        // must match in full, not as a substring.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with id in the nearest ancestor of the text view showing text (the row that text is in). */
    public static View inRowOf(View root, String text, int id) {
        View view = withText(root, text);
        while (view != null) {
            // findViewById searches a view and its descendants, so the text view itself is tried
            // first and then the first ancestor holding that id wins.
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
            // At the root the parent is a ViewParent that is not a View, which ends the climb with
            // null.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return null;
    }

    /** Taps the list row showing text, as the user does. */
    public static boolean clickRow(View root, String text) {
        View view = withText(root, text);
        while (view != null && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof android.widget.AbsListView) {
                android.widget.AbsListView list = (android.widget.AbsListView) parent;
                // The position comes from the list for this row view, and performItemClick passes
                // it with that position's item id to the list's item click handling.
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            if (parent instanceof android.support.v7.widget.RecyclerView) {
                // In a RecyclerView the row view carries its own click handling, so the tap goes
                // to the row itself.
                return view.performClick();
            }
            view = parent;
        }
        return false;
    }

    public static <T> T find(View view, Class<T> type) {
        // Unlike the lookups above, this matches whatever the view's visibility and checks a view
        // before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
