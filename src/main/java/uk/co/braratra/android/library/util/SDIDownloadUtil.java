/*
 * Builds query-parameter strings for download and stream media requests, checks whether the
 * network and free disk space allow a download, and shows a toast explaining why a download was
 * queued. Country and connection state come from the SDIApplication model and device state. Disk
 * checks read the free bytes on the volume of each job's destination folder.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAFileUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;

public class SDIDownloadUtil {

	/**
	 * Parameters are appended in fixed key order. The country value comes from the stored
	 * preference, while the countryCode argument becomes oauth_token. Optional ids are left out
	 * when null, and a null key pair sends an empty consumer key. For example, formatId 2 and
	 * trackId 7 with no country or album give
	 * "formatId=2&oauth_consumer_key=…&oauth_nonce=…&oauth_signature_method=HMAC-SHA1&oauth_timestamp=…&oauth_token=…"
	 * followed by the shop id text and "&trackId=7".
	 */
	public static String getDownloadMediaRequestParameters(String countryCode, String timestamp, String nonce, Long formatId, Long trackId, Long albumId, String filename, JSATuple<String, String> consumerKeyAndSecret) throws UnsupportedEncodingException {

		StringBuffer sb = new StringBuffer();
		String country = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
		if (country != null) {
			sb.append("country=");
			sb.append(URLEncoder.encode(country, "UTF-8"));
			sb.append("&");
		}
		if (formatId != null) {
			sb.append("formatId=");
			sb.append(formatId.intValue());
			sb.append("&");
		}
		sb.append("oauth_consumer_key=");
		sb.append(URLEncoder.encode(consumerKeyAndSecret != null ? consumerKeyAndSecret.getA() : "", "UTF-8"));
		sb.append("&oauth_nonce=");
		// nonce and timestamp are appended without encoding, so callers must pass URL-safe text.
		sb.append(nonce);
		sb.append("&oauth_signature_method=HMAC-SHA1");
		sb.append("&oauth_timestamp=");
		sb.append(timestamp);
		sb.append("&oauth_token=");
		// Unlike the stream variant, this always encodes countryCode, so it must be non-null.
		sb.append(URLEncoder.encode(countryCode, "UTF-8"));
		if (albumId != null) {
			sb.append("&");
			sb.append("releaseId=");
			sb.append(albumId.intValue());
		}
		sb.append(SDIOauthHelper.formatShopIdParameter(filename));
		if (trackId != null) {
			sb.append("&");
			sb.append("trackId=");
			sb.append(trackId.intValue());
		}
		return sb.toString();
	}


	/**
	 * formatId and trackId are primitives, so both are always present. oauth_token is left out
	 * when countryCode is null, and trackId is the last parameter without a trailing ampersand.
	 */
	public static String getStreamMediaRequestParameters(String countryCode, String timestamp, String nonce, long formatId, long trackId, JSATuple<String, String> consumerKeyAndSecret) throws UnsupportedEncodingException {

		String consumerKey = URLEncoder.encode(consumerKeyAndSecret != null ? consumerKeyAndSecret.getA() : "", "UTF-8");
		StringBuffer sb = new StringBuffer();
		String country = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
		if (country != null) {
			sb.append("country=" + URLEncoder.encode(country, "UTF-8") + "&");
		}
		sb.append("formatId=" + formatId + "&");
		sb.append("oauth_consumer_key=" + consumerKey + "&");
		sb.append("oauth_nonce=" + nonce + "&");
		sb.append("oauth_signature_method=HMAC-SHA1&");
		sb.append("oauth_timestamp=" + timestamp + "&");
		if (countryCode != null)
			sb.append("oauth_token=" + URLEncoder.encode(countryCode, "UTF-8") + "&");
		sb.append("trackId=" + trackId);
		return sb.toString();
	}

	/**
	 * @return TRUE iff user preference allows download and network is connected (if preference is set)
	 */
	public static boolean isNetworkDownloadPossible(final @NonNull Context context) {
	    return isNetworkDownloadPossible(SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected());
	}

    /**
     * With wifi the result is true whatever the other flag says. With mobile data only, the result
     * depends on the user's setting for downloading over mobile networks. With no connection at
     * all it is false.
     */
    public static boolean isNetworkDownloadPossible(final boolean isNetworkConnected, final boolean isWifiConnected) {
        if (isWifiConnected) return true;
        else if (isNetworkConnected) {
            return SDIApplication.getApplicationModel().getDownloadModel().isDownloadOverMobileNetworkEnabled();
        } else return false;
    }

	public static boolean isDiskSpaceAvailableForStream(@NonNull Context context) {
		try {
			// Free space must be strictly greater than 20971520 bytes. An IOException counts as no
			// space, so callers treat an unreadable volume as full.
			return (JSAFileUtil.getFreeByteCountOnFolderStorageVolume(SDIDownloadStreamTrackJob.getDestinationDirectory(context)) > 20971520L);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isDiskSpaceAvailableForDownload(@NonNull Context context) {
		try {
			return (JSAFileUtil.getFreeByteCountOnFolderStorageVolume(SDIDownloadTrackJob.getDestinationDirectory(context)) > 20971520L);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isDiskSpaceWarningRequiredForDownload(@NonNull Context context) {
		try {
			// This threshold is above the availability threshold, so free space between 20971520
			// and 52428800 bytes allows a download but still warns. An IOException yields no
			// warning.
			return (JSAFileUtil.getFreeByteCountOnFolderStorageVolume(SDIDownloadTrackJob.getDestinationDirectory(context)) < 52428800L);
		} catch (IOException e) {
			return false;
		}
	}

	public static void toastUserDownloadImpossiblePlural(Context context) {
		// A count of 2 picks the plural form of each message.
		toastUserDownloadImpossible(context, 2);
	}

	public static void toastUserDownloadImpossible(Context context, int length) {
		final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
		// The application model is passed in as the storage-folder portal.
		toastUserDownloadImpossible(context, SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected(), applicationModel, length);
	}

	public static void toastUserDownloadImpossible(Context context, boolean isNetworkConnected, boolean isWifiConnected, SDIStorageFolderStatePortal storageFolderStatePortal, int length) {

		int quantityStringId;
		// The checks run in order of precedence, so the message names the first condition that
		// fails. With no network and no wifi, the no-network text is shown, because that check
		// comes first. If every check passes, the unknown-problem text is used.
		if (!storageFolderStatePortal.isStreamAndDownloadStorageFoldersWritable()) {
			quantityStringId = R.plurals._toast_download_queued_external_storage_unavailable;
		} else if (!isNetworkConnected) {
			quantityStringId = R.plurals._toast_download_queued_no_network_connection;
		} else if (!isWifiConnected) {
			quantityStringId = R.plurals._toast_download_queued_no_wifi_connection;
		} else {
			quantityStringId = R.plurals._toast_download_queued_unknown_problem;
		}
		// length selects the plural form of the message.
		Toast.makeText(context, context.getResources().getQuantityString(quantityStringId, length), Toast.LENGTH_LONG).show();
	}
}
