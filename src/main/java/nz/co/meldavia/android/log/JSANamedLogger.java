/*
 * Wraps another JSALogger and prefixes every tag with a fixed name and a colon. Each call goes to
 * the same level and overload, with the message and throwable unchanged. For example, name
 * "Player" and tag "Seek" reach the wrapped logger as "Player: Seek".
 */
package nz.co.meldavia.android.log;

public class JSANamedLogger implements JSALogger {
	private final JSALogger mLogger;
	private final String mName;

	/**
	 * Neither argument is checked. A null logger fails with NullPointerException on the first log
	 * call, and a null name is printed as the text "null" in every tag.
	 */
	public JSANamedLogger(JSALogger logger, String name) {
		mLogger = logger;
		mName = name;
	}

	@Override
	public void i(String tag, String message) {
		mLogger.i(mName + ": " + tag, message);
	}

	@Override
	public void i(String tag, String message, Throwable throwable) {
		mLogger.i(mName + ": " + tag, message, throwable);
	}

	@Override
	public void e(String tag, String message) {
		mLogger.e(mName + ": " + tag, message);
	}

	@Override
	public void e(String tag, String message, Throwable throwable) {
		mLogger.e(mName + ": " + tag, message, throwable);
	}

	@Override
	public void v(String tag, String message) {
		mLogger.v(mName + ": " + tag, message);
	}

	@Override
	public void v(String tag, String message, Throwable throwable) {
		mLogger.v(mName + ": " + tag, message, throwable);
	}

	@Override
	public void d(String tag, String message) {
		mLogger.d(mName + ": " + tag, message);
	}

	@Override
	public void d(String tag, String message, Throwable throwable) {
		mLogger.d(mName + ": " + tag, message, throwable);
	}

	@Override
	public void w(String tag, String message) {
		mLogger.w(mName + ": " + tag, message);
	}

	@Override
	public void w(String tag, String message, Throwable throwable) {
		mLogger.w(mName + ": " + tag, message, throwable);
	}

	@Override
	public void wtf(String tag, String message) {
		mLogger.wtf(mName + ": " + tag, message);
	}

	@Override
	public void wtf(String tag, String message, Throwable throwable) {
		mLogger.wtf(mName + ": " + tag, message, throwable);
	}
}
