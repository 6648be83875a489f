/*
 * Implements SDLogger by passing each level, with or without a throwable, straight to the matching
 * android.util.Log call. It also offers one shared instance, created on first use.
 */
package uk.co.braratra.playback.logger;

import android.util.Log;

/**
 * Logger that writes to the Android log.
 */
public final class SDAndroidLogger implements SDLogger {

    /**
     * The int that each Log call returns is dropped, since these methods return nothing.
     */
    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void v(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void i(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void wtf(String tag, String message) {
        // Unlike the other levels, Log.wtf may end the process, depending on platform settings.
        Log.wtf(tag, message);
    }

    @Override
    public void wtf(String tag, String message, Throwable throwable) {
        Log.wtf(tag, message, throwable);
    }

    /**
     * Created lazily; instance() is synchronized, so concurrent first calls still get the same
     * object. The class holds no state, so that instance can be shared freely.
     */
    private static SDAndroidLogger sAndroidLogger;

    public synchronized static SDAndroidLogger instance() {
        if (sAndroidLogger == null) {
            sAndroidLogger = new SDAndroidLogger();
        }
        return sAndroidLogger;
    }
}
