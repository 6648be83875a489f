/*
 * Holds deprecated intent action and extra-key constants, plus two private helpers that interpret
 * a track download job's result. One helper decides whether the result should halt further
 * downloads. The other picks a localized failure message for a notification, based on the result
 * code.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

public class SDIDownloadService {

	@Deprecated
	public static final String DOWNLOAD_ACTION_QUEUE_MODIFIED = "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED";
	
	@Deprecated
	public static final String DOWNLOAD_IMAGE_SDIID = "DOWNLOAD_IMAGE_SDIID";
	
	@Deprecated
	public static final String DOWNLOAD_IMAGE_URL = "DOWNLOAD_IMAGE_URL";

	@Deprecated
	public static final String DOWNLOAD_DISPLAY_DENSITY = "DOWNLOAD_DISPLAY_DENSITY";

	/**
	 * Returns true only for FAILURE_DISK or FAILURE_NETWORK; a null result or a null result code
	 * yields false, as does every other failure code such as an unknown track format or a server
	 * error.
	 */
	private static boolean getHaltFurtherDownloadsOnFailure(SDIDownloadTrackJob.Result result) {
		if (null == result || null == result.getResultCode()) {
			return false;
		}
		SDIDownloadTrackJob.ResultCode resultCode = result.getResultCode();
		return JSAArrayUtil.contains(new SDIDownloadTrackJob.ResultCode[]{
				SDIDownloadTrackJob.ResultCode.FAILURE_DISK,
				SDIDownloadTrackJob.ResultCode.FAILURE_NETWORK
		}, resultCode);
	}
	
	/**
	 * The message is resolved through the context's string resources. A null result,
	 * FAILURE_UNKNOWN and any code not listed in the switch all fall back to the generic
	 * download-problem message.
	 */
	private static String getDownloadFailureNotificationMessage(Context context, SDIDownloadTrackJob.Result result) {
		if (null == result) {
			return context.getString(R.string.problem_occurred_during_download);
		}
		switch (result.getResultCode()) {
			case FAILURE_DISK:
				return context.getString(R.string.out_of_disk_error_message);
			case FAILURE_NETWORK:
				return context.getString(R.string.connectivity_lost_try_again);
			case FAILURE_UNKNOWN_TRACK_FORMAT:
				return context.getString(R.string.unrecognised_track_format);
			case FAILURE_UNKNOWN:
				return context.getString(R.string.problem_occurred_during_download);
			// Server unknown and internal errors deliberately share one message resource.
			case FAILURE_SERVER_UNKNOWN_ERROR:
				return context.getString(R.string.error_9001_server_error);
			case FAILURE_SERVER_INTERNAL_ERROR:
				return context.getString(R.string.error_9001_server_error);
			case FAILURE_SERVER_RESOURCE_NOT_FOUND:
				return context.getString(R.string.error_2001_resource_not_found);
			case FAILURE_SERVER_RESOURCE_ALREADY_EXISTS:
				return context.getString(R.string.error_2003_resource_already_exists);
			case FAILURE_SERVER_RESOURCE_NOT_AVAILABLE:
				return context.getString(R.string.error_2002_resource_not_available);
		}
		return context.getString(R.string.problem_occurred_during_download);
	}
}
