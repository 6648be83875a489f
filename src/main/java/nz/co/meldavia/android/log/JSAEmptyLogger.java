/*
 * A logger that accepts every JSALogger call, at every level and for both overloads, and discards
 * the tag, message and throwable. It can stand wherever a JSALogger is required but no output is
 * wanted.
 */
package nz.co.meldavia.android.log;

public final class JSAEmptyLogger implements JSALogger {
	private static JSAEmptyLogger sEmptyLogger;

	/**
	 * Lazily creates the shared instance. It is synchronized so that concurrent first calls cannot
	 * each create one. The default constructor is still public, so other instances can exist.
	 */
	public static synchronized JSAEmptyLogger instance() {
		if (sEmptyLogger == null) {
			sEmptyLogger = new JSAEmptyLogger();
		}
		return sEmptyLogger;
	}

	@Override
	public void i(String tag, String message) {}

	@Override
	public void i(String tag, String message, Throwable throwable) {}

	@Override
	public void e(String tag, String message) {}

	@Override
	public void e(String tag, String message, Throwable throwable) {}

	@Override
	public void v(String tag, String message) {}

	@Override
	public void v(String tag, String message, Throwable throwable) {}

	@Override
	public void d(String tag, String message) {}

	@Override
	public void d(String tag, String message, Throwable throwable) {}

	@Override
	public void w(String tag, String message) {}

	@Override
	public void w(String tag, String message, Throwable throwable) {}

	@Override
	public void wtf(String tag, String message) {}

	@Override
	public void wtf(String tag, String message, Throwable throwable) {}
}
