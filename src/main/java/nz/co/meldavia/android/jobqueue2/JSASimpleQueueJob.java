package nz.co.meldavia.android.jobqueue2;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public abstract class JSASimpleQueueJob extends Job {
	private static final long serialVersionUID = 6087332285021838066L;

	protected JSASimpleQueueJob(Params params) {
		super(params);
	}

	/**
	 * Will always return {@link RetryConstraint#CANCEL}. Override to change behaviour
	 */
	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// A failing job is never retried unless a subclass overrides this.
		return RetryConstraint.CANCEL;
	}

	/**
	 * Override for logging if desired
	 */
	@Override
	public void onAdded() {
		//Override for logging if desired
	}

	/**
	 * Override for logging if desired
	 */
	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
		//Override for logging if desired
	}
}
