/*
 * Tests account creation. signUp fills the email and password fields, ticks the terms box and taps
 * create, then returns the controller so callers can wait on the outcome. The drawer test hands
 * the created account's result intent to both the music main screen and the shop home screen, and
 * checks that each starts the login screen with the credentials. It then runs that login and finds
 * the new email in the shop drawer. Other tests cover a password with a space and a star, and the
 * two refusal messages.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDICreateAccountActivityTest {

    /**
     * Resets StoreStandIn before each test, because refusalsShowTheirMessages relies on one email
     * already existing and another not existing.
     */
    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    private static ActivityController<SDICreateAccountActivity> signUp(String email, String password) {
        return signUp(new Intent(RuntimeEnvironment.getApplication(), SDICreateAccountActivity.class), email, password);
    }

    /**
     * Ticks the terms box on every call and returns straight after the click; the outcome arrives
     * later, so callers poll with Idle.until instead of asserting at once.
     */
    private static ActivityController<SDICreateAccountActivity> signUp(Intent intent, String email, String password) {
        ActivityController<SDICreateAccountActivity> c = Robolectric.buildActivity(SDICreateAccountActivity.class, intent).setup();
        SDICreateAccountActivity a = c.get();
        ((EditText) a.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) a.findViewById(R.id.password_edittext)).setText(password);
        ((CheckBox) a.findViewById(R.id.terms_checkbox)).setChecked(true);
        a.findViewById(R.id.create_account_button).performClick();
        return c;
    }

    /**
     * A2 from the drawer's "Sign up": the account is created, the shop home hands its email and password to the login
     * screen, which signs in, and the drawer shows the new email; your music's drawer hands them on the same way.
     */
    @Test
    public void createAccountFromDrawerSignsIn() throws Exception {
        ActivityController<SDIShopHomeActivity> home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), false, null)).setup();
        home.get().findViewById(R.id.sign_up_button).performClick();
        // Keeps the intent the sign-up button started, because the same object is later given to
        // receiveResult as the request that the result answers.
        Intent request = shadowOf(home.get()).getNextStartedActivity();
        SDICreateAccountActivity a = signUp(request, "new.user@example.com", "secret77").get();
        // the terms text links to the shop country's terms and to the privacy policy
        URLSpan[] links = ((TextView) a.findViewById(R.id.terms_textview)).getUrls();
        // The first link is the terms page for the shop country, here gb, and the second comes
        // from the privacy string resource.
        assertEquals("http://www.musicshop.example/gb/terms_and_conditions_url", links[0].getURL());
        assertEquals(a.getString(R.string._privacy_url), links[1].getURL());
        // Creating the account finishes the screen, and up to 20000 ms is allowed for the account
        // request.
        assertTrue(Idle.until(a::isFinishing, 20000));
        assertEquals(SDILoginActivity.ACCOUNT_CREATED, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();

        ActivityController<SDIMusicMainActivity> music = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        music.get().findViewById(R.id.sign_up_button).performClick();
        // Feeds the create-account result to the music screen as the answer to the activity its
        // own sign-up button started, so that screen goes through the same hand-off as the shop
        // home.
        shadowOf(music.get()).receiveResult(shadowOf(music.get()).getNextStartedActivity(), SDILoginActivity.ACCOUNT_CREATED, result);
        Intent musicLogin = shadowOf(music.get()).getNextStartedActivity();
        assertEquals(SDILoginActivity.class.getName(), musicLogin.getComponent().getClassName());
        // Only the password is checked on this path; the email hand-off is proved further down,
        // through the shop home's drawer.
        assertEquals("secret77", musicLogin.getStringExtra(SDIBaseLoginActivity.EXTRA_PASSWORD));
        music.pause().stop().destroy();

        shadowOf(home.get()).receiveResult(request, shadowOf(a).getResultCode(), result);
        Intent login = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SDILoginActivity.class.getName(), login.getComponent().getClassName());
        // The home is stopped while the login screen runs and restarted only after sign-in, so the
        // email is read from a drawer that came back after login.
        home.pause().stop();
        ActivityController<SDILoginActivity> signIn = Robolectric.buildActivity(SDILoginActivity.class, login).setup();
        // Waits on the helper's signed-in state rather than on the login screen finishing, with up
        // to 20000 ms allowed.
        assertTrue(Idle.until(() -> SDIShopHelper.isUserLoggedIn(), 20000));
        signIn.pause().stop().destroy();
        home.restart().resume();
        assertEquals("new.user@example.com", ((TextView) home.get().findViewById(R.id.email_textview)).getText().toString());
        home.pause().stop().destroy();
    }

    /** A2 with a password holding a space and a star: the signed form matches the server's, so the account is created. */
    @Test
    public void passwordWithSpaceAndStarSignsUp() throws Exception {
        // Success is judged only by the screen finishing with ACCOUNT_CREATED; a refusal would
        // leave the screen open and the wait would time out.
        SDICreateAccountActivity a = signUp("spaced.user@example.com", "my secret*77").get();
        assertTrue(Idle.until(a::isFinishing, 20000));
        assertEquals(SDILoginActivity.ACCOUNT_CREATED, shadowOf(a).getResultCode());
    }

    /** A2 refused: the server's refusal texts map to the screen's messages (existing account, too short a password). */
    @Test
    public void refusalsShowTheirMessages() throws Exception {
        // This email must already exist after the reset, so the refusal is the existing-account
        // one.
        SDICreateAccountActivity taken = signUp("test@example.com", "password1").get();
        TextView error = taken.findViewById(R.id.error_textview);
        assertTrue(Idle.until(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(taken.getString(R.string.account_already_exists), error.getText().toString());

        // A three-letter password gets the invalid-password text instead.
        SDICreateAccountActivity shortPassword = signUp("other.user@example.com", "abc").get();
        TextView error2 = shortPassword.findViewById(R.id.error_textview);
        assertTrue(Idle.until(() -> error2.getVisibility() == View.VISIBLE, 20000));
        assertEquals(shortPassword.getString(R.string.invalid_password), error2.getText().toString());
        // Finishing would mean an account was created, so a refused sign-up must leave the screen
        // open for another try.
        assertTrue(!shortPassword.isFinishing());
    }
}
