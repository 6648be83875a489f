/*
 * Sends the install-referrer broadcast to the app's own package and checks which partner code the
 * application model keeps from the referrer string.
 */
package uk.co.braratra.android.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.StoreTestRunner;

@RunWith(StoreTestRunner.class)
public class SDIReferralBroadcastReceiverTest {

    private static void refer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers, and idling the main looper runs the
        // receiver before the caller reads the model.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    /** A6: the install referrer's partner_code becomes the partner code; a referrer without one leaves it. */
    @Test
    public void referrerPartnerCodeIsKept() {
        refer("utm_source=shop&partner_code=4321");
        assertEquals("4321", SDIApplication.getApplicationModel().getPartnerCode());
        // A referrer without partner_code must neither clear nor overwrite the earlier value, so
        // 4321 stays.
        refer("utm_source=other");
        assertEquals("4321", SDIApplication.getApplicationModel().getPartnerCode());
    }
}
