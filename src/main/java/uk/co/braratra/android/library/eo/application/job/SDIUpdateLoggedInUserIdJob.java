package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Looks up the id for the logged-in user's email and caches it in the application model.
 */
public class SDIUpdateLoggedInUserIdJob extends JDHDaggerJob<Bundle, SDIUpdateLoggedInUserIdJob.Result> {

	@Inject SCMServerLoginJobLauncher mServerLoginJobLauncher;
	@Inject SDIApplicationModel mApplicationModel;

	public SDIUpdateLoggedInUserIdJob(Context context) {
		super(context);
	}

	/**
	 * Every Exception, from building the token or from the overload, becomes code 102, so this
	 * entry point returns a result instead of throwing one.
	 */
	@Override
	public Result execute(Bundle bundle, final JSAStoppableProcess stoppableProcess) throws Exception {
		// retrieve a SCM access token
		try {
			final JSATuple<String, String> accessTokenTuple = SDIServerJobUtil.getDefaultAccessTokenTuple();
			final SCMServerUtil.ServerAccessToken serverAccessToken = new SCMServerUtil.ServerAccessToken(accessTokenTuple);
			return execute(serverAccessToken);
		}
		catch (Exception e) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}
	}

	/**
	 * Throws IllegalStateException when the model has no email or the launcher returns null. A
	 * failed lookup passes the launcher's result code through unchanged.
	 */
	public Result execute(final SCMServerUtil.ServerAccessToken serverAccessToken) throws Exception {

		// check the logged in status just before retrieving the email
		if (!SDIShopHelper.isUserLoggedIn()) {
			return new Result(ResultCode.FAILURE_USER_NOT_LOGGED_IN);
		}

		// retrieve the email address for the logged in user
		final String userEmail = mApplicationModel.getUserEmail();
		if (userEmail == null) {
			throw new IllegalStateException("no user email for currently logged in user");
		}

		// retrieve the logged in user's id
		final SCMGetUserIdJob.Result getUserIdResult = mServerLoginJobLauncher.getUserId(serverAccessToken, userEmail);
		if (getUserIdResult == null) {
			throw new IllegalStateException("invalid user id result");
		}
		else if (!getUserIdResult.isSuccess()) {
			return new Result(getUserIdResult.getResultCode());
		}

		// cache the user's id now
		final boolean didCacheUserIdForEmail = mApplicationModel.setUserId(getUserIdResult.getUserId(), userEmail);
		// A false result means the id was not stored for this email. The code reports that as
		// FAILURE_USER_NO_LONGER_LOGGED_IN.
		if (!didCacheUserIdForEmail) {
			return new Result(ResultCode.FAILURE_USER_NO_LONGER_LOGGED_IN);
		}

		// return the retrieved user id
		return new Result(ResultCode.SUCCESS, getUserIdResult.getUserId());
	}

	public static final class Result {

		private final int mResultCode;
		/**
		 * Null unless the result was built with an id, which happens only on the final success
		 * path.
		 */
		private final Long mUserId;

		private Result(final int resultCode) {
			this(resultCode, null);
		}

		private Result(final int resultCode, final Long userId) {
			mResultCode = resultCode;
			mUserId = userId;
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
		 * Retrieve a user id for a successful result code (from {@link #isSuccess()}.
		 * @return A user id ({@link java.lang.Long}), or null if not a success.
		 */
		public Long getUserId() {
			return mUserId;
		}

		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}

	/**
	 * Adds codes 201 and 202 to those of SCMGetUserIdJob. isFailure treats both as failures
	 * alongside the inherited ones.
	 */
	public static final class ResultCode extends SCMGetUserIdJob.ResultCode {

		/** The current user isn't logged in. */
		public static final int FAILURE_USER_NOT_LOGGED_IN = 201;

		/** The user is no longer logged in. */
		public static final int FAILURE_USER_NO_LONGER_LOGGED_IN = 202;

		/**
		 * Check a result code, see if it's a {@link SDIUpdateLoggedInUserIdJob} failure.
		 * @param resultCode A result code.
		 * @return boolean indicating if the result code was a failure. True if the value represented a failure, False otherwise.
		 */
		public static boolean isFailure(int resultCode) {
			return SCMGetUserIdJob.ResultCode.isFailure(resultCode) || resultCode == FAILURE_USER_NO_LONGER_LOGGED_IN || resultCode == FAILURE_USER_NOT_LOGGED_IN;
		}
	}
}
