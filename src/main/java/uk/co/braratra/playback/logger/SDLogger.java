/*
 * Defines the logging calls the player code writes through, at verbose, debug, info, warning,
 * error and wtf levels. Each level takes a tag and a message, and its overload adds a throwable,
 * so an implementation such as SDAndroidLogger decides where the output goes.
 */
package uk.co.braratra.playback.logger;

/**
 * Log output of the player kit, one method per level, each with and without a throwable.
 */
public interface SDLogger {

    void v(String tag, String message);

    void v(String tag, String message, Throwable throwable);

    void d(String tag, String message);

    void d(String tag, String message, Throwable throwable);

    void i(String tag, String message);

    void i(String tag, String message, Throwable throwable);

    void w(String tag, String message);

    void w(String tag, String message, Throwable throwable);

    void e(String tag, String message);

    void e(String tag, String message, Throwable throwable);

    void wtf(String tag, String message);

    void wtf(String tag, String message, Throwable throwable);

}
