package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDISelectDownloadDirectoryDialogActivityTest {

    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** E3: choosing the app's files folder as music storage (Settings) moves the downloaded music there. */
    @Test
    public void chooseDownloadFolder() throws Exception {
        MusicTestSupport.signInWithLocker();
        MusicTestSupport.download(309);
        File before = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication());

        SDISelectDownloadDirectoryDialogActivity activity = Robolectric.buildActivity(SDISelectDownloadDirectoryDialogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<SDIStorageFolderState<SDIStorageFolder>> states = SDISelectDownloadDirectoryDialogActivity.getVisibleStorageFolderStates(SDIApplication.getApplicationModel());
        int row = -1;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getStorageFolder().getFolderType() == SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL) {
                row = i;
            }
        }
        Dialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                dialog = ((DialogFragment) f).getDialog();
            }
        }
        ListView list = ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(JobWork.run("UpdateCustomDownloadDirectoryIntentService") > 0);

        File after = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication());
        assertTrue(after.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
        assertEquals(0, before.listFiles(File::isFile).length);
        assertEquals(1, after.listFiles(File::isFile).length);
    }
}
