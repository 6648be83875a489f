/*
 * Checks push registration after sign-in: the queued tags job stores a registration id on the push
 * model, and a second direct run of the job reports SUCCESS and keeps the same id.
 */
package uk.co.braratra.android.library.eo.application.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIUpdatePushNotificationTagsJobTest {

    /** H2: the registration that sign-in starts stores the id GCM hands out; a later run keeps that id and succeeds. */
    @Test
    public void signInStoresRegistrationId() throws Exception {
        StoreStandIn.start().reset();
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        // Sign-in must have queued at least one run of this service.
        assertTrue(JobWork.run("UpdatePushNotificationTagsIntentService") >= 1);
        SDIUiApplicationModel model = (SDIUiApplicationModel) SDIApplication.getApplicationModel();
        String id = model.getPushModel().getPushNotificationRegistration().getGoogleCloudMessagingRegistrationId();
        assertNotNull(id);
        SDIUpdatePushNotificationTagsJob job = new SDIUpdatePushNotificationTagsJob(RuntimeEnvironment.getApplication());
        // execute gets null as its first argument and a check that always returns false.
        assertEquals(SDIUpdatePushNotificationTagsJob.ResultCode.SUCCESS, job.execute(null, () -> false).getResultCode());
        // The id is unchanged, so the second run reuses the stored registration.
        assertEquals(id, model.getPushModel().getPushNotificationRegistration().getGoogleCloudMessagingRegistrationId());
    }
}
