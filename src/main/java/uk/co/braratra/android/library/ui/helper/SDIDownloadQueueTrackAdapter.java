/*
 * Renders one row per download queue cursor record, showing the track title with its version, the
 * artist name, and a byte progress bar, a waiting message or an error icon. The constructor
 * injects the application model and the downloader through JDHInjectUtil. updateRow reads the
 * record's id, state and text columns and asks the downloader for live progress on that id. The
 * divider under the last record is hidden.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

public class SDIDownloadQueueTrackAdapter extends JSACustomCursorAdapter<SDIDownloadQueueTrackAdapter.RowWrapper> {
	@Inject SDIApplicationModel mModel;
	@Inject SDIDownloader mDownloader;

	public SDIDownloadQueueTrackAdapter(final Context context, final Cursor c) {
		super(RowWrapper.class, context, c, R.layout.download_row);

		// Injection runs after the super constructor, so mDownloader stays null until this line
		// has completed.
		JDHInjectUtil.inject(context, this);
	}

	@Override
    protected void updateRow(final RowWrapper row, final Cursor cursor) {
		// The cursor must provide _id, downloadstate, downloadsource, title, version and name
		// columns, since each is looked up by name.
		final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		final int downloadState = cursor.getInt(cursor.getColumnIndex("downloadstate"));
		final String downloadsource = cursor.getString(cursor.getColumnIndex("downloadsource"));
		final SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> downloadProgress = mDownloader.getDownloadProgress(rowId);
		final boolean isQueued = downloadState == -1;
		final boolean isFail = downloadState == -2;

		String name = cursor.getString(cursor.getColumnIndex("title"));
		String version = cursor.getString(cursor.getColumnIndex("version"));
		// A title "Song" with version "Remix" becomes "Song (Remix)"; a null or empty version
		// gives "Song"; a null title gives "" whatever the version.
		final String displayedTrackName = name == null ? "" : version == null || version.length() == 0 ? name : name + " (" + version + ")";
		row.mTrackTitle.setText("" + SDIHtmlUtil.unescapeHtml4(displayedTrackName));
		final String artistName = cursor.getString(cursor.getColumnIndex("name"));
		row.mTrackArtists.setText(artistName != null ? SDIHtmlUtil.unescapeHtml4(artistName) : "");

		// Progress is shown only when bytes have arrived and the length is positive, so the
		// division below never runs with a zero length.
		if (downloadProgress != null && downloadProgress.getProgress() != 0 && downloadProgress.getLength() > 0) {
			final int progress = (int) downloadProgress.getProgress();
			final int max = Math.max(0, (int) downloadProgress.getLength());
			row.mProgressBar.setMax(100);
			// For example, 2,500,000 of 5,000,000 bytes gives 0.5 times 100, so a bar of 50, and
			// the text formats 2.5 and 5.0 megabytes, counting one megabyte as 1,000,000 bytes.
			final int ratio = (int) (((float) progress/(float) max) * 100);
			row.mProgressBar.setProgress(ratio);
			final String progressMessage = getContext().getResources().getString(R.string.n_megabytes_of_m_megabytes, (float)progress/1000000, (float)max/1000000);
			row.mDownloadTextState.setText(progressMessage);
			row.mProgressBar.setVisibility(ratio != 0 ? View.VISIBLE: View.INVISIBLE);
			row.mDownloadTextState.setVisibility(View.VISIBLE);
			row.mProgressBar.setVisibility(View.VISIBLE);
			row.mDownloadErrorState.setVisibility(View.GONE);
		} else {

			// Show waiting text, or the error icon for the -1 and -2 states
			if (!isQueued && !isFail) {
				row.mDownloadTextState.setText(getContext().getString(R.string.waiting));
				row.mDownloadTextState.setVisibility(View.VISIBLE);
				row.mDownloadErrorState.setVisibility(View.GONE);
				row.mProgressBar.setVisibility(View.GONE);
			} else {
				row.mDownloadErrorState.setVisibility(View.VISIBLE);
				row.mDownloadTextState.setVisibility(View.GONE);
				row.mProgressBar.setVisibility(View.GONE);
			}

		}

		// INVISIBLE rather than GONE keeps the divider's space on the last row.
		row.mDivider.setVisibility(cursor.getPosition() == cursor.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Its six fields are filled by ButterKnife.bind in the constructor and stay null until then.
     */
    protected static class RowWrapper extends JSACustomRowWrapper {
        @BindView(R.id.primary_textview) protected TextView mTrackTitle;
        @BindView(R.id.artist_names_or_release_title_textview) protected TextView mTrackArtists;
        @BindView(R.id.download_byte_progress_textview) protected TextView mDownloadTextState;
        @BindView(R.id.download_error_imageview) protected ImageView mDownloadErrorState;
        @BindView(R.id.download_progressbar) protected ProgressBar mProgressBar;
        @BindView(R.id.bottom_divider) protected View mDivider;

        public RowWrapper(final View row) {
            super(row);
			butterknife.ButterKnife.bind(this, row);

        }
    }
}
