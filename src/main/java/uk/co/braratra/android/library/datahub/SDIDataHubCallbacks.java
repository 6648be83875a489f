/*
 * Builds the main-looper callbacks that ticket-based DataHub jobs report to when they sync local
 * tracks, the whole locker, one locker track or one locker release. Each callback logs its stage.
 * The local and whole-locker callbacks clear a "previous sync complete" preference on start and
 * set it again only on completion, so a cancelled or failed run leaves it false. All locker
 * callbacks share onSyncLockerStart and onSyncLockerDone, which raise and lower the locker model's
 * syncing flag. The single-track and release callbacks may also request a full locker refresh and
 * queue the purchased tracks for download.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import dagger.Lazy;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.ticket.JSATicketCallbacks;
import nz.co.meldavia.android.ticket.callbacks.JSASimpleTicketCallbacks;
import nz.co.meldavia.android.util.JSAArrayUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * Does things related to {@link uk.co.braratra.android.library.datahub.SDIDataHub} operation like starting services, sending broadcasts etc.
 */
public class SDIDataHubCallbacks {

    private static final String TAG = SDIDataHubCallbacks.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Context

    private final Context mContext;

    // Static Dependencies

    private final Lazy<SDIApplicationModel> mApplicationModel;
    /**
     * Held as Lazy, so building this class does not create the data hub, logger, database helper
     * or model until a callback first calls get().
     */
    private final Lazy<SDIDataHub> mDataHub;
    private final Lazy<SDLogger> mLogger;
    private final Lazy<SDIDbHelper> mDbHelper;

    /**
     * The constructor calls each getter once and keeps the returned values, so any implementation
     * must have them ready before it is passed in.
     */
    public interface Dependencies {
        public Context getContext();
        public Lazy<SDIApplicationModel> getApplicationModel();
        public Lazy<SDLogger> getLogger();
        public Lazy<SDIDataHub> getDataHub();
        public Lazy<SDIDbHelper> getDbHelper();
    }

    public static final class ObjectGraphDependencies implements Dependencies {
        // Context
        private final Context mContext;
        // Static Dependencies
        @Inject Lazy<SDIApplicationModel> mApplicationModel;
        @Inject Lazy<SDLogger> mLogger;
        @Inject Lazy<SDIDataHub> mDataHub;
        @Inject Lazy<SDIDbHelper> mDbHelper;
        public ObjectGraphDependencies(Context context) {
            mContext = context;
            // Injection runs inside the constructor, after mContext is set, so the getters are
            // read only once this call has returned.
            JDHInjectUtil.inject(context, this);
        }
        @Override public Context getContext() { return mContext; }
        @Override public Lazy<SDIApplicationModel> getApplicationModel() { return mApplicationModel; }
        @Override public Lazy<SDLogger> getLogger() { return mLogger; }
        @Override public Lazy<SDIDataHub> getDataHub() { return mDataHub; }
        @Override public Lazy<SDIDbHelper> getDbHelper() { return mDbHelper; }
    }

    ////////////
    // Public //
    ////////////

    public SDIDataHubCallbacks(Dependencies dependencies) {

        // Context

        mContext = dependencies.getContext();

        // Static Dependencies

        mApplicationModel = dependencies.getApplicationModel();
        mDataHub = dependencies.getDataHub();
        mLogger = dependencies.getLogger();
        mDbHelper = dependencies.getDbHelper();

    }

    //////////////////
    // Local Tracks //
    //////////////////

    JSATicketCallbacks<Void> getSyncLocalTracksCallbacks() {
        // Handed the main looper, so these callbacks touch the preferences model on the UI thread
        // rather than on the job's thread.
        return new JSASimpleTicketCallbacks<Void>(Looper.getMainLooper()) {

            @Override public void onStart() {
                mLogger.get().d(TAG, "local tracks sync started");
                // set the sync complete flag to false until the sync is successful
                mApplicationModel.get().getPreferencesModel().setPreviousLocalTracksSyncComplete(false);
            }

            @Override public void onComplete(Void aVoid) {
                mLogger.get().d(TAG, "local tracks sync complete");
                // capture that the sync is complete in the model
                mApplicationModel.get().getPreferencesModel().setPreviousLocalTracksSyncComplete(true);
            }

            // Cancelling does not touch the preference, so the false written in onStart stays in
            // place.
            @Override public void onCancel() {
                mLogger.get().d(TAG, "local tracks sync cancelled");
            }

            // As with cancel, the flag stays false and the next run sees the previous local sync
            // as incomplete.
            @Override public void onError(Throwable error) {
                mLogger.get().e(TAG, "error sync'ing local tracks", error);
            }

        };
    }

    /////////////
    // Locker //
    /////////////

    JSATicketCallbacks<Void> getSyncLockerTracksCallbacks() {
        return new JSASimpleTicketCallbacks<Void>(Looper.getMainLooper()) {

            // Per-instance start time, so each returned callbacks object should serve a single
            // sync run.
            private long mStartTime;

            @Override public void onStart() {
                mStartTime = System.currentTimeMillis();
                mLogger.get().d(TAG, "locker tracks sync started");
                // set the sync complete flag to false until the sync is successful
                mApplicationModel.get().getPreferencesModel().setPreviousLockerTracksSyncComplete(false);
                // Runs after the preference is reset, so the syncing flag goes up only once the
                // completion flag is already false.
                onSyncLockerStart();
            }

            @Override public void onComplete(Void aVoid) {
                // toSeconds truncates, so a run of 2,900 ms is logged as 2 seconds.
                mLogger.get().d(TAG, "locker tracks sync complete in: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - mStartTime) + " seconds");
                // capture that the sync was completed in the application model
                mApplicationModel.get().getPreferencesModel().setPreviousLockerTracksSyncComplete(true);
                // The flags are (success, cancelled, error); only the success case broadcasts.
                onSyncLockerDone(true, false, false);
            }

            @Override public void onCancel() {
                mLogger.get().d(TAG, "locker tracks sync cancelled");
                onSyncLockerDone(false, true, false);
            }

            @Override public void onError(Throwable error) {
                mLogger.get().e(TAG, "error sync'ing locker tracks", error);
                onSyncLockerDone(false, false, true);
            }

        };
    }

    /**
     * tid is the single track to download after the sync; it is only used when download is true.
     */
    JSATicketCallbacks<Void> getSyncLockerTrackCallbacks(final long tid, final long releaseId, final boolean download) {
        return new JSASimpleTicketCallbacks<Void>(Looper.getMainLooper()) {

            @Override public void onStart() {
                mLogger.get().d(TAG, "locker track sync started");
                onSyncLockerStart();
            }

            @Override public void onComplete(Void aVoid) {
                mLogger.get().d(TAG, "locker track sync complete");
                // Runs before the download step and before onSyncLockerDone, so a full locker
                // refresh may be requested while this sync still counts as running.
                onSyncLockerAfterPurchase();
                // take any download action
                if (download) {
                    onSyncLockerDownload(tid, releaseId);
                }
                onSyncLockerDone(true, false, false);
            }

            @Override public void onCancel() {
                mLogger.get().d(TAG, "locker track sync cancelled");
                onSyncLockerDone(false, true, false);
            }

            @Override public void onError(Throwable error) {
                mLogger.get().e(TAG, "error sync'ing locker track", error);
                onSyncLockerDone(false, false, true);
            }

        };
    }

    JSATicketCallbacks<Void> getSyncLockerReleaseCallbacks(final long releaseId, final boolean download) {
        return new JSASimpleTicketCallbacks<Void>(Looper.getMainLooper()) {

            @Override public void onStart() {
                mLogger.get().d(TAG, "locker release sync started");
                onSyncLockerStart();
            }

            @Override public void onComplete(Void aVoid) {
                mLogger.get().d(TAG, "locker release sync complete");
                onSyncLockerAfterPurchase();
                // take any download action (-1 means the whole release)
                if (download) {
                    // onSyncLockerDownload treats -1 as "no single track" and loads every track of
                    // the release from the database instead.
                    onSyncLockerDownload(-1L, releaseId);
                }
                onSyncLockerDone(true, false, false);
            }

            @Override public void onCancel() {
                mLogger.get().d(TAG, "locker release sync cancelled");
                onSyncLockerDone(false, true, false);
            }

            @Override public void onError(Throwable error) {
                mLogger.get().e(TAG, "error sync'ing locker release", error);
                onSyncLockerDone(false, false, true);
            }

        };
    }

    /**
     * Paired with onSyncLockerDone; every locker callback calls this in onStart and the other on
     * complete, cancel or error.
     */
    private void onSyncLockerStart() {
        // capture that a locker sync is running
        mApplicationModel.get().getLockerModel().setSyncingLockerTracks(true);
    }

    /**
     * The syncing flag is cleared for every outcome, while the broadcasts go out only when success
     * is true.
     */
    private void onSyncLockerDone(boolean success, boolean cancelled, boolean error) {
        // capture that there is no longer a sync running
        mApplicationModel.get().getLockerModel().setSyncingLockerTracks(false);
        if (success) {
            JSABroadcastSender.sendBroadcast(mContext, "uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
        }
        if (success) {
            JSABroadcastSender.sendBroadcast(mContext, "locker_update");
        }
    }

    /**
     * Reads the your-music model through the static SDIApplication accessor rather than the
     * injected application model.
     */
    private void onSyncLockerAfterPurchase() {

        // get the your music model
        SDIYourMusicModel yourMusicModel = SDIApplication.getApplicationModel().getYourMusicModel();

        // check if we should refresh
        if (!yourMusicModel.shouldUpdateLockerAfterPurchase()) {
            // Nothing is refreshed unless a purchase asked for a locker update.
            return;
        }

        // this should refresh the locker tracks
        mDataHub.get().syncLockerTracks(false);

        // set that the locker has been updated so we don't do it again
        yourMusicModel.setUpdateLockerAfterPurchase(false);

    }

    /**
     * Has two paths: a real tid is queued at once on the calling thread, while -1 loads the
     * release's tracks off the main thread first.
     */
    private void onSyncLockerDownload(final long tid, final long releaseId) {
        if (tid != -1L) {
            // add to download queue only this track
            mApplicationModel.get().getShopHomeModel().addToSessionPurchasedDownloadQueue(tid);
            // update the session downloads queue to include the track that was just purchased
            SDIDatabaseJobLauncher.UpdateSessionPurchasedDownloadQueueIntentService.startService(mContext);
            return;
        }

        // calculate the tracks to add
        Observable.create(new Observable.OnSubscribe<Collection<? extends SDITrack>>() {

            @Override public void call(Subscriber<? super Collection<? extends SDITrack>> subscriber) {
                try {
                    SQLiteDatabase database = mDbHelper.get().getReadableDatabase();
                    SDIRelease lockerRelease = SDIRelease.getBySdiIdAndType(database, releaseId, 0);
                    // A missing release is turned into an error, so it reaches the error action
                    // instead of emitting an empty list.
                    if (lockerRelease == null) {
                        throw new IllegalStateException("no locker release");
                    }
                    List<SDITrack.TaggedTrack> taggedTracks = SDITrack.getDirectTracksForRelease(database, lockerRelease.get_id());
                    // If the subscriber has gone away, no event is emitted.
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onNext(taggedTracks);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Collection<? extends SDITrack>>() {

            @Override public void call(Collection<? extends SDITrack> taggedTracks) {

                // check we have something to add
                if (taggedTracks.size() == 0) {
                    return;
                }

                mApplicationModel
                    .get()
                    .getShopHomeModel()
                    .addToSessionPurchasedDownloadQueue(JSAArrayUtil.map(taggedTracks, new JSAArrayUtil.MapFunction<SDITrack, Long>() {
                        @Override public Long map(SDITrack item) {
                            // A null track is rejected rather than queued as a null id.
                            if (item == null) {
                                throw new IllegalArgumentException("item cannot be null");
                            }
                            return item.getSdiId();
                        }
                    }));

                // update the session downloads queue to include the tracks that were just purchased
                SDIDatabaseJobLauncher.UpdateSessionPurchasedDownloadQueueIntentService.startService(mContext);

            }
        }, new Action1<Throwable>() {

            // Only the release id is logged here, and nothing is queued for download on this path.
            @Override public void call(Throwable throwable) {
                mLogger.get().e(TAG, "error downloading release after purchase: " + releaseId);
            }

        });

    }

}
