/*
 * Base activity for the shop's home screen, which hosts a navigation drawer whose items come from
 * subclasses through the abstract methods at the end of the class. Both onCreate and onNewIntent
 * read the same intent extras: they may send a signed-out user to login, and they then select a
 * drawer item by its index in getNavigationDrawerItems(). onNewIntent may also call
 * clearShopData() first. updateNavigationDrawerItems pushes the current item list to the drawer
 * and keeps a valid selection. On first creation only, onCreate also checks Google Play Services
 * and shows the library's error dialog when they are not available.
 */
package uk.co.braratra.android.library.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import javax.inject.Inject;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.core.SDINavigationDrawerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.util.SDIGooglePlayServicesUtil;
import uk.co.braratra.android.library.util.SDIGooglePlayServicesUtil.PlayServicesResult;

public abstract class SDIShopHomeBaseActivity extends SDINavigationDrawerActivity implements SDIBaseNavigationDrawerFragment.NavigationDrawerCallbacks, SDIBaseNavigationDrawerFragment.DrawerFragmentListener, SDIMusicPlayerFragment.FragmentListener {


     /**
      * Intent extra keys that callers set to steer this activity: a boolean that asks for login,
      * an int index into getNavigationDrawerItems(), and a boolean that asks for shop data to be
      * cleared.
      */
     protected static final String EXTRA_NAVIGATE_TO_LOGIN = "extra_navigate_to_login";
     protected static final String EXTRA_NAVIGATE_TO_INDEX = "extra_navigate_to_index";
     protected static final String EXTRA_CLEAR_SHOP_DATA = "extra_clear_shop_data";

     @Inject
     SDIRuntimeConfig mRuntimeConfig;


     /**
      * Throws before super.onCreate when the shop is not accessible, so none of the base activity
      * setup runs in that case.
      */
     @Override protected void onCreate(Bundle savedInstanceState) {

          // fail early if shop is inaccessible
          if (!SDIApplication.getRuntimeConfig().isShopAccessible()) { throw new IllegalStateException("shop inaccessible"); }

          super.onCreate(savedInstanceState);

          // Login is opened only when the extra is true and no user is signed in, so a signed-in
          // user carrying the extra stays on the home screen.
          if (getIntent().getBooleanExtra(EXTRA_NAVIGATE_TO_LOGIN, false) && !SDIShopHelper.isUserLoggedIn(this)) {
               mRuntimeConfig.navigateToLogin(this, true);
          }

          // set sub menu items, and default starting item
          updateNavigationDrawerItems();

          // The index defaults to 0 and must be in range for the list, which is read after it has
          // been set on the drawer; an empty list or an out-of-range index makes get throw.
          final int menuItemIndex = getIntent().getIntExtra(EXTRA_NAVIGATE_TO_INDEX, 0);
          mNavigationDrawerFragment.selectItem(getNavigationDrawerItems().get(menuItemIndex));

          // A null bundle means a fresh start rather than a recreation after rotation, so the Play
          // Services dialog is not shown again each time the activity is recreated.
          if (null == savedInstanceState) {

               // check the status of the Google Play Services app on this device
               final PlayServicesResult playServicesCheckResult = SDIGooglePlayServicesUtil.checkPlayServices(this);

               if (playServicesCheckResult != PlayServicesResult.AVAILABLE) {

                    // Only the UNAVAILABLE case is logged to Crashlytics; any other result that is
                    // not AVAILABLE still falls through to the error dialog.
                    if (playServicesCheckResult == PlayServicesResult.UNAVAILABLE) {

                         // log devices without play services to Crashlytics
                         Crashlytics.logException(new IllegalStateException("Running on device without play services"));
                    }

                    // display error dialog (with user option to resolve play services)
                    final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    // The dialog is built from the library's own status code rather than from the
                    // helper's enum, and 1 is passed as the request code for the resolution flow.
                    final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
                    final Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, 1);
                    dialog.show();
               }
          }
     }


     @Override protected void onNewIntent(Intent intent) {
          super.onNewIntent(intent);

          // Same steps as onCreate, in the order login check, optional clearShopData(), then item
          // selection, so the selected item is taken from the list after any clearing.
          if (intent.getBooleanExtra(EXTRA_NAVIGATE_TO_LOGIN, false) && !SDIShopHelper.isUserLoggedIn(this)) {
               mRuntimeConfig.navigateToLogin(this, true);
          }

          if (intent.getBooleanExtra(EXTRA_CLEAR_SHOP_DATA, false)) {
               clearShopData();
          }

          final int menuItemIndex = intent.getIntExtra(EXTRA_NAVIGATE_TO_INDEX, 0);
          mNavigationDrawerFragment.selectItem(getNavigationDrawerItems().get(menuItemIndex));
     }


     @Override public boolean onOptionsItemSelected(MenuItem item) {

          switch (item.getItemId()) {

               // Returning false leaves the home button unconsumed; every other item id goes to
               // the superclass.
               case android.R.id.home: {
                    // the home button is not handled here
                    return false;
               }
          }

          return super.onOptionsItemSelected(item);
     }


     protected void notifyNavigationDrawerItemsChanged() {
          updateNavigationDrawerItems();
     }


     /**
      * Sets the {@link NavDrawerItem}s on the navigation drawer, keeping a valid selected item where possible.
      */
     protected void updateNavigationDrawerItems() {
          // nav drawer may not exist
          if (mNavigationDrawerFragment == null) {
               return;
          }

          // The old index is read before the list changes so that a removed item can be replaced
          // by a neighbour. Example: five items with index 4 selected, and that item is removed,
          // leaving four; the index becomes 3 and get(3) is selected. If index 0 is removed, -1 is
          // clamped up to 0.
          NavDrawerItem selectedItem = mNavigationDrawerFragment.getSelectedItem();
          int selectedItemIndex = mNavigationDrawerFragment.getSelectedItemIndex();
          final List<? extends NavDrawerItem> navDrawerItems = getNavigationDrawerItems();

          if (navDrawerItems.size() == 0) {
               // no need to set the selected item / index
               selectedItem = null;

          } else if (selectedItem == null) {
               // first time usage, set the default selected item
               selectedItem = getInitialNavigationDrawerItem();

          } else if (!navDrawerItems.contains(selectedItem)) {
               // if we no longer have the selected item, set it to a neighbor
               selectedItemIndex--;
               selectedItem = navDrawerItems.get(Math.max(0, Math.min(selectedItemIndex, navDrawerItems.size() - 1)));
          }

          // An empty list is set with a null selection; an item still in the list keeps its
          // selection unchanged.
          mNavigationDrawerFragment.setItems(navDrawerItems, selectedItem);
     }


     @Override public void onSignInClick() { mRuntimeConfig.navigateToLogin(getActivity(), true); }


     @Override public void onSignUpClick() { mRuntimeConfig.navigateToCreateAccount(this); }


     @Override public void syncDrawerState() { mNavigationDrawerFragment.syncDrawerState(); }


     /**
      * Called from onNewIntent only when EXTRA_CLEAR_SHOP_DATA is true, before the drawer item is
      * selected.
      */
     protected abstract void clearShopData();

     /**
      * Returned positions are what EXTRA_NAVIGATE_TO_INDEX refers to, and the list is read again
      * on each update.
      */
     protected abstract List<? extends NavDrawerItem> getNavigationDrawerItems();

     /**
      * Used only when the drawer has no selected item yet and the list is not empty.
      */
     protected abstract NavDrawerItem getInitialNavigationDrawerItem();
}
