/*
 * Robolectric shadows that let the libVLC classes load and run inside the test JVM. ShadowLibVLC
 * turns library loading into a no-op, and ShadowVLCMediaPlayer turns every play into an immediate
 * error event. The outer class holds no state, and its private constructor keeps it from being
 * built.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Stand-in for libVLC's native engine, which the test JVM does not have. Tests using it instrument
 * the org.videolan.libvlc package, so its native methods do nothing; the libraries are not loaded
 * (the real loadLibraries exits the process without them); and a media player fails to open every
 * media as VLC does one it cannot read: playing sends the EncounteredError event and the player
 * then reports the Error state (7).
 */
public final class LibVLCWithoutNatives {

    private LibVLCWithoutNatives() {
    }

    @Implements(LibVLC.class)
    public static class ShadowLibVLC {
        @Implementation
        protected static void loadLibraries() {
        }
    }

    @Implements(MediaPlayer.class)
    public static class ShadowVLCMediaPlayer {
        /**
         * Robolectric injects the real MediaPlayer this shadow belongs to, so the error event goes
         * through that player's own dispatch method.
         */
        @RealObject
        private MediaPlayer mRealPlayer;
        /**
         * Zero until nativePlay runs.
         */
        private int mState;

        @Implementation
        protected void nativePlay() {
            // Set before the event is sent, so a listener that asks for the state while handling
            // EncounteredError already sees 7.
            mState = 7;
            // Calls the real player's dispatch method by reflection, with zero for the remaining
            // event arguments.
            ReflectionHelpers.callInstanceMethod(mRealPlayer, "dispatchEventFromNative",
                ClassParameter.from(int.class, MediaPlayer.Event.EncounteredError), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L), ClassParameter.from(float.class, 0f));
        }

        @Implementation
        protected int getPlayerState() {
            return mState;
        }
    }
}
