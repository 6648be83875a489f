/*
 * Downloads locker track 310 so that one file exists, then deletes it through your music's
 * container fragment and its confirm dialog. The deletion counts as done once the file is gone and
 * the cache table holds no row for the track. The downloader is terminated after each test.
 */
package uk.co.braratra.android.library.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDeleteTracksAsyncTaskTest {

    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** D7: deleting a downloaded track from your music (action mode "Delete", then confirm) removes its file. */
    @Test
    public void deleteDownloadedTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        // download returns the track's id, which is used both for deleteTracks and for the
        // cache-table query.
        long track = MusicTestSupport.download(310);
        File[] files = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication()).listFiles(File::isFile);
        // Exactly one file must be in the destination directory, so files[0] below is the
        // downloaded track's file.
        assertEquals(1, files.length);

        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        SDIMusicMainActivity activity = screen.get();
        SDIYourMusicContainerFragment container = (SDIYourMusicContainerFragment) activity.getSupportFragmentManager().findFragmentByTag("your_music_container");
        container.deleteTracks(new long[] {track});
        // deleteTracks shows its confirm dialog through a fragment transaction. Idling the main
        // looper commits it, so the "DELETE_MUSIC_DIALOG" lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) container.getFragmentManager().findFragmentByTag("DELETE_MUSIC_DIALOG");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // files[0] was listed before the deletion, so exists() checks that same path. The query
        // compares the external id column with the track id passed as a string.
        assertTrue(Idle.until(() -> !files[0].exists() && MusicTestSupport.count("SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = ?",
            Long.toString(track)) == 0, 10000));
        // Destroying the screen stops its work before the downloader is terminated in the
        // teardown.
        screen.pause().stop().destroy();
    }
}
