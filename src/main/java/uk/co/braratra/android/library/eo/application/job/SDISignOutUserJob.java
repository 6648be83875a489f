/*
 * Signs the user out in a background job by tearing down per-user state in a fixed order. It
 * cancels the locker track sync and waits for it to end, then clears the play queue and download
 * queue and deletes cover images whose names start with L. It then wipes the user's database
 * tables, resets per-user preferences, detaches local playlists from the user, deletes cached
 * track files given the stream service's running streamables, drops the server access token and
 * refreshes the push tags. The instance execute reads the id and email packed by buildBundle and
 * passes them, with the injected services, to the static execute.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;

public class SDISignOutUserJob extends JDHDaggerBackgroundJob<Boolean>
{

    @Inject SDIApplicationModel mModel;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIStreamService mStreamService;
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_USER_EMAIL = "extra_user_email";


    // static methods ..................................................................................................


    public static Bundle buildBundle(Long userId, String emailAddress)
    {
        final Bundle bundle = new Bundle();
        // The id is stored as a Serializable so a null Long survives the trip, and execute casts
        // it back to Long.
        bundle.putSerializable(EXTRA_USER_ID, userId);
        bundle.putString(EXTRA_USER_EMAIL, emailAddress);
        return bundle;
    }


    // constructors ....................................................................................................


    public SDISignOutUserJob(Context context)
    {
        super(context);
    }


    // Job overrides ...................................................................................................


    @Override public Boolean execute(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception
    {
        return execute(getContext(), (Long)bundle.getSerializable(EXTRA_USER_ID), bundle.getString(EXTRA_USER_EMAIL), mModel, mPlayerServiceLauncher, mDbHelper, mStreamService);
    }


    @Override public Boolean handleException(Bundle bundle, Exception e, JSAStoppableProcess stoppableProcess)
    {
        // Reports failure as false, the counterpart of the true that the static execute returns
        // after finishing.
        return false;
    }


    // static methods ..................................................................................................


    public static Boolean execute(Context context, Long userId, String emailAddress, SDIApplicationModel applicationModel, SDIPlayerServiceLauncher playerServiceLauncher, SDIDbHelper dbHelper, SDIStreamService streamService)
    {
        // cancel sync and wait until sync having finished
        SDIApplication.getDataHub().cancelLockerTrackSync();

        // Polls once a second until the sync flag clears, so the tables below are not wiped while
        // a sync is still running. An interrupt only cuts one sleep short, and the loop keeps
        // waiting.
        while (applicationModel.getLockerModel().isSyncingLockerTracks())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // don't worry about it
            }
        }

        // empty playqueue db
        playerServiceLauncher.externalClearPlayQueue();

        // clear out download queue db
        SDIDatabaseJobLauncher.ClearDownloadQueueIntentService.startService(context);

        // delete cached images
        final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        try
        {
            // Each path is built from the external storage root, the app root folder name and the
            // cover folder string resource. The existence and write checks skip deletion when
            // either folder is missing or read-only.
            final File rootFolder = new File(sdcard + File.separator + SDIHelper.getRootFolderName(context));
            if (rootFolder.exists() && rootFolder.canWrite())
            {
                final File coverFolder = new File(sdcard + File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
                if (coverFolder.exists() && coverFolder.canWrite())
                {
                    final String[] coverFiles = coverFolder.list();
                    // If list() returns null, this loop throws, and the catch below absorbs that
                    // like any other error.
                    for (int i = 0; i < coverFiles.length; i++)
                    {
                        final File coverFile = new File(sdcard + File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name) + File.separator + coverFiles[i]);
                        // Only names whose first character is an upper-case L are deleted: a file
                        // named L42 goes, but 42L stays. The result of delete is ignored.
                        if (coverFile.getName().indexOf('L') == 0)
                        {
                            coverFile.delete();
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            // error deleting cover files, possibly because there were none, ignore
        }

        // empty database tables
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The write handle opened here is also passed to the cache track deletion further down.
        dbHelper.wipeLoggedInUserDatabaseTables(db, false);

        // clear preferences currently having per-user values
        applicationModel.onUserLogout();

        // clear user id from playlists maintained local
        SDIPlaylist.setUnknownPlaylistsAgainstUser(emailAddress, userId);

        // delete cache tracks on file
        SDIClearCacheTracksJob.execute(context, db, dbHelper.getTable(SDIDbeCacheTrack.class), SDIClearCacheTracksJob.getRunningCacheTracks(streamService != null ? streamService.getRunningStreamables() : new ArrayList<>()), true);

        // clear the server access token
        applicationModel.clearServerAccessToken();

        // Update the push notification user tags now that the user is signed out
        SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.startService(SDIApplication.getApplication());

        // This is the only return value; cover deletion errors were already swallowed above.
        return true;

    }
}
