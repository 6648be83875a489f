/*
 * Covers sign-in. SignedIn.as drives a full login, and the model is then checked for the token,
 * email and sent terms. A wrong password is fed to the login screen through its extras, and the
 * test waits for the forgot-password button. Another test runs SDIUpdateLoggedInUserIdJob before
 * and after replacing the stored token secret. The last test checks the runtime config's failure
 * text for each result code.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDILoginActivityTest {

    /**
     * Resets StoreStandIn before each test so the known account and its password hold for every
     * case.
     */
    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    /** A1: the right password stores the access token and the email, and the ticked terms are sent as accepted. */
    @Test
    public void signInStoresTokenAndAcceptedTerms() throws Exception {
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        SDIApplicationModel model = SDIApplication.getApplicationModel();
        assertTrue(SDIShopHelper.isUserLoggedIn());
        assertEquals("test@example.com", model.getUserEmail());
        // Version 1 is the accepted terms version recorded for this account; the sent flag checked
        // next shows it was also reported, not only stored in the model.
        assertEquals(1, model.getUserAcceptedTermsAndConditionsVersion());
        assertTrue(model.getUserAcceptedTermsAndConditionsSent());
    }

    /** A1: a wrong password is refused (201): no token, the screen stays and offers "forgot password". */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The credentials come only from these extras and nothing is typed, yet the screen reaches
        // the refusal, so it signs in from them on start.
        Intent intent = new Intent(context, SDILoginActivity.class)
            .putExtra(SDIBaseLoginActivity.EXTRA_EMAIL, "test@example.com")
            .putExtra(SDIBaseLoginActivity.EXTRA_PASSWORD, "wrong");
        ActivityController<SDILoginActivity> login = Robolectric.buildActivity(SDILoginActivity.class, intent).setup();
        View forgot = login.get().findViewById(R.id.forgot_password_button);
        // The forgot-password button becoming visible is the sign that the refusal came back, and
        // up to 20000 ms is allowed.
        assertTrue(Idle.until(() -> forgot.getVisibility() == View.VISIBLE, 20000));
        assertFalse(SDIShopHelper.isUserLoggedIn());
        assertFalse(login.get().isFinishing());
    }

    /** A1, signed calls: the store checks oauth_signature, so the user id lookup passes with the stored token secret and is refused with a wrong one. */
    @Test
    public void wrongTokenSecretIsRefused() throws Exception {
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        SDIApplicationModel model = SDIApplication.getApplicationModel();
        SDIUpdateLoggedInUserIdJob job = new SDIUpdateLoggedInUserIdJob(RuntimeEnvironment.getApplication());
        // The job is executed directly with a null first argument and a supplier that always
        // answers false; with the stored secret the result code is 101.
        assertEquals(101, job.execute(null, () -> false).getResultCode());
        // Keeps the token itself (getA) and swaps only the secret, so any change in the result
        // comes from the signature alone.
        model.setServerAccessToken(model.getServerAccessToken().getA(), "wrong-secret");
        assertEquals(102, job.execute(null, () -> false).getResultCode());
    }

    /** The failure texts by result code: 201 refused credentials, 111 no connection, anything else a general problem. */
    @Test
    public void failureCodesHaveTheirOwnTexts() {
        Context context = RuntimeEnvironment.getApplication();
        String refused = SDIApplication.getRuntimeConfig().getLoginFailureErrorMessage(context, 201);
        String offline = SDIApplication.getRuntimeConfig().getLoginFailureErrorMessage(context, 111);
        // 102 stands here for any code other than 201 and 111.
        String other = SDIApplication.getRuntimeConfig().getLoginFailureErrorMessage(context, 102);
        assertEquals(context.getString(R.string.authentication_failed_try_again), refused);
        assertEquals(context.getString(R.string.connectivity_lost_try_again), offline);
        assertEquals(context.getString(R.string.problem_authenticating_try_again), other);
        // Guards against the general text and the refused text resolving to the same string.
        assertNotEquals(refused, other);
    }
}
