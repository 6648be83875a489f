/*
 * Tests the terms-and-conditions gate that the activity lifecycle callbacks apply when a screen
 * starts. Each test signs in after StoreStandIn is started and reset, sets the accepted terms
 * version on the application model, builds a screen, and searches the intents that screen started
 * for the accept-terms activity. The first test follows that intent, accepts, and waits for the
 * model to record that the acceptance was sent. The second test covers the cases that start no
 * redirect.
 */
package uk.co.braratra.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.SDIAboutPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDIActivityLifecycleCallbacksTest {

    /**
     * This is the application model shared through SDIApplication; the tests change its terms
     * fields and its user id directly.
     */
    private SDIApplicationModel mModel;

    @Before
    public void setUp() throws Exception {
        StoreStandIn.start().reset();
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        mModel = SDIApplication.getApplicationModel();
        // Setting the user id makes the model count as signed in; the last check in the gate test
        // clears it to show the opposite case.
        mModel.setUserId(1001L, "test@example.com");
    }

    private static Intent redirectFrom(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Started intents are taken in order, skipping any that have no component or point at
        // another class, until the terms activity's intent is found or none is left; null means no
        // redirect was started.
        while (next != null && (next.getComponent() == null
                || !next.getComponent().getClassName().equals(SDIAcceptTermsAndConditionsDialogActivity.class.getName()))) {
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    /** A4: a signed-in user with an older accepted version is sent to the terms screen; accepting sends it to the server. */
    @Test
    public void oldTermsVersionIsAcceptedThroughTheTermsScreen() throws Exception {
        // Version 0 is older than the latest and the acceptance is marked unsent, so both the
        // redirect and the later send are needed.
        mModel.setUserAcceptedTermsAndConditionsVersion(0);
        mModel.setUserAcceptedTermsAndConditionsSent(false);
        Intent terms = redirectFrom(SDIAboutPreferenceActivity.class);
        assertTrue(terms != null);

        // The redirect intent is replayed on the terms activity, which shows its dialog as it
        // starts.
        Robolectric.buildActivity(SDIAcceptTermsAndConditionsDialogActivity.class, terms).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The acceptance is sent to the server asynchronously, so the flag is polled for up to 20
        // seconds.
        assertTrue(Idle.until(() -> mModel.getUserAcceptedTermsAndConditionsSent(), 20000));
        // After acceptance, the model must hold version 1 as the accepted version.
        assertEquals(1, mModel.getUserAcceptedTermsAndConditionsVersion());
    }

    /** The gate: the current version, a signed-out user, and the login screen itself are never redirected. */
    @Test
    public void gateSparesCurrentVersionSignedOutAndLoginScreen() throws Exception {
        // When the accepted version equals the runtime config's latest, no redirect may start.
        mModel.setUserAcceptedTermsAndConditionsVersion(SDIApplication.getRuntimeConfig().getLatestTermsAndConditionsVersion());
        assertNull(redirectFrom(SDIAboutPreferenceActivity.class));

        mModel.setUserAcceptedTermsAndConditionsVersion(0);
        // Even with the old version, starting the login screen must not redirect.
        assertNull(redirectFrom(SDILoginActivity.class));

        // With the user id cleared, the old version no longer triggers the gate.
        mModel.clearUserId();
        assertNull(redirectFrom(SDIAboutPreferenceActivity.class));
    }
}
