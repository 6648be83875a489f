/*
 * Adds five debug items to a Sherlock menu and dispatches their selection. Items are added by
 * title only, with a "[DEBUG] " prefix, and are recognised later by comparing the selected item's
 * title with that prefixed string, so adding and matching must use the same resource strings.
 * onUtilMenuItemSelected tries each title in turn and runs the matching action: emailing app info,
 * the database or preferences, opening a proxy dialog, or showing a database table dialog.
 */
package nz.co.meldavia.android.sherlock.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

public class JSASherlockActivityUtil
{

    public static void addUtilMenu(Context context, Menu targetMenu)
    {
        addMenuItem(context, targetMenu, R.string.JSAActivity_email_application_info_bundle);
        addMenuItem(context, targetMenu, R.string.JSAActivity_email_database);
        addMenuItem(context, targetMenu, R.string.JSAActivity_email_preferences);
        addMenuItem(context, targetMenu, R.string.JSAActivity_configure_proxy);
        addMenuItem(context, targetMenu, R.string.JSAActivity_print_database_table);
    }

    /**
     * Resolves the resource id to text and delegates, so the item matches later hasMenuItem checks
     * with the same id; a null context or menu throws IllegalArgumentException.
     */
    public static void addMenuItem(Context context, Menu targetMenu, int titleStringResId)
    {
        if (context == null || targetMenu == null)
            throw new IllegalArgumentException();

        String title = context.getString(titleStringResId);
        addMenuItemByTitle(context, targetMenu, title);
    }

    public static void addMenuItemByTitle(Context context, Menu targetMenu, String title)
    {
        if (context == null || targetMenu == null || title == null)
            throw new IllegalArgumentException();

        targetMenu.add("[DEBUG] " + title);
    }

    public static boolean hasMenuItem(Context context, MenuItem targetItem, int titleStringResId)
    {
        if (context == null || targetItem == null)
            throw new IllegalArgumentException();

        String title = context.getString(titleStringResId);
        return matchesMenuItem(context, targetItem, title);
    }

    public static boolean matchesMenuItem(Context context, MenuItem targetItem, String title)
    {
        if (context == null || targetItem == null || title == null)
            throw new IllegalArgumentException();

        // The comparison covers the full title including the prefix, so title "X" matches only an
        // item titled "[DEBUG] X".
        return targetItem.getTitle().equals("[DEBUG] " + title);
    }

    public static boolean onUtilMenuItemSelected(Activity activity, MenuItem item)
    {

        // Stays false when the item matches none of the five titles, letting the caller hand it to
        // its superclass.
        boolean result = false;

        if (hasMenuItem(activity, item, R.string.JSAActivity_email_application_info_bundle))
        {
            JSAApplicationUtil.emailApplicationInfoBundle(activity);
            result = true;
        }
        else if (hasMenuItem(activity, item, R.string.JSAActivity_email_database))
        {
            JSADatabaseUtil.emailDatabase(activity);
            result = true;
        }
        else if (hasMenuItem(activity, item, R.string.JSAActivity_email_preferences))
        {
            JSAPreferenceUtil.emailPreferences(activity);
            result = true;
        }
        else if (hasMenuItem(activity, item, R.string.JSAActivity_configure_proxy))
        {

            // Fragment activities get the DialogFragment form of the proxy dialog; any other
            // activity gets a plain dialog shown directly.
            FragmentActivity targetFragmentActivity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
            if (targetFragmentActivity != null)
                JSAConfigureProxyDialog.DialogFragment.newInstance(activity).showDialog(targetFragmentActivity);
            else
                JSAConfigureProxyDialog.createDialog(activity).show();

            result = true;

        }
        else if (hasMenuItem(activity, item, R.string.JSAActivity_print_database_table))
        {

            List<SQLiteOpenHelper> openHelpers = JSAApplicationUtil.getDatabaseOpenHelpers(activity.getApplication());
            // Only the first registered open helper is used; with none registered, a toast reports
            // that no database was found.
            SQLiteDatabase db = (openHelpers.size() != 0) ? openHelpers.get(0).getReadableDatabase() : null;
            if (db != null)
                JSAPrintDatabaseTableUtil.createDialog(activity, db).show();
            else
                Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();

            // The item counts as handled even when only the toast was shown.
            result = true;

        }

        return result;
    }

}
