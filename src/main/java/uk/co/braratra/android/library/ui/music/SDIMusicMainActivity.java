/*
 * Hosts the your music container fragment and handles what reaches the activity from the drawer,
 * the options menu, the delete dialog and the login flow. The container is found by
 * CONTAINER_FRAGMENT_TAG and added only when absent. It is asked for the pager position and for
 * playlist deletes; when it is missing, those calls return -1 or do nothing. Menu toggles flip
 * flags in SDIApplicationModel and invalidate the menu. Drawer items other than your music open
 * other screens and return false.
 */
package uk.co.braratra.android.library.ui.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.Serializable;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.SDIBaseLoginActivity;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.core.SDINavigationDrawerActivity;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicNavigationDrawer;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment;

/**
 * Your music: the artist, release, track and playlist tabs of {@link SDIYourMusicContainerFragment}
 * under the music navigation drawer. The tabs' menu items (local music, on-device only, sort) are
 * handled here.
 */
public class SDIMusicMainActivity extends SDINavigationDrawerActivity implements SDIViewPagerActivity,
        SDIBaseNavigationDrawerFragment.NavigationDrawerCallbacks, SDIBaseNavigationDrawerFragment.DrawerFragmentListener,
        SDIYourMusicContainerFragment.FragmentListener, SDIDeleteMusicDialogFragment.DeleteMusicDialogFragmentListener,
        SDISnackable {

    /**
     * The tag under which onCreate adds the container and getContainerFragment finds it again.
     */
    private static final String CONTAINER_FRAGMENT_TAG = "your_music_container";

    /**
     * An existing your music screen is brought to the front; the given intent's extras are copied.
     */
    public static Intent getStartActivityIntent(final Context context, final Intent i) {
        final Intent intent = new Intent(context, SDIMusicMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP: if this screen is already in the task, the activities above
        // it are closed and it receives the intent through onNewIntent instead of being created
        // again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (i != null) {
            // Copies all extras of i; a null i gives an intent with no extras.
            intent.putExtras(i);
        }
        return intent;
    }

    public static void startActivity(final Context context) {
        startActivity(context, null);
    }

    public static void startActivity(final Context context, final Intent i) {
        context.startActivity(getStartActivityIntent(context, i));
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.your_music_layout;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.your_music);

        // The container retains itself, so it is only added on first creation.
        if (getContainerFragment() == null) {
            // Runs after super.onCreate, which restores fragments, so on recreation the restored
            // container is found and not replaced.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.your_music_content, SDIYourMusicContainerFragment.newInstance(), CONTAINER_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * A new account made from the drawer's sign-up signs in at once, as from the login screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the create-account request with the account-created code and non-null data;
        // any other result is left to super.
        if (requestCode == SDILoginActivity.VIEW_CREATE_ACCOUNT && resultCode == SDILoginActivity.ACCOUNT_CREATED && data != null) {
            SDIApplication.getRuntimeConfig().navigateToLogin(this, data.getStringExtra(SDIBaseLoginActivity.EXTRA_EMAIL), data.getStringExtra(SDIBaseLoginActivity.EXTRA_PASSWORD));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        switch (item.getItemId()) {
            case R.id.local_music_item:
                // Flips the stored flag. supportInvalidateOptionsMenu then makes the menu be
                // prepared again with the new value.
                model.getPreferencesModel().setShowLocalMusic(!model.getPreferencesModel().getShowLocalMusic());
                supportInvalidateOptionsMenu();
                return true;
            case R.id.offline_music_only_item:
                // Same pattern for the on-device-only filter, which the your music model holds.
                model.getYourMusicModel().setShowOnDeviceOnly(!model.getYourMusicModel().isShowOnDeviceOnly());
                supportInvalidateOptionsMenu();
                return true;
            case R.id.sort:
                SDISortSelectionDialogFragment.newInstance().show(getFragmentManager(), SDISortSelectionDialogFragment.TAG);
                return true;
        }
        // Ids not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Your music is shown here; the other items open their own screens and leave the selection as
     * it is.
     */
    @Override
    public boolean onNavigationDrawerItemClick(final NavDrawerItem navDrawerItem) {
        // For example, a tap on store opens the shop home and returns false, so the drawer keeps
        // your music selected; unknown types also return false.
        switch (navDrawerItem.getType()) {
            case SDIMusicNavigationDrawer.ITEM_TYPE_YOUR_MUSIC:
                return true;
            case SDIMusicNavigationDrawer.ITEM_TYPE_STORE:
                SDIApplication.getRuntimeConfig().navigateToShopHome(this);
                return false;
            case SDIMusicNavigationDrawer.ITEM_TYPE_WISHLIST:
                SDIMusicWishlistListActivity.startActivity(this);
                return false;
            case SDIMusicNavigationDrawer.ITEM_TYPE_DOWNLOADS:
                SDIDownloadTrackListActivity.startActivity(this);
                return false;
            case SDIBaseNavigationDrawerFragment.ITEM_TYPE_SETTINGS:
                SDIPreferenceActivity.startActivity(this);
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onNavigationDrawerItemSelectionChange(final NavDrawerItem navDrawerItem) {
    }

    @Override
    public void onSignInClick() {
        SDIApplication.getRuntimeConfig().navigateToLogin(this, true);
    }

    @Override
    public void onSignUpClick() {
        SDIApplication.getRuntimeConfig().navigateToCreateAccount(this);
    }

    @Override
    public void syncDrawerState() {
        // Delegates to the drawer fragment that the base class holds.
        mNavigationDrawerFragment.syncDrawerState();
    }

    /**
     * A playlist id comes as a Long and goes to the playlist tab; tracks, releases and artists are
     * deleted from the device.
     */
    @Override
    public void deleteItems(final Serializable object) {
        // The dialog data is matched by runtime type; a value of any other type is ignored.
        if (object instanceof Long) {
            final SDIYourMusicContainerFragment fragment = getContainerFragment();
            if (fragment != null) {
                // Skipped when no container is found.
                fragment.onDeletePlaylist((Long) object);
            }
        } else if (object instanceof SDIDeleteTracksAsyncTask.DeleteTrackDetails) {
            // Each detail kind selects its own SDIDeleteTracksAsyncTask constructor, which is why
            // the cast is repeated in every branch.
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteTrackDetails) object).execute();
        } else if (object instanceof SDIDeleteTracksAsyncTask.DeleteReleaseDetails) {
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteReleaseDetails) object).execute();
        } else if (object instanceof SDIDeleteTracksAsyncTask.DeleteArtistDetails) {
            new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteArtistDetails) object).execute();
        }
    }

    @Override
    public int getViewPagerIndex() {
        final SDIYourMusicContainerFragment fragment = getContainerFragment();
        // -1 means there is no current page, because the container is missing.
        return fragment != null ? fragment.getViewPagerIndex() : -1;
    }

    @Override
    public int getHomePageIndex() {
        // A fixed index that does not depend on whether the container exists.
        return SDIYourMusicContainerFragment.DEFAULT_PAGE_INDEX;
    }

    @Override
    public View getSnackBarRootView() {
        // Snackbars are anchored to the player sliding layout of this screen.
        return findViewById(R.id.player_sliding_layout);
    }

    private SDIYourMusicContainerFragment getContainerFragment() {
        // Returns null before onCreate adds the container, and while that commit is still pending,
        // since commit() runs asynchronously.
        return (SDIYourMusicContainerFragment) getSupportFragmentManager().findFragmentByTag(CONTAINER_FRAGMENT_TAG);
    }
}
