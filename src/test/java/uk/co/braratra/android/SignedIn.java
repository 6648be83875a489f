/*
 * Opens SDILoginActivity with email and password extras, lets it sign in by itself, and polls for
 * up to 20 seconds for SDIShopHelper to report a signed-in user.
 */
package uk.co.braratra.android;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIBaseLoginActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;

/** Signs a user in through the app's own sign-in screen (started with an email and password, it signs in by itself). */
public final class SignedIn {

    private SignedIn() {
    }

    /** Runs the app's sign-in job for email and password against the stand-in; returns once the access token is stored. */
    public static void as(Context context, String email, String password) throws Exception {
        Intent intent = new Intent(context, SDILoginActivity.class)
            .putExtra(SDIBaseLoginActivity.EXTRA_EMAIL, email)
            .putExtra(SDIBaseLoginActivity.EXTRA_PASSWORD, password);
        ActivityController<SDILoginActivity> login = Robolectric.buildActivity(SDILoginActivity.class, intent).setup();
        boolean signedIn = Idle.until(() -> SDIShopHelper.isUserLoggedIn(), 20000);
        // The activity is taken through pause, stop and destroy whether or not sign-in succeeded,
        // so a failed attempt leaves no live login screen behind.
        login.pause().stop().destroy();
        if (!signedIn) {
            throw new IllegalStateException("sign-in of " + email + " did not store an access token");
        }
    }
}
