package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.playlist.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Adds tracks to a playlist in a separate thread and displays a progress dialog
 *
 */
public class SDIAppendToPlaylistAsyncTask extends JSABackgroundJobAsyncTask<SDIAddTracksToPlaylistJob.Result> {

    Activity mActivity;
    ProgressDialog mProgressDialog;
    View mRootLayout;

    /**
     * Create a new instance of {@link uk.co.braratra.android.library.ui.helper.asynctask.SDIAppendToPlaylistAsyncTask}
     *
     * @param playlistId        Playlist id
     * @param activity          Activity
     * @param progressDialog    ProgressDialog
     * @param trackIds          Ids of the tracks to add
     * @param rootLayout        Layout used to show the result message
     */
    public SDIAppendToPlaylistAsyncTask(int playlistId, Activity activity, ProgressDialog progressDialog, long[] trackIds, View rootLayout) {
        // The job gets the application context rather than the activity, while the activity itself
        // is kept only for UI work on the main thread.
        super(new SDIAddTracksToPlaylistJob(),
                activity.getApplicationContext(),
                SDIAddTracksToPlaylistJob.buildBundle(playlistId, trackIds));
        this.mActivity = activity;
        this.mProgressDialog = progressDialog;
        this.mRootLayout = rootLayout;
    }

    /**
     * Called very much like {@link android.os.AsyncTask#onPreExecute()}
     */
    @Override
    protected void onPreExecute() {
        // The dialog passed to the constructor is replaced here, so only the dialog shown by this
        // task is dismissed in onPostExecute.
        this.mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.saving_playlist), true);
        super.onPreExecute();
    }

    /**
     * Called very much like {@link android.os.AsyncTask#onPostExecute(Object)}
     */
    @Override
    protected void onPostExecute(SDIAddTracksToPlaylistJob.Result result) {
        super.onPostExecute(result);

        // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
        // attached, such as after the activity was torn down; it is logged so the result handling
        // below still runs.
        try {

            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
            }

        }
        catch (IllegalArgumentException ex) {
            JSALogUtil.e("error dismissing dialog", ex, SDIAppendToPlaylistAsyncTask.class);
        }

        // only notify while the activity is alive and the tracks were added
        if (!mActivity.isFinishing() && !((Build.VERSION.SDK_INT >= 17) && mActivity.isDestroyed()) && null != result && result.isSuccess()) {
            // The quantity string takes the added count twice: once to pick the plural form and
            // once as a format argument, followed by the playlist name.
            final Resources resources = SDIApplication.getApplication().getResources();
            SDIUiTrackUtil.snackPositiveUserMessage(mActivity,  mRootLayout, resources.getQuantityString(R.plurals.d_songs_added_to_s, result.getAddedTrackCount(), result.getAddedTrackCount(), result.getPlaylistName()));
        }
    }

}
