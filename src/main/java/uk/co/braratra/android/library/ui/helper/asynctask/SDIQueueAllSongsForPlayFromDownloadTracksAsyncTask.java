/*
 * Builds a new play queue from the downloaded tracks shown in a list and opens the player at the
 * selected track. On the UI thread, onPreExecute shows a progress dialog and copies the adapter
 * cursor's needed columns into an in-memory cursor. doInBackground walks that copy and keeps rows
 * whose downloadstate is 1 and whose downlaoddate is nonzero. For each kept row it looks up the
 * track's release and artist and builds a play queue item through the player service. The service
 * then receives the list and the selected position, and onPostExecute dismisses the dialog and
 * starts the music player activity.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.app.Fragment;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;

public class SDIQueueAllSongsForPlayFromDownloadTracksAsyncTask extends JSANamedAsyncTask<Void, Void, Void> {

    private long selectedTrackId;
    private CursorAdapter adapter;
    private SDIPlayerService playerService;
    private ProgressDialog progressDialog;
    private Fragment mFragment;
    private Cursor mDownloadTracksCopy;

    /**
     * The order matters: copyQueueColumns reads the first four entries as longs and the rest as
     * strings.
     */
    private static final String[] QUEUE_COLUMNS = {"downloadstate", "downlaoddate", "trackid", "sdiid", "title", "version", "artists"};

    public SDIQueueAllSongsForPlayFromDownloadTracksAsyncTask(long selectedTrackId, CursorAdapter adapter, SDIPlayerService playerService, Fragment fragment, ProgressDialog progressDialog) {
        this.selectedTrackId = selectedTrackId;
        this.adapter = adapter;
        this.mFragment = fragment;
        this.progressDialog = progressDialog;
        this.playerService = playerService;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        // A copy of the adapter's rows, taken on the UI thread, is walked here so the adapter's
        // cursor position is never moved from this thread.
        Cursor mDownloadTracks = mDownloadTracksCopy;
        // position counts only kept rows, so qposition is the selected track's index in the built
        // list, not in the cursor. For example, rows A (downloaded), B (not downloaded) and C
        // (selected, downloaded) give the list [A, C] and qposition 1. If the selected id is not
        // among the kept rows, qposition stays 0.
        int position = 0;
        int qposition = 0;
        List<SDIPlayQueueItem> tracks = new ArrayList<SDIPlayQueueItem>();
        mDownloadTracks.moveToFirst();
        while (!mDownloadTracks.isAfterLast()) {
            if (mDownloadTracks.getInt(mDownloadTracks.getColumnIndex("downloadstate")) == 1 && mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("downlaoddate")) != 0) {
                if (mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")) == selectedTrackId) qposition = position;
                // Each kept row costs three lookups: the track, its artist's sdi id, and its
                // release.
                SDITrack mTrack = SDITrack.getById(mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")));
                long trackArtistSdiId = SDITrackArtist.getArtistSdiIdForTrackId(mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")));
                SDIRelease mRelease = SDIRelease.getById(mTrack.getReleaseId());
                tracks.add(playerService.buildPlayQueueItem(
                 mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("trackid")),
                 mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("sdiid")),
                 0,
                 mTrack.getReleaseId(),
                 mDownloadTracks.getString(mDownloadTracks.getColumnIndex("title")),
                 mDownloadTracks.getString(mDownloadTracks.getColumnIndex("version")),
                 mDownloadTracks.getString(mDownloadTracks.getColumnIndex("artists")),
                 mDownloadTracks.getLong(mDownloadTracks.getColumnIndex("downlaoddate")),
                 mRelease.getSdiId(),
                 mRelease.getTitle(),
                 mRelease.getImage(),
                 trackArtistSdiId,
                 mRelease.getUrl()));
                ++position;
            }
            mDownloadTracks.moveToNext();
        }
        // Shuffle is stopped before the new list is set, and the current track is chosen only
        // after setTracks, so qposition indexes the list just handed over.
        playerService.stopShuffle();
        playerService.setTracks(tracks);
        playerService.setCurrentTrackToItemAtQueuePosition(qposition, true, false);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SDIMusicPlayerActivity.startActivityForResultClearTop(mFragment);
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // The dialog passed to the constructor is replaced here, and this new one is what
        // onPostExecute dismisses.
        progressDialog = ProgressDialog.show(mFragment.getActivity(), "", mFragment.getActivity().getResources().getString(R.string.queueing_songs), true);
        // The copy is taken here, on the UI thread, before doInBackground starts. doInBackground
        // relies on this field being set.
        mDownloadTracksCopy = copyQueueColumns(adapter.getCursor());
        super.onPreExecute();
    }

    private static Cursor copyQueueColumns(Cursor source) {
        MatrixCursor copy = new MatrixCursor(QUEUE_COLUMNS, source.getCount());
        // The source cursor belongs to the adapter, so its position is saved and restored after
        // the walk. This leaves the list's cursor where it was.
        int savedPosition = source.getPosition();
        for (source.moveToFirst(); !source.isAfterLast(); source.moveToNext()) {
            Object[] row = new Object[QUEUE_COLUMNS.length];
            for (int i = 0; i < QUEUE_COLUMNS.length; i++) {
                int index = source.getColumnIndex(QUEUE_COLUMNS[i]);
                // Entries 0 to 3 (downloadstate, downlaoddate, trackid, sdiid) are copied as longs
                // and the rest as strings. This matches how doInBackground reads them back.
                row[i] = i < 4 ? (Object) source.getLong(index) : source.getString(index);
            }
            copy.addRow(row);
        }
        source.moveToPosition(savedPosition);
        return copy;
    }
}
