/*
 * Background task that turns an external request, given as SDI ids in SDIExternalActionActivity
 * extras, into a new play queue. The queue holds either every released track of a release or a
 * single track. doInBackground picks the path and returns whether a queue was created.
 * onPostExecute then opens the player, or falls back to showing the album. The database helper and
 * the launcher come from injection, so it must be complete before the task runs.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;

public class SDIQueueSdiIdForPlayAsyncTask extends JSANamedAsyncTask<Void, Void, Boolean> {

    @Inject SDIApplicationModel mModel;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    private Context mContext;
    private SDIExternalActionActivity.IntentExtras mExtras;

    public SDIQueueSdiIdForPlayAsyncTask(Context context, SDIExternalActionActivity.IntentExtras extras) {
        mContext = context.getApplicationContext();
        mExtras = extras;
        JDHInjectUtil.inject(context, this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        super.doInBackground(params);
        // A missing, zero or negative track id means the whole release is queued. Example: a null
        // track id with release id 42 takes the release path, while track id 7 takes the
        // single-track path.
        final boolean viewAlbum = mExtras.mTrackSdiId == null || mExtras.mTrackSdiId <= 0;
        return viewAlbum ? queueAllTracksForReleaseSdiId(mExtras.mReleaseSdiId) : queueSingleTrack(mExtras.mTrackSdiId);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // The intent is built before the result is checked, but it is only used on success.
        final Intent startActivityClearTopIntent = SDIMusicPlayerActivity.getStartActivityClearTopIntent(mContext, mModel);
        if (success) {
            mContext.startActivity(startActivityClearTopIntent);
        } else {
            // Every failure falls back to viewing the album: an unknown release, no released
            // tracks, an unknown track or a track without a queue item.
            SDIExternalActionActivity.viewAlbum(mContext, mExtras, true);
        }
    }

    private boolean queueAllTracksForReleaseSdiId(final long releaseSdiId) {
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // An unknown release returns false before any cursor is opened.
        final SDIRelease release = SDIRelease.getBySdiIdAndType(db, releaseSdiId, 0);
        if (release == null) {
            return false;
        }
        final Cursor trackCursor = SDITrack.getDirectTracksForReleaseCursor(db, release.get_id());
        final Vector<Long> trackIds = new Vector<>();
        try {
            for (trackCursor.moveToFirst(); !trackCursor.isAfterLast(); trackCursor.moveToNext()) {
                // Only released direct tracks are kept, and each id is read by the _id column.
                if (SDIRelease.isReleased(trackCursor.getString(trackCursor.getColumnIndex("releaseddate")))) {
                    trackIds.add(trackCursor.getLong(trackCursor.getColumnIndex("_id")));
                }
            }
            if (trackIds.size() == 0) {
                return false;
            }
            final long[] ids = JSAArrayUtil.toPrimitiveLong(trackIds);
            final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(0, true, true);
            // The queue is created inside the try, so the cursor is closed even if the launcher
            // throws.
            mPlayerServiceLauncher.externalCreateQueueWithTracks(ids, queueParams);
        } finally {
            if (!trackCursor.isClosed()) {
                trackCursor.close();
            }
        }
        return true;
    }

    private boolean queueSingleTrack(final long trackSdiId) {
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final long trackId = SDITrack.getIdForSdiIdAndType(db, trackSdiId, 0);
        // -1 marks an SDI id with no matching local track.
        if (trackId == -1) {
            return false;
        }
        final SDIPlayQueueItem playQueueItem = SDIPlayerService.buildPlayQueueItem(db, trackId);
        // A track that exists but yields no play queue item also counts as failure.
        if (playQueueItem == null) {
            return false;
        }
        final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(0, true, true);
        mPlayerServiceLauncher.externalCreateQueueWithTrack(playQueueItem, queueParams);
        return true;
    }
}
