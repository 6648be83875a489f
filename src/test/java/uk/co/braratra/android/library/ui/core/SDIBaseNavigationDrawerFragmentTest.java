/*
 * Signs a user in, opens the shop home screen and drives sign-out through the navigation drawer
 * fragment's menu handler. It then waits until the shop helper reports no signed-in user and
 * checks that the application model returns no user id.
 */
package uk.co.braratra.android.library.ui.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDIBaseNavigationDrawerFragmentTest {

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    /** A3: "Sign out" in the drawer header's menu clears the tokens and the user. */
    @Test
    public void signOutFromDrawer() throws Exception {
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), false, null)).setup().get();
        SDIBaseNavigationDrawerFragment drawer = null;
        // The drawer is found by scanning the activity's fragments for its type, not by tag or id.
        // If no fragment matches, drawer stays null and the next assertion fails.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SDIBaseNavigationDrawerFragment) drawer = (SDIBaseNavigationDrawerFragment) f;
        }
        assertNotNull(drawer);
        // The menu item is built directly and passed to onMenuItemClick, so no popup menu is
        // opened. A true result means the click was handled.
        assertTrue(drawer.onMenuItemClick(new RoboMenuItem(R.id.sign_out_item)));
        assertTrue(Idle.until(() -> !SDIShopHelper.isUserLoggedIn(), 20000));
        // The -1 passed in is also the value compared against, so the assertion requires getUserId
        // to return exactly -1.
        assertFalse(SDIApplication.getApplicationModel().getUserId(-1L) != -1L);
    }
}
