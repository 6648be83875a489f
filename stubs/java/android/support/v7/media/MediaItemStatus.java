/*
 * Stand-in for android.support.v7.media.MediaItemStatus of the support library mediarouter-v7, which no
 * registry serves here: only the playback state constants the code uses.
 */
package android.support.v7.media;

public final class MediaItemStatus {

    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;
    /**
     * The support library also defines 5 and 6, canceled and invalidated, which this stub leaves
     * out.
     */
    public static final int PLAYBACK_STATE_ERROR = 7;

    private MediaItemStatus() {
    }
}
