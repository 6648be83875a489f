/*
 * Queues every available release from a cursor for download, showing a blocking progress dialog
 * while it runs. The proxy is cloned against the writable database on the worker thread and its
 * release ids are collected. They are then handed to SDIAddToDownloadQueueJob, with the userAction
 * flag passed through. The dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;

public class SDIQueueAllSongsForDownloadFromReleasesAsyncTask extends AsyncTask<Void, Void, Void> {


  /**
   * Set on the UI thread in onPreExecute and dismissed in onPostExecute.
   */
  private ProgressDialog progressDialog;

  private final JSACursorProxy.CloneableCursorProxy mProxy;

  private final Activity mActivity;

  private final boolean mUserAction;

  public SDIQueueAllSongsForDownloadFromReleasesAsyncTask(JSACursorProxy.CloneableCursorProxy proxy, Activity activity, boolean userAction) {
    // Both are needed: the proxy gives the rows and the activity hosts the dialog and is passed to
    // the job.
    if (proxy == null || activity == null) {
      throw new IllegalArgumentException();
    }

    mProxy = proxy;
    mActivity = activity;
    mUserAction = userAction;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Thread.currentThread().setName(this.getClass().getName());
    SDIDbHelper dbHelper = SDIApplication.getDbHelper();
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    List<Long> releaseIds = new ArrayList<>();
    // The cursor is cloned against the worker's own database handle and closed in the finally
    // block below.
    Cursor cursor = mProxy.clone(db);
    try {

      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {

        long releaseId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        int releaseAvailableColumnIndex = cursor.getColumnIndex("sdirelease_available");
        // A cursor without the sdirelease_available column treats every row as available. With the
        // column, a value of 0 skips the release and 1 keeps it.
        boolean available = releaseAvailableColumnIndex == -1 || cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
        if (available) {
          releaseIds.add(releaseId);
        }
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    // Called even when no release qualified, with a zero-length array.
    SDIAddToDownloadQueueJob.executeReleaseIds(mActivity, db, JSAArrayUtil.toPrimitiveLong(releaseIds), mUserAction);
    return null;

  }

  @Override
  protected void onPreExecute() {
    progressDialog = ProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.queueing_songs), true);
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    // An IllegalArgumentException from dismiss is logged rather than thrown, so finishing the task
    // cannot crash the UI thread.
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (IllegalArgumentException e) {
      JSALogUtil.e("error dismissing dialog", e, SDIQueueAllSongsForDownloadFromReleasesAsyncTask.class);
    }
  }
}
