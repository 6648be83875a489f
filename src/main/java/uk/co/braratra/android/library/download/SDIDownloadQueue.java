/*
 * Keeps a persistent download queue and acts as the source of work for an SDDownloader that polls
 * it and reports back through callbacks. Each poll of getDownloadableItems refreshes an in-memory
 * snapshot of user downloads, optionally inserts auto-upgrade rows, checks network, storage and
 * disk space, and turns queued database rows into DownloadItem objects. The start, progress and
 * stop callbacks write download state and cache-track rows back to the database. On completion the
 * file is moved to its final folder; on errors the download is stopped, retried in a lower format,
 * or marked failed. Queue changes requested by the UI go through intent services rather than being
 * written here directly.
 */
package uk.co.braratra.android.library.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.jakewharton.rxrelay.BehaviorRelay;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.job.SDIRemoveFromDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.Optional;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDICacheTrackUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.encryption.SDCipherProvider;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.playback.SDHttpDataStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDHttpRequestInputStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

public class SDIDownloadQueue implements SDDownloader.Provider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

	private static final String TAG = "SDIDownloadQueue";
	private static final boolean DEBUG = false;

	/**
	 * Supplies the collaborators the queue needs, so callers can pass in their own logger,
	 * database helper, portals and device state.
	 */
	public interface Dependencies {
		public SDLogger getLogger();
		public SDIDbHelper getDbHelper();
		public SDIDatabaseCacheTrackPortal getDatabaseCacheTrackPortal();
		public SDIDatabaseStorageFolderPortal getDatabaseStorageFolderPortal();
		public SDIDeviceState getDeviceState();
	}

	private final Context mContext;
	private final SDLogger mLogger;
	private final SDIDbHelper mDbHelper;
	private final SQLiteDatabase mDatabase;
	private final SDIDatabaseCacheTrackPortal mDatabaseCacheTrackPortal;
	private final SDIDatabaseStorageFolderPortal mDatabaseStorageFolderPortal;
	private final SDIDeviceState mDeviceState;

	/**
	 * Holds lower-format items built after a failed download, keyed by track id. Each one is taken
	 * out by the next poll for that track, so it is used once; at most 64 are kept.
	 */
	private final Map<Long,DownloadItem> mReplacementDownloadItems;
	/**
	 * Every event pushed here is throttled to at most one notification refresh per second, using
	 * the last event in each window.
	 */
	private final PublishSubject<Integer> mUpdateNotificationSubject;
	/**
	 * Ids of user-download tracks that are not yet complete, rebuilt on each poll. It is filled
	 * from a query ordered by trackid, so the binary searches below see a sorted list.
	 */
	private final List<Long> mQueuedTrackIds;
	private final List<Long> mQueuedArtistIds;
	/**
	 * Replays the latest snapshot of user-download rows, ordered by trackid, to new subscribers.
	 */
	private final BehaviorRelay<List<? extends SDIDownloadTrack>> mTracksReplay;

	/**
	 * Count of user downloads in the failure or no-licence states, as of the last refresh.
	 */
	private int mFailureCount;
	/**
	 * Rises on each start callback and falls on each stop callback. When it reaches zero, the
	 * notification is halted.
	 */
	private int mActiveDownloadCount;

	public SDIDownloadQueue(final Context context, Dependencies dependencies) {

		mReplacementDownloadItems = Collections.synchronizedMap(new MaxSizeHashMap<Long,DownloadItem>(64));
		mUpdateNotificationSubject = PublishSubject.create();
		mQueuedTrackIds = Collections.synchronizedList(new ArrayList<Long>());
		mQueuedArtistIds = Collections.synchronizedList(new ArrayList<Long>());
		mTracksReplay = BehaviorRelay.create();

		mContext = context;
		mLogger = dependencies.getLogger();
		mDbHelper = dependencies.getDbHelper();
		mDatabaseCacheTrackPortal = dependencies.getDatabaseCacheTrackPortal();
		mDatabaseStorageFolderPortal = dependencies.getDatabaseStorageFolderPortal();
		// The database is taken from the application's helper, not from the helper in
		// Dependencies.
		mDatabase = SDIApplication.getDbHelper().getReadableDatabase();
		mDeviceState = dependencies.getDeviceState();

		// Progress callbacks can arrive many times a second; throttleLast collapses them. For
		// example, 30 events within one second start the update service only once.
		mUpdateNotificationSubject.throttleLast(1, TimeUnit.SECONDS)
								  .subscribe(new Action1<Integer>() {
									  @Override
									  public void call(Integer integer) {
										  SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startUpdateService(context);
									  }
								  });

	}

	// Download queue helper methods.

	public void addTrackWithId(long trackId) {
		// The add and remove methods below only start intent services; the queue snapshot changes
		// on the next poll, not at once.
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startTrackService(mContext, true, trackId);
	}

	public void addTrackWithSdiId(long sdiId) {
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startTrackSdiService(mContext, true, sdiId);
	}

	public void addTracksWithIds(long[] ids) {
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startTrackService(mContext, true, ids);
	}

	public void addTracksWithSdiIds(long[] sdiIds) {
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startTrackSdiService(mContext, true, sdiIds);
	}

	public void addTracksInReleaseWithId(long releaseId) {
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startReleaseService(mContext, true, releaseId);
	}

	public void addTracksInReleasesWithIds(long[] releaseIds) {
		SDIDatabaseJobLauncher.AddToDownloadQueueIntentService.startReleaseService(mContext, true, releaseIds);
	}

	public void removeTrackWithId(long id) {
		SDIDatabaseJobLauncher.RemoveFromDownloadQueueIntentService.startTrackService(mContext, new long[]{id});
	}
	
	public void removeTracksWithIds(long[] ids) {
		SDIDatabaseJobLauncher.RemoveFromDownloadQueueIntentService.startTrackService(mContext, ids);
	}

	/**
	 * Answers from the snapshot taken at the last poll, not from the database.
	 */
	public boolean isTrackQueuedWithId(long trackId) {
		synchronized (mQueuedTrackIds) {
			return Collections.binarySearch(mQueuedTrackIds, trackId) >= 0;
		}
	}

	/**
	 * Returns true only when every id is present, so an empty argument list yields true. For
	 * example, with queued ids [3, 7], passing (3, 7) gives true and passing (3, 5) gives false at
	 * 5.
	 */
	public boolean isTracksQueuedWithIds(long... trackIds) {
		synchronized (mQueuedTrackIds) {
			for (long trackId : trackIds) {
				if (Collections.binarySearch(mQueuedTrackIds, trackId) < 0) {
					return false;
				}
			}
			return true;
		}
	}

	public boolean isArtistQueuedWithId(long artistId) {
		synchronized (mQueuedArtistIds) {
			return Collections.binarySearch(mQueuedArtistIds, artistId) >= 0;
		}
	}

	/**
	 * Reflects the failure count from the most recent refresh.
	 */
	public boolean containsFailures() {
		return mFailureCount != 0;
	}

	/**
	 * Emits nothing until the first refresh has run.
	 */
	public Observable<? extends Collection<? extends SDIDownloadTrack>> observeTracks() {
		return mTracksReplay;
	}

	/**
	 * Re-emits on every snapshot, with an empty Optional when the track is absent, for example
	 * after it has been removed from the queue.
	 */
	public Observable<? extends Optional<SDIDownloadTrack>> observeTrack(final long trackId) {
		return mTracksReplay.map(new Func1<List<? extends SDIDownloadTrack>, Optional<SDIDownloadTrack>>() {
			@Override
			public Optional<SDIDownloadTrack> call(List<? extends SDIDownloadTrack> tracks) {
				return Optional.ofNullable(getTrack(trackId, tracks));
			}
		});
	}

	/**
	 * Returns null before the first refresh or when the track is not in the snapshot.
	 */
	public SDIDownloadTrack getTrack(long trackId) {
		List<? extends SDIDownloadTrack> tracks = mTracksReplay.getValue();
		if (tracks == null) {
			return null;
		}
		return getTrack(trackId, tracks);
	}

	/**
	 * The key carries only the track id that the comparator reads; its other fields do not matter.
	 * The search relies on the list being sorted by trackid, which holds for snapshots from
	 * updateLocalCache.
	 */
	private static SDIDownloadTrack getTrack(long trackId, List<? extends SDIDownloadTrack> tracks) {
		SDIDownloadTrack key = new SDIDownloadTrack(trackId, -1, SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
		int index = Collections.binarySearch(tracks, key, new Comparator<SDIDownloadTrack>() {
			@Override
			public int compare(SDIDownloadTrack lhs, SDIDownloadTrack rhs) {
				long lhsId = lhs.getTrackId();
				long rhsId = rhs.getTrackId();
				return lhsId < rhsId ? -1 : lhsId == rhsId ? 0 : 1;
			}
		});
		return index < 0 ? null : tracks.get(index);
	}

	// SDDownloader callback methods.

	@Override
	public List<? extends DownloadItem> getDownloadableItems(int limit) {
		return getDownloadableItemsInner(limit);
	}

	private List<? extends DownloadItem> getDownloadableItemsInner(int limit) {

		boolean isWifiConnected;
		boolean isMobileConnected;
		{
			isWifiConnected = mDeviceState.isWifiConnected();
			// Wi-Fi counts as a network connection, so mobileConnected is true whenever Wi-Fi is.
			isMobileConnected = isWifiConnected || mDeviceState.isNetworkConnected();
		}

		// Refresh the local cache and promote auto upgrade tracks.

		boolean isAutoUpgradeEnabled = SDIApplication.getApplicationModel().getDownloadModel().isAutoUpgradeDownloadTracksEnabled();

		// The refresh runs before the network and storage checks, so observers still get current
		// queue state when nothing can be downloaded.
		updateLocalCache();

		if (isAutoUpgradeEnabled) {
			promoteAutoUpgradeTracks(limit);
		}

		// No items if network inactive.

		{
			// Each check below returns an empty list, which tells the downloader there is nothing
			// to start this round.
			if (!SDIDownloadUtil.isNetworkDownloadPossible(isMobileConnected, isWifiConnected)) {
				return new ArrayList<DownloadItem>();
			}
		}

		// No items if directories unavailable.

		{
			if (!SDIApplication.getApplicationModel().isStreamAndDownloadStorageFoldersWritable()) {
				return new ArrayList<DownloadItem>();
			}
		}

		// No items if device has not disk space.

		{
			if (!SDIDownloadUtil.isDiskSpaceAvailableForDownload(mContext)) {
				return new ArrayList<DownloadItem>();
			}
		}

		// Warn user if low on storage space.

		{
			warnUserDownloadOnLimitedSpace();
		}

		// Returned queued items.

		List<? extends SDIDownloadTrack> downloadTracks = SDIDownloadTrack.getDownloadTracks(
				mDatabase,
				new int[] { SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE, SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS },
				isAutoUpgradeEnabled
						? new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.USER_DOWNLOAD, SDIDownloadTrack.DownloadSource.AUTO_UPGRADE }
						: new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.USER_DOWNLOAD },
				"downloadsource DESC, downloadstate DESC", limit);

		if (downloadTracks.size() == 0) {
			return new ArrayList<DownloadItem>();
		}

		// Checks whether this batch holds any auto-upgrade rows, to decide whether the dialog may
		// be offered.
		List<? extends SDIDownloadTrack> autoUpgradeDownloadTracks = JSAArrayUtil.filter(
				downloadTracks,
				new JSAArrayUtil.FilterFunction<SDIDownloadTrack>() {
					@Override
					public boolean filter(SDIDownloadTrack item) {
						return item.getDownloadSource().equals(SDIDownloadTrack.DownloadSource.AUTO_UPGRADE);
					}
				});

		if (autoUpgradeDownloadTracks.size() != 0) {
			notifyAutoUpgradeAvailable();
		}

		List<? extends DownloadItem> downloadItems = JSAArrayUtil.filter(
				downloadTracks,
				new JSAArrayUtil.MapFunction<SDIDownloadTrack, DownloadItem>() {
					@Override
					public DownloadItem map(SDIDownloadTrack downloadTrack) {

						long trackId = downloadTrack.getTrackId();
						// A pending lower-format replacement wins over building a fresh item, and
						// remove consumes it so the next poll builds normally.
						DownloadItem replacement = mReplacementDownloadItems.remove(trackId);
						if (replacement != null) {
							return replacement;
						}

						// buildDownloadItem returns null when the track, its cache track or its
						// format cannot be resolved; in that case the queue row is deleted.
						DownloadItem downloadItem = buildDownloadItem(trackId);
						if (downloadItem != null) {
							return downloadItem;
						}

						// Remove download tracks for which no download item can be built.
						SDIRemoveFromDownloadQueueJob.executeTrackIds(mContext, mDatabase, new long[]{trackId});
						return null;
					}
				});

		return downloadItems;
	}

	/**
	 * Resolves the cache track for the current connection type and the high-quality-over-mobile
	 * setting. Returns null if any lookup in the chain fails.
	 */
	private DownloadItem buildDownloadItem(long trackId) {

		boolean isWifiConnected = mDeviceState.isWifiConnected();
		SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();
		boolean highQualityMobileDownloads = downloadModel.isHighQualityDownloadOverMobileNetworkEnabled();

		SDIDownloadTrack downloadTrack = SDIDownloadTrack.getDownloadTrackForTrackId(mDatabase, trackId);
		if (downloadTrack == null) {
			return null;
		}

		SDITrack.TaggedTrack partnerTrack = SDITrack.getById(mDatabase, trackId);
		if (partnerTrack == null) {
			return null;
		}

		SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestActiveDownload(
				mContext, mDatabase, partnerTrack, isWifiConnected, highQualityMobileDownloads);

		if (cacheTrack == null) {
			return null;
		}

		SDIFormat format = cacheTrack.getDerivedFormat();
		if (format == null) {
			return null;
		}

		return new DownloadItem(downloadTrack, cacheTrack, partnerTrack);
	}

	// SDDownloader callback methods.

	@Override
	public void onDownloadStarted(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item) {

		mActiveDownloadCount++;
		// Marks the row in progress and stamps the cache track's last-access time, writing only
		// the two timestamp columns.
		updateDownloadTrackState(item.getItem().getDownloadTrack(), SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS);

		JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTable = mDbHelper.getTable(SDIDbeCacheTrack.class);
		SDIDbeCacheTrack cacheTrack = item.getItem().getCacheTrack();
		// The update params are built with 0 and reused in the same way for each cache-track
		// update in this class.
		JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
		cacheTrack.setLastAccessTimestamp(new Date());
		String[] columns = new String[] { "sdicachetrack_last_access_timestamp", "sdicachetrack_last_access_timestamp_unix" };
		//noinspection unchecked
		cacheTrackTable.updateItem(cacheTrack, mDatabase, columns, updateParams);
	}

	@Override
	public void onDownloadProgress(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item) {

		long newContentLengthBytes = item.getLength();

		SDIDbeCacheTrack cacheTrack = item.getItem().getCacheTrack();
		// The stored length is written only while it is not positive, so the first progress event
		// after an unknown length fills it in. Later events leave it alone.
		Integer oldContentLengthBytes = cacheTrack.getContentLengthBytes();

		// Once file download has started, update content length if unknown.

		if (oldContentLengthBytes <= 0) {
			JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTable = mDbHelper.getTable(SDIDbeCacheTrack.class);
			JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
			// The downloader's length is a long and is narrowed to int for the column.
			cacheTrack.setContentLengthBytes((int)newContentLengthBytes);
			String[] columns = new String[] { "sdicachetrack_content_length_bytes" };
			//noinspection unchecked
			cacheTrackTable.updateItem(cacheTrack, mDatabase, columns, updateParams);
		}

		// Alert UI observers that download progress has changed.

		mUpdateNotificationSubject.onNext(0);
	}

	@Override
	public final void onDownloadStopped(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item, boolean isComplete, Exception exception) {

		// Only one branch runs: completion takes priority, then an exception, and otherwise it is
		// a plain stop.
		mActiveDownloadCount--;

		if (isComplete) {
			onDownloadComplete(item);
		}
		else if (exception != null) {
			onDownloadException(item, exception);
		}
		else {
			onDownloadStopped(item);
		}

		if (mActiveDownloadCount == 0) {
			SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startHaltService(mContext);
		}

		// Alert UI observer that download status has changed.

		mUpdateNotificationSubject.onNext(0);
	}

	/**
	 * A plain stop returns the row to incomplete, so a later poll picks it up again.
	 */
	private void onDownloadStopped(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item) {

		SDIDownloadTrack downloadTrack = item.getItem().getDownloadTrack();
		updateDownloadTrackState(downloadTrack, SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE);
	}

	private void onDownloadComplete(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item) {

		DownloadItem downloadItem = item.getItem();
		SDIDbeCacheTrack cacheTrack = downloadItem.getCacheTrack();

		// The state is set to complete before the file move. If the cache track is already
		// complete there is no file to move, and the method ends here.
		updateDownloadTrackState(downloadItem.getDownloadTrack(), SDIDownloadTrack.DOWNLOAD_STATUS_COMPLETE);

		// Rename incomplete cache track to complete cache track.

		if (cacheTrack.getCacheState().equals(SDIDbeCacheTrack.CacheState.COMPLETE)) {
			return;
		}

		File originalFile = cacheTrack.getLocalFile(mContext);
		// Returns null when the destination cannot be mapped to a known storage folder; the
		// download is then handled as an exception.
		SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> folderPath = getRenamedStorageFolderPath(cacheTrack);
		if (folderPath == null) {
			mLogger.e(TAG, "error retrieving storage folder path for cache track: " + cacheTrack);
			onDownloadException(item, new RuntimeException("error retrieving storage folder path"));
			return;
		}

		// Update cache track in database.

		mDatabase.beginTransaction();

		try {

			File newFile = new File(folderPath.getStorageFolder().getPath(), folderPath.getPath());
			// The file is moved before the row is rewritten, so the row never points at a path
			// that has not been written.
			if (!JSAFileUtil.moveFileNoException(originalFile, newFile)) {
				mLogger.e(TAG, "error renaming complete cache track: " + originalFile + " " + newFile);
				onDownloadException(item, new RuntimeException("error renaming complete cache track"));
				return;
			}

			@SuppressWarnings("unchecked")
			JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTable = mDbHelper.getTable(SDIDbeCacheTrack.class);

			JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);

			// The row now records the complete state, the final byte length, and a path relative
			// to the chosen storage folder.
			cacheTrack.setCacheState(SDIDbeCacheTrack.CacheState.COMPLETE);
			cacheTrack.setContentLengthBytes((int)item.getLength());
			cacheTrack.setLocalFilename(folderPath.getPath());
			cacheTrack.setStorageFolder(folderPath.getStorageFolder()); // set the storage directory.

			boolean rowUpdated = cacheTrackTable.updateItem(cacheTrack, mDatabase, updateParams);
			if (!rowUpdated) {
				mLogger.e(TAG, "complete cache track not updated: " + cacheTrack);
				onDownloadException(item, new RuntimeException("cache track not updated"));
				return;
			}

		}

		finally {
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
		}

		// Update the local cache state flag on all tracks that have
		// their cache tracks modified by this track completing.

		SDIDatabaseJobLauncher.UpdateTrackCacheStateIntentService.startService(mContext, downloadItem.getTrackId());

		// Update download date on the track.

		SDIDatabaseJobLauncher.UpdateTrackDownloadDateIntentService.startService(mContext, downloadItem.getTrackId(), new Date());


		// Spring clean cache tracks.

		SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startService(mContext);

		// Tell media scanner that we need to add this file to the library.
		SDIServiceJobUtil.ScanWithMediaScannerIntentService.startFileService(mContext, cacheTrack.getLocalFile());

		// Analytics

		SDIAnalyticsUtil.trackEventDownloadTrackSuccess(mDeviceState.isWifiConnected(), downloadItem.getFormat().getSdiId());
	}

	private void onDownloadException(SDDownloader.ProgressItem<? extends DownloadItem, ? extends SDSizeInputStream> item, Exception exception) {

		// Connection timeouts and socket errors are not treated as failures, the download is just stopped.

		if (exception instanceof  ConnectTimeoutException || exception instanceof SocketException
				|| exception.getCause() instanceof ConnectTimeoutException || exception.getCause() instanceof SocketException) {
			onDownloadStopped(item);
			return;
		}

		// Download lower format if we cannot access a higher format.

		DownloadItem downloadItem = item.getItem();
		CacheTrackConfig config = downloadItem.getConfig();
		// Builds the server token from the item's config in order to ask for the next lower format
		// available to this user. A null result means there is no lower format.
		SCMServerUtil.ServerAccessToken token = new SCMServerUtil.ServerAccessToken(config.getRequestAccessToken(), config.getRequestAccessTokenSecret());
		SDIFormat lowerFormat = SDIDownloadTrackJob.getNextLockerTrackFileFormatForUser(
				mContext, downloadItem.getFormat(), mDatabase, downloadItem.getTrackId(), token, config.getRequestShopId());

		if (lowerFormat != null) {
			try {

				// Finds or creates a cache track for the lower format and stores a replacement
				// item. Marking the row incomplete lets the next poll pick up the replacement in
				// place of a rebuilt item.
				SDIDbeCacheTrack cacheTrack = getCacheTrackWithFormat(downloadItem.getCacheTrack(), lowerFormat);
				DownloadItem replacement = new DownloadItem(downloadItem.mDownloadTrack, cacheTrack, downloadItem.getTrack());
				mReplacementDownloadItems.put(downloadItem.getTrackId(), replacement);

				onDownloadStopped(item);
				return;
			}
			catch (IOException e) {
				// fall through and mark the download as failed
			}
		}

		SDHttpDataStream.InvalidResponseCodeException invalidResponseCodeException = exception instanceof SDHttpDataStream.InvalidResponseCodeException
				? (SDHttpDataStream.InvalidResponseCodeException)exception
				: null;

		// An HTTP 403 from the data stream means no licence is available. Every other error,
		// including a failed lower-format lookup, becomes a plain failure.
		int state = invalidResponseCodeException != null && (invalidResponseCodeException.getResponseCode() == HttpStatus.SC_FORBIDDEN)
				? SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES
				: SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE;

		updateDownloadTrackState(downloadItem.getDownloadTrack(), state);

		if (state == SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES) {
			SDIAnalyticsUtil.trackEventNoDownloadLicenceAvailable(exception.getMessage());
		}
		else {
			SDIAnalyticsUtil.trackEventDownloadFailure(exception);
		}
	}

	/**
	 * Rebuilds all in-memory state from the database: the snapshot, queued track ids, queued
	 * artist ids and failure count. Only user downloads are read, so auto-upgrade rows never show
	 * up in these.
	 */
	private void updateLocalCache() {

		List<? extends SDIDownloadTrack> downloadTracks = SDIDownloadTrack.getDownloadTracks(
				mDatabase,
				new int[] {
						SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE,
						SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS,
						SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE,
						SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES,
						SDIDownloadTrack.DOWNLOAD_STATUS_COMPLETE
				},
				new SDIDownloadTrack.DownloadSource[] {
						SDIDownloadTrack.DownloadSource.USER_DOWNLOAD
				},
				"trackid", null
		);

		// Maps complete rows to null and keeps the ids of all others, in trackid order.
		List<Long> incompleteTrackIds = JSAArrayUtil.filter(
				downloadTracks,
				new JSAArrayUtil.MapFunction<SDIDownloadTrack, Long>() {
					@Override
					public Long map(SDIDownloadTrack item) {
						return item.getDownloadState() != SDIDownloadTrack.DOWNLOAD_STATUS_COMPLETE ? item.getTrackId() : null;
					}
				});

		List<? extends Long> incompleteArtistIds = SDITrackArtist.getArtistIdsForTracks(
				mDatabase, JSAArrayUtil.toPrimitiveLong(incompleteTrackIds));

		int failedStatesCount = SDIDownloadTrack.getDownloadStateCount(
				mDatabase,
				new int[] {
						SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE,
						SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES
				},
				new SDIDownloadTrack.DownloadSource[] {
						SDIDownloadTrack.DownloadSource.USER_DOWNLOAD
				}
		);

		// The snapshot is published before the id lists are swapped. Each list is cleared and
		// refilled separately rather than replaced whole.
		mTracksReplay.call(downloadTracks);
		mQueuedTrackIds.clear();
		mQueuedTrackIds.addAll(incompleteTrackIds);
		mQueuedArtistIds.clear();
		mQueuedArtistIds.addAll(incompleteArtistIds);
		mFailureCount = failedStatesCount;
	}

	/**
	 * Inserts an incomplete auto-upgrade row for each upgrade candidate, up to limit, inside one
	 * transaction. A runtime exception, including a non-numeric external id, rolls the transaction
	 * back and is rethrown.
	 */
	private void promoteAutoUpgradeTracks(int limit) {

		mDatabase.beginTransaction();

		// the transaction is not marked successful if a runtime exception occurs
		boolean failed = false;

		try {

			List<SDIDbeCacheTrack> upgradeCandidates = SDICacheTrackUtil.getUpgradeCandidates(limit, mDatabase);
			if (upgradeCandidates.size() == 0) {
				return;
			}

			for (SDIDbeCacheTrack upgradeCandidate : upgradeCandidates) {
				// The cache track's external id is read as the track's row id; candidates whose
				// track row is missing are skipped.
				long trackId = Long.parseLong(upgradeCandidate.getExternalId());
				SDITrack track = SDITrack.getById(mDatabase, trackId);
				if (track == null) {
					continue;
				}
				SDIDownloadTrack autoUpgradeDownloadTrack = new SDIDownloadTrack(track.get_id(), track.getSdiId(), SDIDownloadTrack.DownloadSource.AUTO_UPGRADE);
				autoUpgradeDownloadTrack.setDownloadState(SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE);
				autoUpgradeDownloadTrack.insert(mDatabase);
			}
		}

		catch (RuntimeException e) {
			failed = true;
			throw e;
		}

		finally {
			if (!failed) {
				mDatabase.setTransactionSuccessful();
			}
			mDatabase.endTransaction();
		}
	}

	/**
	 * The toast appears only when the model says a warning is due and storage is low.
	 * onDownloadLimitedSpaceWarning lets the model record that the warning was shown.
	 */
	private void warnUserDownloadOnLimitedSpace() {

		SDIDownloadModel appModel = SDIApplication.getApplicationModel().getDownloadModel();

		boolean hasWarnedUserTooManyDownloads = appModel.isDownloadLimitedSpaceWarningDue();
		boolean isLowStorageSpace = SDIDownloadUtil.isDiskSpaceWarningRequiredForDownload(mContext);

		if (hasWarnedUserTooManyDownloads && isLowStorageSpace) {
			appModel.onDownloadLimitedSpaceWarning();
			SDIApplication.showToast(R.string._toast_phone_storage_low, Toast.LENGTH_LONG);
		}
	}

	/**
	 * The dialog is offered at most once, and only while the app is visible. The viewed flag is
	 * set even when auto-upgrade is disabled and no dialog is shown.
	 */
	private void notifyAutoUpgradeAvailable() {

		SDIDownloadModel appModel = SDIApplication.getApplicationModel().getDownloadModel();

		boolean isAutoUpgradeDialogViewed = appModel.isAutoUpgradeDialogViewed();
		boolean isApplicationVisible = SDIApplication.getApplication().isApplicationVisible();

		if (isAutoUpgradeDialogViewed || !isApplicationVisible) {
			return;
		}

		appModel.setAutoUpgradeDialogViewed(true);
		if (!appModel.isAutoUpgradeDownloadTracksEnabled()) {
			return;
		}

		SDIApplication.getApplication().onShowAutoUpgradeDialog();

	}

	/**
	 * Looks for an existing cache row with the same external id, track source and format.
	 * Otherwise it inserts one in the stream-external folder and reads it back. Any IOException or
	 * runtime exception rolls back the transaction and is rethrown.
	 */
	private SDIDbeCacheTrack getCacheTrackWithFormat(SDIDbeCacheTrack cacheTrack, SDIFormat format) throws IOException {

		JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
		mDatabase.beginTransaction();

		// the transaction is not marked successful if an io or runtime exception occurs
		boolean failed = false;

		try {

			SDIDbeCacheTrack newCacheTrack = cacheTrackTable.getSelectedItem(
					new String[] { "sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id" },
					new String[] { cacheTrack.getExternalId(), cacheTrack.getTrackSource().toString(), Long.toString(format.getDbId()) },
					mDatabase, true);

			if (newCacheTrack != null) {
				return newCacheTrack;
			}

			SDIDbeCacheTrack track = mDatabaseCacheTrackPortal.insertCacheTrack(
					cacheTrack.getDerivedTrack(),
					format,
					cacheTrack.getTrackSource(),
					-1,
					SDIDbeStorageFolder.FolderType.STREAM_EXTERNAL
			);

			if (track == null) {
				throw new IOException("new track cannot be inserted: " + cacheTrack.getDerivedTrack() + " " + format + " " + cacheTrack.getTrackSource());
			}

			newCacheTrack = cacheTrackTable.getItem(track, mDatabase, true);

			if (newCacheTrack == null) {
				throw new IOException("error retrieving newly inserted cache track: " + cacheTrack.getDerivedTrack() + " " + format + " " + cacheTrack.getTrackSource());
			}

			return newCacheTrack;

		}

		catch (IOException | RuntimeException e) {
			failed = true;
			throw e;
		}

		finally {
			if (!failed) {
				mDatabase.setTransactionSuccessful();
			}
			mDatabase.endTransaction();
		}
	}

	//region State propagation

	private boolean updateDownloadTrackState(SDIDownloadTrack downloadTrack, int state) {

		// Writes the state, then broadcasts a queue change whether or not the row was updated.
		// Complete, failure and no-licence states are also reported to the download model; other
		// states are not.
		boolean updated = downloadTrack.setDownloadState(state).update(mDatabase);

		JSABroadcastSender.sendBroadcast(mContext, "download_queue_modified");
		SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();

		if (state == SDIDownloadTrack.DOWNLOAD_STATUS_COMPLETE) {
			downloadModel.onTrackDownloadComplete(downloadTrack.getTrackId());
		}
		else if (state == SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE) {
			downloadModel.onTrackDownloadFailed(downloadTrack.getTrackId());
		}
		else if (state == SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES) {
			downloadModel.onTrackDownloadFailed(downloadTrack.getTrackId());
		}

		return updated;
	}

	//endregion

	private SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> getRenamedStorageFolderPath(SDIDbeCacheTrack cacheTrack) {

		// Builds the final path from the download directory and a filename derived from the track
		// and format. The storage portal then splits it into one of three folder types plus a
		// relative path.
		File downloadDestinationDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(mContext);
		String destinationFilename = SDIDownloadTrackJob.getDestinationFilename(cacheTrack.getDerivedTrack(), cacheTrack.getDerivedFormat());
		File file = new File(downloadDestinationDirectory, destinationFilename);

		return mDatabaseStorageFolderPortal.getStorageFolderPath(
				file,
				SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL,
				SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL,
				SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL
		);
	}

	//region Model

	private static final class CacheTrackConfig extends SDIDownloadTrackJob.SimpleApplicationDownloadTrackConfig {
		private static final long serialVersionUID = 2543124762506805141L;

		private final int mContentLengthBytes;
		private final SDIFormat mDerivedFormat;
		private final File mLocalFile;

		CacheTrackConfig(final SDIDbeCacheTrack cacheTrack) {
			super(cacheTrack.getDerivedTrack(), cacheTrack.getDerivedRelease());
			mContentLengthBytes = cacheTrack.getContentLengthBytes();
			mDerivedFormat = cacheTrack.getDerivedFormat();
			mLocalFile = cacheTrack.getLocalFile();

		}

		@Override
		public int getDownloadContentLengthBytes() {
			return mContentLengthBytes;
		}

		@Override
		public SDIFormat getDownloadFileFormat() {
			return mDerivedFormat;
		}

		@Override
		public File getDestinationLocation() {
			return mLocalFile;
		}
	}

	/**
	 * One queued download as the downloader sees it: the queue row, its cache track, the track,
	 * and the derived config used for the URL and destination.
	 */
	public static final class DownloadItem extends SDDownloader.Item<SDSizeInputStream> {

		private final SDIDownloadTrack mDownloadTrack;
		private final SDIDbeCacheTrack mCacheTrack;
		private final SDITrack mTrack;
		private final CacheTrackConfig mConfig;

		DownloadItem(final SDIDownloadTrack downloadTrack, final SDIDbeCacheTrack cacheTrack, final SDITrack track) {
			mDownloadTrack = downloadTrack;
			mCacheTrack = cacheTrack;
			mConfig = new CacheTrackConfig(cacheTrack);
			mTrack = track;
		}

		@Override
		public SDSizeInputStream getSourceInputStream() {
			// The download URL is resolved on every call, from the config snapshot.
			String downloadUrl = SDIDownloadTrackJob.getDownloadUrl(SDIServerUtil.getHttpClient(), mConfig);
			return new SDHttpRequestInputStream.Builder(downloadUrl)
											   .setAllowCrossProtocolRedirect(true)
											   .build();
		}

		@Override
		public long getSourceLength() {
			// A null stored length is reported as -1.
			Integer contentLength = mCacheTrack.getContentLengthBytes();
			return contentLength != null ? contentLength : -1;
		}

		@Override
		public File getDestination() {
			return mConfig.getDestinationLocation();
		}

		@Override
		public SDCipherProvider getDestinationCipherProvider() {
			return null;
		}

		@Override
		public boolean equals(Object o) {
			// Two items are equal when they wrap the same queue row id, whatever their format. A
			// lower-format replacement therefore equals the item it replaces.
			if (o instanceof DownloadItem) {
				DownloadItem downloadItem = (DownloadItem)o;
				if (downloadItem.mDownloadTrack.get_id() == mDownloadTrack.get_id()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Uses the low bits of the queue row id, in line with equals.
			return (int)mDownloadTrack.get_id();
		}

		SDIDownloadTrack getDownloadTrack() {
			return mDownloadTrack;
		}

		SDIDbeCacheTrack getCacheTrack() {
			return mCacheTrack;
		}

		SDIFormat getFormat() {
			return mCacheTrack.getDerivedFormat();
		}

		SDITrack getTrack() {
			return mTrack;
		}

		CacheTrackConfig getConfig() {
			return mConfig;
		}

		public long getTrackId() {
			return mDownloadTrack.getTrackId();
		}
		
		@Override
		public String toString() {
			return "DownloadItem[" + mTrack.get_id() + ", " + mTrack.getTitle() + ", f:" + mCacheTrack.getDerivedFormat().getSdiId() + "]";
		}
	}

	/**
	 * LinkedHashMap in insertion order that drops its oldest entry once size exceeds the limit.
	 * For example, with a limit of 64, the 65th new key evicts the first one inserted.
	 */
	private static class MaxSizeHashMap <K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 6265765696082158739L;

		private final int mMaxSize;

		MaxSizeHashMap(int maxSize) {
			mMaxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
			return size() > mMaxSize;
		}
	}

	//endregion

}
