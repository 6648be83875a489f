package uk.co.braratra.android.library.player;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * The player listener interface provides various common player events for your service interface.
 */
public interface SDIPlayerServiceListener
{
    /**
     * Called when the player is stopped after playing or being paused.
     */
    void playerStopped();

    /**
     * Called when the player issues added().
     */
    void added();

    /**
     * Called when the player is beginning to close.
     */
    void playerShuttingDown();

    /**
     * Called after the playback position changes manually, such as after a seek or previous button click
     */
    void playerPositionUpdatedManually();

    /**
     * Called each time the playing state changes.
     *
     * @param currentPosition The current position in the media
     */
    void trackPlaying(long currentPosition);

    /**
     * Called when the track is changed and the service cannot
     * provide details of the source file.
     *
     * @param playerTrack The player track
     */
    void trackPlayingUnknown(SDIPlayableItem playerTrack);
}
