/*
 * Drives the add-card screen through a rejected card and then an accepted one, with a signed-in
 * user. The first submission uses a number that fails the check digit. It must leave only that
 * error on the form, and the screen must stay open. The second submission changes only the number
 * and reuses the holder name, post code, code and expiry already entered. It must make the screen
 * finish and store the card as the default in the app database.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.standin.StoreStandIn;

/** C2: a signed-in user adds a payment card; the store accepts it, it is kept as the default card and the screen hands back "card added" (-10). */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopVoucherOrAddCreditCardActivityTest {

    @Test
    public void validCardIsAddedAtTheStoreAndKeptAsDefault() throws Exception {
        StoreStandIn.start().reset();
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDIShopVoucherOrAddCreditCardActivity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById is called.
        final SDIShopVoucherOrAddCreditCardActivity activity = Robolectric.buildActivity(SDIShopVoucherOrAddCreditCardActivity.class, intent).setup().get();
        // a number failing the check digit is caught on the form and sent nowhere
        ((EditText) activity.findViewById(R.id.card_number_edittext)).setText("4111 1111 1111 1112");
        ((EditText) activity.findViewById(R.id.card_holder_name_edittext)).setText("Test User");
        ((EditText) activity.findViewById(R.id.post_code_edittext)).setText("AB1 2CD");
        ((EditText) activity.findViewById(R.id.card_verification_code_edittext)).setText("123");
        ((Spinner) activity.findViewById(R.id.expiry_month_spinner)).setSelection(11);
        final Spinner year = (Spinner) activity.findViewById(R.id.expiry_year_spinner);
        // With month index 11 and the year spinner's last entry, the expiry is not what fails. The
        // assertions below require that no expiry error shows.
        year.setSelection(year.getCount() - 1);
        // With the Luhn sum, doubling every second digit from the right of 4111 1111 1111 1112
        // gives 9 + 14 + 8 = 31, which is not a multiple of 10. For 4000 0000 0000 0002 the sum is
        // 2 + 8 = 10, which passes.
        activity.findViewById(R.id.complete_purchase_button).performClick();
        // Runs the main looper's pending tasks, so whatever the click posted has run before the
        // error's visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_number_error_message_textview).getVisibility());
        // the form says what is wrong, and only that
        final List<String> shown = ShopViews.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.invalid_card_number)));
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.enter_post_code)));
        assertFalse(shown.toString(), shown.contains(activity.getString(R.string.invalid_expiry_date)));
        // The screen must still be open: an invalid number does not end it with a result.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.card_number_edittext)).setText("4000 0000 0000 0002");
        // Only the number has changed since the first attempt. There is no looper idle here,
        // because Idle.until below keeps checking isFinishing up to its 20000 limit.
        activity.findViewById(R.id.complete_purchase_button).performClick();
        assertTrue("card not added", Idle.until(activity::isFinishing, 20000));
        assertEquals(-10, shadowOf(activity).getResultCode());
        // The default card is read back from the app's database rather than from the screen, which
        // shows the card was stored. Its last four digits must match the accepted number's "0002".
        final SDICreditCard card = SDICreditCard.getDefaultCard(SDIApplication.getDbHelper().getReadableDatabase());
        assertNotNull(card);
        assertEquals("0002", card.getLast4digits());
    }
}
