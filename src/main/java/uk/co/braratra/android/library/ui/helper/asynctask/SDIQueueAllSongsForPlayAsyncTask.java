/*
 * Queues every track id in the library database with the player service on a background thread,
 * while a progress dialog covers the given activity. onPreExecute shows the dialog on the UI
 * thread, doInBackground reads all track ids and hands them to the launcher, and onPostExecute
 * dismisses the dialog. The dialog field is the only state shared between these steps. An empty
 * library skips the launcher call, but the dialog is still dismissed.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;

/**
 * Async task for playing all songs in the library.<br/>
 * Requires a context to show a progress dialog while the songs are being queued.
 */
public class SDIQueueAllSongsForPlayAsyncTask extends JSANamedAsyncTask<Void, Void, Void> {

  // dependencies
  private final SDIApplicationModel mModel;
  private final SDIDbHelper mDbHelper;
  private final SDIPlayerServiceLauncher mPlayerServiceLauncher;

  private ProgressDialog mProgressDialog;
  /**
   * The activity supplies the dialog's window and the message string, so it must be non-null
   * before the task is executed.
   */
  private Activity mActivity;

  public SDIQueueAllSongsForPlayAsyncTask(Activity activity,
                                          SDIApplicationModel model,
                                          SDIDbHelper dbHelper,
                                          SDIPlayerServiceLauncher serviceLauncher) {
    mActivity = activity;
    mModel = model;
    mDbHelper = dbHelper;
    mPlayerServiceLauncher = serviceLauncher;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    // The final true makes the dialog indeterminate, because no per-track progress is reported
    // while queueing.
    mProgressDialog = ProgressDialog.show(mActivity,
                                          "",
                                          mActivity.getResources().getString(R.string.queueing_songs),
                                          true);
  }

  @Override
  protected Void doInBackground(Void... params) {
    super.doInBackground(params);
    SQLiteDatabase db = mDbHelper.getReadableDatabase();

    SDIPlayerServiceUtil.QueueParams builder = new SDIPlayerServiceUtil.QueueParams(0,
                                                                                    true,
                                                                                    true);
    long[] trackIds = SDITrack.getAllTrackIds(db);
    // Returning here means an empty library creates no queue at all; onPostExecute still runs and
    // closes the dialog.
    if (trackIds.length == 0) {
      // no tracks to queue for play
      return null;
    }
    mPlayerServiceLauncher.externalCreateQueueWithTracks(trackIds, builder);

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);

    // An IllegalArgumentException from dismiss is only logged, so a dialog that can no longer be
    // dismissed does not crash the task's completion.
    try {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } catch (IllegalArgumentException ex) {
      JSALogUtil.e("error dismissing dialog", ex, SDIQueueAllSongsForPlayAsyncTask.class);
    }
  }
}
