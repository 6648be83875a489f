/*
 * Background task that collects the playable tracks of one or more releases from the local
 * database and hands them to the player service, either as a new queue or appended to the current
 * one. A Builder carries every option, and the constructor keeps it together with the application
 * context. onPreExecute may show a progress dialog. doInBackground queries each release, queues
 * the track ids and returns how many it queued. onPostExecute dismisses the dialog, records
 * timing, may show a message and may open the player screen.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Add all tracks for the given releases to play queue.
 *
 * Can show a dialog while this happens if need be.
 */
public class SDIQueueAllSongsForPlayFromReleaseAsyncTask extends JSANamedAsyncTask<Void, Void, Integer> {

    private final Context mContext;
    private final Builder mBuilder;

    /**
     * These fields are set by injection rather than by the constructor. doInBackground needs the
     * launcher and onPostExecute needs the model, so injection must be complete before execute.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;

    private ProgressDialog mProgressDialog;
    /**
     * Set at the very start of doInBackground, also on runs that return 0 early, and read by
     * onPostExecute to report elapsed time.
     */
    private long mExecutionStartTime;

    public SDIQueueAllSongsForPlayFromReleaseAsyncTask(final Context context, final Builder builder) {
        // Only the application context is kept on the task, but the caller's own context is still
        // what is passed to the injector.
        mContext = context.getApplicationContext();
        mBuilder = builder;
        JDHInjectUtil.inject(context, this);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // setShowDialog rejects true without an activity, so mActivity is non-null whenever this
        // branch runs.
        if (mBuilder.mShowDialog) {
            final Resources resources = mBuilder.mActivity.getResources();
            mProgressDialog = ProgressDialog.show(mBuilder.mActivity, "", resources.getString(R.string.queueing_songs), true);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        super.doInBackground(params);

        mExecutionStartTime = System.currentTimeMillis();
        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        // The release ids are boxed into a list so the optional filter can be applied. With no
        // filter, every id passes.
        List<Long> releaseIds = JSAArrayUtil.fromPrimitiveList(mBuilder.mReleaseIds);
        if (mBuilder.mReleaseIdFilter != null) {
            releaseIds = JSAArrayUtil.filter(releaseIds, mBuilder.mReleaseIdFilter);
        }
        // An empty id array, or a filter that rejects every id, ends the task with 0 queued tracks
        // before any cursor is opened.
        if (releaseIds.size() == 0) {
            return 0;
        }
        List<Long> trackIds = new ArrayList<>();
        for (final long localReleaseId : releaseIds) {
            // With local music included, proxy tracks are read together with direct ones.
            // Otherwise only direct tracks are read.
            final Cursor c = (mBuilder.mIncludeLocalMusic)
                ? SDITrack.getDirectAndProxyTracksForReleaseCursor(db, localReleaseId)
                : SDITrack.getDirectTracksForReleaseCursor(db, localReleaseId);
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    final boolean released = SDIRelease.isReleased(c.getString(c.getColumnIndex("releaseddate")));
                    // A track qualifies only when it is released and either streaming is on or its
                    // parsed cache state is DOWNLOAD_TRACK_CACHED. Ids are appended in cursor
                    // order, release after release, with no check for repeats.
                    if (
                            SDIApplication.getRuntimeConfig().isStreamingEnabled()
                            || SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.equals(SDITrack.CacheState.parse(c.getString(c.getColumnIndex("sditrack_cachestate")), null))
                    ) {
                        if (released) {
                            // Column 0 of the cursor is taken as the track id.
                            trackIds.add(c.getLong(0));
                        }
                    }
                }
            } finally {
                // Sits in finally, so the cursor is closed even when reading a row throws.
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        if (trackIds.size() == 0) {
            return 0;
        }
        final long[] primitiveTrackIds = JSAArrayUtil.toPrimitiveLong(trackIds);
        int startIndexInQueue;
        // A named start track wins over shuffle, and shuffle wins over index 0. Example: with ids
        // [11, 12, 13], start track 12 gives index 1. Start track 99 is not found, so indexOf
        // yields -1 and the check below turns it into 0.
        if (mBuilder.mStartPlayingTrackId != -1) {
            startIndexInQueue = JSAArrayUtil.indexOf(mBuilder.mStartPlayingTrackId, primitiveTrackIds);
        } else if (mBuilder.mShuffle) {
            startIndexInQueue = JSARandomUtil.randomInt(0, primitiveTrackIds.length);
        } else {
            startIndexInQueue = 0;
        }
        if (startIndexInQueue == -1) {
            startIndexInQueue = 0;
        }
        // Only the new-queue path uses the start index and the shuffle flag. Appending ignores
        // both and just starts the player when asked.
        if (mBuilder.mNewQueue) {
            final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(startIndexInQueue, 0, mBuilder.mStartPlaying, true, mBuilder.mShuffle);
            mPlayerServiceLauncher.externalCreateQueueWithTracks(primitiveTrackIds, queueParams);
        } else {
            mPlayerServiceLauncher.externalAddTracksToQueue(primitiveTrackIds);
            if (mBuilder.mStartPlaying) {
                mPlayerServiceLauncher.externalStartPlayer(true);
            }
        }
        // The count includes any repeated ids, and it becomes the argument of onPostExecute.
        return trackIds.size();
    }

    @Override
    protected void onPostExecute(Integer numberOfTracksQueued) {
        super.onPostExecute(numberOfTracksQueued);

        // A failing dismiss is only logged, so timing, the message and navigation still run.
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (final Exception e) {
            JSALogUtil.e("error dismissing dialog", e, SDIQueueAllSongsForPlayFromReleaseAsyncTask.class);
        }

        // Elapsed time runs from the start of doInBackground to this point on the main thread.
        SDIAnalyticsUtil.trackTimingPlayQueueAddTracksTime(System.currentTimeMillis() - mExecutionStartTime, numberOfTracksQueued);
        // The message shows when it was asked for, or when nothing was queued and an activity is
        // known. setShowToast rejects true without an activity, so mActivity is non-null in the
        // first case. The count selects the plural form and also fills the message.
        if (mBuilder.mShowToast || (numberOfTracksQueued == 0 && mBuilder.mActivity != null)) {
            final String message = mBuilder.mActivity.getString(R.string.play_queue);
            final String songsAddedMessage = mContext.getResources().getQuantityString(R.plurals.d_songs_added_to_s, numberOfTracksQueued, numberOfTracksQueued, message);
            SDIUiTrackUtil.snackPositiveUserMessage(mBuilder.mActivity, mBuilder.mRootLayout, songsAddedMessage);
        }

        // The player opens only when at least one track was queued. setNavigateToPlayer rejects
        // true without an activity, so mActivity is set here.
        if (mBuilder.mNavigateToPlayer && numberOfTracksQueued != 0) {
            SDIMusicPlayerActivity.startActivityForResultClearTop(mBuilder.mActivity, mModel);
        }
    }

    /**
     * Collects every option for one run. The task reads these fields directly rather than copying
     * them.
     */
    public static final class Builder {

        private final long[] mReleaseIds;
        private final boolean mIncludeLocalMusic;
        private boolean mStartPlaying;
        /**
         * -1 means no start track was named, which leaves the start index to shuffle or to 0.
         */
        private long mStartPlayingTrackId = -1;
        private boolean mShowDialog;
        private boolean mShowToast;
        private boolean mNavigateToPlayer;
        /**
         * Shared by the three setters that take an activity. Each non-null activity overwrites it,
         * so the last one wins; a null activity leaves it as is.
         */
        private Activity mActivity;
        private boolean mNewQueue;
        private boolean mShuffle;
        private JSAArrayUtil.FilterFunction<Long> mReleaseIdFilter;
        private View mRootLayout;

        /**
         * The release ids are required. An empty array is allowed and makes the task queue
         * nothing.
         */
        public Builder(final long[] releaseIds, final boolean includeLocalMusic) {
            if (releaseIds == null) {
                throw new IllegalArgumentException();
            }
            mReleaseIds = releaseIds;
            mIncludeLocalMusic = includeLocalMusic;
        }

        public Builder setReleaseIdFilter(JSAArrayUtil.FilterFunction<Long> releaseIdFilter) {
            mReleaseIdFilter = releaseIdFilter;
            return this;
        }

        public Builder setStartPlaying(final boolean startPlaying) {
            mStartPlaying = startPlaying;
            return this;
        }

        /**
         * Passing -1 as the track id restores the default of no named start track.
         */
        public Builder setStartPlaying(final boolean startPlaying, final long startPlayingTrackId) {
            mStartPlaying = startPlaying;
            mStartPlayingTrackId = startPlayingTrackId;
            return this;
        }

        public Builder setShowDialog(final boolean showDialog, final Activity activity) {
            if (showDialog && activity == null) {
                throw new IllegalArgumentException();
            }
            mShowDialog = showDialog;
            if (activity != null) {
                mActivity = activity;
            }
            return this;
        }

        public Builder setShowToast(final boolean showToast, final View rootLayout, final Activity activity) {
            if (showToast && activity == null) {
                throw new IllegalArgumentException();
            }
            mShowToast = showToast;
            if (activity != null) {
                mActivity = activity;
            }
            // The root layout is stored even when null and is passed as is to the message helper.
            mRootLayout = rootLayout;
            return this;
        }

        public Builder setNavigateToPlayer(final boolean navigateToPlayer, final Activity activity) {
            if (navigateToPlayer && activity == null) {
                throw new IllegalArgumentException();
            }
            mNavigateToPlayer = navigateToPlayer;
            if (activity != null) {
                mActivity = activity;
            }
            return this;
        }

        /**
         * Unlike the other setters, this one and setShuffle return nothing, so they cannot be
         * chained.
         */
        public void setNewQueue(boolean newQueue) {
            mNewQueue = newQueue;
        }

        public void setShuffle(boolean shuffle) {
            mShuffle = shuffle;
        }
    }
}
