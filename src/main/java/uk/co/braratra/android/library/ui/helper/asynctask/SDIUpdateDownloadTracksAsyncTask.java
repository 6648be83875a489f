/*
 * Refreshes an adapter's set of download-queue track ids: the background step loads the ids and
 * passes them to the adapter, then the UI-thread step notifies it so rows are redrawn.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.os.AsyncTask;

import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.ui.helper.SDIAdapterWithDownloadTracks;

public class SDIUpdateDownloadTracksAsyncTask extends AsyncTask<Void, Void, Void> {

	SDIAdapterWithDownloadTracks<?> mAdapter= null;
	
	public SDIUpdateDownloadTracksAsyncTask(SDIAdapterWithDownloadTracks<?> cursorAdapter)
	{
		mAdapter = cursorAdapter;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setName("SDIUpdateDownloadTracksAsyncTask");
		// setDownloadTracks is called on the background thread; only the notify call runs on the
		// UI thread.
		mAdapter.setDownloadTracks(SDIDownloadTrack.getDownloadTrackSdiIds());
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		mAdapter.notifyDataSetChanged();
		super.onPostExecute(result);
	}

}
