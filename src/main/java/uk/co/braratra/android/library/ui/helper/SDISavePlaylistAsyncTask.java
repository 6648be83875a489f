/*
 * Saves tracks to a playlist named by the user, off the UI thread. onPreExecute shows a progress
 * dialog. doInBackground appends the tracks to an existing playlist of that name, or creates a new
 * playlist with them. onPostExecute shows a positive or negative snackbar, notifies the listener
 * on success and dismisses the dialog. The activity must implement SDISnackable, because both
 * result paths cast it.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.database.job.playlist.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.eo.database.job.playlist.SDICreatePlaylistJob;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDISavePlaylistAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private final String mName;
	private final Activity mActivity;
	private ProgressDialog mProgressDialog;
	private final long[] mTrackIds;
	private final SDIPlaylistHelper.PlaylistDialogListener mListener;

	public SDISavePlaylistAsyncTask(String name, Activity activity, ProgressDialog progressDialog, long[] trackIds,
			SDIPlaylistHelper.PlaylistDialogListener listener) {
		mName = name;
		mActivity = activity;
		// This dialog is replaced in onPreExecute by the one shown there.
		mProgressDialog = progressDialog;
		mTrackIds = trackIds;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Names the worker thread so it can be identified in logs and thread dumps.
		Thread.currentThread().setName("SDISavePlaylistAsyncTask");

		SDIPlaylist playlist = SDIPlaylist.getPlaylistForName(mName);
		// The application context is passed to the jobs so they do not hold the activity.
		Context context = mActivity.getApplicationContext();
		Handler callbackHandler = SDIApplication.getApplication().getUiThreadHandler();

		// For an existing name, the tracks are appended and true is returned without checking the
		// job's outcome.
		if (playlist != null) {
			Bundle addTracksBundle = SDIAddTracksToPlaylistJob.buildBundle(playlist, mTrackIds);
			JSABackgroundJob.Helper.execute(new SDIAddTracksToPlaylistJob(), context, addTracksBundle, callbackHandler, null);
			return true;
		} 
		
		try {
            // For a new name, the playlist is created with the tracks; any exception is logged and
            // counts as failure.
            SDICreatePlaylistJob.Result result = new SDICreatePlaylistJob(context).execute(mName, mTrackIds);
            return result.isSuccess();
		} catch (Exception e) {
			JSALogUtil.e("error creating playlist", e);
			return false;
		}
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.saving_playlist), true);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Resources resources = SDIApplication.getApplication().getResources();
		// A null result is treated as failure.
		if (result != null && result) {
			// This event fires on both the append and the create paths.
			SDIAnalyticsUtil.trackEventPlaylistNewPlaylist();
			SDIUiTrackUtil.snackPositiveUserMessage(mActivity,
				((SDISnackable) mActivity).getSnackBarRootView(),
				resources.getQuantityString(R.plurals.d_songs_added_to_s, mTrackIds.length, mTrackIds.length, mName));

			if (mListener != null) {
				mListener.onPlaylistCreated();
			}
		} else {
			SDIUiTrackUtil.snackNegativeUserMessage(mActivity,
					((SDISnackable) mActivity).getSnackBarRootView(),
					resources.getString(R.string.playlist_could_not_be_added));
		}
		if (mProgressDialog != null) {
			dismissDialog();
		}
		super.onPostExecute(result);
	}

	private void dismissDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			JSALogUtil.e("error dismissing dialog", e, SDISavePlaylistAsyncTask.class);
		}
	}
}
