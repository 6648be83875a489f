/*
 * Queue job that runs a ticket and reports its outcome through the ticket caller from its
 * registration pack. onRun signals start once, records its thread, runs onRunTicket and reports
 * completion, while cancel() sets a flag and interrupts that recorded thread. Interruption or the
 * flag becomes an InterruptedException, after which the retry check stops the job and onCancel
 * maps the cancel reason to a cancel or error callback.
 */
package nz.co.meldavia.android.jobqueue2;

import com.birbit.android.jobqueue.CancelReason;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import nz.co.meldavia.android.ticket.JSATicket;
import nz.co.meldavia.android.ticket.JSATicketCaller;
import nz.co.meldavia.android.ticket.JSATicketMaster;

/**
 * Implementation of a {@link JSASimpleQueueJob} that executes a ticket.
 * It can detect if a job has been cancelled, even if its interruption isn't handled.
 */
public abstract class JSATicketQueueJob<T> extends JSASimpleQueueJob implements JSATicketMaster.Registrant<T> {
	private static final long serialVersionUID = 4266242902498346547L;

	/**
	 * Transient, so these are not part of the job's serialized form.
	 */
	private transient final JSATicketCaller<T> mCaller;
	private transient final JSATicketMaster.RegistrationPack<T> mRegistrationPack;

	private volatile boolean mStarted;
	private volatile boolean mCancelled;
	private transient Thread mRunThread;

	public JSATicketQueueJob(Params params, JSATicketMaster ticketMaster) {
		this(params, ticketMaster.getRegistrationPack());
	}

	public JSATicketQueueJob(Params params, JSATicketMaster.RegistrationPack<T> registrationPack) {
		super(params);

		mRegistrationPack = registrationPack;
		mCaller = registrationPack.getTicketCaller();
	}

	@Override
	public void onRun() throws Throwable {
		// The flag survives retries of the same instance, so onStart is sent only on the first
		// run.
		if (!mStarted) {
			mCaller.onStart(null);
		}
		mStarted = true;

		synchronized (this) {
			mRunThread = Thread.currentThread();
		}

		try {
			//Make sure we aren't interrupted before we've begun
			if (Thread.interrupted() || mCancelled) {
				throw new InterruptedException("interrupted before run");
			}

			T result = onRunTicket();

			//Need to check again after running
			if (Thread.interrupted() || mCancelled) {
				throw new InterruptedException("interrupted after run");
			}

			mCaller.onComplete(result, null);
		}
		finally {
			synchronized (this) {
				mRunThread = null;
			}
		}
	}


	@Override
	protected final RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// A job cancelled through cancel() is never retried, whatever the subclass hook would say.
		if (mCancelled) {
			return RetryConstraint.CANCEL;
		}
		return shouldReRunOnThrowableTicket(throwable, runCount, maxRunCount);
	}

	protected RetryConstraint shouldReRunOnThrowableTicket(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
		if (mCancelled) {
			mCaller.onCancel(null);
		} else { //otherwise map the jobqueue error reason to callbacks
			// Reasons not listed here send no callback.
			switch (cancelReason) {
				case CancelReason.SINGLE_INSTANCE_ID_QUEUED:
				case CancelReason.CANCELLED_WHILE_RUNNING:
				case CancelReason.REACHED_DEADLINE:
					mCaller.onCancel(null);
					break;
				case CancelReason.REACHED_RETRY_LIMIT:
				case CancelReason.CANCELLED_VIA_SHOULD_RE_RUN:
				case CancelReason.SINGLE_INSTANCE_WHILE_RUNNING:
					mCaller.onError(throwable == null ? new Exception("job cancelled: " + cancelReason) : throwable, null);
					break;
			}
		}
	}

	@Override
	public JSATicket<T> register() {
		return mRegistrationPack.register(this);
	}

	protected abstract T onRunTicket() throws Throwable;

	//region ---------------------- Custom Cancel Methods ----------------------
	@Override
	public void cancel() {
		// The flag is set before interrupting so onRun sees it even if the interrupt is lost; the
		// lock keeps the thread from being cleared mid-check.
		mCancelled = true;
		synchronized(this) {
			if (mRunThread != null) {
				mRunThread.interrupt();
			}
		}
	}
	//endregion
}
