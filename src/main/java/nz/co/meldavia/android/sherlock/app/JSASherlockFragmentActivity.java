/*
 * Abstract fragment activity base that reports its creation to a JSAApplication and, when a
 * subclass opts in through usesAppMenu, appends debug utility items to the options menu and routes
 * their selection to JSASherlockActivityUtil. Whether the debug items appear is decided the same
 * way when the menu is created and when an item is selected: the application's debug flag if it is
 * a JSAApplication, otherwise whether the app is debuggable.
 */
package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class JSASherlockFragmentActivity extends SherlockFragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getApplication() instanceof JSAApplication)
            JSAApplication.Trojan.onActivityCreated((JSAApplication) getApplication(), this, getIntent());

    }

    /**
     * Off by default; subclasses return true to get the debug items.
     */
    protected boolean usesAppMenu()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);

        if (usesAppMenu())
        {

            JSAApplication app = (getApplication() instanceof JSAApplication) ? (JSAApplication) getApplication() : null;
            boolean showUtilMenu = app != null ? app.isDebugEnabled() : JSAApplicationUtil.isDebuggable(getApplicationContext());
            if (showUtilMenu)
                result = addUtilMenuItems(menu) && result;

        }

        return result;
    }

    protected boolean addUtilMenuItems(Menu menu)
    {

        JSASherlockActivityUtil.addUtilMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        if (! usesAppMenu())
        {
            result = super.onOptionsItemSelected(item);
        }
        else
        {

            JSAApplication app = (getApplication() instanceof JSAApplication) ? (JSAApplication) getApplication() : null;
            boolean showUtilMenu = app != null ? app.isDebugEnabled() : JSAApplicationUtil.isDebuggable(getApplicationContext());
            if (! showUtilMenu)
                result = super.onOptionsItemSelected(item);

            else
                result = handleUtilMenuItem(item) || super.onOptionsItemSelected(item);

        }

        return result;
    }

    protected boolean handleUtilMenuItem(MenuItem item)
    {
        return JSASherlockActivityUtil.onUtilMenuItemSelected(this, item);
    }

}
