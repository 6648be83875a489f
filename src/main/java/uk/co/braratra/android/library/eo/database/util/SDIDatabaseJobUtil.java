/*
 * Wraps each database background job in its own nested service class and gives callers static
 * helpers that build the job's argument Bundle and pass it, with the service class, to
 * JSABackgroundJobIntentService.startService. Every nested service extends the private
 * LoggedBackgroundJobIntentService, whose constructors derive the third base-class argument from
 * SDIApplication.isDebugMode(), so the debug setting is read each time a service object is
 * constructed. Each public no-argument constructor pairs one new job instance with a second
 * argument of 1, 3 or 10. The wishlist helpers also notify the application's wishlist manager
 * before queuing their job.
 */
package uk.co.braratra.android.library.eo.database.util;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.eo.database.job.SDIClearCompletedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIClearDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIDeleteTracksJob;
import uk.co.braratra.android.library.eo.database.job.SDIGetMediaStoreInfoJob;
import uk.co.braratra.android.library.eo.database.job.SDIIncrementTrackPlayCountJob;
import uk.co.braratra.android.library.eo.database.job.SDIRemoveFromDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIRestoreFailedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateDownloadNotificationJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateDownloadUpgradeNotificationJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateLocalWishlistJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateLockerJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateSessionPurchasedDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * Acts only as a namespace for the nested types; it holds no fields or methods of its own.
 */
public class SDIDatabaseJobUtil
{
	/**
	 * Shared base for every service in this file. Both constructors compute the same third
	 * argument, so editing the debug expression in only one of them would make one-argument and
	 * two-argument services diverge.
	 */
	private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService
	{
		/**
		 * One-argument form, used by most services; it always forwards 1 as the second argument,
		 * the same as calling the two-argument form with 1.
		 */
		LoggedBackgroundJobIntentService( final JSABackgroundJob<?> pJob )
		{
			// With debug mode on, the third argument is 30 * 1000 = 30000; with it off, it is 0.
			// isDebugMode() is evaluated per construction, not once per process.
			super( pJob, 1, SDIApplication.isDebugMode() ? 30 * 1000L : 0L );
		}

		/**
		 * Two-argument form; the int is forwarded unchanged, for example 3 for the cache-state
		 * services or 10 for the media store service.
		 */
		LoggedBackgroundJobIntentService( final JSABackgroundJob<?> pJob, final int pMaxThreads )
		{
			super( pJob, pMaxThreads, SDIApplication.isDebugMode() ? 30 * 1000L : 0L );
		}
	}

	/**
	 * Service for SDIUpdateSessionPurchasedDownloadQueueJob; its starter uses the startService
	 * overload that sends no argument Bundle.
	 */
	public static class UpdateSessionPurchasedDownloadQueueIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startUpdateSessionPurchasedDownloadQueue( final Context pContext )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateSessionPurchasedDownloadQueueIntentService.class );
		}

		public UpdateSessionPurchasedDownloadQueueIntentService()
		{
			// Passes 1 explicitly, the same value the one-argument constructor would have
			// forwarded.
			super( new SDIUpdateSessionPurchasedDownloadQueueJob(), 1 );
			a( 1 );
		}
	}

	/**
	 * All four locker starters target this one service class and differ only in which
	 * SDIUpdateLockerJob factory builds the Bundle; pFullSync is forwarded to every factory
	 * unchanged.
	 */
	public static class UpdateLockerIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startLockerUpdate( final Context pContext,
		                                      final boolean pFullSync )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateLockerIntentService.class, SDIUpdateLockerJob.createLockerUpdateArgs( pFullSync ) );
		}

		public static void startLockerUpdateFlagged( final Context pContext,
		                                             final boolean pFullSync )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateLockerIntentService.class, SDIUpdateLockerJob.createFlaggedLockerUpdateArgs( pFullSync ) );
		}

		/**
		 * The range ids reach the factory in the order release, then track; because both are long,
		 * swapping them at a call site would still compile.
		 */
		public static void startLockerUpdateRange( final Context pContext,
		                                           final long pReleaseRangeId,
		                                           final long pTrackRangeId,
		                                           final boolean pFullSync )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateLockerIntentService.class, SDIUpdateLockerJob.createLockerUpdateRangeArgs( pReleaseRangeId, pTrackRangeId, pFullSync ) );
		}

		public static void startLockerUpdateById( final Context pContext,
		                                          final long pLockerIdUpdateId,
		                                          final boolean pFullSync )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateLockerIntentService.class, SDIUpdateLockerJob.createLockerUpdateByIdArgs( pLockerIdUpdateId, pFullSync ) );
		}

		/**
		 * Returns the result of the base class's static b for this service class; nothing else is
		 * checked here.
		 */
		public static boolean isLockerServiceRunning( final Context pContext )
		{
			return JSABackgroundJobIntentService.b( pContext, UpdateLockerIntentService.class );
		}

		public UpdateLockerIntentService()
		{
			// The second argument is 1, passed explicitly through the two-argument constructor.
			super( new SDIUpdateLockerJob(), 1 );
			a( new SDIUpdateLockerJob.SimpleOnQueueIntentListener( b() ) );
		}
	}

	public static class DeleteTracksIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * Uses the one-argument base constructor, so the int forwarded is 1; this class declares
		 * no start helper.
		 */
		public DeleteTracksIntentService()
		{
			super( new SDIDeleteTracksJob() );
		}
	}

	public static class IncrementTrackPlayCountIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * Wraps a single track id in the Bundle through SDIIncrementTrackPlayCountJob.createArgs
		 * before starting the service.
		 */
		public static void startIncrementTrackPlayCount( final Context pContext, final long pTrackId )
		{
			JSABackgroundJobIntentService.startService( pContext, IncrementTrackPlayCountIntentService.class, SDIIncrementTrackPlayCountJob.createArgs( pTrackId ) );
		}

		public IncrementTrackPlayCountIntentService()
		{
			super( new SDIIncrementTrackPlayCountJob() );
		}
	}

	/**
	 * Three starters share this service and differ only in which
	 * SDIUpdateDownloadUpgradeNotificationJob factory (update, remove or reset) builds the Bundle;
	 * none takes anything beyond the Context.
	 */
	public static class UpdateDownloadUpgradeNotificationIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startDownloadUpgradeNotification( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadUpgradeNotificationIntentService.class, SDIUpdateDownloadUpgradeNotificationJob.createUpdateArgs() );
		}

		public static void startDownloadUpgradeNotificationRemoval( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadUpgradeNotificationIntentService.class, SDIUpdateDownloadUpgradeNotificationJob.createRemoveArgs() );
		}

		public static void startDownloadUpgradeNotificationReset( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadUpgradeNotificationIntentService.class, SDIUpdateDownloadUpgradeNotificationJob.createResetArgs() );
		}

		public UpdateDownloadUpgradeNotificationIntentService()
		{
			super( new SDIUpdateDownloadUpgradeNotificationJob() );
		}
	}

	/**
	 * Follows the upgrade-notification pattern, with a fourth completion variant whose Bundle
	 * comes from createCompleteArgs.
	 */
	public static class UpdateDownloadNotificationIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startDownloadNotificationUpdate( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createUpdateArgs() );
		}

		public static void startDownloadNotificationRemoval( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createRemoveArgs() );
		}

		public static void startDownloadNotificationReset( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createResetArgs() );
		}

		public static void startDownloadNotificationCompletion( final Context pContext)
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createCompleteArgs() );
		}


		public UpdateDownloadNotificationIntentService()
		{
			super( new SDIUpdateDownloadNotificationJob() );
		}
	}

	public static class ClearCompletedDownloadsIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * The DownloadSource array is passed straight to createArgs; no null or empty check is
		 * made here.
		 */
		public static void clearCompletedDownloads( final Context pContext, final SDIDownloadTrack.DownloadSource[] pDownloadSources )
		{
			JSABackgroundJobIntentService.startService( pContext, ClearCompletedDownloadsIntentService.class, SDIClearCompletedDownloadsJob.createArgs( pDownloadSources ) );
		}

		public ClearCompletedDownloadsIntentService()
		{
			super( new SDIClearCompletedDownloadsJob() );
		}
	}

	public static class ClearDownloadQueueIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * Sends no Bundle, so the service is started with the class alone.
		 */
		public static void startClearDownloadQueue( final Context pContext )
		{
			JSABackgroundJobIntentService.startService( pContext, ClearDownloadQueueIntentService.class );
		}

		public ClearDownloadQueueIntentService()
		{
			super( new SDIClearDownloadQueueJob() );
		}
	}

	public static class RemoveFromDownloadQueueIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * The id array goes to createArgs without any check here, so an empty or null array
		 * reaches the job factory as given.
		 */
		public static void removeFromDownloadQueue( final Context pContext, final long[] pDownloadIds )
		{
			JSABackgroundJobIntentService.startService( pContext, RemoveFromDownloadQueueIntentService.class, SDIRemoveFromDownloadQueueJob.createArgs( pDownloadIds ) );
		}

		public RemoveFromDownloadQueueIntentService()
		{
			super( new SDIRemoveFromDownloadQueueJob() );
		}
	}

	public static class RestoreFailedDownloadsIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * Two overloads feed the same service: one takes a single download id, the other a
		 * DownloadSource array, and each uses the matching createArgs overload to build the
		 * Bundle.
		 */
		public static void restoreFailedDownloadById( final Context pContext, final long pDownloadId )
		{
			JSABackgroundJobIntentService.startService( pContext, RestoreFailedDownloadsIntentService.class, SDIRestoreFailedDownloadsJob.createArgs( pDownloadId ) );
		}

		public static void restoreFailedDownloads( final Context pContext, final SDIDownloadTrack.DownloadSource[] pDownloadSource )
		{
			JSABackgroundJobIntentService.startService( pContext, RestoreFailedDownloadsIntentService.class, SDIRestoreFailedDownloadsJob.createArgs( pDownloadSource ) );
		}

		public RestoreFailedDownloadsIntentService()
		{
			super( new SDIRestoreFailedDownloadsJob() );
		}
	}

	/**
	 * Five starters differ only in which SDIAddToDownloadQueueJob factory builds the Bundle; each
	 * takes the same notification flag and track ids.
	 */
	public static class AddToDownloadQueueIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * The ids are varargs, so they must be the last parameter even though the factory takes
		 * them first. A call with no ids passes an empty array of length 0, not null.
		 */
		public static void startAddToDownloadQueue( final Context pContext,
		                                            final boolean pQueueUpgradeNotification,
		                                            final long... pPurchasedTrackIds )
		{
			JSABackgroundJobIntentService.startService( pContext, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createArgs( pPurchasedTrackIds, pQueueUpgradeNotification ) );
		}

		public static void startAddToDownloadQueueSecond( final Context pContext,
		                                                  final boolean pQueueUpgradeNotification,
		                                                  final long... pPurchasedTrackIds )
		{
			JSABackgroundJobIntentService.startService( pContext, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createSecondArgs( pPurchasedTrackIds, pQueueUpgradeNotification ) );
		}

		public static void startAddToDownloadQueueThird( final Context pContext,
		                                                 final boolean pQueueUpgradeNotification,
		                                                 final long... pPurchasedTrackIds )
		{
			JSABackgroundJobIntentService.startService( pContext, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createThirdArgs( pPurchasedTrackIds, pQueueUpgradeNotification ) );
		}

		public static void startAddToDownloadQueueFourth( final Context pContext,
		                                                  final boolean pQueueUpgradeNotification,
		                                                  final long... pPurchasedTrackIds )
		{
			JSABackgroundJobIntentService.startService( pContext, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createFourthArgs( pPurchasedTrackIds, pQueueUpgradeNotification ) );
		}

		public static void startAddToDownloadQueueFifth( final Context pContext,
		                                                 final boolean pQueueUpgradeNotification,
		                                                 final long... pPurchasedTrackIds )
		{
			JSABackgroundJobIntentService.startService( pContext, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createFifthArgs( pPurchasedTrackIds, pQueueUpgradeNotification ) );
		}

		public AddToDownloadQueueIntentService()
		{
			super( new SDIAddToDownloadQueueJob() );
		}
	}

	public static class UpdateTrackDownloadDateIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * The track id and Date go into one Bundle through createArgs; the Date is passed as
		 * given, with no null check here.
		 */
		public static void startTrackDownloadDateUpdate( final Context pContext,
		                                                 final long pTrackId,
		                                                 final Date pDownloadDate )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateTrackDownloadDateIntentService.class, SDIUpdateTrackDownloadDateJob.createArgs( pTrackId, pDownloadDate ) );
		}

		public UpdateTrackDownloadDateIntentService()
		{
			// Passes 3 as the second argument instead of the default 1 that the one-argument
			// constructor forwards.
			super( new SDIUpdateTrackDownloadDateJob(), 3 );
		}
	}

	public static class UpdateArtistCacheStateIntentService extends LoggedBackgroundJobIntentService
	{
		public UpdateArtistCacheStateIntentService()
		{
			// Uses the same value, 3, as the other cache-state services and the download-date
			// service.
			super( new SDIUpdateArtistCacheStateJob(), 3 );
		}
	}

	public static class UpdateReleaseCacheStateIntentService extends LoggedBackgroundJobIntentService
	{
		public UpdateReleaseCacheStateIntentService()
		{
			super( new SDIUpdateReleaseCacheStateJob(), 3 );
		}
	}

	/**
	 * Of the three cache-state services, only this one declares a start helper; it takes one track
	 * id.
	 */
	public static class UpdateTrackCacheStateIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startTrackCacheStateUpdate( final Context pContext,
		                                               final long pTrackId )
		{
			JSABackgroundJobIntentService.startService( pContext, UpdateTrackCacheStateIntentService.class, SDIUpdateTrackCacheStateJob.createArgs( pTrackId ) );
		}

		public UpdateTrackCacheStateIntentService()
		{
			super( new SDIUpdateTrackCacheStateJob(), 3 );
		}
	}

	public static class UpdateLocalWishlistIntentService extends LoggedBackgroundJobIntentService
	{
		public static void startLocalWishlistUpdate( final Context pContext )
		{
			// The wishlist manager is notified before startService is called, so the manager
			// learns of the request before the job is queued.
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, UpdateLocalWishlistIntentService.class );
		}

		public UpdateLocalWishlistIntentService()
		{
			super( new SDIUpdateLocalWishlistJob() );
		}
	}

	public static class RemoveProductsFromWishlistIntentService extends LoggedBackgroundJobIntentService
	{
		public static void removeProductsFromWishlist( final Context pContext,
		                                               final List<? extends SDIWishlistProduct> pProducts )
		{
			// The Bundle is built before the manager is notified, so if createRemoveArgs throws,
			// the manager is never told of an update that did not start.
			final Bundle args = SDIAddOrRemoveProductsWishlistJob.createRemoveArgs( pProducts );
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, RemoveProductsFromWishlistIntentService.class, args );
		}

		public RemoveProductsFromWishlistIntentService()
		{
			// Uses the same job class as the add service; the two services differ in class and in
			// which factory, createRemoveArgs or createAddArgs, built the Bundle they receive.
			super( new SDIAddOrRemoveProductsWishlistJob() );
		}
	}

	/**
	 * All four overloads notify the wishlist manager and then start this same service; they differ
	 * only in how the Bundle is obtained.
	 */
	public static class AddProductsToWishlistIntentService extends LoggedBackgroundJobIntentService
	{
		public static void addProductsToWishlist( final Context pContext,
		                                          final Bundle pBundle )
		{
			// This overload forwards the caller's Bundle unchanged rather than building it with
			// createAddArgs, so the caller is responsible for its contents.
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, AddProductsToWishlistIntentService.class, pBundle );
		}

		public static void addProductsToWishlist( final Context pContext,
		                                          final SDIPlayableItem pPlayableItem )
		{
			// As in the list overload and the remove helper, the Bundle is built before notifying,
			// so a throwing factory leaves the manager untold.
			final Bundle args = SDIAddOrRemoveProductsWishlistJob.createAddArgs( pPlayableItem );
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, AddProductsToWishlistIntentService.class, args );
		}

		public static void addProductsToWishlist( final Context pContext,
		                                          final SDIPurchasableRelease pPurchasableRelease )
		{
			final Bundle args = SDIAddOrRemoveProductsWishlistJob.createAddArgs( pPurchasableRelease );
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, AddProductsToWishlistIntentService.class, args );
		}

		public static void addProductsToWishlist( final Context pContext,
		                                          final List<? extends SDIWishlistProduct> pProducts )
		{
			final Bundle args = SDIAddOrRemoveProductsWishlistJob.createAddArgs( pProducts );
			SDIApplication.getInstance().getWishlistManager().onWishlistUpdateRequested();
			JSABackgroundJobIntentService.startService( pContext, AddProductsToWishlistIntentService.class, args );
		}

		public AddProductsToWishlistIntentService()
		{
			super( new SDIAddOrRemoveProductsWishlistJob() );
		}
	}

	public static class AddTracksToPlaylistIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * One-argument form, so 1 is forwarded; this class declares no start helper.
		 */
		public AddTracksToPlaylistIntentService()
		{
			super( new SDIAddTracksToPlaylistJob() );
		}
	}

	public static class GetMediaStoreInfoIntentService extends LoggedBackgroundJobIntentService
	{
		/**
		 * The File is handed to createArgs as is, with no existence or null check here.
		 */
		public static void startMediaStoreInfo( final Context pContext, final File pFile )
		{
			JSABackgroundJobIntentService.startService( pContext, GetMediaStoreInfoIntentService.class, SDIGetMediaStoreInfoJob.createArgs( pFile ) );
		}

		public GetMediaStoreInfoIntentService()
		{
			// Passes 10, the largest second argument used by any service in this file.
			super( new SDIGetMediaStoreInfoJob(), 10 );
		}
	}
}
