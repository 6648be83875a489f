/*
 * Shows the account wishlist screen and requires a login to see it. On creation, a logged-out user
 * is sent to the login flow for a result, and the activity finishes itself when that result is
 * anything other than a successful login. The layout, the options menu and the snackbar anchor are
 * given to the base activity through overrides. The injected runtime config must be set before
 * `onCreate` reaches the login check, because that check calls it.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import javax.inject.Inject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;

/**
 * Account wishlist list activity.
 */
public class SDIMusicWishlistListActivity extends SDIBaseActivity
    implements SDIMusicPlayerFragment.FragmentListener, SDISnackable, SDIBaseNavigationDrawerFragment.DrawerFragmentListener {
    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Builds the explicit intent, starts it from the given context and returns it to the caller.
     */
    public static Intent startActivity(Context context) {
        Intent intent = new Intent(context, SDIMusicWishlistListActivity.class);
        context.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The support action bar can be null when the theme has none, so the title is set only
        // when a bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.wishlist);
        }

        // Logged-out users are sent to login at once; request code REQUEST_LOGIN must match the case in
        // onActivityResult.
        if (!SDIShopHelper.isUserLoggedIn(this)) {
            mRuntimeConfig.navigateToLoginForResult(getActivity(), SDIConstants.REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request is handled here; any other request code is left to the superclass
        // call above.
        switch (requestCode) {
            case SDIConstants.REQUEST_LOGIN: {
                // Close the wishlist unless the login finished successfully.
                if (resultCode == SDIBaseLoginActivity.RESULT_LOGGED_IN) {
                    // Do nothing.
                } else {
                    // Any result other than a logged-in one, such as backing out of login, closes
                    // the wishlist, so a logged-out user never stays on it.
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the cast menu before the superclass adds its items and decides whether the menu
        // is shown.
        getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getSnackBarRootView() {
        // Snackbars attach to the player sliding layout, so `music_wishlist_layout` must contain a
        // view with that id.
        return findViewById(R.id.player_sliding_layout);
    }

    /**
     * The wishlist fragment asks its host to sync the drawer; this screen has none.
     */
    @Override
    public void syncDrawerState() {
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_wishlist_layout;
    }
}
