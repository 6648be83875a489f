/*
 * Looks up the downloadable file formats of one locker track, using the local database first and
 * the server locker API only when none are stored. execute unpacks a bundle built by buildBundle
 * and calls updateLockerTrackFileFormats, which needs mDbHelper to have been injected beforehand.
 * On a miss it fetches the track's locker page, turns the first track's download URLs into file
 * formats, writes them, and returns them re-read from the database. Every failure path, thrown or
 * returned, ends as FAILURE_UNKNOWN with no formats.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.IOException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.eo.server.locker.SCMGetUserLockerPageJob;
import uk.co.braratra.commons.model.object.locker.SCMLockerRelease;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackDownloadUrl;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackFileFormat;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * A background job that updates a track's locker file formats.
 */
public class SDIUpdateLockerTrackFileFormatsJob extends JDHDaggerBackgroundJob<SDIUpdateLockerTrackFileFormatsJob.Result> {

	/**
	 * Filled by the inject adapter; updateLockerTrackFileFormats dereferences it directly, so the
	 * job must be injected before it runs.
	 */
	@Inject SDIDbHelper mDbHelper;

	private static final String TRACK_ID = "track_id";
	private static final String SERVER_ACCESS_TOKEN = "server_access_token";
	private static final String SHOP_ID = "shop_id";
	private static final String COUNTRY_CODE = "country_code";

	/**
	 * Keys must match those read in execute; the access token travels as a Parcelable.
	 */
	public static Bundle buildBundle(
			final long trackId,
			final SCMServerUtil.ServerAccessToken serverAccessToken,
			final String shopId,
			final String countryCode) {

		final Bundle bundle = new Bundle();
		bundle.putLong(TRACK_ID, trackId);
		bundle.putParcelable(SERVER_ACCESS_TOKEN, serverAccessToken);
		bundle.putString(SHOP_ID, shopId);
		bundle.putString(COUNTRY_CODE, countryCode);
		return bundle;
	}

	public SDIUpdateLockerTrackFileFormatsJob(Context context) {
		super(context);
	}

	@Override
	public Result execute(final Bundle bundle, final JSAStoppableProcess stoppableProcess) throws Exception {

		// Fails fast on a null bundle; the exception then reaches handleException, which turns it
		// into FAILURE_UNKNOWN.
		if (bundle == null) {
			throw new NullPointerException("bundle cannot be null");
		}

		// Bundle.getLong returns 0 when the key is absent, so a bundle not made by buildBundle
		// looks up track 0.
		final long trackId = bundle.getLong(TRACK_ID);
		final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(SERVER_ACCESS_TOKEN);
		final String shopId = bundle.getString(SHOP_ID);
		final String countryCode = bundle.getString(COUNTRY_CODE);

		return updateLockerTrackFileFormats(trackId, serverAccessToken, shopId, countryCode);
	}

	public Result updateLockerTrackFileFormats(
			final long trackId,
			final SCMServerUtil.ServerAccessToken serverAccessToken,
			final String shopId,
			final String countryCode) throws InterruptedException, ExecutionException, SignatureException, IOException {

		final SQLiteDatabase database = mDbHelper.getWritableDatabase();

		// first, see if there's any existing formats in the database
		final List<SDIFormat> existingFormats = SDITrackFormat.getFormatsForTrackId(database, trackId);
		// Any stored format short-circuits the fetch, so once formats are written for a track they
		// are served from the database and not refreshed here.
		if (existingFormats.size() != 0) {
			return new Result(ResultCode.SUCCESS, existingFormats);
		}

		// we need the sdi track id to proceed
		final SDITrack.TaggedTrack track = SDITrack.getById(database, trackId);
		if (track == null) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}

		// we have no formats for this track, so fetch them via API
		final SCMGetUserLockerPageJob.Result getUserLockerPageResult = new SCMGetUserLockerPageJob(getContext())
				.getUserLockerPage(serverAccessToken, shopId, countryCode, 1, 1, null, track.getTrackSdiId());

		// A failed locker request, an empty release list, or a release without tracks all end as
		// FAILURE_UNKNOWN without writing anything.
		if (getUserLockerPageResult.isFailure()) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}

		// one release should've been retrieved
		final List<? extends SCMLockerRelease> lockerReleases = getUserLockerPageResult.getReleases();
		if (lockerReleases.size() == 0) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}

		// take the first release
		final SCMLockerRelease lockerRelease = lockerReleases.get(0);
		if (lockerRelease.getLockerTracks().size() == 0) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}

		// all is well: write the download urls to the database
		SDITrackFormat.insertLockerTrackFormats(
				database,
				trackId,
				JSAArrayUtil.map(lockerRelease.getLockerTracks().get(0).getDownloadUrls(),
						new JSAArrayUtil.MapFunction<SCMLockerTrackDownloadUrl, SCMLockerTrackFileFormat>() {
							@Override
							public SCMLockerTrackFileFormat map(final SCMLockerTrackDownloadUrl item) {
								return item.getFileFormat();
							}
						})
		);

		// read the track formats again from the database
		return new Result(ResultCode.SUCCESS, SDITrackFormat.getFormatsForTrackId(database, trackId));
	}

	/**
	 * Every exception, including the null-bundle check and server or database errors, collapses to
	 * FAILURE_UNKNOWN without logging.
	 */
	@Override
	public Result handleException(final Bundle bundle, final Exception exception, final JSAStoppableProcess stoppableProcess) {
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	// ----------------------------------------------------------------------------------
	// Results
	// ----------------------------------------------------------------------------------

	public static final class Result {

		private final int mResultCode;
		/**
		 * Null on results built with the one-argument constructor, which all failure paths use;
		 * only success results carry a list.
		 */
		private final List<? extends SDIFormat> mFormats;

		private Result(final int resultCode) {
			this(resultCode, null);
		}

		private Result(final int resultCode, final List<? extends SDIFormat> formats) {
			mResultCode = resultCode;
			mFormats = formats;
		}

		/**
		 * Retrieves the result code.
		 * Possible values are defined in {@link ResultCode}.
		 * @return Integer result code.
		 */
		public int getResultCode() {
			return mResultCode;
		}

		/**
		 * Retrieves a list of locker formats associated with this track.
		 * @return A list of {@link SDIFormat}s.
		 */
		public List<? extends SDIFormat> getFormats() {
			return mFormats;
		}

		/**
		 * Both checks defer to the generic result codes, since this job's ResultCode adds no codes
		 * of its own.
		 */
		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}

	// ----------------------------------------------------------------------------------
	// Result Codes
	// ----------------------------------------------------------------------------------

	public static final class ResultCode extends SDIServerUtil.GenericResultCode {
	}
}
