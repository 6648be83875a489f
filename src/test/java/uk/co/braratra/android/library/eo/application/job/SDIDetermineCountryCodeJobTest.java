/*
 * Runs the country-detection job that the first start queues, with job work shadowed and
 * StoreStandIn started. Checks that the preferences model keeps the resolved country code, its
 * shop id and the flag saying detection is done.
 */
package uk.co.braratra.android.library.eo.application.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDetermineCountryCodeJobTest {

    /** A5: at first start the country comes from iplookup and /country/resolve; its shop id and the done flag are kept. */
    @Test
    public void firstStartDeterminesCountryAndShop() throws Exception {
        StoreStandIn.start();
        // The result must be at least one, so application start must already have queued this
        // service's work.
        assertTrue(JobWork.run("DetermineCountryCodeIntentService") >= 1);
        SDIPreferencesModel prefs = SDIApplication.getApplicationModel().getPreferencesModel();
        // GB and shop 34 are the answers StoreStandIn gives to the lookups.
        assertEquals("GB", prefs.getCountryCode());
        assertEquals("34", prefs.getShopId());
        assertTrue(prefs.isCountryCodeDetermined());
    }
}
