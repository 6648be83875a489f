package nz.co.meldavia.android.ticket.registrant;

import nz.co.meldavia.android.ticket.JSATicket;
import nz.co.meldavia.android.ticket.JSATicketCaller;
import nz.co.meldavia.android.ticket.JSATicketMaster;

/**
 * JSATicketRunnable is a {@link java.lang.Runnable Runnable} that after being registered
 * with a {@link nz.co.meldavia.android.ticket.JSATicketMaster JSATicketMaster}, will
 * run its {@link #run() run} method.
 * <p/>
 * A developer can create a JSATicketRunnable by extending this class and implementing
 * the {@link #runTicket()} method.
 */
public abstract class JSATicketRunnable<T> implements JSATicketMaster.Registrant<T>, Runnable {

	/**
	 * The pack is kept so register() can hand this instance to it; the caller is fetched once here
	 * and receives every lifecycle callback.
	 */
	private final JSATicketMaster.RegistrationPack<T> mRegistrationPack;
	private final JSATicketCaller<T> mCaller;

	/**
	 * Volatile because cancel() is usually called from a different thread than the one executing
	 * run().
	 */
	private volatile boolean mCancelled;

	/**
	 * Creates a JSATicketRunnable
	 *
	 * @param master
	 *            The master that registers and runs this JSATicketRunnable.
	 * @throws java.lang.NullPointerException
	 *             If the master is <code>null</code>.
	 */
	public JSATicketRunnable(final JSATicketMaster master) {
		this(master.getRegistrationPack());
	}

	/**
	 * Creates a JSATicketRunnable
	 *
	 * @param pack
	 *            The registration pack, can be cached for fast use
	 */
	public JSATicketRunnable(final JSATicketMaster.RegistrationPack<T> pack) {
		mRegistrationPack = pack;
		mCaller = pack.getTicketCaller();
	}

	@Override
	public JSATicket<T> register() {
		return mRegistrationPack.register(this);
	}

	@Override
	public void cancel() {
		mCancelled = true;
	}

	@Override
	public final void run() {
		// A task cancelled before it starts never calls runTicket() or onStart; the caller sees
		// only onCancel.
		if (mCancelled) {
			mCaller.onCancel(null);
			return;
		}
		try {
			mCaller.onStart(null);

			final T out = runTicket();

			// Cancellation during runTicket() is checked again afterwards, so a result produced
			// after cancel() is thrown away and onCancel is reported in place of onComplete.
			if (mCancelled) {
				mCaller.onCancel(null);
			} else {
				mCaller.onComplete(out, null);
			}
		} catch (final Throwable e) {
			// A failure after cancel() is reported as a cancel, not an error, so exactly one
			// terminal callback fires per run.
			if (mCancelled) {
				mCaller.onCancel(null);
			} else {
				mCaller.onError(e, null);
			}
		}
	}

	/**
	 * What the runnable will execute.
	 *
	 * @return The object returned after completion. It will be passed onto the
	 *         caller.
	 * @throws java.lang.Throwable
	 *             Any exception that will be caught by the caller.
	 */
	protected abstract T runTicket() throws Throwable;
}
