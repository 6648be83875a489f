package uk.co.braratra.android.library.util;

import android.text.TextUtils;

import uk.co.braratra.android.library.eo.SDITrack;

public class SDIShareUtil {

	// region Public Methods

	/**
	 * Returns the share url of the track
	 *
	 * @param trackSdiId The sdiId of the track
	 * @return String track's share url
	 */
	public static String getShareUrl(String shareUrl, String releaseSdiId, String trackSdiId) {
		// A supplied url is reused only when non-empty and carrying an "h=" parameter; otherwise
		// one is built from the release and track ids.
		if (!TextUtils.isEmpty(shareUrl) && shareUrl.contains("h=")) {
			return shareUrl;
		} else {
			return SDITrack.getTrackShareUrlFromRelease(releaseSdiId, trackSdiId);
		}
	}

	/**
	 * Convenience overload for numeric track ids; the id is converted to its decimal string and
	 * the String overload decides.
	 */
	public static String getShareUrl(String shareUrl, String releaseSdiId, int trackSdiId) {
		return getShareUrl(shareUrl, releaseSdiId, Integer.toString(trackSdiId));
	}

	// endregion Public Methods
}
