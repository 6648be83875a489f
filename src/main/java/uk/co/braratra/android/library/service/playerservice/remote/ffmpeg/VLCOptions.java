/*
 * Turns a player's choices into libVLC settings: an audio output module name, and per-media
 * options chosen by testing single bits of a flags value.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

import android.content.Context;

import org.videolan.libvlc.Media;

/**
 * Audio output and per-media options for libVLC. The media flags are those of the VLC player:
 * 2 disables hardware decoding, 8 plays the audio only.
 */
public class VLCOptions {
    public static final int MEDIA_NO_HWACCEL = 2;
    public static final int MEDIA_FORCE_AUDIO = 8;

    /**
     * @param dalvik true for the Java AudioTrack output, false for OpenSL ES
     */
    public static String getAout(boolean dalvik) {
        return dalvik ? "android_audiotrack" : "opensles_android";
    }

    /**
     * Each bit is tested on its own, so flags 10 (2 | 8) both disables hardware decoding and adds
     * ":no-video", while flags 0 leaves the media unchanged.
     */
    public static void setMediaOptions(Media media, Context context, int flags, boolean isPlayingFlac) {
        if ((flags & MEDIA_NO_HWACCEL) != 0)
            media.setHWDecoderEnabled(false, false);
        if ((flags & MEDIA_FORCE_AUDIO) != 0)
            media.addOption(":no-video");
    }
}
