/*
 * Base class for login screens. Static starters build an explicit intent to a chosen subclass and
 * attach optional extras, which the running screen reads back through getEmail, getPassword and
 * attemptLogin. When the create account screen returns new credentials, this screen restarts
 * itself with them. A subclass that logs in calls onLoginSuccessful, which stores the token,
 * broadcasts the login, starts any pending wishlist job and finishes with RESULT_LOGGED_IN.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Base of the login screens: the ways to start one, the email and password it may be started
 * with, and what a successful login stores and tells the rest of the application.
 */
public abstract class SDIBaseLoginActivity extends SDIBaseActivity {

    public static final String EXTRA_EMAIL = "EMAIL";
    public static final String EXTRA_PASSWORD = "PASSWORD";
    /**
     * Read in onCreate: when true, a long toast asks the user to enter credentials.
     */
    public static final String EXTRA_SHOW_MESSAGE_ENTER_CREDENTIALS = "show_message_enter_credentials";
    /** Wishlist job arguments to run once the user has logged in. */
    public static final String EXTRA_WISHLIST_BUNDLE = "wishlist_bundle";

    /** Result code a caller of startActivityForResult gets after a successful login. */
    public static final int RESULT_LOGGED_IN = -11;

    /**
     * Each starter names the concrete login class to open, so any subclass can be started. Extras
     * a starter leaves out read back as null or false.
     */
    public static void startActivity(final Activity activity, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        activity.startActivity(new Intent(activity, loginActivityClass));
    }

    public static void startActivity(final Activity activity, final boolean showMessageEnterCredentials, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        final Intent intent = new Intent(activity, loginActivityClass);
        intent.putExtra(EXTRA_SHOW_MESSAGE_ENTER_CREDENTIALS, showMessageEnterCredentials);
        activity.startActivity(intent);
    }

    public static void startActivity(final Activity activity, final String overrideEmailAddress, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        final Intent intent = new Intent(activity, loginActivityClass);
        intent.putExtra(EXTRA_EMAIL, overrideEmailAddress);
        activity.startActivity(intent);
    }

    public static void startActivity(final Activity activity, final String overrideEmailAddress, final String overridePassword, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        final Intent intent = new Intent(activity, loginActivityClass);
        intent.putExtra(EXTRA_EMAIL, overrideEmailAddress);
        intent.putExtra(EXTRA_PASSWORD, overridePassword);
        activity.startActivity(intent);
    }

    /**
     * The bundle is stored whole and only used after a successful login, in onLoginSuccessful.
     */
    public static void startActivity(final Activity activity, final Bundle extras, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        final Intent intent = new Intent(activity, loginActivityClass);
        intent.putExtra(EXTRA_WISHLIST_BUNDLE, extras);
        activity.startActivity(intent);
    }

    /**
     * The caller's onActivityResult gets RESULT_LOGGED_IN with the result data when the login
     * succeeds.
     */
    public static void startActivityForResult(final Activity activity, final int requestCode, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        activity.startActivityForResult(new Intent(activity, loginActivityClass), requestCode);
    }

    /**
     * Starting through the fragment sends the result to the fragment's onActivityResult. The
     * intent uses the fragment's host activity as its context.
     */
    public static void startActivityForResult(final Fragment fragment, final int requestCode, final Class<? extends SDIBaseLoginActivity> loginActivityClass) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), loginActivityClass), requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The savedInstanceState check shows the toast only on first creation, not again when the
        // activity is recreated, for example after a rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SHOW_MESSAGE_ENTER_CREDENTIALS, false)) {
            SDIApplication.showToast(R.string.enter_credentials_message, Toast.LENGTH_LONG);
        }
    }

    /** The email the screen was started with, or null. */
    protected String getEmail() {
        return getIntent().getStringExtra(EXTRA_EMAIL);
    }

    /** The password the screen was started with, or null. */
    protected String getPassword() {
        return getIntent().getStringExtra(EXTRA_PASSWORD);
    }

    /** A login starts by itself when the screen was started with both an email and a password. */
    protected boolean attemptLogin() {
        return getEmail() != null && getPassword() != null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account logs in at once: the screen starts again with the new email and password,
        // handing any result on to the screen that asked for this one.
        if (requestCode == SDILoginActivity.VIEW_CREATE_ACCOUNT && resultCode == SDILoginActivity.ACCOUNT_CREATED && data != null) {
            // Copying the current intent keeps its other extras, such as a wishlist bundle, while
            // the returned email and password replace any old ones. Calling finish afterwards
            // closes this instance, so only the restarted login screen stays on the stack.
            final Intent intent = new Intent(getIntent());
            intent.putExtra(EXTRA_EMAIL, data.getStringExtra(EXTRA_EMAIL));
            intent.putExtra(EXTRA_PASSWORD, data.getStringExtra(EXTRA_PASSWORD));
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stores the access token and email, tells the application (playlist and locker sync, push
     * tags), runs a waiting wishlist change and returns RESULT_LOGGED_IN to the caller.
     */
    protected void onLoginSuccessful(final String email, final String token, final String tokenSecret) {
        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        model.setUserEmail(email);
        model.setServerAccessToken(token, tokenSecret);
        SDIAnalyticsUtil.trackEventSignInSuccess();
        JSABroadcastSender.sendBroadcast(this, SDIConstants.BROADCAST_USER_LOGIN_SUCCESSFUL);

        // Present only when the screen was started with the Bundle starter. The job is started
        // with the application context because this activity finishes right after.
        final Bundle wishlistBundle = getIntent().getBundleExtra(EXTRA_WISHLIST_BUNDLE);
        if (wishlistBundle != null) {
            SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.startService(getApplicationContext(), wishlistBundle);
        }

        // The result carries every extra this screen was started with, so a caller can read back,
        // for example, the wishlist bundle or the email it passed in.
        final Intent data = new Intent();
        data.putExtras(getIntent());
        setResult(RESULT_LOGGED_IN, data);
        finish();
    }
}
