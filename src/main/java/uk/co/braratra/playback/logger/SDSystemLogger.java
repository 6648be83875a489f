/*
 * Writes each log call as one line of the form "[LEVEL] tag message" using the level names INFO,
 * ERROR, VERBOSE, DEBUG, WARNING and WTF. The overloads that take a throwable add the throwable's
 * stack frames, formatted by Arrays.toString. Every line goes to standard output except an error
 * logged with a throwable, which goes to standard error. One shared instance is created lazily
 * through instance().
 */
package uk.co.braratra.playback.logger;

import java.util.Arrays;

public class SDSystemLogger implements SDLogger {

	@Override
	public void i(String tag, String message) {
		System.out.println("[INFO] " + tag + " " + message);
	}
	
	@Override
	public void i(String tag, String message, Throwable throwable) {
		// Only the frames of this throwable are printed, not its message or its cause; a null
		// throwable leaves stack as null, so the line ends with the word "null".
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[INFO] " + tag + " " + message + " " + stack);
	}

	@Override
	public void e(String tag, String message) {
		System.out.println("[ERROR] " + tag + " " + message);
	}

	@Override
	public void e(String tag, String message, Throwable throwable) {
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		// This is the only method that writes to System.err, so error lines without a throwable
		// and error lines with one can end up on different streams.
		System.err.println("[ERROR] " + tag + " " + message + " " + stack);
	}

	@Override
	public void v(String tag, String message) {
		System.out.println("[VERBOSE] " + tag + " " + message);
	}

	@Override
	public void v(String tag, String message, Throwable throwable) {
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[VERBOSE] " + tag + " " + message + " " + stack);
	}

	@Override
	public void d(String tag, String message) {
		System.out.println("[DEBUG] " + tag + " " + message);
	}

	@Override
	public void d(String tag, String message, Throwable throwable) {
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[DEBUG] " + tag + " " + message + " " + stack);
	}

	@Override
	public void w(String tag, String message) {
		System.out.println("[WARNING] " + tag + " " + message);
	}

	@Override
	public void w(String tag, String message, Throwable throwable) {
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[WARNING] " + tag + " " + message + " " + stack);
	}

	@Override
	public void wtf(String tag, String message) {
		System.out.println("[WTF] " + tag + " " + message);
	}

	@Override
	public void wtf(String tag, String message, Throwable throwable) {
		final String stack = throwable != null ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[WTF] " + tag + " " + message + " " + stack);
	}
	
	/**
	 * Lazily created singleton; the public constructor still allows separate instances.
	 */
	private static SDSystemLogger sSystemLogger;
	
	/**
	 * Synchronized so the null check and assignment happen as one step; concurrent first callers
	 * get the same instance.
	 */
	public synchronized static SDSystemLogger instance() {
		if (sSystemLogger == null) {
			sSystemLogger = new SDSystemLogger();
		}
		
		return sSystemLogger;
	}
}
