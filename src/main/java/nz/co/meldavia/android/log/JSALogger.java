/*
 * Declares six levels mirroring android.util.Log, each as a pair of methods taking a tag and
 * message and optionally a throwable, so callers can be handed any implementation, such as the one
 * that forwards to the platform log.
 */
package nz.co.meldavia.android.log;

/**
 * A logger with Android's log levels, so that code can log to Android's log, to standard output or nowhere.
 */
public interface JSALogger {

	void i(String tag, String message);

	void i(String tag, String message, Throwable throwable);

	void e(String tag, String message);

	void e(String tag, String message, Throwable throwable);

	void v(String tag, String message);

	void v(String tag, String message, Throwable throwable);

	void d(String tag, String message);

	void d(String tag, String message, Throwable throwable);

	void w(String tag, String message);

	void w(String tag, String message, Throwable throwable);

	void wtf(String tag, String message);

	void wtf(String tag, String message, Throwable throwable);
}
