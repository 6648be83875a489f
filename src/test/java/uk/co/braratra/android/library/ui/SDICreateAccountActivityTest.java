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
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDICreateAccountActivityTest {

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    private static ActivityController<SDICreateAccountActivity> signUp(String email, String password) {
        ActivityController<SDICreateAccountActivity> c = Robolectric.buildActivity(SDICreateAccountActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDICreateAccountActivity.class)).setup();
        SDICreateAccountActivity a = c.get();
        ((EditText) a.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) a.findViewById(R.id.password_edittext)).setText(password);
        ((CheckBox) a.findViewById(R.id.terms_checkbox)).setChecked(true);
        a.findViewById(R.id.create_account_button).performClick();
        return c;
    }

    /** A2: a new email and password create the account; the screen hands them back to sign in with, and they sign in. */
    @Test
    public void createAccountThenSignIn() throws Exception {
        SDICreateAccountActivity a = signUp("new.user@example.com", "secret77").get();
        // the terms text links to the shop country's terms and to the privacy policy
        URLSpan[] links = ((TextView) a.findViewById(R.id.terms_textview)).getUrls();
        assertEquals("http://www.musicshop.example/gb/terms_and_conditions_url", links[0].getURL());
        assertEquals(a.getString(R.string._privacy_url), links[1].getURL());
        assertTrue(Idle.until(a::isFinishing, 20000));
        assertEquals(SDILoginActivity.ACCOUNT_CREATED, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("new.user@example.com", result.getStringExtra(SDIBaseLoginActivity.EXTRA_EMAIL));
        SignedIn.as(a, "new.user@example.com", result.getStringExtra(SDIBaseLoginActivity.EXTRA_PASSWORD));
    }

    /** A2 refused: the server's refusal texts map to the screen's messages (existing account, too short a password). */
    @Test
    public void refusalsShowTheirMessages() throws Exception {
        SDICreateAccountActivity taken = signUp("test@example.com", "password1").get();
        TextView error = taken.findViewById(R.id.error_textview);
        assertTrue(Idle.until(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(taken.getString(R.string.account_already_exists), error.getText().toString());

        SDICreateAccountActivity shortPassword = signUp("other.user@example.com", "abc").get();
        TextView error2 = shortPassword.findViewById(R.id.error_textview);
        assertTrue(Idle.until(() -> error2.getVisibility() == View.VISIBLE, 20000));
        assertEquals(shortPassword.getString(R.string.invalid_password), error2.getText().toString());
        assertTrue(!shortPassword.isFinishing());
    }
}
