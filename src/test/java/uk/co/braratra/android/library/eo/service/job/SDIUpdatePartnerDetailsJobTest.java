/*
 * Checks that the start-up partner-details job, run through JobWork, leaves no service connection
 * bound and leaves the partner code as it was. The code is read before and after the job, so
 * whatever value it holds, including null, must match.
 */
package uk.co.braratra.android.library.eo.service.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIUpdatePartnerDetailsJobTest {

    /** A6: the start-up partner update looks for the partner service; on a phone without it the job ends unbound, details unchanged. */
    @Test
    public void noPartnerServiceLeavesDetails() throws Exception {
        String before = SDIApplication.getApplicationModel().getPartnerCode();
        // JobWork.run must report at least one run of the named job, so the assertions below
        // follow real work.
        assertTrue(JobWork.run("UpdatePartnerDetailsIntentService") >= 1);
        // An empty list of bound connections shows the job ended without holding a binding.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(before, SDIApplication.getApplicationModel().getPartnerCode());
    }
}
