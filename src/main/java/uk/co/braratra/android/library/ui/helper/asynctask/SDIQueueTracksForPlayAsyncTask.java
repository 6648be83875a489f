/*
 * Sends playable items or track ids to the player service off the UI thread, optionally showing a
 * progress dialog before and opening the player screen after. A Builder collects the options and
 * holds exactly one of an item list or an id array, and the task reads it in every phase.
 * onPreExecute may show the dialog. doInBackground picks the item or id path, filters, chooses a
 * start position, and either builds a new queue or appends. onPostExecute navigates only when
 * something was queued, then dismisses the dialog.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIQueueTracksForPlayAsyncTask extends JSANamedAsyncTask<Void, Void, Boolean> {

    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIDbHelper mDbHelper;
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;

    private ProgressDialog mProgressDialog;
    private final Builder mBuilder;
    private final Context mContext;

    /**
     * The passed context is used for injection, but only its application context is kept; the
     * activity used for UI comes from the Builder instead.
     */
    public SDIQueueTracksForPlayAsyncTask(Context context, Builder builder) {
        mContext = context.getApplicationContext();
        mBuilder = builder;
        JDHInjectUtil.inject(context, this);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // When mShowDialog is true the Builder has already rejected a null activity, so
        // mBuilder.mActivity is set here.
        if (mBuilder.mShowDialog) {
            Resources providerResources = mBuilder.mActivity.getResources();
            mProgressDialog = ProgressDialog.show(mBuilder.mActivity, "", providerResources.getString(R.string.queueing_songs), true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        super.doInBackground(params);

        boolean resultedInTracksEnqueuedOrAlterExisting = false;

        // Both Builder constructors reject null and leave the other source null, so a null item
        // list means the id array is present.
        boolean useTracks = (mBuilder.mTracks != null);

        if (useTracks) {
            resultedInTracksEnqueuedOrAlterExisting = executeTracks();

        } else {
            resultedInTracksEnqueuedOrAlterExisting = executeTrackIds();
        }

        return resultedInTracksEnqueuedOrAlterExisting;
    }

    /**
     * Returns false when filtering leaves no items, so no queue call is made and onPostExecute
     * will not navigate; otherwise it returns true after sending the items to the player service.
     */
    private boolean executeTracks() {
        boolean resultedInTracksEnqueuedOrAlterExisting;
        List<? extends SDIPlayableItem> tracks = mBuilder.mTracks;

        if (mBuilder.mTrackFilter != null) {
            // Apply filter
            tracks = JSAArrayUtil.filter(tracks, mBuilder.mTrackFilter);
        }

        if (tracks.size() == 0) {
            resultedInTracksEnqueuedOrAlterExisting = false;

        } else {
            // An explicit start item wins over shuffle, and with neither, playback starts at the
            // head; for example, after filtering to [A, B, C] with start item B, startPosition is
            // 1.
            int startPosition;
            if (mBuilder.mStartPlayingTrack != null) {
                startPosition = tracks.indexOf(mBuilder.mStartPlayingTrack);

            } else if (mBuilder.mShuffle) {
                startPosition = JSARandomUtil.randomInt(0, tracks.size());

            } else {
                startPosition = 0;
            }

            // Falling back to 0 keeps the index valid for QueueParams when indexOf returns -1.
            if (startPosition == -1) {
                // Not found in currently filtered item set
                startPosition = 0;
            }

            // Only the new-queue call is given the start position and shuffle flag; the append
            // path drops both and asks the player to start only when mStartPlaying is set.
            if (mBuilder.mNewQueue) {
                SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(startPosition, 0, mBuilder.mStartPlaying, false, mBuilder.mShuffle);
                mPlayerServiceLauncher.externalCreateQueueWithTracks(tracks, queueParams);

            } else {
                mPlayerServiceLauncher.externalAddTracksToQueue(tracks);
                if (mBuilder.mStartPlaying) {
                    mPlayerServiceLauncher.externalStartPlayer(true);
                }
            }
            resultedInTracksEnqueuedOrAlterExisting = true;
        }

        return resultedInTracksEnqueuedOrAlterExisting;
    }

    /**
     * Mirrors executeTracks for raw ids: the array is boxed into a List<Long> so the Long filter
     * and indexOf work, then unboxed back to long[] for the launcher.
     */
    private boolean executeTrackIds() {
        boolean resultedInTracksEnqueuedOrAlterExisting;
        List<Long> trackIds = JSAArrayUtil.fromPrimitiveList(mBuilder.mTrackIds);

        if (mBuilder.mTrackIdFilter != null) {
            trackIds = JSAArrayUtil.filter(trackIds, mBuilder.mTrackIdFilter);
        }

        if (trackIds.size() == 0) {
            resultedInTracksEnqueuedOrAlterExisting = false;
        } else {
            int startPosition;
            // -1 is the Builder's default meaning no start id was set, so an id of -1 itself is
            // never chosen as the start track.
            if (mBuilder.mStartPlayingTrackId != -1) {
                startPosition = trackIds.indexOf(mBuilder.mStartPlayingTrackId);

            } else if (mBuilder.mShuffle) {
                startPosition = JSARandomUtil.randomInt(0, trackIds.size());

            } else {
                startPosition = 0;
            }

            if (startPosition == -1) {
                // Not found in currently filtered item set
                startPosition = 0;
            }

            if (mBuilder.mNewQueue) {
                // Differs from the item path's QueueParams only in the fourth argument, which is
                // true here and false there.
                SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(startPosition, 0, mBuilder.mStartPlaying, true, mBuilder.mShuffle);
                mPlayerServiceLauncher.externalCreateQueueWithTracks(JSAArrayUtil.toPrimitiveLong(trackIds), queueParams);

            } else {
                mPlayerServiceLauncher.externalAddTracksToQueue(JSAArrayUtil.toPrimitiveLong(trackIds));

                if (mBuilder.mStartPlaying) {
                    mPlayerServiceLauncher.externalStartPlayer(true);
                }
            }
            resultedInTracksEnqueuedOrAlterExisting = true;
        }

        return resultedInTracksEnqueuedOrAlterExisting;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // result is a Boolean, so the null check guards unboxing; navigation happens only if
        // tracks were queued and the Builder asked for it.
        if ((result != null && result) && mBuilder.mNavigateToPlayer) {
            SDIMusicPlayerActivity.startActivityForResultClearTop(mBuilder.mActivity, mModel);
        }

        // Any exception from dismissing is logged instead of escaping onPostExecute, and it cannot
        // block the navigation above, which runs first.
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        } catch (Exception e) {
            JSALogUtil.e("error dismissing dialog", e, SDIQueueTracksForPlayAsyncTask.class);
        }
    }

    /**
     * Collects options for the task; the constructor used fixes whether it works on items or ids,
     * and the filter and start-track setters throw when called for the other kind.
     */
    public static final class Builder {

        private final List<? extends SDIPlayableItem> mTracks;
        private final long[] mTrackIds;

        private Activity mActivity;
        private boolean mNavigateToPlayer;
        private boolean mNewQueue;
        private boolean mShowDialog;
        private boolean mShuffle;
        /**
         * Playback starts by default; the other flags default to false, and mStartPlayingTrackId
         * defaults to -1, meaning no start id.
         */
        private boolean mStartPlaying = true;
        private SDIPlayableItem mStartPlayingTrack;
        private long mStartPlayingTrackId = -1;
        private JSAArrayUtil.FilterFunction<SDIPlayableItem> mTrackFilter;
        private JSAArrayUtil.FilterFunction<Long> mTrackIdFilter;

        public Builder(List<? extends SDIPlayableItem> tracks) {
            if (tracks == null) {
                throw new IllegalArgumentException();
            }
            mTracks = tracks;
            mTrackIds = null;
        }

        public Builder(long[] trackIds) {
            if (trackIds == null) {
                throw new IllegalArgumentException();
            }
            mTrackIds = trackIds;
            mTracks = null;
        }

        public Builder setTrackFilter(JSAArrayUtil.FilterFunction<SDIPlayableItem> filterFunction) {
            if (mTracks == null) {
                throw new IllegalArgumentException("incorrect method call. use #setTrackIdFilter(FilterFunction)");
            }
            this.mTrackFilter = filterFunction;
            return this;
        }

        public Builder setTrackIdFilter(JSAArrayUtil.FilterFunction<Long> filterFunction) {
            if (mTrackIds == null) {
                throw new IllegalArgumentException("incorrect method call. use #setTrackFilter(FilterFunction)");
            }
            this.mTrackIdFilter = filterFunction;
            return this;
        }

        public Builder setStartPlaying(boolean startPlaying) {
            this.mStartPlaying = startPlaying;
            return this;
        }

        public Builder setStartPlaying(boolean startPlaying, SDIPlayableItem trackForStartPlaying) {
            if (mTracks == null) {
                throw new IllegalArgumentException("incorrect method call. use #setStartPlaying(boolean, long)");
            }
            // Passing false with a null item is allowed and clears any start item set earlier, so
            // the start position falls back to shuffle or 0.
            if (startPlaying && trackForStartPlaying == null) {
                throw new IllegalArgumentException();
            }
            this.mStartPlaying = startPlaying;
            this.mStartPlayingTrack = trackForStartPlaying;
            return this;
        }

        public Builder setStartPlaying(boolean startPlaying, long trackIdForStartPlaying) {
            if (mTrackIds == null) {
                throw new IllegalArgumentException("incorrect method call. use #setStartPlaying(boolean, SDIPlayableItem)");
            }
            // Unlike the item overload, nothing ties startPlaying to the id, so any id, including
            // -1, is accepted.
            this.mStartPlaying = startPlaying;
            this.mStartPlayingTrackId = trackIdForStartPlaying;
            return this;
        }

        /**
         * Writes the same mActivity as setNavigateToPlayer, so whichever is called last with a
         * non-null activity sets the activity used for both.
         */
        public Builder setShowDialog(boolean showDialog, Activity context) {
            if (showDialog && context == null) {
                throw new IllegalArgumentException();
            }
            this.mShowDialog = showDialog;
            if (context != null) {
                this.mActivity = context;
            }
            return this;
        }

        public Builder setNavigateToPlayer(boolean navigateToPlayer, Activity activity) {
            if (navigateToPlayer && activity == null) {
                throw new IllegalArgumentException();
            }
            this.mNavigateToPlayer = navigateToPlayer;
            if (activity != null) {
                this.mActivity = activity;
            }
            return this;
        }

        /**
         * Unlike the other setters, this and setShuffle return nothing, so they cannot be chained.
         */
        public void setNewQueue(boolean newQueue) {
            this.mNewQueue = newQueue;
        }

        public void setShuffle(boolean shuffle) {
            this.mShuffle = shuffle;
        }
    }
}
