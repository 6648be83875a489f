/*
 * A persistent job-queue job that, once a network is available, asks the data hub to register the
 * signed-in user's acceptance of the terms, using the email and server access token held by the
 * application model. The constructor fills the two transient fields from the application's object
 * graph, since transient fields are left out of Java serialization. onRun blocks until the data
 * hub call finishes; any exception goes to shouldReRunOnThrowable, which always asks for a retry
 * with exponential backoff capped at fifteen minutes. Because getRetryLimit returns
 * Integer.MAX_VALUE, the retries do not run out in practice.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import javax.inject.Inject;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIAcceptTermsAndConditionsJob extends Job {
	
	private static final long serialVersionUID = 496504852083737016L;
	
	public static final String TAG = "SDIAcceptTermsAndConditionsJob";
	
	private static final int PRIORITY = 1;

	@Inject
	transient SDIApplicationModel mApplicationModel;
	@Inject
	transient SDIDataHub mDataHub;

	public SDIAcceptTermsAndConditionsJob() {
		// Priority 1, and requireNetwork makes the queue hold the job until the device has a
		// network.
		super(new Params(PRIORITY).requireNetwork());
		SDIApplication.getApplication().getObjectGraph().inject(this);
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		final String email = this.mApplicationModel.getUserEmail();
		// A missing email throws, and that throwable is retried like any other failure, so the job
		// waits for the email to appear rather than being dropped.
		if (email == null) {
			throw new IllegalStateException("Failed to request user T&C acceptance: Email null");
		}

		JSATuple<String, String> serverAccessTokenTuple = this.mApplicationModel.getServerAccessToken();
		if (serverAccessTokenTuple == null) {
			throw new IllegalStateException("Failed to request user T&C acceptance: Access token is null");
		}
		SCMServerUtil.ServerAccessToken serverAccessToken = new SCMServerUtil.ServerAccessToken(serverAccessTokenTuple);

		// toBlocking().value() waits for the single result on the job's thread, and rethrows any
		// error so that the retry path runs.
		this.mDataHub.registerUserAcceptanceObservable(serverAccessToken, email).toBlocking().value();
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return createExponentialBackoff(runCount, INITIAL_BACKOFF, MAX_RETRY_TIME);
	}

	private static final long INITIAL_BACKOFF = 1000;
	/**
	 * 15 minutes, which is 900,000 ms.
	 */
	private static final long MAX_RETRY_TIME = 1000 * 60 * 15;
	private RetryConstraint createExponentialBackoff(int runCount, long initialBackoffInMs, long maximumBackoffInMs) {
		RetryConstraint constraint = new RetryConstraint(true);
		// Doubles the delay on each run: runCount 1 gives 1000 ms, 2 gives 2000 ms and 3 gives
		// 4000 ms. At run 11 the delay would be 1,024,000 ms, so it is capped at 900,000 ms.
		// Math.max keeps runCount 0 from giving half the initial delay.
		double nextRunDelay = initialBackoffInMs * Math.pow(2, Math.max(0, runCount - 1));
		constraint.setNewDelayInMs((long) Math.min(nextRunDelay, maximumBackoffInMs));
		return constraint;
	}

	@Override
	protected int getRetryLimit() {
		return Integer.MAX_VALUE;
	}
}
