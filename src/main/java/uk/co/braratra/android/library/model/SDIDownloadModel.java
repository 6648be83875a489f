/*
 * Keeps download settings and download-queue state for the application model and announces changes
 * as named events. Settings stored in the public shared preferences are read through the cached
 * getter with a default. They are written through a setter that also names the event to dispatch.
 * Other values use the overloads that take no preferences argument. Completed and failed downloads
 * are only relayed as events carrying the track id. The ids of releases that are wholly in the
 * download queue live in memory, sorted and guarded by the model lock.
 */
package uk.co.braratra.android.library.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

import uk.co.braratra.android.library.SDIApplication;

public class SDIDownloadModel extends JSAModelProxy {

	private static final long serialVersionUID = 8812846631286108881L;

	public static final String MOBILE_NETWORK_DOWNLOAD = "mobile_network_download";
	public static final String HIGH_QUALITY_MOBILE_DOWNLOAD = "high_quality_mobile_download";
	public static final String AUTO_UPGRADE_DIALOG_VIEWED = "auto_upgrade_dialog_viewed";
	public static final String AUTO_UPGRADE_DOWNLOAD_TRACKS = "auto_upgrade_download_tracks";
	public static final String DOWNLOAD_QUEUE_TRACKS = "download_queue_tracks";
	public static final String DOWNLOAD_QUEUE_RELEASES = "download_queue_releases";
	public static final String TRACK_DOWNLOAD_COMPLETE = "track_download_complete";
	public static final String TRACK_DOWNLOAD_FAILED = "track_download_failed";
	public static final String DOWNLOAD_PAUSED = "download_paused";
	public static final String ENTIRE_DOWNLOADABLE_RELEASES = "entire_downloadable_releases";

	/**
	 * Kept sorted ascending, because the lookup uses Collections.binarySearch, which needs sorted
	 * input. Every read and write is done under getLock().
	 */
	private final transient List<Long> mEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds = new ArrayList<Long>();

	public SDIDownloadModel(final JSAModel model) {
		super(model);
	}

	/**
	 * Resets per-user state. Clearing the release ids also dispatches
	 * ENTIRE_DOWNLOADABLE_RELEASES.
	 */
	public void onUserLogout() {
		setAutoUpgradeDialogViewed(false);
		clearEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds();
		clearDownloadLimitedSpaceWarning();
	}

	public boolean isAutoUpgradeDownloadTracksEnabled() {
		return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(), "upgrade_stream_tracks_pref", true);
	}

	public void setAutoUpgradeDownloadTracksEnabled(final boolean enabled) {
		setSharedPreference(SDIApplication.getPublicSharedPreferences(), "upgrade_stream_tracks_pref", enabled, AUTO_UPGRADE_DOWNLOAD_TRACKS);
	}

	public boolean isDownloadOverMobileNetworkEnabled() {
		// The stored key means wifi only, so the value is inverted. Its default of true means
		// mobile-network downloads are off until changed.
		return !getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(), "wifi_only_pref", true);
	}

	public void setDownloadOverMobileNetworkEnabled(final boolean enabled) {
		// Stored inverted to match the read: enabling mobile downloads writes false to
		// wifi_only_pref.
		setSharedPreference(SDIApplication.getPublicSharedPreferences(), "wifi_only_pref", !enabled, MOBILE_NETWORK_DOWNLOAD);
	}

	public boolean isHighQualityDownloadOverMobileNetworkEnabled() {
		return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(), "high_quality_downloads", false);
	}

	public void setHighQualityDownloadOverMobileNetworkEnabled(final boolean enabled) {
		setSharedPreference(SDIApplication.getPublicSharedPreferences(), "high_quality_downloads", enabled, HIGH_QUALITY_MOBILE_DOWNLOAD);
	}

	/**
	 * Called when a track is downloaded.
	 *
	 * @param trackId The track's id.
	 */
	public void onTrackDownloadComplete(final long trackId) {
		dispatchEvent(TRACK_DOWNLOAD_COMPLETE, trackId);
	}

	/**
	 * Called when a track fails to download.
	 *
	 * @param trackId The track's id.
	 */
	public void onTrackDownloadFailed(final long trackId) {
		dispatchEvent(TRACK_DOWNLOAD_FAILED, trackId);
	}

	/**
	 * Checks whether the specified release is entirely in the download queue, according to the last set of release IDs.
	 *
	 * @param releaseId The ID of the release
	 * @return If the release is in the download queue
	 */
	public boolean isEntireFuzzyDownloadableReleaseInDownloadQueue(final long releaseId) {
		synchronized (getLock()) {
			// A non-negative index means found. For example, with ids [3, 7, 12], searching 7
			// returns 1 (true) and searching 5 returns -2 (false).
			return Collections.binarySearch(mEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds, releaseId) >= 0;
		}
	}

	/**
	 * Sets the IDs of releases which are entirely in the download queue.
	 *
	 * @param entireFuzzyDownloadableReleaseInDownloadQueueReleaseIds The IDs of the downloadable releases
	 */
	public void setEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds(final Collection<Long> entireFuzzyDownloadableReleaseInDownloadQueueReleaseIds) {
		// Null is rejected before any state changes. An empty collection is allowed and empties
		// the set.
		if (entireFuzzyDownloadableReleaseInDownloadQueueReleaseIds == null) {
			throw new IllegalArgumentException();
		}

		// By sorting the list, we will be able to use a binary search on it
		final ArrayList<Long> sortedList = new ArrayList<Long>(entireFuzzyDownloadableReleaseInDownloadQueueReleaseIds);
		// Sorting a copy outside the lock leaves the caller's collection untouched and holds the
		// lock only for the swap.
		Collections.sort(sortedList);

		// Clearing and refilling under one lock means a locked lookup sees either the old list or
		// the new one, never a partial list.
		synchronized (getLock()) {
			mEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds.clear();
			mEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds.addAll(sortedList);
		}

		// The event carries null, so the new ids have to be read back through
		// isEntireFuzzyDownloadableReleaseInDownloadQueue.
		dispatchEvent(ENTIRE_DOWNLOADABLE_RELEASES, null);
	}

	/**
	 * Clears the IDs of downloadable releases.
	 */
	public void clearEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds() {
		synchronized (getLock()) {
			mEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds.clear();
		}

		dispatchEvent(ENTIRE_DOWNLOADABLE_RELEASES, null);
	}

	/**
	 * Checks whether the auto upgrade dialog has been viewed.
	 *
	 * @return Whether the auto upgrade dialog has been viewed.
	 */
	public boolean isAutoUpgradeDialogViewed() {
		return getCachedBooleanSharedPreference(AUTO_UPGRADE_DIALOG_VIEWED, false);
	}

	public void setAutoUpgradeDialogViewed(final boolean viewed) {
		setSharedPreference(AUTO_UPGRADE_DIALOG_VIEWED, viewed, AUTO_UPGRADE_DIALOG_VIEWED);
	}

	public boolean isDownloadLimitedSpaceWarningDue() {
		// A missing timestamp defaults to 0, so the warning is due until a time is recorded.
		final long warningTimeMillis = getCachedLongSharedPreference("download_limited_space_warning_timestamp", 0L);
		final long currentTimeMillis = new Date().getTime();

		final long millisPerHour = 60 * 60 * 1000;
		// The warning is due only when more than an hour has passed. For example, a warning stored
		// at 10 000 000 ms is due again only once the current time exceeds 13 600 000 ms.
		return warningTimeMillis + millisPerHour < currentTimeMillis;
	}

	public void onDownloadLimitedSpaceWarning() {
		// Stores the current time, which starts the one-hour quiet period checked by
		// isDownloadLimitedSpaceWarningDue.
		setSharedPreference("download_limited_space_warning_timestamp", new Date().getTime());
	}

	public void clearDownloadLimitedSpaceWarning() {
		// With the key removed, the check falls back to 0 and reports the warning due.
		removeSharedPreference("download_limited_space_warning_timestamp");
	}

	public void setPreferredStandardDownloadFormat(String preferredStandardDownloadFormat) {
		setSharedPreference("preferred_standard_download_format_pref", preferredStandardDownloadFormat);
		// Also records that a format has been chosen, as a flag separate from the format value.
		setSharedPreference("has_set_preferred_download_format", true);
	}

	public String getPreferredStandardDownloadFormat() {
		// Returns "AAC" until a format is stored.
		return getCachedStringSharedPreference("preferred_standard_download_format_pref", "AAC");
	}

	public void setDownloadFlacIfAvailable(final boolean downloadFlacIfAvailable) {
		setSharedPreference("download_flac_if_available_pref", downloadFlacIfAvailable);
	}

	public boolean getDownloadFlacIfAvailable() {
		// Defaults to true, so FLAC is preferred until the user turns it off.
		return getCachedBooleanSharedPreference("download_flac_if_available_pref", true);
	}
}
