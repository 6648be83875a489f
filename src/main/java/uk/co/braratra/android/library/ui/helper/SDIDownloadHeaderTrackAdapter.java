/*
 * Shows a single header row for a downloads list, either for the download queue or for recently
 * downloaded tracks. The constructor wraps the given header type in a one-element array as the
 * adapter's only item. updateRow asks the callback whether the matching section has tracks and
 * uses the answer to decide which texts are visible. RowWrapper binds its two text views with
 * ButterKnife when it is constructed.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;

public class SDIDownloadHeaderTrackAdapter extends JSACustomArrayAdapter<SDIDownloadHeaderTrackAdapter.HeaderType, SDIDownloadHeaderTrackAdapter.RowWrapper> {

	public enum HeaderType {DOWNLOAD_QUEUE, DOWNLOAD_RECENT};

	/**
	 * Must be non-null, since updateRow calls it for either header type.
	 */
	private DownloadHeaderTrackAdaptorCallback mCallback;

	public SDIDownloadHeaderTrackAdapter(final Context context, final HeaderType headerType, final DownloadHeaderTrackAdaptorCallback callBack) {
		super(RowWrapper.class, context, R.layout.download_track_list_header, new HeaderType[] {headerType});
		this.mCallback = callBack;
	}

	@Override
	protected void updateRow(final RowWrapper row, final HeaderType headerType) {
		switch (headerType) {

			case DOWNLOAD_QUEUE:
				row.mHeadingTextView.setText(getContext().getString(R.string.download_queue));
				// The heading is always shown for the queue, and the no-downloads text appears
				// only when the callback reports no queued tracks.
				row.mNoDownloadsTextView.setVisibility(mCallback.hasDownloadQueueTracks() ? View.GONE : View.VISIBLE);
				break;

			case DOWNLOAD_RECENT:
				row.mHeadingTextView.setText(R.string.recently_downloaded);
				// For the recent header, the whole heading is hidden when there are no recent
				// tracks, and the no-downloads text is always hidden, so an empty recent section
				// shows nothing.
				row.mHeadingTextView.setVisibility(mCallback.hasDownloadRecentTracks() ? View.VISIBLE : View.GONE);
				row.mNoDownloadsTextView.setVisibility(View.GONE);
				break;
		}
	}

	protected static class RowWrapper extends JSACustomRowWrapper {
		@BindView(R.id.heading_textview)
		protected TextView mHeadingTextView;

		@BindView(R.id.no_downloads_textview)
		protected TextView mNoDownloadsTextView;

		public RowWrapper(final View row) {
			super(row);
			ButterKnife.bind(this, row);
		}
	}

	public interface DownloadHeaderTrackAdaptorCallback {
		boolean hasDownloadQueueTracks();
		boolean hasDownloadRecentTracks();
	}
}
