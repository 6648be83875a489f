package uk.co.braratra.android.library.eo.application.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIUpdatePushNotificationTagsJobTest {

    /** H2: the start-up registration runs up to GCM, which refuses (no push service here): no id is kept, the job says so. */
    @Test
    public void registrationStopsAtGcmRefusal() throws Exception {
        StoreStandIn.start();
        assertTrue(JobWork.run("UpdatePushNotificationTagsIntentService") >= 1);
        SDIUiApplicationModel model = (SDIUiApplicationModel) SDIApplication.getApplicationModel();
        assertNull(model.getPushModel().getPushNotificationRegistration().getGoogleCloudMessagingRegistrationId());
        SDIUpdatePushNotificationTagsJob job = new SDIUpdatePushNotificationTagsJob(RuntimeEnvironment.getApplication());
        assertEquals(SDIUpdatePushNotificationTagsJob.ResultCode.FAILURE_CANNOT_REGISTER_GCM, job.execute(null, () -> false).getResultCode());
    }
}
