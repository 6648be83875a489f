/*
 * Checks that choosing a new music storage folder moves the downloaded tracks. The test signs in,
 * downloads two tracks and records their file paths. It then clicks the
 * USER_FILES_SECONDARY_EXTERNAL row in the folder dialog and runs the queued job through JobWork.
 * Last, it compares the files on disk, the sdicachetrack rows and what MediaStoreStandIn received.
 * Because MediaStoreStandIn is registered under MediaStore.AUTHORITY, the app's media store calls
 * land in its static FILES and DELETES, and the downloader is terminated after each test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.braratra.android.Idle;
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

    /** Stands in for the device's media store: it holds the paths scanned into it; a delete by path drops those it holds. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * These are static so the test can read what the Robolectric-created provider received,
         * and concurrent because the last check polls FILES while scans may still be arriving.
         */
        static final Set<String> FILES = ConcurrentHashMap.newKeySet();
        static final List<String> DELETES = new CopyOnWriteArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Only "scan_file" is recorded, with arg as the path; any other method is ignored and
         * still gets an empty Bundle.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            if ("scan_file".equals(method)) {
                FILES.add(arg);
            }
            return new Bundle();
        }
        /**
         * Every path asked for is logged, but the count returned covers only the paths that were
         * held: deleting [a, b] while only a is held returns 1, and DELETES gains both.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            DELETES.addAll(Arrays.asList(args));
            int deleted = 0;
            for (String path : args) {
                deleted += FILES.remove(path) ? 1 : 0;
            }
            return deleted;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** E3: choosing the app's files folder as music storage (Settings) moves the downloaded music there, its cache rows and its media store entries. */
    @Test
    public void chooseDownloadFolder() throws Exception {
        MusicTestSupport.signInWithLocker();
        MusicTestSupport.download(309);
        MusicTestSupport.download(310);
        // The provider is registered after the two downloads and then cleared, so scans and
        // deletes made by the downloads themselves are not counted against the move.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MediaStoreStandIn.FILES.clear();
        MediaStoreStandIn.DELETES.clear();
        File before = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication());
        List<String> moved = new ArrayList<>();
        // File::isFile leaves out subfolders, and these paths are the exact set DELETES must equal
        // at the end.
        for (File file : before.listFiles(File::isFile)) {
            moved.add(file.getPath());
        }
        assertEquals(2, moved.size());

        SDISelectDownloadDirectoryDialogActivity activity = Robolectric.buildActivity(SDISelectDownloadDirectoryDialogActivity.class).setup().get();
        // Idling the main looper lets the dialog's posted work finish before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<SDIStorageFolderState<SDIStorageFolder>> states = SDISelectDownloadDirectoryDialogActivity.getVisibleStorageFolderStates(SDIApplication.getApplicationModel());
        int row = -1;
        for (int i = 0; i < states.size(); i++) {
            // The loop has no break, so the last matching row wins; if none matches, row stays -1
            // and the click below fails.
            if (states.get(i).getStorageFolder().getFolderType() == SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL) {
                row = i;
            }
        }
        Dialog dialog = null;
        // Whichever DialogFragment the activity holds supplies the dialog, and if there are
        // several, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                dialog = ((DialogFragment) f).getDialog();
            }
        }
        ListView list = ((android.app.AlertDialog) dialog).getListView();
        // getView builds the row so performItemClick has a view to pass, and both position and id
        // are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // A positive return from JobWork.run is taken as the queued
        // UpdateCustomDownloadDirectoryIntentService work having run, and every check below relies
        // on it having finished.
        assertTrue(JobWork.run("UpdateCustomDownloadDirectoryIntentService") > 0);

        File after = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication());
        // The destination is read again after the job, so it reflects the stored choice, which
        // must lie under the app's external files folder.
        assertTrue(after.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
        assertEquals(0, before.listFiles(File::isFile).length);
        Set<String> kept = new HashSet<>();
        for (File file : after.listFiles(File::isFile)) {
            kept.add(file.getPath());
        }
        assertEquals(2, kept.size());
        // every download's cache row names its file in the chosen folder
        Set<String> rows = new HashSet<>();
        // Each DOWNLOAD cache row is joined to its storage folder, so folder path plus local
        // filename give a full path that can be compared with kept.
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT sdistoragefolder_path, sdicachetrack_local_filename FROM sdicachetrack"
                + " JOIN sdistoragefolder ON sdicachetrack_storage_folder_id = sdistoragefolder_id WHERE sdicachetrack_track_source = 'DOWNLOAD'", null)) {
            while (c.moveToNext()) {
                rows.add(new File(c.getString(0), c.getString(1)).getPath());
            }
        }
        assertEquals(kept, rows);
        // the media store drops the old paths and scans the new ones
        assertEquals(new HashSet<>(moved), new HashSet<>(MediaStoreStandIn.DELETES));
        // FILES is polled for up to 5000 ms rather than checked once, so scans that land after the
        // job returns still count; it must equal kept exactly, with no old path left over.
        assertTrue(Idle.until(() -> MediaStoreStandIn.FILES.equals(kept), 5000));
    }
}
