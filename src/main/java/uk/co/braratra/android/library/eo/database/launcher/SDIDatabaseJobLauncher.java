/*
 * Gathers the database background jobs, each behind one nested service class, so that callers can
 * start a job with a single static call. Each static start method packs its arguments into a
 * Bundle through the job's own static builder. It wraps that Bundle, or nothing, in a Config
 * naming the service class and its ID entry, and hands the Config to the inherited startService.
 * Each service's getJobClass override names the JSABackgroundJob subclass it stands for. The
 * wishlist services also raise a running-job counter on the application's wishlist model before
 * every start, and two of them share one job class.
 */
package uk.co.braratra.android.library.eo.database.launcher;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIClearCompletedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIClearDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIGetMediaStoreInfoJob;
import uk.co.braratra.android.library.eo.database.job.SDIIncrementTrackPlayCountJob;
import uk.co.braratra.android.library.eo.database.job.SDIRemoveFromDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIRestoreFailedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateDownloadNotificationJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateLocalWishlistJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateSessionPurchasedDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.playlist.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

/**
 * The outer launcher only forwards its Context to the base class. Every nested service is static,
 * so starting a job needs just a Context and never an instance of this launcher.
 */
public class SDIDatabaseJobLauncher extends JSABackgroundJobLauncher {

    private static final boolean DEBUG = false;

    /**
     * The context goes straight to JSABackgroundJobLauncher; no state is kept at this level.
     */
    public SDIDatabaseJobLauncher(final Context context) {
        super(context);
    }

    /**
     * Takes no arguments, so its Config is built without a Bundle and the job receives no extras.
     */
    public static class UpdateStorageFoldersIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            startService(context, new Config(UpdateStorageFoldersIntentService.class, ID.UpdateStorageFoldersIntentService));
        }

        /**
         * Pairs this service with its job. Like the other no-argument services, it calls no
         * builder of that job, so nothing here has to agree with the job's Bundle keys.
         */
        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateStorageFoldersJob.class;
        }

    }

    /**
     * getConfig is public here, so other code can obtain the same Config without starting the
     * service. startService reuses it, so both paths yield an identical Config.
     */
    public static class UpdateSessionPurchasedDownloadQueueIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            startService(context, getConfig());
        }

        public static Config getConfig() {
            return new Config(UpdateSessionPurchasedDownloadQueueIntentService.class, ID.UpdateSessionPurchasedDownloadQueueIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateSessionPurchasedDownloadQueueJob.class;
        }

    }

    public static class IncrementTrackPlayCountIntentService extends SDIJobIntentService {

        /**
         * Each call packs one track id and makes its own start, so counting plays for several
         * tracks means one start per track.
         */
        public static void startService(final Context context, final long trackId) {
            startService(context, getConfig(SDIIncrementTrackPlayCountJob.buildBundle(trackId)));
        }

        /**
         * Private, because the only way in is through the track-id start method above.
         */
        private static Config getConfig(final Bundle bundle) {
            return new Config(IncrementTrackPlayCountIntentService.class, ID.IncrementTrackPlayCountIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIIncrementTrackPlayCountJob.class;
        }

    }

    /**
     * Five start methods share one job and one ID entry. Only the Bundle from the job's builder
     * differs between them, so the job tells update, halt, network change, external storage change
     * and remove-in-progress requests apart by the Bundle alone.
     */
    public static class UpdateDownloadNotificationIntentService extends SDIJobIntentService {

        /**
         * None of the five start methods takes any data from the caller. Each Bundle comes
         * entirely from a no-argument builder on the job.
         */
        public static void startUpdateService(final Context context) {
            startService(context, SDIUpdateDownloadNotificationJob.buildUpdateBundle());
        }

        public static void startHaltService(final Context context) {
            startService(context, SDIUpdateDownloadNotificationJob.buildHaltBundle());
        }

        public static void startNetworkStateChangeService(final Context context) {
            startService(context, SDIUpdateDownloadNotificationJob.buildNetworkStateChangeBundle());
        }

        public static void startExternalStorageStateChangeService(final Context context) {
            startService(context, SDIUpdateDownloadNotificationJob.buildExternalStorageStateChangeBundle());
        }

        public static void startRemoveInProgressNotificationService(final Context context) {
            startService(context, SDIUpdateDownloadNotificationJob.buildRemoveInProgressNotificationBundle());
        }

        /**
         * A private overload that takes a Bundle, not a Config. Java picks it by argument type for
         * the five public calls, and it then calls the inherited Config overload with this
         * service's class and ID entry. Without it, those calls would have no Bundle-taking
         * startService here to resolve to.
         */
        private static void startService(final Context context, final Bundle bundle) {
            startService(context, new Config(UpdateDownloadNotificationIntentService.class, ID.UpdateDownloadNotificationIntentService, bundle));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateDownloadNotificationJob.class;
        }

    }

    /**
     * The caller picks which download sources to clear by passing an array of DownloadSource
     * values.
     */
    public static class ClearCompletedDownloadsIntentService extends SDIJobIntentService {

        public static void startService(final Context context, final SDIDownloadTrack.DownloadSource[] downloadSources) {
            startService(context, getConfig(downloadSources));
        }

        /**
         * Public, and the sources are packed inside it, so a Config obtained here already carries
         * the chosen sources and can be started elsewhere unchanged.
         */
        public static Config getConfig(final SDIDownloadTrack.DownloadSource[] downloadSources) {
            return new Config(ClearCompletedDownloadsIntentService.class, ID.ClearCompletedDownloadsIntentService, SDIClearCompletedDownloadsJob.buildBundle(downloadSources));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIClearCompletedDownloadsJob.class;
        }

    }

    /**
     * Unlike the similar no-argument session queue service, getConfig is private here, so
     * startService is the only route to this Config.
     */
    public static class ClearDownloadQueueIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            startService(context, getConfig());
        }

        private static Config getConfig() {
            return new Config(ClearDownloadQueueIntentService.class, ID.ClearDownloadQueueIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIClearDownloadQueueJob.class;
        }

    }

    public static class RemoveFromDownloadQueueIntentService extends SDIJobIntentService {

        /**
         * The whole id array goes into one Bundle, so removing many tracks starts one job rather
         * than one per id.
         */
        public static void startTrackService(final Context context, final long[] trackIds) {
            startService(context, getConfig(SDIRemoveFromDownloadQueueJob.buildTrackBundle(trackIds)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(RemoveFromDownloadQueueIntentService.class, ID.RemoveFromDownloadQueueIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIRemoveFromDownloadQueueJob.class;
        }

    }

    /**
     * Two start methods share one job. buildTrackBundle names one track, while buildAllBundle
     * carries a set of download sources, so the job learns the scope of the restore from the
     * Bundle.
     */
    public static class RestoreFailedDownloadsIntentService extends SDIJobIntentService {

        public static void startTrackService(final Context context, final long trackId) {
            startService(context, getConfig(SDIRestoreFailedDownloadsJob.buildTrackBundle(trackId)));
        }

        /**
         * The caller's array of sources is handed to the builder as it is; no filtering or checks
         * happen here.
         */
        public static void startAllService(final Context context, final SDIDownloadTrack.DownloadSource[] downloadSources) {
            startService(context, getConfig(SDIRestoreFailedDownloadsJob.buildAllBundle(downloadSources)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(RestoreFailedDownloadsIntentService.class, ID.RestoreFailedDownloadsIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIRestoreFailedDownloadsJob.class;
        }

    }

    /**
     * Three entry points split by id kind: plain track ids, track ids through the sdi builder, and
     * release ids. Each takes the opt-in flag first and the ids as varargs, so both
     * startTrackService(context, true, 5L) and a call with a long[] compile. The builders take the
     * ids first and the flag second.
     */
    public static class AddToDownloadQueueIntentService extends SDIJobIntentService {

        /**
         * With no ids after the flag, varargs yields an empty array, and that empty array reaches
         * the builder unchanged.
         */
        public static void startTrackService(final Context context, final boolean shouldUserBeOptedIn, final long... trackId) {
            startService(context, getConfig(SDIAddToDownloadQueueJob.buildTrackBundle(trackId, shouldUserBeOptedIn)));
        }

        /**
         * Same arguments as startTrackService. Only the builder differs, so the two Bundles reach
         * the same job with different contents.
         */
        public static void startTrackSdiService(final Context context, final boolean shouldUserBeOptedIn, final long... trackId) {
            startService(context, getConfig(SDIAddToDownloadQueueJob.buildTrackSdiBundle(trackId, shouldUserBeOptedIn)));
        }

        public static void startReleaseService(final Context context, final boolean shouldUserBeOptedIn, final long... releaseId) {
            startService(context, getConfig(SDIAddToDownloadQueueJob.buildReleaseBundle(releaseId, shouldUserBeOptedIn)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(AddToDownloadQueueIntentService.class, ID.AddToDownloadQueueIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIAddToDownloadQueueJob.class;
        }

    }

    /**
     * Two overloads share the builder name. The short one leaves createRelatedRows and
     * notifyLibrary to buildBundle(trackId, date), and the long one passes both flags explicitly.
     */
    public static class UpdateTrackDownloadDateIntentService extends SDIJobIntentService {

        public static void startService(final Context context, final long trackId, final Date date) {
            startService(context, getConfig(SDIUpdateTrackDownloadDateJob.buildBundle(trackId, date)));
        }

        /**
         * Both flags go into the Bundle, so one job serves callers that want related rows created
         * or the library notified, and callers that do not.
         */
        public static void startService(final Context context, final long trackId, final Date date, final boolean createRelatedRows, final boolean notifyLibrary) {
            startService(context, getConfig(SDIUpdateTrackDownloadDateJob.buildBundle(trackId, date, createRelatedRows, notifyLibrary)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(UpdateTrackDownloadDateIntentService.class, ID.UpdateTrackDownloadDateIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateTrackDownloadDateJob.class;
        }

    }

    /**
     * Starts one job per artist id; several artists mean several starts.
     */
    public static class UpdateArtistCacheStateIntentService extends SDIJobIntentService {

        public static void startService(final Context context, final long artistId) {
            startService(context, getConfig(SDIUpdateArtistCacheStateJob.buildBundle(artistId)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(UpdateArtistCacheStateIntentService.class, ID.UpdateArtistCacheStateIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateArtistCacheStateJob.class;
        }

    }

    /**
     * Starts one job per release id, following the same pattern as the artist service.
     */
    public static class UpdateReleaseCacheStateIntentService extends SDIJobIntentService {

        public static void startService(final Context context, final long releaseId) {
            startService(context, getConfig(SDIUpdateReleaseCacheStateJob.buildBundle(releaseId)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(UpdateReleaseCacheStateIntentService.class, ID.UpdateReleaseCacheStateIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateReleaseCacheStateJob.class;
        }

    }

    /**
     * Mirrors the download-date service without a date. The short overload leaves the two flags to
     * the one-argument builder.
     */
    public static class UpdateTrackCacheStateIntentService extends SDIJobIntentService {

        public static void startService(final Context context, final long trackId) {
            startService(context, getConfig(SDIUpdateTrackCacheStateJob.buildBundle(trackId)));
        }

        public static void startService(final Context context, final long trackId, final boolean createRelatedRows, final boolean notifyLibrary) {
            startService(context, getConfig(SDIUpdateTrackCacheStateJob.buildBundle(trackId, createRelatedRows, notifyLibrary)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(UpdateTrackCacheStateIntentService.class, ID.UpdateTrackCacheStateIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateTrackCacheStateJob.class;
        }

    }

    public static class UpdateLocalWishlistIntentService extends SDIJobIntentService {

        /**
         * Raises the wishlist model's running-job count before starting, so the count is already
         * higher by the time the service is handed its Config. No Bundle is sent.
         */
        public static void startService(final Context context) {
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig());
        }

        private static Config getConfig() {
            return new Config(UpdateLocalWishlistIntentService.class, ID.UpdateLocalWishlistIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateLocalWishlistJob.class;
        }

    }

    /**
     * Uses the same job class as the add service but has its own class and ID entry. The remove
     * builders put the operation into the Bundle, which is what separates a removal from an
     * addition inside the shared job.
     */
    public static class RemoveProductsFromWishlistIntentService extends SDIJobIntentService {

        /**
         * The Bundle is built before the counter is raised. If the builder throws, the count stays
         * unchanged and no service is started.
         */
        public static void startTrackService(final Context context, final SDIPurchasableRelease purchasableRelease, final SDIPurchasableTrack purchasableTrack) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildRemoveTrackBundle(purchasableRelease, purchasableTrack);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * Every release-track pair goes into one Bundle, so removing many tracks raises the
         * counter once and starts one job.
         */
        public static void startTrackService(final Context context, final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> purchasableRelatedTracks) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildRemoveTrackBundle(purchasableRelatedTracks);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * Accepts any list of SDIPurchasableRelease subtypes, packed as one removal request with
         * one counter increment.
         */
        public static void startReleaseService(final Context context, final List<? extends SDIPurchasableRelease> purchasableReleases) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildRemoveReleaseBundle(purchasableReleases);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * Removes generic wishlist products in one request, following the same
         * build-then-count-then-start order as the other removal paths.
         */
        public static void startProductService(final Context context, final List<? extends SDIWishlistProduct> wishlistProducts) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildRemoveProductBundle(wishlistProducts);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * All four removal paths end here, so they share one ID entry whatever kind of product
         * they remove.
         */
        private static Config getConfig(final Bundle bundle) {
            return new Config(RemoveProductsFromWishlistIntentService.class, ID.RemoveProductsFromWishlistIntentService, bundle);
        }

        /**
         * Returns the same class as the add service. Splitting the two would need separate jobs
         * that read the add and remove Bundles.
         */
        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIAddOrRemoveProductsWishlistJob.class;
        }

    }

    public static class AddProductsToWishlistIntentService extends SDIJobIntentService {

        /**
         * Takes a Bundle the caller has already built and passes it on unchecked, still raising
         * the counter once. Here the counter rises before getConfig runs, unlike the other add
         * paths, which build their Bundle first.
         */
        public static void startService(final Context context, final Bundle bundle) {
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * A playable item goes through the buildAddTrackBundle overload, so it reaches the job as
         * a track addition.
         */
        public static void startItemService(final Context context, final SDIPlayableItem playableItem) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildAddTrackBundle(playableItem);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        public static void startTrackService(final Context context, final SDIPurchasableRelease purchasableRelease, final SDIPurchasableTrack purchasableTrack) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildAddTrackBundle(purchasableRelease, purchasableTrack);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * The list overload packs every release-track pair into one Bundle, so adding many tracks
         * raises the counter once.
         */
        public static void startTrackService(final Context context, final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> purchasableTracks) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildAddTrackBundle(purchasableTracks);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * A single release is packed by buildAddReleaseBundle. A release has no list form here,
         * unlike removal.
         */
        public static void startReleaseService(final Context context, final SDIPurchasableRelease purchasableRelease) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildAddReleaseBundle(purchasableRelease);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        public static void startProductService(final Context context, final List<? extends SDIWishlistProduct> wishlistProducts) {
            final Bundle bundle = SDIAddOrRemoveProductsWishlistJob.buildAddProductBundle(wishlistProducts);
            SDIApplication.getApplicationModel().getWishlistModel().incrementJobRunningCount();
            startService(context, getConfig(bundle));
        }

        /**
         * Every add path ends here with this service's own ID entry, which keeps add requests
         * apart from remove requests even though both run the same job.
         */
        private static Config getConfig(final Bundle bundle) {
            return new Config(AddProductsToWishlistIntentService.class, ID.AddProductsToWishlistIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIAddOrRemoveProductsWishlistJob.class;
        }

    }

    public static class AddTracksToPlaylistIntentService extends SDIJobIntentService {

        /**
         * The playlist and the whole track-id array go into one Bundle, so adding many tracks
         * starts one job.
         */
        public static void startService(final Context context, final SDIPlaylist playlist, final long[] trackIds) {
            startService(context, getConfig(SDIAddTracksToPlaylistJob.buildBundle(playlist, trackIds)));
        }

        private static Config getConfig(final Bundle bundle) {
            return new Config(AddTracksToPlaylistIntentService.class, ID.AddTracksToPlaylistIntentService, bundle);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIAddTracksToPlaylistJob.class;
        }

    }

    public static class GetMediaStoreInfoIntentService extends SDIJobIntentService {

        /**
         * One file per start. The file is packed only when getConfig runs, not here.
         */
        public static void startService(final Context context, final File file) {
            startService(context, getConfig(file));
        }

        /**
         * Calls SDIGetMediaStoreInfoJob.buildBundle inside getConfig, so the Config carries the
         * file's details as that builder packs them.
         */
        private static Config getConfig(final File file) {
            return new Config(GetMediaStoreInfoIntentService.class, ID.GetMediaStoreInfoIntentService, SDIGetMediaStoreInfoJob.buildBundle(file));
        }

        /**
         * Names the media store job that this service stands for, ending the list of services the
         * launcher offers.
         */
        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIGetMediaStoreInfoJob.class;
        }

    }

}
