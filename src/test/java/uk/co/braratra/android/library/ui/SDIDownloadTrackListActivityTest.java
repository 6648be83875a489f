/*
 * Signs in with a locker, downloads one locker track through MusicTestSupport, opens the downloads
 * screen and polls its view tree until the track title appears. JobWork shadows the job work. The
 * teardown ends the downloader's threads after each test, and the screen is taken through pause,
 * stop and destroy before the test returns.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDownloadTrackListActivityTest {

    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** E2: the downloads screen lists a finished download under the recent downloads. */
    @Test
    public void downloadsScreenListsDownload() throws Exception {
        MusicTestSupport.signInWithLocker();
        MusicTestSupport.download(311);
        ActivityController<SDIDownloadTrackListActivity> screen = Robolectric.buildActivity(SDIDownloadTrackListActivity.class,
            SDIDownloadTrackListActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        // Polls for up to 10000 ms because the list fills after setup, through the screen's own
        // reloads rather than at once.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Long Road West"), 10000));
        // leaving the screen ends its once-a-second queue reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }
}
