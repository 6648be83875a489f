package uk.co.braratra.android.library.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;

public class SDIShopReleaseTrackListAdapterUtil {

	// region Inner Classes

	public static class OnClickListener {

		public static void onClick(SDIShopReleaseFragment fragment, SDIPurchasableRelease purchasableRelease, SDIPurchasableTrack purchasableTrack, List<? extends SDIPurchasableTrack> list, View view) {

			/* Check call params. We should not have been called without having these objects */
			if (purchasableRelease == null || purchasableTrack == null || list == null) {
				// All three arguments are required; a null here means the caller is broken, not
				// that the user did something.
				throw new IllegalArgumentException();
			}

			FragmentActivity activity = fragment.getActivity();
			if (activity == null) {
				throw new IllegalArgumentException("activity invalid");
			}

			/* Gather contextual information in one place */
			SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
			SDIShopHomeModel shopHomeModel = applicationModel.getShopHomeModel();
			SDIStreamModel streamModel = applicationModel.getStreamModel();
			boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
			boolean isWiFiConnected = SDIApplication.getDeviceState().isWifiConnected();
			boolean streamOverMob = streamModel.isStreamOverMobileNetworkEnabled();
			// The cache state falls back to NO_TRACK_CACHED both as the supplied default and when
			// null is still returned, so later calls on it never see null.
			SDITrack.CacheState trackCacheState = purchasableTrack.getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
			if (trackCacheState == null) {
				trackCacheState = SDITrack.CacheState.NO_TRACK_CACHED;
			}
			boolean isThisReleaseInSessionPurchases = shopHomeModel.isSessionPurchased(purchasableRelease.getSdiId());
			boolean isThisTrackInSessionPurchases = shopHomeModel.isSessionPurchased(purchasableTrack.getSdiId());
			// A purchase in this session counts as owning the download even before the locker
			// reflects it.
			boolean weHaveThePurchasedDownload = isThisReleaseInSessionPurchases || isThisTrackInSessionPurchases;
			boolean isThisAudioTrackCachedForStreaming = (purchasableTrack.isInLocker()) || weHaveThePurchasedDownload;
			// Computed for the decision rules but not read in the branches below.
			boolean isThisAudioTrackCachedForOfflinePlay = trackCacheState.isDownloadTrackCached();

			/* First, decide what action to take based on common track row click parameters */
			SDITrackUtil.TrackRowClickAction trackRowClickAction = purchasableTrack.getTrackRowClickAction(activity, isNetworkConnected, isWiFiConnected, applicationModel);

			/* Second, handle the cases */

			/* 1. Show toast about unreleased track */
			if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {
				SDIUiTrackUtil.snackUserTrackNotReleased(purchasableRelease.getReleaseDateDate(), activity, view);
				return;
			}

			/* 2. Show toast about unplayable track. */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {
				SDITrackUtil.toastUserTrackUnplayable(activity, trackCacheState, isNetworkConnected, isWiFiConnected, applicationModel.isPrimaryExternalStorageMounted(), streamOverMob, list.size(), true);
				return;
			}

			/* 3. Show toast and download. Use this when row should be download but no playback is indicated (i.e. benign track type). */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {
				SDIApplication.getDownloadQueue().addTrackWithSdiId(purchasableTrack.getSdiId());
				SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, view);
				return;
			}

			/* 4. Show toast and download the audio when the track is in the locker or purchased this session. */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO) && isThisAudioTrackCachedForStreaming) {
				SDIApplication.getDownloadQueue().addTrackWithId(purchasableTrack.getLockerTrackId());
				SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, view);
				return;
			}

			/* 5. Otherwise play the track instead of downloading it. */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO)) {
				// Rewriting the action here lets the second chain below handle it as PLAY_TRACK,
				// so this chain must stay before that one.
				trackRowClickAction = SDITrackUtil.TrackRowClickAction.PLAY_TRACK;
			}

			/* 6. Navigate to player. */
			if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER) && isThisAudioTrackCachedForStreaming) {
				fragment.onExpandMusicPlayer();
			}

			/* 7. Toggle start/pause of the player service. */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {
				SDIPlayerService.externalToggleStartPausePlayer(activity, false);
			}

			/* 8. Open in external media player. */
			else if (trackRowClickAction.equals((SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO))) {
				// Non-audio tracks get a placeholder size of -1 and 0 for the other numeric field,
				// since only title, id and media type matter for opening them externally.
				SDITrackUtil.startIntentForNonAudioTrack(activity, new SDITrackHelper.TrackFile(purchasableTrack.getTitle(), -1L, purchasableTrack.getSdiId(), 0, purchasableTrack.getTrackMediaType()));
			}
			/* 9. Show the no remaining downloads fragment dialog. */
			else if (trackRowClickAction.equals((SDITrackUtil.TrackRowClickAction.SHOW_NO_REMAINING_DOWNLOADS_DIALOG))) {
				// Any existing dialog with the same tag is removed in the same transaction so
				// repeated clicks never stack two dialogs.
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("NO_DOWNLOADS_DIALOG");
				if (prev != null) ft.remove(prev);
				ft.addToBackStack(null);

				SDINoRemainingDownloadsDialogFragment.newInstance().show(ft, "NO_DOWNLOADS_DIALOG");
			}
			/* 10. start playing the track */
			else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {

				/* Track analytics for track preview events */
				boolean isPreview = purchasableTrack instanceof SDIPreviewPlayableItem;
				// Only preview-playable tracks are reported as preview events.
				if (isPreview) {
					SDIAnalyticsUtil.trackEventPreviewOne(purchasableTrack.getTitle(), purchasableTrack.getReleaseTitle(), purchasableTrack.getArtistNames());
				}

				/* Remember the shop release the play queue is built from */
				SDIApplication.getApplicationModel().getPlayerModel().new Writer().setCurrentPlayQueueShopRelease(purchasableRelease);

				// Builds a fresh queue from the whole list and starts at the clicked track; the
				// progress dialog is shown only for non-previews.
				SDIQueueTracksForPlayAsyncTask.Builder builder = new SDIQueueTracksForPlayAsyncTask.Builder(list);
				builder.setNewQueue(true);
				builder.setStartPlaying(true, purchasableTrack);
				builder.setShowDialog(!isPreview, activity);

				/* Execute the task to queue tracks and start playing on completion */
				new SDIQueueTracksForPlayAsyncTask(activity, builder).execute();
			} else {
				// Every action needs a branch here; a new action value with none fails loudly
				// instead of doing nothing.
				throw new IllegalArgumentException("unhandled track row click action: " + trackRowClickAction);
			}
		}
	}

	// endregion Inner Classes
}
