/*
 * Writes each log call as one line: a bracketed level label, then the tag, then the message.
 * Overloads that take a Throwable append its stack trace frames as formatted by Arrays.toString;
 * the exception's own message and class are not printed. Every level prints to System.out except
 * the error overload with a throwable, which prints to System.err. instance() returns a lazily
 * created shared logger.
 */
package nz.co.meldavia.android.log;

import java.util.Arrays;

public class JSASystemLogger implements JSALogger {
	private static JSASystemLogger sSystemLogger;

	@Override
	public void i(String tag, String message) {
		System.out.println("[INFO] " + tag + " " + message);
	}

	@Override
	public void i(String tag, String message, Throwable throwable) {
		// A null throwable leaves errorString null, which concatenation prints as "null". For
		// example, i("Net", "down", null) prints "[INFO] Net down null".
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[INFO] " + tag + " "  + message + " " + errorString);
	}

	@Override
	public void e(String tag, String message) {
		System.out.println("[ERROR] " + tag + " " + message);
	}

	@Override
	public void e(String tag, String message, Throwable throwable) {
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		// Unlike the two-argument e, this line goes to System.err, so it can appear apart from
		// lines written to System.out.
		System.err.println("[ERROR] " + tag + " " + message + " " + errorString);
	}

	@Override
	public void v(String tag, String message) {
		System.out.println("[VERBOSE] " + tag + " " + message);
	}

	@Override
	public void v(String tag, String message, Throwable throwable) {
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[VERBOSE] " + tag + " " + message + " " + errorString);
	}

	@Override
	public void d(String tag, String message) {
		System.out.println("[DEBUG] " + tag + " " + message);
	}

	@Override
	public void d(String tag, String message, Throwable throwable) {
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[DEBUG] " + tag + " " + message + " " + errorString);
	}

	@Override
	public void w(String tag, String message) {
		System.out.println("[WARNING] " + tag + " " + message);
	}

	@Override
	public void w(String tag, String message, Throwable throwable) {
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[WARNING] " + tag + " " + message + " " + errorString);
	}

	@Override
	public void wtf(String tag, String message) {
		System.out.println("[WTF] " + tag + " " + message);
	}

	@Override
	public void wtf(String tag, String message, Throwable throwable) {
		String errorString = (throwable != null) ? Arrays.toString(throwable.getStackTrace()) : null;
		System.out.println("[WTF] " + tag + " " + message + " " + errorString);
	}

	/**
	 * Lazily creates the shared instance under the class lock. The public default constructor
	 * still allows separate instances.
	 */
	public static synchronized JSASystemLogger instance() {
		if (sSystemLogger == null) {
			sSystemLogger = new JSASystemLogger();
		}
		return sSystemLogger;
	}
}
