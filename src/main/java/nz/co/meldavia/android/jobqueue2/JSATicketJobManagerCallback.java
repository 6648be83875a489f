package nz.co.meldavia.android.jobqueue2;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.callback.JobManagerCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper job manager for cancelling all {@link nz.co.meldavia.android.jobqueue2.JSATicketQueueJob}
 * that have been scheduled. It keeps track of every scheduled job until it is done.
 * This could lead to a memory issue. So is not recommended to be used for all jobs. If
 * it is almost every job that is being scheduled, then it probably doesn't hurt.
 */
@SuppressWarnings("unused")
public class JSATicketJobManagerCallback implements JobManagerCallback {
	/**
	 * Synchronized set because jobs are added and removed from job-queue callbacks on other
	 * threads.
	 */
	private final Set<JSATicketQueueJob<?>> mAddedJobs = Collections.synchronizedSet(new HashSet<JSATicketQueueJob<?>>());
	private final JobManager mJobManager;

	public JSATicketJobManagerCallback(JobManager jobManager) {
		mJobManager = jobManager;
	}

	public CancelResult cancelJobs(TagConstraint constraint, String... tags) {
		cancelJobsInternal(constraint, tags);
		// Ticket jobs get cancel() first, so a running one is interrupted before the job manager
		// cancels by tag.
		return mJobManager.cancelJobs(constraint, tags);
	}

	public void cancelJobsInBackground(CancelResult.AsyncCancelCallback callback, TagConstraint constraint, String... tags) {
		cancelJobsInternal(constraint, tags);
		// A no-op callback stands in for null before the job manager receives it.
		mJobManager.cancelJobsInBackground(callback == null ? new CancelResult.AsyncCancelCallback() {
			@Override
			public void onCancelled(CancelResult cancelResult) {

			}
		} : callback, constraint, tags);
	}

	private void cancelJobsInternal(TagConstraint constraint, String... tags) {
		//Avoid concurrency issues by making a local copy
		Set<JSATicketQueueJob<?>> addedCopy;
		synchronized(mAddedJobs) {
			// Copying under the set's lock lets jobs be added or removed while cancelling.
			addedCopy = new HashSet<JSATicketQueueJob<?>>(mAddedJobs);
		}

		//Iterate through all the added jobs and stop the applicable ones
		for(JSATicketQueueJob<?> job : addedCopy) {
			//Make sure it matches
			if (!constraint.matches(tags, job.getTags())) {
				continue;
			}

			//Call cancel to cancel the job
			job.cancel();
		}
	}

	@Override
	public void onJobAdded(Job job) {
		// Only ticket jobs are tracked; others are ignored.
		if (!(job instanceof JSATicketQueueJob)) {
			return;
		}

		//It is an added job, so add it to the list
		mAddedJobs.add(((JSATicketQueueJob<?>) job));
	}

	@Override
	public void onJobRun(Job job, int resultCode) {

	}

	@Override
	public void onJobCancelled(Job job, boolean byCrash, Throwable t) {

	}

	@Override
	public void onDone(Job job) {
		if (!(job instanceof JSATicketQueueJob)) {
			return;
		}

		//finished, lets free up the memory
		mAddedJobs.remove(job);
	}

	@Override
	public void onAfterJobRun(Job job, int resultCode) {

	}
}
