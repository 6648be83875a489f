/*
 * Uncaught-exception handler that captures the process-wide default handler when it is
 * constructed; its handling method has an empty body.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

public class VLCCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "VLC/VlcCrashHandler";
    private Thread.UncaughtExceptionHandler defaultUEH;

    public VLCCrashHandler() {
        // we save the old handler.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // uncaught exceptions are ignored
    }
}
