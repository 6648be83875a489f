/*
 * Lazily creates one LibVLC for the process from the application context and hands the same
 * instance to every caller.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

import org.videolan.libvlc.LibVLC;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Holds the one LibVLC instance of the process, created on first use with the application context.
 */
public class VLCInstance {
    private static LibVLC sLibVLC = null;

    /**
     * Synchronized so two threads calling at the same moment cannot both see null and build two
     * instances.
     */
    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(SDIApplication.getApplication());
        }
        return sLibVLC;
    }
}
