package uk.co.braratra.android.library.service;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;

import java.io.IOException;

import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIPlayerService extends JSASingleThreadedService implements SDIAudioFocusHelper.AudioFocusable,
		JSABroadcastReceiver,
		SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>,
		JSAOnEventListener<JSAPropertyChangeEvent> {

	// error extras for which a failed prepare is retried
	private static final int[] UNKNOWN_RETRY_ERROR_EXTRAS = new int[]{-107, Integer.MIN_VALUE};

	/// Local Data __________________________________________________________________________________

	protected RemoteMediaPlayerType mRemoteMediaPlayerType;
	protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;

	/**
	 * Sets the player model's current format from the cache track backing the prepared item;
	 * non-server items and unresolved cache tracks clear it to null.
	 */
	private void updatePlayerFormat(final SDIPlayerServiceUtil.OnPreparedData preparedData) {
		assertServiceThread();

		if(preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (!(playableItem instanceof SDIServerPlayQueueItem)) {
			SDIApplication.getApplicationModel().getPlayerModel().setCurrentTrackFormat(null);
			return;
		}

		final SDIServerPlayQueueItem serverPlayQueueItem = (SDIServerPlayQueueItem) playableItem;

		//see if there is a running streamable that is equal to our current track.
		final SDIStreamService.Streamable streamable;

		//Query for the streamable that refers to the current currently queued PlayQueueItem.
		streamable = JSAArrayUtil.find(SDIStreamService.getInstance().getRunningStreamables(), new JSAArrayUtil.FindFunction<SDIStreamService.Streamable>() {
			@Override
			public boolean matches(SDIStreamService.Streamable streamable) {
				if (!(streamable instanceof SDIStreamService.TrackStreamable)) {
					return false;
				}
				return ((SDIStreamService.TrackStreamable)streamable).getTrackSdiId() == serverPlayQueueItem.getExternalTrackId();
			}
		});

		final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();

		SDIDbeCacheTrack cacheTrack = null;

		// A running streamable takes precedence over the database; only a CacheTrackStreamable can
		// supply a cache track, so other streamables leave the format null.
		if (streamable != null) {
			// There is a streamable that refers to the current track.
			//we now just need to get its current cache track
			final SDIStreamService.CacheTrackStreamable cacheTrackStreamable;

			if(streamable instanceof SDIStreamService.CacheTrackStreamable) {
				cacheTrackStreamable = (SDIStreamService.CacheTrackStreamable) streamable;
			} else {
				cacheTrackStreamable = null;
			}

			if(cacheTrackStreamable != null) {
				cacheTrack = cacheTrackStreamable.getCurrentCacheTrack();
			}
		}
		else {
			//There is no streamable that refers to the current track.
			//We therefore will need to ask the database for help.
			final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
			final long lockerTrackId = preparedData.getPlayableItem().getLockerTrackId();
			final SDITrack.TaggedTrack taggedTrack;

			// -1 marks an item with no locker track, so no database lookup is made.
			if (lockerTrackId != -1) {
				taggedTrack = SDITrack.getById(database, lockerTrackId);
			}
			else {
				taggedTrack = null;
			}

			if(taggedTrack != null) {
				//resolve the cache track, requesting it for playback.
				cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(this, database, taggedTrack, isWifiConnected);
			}
		}

		final SDIFormat format;

		if(cacheTrack != null) {
			format = cacheTrack.getDerivedFormat();
		} else {
			format = null;
		}

		SDIApplication.getApplicationModel().getPlayerModel().setCurrentTrackFormat(format);
	}

	/// SDIRemoteMediaPlayer.MediaPlayerListener ____________________________________________________

	@Override
	public void onError(boolean current, int what, int extra, boolean allowRetry) {
		assertServiceThread();

		JSALogUtil.e("error in media player playback: " + what + " " + extra);

		// Without prepared data for the slot there is nothing to retry or advance, so the error is
		// ignored after logging.
		if (!isPreparedDataValid(current)) {
			return;
		}

		// Check whether to retry on error.
		if (onErrorRetry(current, what, extra)) {
			return;
		}

		// Errors on the next slot are only retried, never used to skip tracks, because the current
		// track is still playing.
		if (!current) {
			return;
		}

		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		if (preparedData == null) {
			throw new IllegalStateException("on prepared data null");
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();
		if (playableItem == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		final SDIPlayableItem currentPlayableItem = getCurrentTrackItem();
		// An error from a track that is no longer current must not change the queue.
		if (!playableItem.equals(currentPlayableItem)) {
			return;
		}

		final SDIPlayerServiceUtil.PrepareTrackParams prepareTrackParams = preparedData.getPrepareTrackParams();

		if (!prepareTrackParams.isGoNextOnError()) {
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		final int currentPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
		// A positive position means the track had played, so skipping ahead would surprise the
		// user; only a track that failed before playing is skipped.
		if (currentPosition > 0) {
			// We have been successfully playing the track.
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		// -1 means no later playable item exists.
		final int nextTrackIndex = findNextPlayableItem();
		if (nextTrackIndex == -1) {
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		// The index is advanced before playback starts so playCurrentTrack picks up the new item.
		goNextTrack(nextTrackIndex);
		playCurrentTrack(true);
	}

	private boolean onErrorRetry(boolean current, int what, int extra) {
		assertServiceThread();

		final SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> remoteMediaPlayer = mRemoteMediaPlayer;
		final SDIPlayerServiceUtil.OnPreparedData preparedData;
		if (current) {
			preparedData = remoteMediaPlayer.getCurrentMediaPlayerItemData();
		}
		else {
			preparedData = remoteMediaPlayer.getNextMediaPlayerItemData();
		}

		if (preparedData == null) {
			throw new NullPointerException("data cannot be null");
		}

		final int playerPosition;
		if (current) {
			playerPosition = remoteMediaPlayer.getCurrentMediaPlayerPosition();
		}
		else {
			playerPosition = remoteMediaPlayer.getNextMediaPlayerPosition();
		}

		// A negative position means the player never reached a playable state, so only then is a
		// prepare retry considered; a track that has started never re-prepares here.
		if (playerPosition >= 0) {
			// Only retry prepare when the player has no valid position.
			return false;
		}

		final SDIPlayerServiceUtil.PrepareTrackParams prepareTrackParams = preparedData.getPrepareTrackParams();
		// Retries need a remaining budget, the unknown error code, and an extra listed in
		// UNKNOWN_RETRY_ERROR_EXTRAS; any other error falls through to the caller's handling.
		final boolean canRetry = prepareTrackParams.getErrorRetryCount() > 0
				&& what == MediaPlayer.MEDIA_ERROR_UNKNOWN
				&& JSAArrayUtil.contains(UNKNOWN_RETRY_ERROR_EXTRAS, extra);

		if (!canRetry) {
			return false;
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (playableItem == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		// The failed item must still be the one queued in that slot; if the queue moved on,
		// retrying would prepare a stale track.
		final boolean itemMatches;
		if (current) {
			itemMatches = playableItem.equals(getCurrentTrackItem());
		}
		else {
			itemMatches = playableItem.equals(getNextPlayableItem());
		}

		if (!itemMatches) {
			return false;
		}

		try {
			// The count is decremented on the shared params before re-preparing, so repeated
			// failures stop once it reaches zero; the retry path with a budget of 2 prepares at
			// most three times in total.
			prepareTrackParams.setErrorRetryCount(prepareTrackParams.getErrorRetryCount() - 1);

			if (current) {
				//support this getting auto playing.
				prepareCurrentTrack(prepareTrackParams, mRemoteMediaPlayer.getCurrentMediaPlayerItemPreparePosition(), mRemoteMediaPlayer.isCurrentMediaPlayerItemPlayOnPrepared());
			}
			else {
				prepareNextPlayableTrack(prepareTrackParams);
			}
		} catch (Exception e) {
			JSALogUtil.e("error in prepare track retry: " + prepareTrackParams, e);
		}

		return true;
	}

	@Override
	public void onBufferingUpdate(boolean current, int percentBuffered) {
		assertServiceThread();

		final SDIPlayableItem playableItem;

		if (!isPreparedDataValid(current)) {
			return;
		}

		if(!current) {
			return;
		}

		final SDIPlayableItem currentTrackItem = getCurrentTrackItem();
		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		final SDIPlayableItem preparedItem = preparedData.getPlayableItem();

		playableItem = preparedItem;

		// A mismatch here is logged as unexpected and then ignored, so buffer progress from
		// another item never reaches the current track.
		if (!playableItem.equals(currentTrackItem)) {
			JSALogUtil.wtf("different prepared track: " + playableItem + " " + currentTrackItem);
		}

		if (!playableItem.equals(currentTrackItem)) {
			return;
		}

		updateCurrentTrackBufferPercentOnWriter(percentBuffered);
	}

	@Override
	public SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> onPlaybackCompletion(SDIRemoteMediaPlayer.OnCompletionState completionState) {
		assertServiceThread();

		if (completionState == null) {
			throw new IllegalArgumentException("state cannot be null");
		}

		final SDIPlayableItem playableItem;

		if (!isPreparedDataValid(true)) {
			JSALogUtil.wtf("prepared data invalid");
			return null;
		}

		final SDIPlayableItem currentTrackItem = getCurrentTrackItem();
		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		final SDIPlayableItem preparedItem = preparedData.getPlayableItem();

		playableItem = preparedItem;

		if (!playableItem.equals(currentTrackItem)) {
			JSALogUtil.wtf("different prepared track: " + playableItem + " " + currentTrackItem);
			return null;
		}

		// Play counts and scrobbles are recorded only for locker tracks, before the queue advances
		// so they apply to the finished item.
		if (currentTrackItem.isInLocker()) {
			SDIDatabaseJobLauncher.IncrementTrackPlayCountIntentService.startService(this, currentTrackItem.getLockerTrackId());
			scrobbleCurrentTrack();
		}

		currentTrackItem.onPlaybackComplete(mRemoteMediaPlayerType);

		final int nextItemIndex = findNextPlayableItem();
		if (nextItemIndex == -1) {
			// When the queue has no next item, an empty result is valid only if the player also
			// reports none; otherwise the player's preloaded item is stale and is cleared.
			if (completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NO_NEXT_ITEM)) {
				return new SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>();
			}
			else {
				JSALogUtil.v("next track unexpected: " + mRemoteMediaPlayer.getNextMediaPlayerItem());
				mRemoteMediaPlayer.clearNextMediaPlayerItem();
				return null;
			}
		}

		// From here on getCurrentTrackItem returns the new track, while currentTrackItem still
		// holds the finished one.
		goNextTrack(nextItemIndex);

		final SDIPlayableItem playQueueItem = getCurrentTrackItem();

		if (playQueueItem == null) {
			throw new IllegalStateException("queue item cannot be null");
		}

		// Only a move from one preview to another preview is tracked as a preview-next event.
		if(!currentTrackItem.isInLocker() && !playQueueItem.isInLocker()) {
			SDIAnalyticsUtil.trackEventPreviewNext(playQueueItem.getTrackTitle(), playQueueItem.getReleaseTitle(), playQueueItem.getArtistNames());
		}

		final SDIPlayableItem playerItem = mRemoteMediaPlayer.getNextMediaPlayerItem();
		// The player's next item can take over seamlessly only if it is preparing or already
		// started and matches the new queue item.
		boolean playerHasItem = completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NEXT_ITEM_PREPARING);
		playerHasItem |= completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NEXT_ITEM_STARTED);

		if (playQueueItem.equals(playerItem) && playerHasItem) {
			// The writer is seeded from the next player's state because that player becomes the
			// current one.
			updateCurrentTrackBufferPercentOnWriter(mRemoteMediaPlayer.getNextMediaPlayerBufferPercent());
			updateCurrentTrackDurationOnWriter(mRemoteMediaPlayer.getNextMediaPlayerDuration());
			updateCurrentTrackPlaybackPositionOnWriter(mRemoteMediaPlayer.getNextMediaPlayerPosition());

			final SDIPlayableItem nextPlayQueueItem = getNextPlayableItem();
			// The following item is prepared with an error retry count of 2.
			final SDIPlayerServiceUtil.PrepareTrackParams preparedTrackParams = new SDIPlayerServiceUtil.PrepareTrackParams(true, 2, false);

			final SDIPlayerServiceUtil.OnPreparedData nextPreparedData;
			if (nextPlayQueueItem != null) {
				nextPreparedData = new SDIPlayerServiceUtil.OnPreparedData(nextPlayQueueItem, preparedTrackParams);
			}
			else {
				nextPreparedData = null;
			}

			return new SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>(nextPlayQueueItem, nextPreparedData, 0);
		}
		else {
			// On mismatch the player's handover is refused and the new current track is played
			// from scratch.
			JSALogUtil.v("new current track unexpected: " + playQueueItem + " " + playerItem);
			playCurrentTrack(true);
			return null;
		}
	}

	@Override
	public void notifyPlaybackFailure(IOException ioException) {
		// Exceptions carrying a user message show that message; all others show the generic
		// unable-to-play text.
		if(!(ioException instanceof SDIRemoteMediaPlayer.UserMessageException)) {
			showToastMessage(R.string._toast_unable_to_play_track);
		}
		else {
			showToastMessage(((SDIRemoteMediaPlayer.UserMessageException) ioException).getUserMessage());
		}
	}

	// Playback Utils ______________________________________________________________________________

	protected boolean isPreparedDataValid(final boolean current) {
		assertServiceThread();

		final SDIPlayerServiceUtil.OnPreparedData data;
		if (current) {
			data = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		}
		else {
			data = mRemoteMediaPlayer.getNextMediaPlayerItemData();
		}

		if (data == null) {
			JSALogUtil.wtf("on prepared data not available: " + current);
		}

		return data != null;
	}

	/**
	 * Reports how long preparation took, as a stream load time when a network-requiring streamable
	 * serves the track and as a downloaded load time otherwise; -1 is reported when the format is
	 * unknown.
	 */
	private void trackAnalyticsTrackPreparationTime(final SDIPlayerServiceUtil.OnPreparedData preparedData) {
		assertServiceThread();

		if(preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (!(playableItem instanceof SDIServerPlayQueueItem)) {
			return;
		}

		final SDIServerPlayQueueItem serverPlayQueueItem = (SDIServerPlayQueueItem) playableItem;

		final long timeNow = System.currentTimeMillis();

		//see if there is a running streamable that is equal to our current track.
		final SDIStreamService.Streamable streamable;

		//Query for the streamable that refers to the current currently queued PlayQueueItem.
		streamable = JSAArrayUtil.find(SDIStreamService.getInstance().getRunningStreamables(), new JSAArrayUtil.FindFunction<SDIStreamService.Streamable>() {
			@Override
			public boolean matches(SDIStreamService.Streamable streamable) {
				if (!(streamable instanceof SDIStreamService.TrackStreamable)) {
					return false;
				}
				return ((SDIStreamService.TrackStreamable)streamable).getTrackSdiId() == serverPlayQueueItem.getExternalTrackId();
			}
		});

		final long timeDifference = timeNow - preparedData.getPreparationStartTime();

		final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		final boolean streamableFromCache;

		// No streamable at all is counted as cached playback, so the downloaded timing is used.
		if (streamable != null && streamable.isNetworkRequired()) {
			//There is a streamable, and it requires network:
			streamableFromCache = false;
		}
		else {
			//Streamable does not require network OR there is no streamable:
			streamableFromCache = true;
		}

		// A negative difference can occur when the wall clock moves back during preparation.
		if(timeDifference < 0) {
			//a negative duration cannot be tracked.
			return;
		}

		final SDIFormat format;
		final long formatSdiId;

		final SDIDbeCacheTrack derivedCacheTrack;

		if(streamableFromCache == false) {

			if(streamable instanceof SDIStreamService.CacheTrackStreamable) {
				derivedCacheTrack = ((SDIStreamService.CacheTrackStreamable) streamable).getCurrentCacheTrack();
			}
			else {
				derivedCacheTrack = null;
			}

			if(derivedCacheTrack != null) {
				format = derivedCacheTrack.getDerivedFormat();
			}
			else {
				format = null;
			}

			formatSdiId = format != null ? format.getSdiId() : -1L;

			SDIAnalyticsUtil.trackTimingPlaybackStreamTrackLoadTime(timeDifference, playableItem, isWifiConnected, formatSdiId);
		}
		else {
			final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

			final SDITrack.TaggedTrack taggedTrack;
			final long lockerTrackId = preparedData.getPlayableItem().getLockerTrackId();

			if (lockerTrackId != -1) {
				taggedTrack = SDITrack.getById(database, lockerTrackId);
			}
			else {
				taggedTrack = null;
			}

			if(taggedTrack != null) {
				//resolve the cache track of the locker track.
				final SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(this, database, taggedTrack, isWifiConnected);

				if(cacheTrack != null) {
					format = cacheTrack.getDerivedFormat();
				}
				else {
					format = null;
				}
			}
			else {
				format = null;
			}

			formatSdiId = format != null ? format.getSdiId() : -1L;

			SDIAnalyticsUtil.trackTimingPlaybackDownloadedTrackLoadTime(timeDifference, playableItem, formatSdiId);
		}
	}

}
