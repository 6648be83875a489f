package uk.co.braratra.playback.future.single;

/**
 * An exception that is thrown when a future is cancelled.
 */
public class SDFutureCancelledException extends Exception {

	/**
	 * Carries no message or cause, so the exception type alone tells the caller the future was
	 * cancelled.
	 */
	private static final long serialVersionUID = -6352160814314237769L;
	
}
