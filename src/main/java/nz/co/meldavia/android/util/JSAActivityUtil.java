package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Provides general utility methods for an {@link Activity}.
 * <p/>
 * <p/>
 * <b>WARNING:</b> This file has a variety of methods that could use some
 * helpful functionality in some cases, however, are hard coded to an
 * implementation of the MeldaVia and therefore need to be changed for their
 * own personal or use case.
 */
@Deprecated
public class JSAActivityUtil {

	// COMMON ACTIVITY METHODS

	/**
	 * Invalidates the options menu. Use with conjunction with
	 * {@link Activity#onPrepareOptionsMenu(Menu)}.
	 * <p>
	 * This method uses reflection; if the method cannot be invoked, the error
	 * is logged.
	 *
	 * @param activity
	 *            The activity to invalidate options menu.
	 */
	public static void invalidateOptionsMenu(final Activity activity) {
		try {
			// The method is looked up by name at runtime; when the activity class has no such
			// method, the lookup throws and is only logged, so callers get no failure signal.
			activity.getClass().getMethod("invalidateOptionsMenu").invoke(activity, (Object[])null);
		} catch (final Exception e) {
			JSALogUtil.e("options menu could not be invalidated", e, JSAActivityUtil.class);
		}
	}

	// OPTIONS MENU DEBUG METHODS

	/**
	 * Adds a debug menu item with a specified title defined in strings.xml.
	 * <p>
	 * This is typically used for debugging.
	 *
	 * @param context
	 *            The context to get the string id from.
	 * @param menu
	 *            The menu to add the item to.
	 * @param debugTitle
	 *            The string resource id that has the title of the menu item.
	 */
	public static void addDebugMenuItem(final Context context,
			final Menu menu, final int debugTitle) {
		// The title resource is resolved here and matched by text, so the item carries no fixed
		// id; a menu with two items of the same title cannot tell them apart.
		if (context == null || menu == null) { throw new IllegalArgumentException(); }
		addDebugMenuItem(context, menu, context.getString(debugTitle));
	}

	/**
	 * Adds a debug menu item with the specified title.
	 * <p>
	 * This is typically used for debugging.
	 *
	 * @param context
	 *            The context to get the string id from.
	 * @param menu
	 *            The menu to add the item to.
	 * @param debugTitle
	 *            The title of the menu item.
	 */
	public static void addDebugMenuItem(final Context context,
			final Menu menu, final String debugTitle) {
		if (context == null || menu == null || debugTitle == null) { throw new IllegalArgumentException(); }
		// The "[DEBUG] " prefix must stay identical to the one in isDebugMenuItem, or added items
		// will never be recognised.
		menu.add("[DEBUG] " + debugTitle);
	}

	/**
	 * Checks if the menu item is the debug menu item. The debug menu item is a
	 * certain title as defined in the strings.xml.
	 * <p>
	 * This is used in
	 * {@link Activity#onOptionsItemSelected(android.view.MenuItem)}.
	 *
	 * @param context
	 *            The context to get the string id from.
	 * @param option
	 *            The item to check if it is the debug item.
	 * @param debugTitle
	 *            The debug title string id to check if the title matches.
	 * @return <code>true</code> if the item is selected, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isDebugMenuItem(final Context context,
			final MenuItem option, final int debugTitle) {
		if (context == null || option == null) { throw new IllegalArgumentException(); }
		return isDebugMenuItem(context, option, context.getString(debugTitle));
	}

	/**
	 * Checks if the menu item is the debug menu item with the given title.
	 * <p>
	 * This is used in
	 * {@link Activity#onOptionsItemSelected(android.view.MenuItem)}.
	 *
	 * @param context
	 *            The context.
	 * @param option
	 *            The item to check if it is the debug item.
	 * @param debugTitle
	 *            The debug title to check if the title matches.
	 * @return <code>true</code> if the item is selected, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isDebugMenuItem(final Context context,
			final MenuItem option, final String debugTitle) {
		if (context == null || option == null || debugTitle == null) { throw new IllegalArgumentException(); }
		// Titles are compared as text; a null title counts as no match instead of throwing.
		return option.getTitle() == null ? false : option.getTitle().equals(
				"[DEBUG] " + debugTitle);
	}

	/**
	 * Handles the debug menu for create options menu. This is for the
	 * developers to handle adding options items.
	 *
	 * @param context
	 *            The context.
	 * @param menu
	 *            The menu.
	 */
	public static void onDebugCreateOptionsMenu(final Context context,
			final Menu menu) {
		// Add debug menu items here
	}

	/**
	 * Handles the debug menu for selecting options items. This is for the
	 * developers to handle common options items.
	 *
	 * @param activity
	 *            The activity.
	 * @param item
	 *            The item selected.
	 * @return <code>true</code> if the method handles the itemSelected,
	 *         <code>false</code> otherwise.
	 */
	public static boolean onDebugOptionsItemSelected(final Activity activity,
			final MenuItem item) {
		// Add debug menu item selects here
		return false;
	}
}
