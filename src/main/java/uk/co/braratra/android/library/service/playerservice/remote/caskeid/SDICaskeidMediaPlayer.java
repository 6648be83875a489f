/*
 * Fills in every device hook of the single remote player with no device work: loading, unloading,
 * starting, pausing and seeking all succeed at once. The state always reads IDLE, and position,
 * duration and buffer always read -1. All current/next bookkeeping therefore lives in the parent's
 * fields, and start, pause and seek return true whenever a current item is set.
 */
package uk.co.braratra.android.library.service.playerservice.remote.caskeid;

import android.content.Context;

import java.io.IOException;

import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDICaskeidMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> extends SDISingleRemoteMediaPlayer<Item, ItemData> {

    public SDICaskeidMediaPlayer(final Context context, final SDIRemoteMediaPlayer.MediaPlayerListener<Item, ItemData> mediaPlayerListener) throws IOException {
        super(context, mediaPlayerListener);
    }

    // Audio Focus

    @Override
    public boolean isAudioFocusRequired() {
        // Audio focus is never requested for this player.
        return false;
    }

    @Override
    protected void loadMedia(final Item item, final int preparePosition, final boolean playOnPrepared) throws IOException {
        // Nothing to load
    }


    @Override
    protected State getCurrentMediaPlayerStateFromMediaPlayer() {
        // IDLE whatever item is set or started, because there is no device state to read.
        return State.IDLE;
    }

    @Override
    protected boolean startMedia() throws IOException {
        // Returning true makes startCurrentMediaPlayer report success whenever a current item is
        // set.
        return true;
    }

    @Override
    protected boolean pauseMedia() throws IOException {

        // Just return that we're paused
        return true;
    }

    @Override
    protected boolean seekMedia(final int position) throws IOException {

        // We don't actually need to seek, we just return that we did
        return true;
    }

    @Override
    protected void unloadMedia() throws IOException {
        // Nothing to unload
    }

    // Unsupported Methods

    @Override
    public boolean stopCurrentMediaPlayer() {
        return true;
    }

    @Override
    public int getCurrentMediaPlayerPosition() {
        // Because this is -1 and never 0, the parent's paused-at-start test cannot be met through
        // position.
        return -1;
    }

    @Override
    public int getCurrentMediaPlayerDuration() {
        return -1;
    }

    @Override
    public int getCurrentMediaPlayerBufferPercent() {
        return -1;
    }

    @Override
    public float getMediaPlayerVolume() {
        // Always reports full volume; setMediaPlayerVolume ignores its argument.
        return 1;
    }

    @Override
    public boolean isSeekSupported() {
        // Reports no seek support, even though seekMedia returns true and the parent still records
        // the position.
        return false;
    }

    @Override
    public boolean isPlaybackFromThisDevice() {
        return true;
    }

    @Override
    public boolean setCurrentMediaPlayerLooping(final boolean looping) {
        return true;
    }

    @Override
    public void setMediaPlayerVolume(final float volume) {

        // Do nothing, we don't support this.
    }

    @Override
    public void releaseAsync(final boolean destroyed) {

        // Nothing to release
    }
}
