package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;

public abstract class SDINavigationDrawerActivity extends SDIBaseActivity {

    /**
     * Reference to the {@link SDIBaseNavigationDrawerFragment}
     */
    protected SDIBaseNavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first. Both the fragment and the drawer layout ids must exist in
        // the layout, or the calls below fail on null.
        super.onCreate(savedInstanceState);
        mNavigationDrawerFragment = (SDIBaseNavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.nav_drawer_fragment);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The theme's colorPrimaryDark attribute is resolved to a resource id, and that colour
        // paints the status bar area behind the drawer.
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(JSAResourceUtil.resolveThemeAttribute(this,
                uk.co.braratra.android.library.R.attr.colorPrimaryDark).resourceId));
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
    }

    /**
     * Helper method to restore the Action Bar
     */
    public void restoreActionBar() {
        // Assumes a support action bar exists; getSupportActionBar may return null.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getTitle());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is open, its own menu replaces this screen's menu and the title is
        // restored. Returning true shows that menu.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.nav_drawer, menu);
            restoreActionBar();
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

}
