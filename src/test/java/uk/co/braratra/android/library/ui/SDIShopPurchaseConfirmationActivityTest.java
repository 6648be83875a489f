package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.standin.StoreStandIn;

/** C1, C3, C4: buying a track from the release screen's buy button and format dialog, with a voucher or PayPal. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopPurchaseConfirmationActivityTest {

    /**
     * Tag of the checkout's confirmation dialog fragment; dialogView looks the dialog up by it.
     */
    private static final String CONFIRMATION = "purchase_confirmation_dialog_tag";

    /**
     * Set by every checkout() call and read by the background test to pause, stop and restart the
     * same checkout instance; it holds only the last checkout built.
     */
    private static ActivityController<SDIShopPurchaseConfirmationActivity> sCheckout;

    @Before
    public void setUp() throws Exception {
        StoreStandIn.start().reset();
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null rather than throwing while the fragment is not added or its dialog not
        // created yet, so the method can be polled inside Idle.until.
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** Taps "buy" on the row of "Safe Harbour" (0.99), picks the first format in the dialog; returns the checkout showing the basket. */
    private static FragmentActivity checkout() throws Exception {
        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
        extras.mReleaseSdiId = 201L;
        final Intent intent = SDIShopReleaseActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), extras, SDIShopReleaseActivity.UP_HOME);
        final SDIShopReleaseActivity release = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
        final View window = release.getWindow().getDecorView();
        // Waits up to 25 s for the track rows to load; on failure the message lists every text in
        // the window.
        assertTrue("tracks: " + ShopViews.texts(window), Idle.until(() ->
            ShopViews.inRowOf(window, "Safe Harbour", R.id.buy_release_button) != null, 25000));
        // The row is looked up again because the waiting lambda keeps only a boolean.
        assertTrue(ShopViews.inRowOf(window, "Safe Harbour", R.id.buy_release_button).performClick());
        assertTrue("format dialog", Idle.until(() -> {
            View formats = dialogView(release, SDIShopReleaseFragment.PACKAGE_SELECTION_DIALOG_TAG);
            RecyclerView list = formats == null ? null : (RecyclerView) formats.findViewById(R.id.format_recyclerview);
            // Waits for at least one bound format row, since getChildAt(0) below would otherwise
            // be null.
            return list != null && list.getChildCount() > 0;
        }, 5000));
        final RecyclerView formats = (RecyclerView) dialogView(release, SDIShopReleaseFragment.PACKAGE_SELECTION_DIALOG_TAG).findViewById(R.id.format_recyclerview);
        assertTrue(formats.getChildAt(0).findViewById(R.id.package_item_layout).performClick());
        Intent next = shadowOf(release).getNextStartedActivity();
        // The release screen may start other activities first, so started intents are drained
        // until one targets the checkout activity; intents without a component are skipped, and if
        // none matches, next ends as null.
        while (next != null && (next.getComponent() == null || !SDIShopPurchaseConfirmationActivity.class.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(release).getNextStartedActivity();
        }
        assertNotNull("no checkout started", next);
        // setup() runs create, start and resume; the controller is kept so tests can replay
        // lifecycle steps.
        sCheckout = Robolectric.buildActivity(SDIShopPurchaseConfirmationActivity.class, next).setup();
        final FragmentActivity checkout = sCheckout.get();
        assertTrue("checkout", Idle.until(() -> {
            View dialog = dialogView(checkout, CONFIRMATION);
            // The price 0.99 appearing in the confirmation dialog's texts marks the basket as
            // loaded.
            return dialog != null && String.join("\n", ShopViews.texts(dialog)).contains("0.99");
        }, 25000));
        return checkout;
    }

    /** Picks "I have a voucher" in the payment spinner and applies the code. */
    private static void applyVoucher(FragmentActivity checkout, String code) throws Exception {
        final Spinner spinner = ShopViews.find(dialogView(checkout, CONFIRMATION), Spinner.class);
        // Selecting item 0 and idling before selecting item 1 makes the second selection a real
        // change. An AdapterView only reports a selection that differs from the current one, so a
        // second call still opens the voucher dialog.
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        spinner.setSelection(1);
        assertTrue("voucher dialog", Idle.until(() -> dialogView(checkout, "apply_voucher_dialog_tag") != null, 5000));
        ShopViews.find(dialogView(checkout, "apply_voucher_dialog_tag"), EditText.class).setText(code);
        // Lets the text change be handled before the apply button is pressed.
        ShadowLooper.idleMainLooper();
        final DialogFragment voucher = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("apply_voucher_dialog_tag");
        // The positive action of the voucher dialog applies the typed code.
        assertTrue(((MaterialDialog) voucher.getDialog()).getActionButton(DialogAction.POSITIVE).performClick());
    }

    @Test
    public void voucherCoveringTheTrackBuysItOnlyOnceTheStoreHasBeenPaid() throws Exception {
        final FragmentActivity checkout = checkout();
        // the voucher (1.00) covers the track: the purchase goes to the store, which answers unpaid
        applyVoucher(checkout, "WELCOME1");
        final String unpaid = checkout.getString(R.string.could_not_purchase_basket);
        // Polls the latest toast until it equals the store's could-not-purchase text, which is how
        // the unpaid answer shows.
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), Idle.until(() -> unpaid.equals(ShadowToast.getTextOfLatestToast()), 25000));
        // The checkout stays open after the failure, so the same screen can try again.
        assertTrue(!checkout.isFinishing());

        // paid: the same checkout completes and the track comes into the locker
        StoreStandIn.start().setPaid(true);
        // The second application works because applyVoucher reselects the spinner item, which
        // opens the voucher dialog again.
        applyVoucher(checkout, "WELCOME1");
        assertTrue("purchase", Idle.until(checkout::isFinishing, 25000));
        // Finishing with RESULT_OK marks the completed purchase.
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        // Track 301 must be in the local sditrack table exactly once; a duplicate row would fail
        // the count of 1.
        assertTrue("locker", Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sditrack WHERE sdiid = 301") == 1, 20000));
    }

    @Test
    public void voucherAppliedWhileInTheBackgroundCanBeAppliedAgain() throws Exception {
        final FragmentActivity checkout = checkout();
        applyVoucher(checkout, "WELCOME1");
        // the user leaves the app before the store answers; the purchase then fails unpaid
        sCheckout.pause().stop().saveInstanceState(new Bundle());
        final String unpaid = checkout.getString(R.string.could_not_purchase_basket);
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), Idle.until(() -> unpaid.equals(ShadowToast.getTextOfLatestToast()), 25000));
        // Brings the same activity instance back to the foreground.
        sCheckout.restart().start().resume();
        // back in the app, picking the voucher again opens the voucher dialog
        final Spinner spinner = ShopViews.find(dialogView(checkout, CONFIRMATION), Spinner.class);
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        spinner.setSelection(1);
        // isShown is required as well, so a voucher fragment whose dialog exists but is not
        // visible on screen does not pass.
        assertTrue("voucher dialog", Idle.until(() -> dialogView(checkout, "apply_voucher_dialog_tag") != null && dialogView(checkout, "apply_voucher_dialog_tag").isShown(), 5000));
    }

    @Test
    public void completePurchaseOpensThePayPalPage() throws Exception {
        final FragmentActivity checkout = checkout();
        final DialogFragment confirmation = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag(CONFIRMATION);
        // Confirms with the payment spinner left as it opened, without a voucher.
        assertTrue(((MaterialDialog) confirmation.getDialog()).getActionButton(DialogAction.POSITIVE).performClick());
        // Here the next started activity must be the PayPal one directly; no other intents are
        // drained first.
        final Intent paypal = shadowOf(checkout).getNextStartedActivity();
        assertNotNull(paypal);
        assertEquals(SDIShopPurchasePaypalActivity.class.getName(), paypal.getComponent().getClassName());
        final Activity page = Robolectric.buildActivity(SDIShopPurchasePaypalActivity.class, paypal).setup().get();
        assertTrue("paypal page", Idle.until(() -> {
            WebView web = ShopViews.find(page.getWindow().getDecorView(), WebView.class);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith("http://m.musicstore.example/paypal/checkout?token=EC-");
        }, 25000));
    }
}
