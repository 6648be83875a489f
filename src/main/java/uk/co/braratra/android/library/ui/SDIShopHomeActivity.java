/*
 * Builds the drawer entries from runtime configuration and sign-in state, and turns each selection
 * into a content fragment in the shop_home_content container, tagged by item type so an existing
 * one is reused. Every launch intent uses clear-top and single-top flags, so requests to show
 * login, jump to a drawer index or refresh data reach a running instance; their extra keys are
 * inherited rather than defined here. onResume rebuilds the drawer, clearShopData swaps the shown
 * fragment for a fresh one, and a finished sign-up started from here is turned into a sign-in.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment;
import uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;

/**
 * The shop's home: a navigation drawer whose store, charts and genres items show their fragment
 * here, while your music, wishlist, downloads and settings open their own screens.
 */
public class SDIShopHomeActivity extends SDIShopHomeBaseActivity implements SDIShopSectionViewModel.Listener, SDISnackable {

    /**
     * Drawer item types, used both as switch keys for clicks and as the suffix of each content
     * fragment's tag; they share the click switch with
     * SDIBaseNavigationDrawerFragment.ITEM_TYPE_SETTINGS and must stay distinct from it.
     */
    public static final int ITEM_TYPE_STORE = 100;
    public static final int ITEM_TYPE_CHARTS = 101;
    public static final int ITEM_TYPE_GENRES = 102;
    public static final int ITEM_TYPE_YOUR_MUSIC = 103;
    public static final int ITEM_TYPE_WISHLIST = 104;
    public static final int ITEM_TYPE_DOWNLOADS = 105;

    /**
     * Joined with an item type to name the content fragment, for example ITEM_TYPE_CHARTS gives
     * "shop_home_content_101".
     */
    private static final String CONTENT_FRAGMENT_TAG = "shop_home_content_";

    /**
     * @param underlyingNavigation true opens the login screen over the shop when nobody is signed in.
     */
    public static Intent getStartActivityIntent(Context context, boolean underlyingNavigation, Bundle extras) {
        final Intent intent = newIntent(context, extras);
        // newIntent copies the caller's extras first, so this value overwrites any extra of the
        // same key in that bundle.
        intent.putExtra(EXTRA_NAVIGATE_TO_LOGIN, underlyingNavigation);
        return intent;
    }

    /**
     * @param tabIndex the index of the drawer item to show.
     */
    public static Intent getStartActivityIntent(Context context, int tabIndex, Bundle extras) {
        final Intent intent = newIntent(context, extras);
        // tabIndex is a position in the drawer list, not an ITEM_TYPE value; since genres and
        // wishlist come and go, the same index can point at a different item.
        intent.putExtra(EXTRA_NAVIGATE_TO_INDEX, tabIndex);
        return intent;
    }

    public static Intent getStartActivityIntentRefreshData(Context context) {
        final Intent intent = newIntent(context, null);
        // Takes no extras bundle, so this flag is the only extra set.
        intent.putExtra(EXTRA_CLEAR_SHOP_DATA, true);
        return intent;
    }

    /**
     * An existing shop home is brought to the front and gets the intent in onNewIntent.
     */
    private static Intent newIntent(Context context, Bundle extras) {
        final Intent intent = new Intent(context, SDIShopHomeActivity.class);
        // With both flags, any activities stacked above a running shop home are finished and that
        // instance is reused rather than a second one created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_home_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wishlist item depends on the sign-in state, which may have changed meanwhile.
        notifyNavigationDrawerItemsChanged();
    }

    /**
     * A new account made from the drawer's sign-up signs in at once, as from the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold; a cancelled sign-up or a missing result intent leaves
        // the screen unchanged.
        if (requestCode == SDILoginActivity.VIEW_CREATE_ACCOUNT && resultCode == SDILoginActivity.ACCOUNT_CREATED && data != null) {
            // The email and password returned by the sign-up screen are passed straight to
            // navigateToLogin.
            mRuntimeConfig.navigateToLogin(this, data.getStringExtra(SDIBaseLoginActivity.EXTRA_EMAIL), data.getStringExtra(SDIBaseLoginActivity.EXTRA_PASSWORD));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Store search is inflated before cast, so its items come first unless the menu files set
        // an order.
        inflater.inflate(R.menu.menu_application_wide_search_store, menu);
        inflater.inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected List<? extends NavDrawerItem> getNavigationDrawerItems() {
        final List<NavDrawerItem> items = new ArrayList<>();
        items.add(new NavDrawerItem(getString(R.string.store), R.drawable.ic_nav_store_normal, ITEM_TYPE_STORE));
        // Charts and genres have no icon: 0 is passed in place of a drawable id.
        items.add(new NavDrawerItem(getString(R.string.charts), 0, ITEM_TYPE_CHARTS));
        // Genres appears only when the runtime configuration asks for it and wishlist only when
        // signed in, so positions shift; a new list is built on every call.
        if (mRuntimeConfig.isShopNavigationDrawerIncludeGenres()) {
            items.add(new NavDrawerItem(getString(R.string.genres), 0, ITEM_TYPE_GENRES));
        }
        items.add(new NavDrawerItem(getString(R.string.your_music), R.drawable.ic_nav_mymusic_normal, ITEM_TYPE_YOUR_MUSIC));
        if (SDIShopHelper.isUserLoggedIn(this)) {
            items.add(new NavDrawerItem(getString(R.string.your_wishlist), R.drawable.ic_nav_wishlist_normal, ITEM_TYPE_WISHLIST));
        }
        items.add(new NavDrawerItem(getString(R.string.downloads), R.drawable.ic_nav_downloads_normal, ITEM_TYPE_DOWNLOADS));
        return items;
    }

    @Override
    protected NavDrawerItem getInitialNavigationDrawerItem() {
        // The first item is always store, since it is added unconditionally at position 0; a full
        // list is built just to read that entry.
        return getNavigationDrawerItems().get(0);
    }

    /**
     * Items shown in this screen are selected; the others open their screen and leave the
     * selection as it is.
     */
    @Override
    public boolean onNavigationDrawerItemClick(NavDrawerItem navDrawerItem) {
        switch (navDrawerItem.getType()) {
            case ITEM_TYPE_STORE:
            case ITEM_TYPE_CHARTS:
            case ITEM_TYPE_GENRES:
                // True is returned only for the three types showContentFragment can build a
                // fragment for.
                return true;
            case ITEM_TYPE_YOUR_MUSIC:
                // Your music needs a signed-in user; otherwise the login screen is opened, passing
                // true as the second argument.
                if (SDIShopHelper.isUserLoggedIn(this)) {
                    SDIMusicMainActivity.startActivity(this);
                } else {
                    mRuntimeConfig.navigateToLogin(this, true);
                }
                return false;
            case ITEM_TYPE_WISHLIST:
                SDIMusicWishlistListActivity.startActivity(this);
                return false;
            case ITEM_TYPE_DOWNLOADS:
                SDIDownloadTrackListActivity.startActivity(this);
                return false;
            // Settings comes from the base drawer fragment rather than from
            // getNavigationDrawerItems, yet its clicks are still handled here.
            case SDIBaseNavigationDrawerFragment.ITEM_TYPE_SETTINGS:
                SDIPreferenceActivity.startActivity(this);
                return false;
            // Unknown types do nothing and are not selected.
            default:
                return false;
        }
    }

    @Override
    public void onNavigationDrawerItemSelectionChange(NavDrawerItem navDrawerItem) {
        showContentFragment(navDrawerItem);
    }

    /**
     * Drops the shown fragment and shows a new one for the selected item, so its data loads again.
     */
    @Override
    protected void clearShopData() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentById(R.id.shop_home_content);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
            // Running the removal at once empties the container and frees the tag, so the tag
            // check in showContentFragment finds nothing and builds a new fragment.
            fragmentManager.executePendingTransactions();
        }
        // A null selection is ignored by showContentFragment, leaving the container empty.
        showContentFragment(mNavigationDrawerFragment.getSelectedItem());
    }

    private void showContentFragment(NavDrawerItem navDrawerItem) {
        if (navDrawerItem == null) {
            return;
        }
        // Each type has its own tag: switching from store to charts finds nothing under the charts
        // tag and builds one, while reselecting store leaves the current fragment in place.
        final String tag = CONTENT_FRAGMENT_TAG + navDrawerItem.getType();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is kept.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        final Fragment fragment;
        switch (navDrawerItem.getType()) {
            case ITEM_TYPE_STORE:
                fragment = SDIShopHomeSectionedListFragment.newInstance("Shop home");
                break;
            case ITEM_TYPE_CHARTS:
                fragment = SDIShopChartsContainerFragment.newInstance();
                break;
            case ITEM_TYPE_GENRES:
                fragment = SDIShopGenreListFragment.newInstance();
                break;
            // Types without a fragment of their own leave the container unchanged.
            default:
                return;
        }
        // replace removes whatever the container held, so only one content fragment is attached
        // there at a time.
        fragmentManager.beginTransaction().replace(R.id.shop_home_content, fragment, tag).commit();
    }

    @Override
    public void startReleaseActivity(SDIShopRelease selectedRelease, String analyticsScreenName) {
        // The analytics screen name is passed as the third argument, which SDIShopReleaseActivity
        // stores under its UP_HOME extra.
        SDIShopReleaseActivity.startActivity(this, new SDIShopReleaseActivity.ActivityExtras(selectedRelease), analyticsScreenName);
    }

    @Override
    public void startShopSectionGridActivity(String key, String title) {
        // Opens the editorial list for the section key, with its title.
        startActivity(SDIShopEditorialListActivity.getStartActivityIntent(this, key, title));
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }
}
